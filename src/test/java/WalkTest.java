/*
 * Checks walking and the camera on stage 1: arrow keys, walls that stop one axis, a key let go
 * while a scene holds the world, the band and screen edges, blocking tiles, and camera clamping.
 * quietStage sets the touch sign's slot and freezes the actors, so only the player moves. game is
 * a shortcut to Play.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {

    /**
     * Stage 1 with its touch sign already used and its monsters held, the player put at x, y.
     */
    private static Unit quietStage(int x, int y) {
        Play.stage(1);
        // Slot 10 at 1 is what the touch sign's script leaves behind, as ScriptTest shows, so its
        // scene does not start.
        GameCanvas.choices[10] = 1;
        GameCanvas.freezeActors();
        return Play.place(x, y);
    }

    @Test
    public void arrowKeysWalkTheirOwnWayAndTheCameraFollows() {
        Unit player = quietStage(400, 160);
        // Thirty steps let the camera settle before walking.
        Play.steps(30);
        game().keyPressed(Play.code(Canvas.RIGHT));
        Play.steps(10);
        assertEquals(5, player.getActionState());
        // Ten steps of walking right from x 400 must reach at least 436.
        assertTrue(player.posX >= 436);
        game().keyReleased(Play.code(Canvas.RIGHT));
        Play.steps(2);
        assertEquals(0, player.velX);
        int x = player.posX;
        Play.hold(Play.code(Canvas.LEFT), 5);
        // Walking left also sets flag 1 on the player.
        assertTrue(player.posX < x && player.hasFlag(1));
        int y = player.posY;
        Play.hold(Play.code(Canvas.DOWN), 5);
        assertTrue(player.posY > y);
        // Up is held twice as long as down, so the player ends above the starting y.
        Play.hold(Play.code(Canvas.UP), 10);
        assertTrue(player.posY < y);
        Play.steps(30);
        assertTrue(player.posX > GameCanvas.getCameraX() && player.posX < GameCanvas.getCameraX() + 320);
        // The camera keeps the player near the middle of the 320-wide view, within 8 pixels.
        assertEquals(player.posX - 160, GameCanvas.getCameraX(), 8);
    }

    @Test
    public void aWallStopsOneAxisWhileTheOtherSlides() {
        Unit player = quietStage(230, 160);
        Play.hold(Play.code(Canvas.RIGHT), 12);
        // Walking right from 230 stops at the wall between x 245 and 256.
        assertTrue(player.posX > 245 && player.posX < 256);
        int x = player.posX;
        // Right stays pressed into the wall while up is held: x must not change while y does.
        game().keyPressed(Play.code(Canvas.RIGHT));
        Play.hold(Play.code(Canvas.UP), 3);
        game().keyReleased(Play.code(Canvas.RIGHT));
        assertEquals(x, player.posX);
        assertTrue(player.posY < 160);
        // a diagonal step into the stone's corner is not taken whole
        Play.place(291, 138);
        game().keyPressed(Play.code(Canvas.LEFT));
        game().keyPressed(Play.code(Canvas.DOWN));
        for (int i = 0; i < 10; i++) {
            Play.steps(1);
            // tileAt returning 0 at each step means the player never stands on a blocking tile.
            assertEquals(0, GameCanvas.tileAt(player.posX, player.posY, 2, false, false));
        }
        // Both keys are still pressed, so input is reset for the tests that follow.
        GameCanvas.resetInput();
    }

    @Test
    public void aKeyLetGoWhileTheWorldStandsStillEndsTheWalkWhenItGoesOn() {
        // Two rounds: in round 0 the key is let go during the scene, and in round 1 it stays down.
        for (int held = 0; held < 2; held++) {
            Play.stage(1);
            GameCanvas.freezeActors();
            Unit player = Play.place(180, 200);
            game().keyPressed(Play.code(Canvas.RIGHT));
            // Slot 10 is not set here, so walking right from 180, 200 leads onto the touch sign,
            // whose scene brings a fade.
            assertTrue(ScriptTest.until(FadeDialog.class, 100));
            if (held == 0) {
                game().keyReleased(Play.code(Canvas.RIGHT));
            }
            // the touch sign's scene goes on to its tip, which closes by itself
            assertTrue(ScriptTest.until(null, 200));
            int x = player.posX;
            Play.steps(5);
            // The walk goes on after the scene only when the key is still down.
            assertEquals(held == 1, player.posX > x);
            // The key is let go in both rounds, so the next round and later tests start with no
            // key down.
            game().keyReleased(Play.code(Canvas.RIGHT));
            Play.steps(1);
        }
    }

    @Test
    public void theBandAndTheScreenEdgesHoldThePlayer() {
        Unit player = quietStage(60, 160);
        // Long holds push the player to each limit: the band's top and bottom, and 10 pixels
        // inside viewLeft.
        Play.hold(Play.code(Canvas.UP), 40);
        assertTrue(player.posY >= GameCanvas.bandTop);
        Play.hold(Play.code(Canvas.DOWN), 60);
        assertTrue(player.posY <= GameCanvas.bandBottom);
        Play.hold(Play.code(Canvas.LEFT), 30);
        assertEquals(GameCanvas.viewLeft + 10, player.posX);
    }

    @Test
    public void tilesBlockOnLayerTwoAndOutsideTheMap() {
        quietStage(60, 160);
        // At y 150, x 260 blocks (-1) and x 200 is open (0). Points off the map, such as x -1, x
        // mapPixelWidth and y 20, also read -1.
        assertEquals(-1, GameCanvas.tileAt(260, 150, 2, false, false));
        assertEquals(0, GameCanvas.tileAt(200, 150, 2, false, false));
        assertEquals(-1, GameCanvas.tileAt(-1, 150, 2, false, false));
        assertEquals(-1, GameCanvas.tileAt(GameCanvas.mapPixelWidth, 150, 2, false, false));
        assertEquals(-1, GameCanvas.tileAt(200, 20, 2, false, false));
    }

    @Test
    public void theCameraStaysOnTheMap() {
        quietStage(60, 160);
        // Scrolling far either way and then updating clamps the camera to 0 and to mapPixelWidth -
        // 320, the view's width.
        GameCanvas.scrollCameraX(-500, 0, 0, true);
        GameCanvas.updateCamera();
        assertEquals(0, GameCanvas.getCameraX());
        GameCanvas.scrollCameraX(99999, 0, 0, true);
        GameCanvas.updateCamera();
        assertEquals(GameCanvas.mapPixelWidth - 320, GameCanvas.getCameraX());
        // viewRight follows the camera 320 to the right, so with the camera at the right end only
        // the map's right side is visible.
        assertEquals(GameCanvas.getCameraX() + 320, GameCanvas.viewRight);
        assertTrue(GameCanvas.isVisibleAt(GameCanvas.mapPixelWidth - 10, 150));
        assertTrue(!GameCanvas.isVisibleAt(10, 150));
    }

    private static GameCanvas game() {
        return Play.game;
    }
}
