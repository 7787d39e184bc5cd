/*
 * Drives the stage scripts and the dialogs they open. Scripts are arrays of short lines, each
 * starting with an opcode, and are registered against a unit's spawnId. A unit whose motionIndex
 * points at a script runs it while motionActive. The helpers load stage 1, stand the player by the
 * NPC, pick menu entries, step until a dialog type is on top, and build one-shot scripts. The
 * tests cover the intro's name form, talking to, touching and type 0 units, and dialog results
 * written into choices slots. They also cover world commands, a monster wave, the gift, the value
 * operators, comparisons, jumps, calls and returns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

public class ScriptTest {

    /**
     * The canvas from the last Play.start; ShopQuestTest reads it too.
     */
    static GameCanvas game;

    /**
     * Each test starts from a fresh load of stage 1, the stage all these scripts run on.
     */
    static void stage1() {
        game = Play.start();
        Play.stage(1);
    }

    /** Stage 1 with the player by the NPC; key 16 opens its first menu. */
    static void talk() {
        stage1();
        // The spot x 120, y 125 is by the NPC. Two steps let the talk bubble come up before fire
        // opens the menu.
        Play.place(120, 125);
        Play.steps(2);
        Play.fire();
    }

    /**
     * Moves down index times from the first entry and fires, so index counts from zero and
     * choose(0) only fires.
     */
    static void choose(int index) {
        for (int i = 0; i < index; i++) {
            Play.tap(Play.code(Canvas.DOWN));
        }
        Play.fire();
    }

    /** Steps until the top dialog is of the class (none for null). */
    static boolean until(Class<?> type, int ticks) {
        // A null type waits for no dialog at all; otherwise any instance of type, subclasses
        // included, matches. The check comes before each step, so ticks 5 allows five steps and
        // six checks, while ticks 0 only tests the current state.
        for (int i = 0; !(type == null ? Play.game.currentDialog() == null : type.isInstance(Play.game.currentDialog())); i++) {
            if (i == ticks) {
                return false;
            }
            Play.game.step();
        }
        return true;
    }

    /** A type 0 unit that freezes itself (so runs once), then runs the lines. */
    static Unit script(short[]... lines) {
        Unit u = GameCanvas.createUnit(0, 0, true, null, null);
        short[][] all = new short[lines.length + 3][];
        all[0] = new short[]{28, u.spawnId, 3, 1};
        System.arraycopy(lines, 0, all, 1, lines.length);
        all[lines.length + 1] = new short[]{10};
        all[lines.length + 2] = new short[]{-1};
        // The index is read before registering, because registering adds this script at position
        // scriptCount as it stands now.
        u.motionIndex = GameCanvas.scriptCount;
        GameCanvas.registerScript(u.spawnId, all);
        return u;
    }

    static ItemInfo item(Unit p, int id) {
        // The entry for item id is found through its inventory slot.
        return p.inventory.getItemInfo(p.findItemSlot(id));
    }

    /**
     * Casts each int to a short so script lines can be written with int literals; values outside
     * the short range wrap.
     */
    static short[] c(int... v) {
        short[] s = new short[v.length];
        // The index is bumped in the update expression after the store, which leaves the loop body
        // empty.
        for (int i = 0; i < v.length; s[i] = (short) v[i++]) {}
        return s;
    }

    // the form's OK, pressed on the phone's own event thread
    static void ok(Display display, Form form) {
        // A one-element array lets the lambda report back. The wait is at most 400 sleeps of 5 for
        // the event thread to run the command.
        boolean[] done = new boolean[1];
        display.callSerially(() -> {
            game.midlet.commandAction(game.midlet.okCommand, form);
            done[0] = true;
        });
        for (int i = 0; i < 400 && !done[0]; i++) {
            Play.sleep(5);
        }
    }

    @Test
    public void theIntroAsksForANameAndGoesOnOnceOneIsGiven() {
        game = Play.start();
        // Stage 0 is the intro that asks for a name.
        Play.stage(0);
        Display display = Display.getDisplay(game.midlet);
        // the display changes on the emulator's own thread
        for (int i = 0; i < 1000 && !(display.getCurrent() instanceof Form); i++, Play.sleep(i / 500 * 5)) {
            game.step();
        }
        Form form = (Form) display.getCurrent();
        assertEquals("请输入名字", form.getTitle());
        TextField field = (TextField) form.get(0);
        assertEquals("名字", field.getLabel());
        assertEquals("萨修卡", field.getString());
        assertEquals(6, field.getMaxSize());
        // An empty name is refused: after OK the same form is still showing.
        field.setString("");
        ok(display, form);
        assertSame(form, display.getCurrent());
        field.setString("阿雷");
        ok(display, form);
        assertEquals("阿雷", GameCanvas.playerName);
        // The switch back to the canvas also happens on the emulator's thread, so it is polled.
        for (int i = 0; i < 200 && display.getCurrent() != game; i++, Play.sleep(5)) {}
        assertSame(game, display.getCurrent());
        assertFalse(game.paused);
        assertTrue(until(StoryDialog.class, 5));
    }

    @Test
    public void talkTouchAndTypeZeroUnitsRunTheirScripts() {
        stage1();
        Unit npc = GameCanvas.actorArray[2];
        Unit holder = GameCanvas.actorArray[1];
        // Three steps let the holder's script put up the quest sign, which is the newest unit.
        Play.steps(3);
        // the type 0 holder puts the quest sign over the NPC, again and again
        Unit sign = GameCanvas.actorArray[GameCanvas.unitCount - 1];
        assertTrue(sign.typeId == 31 && sign.target == npc && !sign.hasFlag(64));
        assertTrue(holder.motionActive);
        Play.place(120, 125);
        Play.steps(2);
        assertEquals(31, Unit.bubble.typeId);
        Play.fire();
        assertTrue(game.currentDialog() instanceof ChoiceDialog);
        // Talking starts the NPC's script and holds the player until it ends.
        assertTrue(npc.motionActive && Unit.player.waiting);
        // up wraps to the last label: more, then leave
        Play.tap(Play.code(Canvas.UP));
        Play.fire();
        assertTrue(game.currentDialog() instanceof ChoiceDialog);
        Play.tap(Play.code(Canvas.UP));
        Play.fire();
        // Two steps let the NPC's script finish once its menu is gone.
        Play.steps(2);
        assertNull(game.currentDialog());
        assertFalse(npc.motionActive || Unit.player.waiting);
        // touching the sign runs its script without a key
        Play.place(220, 160);
        // Slot 10 going to 1 marks the sign's script as run; WalkTest sets it beforehand to keep
        // this scene away.
        Play.steps(2);
        assertEquals(1, GameCanvas.choices[10]);
    }

    @Test
    public void theNpcsTalkShowsEachScriptDialogInTurn() {
        talk();
        // The sixth entry opens a submenu, and the fourth entry of that is the talk.
        choose(5);
        choose(3); // talk
        assertTrue(game.currentDialog() instanceof MessageDialog);
        Play.fire();
        assertTrue(game.currentDialog() instanceof MessageDialog); // confirm
        Play.fire();
        assertEquals(1, GameCanvas.choices[13]);
        assertTrue(game.currentDialog() instanceof MessageDialog); // tip
        Play.fire();
        assertTrue(game.currentDialog() instanceof StoryDialog);
        // The story runs until a floating text appears, and then that text must close by itself
        // within 40 ticks.
        assertTrue(until(FloatingText.class, 600));
        assertTrue(until(null, 40));
        Play.steps(2);
        assertFalse(GameCanvas.actorArray[2].motionActive);
    }

    @Test
    public void dialogsResumeTheirScriptWithTheResultKeptOrClosed() {
        stage1();
        Unit u = script(c(13, 50), c(12, -1, 11, 0, 1), c(23), c(76),
                c(16, 11, 12, -1, 13, -1, -1, 51));
        // One step starts the script and puts up its first dialog.
        game.step();
        Play.tap(-7); // cancel the confirm
        assertEquals(0, GameCanvas.choices[50]);
        Play.fire(); // the kept message stays until 23 closes it
        assertTrue(until(ChoiceDialog.class, 3));
        choose(1); // decline
        // Cancelling left slot 50 at 0, and the decline writes 1 into slot 69. The three-way
        // choice below writes its index, 2, into slot 51.
        assertEquals(1, GameCanvas.choices[69]);
        choose(2);
        assertEquals(2, GameCanvas.choices[51]);
        assertNull(game.currentDialog());
        Play.steps(2);
        // With its dialogs done the script reaches its end, so the unit stops.
        assertFalse(u.motionActive);
    }

    @Test
    public void theTouchSignShakesMovesTheCameraFadesAndTips() {
        stage1();
        Play.place(220, 160);
        boolean shook = false, toMonster = false;
        // Shake and camera are sampled every step because each lasts only a while; the flags
        // record whether either was ever seen.
        for (int i = 0; i < 30; i++) {
            game.step();
            shook |= GameCanvas.shakeY != 0 || GameCanvas.shakeX != 0;
            toMonster |= GameCanvas.cameraTarget == GameCanvas.actorArray[10];
        }
        assertTrue(GameCanvas.choices[33] == 5 && shook && toMonster);
        assertTrue(until(FadeDialog.class, 20));
        assertTrue(until(MessageDialog.class, 60));
        // After the fade the screen is shown again and the camera is back on the player.
        assertFalse(GameCanvas.fadedOut);
        assertSame(Unit.player, GameCanvas.cameraTarget);
        assertTrue(until(null, 80)); // the tip closes by itself
        // Stepping off the sign and back on must not start its script a second time.
        Play.place(40, 160);
        Play.steps(3);
        Play.place(220, 160);
        Play.steps(3);
        assertNull(game.currentDialog()); // once only
    }

    @Test
    public void worldCommandsChangeUnitsVariablesAndFlags() {
        stage1();
        Unit exit = GameCanvas.actorArray[16];
        // The assertions read back the effects in turn: slot 40 set to 3, and unit 16 moved to
        // 1500, 150 with flag 4. Then slot 41, a new type 31 unit whose index lands in slot 1, the
        // hidden HUD, and slots 42 and 43.
        script(c(62, 40, 3, 3), c(27, 16, 1500, 150), c(28, 16, 2, 1), c(31, 16, 2, 41),
                c(29, -1, 31, 500, 170), c(30), c(41),
                c(34, 6), c(46, 6, 42), c(33, 6, 1), c(46, 6, 43));
        Play.steps(25);
        assertEquals(3, GameCanvas.choices[40]);
        assertTrue(exit.posX == 1500 && exit.posY == 150 && exit.hasFlag(4));
        assertEquals(1, GameCanvas.choices[41]);
        Unit made = GameCanvas.actorArray[GameCanvas.choices[1]];
        assertTrue(made.typeId == 31 && made.posX == 500);
        assertTrue(GameCanvas.hudHidden);
        assertTrue(GameCanvas.choices[42] == 1 && GameCanvas.choices[43] == 0);
        // The HUD flag is static, so it is cleared for the tests that follow.
        GameCanvas.hudHidden = false;
    }

    @Test
    public void theWaveHoldsTheFightUntilItsGroupFallsThenTheBoss() {
        stage1();
        // x 1430 sets off the wave's message. Once it is closed, monsters 12 to 14 are out while
        // the boss, 15, still has flag 64.
        Play.place(1430, 160);
        assertTrue(until(MessageDialog.class, 5));
        Play.fire();
        Play.steps(2);
        Unit boss = GameCanvas.actorArray[15];
        for (int id = 12; id <= 14; id++) {
            assertFalse(GameCanvas.actorArray[id].hasFlag(64 | 16));
        }
        assertTrue(boss.hasFlag(64));
        // Twenty steps with the group alive leave slot 30 at 0.
        Play.steps(20);
        assertEquals(0, GameCanvas.choices[30]);
        for (int id = 12; id <= 14; id++) {
            GameCanvas.actorArray[id].die();
        }
        // With the three dead the wave goes on: the boss loses flag 64 and slot 30 becomes 1. The
        // boss's own death later sets slot 31.
        assertTrue(until(MessageDialog.class, 80));
        assertFalse(boss.hasFlag(64));
        assertEquals(1, GameCanvas.choices[30]);
        Play.fire();
        boss.die();
        assertTrue(until(MessageDialog.class, 40));
        assertEquals(1, GameCanvas.choices[31]);
    }

    @Test
    public void theGiftGivesTakesAndRaisesStats() {
        talk();
        choose(5);
        choose(2); // gift
        Play.fire();
        Unit p = Unit.player;
        int strength = p.stats[7];
        // The two message dialogs that follow the confirm are each closed with fire before the
        // results are read.
        Play.fire(); // confirm
        assertTrue(game.currentDialog() instanceof MessageDialog);
        Play.fire();
        assertTrue(game.currentDialog() instanceof MessageDialog);
        Play.fire();
        Play.steps(2);
        assertEquals(3, item(p, 0).stack);
        assertEquals(2, item(p, 1).stack);
        int potions = 0;
        // Counts inventory entries of type 2, not stack sizes, so 2 means two separate entries.
        for (int i = 0; i < p.inventory.size; potions += p.inventory.getItemInfo(i++).typeId == 2 ? 1 : 0) {}
        assertEquals(2, potions);
        assertTrue(item(p, 5).equipped && !item(p, 6).equipped);
        // Equipping items and giving stat 7 five more points are both part of the same gift.
        assertEquals(strength + 5, p.stats[7]);
    }

    @Test
    public void scriptValuesFollowEachOperator() {
        stage1();
        // op, operand, result from 10
        int[][] cases = {{0, 7, 7}, {1, 5, 15}, {2, 2, 8}, {3, 3, 30}, {4, 3, 3}, {5, 3, 1}, {6, 4, 14}, {7, -9, 9},
                {8, 12, 8}, {9, 3, 11}, {10, 1, 11}, {11, 5, -6}, {12, 2, 40}, {13, 1, 5}};
        // One line per case, plus one more for the slot-plus-slot line.
        short[][] lines = new short[cases.length + 1][];
        for (int i = 0; i < cases.length; i++) {
            GameCanvas.choices[60 + i] = 10;
            // Each case has its own slot from 60 up, preset to 10. For the second case, operator 1
            // with operand 5 must turn 10 into 15.
            lines[i] = c(2, 60 + i, cases[i][0], 0, cases[i][1]);
        }
        GameCanvas.choices[45] = 3;
        // The lines run in order, so slot 60 already holds 7 from case 0 when this line reads it.
        lines[cases.length] = c(2, 45, 1, 1, 0, 60); // a slot plus a slot: 3 + 7
        script(lines);
        Play.steps(5);
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2], GameCanvas.choices[60 + i]);
        }
        assertEquals(10, GameCanvas.choices[45]);
    }

    @Test
    public void comparisonsGoOnOrJumpJumpsCallsAndReturnsKeepTheirPlace() {
        stage1();
        GameCanvas.choices[46] = 5;
        // op, operand, passes: each passing test sets its bit in slot 47
        int[][] cases = {{0, 6, 1}, {0, 5, 0}, {1, 5, 1}, {1, 4, 0}, {2, 4, 1}, {2, 5, 0}, {3, 5, 1}, {3, 6, 0},
                {4, 5, 1}, {4, 4, 0}, {5, 4, 1}, {5, 5, 0}};
        short[][] lines = new short[cases.length * 2][];
        // Bit i is set for each case the table marks as passing, and the script's setters must
        // build the same value in slot 47. With slot 46 at 5, the first case against 6 passes and
        // the second against 5 does not, giving 1 and 0 in the low two bits.
        int expected = 0;
        for (int i = 0; i < cases.length; i++) {
                lines[i * 2] = c(3, 46, cases[i][0], 0, cases[i][1], -1, i * 2 + 2);
            lines[i * 2 + 1] = c(2, 47, 9, 0, 1 << i);
            expected |= cases[i][2] << i;
        }
        script(lines);
        Play.steps(cases.length * 2 + 5);
        assertEquals(expected, GameCanvas.choices[47]);

        GameCanvas.registerScript((short) 300, new short[][]{c(2, 48, 1, 0, 1), c(10), c(2, 48, 1, 0, 1000), c(-1)});
        GameCanvas.registerScript((short) 301, new short[][]{c(2, 48, 1, 0, 20000), c(10, 1), c(-1)});
        // call, after it, call, jump over +5000, slot compare, call that unwinds all, never
        Unit u = script(c(11, 300), c(2, 48, 1, 0, 10), c(11, 300), c(5, 5), c(2, 48, 1, 0, 5000),
                c(3, 48, 4, 1, 0, 49, 8), c(11, 301), c(2, 48, 1, 0, 7));
        // Slot 49 is set before stepping, so the slot compare meets 12, the value slot 48 holds by
        // then.
        GameCanvas.choices[49] = 12;
        Play.steps(30);
        // The total traces as 1 from the first call, then 10, then 1 from the second call. The
        // jump skips the 5000, the compare of 12 with 12 goes on, and 301 adds 20000, giving
        // 20012. The 1000 in 300 and the final 7 never run.
        assertEquals(20012, GameCanvas.choices[48]);
        assertFalse(u.motionActive);
        // An empty call stack shows the unwinding call left no frames behind.
        assertTrue(u.callStack.empty());
    }
}
