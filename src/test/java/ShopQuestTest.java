/*
 * Each test starts on stage 1 and reads the state left in GameCanvas and Unit.player after the
 * menu steps: gold, owned counts, stats, image colours and quest flags. A costume being worn shows
 * as the player image's top-left pixel turning from 0xF0C090 to 0x30C030. The quest's phase shows
 * as the action of its sign over the NPC: 0 before accepting, -1 while the quest runs or once it
 * is done, and 1 after three kills.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The NPC's shop, compose and synthesis, the status screen and the quest, driven through its menus
 * (helpers from ScriptTest); then the requirement rules behind crafting.
 */
public class ShopQuestTest {

    /**
     * Three steps let a closed dialog clear and the talk bubble return before fire opens the menu
     * again; the player must already stand by the NPC.
     */
    static void again() {
        Play.steps(3);
        Play.fire();
    }

    static int colour(javax.microedition.lcdui.Image image) {
        // Reads only pixel 0, 0. The mask drops the alpha byte so callers compare plain RGB
        // values.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The action of the live quest sign over the NPC, -1 for none. */
    static int sign() {
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            Unit u = GameCanvas.actorArray[i];
            // The talk bubble also has type 31, so it is skipped, as are signs with flag 64.
            if (u != null && u.typeId == 31 && u.target == GameCanvas.actorArray[2] && u != Unit.bubble && !u.hasFlag(64)) {
                return u.getActionState();
            }
        }
        return -1;
    }

    @Test
    public void theShopSellsForMoneyAndRefusesWithoutMoneyOrStock() {
        ScriptTest.talk();
        ScriptTest.choose(0);
        assertTrue(ScriptTest.game.currentDialog() instanceof ShopDialog);
        GameCanvas.gold = 350;
        // The choose itself buys one sword and takes gold from 350 to 50, so the next press is
        // refused.
        ScriptTest.choose(4); // the sword, 300
        Play.fire(); // 50 left: refused
        assertEquals(50, GameCanvas.gold);
        assertEquals(1, Play.owned(4));
        GameCanvas.gold = 1000;
        ScriptTest.choose(2); // the costume, one in stock
        Play.fire(); // sold out
        // Gold going from 1000 to 500 with one costume owned puts its price at 500; the second
        // press changes nothing.
        assertEquals(500, GameCanvas.gold);
        assertEquals(1, Play.owned(6));
        Play.tap(-7);
        assertNull(ScriptTest.game.currentDialog());
        Unit p = Unit.player;
        // Two of item 5 with one worn: the sale must take the spare, keeping the worn one and the
        // defence stat.
        p.addItems(5, 2);
        p.equipItem(ScriptTest.item(p, 5), -1);
        int defence = p.stats[1];
        again();
        ScriptTest.choose(1);
        ScriptTest.choose(3); // the spare armour, after the sword and the costume
        // The sale pays the item's quantity field, as the expected gold shows.
        assertEquals(500 + GameCanvas.items[5].quantity, GameCanvas.gold);
        assertTrue(Play.owned(5) == 1 && ScriptTest.item(p, 5).equipped && p.stats[1] == defence);
    }

    @Test
    public void composeAndSynthesisUseUpMaterials() {
        ScriptTest.talk();
        Unit p = Unit.player;
        ScriptTest.choose(2);
        Play.fire(); // no materials
        assertEquals(0, Play.owned(7));
        p.addItems(0, 1);
        p.addItems(1, 1);
        // One each of items 0 and 1 make item 7, and both are used up.
        Play.fire();
        assertEquals(1, Play.owned(7));
        assertEquals(0, Play.owned(0) + Play.owned(1));
        Play.tap(-7);
        again();
        p.addItems(0, 1);
        p.addItems(1, 1);
        // Synthesis from the same two materials teaches skill 0 and puts it in quick slot 2.
        ScriptTest.choose(3);
        Play.fire();
        assertTrue(p.findSkillIndex(0) >= 0);
        assertTrue(GameCanvas.quickSlots[2] instanceof Skill);
        assertEquals(0, Play.owned(0) + Play.owned(1));
    }

    @Test
    public void theStatusScreenUsesEquipsUnequipsAndLevelsSkills() {
        ScriptTest.talk();
        ScriptTest.choose(5);
        ScriptTest.choose(1);
        assertTrue(ScriptTest.game.currentDialog() instanceof StatusScreen);
        Play.tap(-7);
        Play.steps(3);
        Unit p = Unit.player;
        p.addItems(2, 1);
        p.addItems(4, 1);
        p.addItems(6, 1);
        p.addItems(0, 1);
        p.addItems(1, 1);
        p.craftSkill(GameCanvas.skillDefs[0]);
        // Stat 2 is set to 100 so the potion's effect shows as 300.
        p.stats[2] = 100;
        int attack = p.stats[0];
        Play.tap(-6);
        assertTrue(ScriptTest.game.currentDialog() instanceof StatusScreen);
        Play.tap(Play.code(Canvas.RIGHT));
        Play.fire(); // the potion
        assertEquals(300, p.stats[2]);
        assertEquals(0, Play.owned(2));
        Play.fire(); // the sword
        assertTrue(p.stats[0] > attack);
        int id = p.template.indexTable[0];
        // Wearing the costume sets costumeId to 6 and tints the player image. The next fire takes
        // it off, setting costumeId back to 0 and the plain colour back.
        ScriptTest.choose(1); // the costume
        assertEquals(6, GameCanvas.costumeId);
        assertEquals(0x30C030, colour(GameCanvas.images[id]));
        Play.fire();
        assertEquals(0, GameCanvas.costumeId);
        assertEquals(0xF0C090, colour(GameCanvas.images[id]));
        ScriptTest.choose(1); // the sword again
        assertEquals(attack, p.stats[0]);
        // With one point, the first fire raises skill 0 to level 2 and the second finds none left.
        GameCanvas.skillPoints = 1;
        Play.tap(Play.code(Canvas.RIGHT));
        Play.fire();
        Play.fire(); // no points left
        assertEquals(2, p.skills.getSkill(0).level);
        assertEquals(0, GameCanvas.skillPoints);
    }

