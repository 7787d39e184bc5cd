import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsOnTheTitleMenu() {
        GameCanvas game = Play.start();
        game.newGame();
        Play.steps(2);
        game.enterState(4, 0, null);
        Play.steps(1);
        assertTrue(game.currentDialog() instanceof TitleMenu);
        assertEquals(320, game.getWidth());
        Dialog menu = game.currentDialog();
        Play.tap(Play.code(Canvas.DOWN));
        assertEquals(1, menu.cursor);
        Play.tap(Play.code(Canvas.UP));
        Play.tap(Play.code(Canvas.UP));
        assertEquals(2, menu.cursor);
        Play.paint();
    }

    @Test
    public void aKeyIsPressedForOneTickAndReleasedForOne() {
        GameCanvas game = Play.start();
        game.keyPressed(Canvas.KEY_NUM1);
        game.step();
        assertTrue(GameCanvas.isKeyPressed(128));
        assertTrue(GameCanvas.isKeyDown(128));
        game.step();
        assertFalse(GameCanvas.isKeyPressed(128));
        assertTrue(GameCanvas.isKeyDown(128));
        game.keyReleased(Canvas.KEY_NUM1);
        game.step();
        assertTrue(GameCanvas.wasKeyReleased(128));
        assertFalse(GameCanvas.isKeyDown(128));
        game.step();
        assertFalse(GameCanvas.wasKeyReleased(128));
        game.keyPressed(Canvas.KEY_NUM0);
        GameCanvas.resetInput();
        game.step();
        assertFalse(GameCanvas.isKeyDown(2048) || GameCanvas.isKeyPressed(2048));
        GameCanvas.pressKey(16);
        assertTrue(GameCanvas.isKeyPressed(16));
        GameCanvas.resetInput();
    }

    @Test
    public void randomRangeIncludesBothEnds() {
        Play.start();
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 2000; i++) {
            int value = GameCanvas.randomRange(-3, 3);
            assertTrue(value >= -3 && value <= 3);
            low |= value == -3;
            high |= value == 3;
        }
        assertTrue(low && high);
        assertEquals(5, GameCanvas.randomRange(5, 5));
    }

    @Test
    public void exitOnTheTitleMenuEndsTheMidlet() {
        GameCanvas game = Play.start();
        game.enterState(4, 0, null);
        Play.steps(1);
        Play.tap(Play.code(Canvas.UP));
        Play.fire();
        assertEquals(null, XConnection.canvas);
        // the phone starts the MIDlet again for the other tests
        Play.game = null;
        assertTrue(Play.start() != game);
        assertTrue(Play.game.currentDialog() instanceof TitleMenu);
    }

    @Test
    public void hidingTheCanvasPausesTheWorldUntilFire() {
        GameCanvas game = Play.start();
        Play.stage(1);
        int time = GameCanvas.timeA;
        game.hideNotify();
        Play.steps(5);
        assertEquals(time, GameCanvas.timeA);
        Play.fire();
        Play.steps(2);
        assertTrue(GameCanvas.timeA > time);
    }
}
