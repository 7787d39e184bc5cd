/*
 * Checks that a game saved through the NPC's menu comes back in full when continued, and that
 * stage exits carry the player between stages. The first test builds up player state on stage 1: a
 * worn costume, a stat, items, a skill, gold and a choice slot. It saves, reloads the stage to
 * wipe that state, then continues from the title menu and compares each piece. The second test
 * crosses the exits both ways and runs a script that resets the stage the player is on. It then
 * goes past the last stage until the title menu shows. Both tests drive the game through Play and
 * read the static state in GameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveStageTest {

    @Test
    public void theNpcSavesAndContinueBringsItAllBack() {
        Play.stage(1);
        GameCanvas.freezeActors();
        Unit player = Play.place(120, 125);
        player.addItems(6, 1);
        // Key code -6 opens the status screen, as ShopQuestTest shows. Right and fire then wear
        // the costume, and -7 closes the screen.
        Play.tap(-6);
        Play.tap(Play.code(Canvas.RIGHT));
        Play.fire(); // the costume is worn
        Play.tap(-7);
        player.stats[2] = 500;
        player.addItems(2, 2);
        player.addItems(0, 1);
        player.addItems(1, 1);
        player.craftSkill(GameCanvas.skillDefs[1]);
        GameCanvas.gold = 321;
        GameCanvas.choices[40] = 7;
        // Fire opens the NPC's menu, and five downs with a fire take its sixth entry. The next
        // fire takes the first entry of that submenu, which must end in a message dialog.
        Play.fire();
        for (int i = 0; i < 5; i++) {
            Play.tap(Play.code(Canvas.DOWN));
        }
        Play.fire();
        Play.fire();
        assertTrue(Play.game.currentDialog() instanceof MessageDialog);
        Play.fire();
        // Taking the costume off here turns the image back to the plain colour. So the worn colour
        // checked after the continue can only come from the save.
        player.unequipItem(player.getItems()[0]);
        int image = player.template.indexTable[0];
        assertEquals(0xF0C090, ShopQuestTest.colour(GameCanvas.images[image]));
        // The value is kept so the continue can be checked to restore it, even though it is set to
        // zero below.
        int need = GameCanvas.experienceNeeded;

        // Reloading the stage clears the run, as the zero gold shows, so everything asserted after
        // the continue must come from the save.
        Play.stage(1);
        assertEquals(0, GameCanvas.gold);
        // State 4 brings up the title menu, as StartTest also checks. Down and fire pick its
        // second entry.
        Play.game.enterState(4, 0, null);
        Play.steps(1);
        GameCanvas.experienceNeeded = 0; // as a new run of the MIDlet has it
        Play.tap(Play.code(Canvas.DOWN));
        Play.fire();
        Play.steps(2);
        Unit p = Unit.player;
        // A player Unit that is a different object proves the player was rebuilt, not left over.
        assertTrue(GameCanvas.loadedStage == 1 && p != player && p.posX == 120 && GameCanvas.gold == 321);
        assertTrue(p.stats[17] == 1 && GameCanvas.experienceNeeded == need && GameCanvas.skillPoints == 0);
        assertTrue(p.stats[2] == 500 && p.stats[3] == player.stats[3] && GameCanvas.choices[40] == 7);
        assertEquals(0x30C030, ShopQuestTest.colour(GameCanvas.images[image]));
        assertEquals(2, Play.owned(2));
        assertEquals(1, Unit.player.skills.size);
        assertEquals(player.stats[5], Unit.player.stats[5]);
    }

    @Test
    public void exitsCarryThePlayerAndThePastLastStageEndsTheGame() {
        Play.stage(1);
        GameCanvas.freezeActors();
        // x 1584 is on stage 1's right exit. Three steps load stage 2 with the player at x 60, the
        // stat and the sword kept.
        Unit player = Play.place(1584, 160);
        player.addItems(4, 1);
        player.stats[2] = 100;
        Play.steps(3);
        assertEquals(2, GameCanvas.loadedStage);
        assertEquals(60, Unit.player.posX);
        assertEquals(100, Unit.player.stats[2]);
        assertEquals(1, Play.owned(4));

        // The exit at x 14 on stage 2 leads back to stage 1 at x 1520.
        Play.place(14, 160);
        Play.steps(3);
        assertEquals(1, GameCanvas.loadedStage);
        assertEquals(1520, Unit.player.posX);

        // a script that sends the player to the stage it is on resets that stage
        Unit monster = GameCanvas.actorArray[4];
        // Monster 4 is moved away so the reset can be seen putting it back at 360.
        monster.posX = 50;
        Unit runner = GameCanvas.createUnit(0, 0, true, null, null);
        GameCanvas.registerScript(runner.spawnId, new short[][]{{43, 0, 0, 1, 0, -1, -1, 2}, {38}, {-1}});
        // registerScript has just added this script as the last one, so its index is scriptCount
        // minus one.
        runner.motionIndex = GameCanvas.scriptCount - 1;
        Play.steps(3);
        assertEquals(1, GameCanvas.loadedStage);
        assertEquals(40, Unit.player.posX);
        assertEquals(360, GameCanvas.actorArray[4].posX);
        assertEquals(1, Play.owned(4));

        Play.place(1584, 160);
        Play.steps(3);
        Play.place(300, 160);
        // Up to 600 single steps are allowed for the walk past the last stage to reach the title
        // menu.
        for (int i = 0; i < 600 && !(Play.game.currentDialog() instanceof TitleMenu); i++) {
            Play.steps(1);
        }
        assertTrue(Play.game.currentDialog() instanceof TitleMenu);
    }
}