    @Test
    public void theQuestIsOfferedTakenCountedTurnedInAndReset() {
        ScriptTest.stage1();
        Play.steps(3);
        ItemTemplate quest = GameCanvas.questTable[0];
        assertEquals(0, sign());
        Play.place(120, 125);
        again();
        // The fifth entry leads through two dialogs to a choice where the first entry accepts.
        ScriptTest.choose(4);
        Play.fire();
        Play.fire();
        ScriptTest.choose(0); // accept
        assertTrue(ScriptTest.game.currentDialog() instanceof TaskDialog);
        assertTrue(quest.started);
        assertSame(quest, GameCanvas.getQuests()[0]);
        Play.fire();
        Play.fire();
        assertTrue(ScriptTest.until(null, 5));
        assertEquals(-1, sign());
        for (int kill = 0; kill < 3; kill++) { // each drop picked up far from the chief
            Unit wolf = GameCanvas.actorArray[5];
            wolf.dropTable = new short[]{2, 100, 5, 10};
            wolf.die();
            Unit drop = null;
            // Polls for up to 90 steps until CombatTest.live finds the dropped unit in state 2.
            for (int i = 0; i < 90 && (drop == null || drop.state != 2); i++) {
                Play.steps(1);
                drop = CombatTest.live(8, null);
            }
            // Standing on the drop sets its flag 64 and opens no dialog.
            Play.place(drop.posX, drop.posY);
            Play.steps(3);
            assertTrue(drop.hasFlag(64) && ScriptTest.game.currentDialog() == null);
            wolf.stateTimer = 301;
            Play.steps(3);
        }
        // Three kills are counted in slot 61 of killCounts.
        assertEquals(3, GameCanvas.killCounts[61]);
        // Fifty steps let the holder's script switch the sign to action 1.
        Play.steps(50);
        assertEquals(1, sign());
        Play.place(120, 125);
        again();
        assertTrue(quest.rewarded);
        ScriptTest.choose(4);
        assertTrue(ScriptTest.game.currentDialog() instanceof TaskDialog);
        Play.fire();
        assertTrue(quest.finished && sign() == -1);
        assertEquals(1, Play.owned(4));
        assertEquals(0, GameCanvas.getQuests().length);
        Play.steps(3);
        // The script's two lines put the quest back, as the flags after it show: unlocked, neither
        // started nor finished.
        ScriptTest.script(ScriptTest.c(64, 0, 1), ScriptTest.c(65, 2, 0));
        Play.steps(3);
        assertTrue(quest.unlocked && !quest.started && !quest.finished);
        assertEquals(0, sign());
        again();
        ScriptTest.choose(4);
        Play.fire();
        Play.fire();
        ScriptTest.choose(1); // decline
        Play.fire();
        assertTrue(ScriptTest.until(null, 5));
        assertFalse(quest.started);
    }

    @Test
    public void craftingNeedsEveryMaterialOrThreeOfASkillsPairsAndTakesTheirCounts() {
        ScriptTest.stage1();
        Unit p = Unit.player;
        ItemInfo sword = GameCanvas.items[7];
        p.addItems(0, 3);
        // Three of item 0 alone are not enough, and the failed craft uses none of them.
        assertFalse(p.craftItem(sword));
        assertEquals(3, ScriptTest.item(p, 0).stack);
        p.addItems(1, 1);
        assertTrue(p.craftItem(sword));
        assertEquals(2, ScriptTest.item(p, 0).stack);
        assertEquals(0, Play.owned(1));
        Skill skill = GameCanvas.skillDefs[1].copy();
        // The recipe is item and count pairs: 0, 4, 7 and 5, one of each. Items 0 and 7 make two
        // of the four pairs; adding item 4 makes three, which is enough. The craft takes one each
        // of 0, 4 and 7, and item 5 is not needed.
        skill.recipe = new byte[]{0, 1, 4, 1, 7, 1, 5, 1};
        assertFalse(p.craftSkill(skill)); // two of four pairs
        p.addItems(4, 1);
        assertTrue(p.craftSkill(skill)); // three of four
        assertEquals(1, ScriptTest.item(p, 0).stack);
        assertEquals(0, Play.owned(4) + Play.owned(7));
        assertTrue(p.findSkillIndex(1) >= 0);
    }
}
