import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless device, then drives the running
 * game as a player does, with the test's own clock: once started, the canvas's timer thread is let
 * go and each step() is one tick.
 */
final class Play {

    static GameCanvas game;

    static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "320", "240", "XConnection"});
            // Waits up to about 10 seconds for the canvas.
            for (int i = 0; i < 500 && XConnection.canvas == null; i++) {
                sleep(20);
            }
            game = XConnection.canvas;
            // The timer thread ends when the canvas it knows is gone; the clock is the test's
            // once no thread is left in GameCanvas.run.
            sleep(100);
            // With no canvas, the timer thread leaves GameCanvas.run. It is restored once no
            // thread remains there.
            XConnection.canvas = null;
            while (ticking()) {
                sleep(20);
            }
            XConnection.canvas = game;
            GameCanvas.getInstance().setPaused(false);
        }
        return game;
    }

    private static boolean ticking() {
        // Any thread whose stack includes GameCanvas.run counts as the timer.
        return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("GameCanvas.run"));
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // each tick is drawn too, as the canvas does
    static void steps(int count) {
        for (int i = 0; i < count; i++) {
            game.step();
            paint();
        }
    }

    static int code(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /**
     * Presses and releases a key over one tick each.
     */
    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        steps(1);
        game.keyReleased(keyCode);
        steps(1);
    }

    static void hold(int keyCode, int ticks) {
        game.keyPressed(keyCode);
        steps(ticks);
        game.keyReleased(keyCode);
        // After the release, one more unpainted tick lets the game see the key go up.
        game.step();
    }

    static void fire() {
        tap(code(Canvas.FIRE));
    }

    private static Image screen;

    static void paint() {
        // Made once, at the 320 by 240 device size.
        if (screen == null) {
            screen = Image.createImage(320, 240);
        }
        game.paint(screen.getGraphics());
    }

    /**
     * Puts the player at x, y with the camera on it at once.
     */
    static Unit place(int x, int y) {
        Unit player = Unit.player;
        player.posX = x;
        player.posY = y;
        player.depth = y;
        GameCanvas.scrollCameraX(x, 0, 0, true);
        GameCanvas.updateCamera();
        return player;
    }

    /**
     * How many of an item the player holds.
     */
    static int owned(int typeId) {
        int count = 0;
        for (int i = 0; i < Unit.player.inventory.size; i++) {
            if (Unit.player.inventory.getItemInfo(i).typeId == typeId) {
                count++;
            }
        }
        return count;
    }

    /**
     * A new game begun at the given stage with a fresh player; returns once the stage runs.
     */
    static void stage(int stage) {
        start();
        // Closes every open dialog, the newest first, before the new game.
        while (game.currentDialog() != null) {
            game.currentDialog().close();
        }
        game.setPaused(false);
        game.newGame();
        GameCanvas.currentStage = stage;
        // Two ticks let the chosen stage load and start running.
        steps(2);
    }
}
