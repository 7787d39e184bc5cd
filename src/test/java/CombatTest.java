/*
 * Runs combat scenarios on the emulated game through Play, advancing one tick at a time with
 * game.step() and checking unit stats, flags and GameCanvas counters. Most tests call beside() to
 * start stage 1 afresh with the player facing a chosen monster. They then act with swing(),
 * Play.tap on KEYS or run(), and use live() to find spawned units such as drops, spells and the
 * type-3 unit whose stats[2] matches the hp lost. shown is instance state set by swing(), so
 * assertions on it follow a swing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {

    /**
     * skillKeysCast taps KEYS[t] right after learning skill type t.
     */
    static final int[] KEYS = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
    GameCanvas game = Play.start();
    /**
     * Last stats[2] read from a live type-3 unit, or -1 until one appears.
     */
    int shown = -1;

    static Unit stage() {
        GameCanvas.resetInput();
        GameCanvas.difficulty = 0;
        Play.stage(1);
        return Unit.player;
    }

    /**
     * Places the player 30 to the left of unit id and taps right to face it, and waiting keeps the
     * monster from acting.
     */
    Unit beside(int id) {
        stage();
        Unit m = GameCanvas.getUnitById(id);
        Play.place(m.posX - 30, m.posY);
        Play.tap(Play.code(Canvas.RIGHT));
        // the monster stands and takes hits; the AI tests let it act
        m.waiting = true;
        return m;
    }

    static Unit live(int type, Unit caster) {
        // Scans from the highest index down and skips units with flag 64, so among several matches
        // the one at the highest index is returned. A negative type matches a unit with a spell
        // aimed at caster.
        for (int i = GameCanvas.unitCount - 1; i >= 0; i--) {
            Unit u = GameCanvas.actorArray[i];
            if (u != null && !u.hasFlag(64) && (type < 0 ? u.target == caster && u.spell != null : u.typeId == type)) {
                return u;
            }
        }
        return null;
    }

    static String message() throws Exception {
        // message is private and static, so it is read by reflection with a null receiver.
        Field f = GameCanvas.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    static Skill learn(int type) {
        Skill s = GameCanvas.skillDefs[type].copy();
        Unit.player.skills.add(s);
        // Setting cooldownTimer to cooldown lets the next tap cast at once, and recast and the
        // tests repeat this before casting again.
        s.cooldownTimer = s.cooldown;
        return s;
    }

    int swing(int ticks) {
        int steps = 0;
        for (int i = 0; i < ticks; i++) {
            // The fire key goes down on ticks where playTime % 3 is 0 and up where it is 2, giving
            // one press per three ticks whatever tick swing starts on.
            if (GameCanvas.playTime % 3 == 0) {
                game.keyPressed(Play.code(Canvas.FIRE));
            } else if (GameCanvas.playTime % 3 == 2) {
                game.keyReleased(Play.code(Canvas.FIRE));
            }
            game.step();
            // Each tick in state 2 sets bit stateIndex: stateIndex 3 sets 8, and seeing 0 to 3
            // gives 15.
            steps |= Unit.player.state == 2 ? 1 << Unit.player.stateIndex : 0;
            shown = live(3, null) != null ? live(3, null).stats[2] : shown;
        }
        return steps;
    }

    // skill 1's fragments fall at random: cast again every 50 ticks
    void recast(Skill s, int t, BooleanSupplier done) {
        // Starting at 1 puts the first recast at tick 50, and up to 299 ticks are allowed before
        // the assertion.
        for (int i = 1; i < 300 && !done.getAsBoolean(); i++) {
            game.step();
            if (i % 50 == 0) {
                s.cooldownTimer = s.cooldown;
                Play.tap(KEYS[t]);
            }
        }
        assertTrue("skill " + t, done.getAsBoolean());
    }

    void run(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            game.step();
        }
    }

    @Test
    public void fireCombo() {
        Unit m = beside(4);
        int hp = m.stats[2];
        boolean shook = false, sparks = false;
        int steps = 0;
        for (int i = 0; i < 60; i++) {
            steps |= swing(1);
            shook |= GameCanvas.shakeX != 0 || GameCanvas.shakeY != 0;
            sparks |= live(2, null) != null;
        }
        // 15 means stateIndex 0 to 3 were all seen while attacking.
        assertEquals(15, steps);
        assertTrue(m.stats[2] < hp && m.healthBarTimer > 0 && shook && sparks && shown > 0);
        int hits = GameCanvas.comboCount;
        assertTrue(hits >= 4 && hits == GameCanvas.bestCombo && Unit.player.stats[4] >= hits);
        // 45 idle ticks reset the combo to 0, while bestCombo keeps the run's count.
        Play.steps(45);
        assertTrue(GameCanvas.comboCount == 0 && GameCanvas.bestCombo == hits);
    }

    @Test
    public void damageLessArmourNotBelowZeroCritAThird() {
        Unit m = beside(4);
        Unit p = Unit.player;
        m.stats[1] = 20;
        m.stats[2] = 30000;
        p.stats[0] = 80;
        swing(14);
        int hp = m.stats[2];
        // Attack 80 against armour 20 must take 50 to 60 hp over 14 ticks, and the shown number
        // must equal the loss.
        assertTrue(hp >= 29940 && hp <= 29950 && shown == 30000 - hp);
        m.stats[1] = 1000;
        swing(14);
        // Armour 1000 leaves hp unchanged and shows 0, so damage does not go below zero.
        assertTrue(m.stats[2] == hp && shown == 0);
        Play.steps(20);
        p.addItems(4, 1);
        p.equipItem(ScriptTest.item(p, 4), -1); // the iron sword, with its critical chance
        p.stats[0] = 80;
        m.stats[1] = 20;
        int crit = 0;
        boolean flash = false;
        // Critical hits are random, so up to 3000 single ticks are tried with hp reset to 30000
        // each time. A crit is read when the damage unit has hitPending and hp dropped.
        for (int i = 0; i < 3000 && !(crit > 0 && flash); i++) {
            m.stats[2] = 30000;
            swing(1);
            crit = live(3, null) != null && live(3, null).hitPending && m.stats[2] < 30000 ? 30000 - m.stats[2] : crit;
            flash |= GameCanvas.flashOn && p.stateIndex == 3;
        }
        assertTrue(crit >= 73 && crit <= 86 && flash);
    }

    @Test
    public void skillKeysCast() {
        // Unit type spawned by each skill type 0 to 3.
        int[] units = {10, 67, 68, 36};
        for (int t = 0; t < 4; t++) {
            Unit m = beside(4);
            int hp = m.stats[2];
            Skill s = learn(t);
            int mp = Unit.player.stats[3];
            Play.tap(KEYS[t]);
            assertNotNull("skill " + t, live(units[t], null));
            // The cast costs exactly manaCost and starts the cooldown.
            assertTrue(mp - s.manaCost == Unit.player.stats[3] && s.cooldownTimer < s.cooldown);
            recast(s, t, () -> m.stats[2] < hp);
        }
    }

    @Test
    public void aSecondAttackerHitsWhileTheFirstHoldsItsHit() {
        Unit m = beside(4);
        m.stats[2] = 30000;
        Skill s = learn(0);
        Play.tap(KEYS[0]);
        Unit first = live(10, null);
        run(100, () -> first.hitUnits.indexOf(m) != -1);
        // Waits for the player to leave state 3 before the second cast.
        run(100, () -> Unit.player.state != 3);
        s.cooldownTimer = s.cooldown;
        Play.tap(KEYS[0]);
        // the second whirlwind hits while the first still holds its own hit on the monster
        Unit second = live(10, null);
        run(200, () -> second.hitUnits.indexOf(m) != -1 || first.hasFlag(64));
        assertTrue(second != first && second.hitUnits.indexOf(m) != -1 && !first.hasFlag(64));
    }

    @Test
    public void skillCostWithDifficultyAndRefusals() throws Exception {
        beside(4);
        Unit p = Unit.player;
        Skill s = learn(0);
        GameCanvas.difficulty = 50;
        Play.tap(KEYS[0]);
        // At difficulty 50 the cast leaves mana 10 below maximum.
        assertEquals(p.stats[6] - 10, p.stats[3]);
        Play.steps(30);
        Play.tap(KEYS[0]);
        // Tapping again within 30 ticks, without resetting cooldownTimer, sets this message and
        // takes no mana.
        assertEquals("\u9b54\u6cd5\u672a\u51b7\u5374", message());
        assertEquals(p.stats[6] - 10, p.stats[3]);
        s.cooldownTimer = s.cooldown;
        p.stats[3] = 9;
        Play.tap(KEYS[0]);
        // With 9 mana against the 10 just charged, the cast is refused with another message, and
        // the player does not enter state 3.
        assertEquals("\u6cd5\u529b\u4e0d\u8db3", message());
        assertTrue(p.stats[3] == 9 && p.state != 3);
    }

    @Test
    public void statusEffectsAndRegeneration() {
        // Steps t through 0, 1 and 3: after 1 the step is 2, so skill type 2 is not tested here.
        for (int t = 0; t < 4; t += t == 1 ? 2 : 1) {
            Unit m = beside(4);
            m.stats[2] = 30000;
            Skill s = learn(t);
            s.dizzyChance = s.slowChance = s.poisonChance = 100;
            Play.tap(KEYS[t]);
            int k = t;
            // Each done test fits its skill: for 0 the monster is waiting and a type-35 unit is
            // live; for 1 pendingEffects[3] is set; for 3 pendingEffects[4] is set and a type-3
            // unit shows 10.
            recast(s, t, () -> k == 0 ? m.waiting && live(35, null) != null : m.pendingEffects != null
                    && m.pendingEffects[k == 1 ? 3 : 4] != null && (k == 1 || live(3, null) != null && live(3, null).stats[2] == 10));
        }
        Unit p = stage();
        p.addItems(5, 1);
        p.addItems(6, 1);
        p.stats[2] = p.stats[3] = 100;
        p.equipItem(p.inventory.getItemInfo(0), -1);
        p.equipItem(p.inventory.getItemInfo(1), -1);
        // Equipping items 5 and 6 must raise both hp and mp above 100 within 60 ticks.
        Play.steps(60);
        assertTrue(p.stats[2] > 100 && p.stats[3] > 100);
    }

    @Test
    public void quickSlotPotions() {
        Unit p = stage();
        int maxHp = p.stats[5];
        p.addItems(2, 2);
        p.addItems(3, 1);
        game.step();
        // Two type-2 potions take inventory indexes 0 and 1, so the type-3 potion is at index 2
        // and fills quick slot 1.
        assertTrue(GameCanvas.quickSlots[0] == p.inventory.getItemInfo(0) && GameCanvas.quickSlots[1] == p.inventory.getItemInfo(2));
        assertTrue(p.equipment[0] == null && p.stats[5] == maxHp);
        p.stats[2] = 100;
        Play.tap(Canvas.KEY_STAR);
        // Using quick slot 0 raises hp from 100 to 300 and refills the slot with the remaining
        // type-2 potion.
        assertTrue(p.stats[2] == 300 && p.inventory.size == 2 && GameCanvas.quickSlots[0] != null);
        p.restoreHp();
        Play.tap(Canvas.KEY_STAR);
        Play.tap(Canvas.KEY_POUND);
        // At full hp and mp, neither key uses a potion.
        assertEquals(2, p.inventory.size);
        p.stats[3] = 0;
        Play.tap(Canvas.KEY_POUND);
        assertTrue(p.stats[3] == 100 && p.inventory.size == 1 && GameCanvas.quickSlots[1] == null);
        p.addItems(3, 1); // bought later, it takes the empty slot
        game.step();
        p.stats[3] = 0;
        Play.tap(Canvas.KEY_POUND);
        assertEquals(100, p.stats[3]);
    }

    @Test
    public void specialAndTransform() {
        Unit p = stage();
        p.stats[4] = 99;
        Play.tap(Canvas.KEY_NUM0);
        assertTrue(p.state != 8);
        p.stats[4] = 100;
        int attack = p.stats[0];
        Play.tap(Canvas.KEY_NUM0);
        // The special meter must reach exactly 100: it empties, state becomes 8 and attack rises
        // by half, e.g. from 80 to 120.
        assertTrue(p.state == 8 && p.stats[4] == 0 && p.stats[0] == attack * 3 / 2);
        boolean effect = false;
        for (int i = 0; i < 60 && p.typeId == 12; i++) {
            game.step();
            effect |= live(33, null) != null;
        }
        assertTrue(effect && p.typeId == 13 && GameCanvas.playerType == 13 && p.template == GameCanvas.sprites[13]);
        // The transform must last beyond 580 more ticks and end within the next 100.
        Play.steps(580);
        assertEquals(13, p.typeId);
        Play.steps(100);
        assertTrue(p.typeId == 12 && p.template == GameCanvas.sprites[12]);
    }

    @Test
    public void monsterAi() {
        Unit m = null, p = null;
        // Tests monster 10, then monster 8.
        for (int id = 10; id >= 8; id -= 2) {
            m = beside(id);
            m.waiting = false;
            p = Unit.player;
            p.stats[2] = 30000;
            // monster 70's whirlwind (unit 10) hits the player, not monster 65 beside it
            Unit near = GameCanvas.getUnitById(9);
            near.posX = m.posX + 20;
            near.posY = near.depth = m.posY;
            near.waiting = true;
            boolean whirl = id != 10;
            int modes = 0;
            boolean cast = false;
            for (int i = 0; i < 3000 && !(cast && whirl && modes == 15 && p.stats[2] < 30000); i++) {
                game.step();
                // << binds tighter than &, so this is (1 << aiMode) & 15: modes 0 to 3 set bits,
                // while aiMode 5 gives 32 & 15 = 0.
                modes |= 1 << m.aiMode & 15;
                cast |= live(-1, m) != null;
                Unit w = live(10, null);
                whirl |= w != null && w.hitUnits.indexOf(p) != -1;
            }
            // The player never attacks, so the monster stays at full hp, and monster 9 beside it
            // must not be hit.
            assertTrue("type " + m.typeId, cast && whirl && modes == 15 && p.stats[2] < 30000 && m.stats[2] == m.stats[5]);
            assertEquals(near.stats[5], near.stats[2]);
        }
        GameCanvas.scrollCameraX(p.posX += 250, 0, 0, true);
        GameCanvas.updateCamera();
        Unit h = m;
        // With the player moved 250 away, a monster pushed 60 from home must enter mode 5 and then
        // return within 16 of its home position.
        h.posX = h.homeX - 60;
        run(100, () -> h.aiMode == 5);
        run(200, () -> h.aiMode != 5);
        assertTrue(Math.abs(h.posX - h.homeX) < 16 && Math.abs(h.posY - h.homeZ) < 16);
    }

    @Test
    public void killDropPickupRespawn() throws Exception {
        Unit m = beside(4);
        Unit p = Unit.player;
        m.stats[2] = 1;
        m.dropTable = new short[]{2, 100, 5, 10};
        for (int i = 0; i < 60 && m.state != 7; i++) {
            swing(1);
        }
        game.keyReleased(Play.code(Canvas.FIRE));
        // One kill of this monster gives 7 experience and counts under killCounts[60].
        assertTrue(GameCanvas.experience == 7 && GameCanvas.killCounts[60] == 1);
        Unit drop = live(8, null);
        p.posX = drop.posX - 60;
        Play.steps(30);
        // At 60 pixels the drop is not picked up and reaches state 2.
        assertEquals(2, drop.state);
        p.posX = drop.posX;
        p.posY = drop.posY;
        Play.steps(3);
        assertTrue(drop.hasFlag(64) && p.inventory.getItemInfo(0).typeId == 2);
        assertEquals("\u5f97\u5230" + GameCanvas.items[2].name, message());
        int wait = GameCanvas.playTime;
        run(400, () -> m.state != 7);
        wait = GameCanvas.playTime - wait;
        // Respawn takes between 200 and 300 ticks and puts the monster back at home with full hp
        // and flag 4 clear.
        assertTrue(wait > 200 && wait < 300 && m.posX == m.homeX && m.stats[2] == m.stats[5] && !m.hasFlag(4));
        Unit gone = GameCanvas.getUnitById(5);
        // A unit with flag 32 set must gain flag 64 within 60 ticks of dying.
        gone.setFlag(32, true);
        gone.die();
        Play.steps(60);
        assertTrue(gone.hasFlag(64));
    }

    @Test
    public void dropTableWeightsAndGoldRange() {
        Unit m = beside(4);
        Unit.player.stats[2] = 30000;
        short[][] tables = {{2, 100, 5, 10}, {2, 0, 5, 10}, {127, 100, 5, 10}};
        Unit drop = null;
        for (int k = 0; k < 15; k++) {
            // k / 5 picks the table: k 0–4 use weight 100, k 5–9 use weight 0 and get no drop, and
            // k 10–14 use the table starting with 127, whose drop must hold 5 to 10 in stats[3].
            m.dropTable = tables[k / 5];
            m.die();
            run(60, () -> m.state == 7);
            drop = live(8, null);
            assertEquals(k / 5 != 1, drop != null && drop.stateTimer < 3);
            assertTrue(k < 10 || drop.stats[3] >= 5 && drop.stats[3] <= 10);
            m.stateTimer = 301;
            Play.steps(3);
        }
        // The last drop must be gone, with flag 64 set, after 310 more ticks.
        Play.steps(310);
        assertTrue(drop.hasFlag(64));
    }

    @Test
    public void levelUpCarryOverAndPointsBelow42() {
        Unit p = stage();
        int hp = p.stats[5];
        p.stats[2] = p.stats[3] = 1;
        // 130 experience at level 1 reaches level 2 with 10 carried over, so 120 was needed, and
        // the next level then needs 180.
        GameCanvas.experience = 130;
        game.step();
        assertTrue(p.stats[17] == 2 && GameCanvas.skillPoints == 1 && p.stats[5] > hp && live(26, null) != null);
        assertTrue(p.stats[2] == p.stats[5] && p.stats[3] == p.stats[6]);
        assertTrue(GameCanvas.experience == 10 && GameCanvas.experienceNeeded == 180);
        for (int level = 41; level <= 42; level++) {
            p.stats[17] = level;
            GameCanvas.experience = GameCanvas.experienceNeeded;
            int points = GameCanvas.skillPoints;
            game.step();
            // Reaching level 42 grants a point, and going from 42 to 43 grants none.
            assertTrue(p.stats[17] == level + 1 && GameCanvas.skillPoints == points + (level < 42 ? 1 : 0));
        }
    }

    @Test
    public void playerDeathEachTimeAfterTheSamePause() {
        beside(4).waiting = false;
        // Saves slot 0 first so that continue has a game to load after each death.
        GameCanvas.saveGame(0);
        for (int death = 0; death < 2; death++) {
            Unit p = Unit.player;
            GameCanvas.gold = 1000;
            p.stats[2] = 1;
            run(900, () -> GameCanvas.isInputLocked);
            // Death locks input, puts the player in state 6 and takes 200 of the 1000 gold.
            assertTrue(p.state == 6 && GameCanvas.gold == 800);
            int x = p.posX;
            Play.hold(Play.code(Canvas.LEFT), 5);
            assertTrue(p.posX == x && GameCanvas.gold == 800);
            Play.steps(30);
            assertFalse(game.currentDialog() instanceof TitleMenu);
            Play.steps(10);
            // The title menu appears more than 30 and at most 40 ticks after the held left key
            // ends.
            assertTrue(game.currentDialog() instanceof TitleMenu);
            Play.tap(Play.code(Canvas.DOWN));
            // Down moves the cursor to the second entry, which loads slot 0.
            Play.fire(); // continue
            Play.steps(2);
        }
    }
}
