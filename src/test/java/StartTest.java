/*
 * Checks the MIDlet's start-up paths: the title menu and its wrapping cursor, and its exit entry
 * ending the MIDlet so that a fresh start gives a new canvas. It also checks that hideNotify holds
 * the play clock until fire, and that SpriteData draws each filled shape kind from a stream built
 * in the test in its own colour. Each test gets its canvas from Play.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsOnTheTitleMenu() {
        GameCanvas game = Play.start();
        // A new game, then state 4, brings up the title menu.
        game.newGame();
        Play.steps(2);
        game.enterState(4, 0, null);
        Play.steps(1);
        assertTrue(game.currentDialog() instanceof TitleMenu);
        Dialog menu = game.currentDialog();
        Play.tap(Play.code(Canvas.DOWN));
        // Down from entry 0 gives 1; two ups go to 0 and then wrap round to entry 2.
        assertEquals(1, menu.cursor);
        Play.tap(Play.code(Canvas.UP));
        Play.tap(Play.code(Canvas.UP));
        assertEquals(2, menu.cursor);
        Play.paint();
    }

    @Test
    public void exitOnTheTitleMenuEndsTheMidlet() {
        GameCanvas game = Play.start();
        game.enterState(4, 0, null);
        Play.steps(1);
        // Up from the first entry wraps round to the last one, which is exit.
        Play.tap(Play.code(Canvas.UP));
        Play.fire();
        assertEquals(null, XConnection.canvas);
        // the phone starts the MIDlet again for the other tests
        Play.game = null;
        // Play.game is cleared so Play.start builds a new canvas instead of returning the ended
        // one.
        assertTrue(Play.start() != game);
        assertTrue(Play.game.currentDialog() instanceof TitleMenu);
    }

    @Test
    public void hidingTheCanvasPausesTheWorldUntilFire() {
        GameCanvas game = Play.start();
        Play.stage(1);
        // playTime only moves while the world runs: it stays put after hideNotify, and fire lets
        // it move again.
        int time = GameCanvas.playTime;
        game.hideNotify();
        Play.steps(5);
        assertEquals(time, GameCanvas.playTime);
        Play.fire();
        Play.steps(2);
        assertTrue(GameCanvas.playTime > time);
    }

    @Test
    public void eachShapePartIsDrawnInItsOwnColour() throws Exception {
        Play.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a sprite of one frame with one filled shape of each kind: rectangle, rounded
        // rectangle, line and ellipse, at x 0, 20, 50 and 80
        out.writeInt(0);
        out.write(new byte[]{0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 4});
        // Each part gives a shape code, an x and the colour expected there.
        int[][] parts = {{-1, 0, 0x0000FF}, {-2, 20, 0xFF0000}, {-3, 50, 0x00FF00}, {-4, 80, 0xFFFF00}};
        for (int[] part : parts) {
            // The colour is shifted up one bit with the low bit set, then written as two shorts,
            // high half first. For example, 0x0000FF becomes 0x1FF, written as 0 and 0x1FF.
            int style = part[2] << 1 | 1;
            out.writeByte(0);
            out.writeShort(part[0]);
            out.writeShort(0);
            out.writeShort(part[1]);
            out.writeShort(5);
            out.writeShort(20);
            // The line part, -3, gets 0 here instead of 20, and its pixel is read at y 5 instead
            // of 15.
            out.writeShort(part[0] == -3 ? 0 : 20);
            out.writeShort(style >> 16);
            out.writeShort(style);
        }
        SpriteData sprite = new SpriteData();
        sprite.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Image image = Image.createImage(120, 40);
        // The parts are drawn at 0, 0 into a 120 by 40 image. Each one is sampled 10 pixels right
        // of its x.
        sprite.draw(image.getGraphics(), new Unit(), 0, 0, 0, false, false);
        int[] rgb = new int[1];
        for (int[] part : parts) {
            image.getRGB(rgb, 0, 1, part[1] + 10, part[0] == -3 ? 5 : 15, 1, 1);
            assertEquals("shape " + part[0], part[2], rgb[0] & 0xFFFFFF);
        }
    }
}
