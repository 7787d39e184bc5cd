import static org.junit.Assert.assertEquals;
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
        Dialog menu = game.currentDialog();
        Play.tap(Play.code(Canvas.DOWN));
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
