/*
 * Runs every game actor through one class: per-frame movement, combat, monster AI, scripted
 * events, stats, skills and inventory. Each frame updateActor advances the animation, applies any
 * state queued by setState through startNextState, then dispatches on typeId to the player,
 * monster, pickup or effect update, and most of these end in moveAndCollide. A hit is found in
 * scanForTargets when another unit's attack box overlaps this unit's defence box; it is stored in
 * hitPending and attacker and applied on the victim's next update through applyHit, which also
 * spawns the damage number and spark units. Scripts in GameCanvas.scripts run one command per
 * frame through runScript; motionWaiting pauses a script until a dialog or walk resumes it, and
 * callStack holds return points for nested scripts. Much state is shared through GameCanvas
 * statics: the player reference, gold and experience, the quest and choice tables, and the actor
 * array that script commands index.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * One class serves every actor: the player, monsters, pickups, damage numbers and skill effects.
 * Behaviour is picked per frame by typeId and by bits of template.typeFlags: bit 4 marks the
 * monster side, bit 2 enables body collision, bit 8 lets the unit be hit and bit 0x40 marks units
 * that need a key press to talk to.
 */
public final class Unit {

    /**
     * The one player unit. initPlayer sets it, and monster AI, pickups, damage numbers and many
     * script commands read it with no null check, so it has to be set before those updates run.
     */
    public static Unit player;
    /**
     * Talk prompt shown over a unit that needs the talk key. updateScript creates it when the
     * player enters such a unit's hit box and dismisses it when the player leaves the box of the
     * unit it points at. Creation is skipped while it is non-null, so only one exists at a time.
     */
    public static Unit bubble;
    public Unit owner;
    /**
     * Skill an effect unit was created for. When set, rollDamage adds the skill's damage,
     * initialize skips the monster tables, hasMonsterTables returns false, and applyEffectsFrom
     * passes on every debuff this unit carries.
     */
    public Skill spell;
    /**
     * Marks the one boss being fought. When a unit in GameCanvas.bosses takes a hit,
     * scanForTargets clears this on every boss and then sets it on the hit one.
     */
    public boolean engaged;
    /**
     * Frames left to draw the health bar above a monster. The hit-reaction state 4 sets it to 127
     * on each frame it runs, updateMonster counts it down, and render draws the bar only while it
     * is above 0.
     */
    public byte healthBarTimer;
    public int posX;
    /**
     * Drawing y, and the origin of the attack and defence boxes. moveAndCollide copies posY into
     * it, so most units stand on the ground. Pickups move it by velZ, so it differs from posY
     * while in the air, and render then draws a shadow at posY.
     */
    public int depth;
    /**
     * Ground y. The body box, the touch box from getHitBox, tile checks, the walkable band and the
     * shadow all use it.
     */
    public int posY;
    /**
     * Sprite data for the unit's type, obtained from GameCanvas.loadSpriteData. Its typeFlags bits
     * choose the side, body collision and whether the unit can be hit. Skill casts change
     * typeFlags on the template of the units they create.
     */
    public SpriteData template;
    /**
     * Frame to draw in place of animState[0] when it is not -1. setActionState and respawn set it
     * back to -1.
     */
    private byte lastFrame = -1;
    /**
     * Animation cursor handed to template.advance. [0] is the keyframe value to draw, [1] the
     * current action, [2] the frame counter within the action and [3] a further counter that
     * setActionState zeroes. getActionState reads [1] and getActionTimer reads [2].
     */
    public int[] animState = new int[4];
    /**
     * Result of the last template.advance for the current action. The state machines treat true as
     * the action having finished and move on to the next state. setActionState clears it whenever
     * an action starts.
     */
    public boolean triggered;
    public short[] imageIds;
    /**
     * While true, containsPoint and overlapsRect report no contact, so the unit neither touches
     * nor is touched by anything.
     */
    private boolean blocked;
    /**
     * Set when a monster finishes dying. render skips dead units, and scanForTargets ignores hits
     * on them until respawn clears the flag.
     */
    public boolean dead;
    /**
     * Passed to template.advance as the loop setting. startNextState sets it from column 1 of the
     * new state's move-table row, where 1 means the action repeats.
     */
    private boolean loop = true;
    /**
     * For fighting units, this is a hit found by scanForTargets that the next update still has to
     * apply, with the hitter held in attacker. Damage-number units (type 3) reuse it to mark a
     * critical, which makes render draw the extra sprite.
     */
    public boolean hitPending;
    /**
     * Set by setActionState so that the next updateAnimation skips one advance. The first keyframe
     * of a new action is then shown for a full frame before the cursor moves.
     */
    public boolean dirty;
    /**
     * True during a scripted walk started by script command 32. updateActor moves the unit toward
     * targetX and targetY until both gaps are 0.
     */
    public boolean walking;
    /**
     * spawnId of the script owner that is blocked on this unit's walk, or -1 when none is. On
     * arrival, updateActor calls skipMotion on that actor so its script moves past the walk
     * command.
     */
    private short linkedIndex = -1;
    /**
     * Move number that a scripted walk plays through performMove on its first frame.
     */
    private byte moveDir;
    /**
     * Pace used by scripted walks and AI steps. The step count is MathUtil.distance of the gaps
     * divided by this value, and each frame covers one step's share of each gap. If the distance
     * comes out as 60 and this is 6, steps is 10 and the unit covers a tenth of each gap that
     * frame.
     */
    public byte speedDivisor;
    /**
     * Destination of a scripted walk, or of AI modes 5 and 6. targetY is matched against posY.
     */
    private short targetX;
    private short targetY;
    /**
     * Units this one has already hit during its current action. scanForTargets passes over a
     * hitter whose list holds the victim, so one action hits a unit only once. startNextState
     * clears the list when a new action starts.
     */
    public ObjectList hitUnits = new ObjectList();
    /**
     * Related unit. It is the hit unit for damage numbers and sparks, the followed unit for type
     * 10 effects, and the unit whose powers a skill's boost roll reads.
     */
    public Unit target;
    /**
     * Unit whose hit is pending. It is cleared once the hit has been applied.
     */
    public Unit attacker;
    /**
     * Blocks player input and monster AI while true. Talk-key conversations set it on both the
     * speaker and the player, and script command 24 sets it on a paused unit.
     */
    public boolean waiting = false;
    /**
     * Holds one of the DIR_ values. performMove adds it to a move number to pick the directional
     * action.
     */
    public byte direction = DIR_UP;
    /**
     * Direction values double as offsets into each group of directional actions. Up adds 0, down
     * adds 1 and left adds 2. Right adds 3 and then takes 1 back, so it reuses the left action
     * drawn flipped.
     */
    public static byte DIR_UP = 0;
    public static byte DIR_DOWN = 1;
    public static byte DIR_LEFT = 2;
    public static byte DIR_RIGHT = 3;
    /**
     * Selects the per-frame behaviour in updateActor, the set-up in initialize and onSpawn, and
     * the drawing path in render. 12 and 13 are the two player forms.
     */
    public int typeId;
    /**
     * Per-unit bit set. Bit 1 draws the unit flipped, 4 marks it out of play (dead or dismissed),
     * 8 pauses its state machine for scripts, 0x20 makes a killed monster leave for good instead
     * of respawning, 0x40 stops updateActor, and 0x100 marks a boss. A unit that keeps the start
     * value 68 (0x40 plus 4) stays out of play until onSpawn or respawn clears those bits.
     */
    public int flags = 68;
    /**
     * Frames during which scanForTargets ignores incoming hits. The player and monster updates
     * count it down, and the special attack holds it at 10.
     */
    public byte delay;
    public short homeX;
    /**
     * homeY keeps the home depth and homeZ the home ground y. respawn copies homeY into depth and
     * homeZ into posY, and the AI measures the distance from home with homeX and homeZ.
     */
    public short homeY;
    public short homeZ;
    /**
     * Index of the unit in the level. loadFromStream uses it to address unitBoxes, scripts are
     * matched to their owner by it, and a walk's linkedIndex uses it to find the blocked actor in
     * actorArray. Values below stageUnitCount mark units that belong to the loaded level.
     */
    public short spawnId;
    public int statusFlags;
    public byte animId = 1;
    /**
     * Zeroed by startNextState and by scripted walks. A scripted walk sets it to 1 once its start
     * move has been played.
     */
    public short moveTimer;
    /**
     * Frames since the current state started. startNextState sets it to 0 and updateActor adds 1
     * after each update, so the first frame of a state sees 0. AI decisions, respawn, pickups and
     * effects time themselves with it.
     */
    public short stateTimer;
    /**
     * Row in attackTable or skillTable for the attack or skill being run. During state 2 it is the
     * combo step. It is advanced after each finished attack and wraps at the count in column 2 of
     * the move table's row 2.
     */
    public byte stateIndex;
    private short[] spawnData;
    /**
     * Scratch arrays filled and returned by getAttackBox, getDefenseBox, getBodyBox and getHitBox.
     * A returned box is overwritten by the next call to the same getter, so callers compare it
     * before asking again.
     */
    private short[] collisionBox = new short[4];
    private short[] hurtBox = new short[4];
    public short[] bodyBox = new short[4];
    /**
     * Hit box relative to the unit's position, taken from the spawn record or set by the creator.
     * getHitBox adds posX and posY to it for touch checks.
     */
    public short[] localBox = new short[4];
    public short[] worldBox = new short[4];
    /**
     * Per-frame movement. moveAndCollide adds velX plus pushX and velY plus pushY to the position.
     * velZ grows by gravity each frame, and only updatePickup feeds it into depth, which produces
     * the arc of dropped items.
     */
    public short velX;
    public short velY;
    public short velZ;
    public short pushX;
    public short gravity;
    public short pushY;
    /**
     * One row of three bytes per state. The first byte is the base move, and a negative value
     * means the state can't be entered; states other than 2 and 3 also play this move. The second
     * is 1 if the action loops. The third is a count, which for state 2 is the number of combo
     * steps. Row 2 of playerMoveTable is {6, 1, 4}: attacks may start, they loop, and there are
     * four combo steps.
     */
    public byte[] moveTable;
    /**
     * One row of five bytes per combo step: the move to play, the state frame on which to shake
     * the screen, the second shake argument (-1 for no shake), a byte this class does not read,
     * and the reach in tens of pixels. Row 3 of playerAttackTable, {15, 4, 0, 8, 4}, plays move
     * 15, shakes on frame 4 and reaches 40 pixels.
     */
    public byte[] attackTable;
    /**
     * One row of three bytes per skill: the move to play, the skill type cast through useSkill,
     * and the reach in tens of pixels. Row i of playerSkillTable casts skill type i, so a skill
     * key's slot number doubles as the row.
     */
    public byte[] skillTable;
    /**
     * Action state. 0 stands, 1 walks, 2 runs an attack step, 3 a skill, 4 the hit reaction, 5
     * dying, 6 dead, 7 waits to respawn and 8 runs the special. Pickups reuse it for their own
     * sequence of 0 to 4.
     */
    public byte state;
    /**
     * Set once the transformed form's special is ready. handleAttackInput spends it.
     */
    public static boolean specialReady;
    /**
     * Frames counted toward the transformed form's special. A negative value stops the count, and
     * script command 86 sets the value.
     */
    public static int specialTimer;
    public static byte[] playerMoveTable = {0, 1, -1, 3, 1, -1, 6, 1, 4, 24, 1, 4, 18, 1, -1, 21, 1, -1, 21, 1, -1, 21, 1, -1, 0, 1, -1};
    public static final byte[] playerAttackTable = {6, -1, -1, -1, 4, 9, -1, -1, -1, 4, 12, -1, -1, -1, 4, 15, 4, 0, 8, 4};
    public static final byte[] playerSkillTable = {27, 0, 10, 24, 1, 10, 24, 2, 10, 27, 3, 10};
    /**
     * Default monster tables. initialize swaps in the per-type tables below for the types that
     * have them.
     */
    public static byte[] monsterMoveTable = {0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
    /**
     * One attack step with no shake and a reach of 20 pixels.
     */
    public static final byte[] monsterAttackTable = {6, -1, -1, -1, 2};
    public static byte[] moveTable70 = {0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 2, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
    public static final byte[] attackTable70 = {6, -1, -1, -1, 6};
    /**
     * Two rows, both playing move 15. One casts skill type 0 with a reach of 30 pixels, the other
     * skill type 5 with a reach of 100.
     */
    public static final byte[] skillTable70 = {15, 0, 3, 15, 5, 10};
    public static byte[] moveTable63 = {0, 1, -1, 3, 1, -1, 6, 1, 2, 15, 1, 1, 9, 1, -1, 12, 1, -1, 21, 1, -1, 21, 1, -1};
    public static final byte[] attackTable63 = {6, -1, -1, -1, 6, 18, -1, -1, -1, 6};
    public static final byte[] skillTable63 = {15, 6, 20};
    public static byte[] moveTable62 = {0, 1, -1, 3, 1, -1, 6, 1, 2, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
    public static final byte[] attackTable62 = {6, -1, -1, -1, 8, 15, -1, -1, -1, 8};
    public static byte[] moveTable61 = {0, 1, -1, 3, 1, -1, 6, 1, 2, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
    public static final byte[] attackTable61 = {6, -1, -1, -1, 4, 21, -1, -1, -1, 8};
    public static byte[] moveTable65 = {0, 1, -1, 3, 1, -1, 6, 1, 3, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
    public static final byte[] attackTable65 = {6, -1, -1, -1, 4, 15, -1, -1, -1, 8, 21, -1, -1, -1, 6};
    public boolean isSummon;
    /**
     * Queued state, or -1 when none is queued. It starts equal to state (0), so a fresh unit
     * enters state 0 on its first startNextState.
     */
    public byte nextState = state;
    /**
     * Passed to performMove as its restart flag when the queued state starts.
     */
    public boolean stateQueued;
    /**
     * Set together with critical. On the player's fourth combo step it turns on the screen flash
     * and then clears itself.
     */
    public boolean hitCheck;
    /**
     * Rolled when an attack starts, using sumEquipStats slot 13 as a percent chance. rollDamage
     * spends it.
     */
    public boolean critical;
    /**
     * Rolled when a skill starts. rollDamage adds a third to the skill damage and spends it.
     */
    public boolean powerBoost;
    /**
     * State the AI has picked to use next: 2 for an attack, 3 for a skill, or -1 when none is
     * picked.
     */
    public byte pendingAction = -1;
    /**
     * AI phase. 0 decides, 1 waits before deciding again, 2 closes in for an attack, 3 and 4
     * attack, 5 walks home and 6 walks toward the player.
     */
    public byte aiMode;
    /**
     * Stat slots: 0 attack, 1 defence, 2 hp, 3 mp, 4 special charge, 5 max hp, 6 max mp, 7 to 9
     * level-based base values, 10 to 16 equipment bonuses and 17 level. Damage numbers keep their
     * amount in slot 2. Pickups keep the item id in slot 2 and the gold amount in slot 3. Skill
     * units share the caster's array.
     */
    public int[] stats = new int[18];
    /**
     * Charge needed for the special. addCharge caps stats[4] at this value.
     */
    public static short maxCharge;
    /**
     * Index into GameCanvas.scripts of this unit's script, or -1 when it has none. initialize
     * finds it by matching spawnId against scriptOwners.
     */
    public int motionIndex = -1;
    /**
     * Index of the current command within the running script.
     */
    public int motionFrame = -1;
    public boolean motionActive = false;
    /**
     * While true, runScript does nothing. Commands that open dialogs or start blocking walks set
     * it, and advanceMotion or skipMotion clear it.
     */
    public boolean motionWaiting;
    /**
     * Return points of nested scripts, each an int[] of {script index, command to resume at}.
     * endMotion pops them.
     */
    public Stack callStack = new Stack();
    /**
     * Frames counted by the wait command.
     */
    public short waitCounter;
    /**
     * Set when the player has started this unit's script. It keeps the script from starting again
     * until the conversation ends or the player leaves the hit box.
     */
    public boolean touched;
    /**
     * When true, hits by this unit are not recorded in its hitUnits, so it can keep hitting the
     * same unit on later frames.
     */
    public boolean noAi = false;
    /**
     * Drop weights for this type: pairs of item id and weight in percent, followed by a final pair
     * that gives the gold range. initialize finds it in GameCanvas.drops by typeId.
     */
    public short[] dropTable;
    /**
     * Eight slots indexed by effect type. Buff types live in effects, and debuffs received from
     * hits live in pendingEffects.
     */
    public StatusEffect[] effects;
    public StatusEffect[] pendingEffects;
    public ObjectList skills;
    /**
     * Six equipment slots. sumEquipStats adds up their values, or keeps the best one for some
     * slots.
     */
    public ItemInfo[] equipment = new ItemInfo[6];
    public ObjectList inventory;

    static {
        String[] aiStateNames = {"\u76d1\u89c6", "\u8b66\u89c9", "\u9009\u62e9\u5408\u9002\u7684\u653b\u51fb\u4f4d\u7f6e",
                "\u653b\u51fb", "\u7b49\u5f85", "\u56de\u539f\u5730", "\u79fb\u52a8\u4e2d"};
        // A player not in form 13 gains one charge for each hit on a monster, so 100 such hits
        // fill the charge.
        maxCharge = 100;
    }

    /**
     * True in the skill state 3 and the special state 8.
     */
    public final boolean isBusy() {
        if (state != 8 && state != 3) {
            return false;
        }
        return true;
    }

    /**
     * Takes the index list from the loaded sprite data into imageIds, one short per entry.
     */
    public final void loadImageIds(int type) {
        // Loads the type's sprite data first, so GameCanvas.sprites[type] is filled before it is
        // read.
        GameCanvas.loadSpriteData(type);
        SpriteData data = GameCanvas.sprites[type];
        imageIds = new short[data.indexTable.length];
        for (int i = 0; i < data.indexTable.length; i++) {
            if (imageIds == null) {
                GameCanvas.imageRefs[data.indexTable[i]]++;
            }
            imageIds[i] = (short) data.indexTable[i];
        }
    }

    /**
     * Reads one spawn record in this order: a short that is dropped, the type, the start action,
     * the flags, the animation id (10 keeps the default), a byte whose half is the number of spawn
     * shorts, x, y, four hit-box shorts, and then the spawn shorts. A count byte of 8 reads 4
     * spawn shorts.
     */
    public final void loadFromStream(DataInputStream stream, short id) throws Exception {
        spawnId = id;
        stream.readShort();
        typeId = stream.readUnsignedByte();
        // Type 12 stands for the player in level data and is swapped for the player form currently
        // in use.
        if (typeId == 12 && GameCanvas.playerType != typeId) {
            typeId = (short) GameCanvas.playerType;
        }
        template = GameCanvas.loadSpriteData(typeId);
        loadImageIds(typeId);
        int action = stream.readUnsignedByte();
        flags = stream.readInt();
        // Units with flag 0x100 are also kept in the boss list that scanForTargets uses to mark
        // the engaged unit.
        if ((flags & 0x100) != 0) {
            GameCanvas.bosses.add(this);
        }
        byte anim;
        if ((anim = stream.readByte()) != 10) {
            animId = anim;
        }
        int count = stream.readByte() >> 1;
        posX = stream.readShort();
        homeX = (short) posX;
        posY = stream.readShort();
        homeY = (short) posY;
        // Units start on the ground, so depth, posY and both home y values get the same y.
        depth = posY;
        homeZ = (short) depth;
        // The four box values are stored in the shared unitBoxes table, four entries per spawnId,
        // and then copied into localBox.
        GameCanvas.unitBoxes[id * 4] = stream.readShort();
        GameCanvas.unitBoxes[id * 4 + 1] = stream.readShort();
        GameCanvas.unitBoxes[id * 4 + 2] = stream.readShort();
        GameCanvas.unitBoxes[id * 4 + 3] = stream.readShort();
        spawnData = new short[count];
        for (int i = 0; i < count; i++) {
            spawnData[i] = stream.readShort();
        }
        System.arraycopy(GameCanvas.unitBoxes, id << 2, localBox, 0, 4);
        // Sets the animation to the start action but leaves the state machine standing.
        setActionState(action, true, true);
        state = 0;
    }

    /**
     * Builds a unit without a spawn record and returns it so the call can be chained. spawnData
     * and localBox are filled with -1.
     */
    public final Unit spawn(int id, int type, int action, int flagBits) {
        spawnId = (short) id;
        typeId = type;
        if (type == 12 && GameCanvas.playerType != type) {
            type = (short) GameCanvas.playerType;
        }
        template = GameCanvas.loadSpriteData(type);
        loadImageIds(type);
        spawnData = new short[]{-1, -1, -1, -1};
        localBox = new short[]{-1, -1, -1, -1};
        setFlag(flagBits, true);
        setActionState(action, true, true);
        state = 0;
        return this;
    }

    /**
     * Units whose spawnId lies in 0..stageUnitCount-1 belong to the loaded level. They keep
     * everything and only get flags set to 20. Any other unit is wiped back to defaults.
     */
    public final void reset() {
        healthBarTimer = 0;
        if (spawnId < GameCanvas.stageUnitCount && spawnId >= 0) {
            flags = 20;
            return;
        }
        moveTable = null;
        state = 0;
        attacker = null;
        hitPending = false;
        for (int i = 0; i < localBox.length; i++) {
            localBox[i] = 0;
            worldBox[i] = 0;
        }
        spawnId = 0;
        moveTimer = 0;
        stateTimer = 0;
        typeId = 0;
        pushX = 0;
        gravity = 0;
        pushY = 0;
        statusFlags = 0;
        flags = 84;
        target = null;
        animId = 1;
        homeX = 0;
        homeY = 0;
        homeZ = 0;
        spawnData = null;
        stateIndex = 0;
        triggered = false;
        clearAnimState();
        template = null;
        imageIds = null;
        loop = true;
        blocked = false;
        posX = 0;
        posY = 0;
        depth = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        pendingEffects = null;
    }

    /**
     * True if any bit of the mask is set.
     */
    public final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
        // Changing bit 0x10 or 0x40 also calls GameCanvas.refreshUnit. Every mask that holds
        // either bit (68, 80, 84, 92) therefore refreshes the unit.
        if ((mask & 0x10) != 0 || (mask & 0x40) != 0) {
            GameCanvas.refreshUnit(this);
        }
    }

    /**
     * Reads one of the three columns of a move-table row. Row 2, column 2 of playerMoveTable is
     * index 8, which holds 4.
     */
    private int moveValue(int row, int column) {
        return moveTable[row * 3 + column];
    }

    /**
     * Reads one column of a five-byte attackTable row.
     */
    private int attackValue(int row, int column) {
        return attackTable[row * 5 + column];
    }

    public final int getSkillValue(int row, int column) {
        return skillTable[row * 3 + column];
    }

    private byte directionTo(Unit other) {
        return directionAt(other.posX, other.posY);
    }

    /**
     * Picks the facing from this unit toward a point. The horizontal side wins unless the vertical
     * gap is larger. With this unit at (100, 100) and the point at (90, 60), dx is 10 and dy is
     * 40, so the result is DIR_UP. A point at (60, 90) gives DIR_RIGHT, because any point at or
     * left of posX counts as DIR_RIGHT.
     */
    private byte directionAt(int x, int y) {
        byte result = 0;
        int dx = Math.abs(x - posX);
        int dy = Math.abs(y - posY);
        if (posX >= x) {
            result = DIR_RIGHT;
        } else if (posX < x) {
            result = DIR_LEFT;
        }
        if (posY >= y) {
            if (result == DIR_RIGHT) {
                if (dx < dy) {
                    result = DIR_UP;
                }
            } else if (dx < dy) {
                result = DIR_UP;
            }
        } else if (posY < y) {
            if (result == DIR_RIGHT) {
                if (dx < dy) {
                    result = DIR_DOWN;
                }
            } else if (dx < dy) {
                result = DIR_DOWN;
            }
        }
        return result;
    }

    /**
     * Sets up the player unit. A new game builds fresh stats, inventory and skills and publishes
     * them through GameCanvas. A stage change or reset takes the shared ones back and only places
     * the unit.
     */
    private void initPlayer() {
        stateIndex = 0;
        direction = DIR_UP;
        setState((byte) 0);
        moveTable = playerMoveTable;
        attackTable = playerAttackTable;
        skillTable = playerSkillTable;
        GameCanvas.comboCount = 0;
        // None of the load, reset or dialog flags being set means a new game.
        if (!GameCanvas.hasLoadedSave && !GameCanvas.isResetting && !GameCanvas.dialogOpen2) {
            effects = new StatusEffect[8];
            player = this;
            GameCanvas.clearQuests();
            equipment = new ItemInfo[6];
            inventory = new ObjectList();
            skills = new ObjectList();
            // Starts at level 1 with base stats rolled and hp and mp filled.
            recalcStats(1, true);
            GameCanvas.playerInventory = inventory;
            GameCanvas.playerSkills = skills;
            GameCanvas.playerStats = stats;
            GameCanvas.playerInventory = inventory;
            GameCanvas.playerSkills = skills;
            GameCanvas.playerEquipment = equipment;
            restoreHp();
            restoreMp();
        } else {
            // entryX and entryY carry the entry position between stages, and -1 means no position
            // was stored. Both are set back to -1 at the end.
            if (GameCanvas.entryX != -1) {
                // A stored entry position places the player; otherwise the unit keeps its
                // position.
                posX = GameCanvas.entryX;
                posY = GameCanvas.entryY;
                depth = posY;
            }
            direction = GameCanvas.entryDirection;
            setState((byte) 0);
            if (GameCanvas.dialogOpen2) {
                stats = GameCanvas.playerStats;
                inventory = GameCanvas.playerInventory;
                equipment = GameCanvas.playerEquipment;
                skills = GameCanvas.playerSkills;
                // Effects are rebuilt from the equipment currently worn.
                resetEffects();
                refreshEffects();
                stats[2] = GameCanvas.playerStats[2];
                stats[3] = GameCanvas.playerStats[3];
                player = null;
                player = this;
            } else {
                stats = GameCanvas.playerStats;
                inventory = GameCanvas.playerInventory;
                equipment = GameCanvas.playerEquipment;
                skills = GameCanvas.playerSkills;
                resetEffects();
                refreshEffects();
                stats[2] = GameCanvas.playerStats[2];
                stats[3] = GameCanvas.playerStats[3];
                player = null;
                player = this;
            }
        }
        // The one-shot stage flags are cleared for the next stage change.
        GameCanvas.isResetting = false;
        GameCanvas.hasLoadedSave = false;
        GameCanvas.entryX = -1;
        GameCanvas.entryY = -1;
    }

    /**
     * Turns direction keys into walking and the attack key into state 2. force lets the end of an
     * attack step read input while a dialog is open. Bit 4 (out of play) or waiting blocks input
     * either way.
     */
    public final void updateInput(boolean force) {
        if (!force && GameCanvas.getInstance().currentDialog() != null || hasFlag(4)) {
            return;
        }
        if (waiting) {
            return;
        }
        // From standing, a direction key queues the walk state and starts it at once. A vertical
        // key is checked after a horizontal one and overrides its direction.
        if (state == 0) {
            if (GameCanvas.isKeyDown(1)) {
                direction = DIR_RIGHT;
                setState((byte) 1);
                startNextState();
            } else if (GameCanvas.isKeyDown(2)) {
                direction = DIR_LEFT;
                setState((byte) 1);
                startNextState();
            }
            if (GameCanvas.isKeyDown(4)) {
                direction = DIR_UP;
                setState((byte) 1);
                startNextState();
            } else if (GameCanvas.isKeyDown(8)) {
                direction = DIR_DOWN;
                setState((byte) 1);
                startNextState();
            }
        }
        // While walking, each held key sets the direction, the walk velocity from the move data
        // and the walk action's keyframe. Keys 1 and 2 also set or clear the flip bit.
        if (state == 1) {
            if (GameCanvas.isKeyDown(1)) {
                direction = DIR_RIGHT;
                setFlag(1, true);
                applyMoveData(5);
                animState[1] = 5;
                animState[0] = template.getKeyframeValue(animState[1], animState[2]);
            } else if (GameCanvas.isKeyDown(2)) {
                direction = DIR_LEFT;
                setFlag(1, false);
                animState[1] = 5;
                animState[0] = template.getKeyframeValue(animState[1], animState[2]);
                applyMoveData(5);
            }
            if (GameCanvas.isKeyDown(4)) {
                direction = DIR_UP;
                applyMoveData(3);
                animState[1] = 3;
                animState[0] = template.getKeyframeValue(animState[1], animState[2]);
            } else if (GameCanvas.isKeyDown(8)) {
                direction = DIR_DOWN;
                applyMoveData(4);
                animState[1] = 4;
                animState[0] = template.getKeyframeValue(animState[1], animState[2]);
            }
        }
        // Releasing a key stops that axis. The unit stands only when the other axis is also still.
        if (GameCanvas.wasKeyReleased(4)) {
            velY = 0;
            if (velX == 0) {
                setState((byte) 0);
                startNextState();
            }
        }
        if (GameCanvas.wasKeyReleased(8)) {
            velY = 0;
            if (velX == 0) {
                setState((byte) 0);
                startNextState();
            }
        }
        if (GameCanvas.wasKeyReleased(1)) {
            velX = 0;
            if (velY == 0) {
                setState((byte) 0);
                startNextState();
            }
        }
        if (GameCanvas.wasKeyReleased(2)) {
            velX = 0;
            if (velY == 0) {
                setState((byte) 0);
                startNextState();
            }
        }
        // The attack key queues state 2, which updateActor applies on the next frame. While that
        // key is held, no other attack input is read.
        if (GameCanvas.isKeyDown(16)) {
            if (!GameCanvas.fadedOut) {
                setState((byte) 2);
                return;
            }
        } else {
            handleAttackInput();
        }
    }

    /**
     * Reads one attack input per call in a fixed order. Skill keys 128, 256, 512 and 1024 try
     * skills 0 to 3, keys 4096 and 8192 use the quick-slot items, and key 2048 fires the special
     * when the charge is full. Nothing is read while waiting or while faded out.
     */
    private void handleAttackInput() {
        if (waiting) {
            return;
        }
        // Type 13 is the transformed player form, which has only the timed special.
        if (typeId != 13) {
            if (!GameCanvas.fadedOut) {
                if (GameCanvas.isKeyPressed(128)) {
                    tryCastSkill((byte) 0);
                    return;
                }
                if (GameCanvas.isKeyPressed(256)) {
                    tryCastSkill((byte) 1);
                    return;
                }
                if (GameCanvas.isKeyPressed(512)) {
                    tryCastSkill((byte) 2);
                    return;
                }
                if (GameCanvas.isKeyPressed(1024)) {
                    tryCastSkill((byte) 3);
                    return;
                }
                if (GameCanvas.isKeyPressed(4096)) {
                    // Input is reset first, so one press uses the item only once.
                    GameCanvas.resetInput();
                    if (GameCanvas.quickSlots[0] != null) {
                        useItem((ItemInfo) GameCanvas.quickSlots[0]);
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(8192)) {
                    GameCanvas.resetInput();
                    if (GameCanvas.quickSlots[1] != null) {
                        useItem((ItemInfo) GameCanvas.quickSlots[1]);
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(2048) && stats[4] == maxCharge) {
                    // The special sets state 8 directly instead of queuing it. It raises attack by
                    // half until recalcStats recomputes it, so 200 becomes 300. The charge is then
                    // emptied.
                    state = 8;
                    player.stats[0] = (short) (int) (player.stats[0] * 1.5);
                    resetCharge();
                    return;
                }
            }
        } else if (!GameCanvas.fadedOut && specialReady) {
            // Form 13 fires its special once the timer has made it ready. Stats are recomputed at
            // the current level and the readiness is spent.
            state = 8;
            recalcStats(stats[17], false);
            specialReady = false;
        }
    }

    private boolean hasHit() {
        if (hitUnits.size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Player update for one frame. It runs the special timer, effects, incoming hits, the combo
     * timeout, level-ups, cooldowns, pending damage and the death check, then the state machine
     * and movement, in that order.
     */
    private void updatePlayer() {
        if (player.typeId == 13 && player.state != 8) {
            // A negative specialTimer disables the count. After 600 frames in form 13 the
            // special becomes available.
            if (specialTimer >= 0) {
                specialTimer++;
            }
            if (specialTimer > 600) {
                specialReady = true;
                specialTimer = 0;
            }
        }
        // A locked camera freezes the player's logic, including movement.
        if (GameCanvas.isCameraLocked) {
            return;
        }
        updateEffects();
        scanForTargets();
        // A hit registered this frame restarts the calm count.
        if (hasHit()) {
            GameCanvas.calmTimer = 0;
            GameCanvas.inCombat = true;
        }
        // calmTimer counts frames since the last hit. After 20 quiet frames the combo step
        // goes back to 0.
        if (GameCanvas.inCombat) {
            GameCanvas.calmTimer++;
            if (GameCanvas.calmTimer > 20) {
                GameCanvas.inCombat = false;
                stateIndex = 0;
            }
        }
        checkLevelUp();
        updateEffects();
        tickCooldowns();
        // A pending hit is applied only while the player is still in play. It deals the damage,
        // passes on debuffs from the attacker, starts the hit state 4 at once and turns the player
        // toward the hitter. The flag is cleared in either case.
        if (hitPending) {
            if (!hasFlag(4)) {
                applyHit(attacker, this);
                applyEffectsFrom(attacker);
                setState((byte) 4);
                reverseDirection(attacker);
                startNextState();
                attacker = null;
            }
            hitPending = false;
        }
        if (!hasFlag(4)) {
            // A kill found here starts the dying state 5 right away.
            checkDeath();
            if (hasFlag(4)) {
                setState((byte) 5);
                startNextState();
            }
        }
        if (delay > 0) {
            delay--;
        }
        switch (state) {
            case 0:
                updateInput(false);
                break;
            case 1:
                updateInput(false);
                break;
            case 2:
                // Shakes the screen on the frame given in column 1 of the step's attack row,
                // unless column 2 is -1.
                if (attackValue(stateIndex, 2) != -1 && stateTimer == attackValue(stateIndex, 1)) {
                    GameCanvas.startShake(attackValue(stateIndex, 1), attackValue(stateIndex, 2));
                }
                if (triggered) {
                    // setState only queues standing, so the updateInput(true) call after it can
                    // replace the queue with a new attack or walk and chain the combo. state still
                    // reads 2 here, so the wrap count comes from row 2 of the move table. With
                    // playerMoveTable's count of 4, the steps go 0, 1, 2, 3, 0.
                    setState((byte) 0);
                    updateInput(true);
                    stateIndex++;
                    if (stateIndex >= moveValue(state, 2)) {
                        stateIndex = 0;
                    }
                    break;
                }
                // In the last frames of a step, skills, items and the special can cut in. With 12
                // frames in the action, frame counter values from 9 up qualify.
                if (getActionTimer() > getActionLimit() - 4) {
                    handleAttackInput();
                }
                break;
            case 3:
                if (triggered) {
                    setState((byte) 0);
                }
                break;
            case 4:
                if (triggered) {
                    setState((byte) 0);
                }
                break;
            case 5:
                if (triggered) {
                    setState((byte) 6);
                }
                break;
            case 6:
                // After 20 frames in state 6, input is locked and a fifth of gold is taken on
                // each frame this runs. For example, 1000 becomes 800.
                if (stateTimer > 20) {
                    GameCanvas.isInputLocked = true;
                    int loss = GameCanvas.gold * 20 / 100;
                    GameCanvas.gold -= loss;
                    if (GameCanvas.gold < 0) {
                        GameCanvas.gold = 0;
                    }
                }
                break;
            case 8:
                // The special faces down and keeps delay at 10, so incoming hits are ignored. When
                // its animation ends, one type 33 unit is created, guarded by flag 16, which is
                // cleared again when the form swap is done. The second argument is 1 from form 13
                // and 0 otherwise.
                direction = DIR_DOWN;
                if (typeId == 13) {
                    delay = 10;
                    if (triggered) {
                        delay = 0;
                        if (!hasFlag(16)) {
                            GameCanvas.createUnit(33, 1, true, this, null);
                            setFlag(16, true);
                        }
                    }
                    break;
                }
                delay = 10;
                if (triggered) {
                    delay = 0;
                    if (!hasFlag(16)) {
                        GameCanvas.createUnit(33, 0, true, this, null);
                        setFlag(16, true);
                    }
                }
                break;
            default:
                break;
        }
        moveAndCollide();
    }

    /**
     * Per-frame update for monsters. The same hit handling applies, but a kill pays experience,
     * and the death states lead to drops and a respawn.
     */
    private void updateMonster() {
        tickCooldowns();
        if (healthBarTimer > 0) {
            healthBarTimer--;
        }
        scanForTargets();
        updateEffects();
        if (hitPending) {
            if (!hasFlag(4)) {
                // Each hit on a monster adds one charge to the player, unless the player is in
                // form 13 or already full.
                if (player.typeId != 13 && player.stats[4] < maxCharge) {
                    player.addCharge();
                }
                applyHit(attacker, this);
                // Death is checked straight after the damage, so a killing hit pays experience and
                // goes to dying instead of the hit state.
                checkDeath();
                if (hasFlag(4)) {
                    addExperience(getKillExperience());
                    setState((byte) 5);
                } else {
                    applyEffectsFrom(attacker);
                    setState((byte) 4);
                }
                // The victim turns to face the hitter, and the chosen state starts at once.
                reverseDirection(attacker);
                startNextState();
            }
            hitPending = false;
            attacker = null;
        }
        if (delay > 0) {
            delay--;
        }
        // Waiting monsters, such as those held by a script, skip their AI but still take hits and
        // move.
        if (!waiting) {
            updateAiState();
        }
        switch (state) {
            case 2:
                if (attackValue(stateIndex, 2) != -1 && stateTimer == attackValue(stateIndex, 1)) {
                    GameCanvas.startShake(attackValue(stateIndex, 1), attackValue(stateIndex, 2));
                }
                if (triggered) {
                    setState((byte) 0);
                    stateIndex++;
                    if (stateIndex >= moveValue(state, 2)) {
                        stateIndex = 0;
                    }
                }
                break;
            case 3:
                if (triggered) {
                    setState((byte) 0);
                }
                break;
            case 4:
                // 127 frames keep the monster's health bar drawn after a hit. render shows it
                // while healthBarTimer > 0.
                healthBarTimer = 127;
                if (triggered) {
                    setState((byte) 0);
                }
                break;
            case 5:
                if (triggered) {
                    setState((byte) 6);
                }
                break;
            case 6:
                if (triggered) {
                    // When the death animation ends, the kill is counted and drops are rolled. A
                    // monster with flag 0x20 is dismissed for good. Others go to state 7 and
                    // respawn once stateTimer passes 300.
                    GameCanvas.killCounts[typeId]++;
                    dropItems(this);
                    dead = true;
                    if (!hasFlag(32)) {
                        setState((byte) 7);
                        break;
                    }
                    dismiss();
                }
                break;
            case 7:
                if (stateTimer > 300) {
                    respawn();
                }
                break;
            default:
                break;
        }
        moveAndCollide();
    }

    /**
     * Faces the opposite of the other unit's direction, which turns a victim toward a hitter that
     * faces it. An other unit facing up makes this unit face down.
     */
    private void reverseDirection(Unit other) {
        if (other.direction == DIR_RIGHT) {
            direction = DIR_LEFT;
        } else if (other.direction == DIR_LEFT) {
            direction = DIR_RIGHT;
        } else if (other.direction == DIR_DOWN) {
            direction = DIR_UP;
        } else {
            direction = DIR_DOWN;
        }
    }

    /**
     * Starts a scripted battle. It locks the camera, points it at focus if given, and stops every
     * member of each unit group. The group that lists this spawnId becomes focusIndex.
     */
    private void onBattleStart(Unit caller, Unit focus) {
        // Clears the script pause bit on this unit.
        setFlag(8, false);
        GameCanvas.focusActor = this;
        GameCanvas.isCameraLocked = true;
        if (focus != null) {
            GameCanvas.cameraTarget = focus;
            GameCanvas.scrollCameraX(GameCanvas.cameraTarget.posX, 0, 0, true);
            GameCanvas.scrollCameraY(GameCanvas.cameraTarget.posY, 0, 0, true);
            GameCanvas.updateCamera();
        }
        for (int group = 0; group < GameCanvas.groupCount; group++) {
            for (int entry = 0; entry < GameCanvas.groupSizes[group]; entry++) {
                if (GameCanvas.groups[group][entry] == spawnId && GameCanvas.focusIndex != group) {
                    GameCanvas.focusIndex = group;
                }
                gravity = 0;
                velZ = 0;
                velY = 0;
                velX = 0;
                // Each listed member is looked up by id and stopped in place.
                Unit member = GameCanvas.getUnitById(GameCanvas.groups[group][entry]);
                member.gravity = 0;
                member.velZ = 0;
                member.velY = 0;
                member.velX = 0;
            }
        }
    }

    /**
     * Marks the unit out of play and queues the dying state, so a monster then runs its drops and
     * respawn as usual.
     */
    public final void die() {
        setFlag(4, true);
        setState((byte) 5);
    }

    /**
     * Puts a monster back at home and makes it ready. depth comes from homeY and the ground y from
     * homeZ, timers and AI are cleared, and hp and mp are refilled. Clearing mask 84 turns off
     * bits 4, 0x10 and 0x40, which brings the unit back into play and refreshes it.
     */
    private void respawn() {
        posX = homeX;
        depth = homeY;
        posY = homeZ;
        healthBarTimer = 0;
        spell = null;
        lastFrame = -1;
        blocked = false;
        hitPending = false;
        engaged = false;
        walking = false;
        waiting = false;
        delay = 0;
        clearMotion();
        isSummon = false;
        dead = false;
        setState((byte) 0);
        setFlag(84, false);
        restoreHp();
        restoreMp();
    }

    /**
     * Creates a hit spark (type 2, variant 7) at the given point. Its onSpawn picks the spark move
     * from the hitter's combo step.
     */
    private static Unit spawnHitEffect(Unit source, int x, int z, int y) {
        Unit unit;
        (unit = GameCanvas.createUnit(2, 7, false, source, null)).posX = x;
        unit.depth = z;
        unit.posY = y;
        unit.onSpawn();
        return unit;
    }

    /**
     * Picks the spark move for the unit in target. This runs inside applyHit, before the victim's
     * attacker is cleared, so target.attacker still names the hitter. Player steps 0 to 3 use
     * moves 0 to 3, and later player steps and all other hitters use move 7.
     */
    private void playHitEffect() {
        statusFlags |= target.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        setFlag(1, !target.hasFlag(1));
        if (target.attacker != null) {
            byte combo = target.attacker.stateIndex;
            if (target.attacker == player) {
                if (combo == 0) {
                    performMove(0, true);
                    return;
                }
                if (combo == 1) {
                    performMove(1, true);
                    return;
                }
                if (combo == 2) {
                    performMove(2, true);
                    return;
                }
                if (combo == 3) {
                    performMove(3, true);
                    return;
                }
                performMove(7, true);
                return;
            }
            performMove(7, true);
        }
    }

    /**
     * A spark removes itself when its animation ends. Mask 68 sets the out-of-play bit and the
     * stop bit.
     */
    private void checkActionEnd() {
        if (triggered) {
            setFlag(68, true);
        }
    }

    /**
     * Creates a floating number for amount over the hit unit and, with withHit, a spark. The
     * number goes on the hit unit when its defence corners 0 and 2 lie within 80 pixels of its
     * position, or when it is not on the monster side. For larger monsters the number goes 30
     * pixels beside the player instead. An offset of -120 becomes 120, which is over 80, so the
     * number moves to the player.
     */
    public static Unit spawnDamageText(Unit source, int amount, boolean isCritical, boolean withHit) {
        Unit text;
        (text = GameCanvas.createUnit(3, 0, false, source, null)).stats[2] = (short) amount;
        text.hitPending = isCritical;
        text.onSpawn();
        int offsetX = text.target.getDefenseCorner(0, false);
        int offsetY = text.target.getDefenseCorner(2, false);
        if (offsetX < 0) {
            offsetX = -offsetX;
        }
        if (offsetY < 0) {
            offsetY = -offsetY;
        }
        if (offsetX <= 80 && offsetY <= 80 || (text.target.template.typeFlags & 4) == 0) {
            text.copyFrom(text.target);
        } else {
            text.copyFrom(player);
            if (player.hasFlag(1)) {
                text.posX -= 30;
            } else {
                text.posX += 30;
            }
        }
        text.statusFlags |= text.target.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        text.setFlag(1, text.target.hasFlag(1));
        // posY moves 10 down and depth sits 46 above the new posY, so the number floats above the
        // body.
        text.posY += 10;
        text.depth = text.posY - 46;
        // Restarts its own current action, so the flip and direction set above take effect.
        text.performMove(text.getActionState(), true);
        if (withHit) {
            spawnHitEffect(text.target, text.posX, text.depth, text.posY);
        }
        return text;
    }

    /**
     * Damage-number motion. Action 0 switches to action 1 after 2 frames. In action 1 the digit
     * image is taken from the second image slot, and the number leaves after 6 more frames.
     */
    private void updateSpecial() {
        switch (getActionState()) {
            case 0:
                if (stateTimer == 2) {
                    performMove(1, true);
                    stateTimer = 0;
                }
                break;
            case 1:
                imageIds[0] = imageIds[1];
                if (stateTimer == 6) {
                    setFlag(68, true);
                    stateTimer = 0;
                }
                break;
            default:
                break;
        }
        moveAndCollide();
    }

    /**
     * Moves to another stage. A stage index at or past stageCount goes to state 4. A different
     * stage loads fresh. The same stage only resets with the new entry point.
     */
    private static void enterStage(short stage, short entry, int x, int y, int dir) {
        // The stored entry data is read back by initPlayer when the next stage starts.
        GameCanvas.entryX = x;
        GameCanvas.entryY = y;
        GameCanvas.entryIndex = entry;
        GameCanvas.currentStage = stage;
        GameCanvas.entryDirection = (byte) dir;
        GameCanvas.resetInput();
        if (stage >= GameCanvas.stageCount) {
            GameCanvas.getInstance().enterState(4, 7, null);
            return;
        }
        if (GameCanvas.loadedStage != stage && stage >= 0) {
            // hasLoadedSave tells initPlayer to take back the shared player data instead of
            // starting fresh.
            GameCanvas.hasLoadedSave = true;
            GameCanvas.getInstance().enterState(10, 7, null);
            return;
        }
        GameCanvas.stageEntry = entry;
        GameCanvas.isResetting = true;
        GameCanvas.getInstance().enterState(10, 7, null);
    }

    /**
     * Applies a queued state only if that state's base action in the move table is not negative.
     * Clearing hitUnits lets the new action hit units that were already hit.
     */
    private void startNextState() {
        if (nextState >= 0 && moveTable != null) {
            int move;
            if ((move = moveValue(nextState, 0)) >= 0) {
                moveTimer = 0;
                stateTimer = 0;
                state = nextState;
                // An attack plays the move of the current combo step, then rolls a critical using
                // sumEquipStats slot 13 as the percent chance. A value of 15 makes rolls 0 to 14
                // critical.
                if (state == 2) {
                    critical = false;
                    performMove(attackValue(stateIndex, 0), stateQueued);
                    if (GameCanvas.randomRange(0, 99) < sumEquipStats()[13]) {
                        critical = true;
                        hitCheck = true;
                    }
                    // The screen flash is reserved for a critical on the player's fourth step.
                    if (hitCheck && this == player && stateIndex == 3) {
                        GameCanvas.flashOn = true;
                        GameCanvas.flashTimer = 0;
                        GameCanvas.flashStep = 0;
                        hitCheck = false;
                    }
                } else if (state == 3) {
                    performMove(getSkillValue(stateIndex, 0), stateQueued);
                    useSkill(getSkillValue(stateIndex, 1), this == player);
                    powerBoost = false;
                    if (spell != null && (target != null && target.effects[7] != null || effects[7] != null)
                            && GameCanvas.randomRange(0, 99) < target.sumEquipStats()[14]) {
                        powerBoost = true;
                    }
                } else {
                    performMove(move, stateQueued);
                }
                // The loop flag comes from column 1 of the new state's row. The hit list is
                // cleared so the new action can hit again, and the queue is emptied.
                loop = moveValue(state, 1) == 1;
                hitUnits.clear();
                nextState = -1;
            }
        }
    }

    /**
     * Queues a state with an explicit restart choice and does not start it.
     */
    private void setNextState(byte next, boolean queued) {
        nextState = next;
        stateQueued = queued;
    }

    /**
     * Queues a state with restart, and starts it at once when now is true.
     */
    private void queueState(byte next, boolean now) {
        nextState = next;
        stateQueued = true;
        if (now) {
            startNextState();
        }
    }

    /**
     * Only queues the state. It takes effect at the next startNextState, which updateActor calls
     * each frame, so code reading state right after this still sees the old value.
     */
    public final void setState(byte next) {
        nextState = next;
        stateQueued = true;
    }

    /**
     * Plays a directional move. The player and units with monster tables add their direction: move
     * 6 becomes action 6 facing up, 7 facing down, 8 facing left, and 8 drawn flipped facing
     * right. Other units play the move number as it is and only turn on the flip bit when facing
     * right.
     */
    public final void performMove(int move, boolean restart) {
        if (!hasMonsterTables() && this != player) {
            if (direction == DIR_RIGHT) {
                setFlag(1, true);
            }
            setActionState(move, restart, true);
            applyMoveData(move);
            return;
        }
        int action = move + direction;
        if (direction == DIR_RIGHT) {
            action--;
            setFlag(1, true);
        } else {
            setFlag(1, false);
        }
        setActionState(action, restart, true);
        applyMoveData(action);
    }

    /**
     * Same mapping as performMove for any unit, with the direction passed in and stored.
     */
    public final void setAnimation(int move, boolean restart, byte dir) {
        int action = move + dir;
        direction = dir;
        if (dir == DIR_RIGHT) {
            action--;
            setFlag(1, true);
        } else {
            setFlag(1, false);
        }
        setActionState(action, restart, true);
        applyMoveData(action);
    }

    /**
     * Each action has five bytes in template.frameIndices: a mask, then x, y and z speed and
     * gravity. Only the parts whose mask bit (1, 2, 4 or 8) is set are replaced, and the others
     * keep their values. The x speed is negated for units facing right or flipped, and pushX is
     * reset.
     */
    private void applyMoveData(int action) {
        byte[] data = template.frameIndices;
        int base = action * 5;
        byte mask;
        if (((mask = data[0 + base]) & 1) != 0) {
            velX = (short) data[1 + base];
            if (direction == DIR_RIGHT || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = (short) data[2 + base];
        }
        if ((mask & 4) != 0) {
            velZ = (short) data[3 + base];
        }
        if ((mask & 8) != 0) {
            gravity = (short) data[4 + base];
        }
        if ((statusFlags & DIR_UP) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        pushX = 0;
    }

    /**
     * Checks whether this unit is being hit. A hit needs this unit alive, out of its delay and
     * hittable (template bit 8), and the other unit on the opposite side, within 320 by 240
     * pixels, with its attack box overlapping this unit's defence box. At most one new hit is
     * registered per frame, and none while one is still pending.
     */
    private void scanForTargets() {
        for (int i = 0; i < GameCanvas.shownUnits.size; i++) {
            Unit other = (Unit) GameCanvas.shownUnits.get(i);
            int ownSide = (template.typeFlags & 4) != 0 ? 1 : 0;
            int otherSide = (other.template.typeFlags & 4) != 0 ? 1 : 0;
            if (!dead && other != this && delay <= 0 && (template.typeFlags & 8) != 0 && (ownSide ^ otherSide) != 0
                    && isNear(other.posX, other.posY, posX, posY, 320, 240)
                    && overlaps(other.getAttackBox(other.hasFlag(1)), getDefenseBox(hasFlag(1)))) {
                // If the attacker already registered this unit during its current action, that
                // attacker is passed over, so one swing cannot hit twice.
                if (other.hitUnits.indexOf(this) != -1) {
                    continue;
                }
                if (!hitPending) {
                    hitPending = true;
                    attacker = other;
                    if (!other.noAi) {
                        other.hitUnits.add(this);
                    }
                    // A hit on a boss moves the engaged mark to that boss.
                    if (GameCanvas.bosses.indexOf(this) != -1) {
                        for (int j = 0; j < GameCanvas.bosses.size; j++) {
                            ((Unit) GameCanvas.bosses.get(j)).engaged = false;
                        }
                        engaged = true;
                    }
                    // Hits landed by the player, or by anything targeting the player, extend the
                    // combo count and record the best count in bestCombo.
                    if (other == player || other.target == player) {
                        GameCanvas.comboIdleTimer = 0;
                        GameCanvas.comboCount++;
                        if (GameCanvas.enableGame != null) {
                            // GameCanvas.enableGame, when set, replays its move 2 for each counted
                            // hit.
                            GameCanvas.enableGame.performMove(2, true);
                        }
                        if (GameCanvas.comboCount > GameCanvas.bestCombo) {
                            GameCanvas.bestCombo = GameCanvas.comboCount;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Clears the AI timers, the mode and the picked action.
     */
    private void clearMotion() {
        stateTimer = 0;
        moveTimer = 0;
        pendingAction = -1;
        aiMode = 0;
    }

    /**
     * Returns to AI mode 0 facing the player and stands at once. Mode 0 decides again once
     * stateTimer reaches 2.
     */
    private void followPlayer() {
        stateTimer = 0;
        aiMode = 0;
        direction = directionTo(player);
        queueState((byte) 0, true);
    }

    /**
     * Stands facing the player in mode 1 for 18 frames before deciding again.
     */
    private void wander() {
        stateTimer = 0;
        aiMode = 1;
        direction = directionTo(player);
        queueState((byte) 0, true);
    }

    /**
     * Walks home at pace 6 in mode 5, but only when an action has been picked.
     */
    private void startPatrol() {
        if (pendingAction != -1) {
            queueState((byte) 1, true);
            stateTimer = 0;
            aiMode = 5;
            targetX = homeX;
            targetY = homeZ;
            speedDivisor = 6;
            direction = directionAt(homeX, homeZ);
        }
    }

    /**
     * Picks the next action. With a skill table, 30 percent of picks are a random skill row; the
     * rest are attacks. moveTable65 has a count of 3 in row 2, so its attack step is 0, 1 or 2.
     * With a count of 1 the step is 0.
     */
    private void chooseAttack() {
        aiMode = 2;
        stateTimer = 0;
        if (skillTable != null && GameCanvas.randomRange(0, 99) < 30) {
            pendingAction = 3;
            stateIndex = (byte) GameCanvas.randomRange(0, skillTable.length / 3 - 1);
            return;
        }
        pendingAction = 2;
        int count;
        if ((count = moveValue(pendingAction, 2)) > 1) {
            stateIndex = (byte) GameCanvas.randomRange(0, count - 1);
            return;
        }
        stateIndex = 0;
    }

    /**
     * Starts the picked action at once facing the player, unless the player is dying.
     */
    private void engageTarget() {
        if (player.state != 5) {
            queueState(pendingAction, true);
            aiMode = 3;
            direction = directionTo(player);
        }
    }

    /**
     * Walks toward the given point at pace 4 in mode 6.
     */
    private void startWalkTo(int x, int y) {
        queueState((byte) 1, true);
        stateTimer = 0;
        aiMode = 6;
        targetX = (short) x;
        targetY = (short) y;
        speedDivisor = 4;
        direction = directionTo(player);
    }

    /**
     * Checks the distance to the unit's own home point. It returns true when the unit is within
     * 16 pixels on both axes.
     */
    private boolean isNearHome() {
        int dx = posX - homeX;
        int dy = posY - homeZ;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < 16 && dx < 16) {
            return true;
        }
        return false;
    }

    /**
     * Checks the other unit against a square reach taken from the chosen row. attackTable65 row 1
     * has a reach byte of 8, so both gaps must be at most 80 pixels.
     */
    private boolean inReach(Unit other, int action, int index) {
        int rangeX;
        int rangeY = rangeX = getReach(action, index);
        if (isWithin(other, rangeX, rangeY)) {
            return true;
        }
        return false;
    }

    /**
     * Measured from home, not from the current spot, so a monster pulled away still reacts only to
     * a player near its home.
     */
    private boolean inRangeOf(Unit other) {
        return isNear(homeX, homeZ, other.posX, other.posY, 160, 120);
    }

    /**
     * Sets one frame's velocity toward targetX and targetY and returns false. Returns true when
     * less than one step is left. While stepping, the unit faces the player, not the point.
     */
    private boolean stepTowardTarget() {
        int steps;
        if ((steps = MathUtil.distance(Math.abs(targetX - posX), Math.abs(targetY - posY)) / speedDivisor) > 0) {
            direction = player.posX - posX < 0 ? DIR_RIGHT : DIR_LEFT;
            setFlag(1, direction == DIR_RIGHT);
            velX = (short) ((targetX - posX) / steps);
            velY = (short) ((targetY - posY) / steps);
            return false;
        }
        return true;
    }

    /**
     * Reach in pixels for an attack row (column 4) or a skill row (column 2). Other states get 0.
     */
    private int getReach(int action, int index) {
        int range = 0;
        if (action == 3) {
            range = getSkillValue(index, 2) * 10;
        } else if (action == 2) {
            range = attackValue(index, 4) * 10;
        }
        return range;
    }

    /**
     * Decides the monster's next move while it stands or walks; other states run to their end
     * first. An action reaching 70 pixels or more counts as long reach.
     */
    private void updateAiState() {
        int longReach = 0;
        if (pendingAction >= 0) {
            longReach = getReach(pendingAction, stateIndex) >= 70 ? 1 : 0;
        }
        if (state == 0 || state == 1) {
            // Mode 0 decides every time stateTimer reaches 2. A player near home is attacked 80
            // percent of the time, and otherwise the monster waits in mode 1. A player away from
            // home sends the monster home, unless it is already within 16 pixels of home.
            if (aiMode == 0 && stateTimer >= 2) {
                if (inRangeOf(player)) {
                    // A long-reach action with the player within 30 pixels first backs off toward
                    // home, 80 percent of the time.
                    if (longReach != 0 && isWithin(player, 30, 30) && GameCanvas.randomRange(0, 99) < 80) {
                        startPatrol();
                        return;
                    }
                    if (GameCanvas.randomRange(0, 99) < 80) {
                        if (player.state != 5) {
                            chooseAttack();
                            return;
                        }
                        // While the player is dying, stateTimer is set to a random 0 to 4, which
                        // varies when mode 0 checks again.
                        stateTimer = (short) GameCanvas.randomRange(0, 4);
                        return;
                    }
                    wander();
                    return;
                }
                if (!isNearHome()) {
                    startPatrol();
                    return;
                }
            } else if (aiMode == 1) {
                if (stateTimer >= 18) {
                    followPlayer();
                    return;
                }
            } else {
                // Mode 2: in reach, it attacks 85 percent of the time and otherwise goes back to
                // mode 0. Out of reach, it walks toward the player's current position.
                if (aiMode == 2) {
                    if (inReach(player, pendingAction, stateIndex)) {
                        if (GameCanvas.randomRange(0, 99) < 85) {
                            engageTarget();
                            return;
                        }
                        followPlayer();
                        return;
                    }
                    GameCanvas.randomRange(0, 99);
                    startWalkTo(player.posX, player.posY);
                    return;
                }
                // Modes 3 and 4 return to mode 0 once the action has ended and the unit stands.
                if (aiMode == 3) {
                    if (state == 0) {
                        followPlayer();
                        return;
                    }
                } else if (aiMode == 4) {
                    if (state == 0) {
                        followPlayer();
                        return;
                    }
                } else {
                    // Mode 5 keeps stepping home while the player is out of home range or the
                    // animation has not ended. Arriving returns it to mode 0. A player back in
                    // range at an animation end makes it wait in mode 1.
                    if (aiMode == 5) {
                        if (!inRangeOf(player) || !triggered) {
                            if (stepTowardTarget()) {
                                followPlayer();
                                return;
                            }
                            return;
                        }
                    } else {
                        // Mode 6: an ended animation returns it to mode 0. Otherwise it steps on,
                        // and on arrival it goes to mode 0 70 percent of the time and to mode 1
                        // the rest.
                        if (aiMode != 6) {
                            return;
                        }
                        if (triggered) {
                            followPlayer();
                            return;
                        }
                        if (!stepTowardTarget()) {
                            return;
                        }
                        if (GameCanvas.randomRange(0, 99) < 70) {
                            followPlayer();
                            return;
                        }
                    }
                    wander();
                }
            }
        }
    }

    /**
     * A unit with no hp left is marked out of play with bit 4; callers then start the dying state.
     */
    private void checkDeath() {
        if (stats[2] <= 0) {
            setFlag(4, true);
        }
    }

    /**
     * Raises the three base stats by the same amount and recomputes the derived stats without
     * refilling hp or mp.
     */
    public final void boostStats(int amount) {
        stats[7] += amount;
        stats[8] += amount;
        stats[9] += amount;
        recalcStats(stats[17], false);
    }

    /**
     * Sets the level and derives attack, defence and the hp and mp maxima; reset also rolls base
     * stats and refills hp and mp. A level 5 player with no equipment has base 80, so attack 160,
     * max hp 5*60+675 = 975 and max mp 5*30+275 = 425. A level 5 monster-side unit has 5*120+675 =
     * 1275 hp plus three times its bonus; a boss has (1275 + bonus) * 5.
     */
    private void recalcStats(int level, boolean reset) {
        stats[17] = (short) level;
        if (reset) {
            setBaseStats(stats[17]);
        }
        applyEquipmentStats();
        stats[0] = stats[7] * 2 + getAttack();
        stats[1] = stats[8] * 2 + getDefense();
        if ((template.typeFlags & 4) != 0) {
            if (hasFlag(256)) {
                stats[5] = (stats[17] * 120 + 675 + stats[15]) * 5;
            } else {
                stats[5] = stats[17] * 120 + 675 + stats[15] * 3;
            }
        } else {
            stats[5] = stats[17] * 60 + 675 + stats[15];
        }
        stats[6] = stats[17] * 30 + 275 + stats[16] + stats[14] / 2;
        if (reset) {
            stats[2] = stats[5];
            stats[3] = stats[6];
        }
        if (this == player) {
            // The player's next level requirement is updated here.
            GameCanvas.experienceNeeded = xpForLevel(level);
        }
    }

    /**
     * Copies equipment sums into stats 10 to 16, taking sum slots 0, 1, 4, 5, 6, 2 and 3 in that
     * order.
     */
    private void applyEquipmentStats() {
        short[] bonus = sumEquipStats();
        stats[10] = bonus[0];
        stats[11] = bonus[1];
        stats[12] = bonus[4];
        stats[13] = bonus[5];
        stats[14] = bonus[6];
        stats[15] = bonus[2];
        stats[16] = bonus[3];
    }

    /**
     * Equipment attack bonus: slot 10 plus twice slot 12.
     */
    public final int getAttack() {
        return stats[10] + stats[12] * 2;
    }

    /**
     * Equipment defence bonus: slot 11 plus twice slot 13.
     */
    public final int getDefense() {
        return stats[11] + stats[13] * 2;
    }

    /**
     * Adds the equipment sum at the same index to the stored stat. This only works for indexes 0
     * to 14, the length of the sum.
     */
    public final int getStat(int index) {
        return sumEquipStats()[index] + stats[index];
    }

    /**
     * Base stats grow linearly with level. Level 1 gives 44, 3 and 32; level 10 gives 125, 21 and
     * 95.
     */
    private void setBaseStats(int level) {
        stats[7] = (short) (35 + 9 * level);
        stats[8] = (short) (1 + 2 * level);
        stats[9] = (short) (25 + 7 * level);
    }

    /**
     * Rolls outgoing damage and returns {amount, 1 if critical}. A skill unit adds the skill's
     * damage against its target and may get a power boost; a normal attack may be critical. Either
     * bonus adds a third and is then spent. The result then loses up to an eighth at random, so
     * 240 with a critical becomes 320 and then 280 to 320.
     */
    private int[] rollDamage() {
        int damage = stats[0];
        int crit = 0;
        if (spell != null) {
            damage += spell.calculateDamage(target);
            if (powerBoost) {
                damage += damage / 3;
                crit = 1;
                powerBoost = false;
            }
        } else if (critical) {
            damage += damage / 3;
            crit = 1;
            critical = false;
        }
        return new int[]{damage + GameCanvas.randomRange(-(damage / 8), 0), crit};
    }

    private int getArmor() {
        return stats[1];
    }

    /**
     * Applies one hit: the roll minus the victim's defence stat, halved when the victim has effect
     * 5 and passes a roll against its best slot 12, and floored at 0. An attack of 300 against
     * defence 50 deals 250, or 125 when halved. The number and a spark are then spawned.
     */
    private static void applyHit(Unit source, Unit victim) {
        int[] roll;
        int damage = (roll = source.rollDamage())[0] - victim.getArmor();
        if (victim.effects[5] != null && GameCanvas.randomRange(0, 99) < victim.sumEquipStats()[12]) {
            damage /= 2;
        }
        if (damage < 0) {
            damage = 0;
        }
        victim.takeDamage(damage);
        spawnDamageText(victim, damage, roll[1] == 1, true);
    }

    /**
     * Experience needed to leave a level: 120 at level 1, then 60 per level plus 60, so level 5
     * needs 360. Level 1 also resets the play time.
     */
    private static int xpForLevel(int level) {
        if (level == 1) {
            GameCanvas.playTime = 0;
            return 120;
        }
        return level * 60 + 60;
    }

    /**
     * Experience paid for a kill before addExperience halves it. For example, level 4 pays 60,
     * so 30 is added.
     */
    private int getKillExperience() {
        return stats[17] * 3 * 5;
    }

    /**
     * Adds half of amount to the shared experience pool, so a kill worth 75 adds 37.
     */
    private static void addExperience(int amount) {
        GameCanvas.experience += amount / 2;
    }

    /**
     * The experience counter is pinned at level 100 to the
     * requirement. Each level-up subtracts the requirement, and the remainder carries over.
     */
    private boolean checkLevelUp() {
        if (stats[17] >= 100) {
            GameCanvas.experience = GameCanvas.experienceNeeded;
            return false;
        }
        if (GameCanvas.experience >= GameCanvas.experienceNeeded) {
            // Skill points rise only for level-ups below level 42.
            if (stats[17] < 42) {
                GameCanvas.skillPoints++;
            }
            // The requirement of the level left, before recalcStats sets the next one.
            int need = GameCanvas.experienceNeeded;
            // The level rises and base stats are set for it, and recalcStats then sets the new
            // requirement. With a need of 120 and 150 experience, level 2 is reached with 30 left
            // over and 180 needed next.
            stats[17]++;
            setBaseStats((short) stats[17]);
            recalcStats(stats[17], false);
            if (GameCanvas.experience - need > 0) {
                GameCanvas.experience -= need;
            } else {
                GameCanvas.experience = 0;
            }
            Unit effect;
            (effect = GameCanvas.createUnit(26, 0, false, player, null)).initialize();
            effect.onSpawn();
            restoreHp();
            restoreMp();
            return true;
        }
        return false;
    }

    public final void restoreHp() {
        stats[2] = stats[5];
    }

    private void restoreMp() {
        stats[3] = stats[6];
    }

    /**
     * Heals up to max hp.
     */
    public final void healHp(int amount) {
        stats[2] += amount;
        if (stats[2] >= stats[5]) {
            stats[2] = stats[5];
        }
    }

    /**
     * Stops at 0, so checkDeath sees exactly 0 on a kill.
     */
    public final void takeDamage(int amount) {
        stats[2] -= amount;
        if (stats[2] < 0) {
            stats[2] = 0;
        }
    }

    /**
     * Restores mp up to max mp.
     */
    public final void healMp(int amount) {
        stats[3] += amount;
        if (stats[3] >= stats[6]) {
            stats[3] = stats[6];
        }
    }

    private void useMp(int amount) {
        stats[3] -= amount;
        if (stats[3] < 0) {
            stats[3] = 0;
        }
    }

    public final void addCharge() {
        stats[4]++;
        if (stats[4] >= maxCharge) {
            stats[4] = maxCharge;
        }
    }

    private void resetCharge() {
        stats[4] = 0;
    }

    /**
     * The player is kept 10 pixels inside the view's left and right edges.
     */
    private static boolean isLeftEdge(int x) {
        if (x < GameCanvas.viewLeft + 10) {
            return true;
        }
        return false;
    }

    private static boolean isRightEdge(int x) {
        if (x > GameCanvas.viewRight - 10) {
            return true;
        }
        return false;
    }

    /**
     * Marks the walkable band: a y above bandTop or below bandBottom is off the band.
     */
    private static boolean isTopEdge(int y) {
        if (y < GameCanvas.bandTop) {
            return true;
        }
        return false;
    }

    private static boolean isBottomEdge(int y) {
        if (y > GameCanvas.bandBottom) {
            return true;
        }
        return false;
    }

    /**
     * Moves the unit by velocity plus push. Screen-edge clamps apply to the player only, body
     * overlap is checked only when template bit 2 is set, and the tile map is checked per axis, so
     * a blocked axis stops while the other one slides; x is tested at the new y when y may move, so
     * that a diagonal step never ends inside a block.
     */
    private void moveAndCollide() {
        int oldX = posX;
        int oldY = posY;
        // movement is halved while this effect is active
        if (hasEffect(3, true)) {
            velX /= 2;
            velY /= 2;
        }
        // Targets for this frame, worked out before anything moves.
        int newX = posX + velX + pushX;
        int newY = posY + velY + pushY;
        int moveX = 1;
        int moveY = 1;
        // The map-edge clamp uses the current position and stops all x motion.
        if (posX < 10) {
            posX = 10;
            pushX = 0;
            velX = 0;
        } else if (posX > GameCanvas.mapPixelWidth - 10) {
            posX = GameCanvas.mapPixelWidth - 10;
            pushX = 0;
            velX = 0;
        }
        // Player only: a step past the view edge parks the unit at the edge and cancels x movement
        // for this frame.
        if (isLeftEdge(newX) && this == player) {
            posX = GameCanvas.viewLeft + 10;
            moveX = 0;
        } else if (isRightEdge(newX) && this == player) {
            posX = GameCanvas.viewRight - 10;
            moveX = 0;
        }
        // Every unit stays within the band; a step past it parks the unit one pixel inside.
        if (isTopEdge(newY)) {
            posY = GameCanvas.bandTop + 1;
            moveY = 0;
        } else if (isBottomEdge(newY)) {
            posY = GameCanvas.bandBottom - 1;
            moveY = 0;
        }
        if ((template.typeFlags & 2) != 0) {
            // The unit is moved to the target spot to test its body box against every shown unit,
            // then put back. An overlap cancels each axis that has a velocity.
            posX = newX;
            posY = newY;
            for (int i = 0; i < GameCanvas.shownUnits.size; i++) {
                Unit other;
                if ((other = (Unit) GameCanvas.shownUnits.get(i)) != this && overlaps(getBodyBox(false), other.getBodyBox(false))) {
                    if (velY != 0) {
                        moveY = 0;
                    }
                    if (velX != 0) {
                        moveX = 0;
                    }
                }
            }
            posX = oldX;
            posY = oldY;
        }
        // Tiles are tested at the new y first, then at the new x, using the new y only when y is
        // free. A result of -1 stops the axis: for y the velocity and push are cleared, while for
        // x only this frame's move is cancelled.
        int tileY = blockAt(posX, newY);
        int tileX = blockAt(newX, tileY == -1 ? posY : newY);
        if (tileY == -1 && (velY != 0 || pushY != 0)) {
            pushY = 0;
            velY = 0;
            moveY = 0;
        }
        if (tileX == -1 && (velX != 0 || pushX != 0)) {
            moveX = 0;
        }
        if (moveX != 0) {
            // pushX is folded into velX before the unit moves.
            velX += pushX;
            posX += velX;
        }
        // velZ grows by gravity, but depth follows posY, so any arc is left to code that reads
        // velZ.
        velZ += gravity;
        if (moveY != 0) {
            posY += velY;
        }
        depth = posY;
    }

    /**
     * Prepares a unit after creation. It finds the drop table by typeId and the script by spawnId,
     * sets up the player for player types, and gives monster-side units their action tables,
     * skills and stats. Spark, number, pickup and skill-piece types (2, 3, 8, 35, 36, 39) stop
     * after the lookups.
     */
    public final void initialize() {
        touched = false;
        waiting = false;
        motionFrame = 0;
        for (int i = 0; i < GameCanvas.drops.length; i++) {
            if (GameCanvas.drops[i].count == typeId) {
                dropTable = GameCanvas.drops[i].values;
                break;
            }
        }
        for (int i = 0; i < GameCanvas.scriptOwners.size; i++) {
            if (((Short) GameCanvas.scriptOwners.get(i)).shortValue() == spawnId) {
                motionIndex = i;
                break;
            }
        }
        if (GameCanvas.isPlayerType(typeId)) {
            initPlayer();
        }
        switch (typeId) {
            case 2:
                return;
            case 3:
                return;
            case 8:
            case 35:
            case 36:
                return;
            case 39:
                return;
            default:
                // Skill units keep their table-less set-up and only recompute stats at their
                // level. Other monster-side units get the default monster tables, which types 61,
                // 62, 63, 65 and 70 replace.
                if ((template.typeFlags & 4) != 0) {
                    resetEffects();
                    if (spell == null) {
                        // monster action tables
                        moveTable = monsterMoveTable;
                        attackTable = monsterAttackTable;
                        switch (typeId) {
                            case 61:
                                moveTable = moveTable61;
                                attackTable = attackTable61;
                                break;
                            case 62:
                                moveTable = moveTable62;
                                attackTable = attackTable62;
                                break;
                            case 63:
                                moveTable = moveTable63;
                                attackTable = attackTable63;
                                skillTable = skillTable63;
                                break;
                            case 65:
                                moveTable = moveTable65;
                                attackTable = attackTable65;
                                break;
                            case 70:
                                moveTable = moveTable70;
                                attackTable = attackTable70;
                                skillTable = skillTable70;
                                break;
                            default:
                                break;
                        }
                        // Column 1 of each skill row names a skill in skillDefs to learn;
                        // learnSkill skips duplicates.
                        if (skillTable != null) {
                            for (int i = 0; i < skillTable.length / 3; i++) {
                                learnSkill(GameCanvas.skillDefs[skillTable[i * 3 + 1]]);
                            }
                        }
                        // spawnData[0] holds the level from the spawn record, and 0 means level 1.
                        if (spawnData[0] == 0) {
                            recalcStats(1, true);
                            return;
                        }
                        recalcStats(spawnData[0], true);
                        return;
                    }
                    recalcStats(stats[17], true);
                }
                return;
        }
    }

    /**
     * Brings a new unit into play by clearing mask 92 (bits 4, 8, 0x10 and 0x40), then runs the
     * type's set-up: sparks pick their move and level-up effects snap to the player.
     */
    public final void onSpawn() {
        setFlag(92, false);
        switch (typeId) {
            case 2:
                playHitEffect();
                return;
            case 3:
                return;
            case 8:
                return;
            case 26:
                posX = player.posX;
                depth = player.depth;
                posY = depth;
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame entry point. Nothing runs while input is locked or bit 0x40 is set, and a locked
     * camera only animates units other than type 1. Otherwise it handles scripted walks, advances
     * the animation, applies the queued state, runs the type's update and counts stateTimer.
     */
    public final void updateActor() {
        if (!GameCanvas.isInputLocked && !hasFlag(64)) {
            if (GameCanvas.isCameraLocked && typeId != 1) {
                updateAnimation();
                return;
            }
            // A scripted walk ends only when both gaps are exactly 0. It then stands the unit and
            // releases any script blocked on it.
            if (walking) {
                int dx = Math.abs(targetX - posX);
                int dy = Math.abs(targetY - posY);
                if (dx <= 0 && dy <= 0) {
                    walking = false;
                    setState((byte) 0);
                    if (linkedIndex != -1) {
                        GameCanvas.actorArray[linkedIndex].skipMotion();
                        linkedIndex = -1;
                    }
                } else {
                    // The walk move and facing are set once, on the first frame of the walk.
                    if (moveTimer == 0) {
                        performMove(moveDir, true);
                        statusFlags = targetX - posX < 0 ? DIR_RIGHT : DIR_LEFT;
                        setFlag(1, direction == DIR_RIGHT);
                        moveTimer = 1;
                    }
                    int steps = 0;
                    // A speedDivisor of 0 throws ArithmeticException. It is caught, steps stays 0,
                    // and the unit stays in place this frame.
                    try {
                        steps = MathUtil.distance(dx, dy) / speedDivisor;
                    } catch (Exception e) {}
                    if (steps > 0) {
                        posX += (targetX - posX) / steps;
                        posY += (targetY - posY) / steps;
                        depth = posY;
                    }
                }
                // Walking units keep no velocity, so moveAndCollide adds nothing while the script
                // moves them.
                velX = 0;
                velY = 0;
                // A paused or talking walker runs only its script, timer and animation.
                if (hasFlag(8) || waiting) {
                    updateScript();
                    stateTimer++;
                    updateAnimation();
                    return;
                }
            }
            updateAnimation();
            // Paused units (bit 8) only animate, and their queued state waits.
            if (hasFlag(8)) {
                return;
            }
            // The queued state starts before the type update, so that update sees the new state
            // with stateTimer at 0.
            startNextState();
            switch (typeId) {
                case 2:
                    checkActionEnd();
                    break;
                case 3:
                    updateSpecial();
                    break;
                case 8:
                    updatePickup();
                    break;
                case 10:
                    // Type 10 follows its target. It shakes once at the spell's shake frame and
                    // clears hitUnits every hitInterval+1 frames, so it can hit again.
                    if (stateTimer == spell.shakeFrame && stateTimer > 0) {
                        GameCanvas.startShake(spell.shakeStrength, GameCanvas.effectParam);
                    }
                    if (stateTimer % (spell.hitInterval + 1) == 0) {
                        hitUnits.clear();
                    }
                    posX = target.posX;
                    depth = target.depth;
                    posY = target.posY;
                    if (triggered) {
                        dismiss();
                    }
                    break;
                case 12:
                case 13:
                    updatePlayer();
                    break;
                case 26:
                    // A level-up effect leaves when its animation ends, setting bits 0x40 and
                    // 0x10.
                    if (triggered) {
                        setFlag(80, true);
                    }
                    break;
                case 33:
                    // Form swap. When the animation ends, the images of this unit and of the
                    // current player form are released. The player switches to form 13 if this
                    // unit's action is 0 and to form 12 otherwise, and its sprite data is
                    // reloaded. Clearing flag 16 lets the next special create a swap unit.
                    if (triggered) {
                        dismiss();
                        for (int i = 0; i < template.indexTable.length; i++) {
                            GameCanvas.releaseImage((short) template.indexTable[i]);
                        }
                        for (int i = 0; i < player.template.indexTable.length; i++) {
                            GameCanvas.releaseImage((short) player.template.indexTable[i]);
                        }
                        GameCanvas.releaseSprite(GameCanvas.playerType);
                        if (getActionState() == 0) {
                            GameCanvas.playerType = 13;
                        } else {
                            GameCanvas.playerType = 12;
                        }
                        player.template = GameCanvas.loadSpriteData(GameCanvas.playerType);
                        player.loadImageIds(GameCanvas.playerType);
                        player.typeId = GameCanvas.playerType;
                        player.setState((byte) 0);
                        player.setFlag(16, false);
                    }
                    break;
                case 35:
                    // Stays while its target is waiting and alive, which keeps it over a unit held
                    // by a script.
                    if (target.waiting && !target.dead) {
                        break;
                    }
                    dismiss();
                    break;
                case 36:
                    // Action 0 scatters a skill piece on every third stateTimer value up to 20,
                    // within 60 pixels of the player or within 120 of another target. Other
                    // actions shake once on frame 1 and leave when their animation ends.
                    if (getActionState() == 0) {
                        if (stateTimer > 20) {
                            dismiss();
                            break;
                        }
                        if (stateTimer % 3 == 0) {
                            Unit part = summonFromSkill(spell, target);
                            int spread = 60;
                            if (target != player) {
                                spread = 120;
                            }
                            part.posX += GameCanvas.randomRange(-spread, spread);
                            part.depth += GameCanvas.randomRange(-spread, spread);
                            part.posY = part.depth;
                        }
                        break;
                    }
                    if (stateTimer == 1) {
                        GameCanvas.startShake(2, 0);
                        break;
                    }
                    if (triggered) {
                        dismiss();
                    }
                    break;
                case 37:
                    if (triggered) {
                        dismiss();
                        GameCanvas.startShake(2, 0);
                    }
                    break;
                case 39:
                    // A projectile moves while its spot is visible and it has hit nothing. Leaving
                    // the view or landing a hit ends it.
                    if (GameCanvas.isVisibleAt(posX, posY) && hitUnits.size == 0) {
                        posX += velX;
                        posY += velY;
                        depth = posY;
                    } else {
                        dismiss();
                    }
                    if (depth >= posY && velZ > 0) {
                        depth = posY;
                    }
                    break;
                case 56:
                    if (triggered) {
                        dismiss();
                    }
                    break;
                case 67:
                    // Action 1 places action-0 pieces within 80 pixels on every third frame until
                    // stateTimer passes 40. Action 0 shakes and leaves when its animation ends.
                    if (getActionState() == 1) {
                        if (stateTimer > 40) {
                            dismiss();
                            break;
                        }
                        if (stateTimer % 3 == 0) {
                            Unit part = spawnFromSkill(spell, target);
                            part.posX += GameCanvas.randomRange(-80, 80);
                            part.depth += GameCanvas.randomRange(-80, 80);
                            part.posY = part.depth;
                        }
                        break;
                    }
                    if (triggered) {
                        GameCanvas.startShake(2, 0);
                        dismiss();
                    }
                    break;
                case 68:
                    if (triggered) {
                        dismiss();
                        GameCanvas.startShake(2, 0);
                    }
                    break;
                case 69:
                    if (waiting) {
                        break;
                    }
                    // A key-driven marker that moves 2 pixels per frame and stays within 0 to 320
                    // and 0 to 240.
                    animId = 12;
                    if (GameCanvas.isKeyDown(1)) {
                        posX -= 2;
                        if (posX < 0) {
                            posX = 0;
                        }
                    } else if (GameCanvas.isKeyDown(2)) {
                        posX += 2;
                        if (posX > 320) {
                            posX = 320;
                        }
                    }
                    if (GameCanvas.isKeyDown(4)) {
                        posY -= 2;
                        if (posY < 0) {
                            posY = 0;
                        }
                    } else if (GameCanvas.isKeyDown(8)) {
                        posY += 2;
                        if (posY > 240) {
                            posY = 240;
                        }
                    }
                    depth = posY;
                    break;
                default:
                    // Other types run the monster update only if they are on the monster side; the
                    // rest just animate and count frames.
                    if ((template.typeFlags & 4) != 0) {
                        updateMonster();
                    }
                    break;
            }
            stateTimer++;
            return;
        }
    }

    /**
     * True for monster-side units with action tables that are not skill units; performMove adds
     * the direction for these.
     */
    private boolean hasMonsterTables() {
        if (spell == null && moveTable != null && template != null && (template.typeFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    public final boolean needsTalkKey() {
        if ((template.typeFlags & 0x40) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts a script at its first command. A negative index is ignored.
     */
    private void startMotion(int index) {
        if (index < 0) {
            return;
        }
        motionActive = true;
        motionIndex = index;
        motionFrame = 0;
        motionWaiting = false;
    }

    /**
     * Moves to the next command and runs it at once. The last entry of a script is never run:
     * reaching it ends the script, so a five-entry script runs entries 0 to 3.
     */
    public final void advanceMotion() {
        motionWaiting = false;
        motionFrame++;
        short[][] script = (short[][]) GameCanvas.scripts.get(motionIndex);
        if (motionFrame < script.length - 1) {
            runScript(script[motionFrame]);
            return;
        }
        endMotion(false);
    }

    /**
     * Moves past the current command without running it; the next updateScript runs the new one.
     */
    public final void skipMotion() {
        motionWaiting = false;
        motionFrame++;
        short[][] script = (short[][]) GameCanvas.scripts.get(motionIndex);
        if (motionFrame < script.length - 1) {
            return;
        }
        endMotion(false);
    }

    /**
     * Ends the current script. With a return point on the stack, the caller resumes at its saved
     * command. unwindAll pops every level and ends everything, leaving the outermost caller's
     * position set. With no caller, the script stops, and motionWaiting stays true until
     * startMotion clears it.
     */
    private void endMotion(boolean unwindAll) {
        if (unwindAll) {
            while (!callStack.empty()) {
                int[] frame = (int[]) callStack.pop();
                startMotion(frame[0]);
                motionFrame = frame[1];
            }
            callStack.removeAllElements();
        } else if (!callStack.empty()) {
            int[] frame = (int[]) callStack.pop();
            startMotion(frame[0]);
            motionFrame = frame[1];
            return;
        }
        motionActive = false;
        motionWaiting = true;
    }

    /**
     * Decides when this unit's script runs, and runs its current command once per frame.
     */
    public final void updateScript() {
        if (!motionActive) {
            // Type 0 units start their script whenever it is not running and they are not paused,
            // so the script starts again after it ends.
            if (typeId == 0) {
                if (!hasFlag(8) && !motionActive) {
                    startMotion(motionIndex);
                }
            } else if (!touched) {
                // Other units start their script when the player stands in their hit box. Talk-key
                // units first show the bubble and wait for key 16, which holds both sides and
                // stands the player; other units start at once.
                if (containsPoint(player.posX, player.posY, getHitBox())) {
                    if (needsTalkKey()) {
                        if (!player.waiting) {
                            if (bubble == null) {
                                bubble = GameCanvas.createUnit(31, 2, true, this, null);
                                bubble.depth = posY - 40;
                                bubble.posY++;
                            }
                            if (GameCanvas.isKeyPressed(16)) {
                                touched = true;
                                startMotion(motionIndex);
                                waiting = true;
                                player.waiting = true;
                                // A moving speaker stops with move 0.
                                if (velX != 0 || velY != 0) {
                                    performMove(0, true);
                                }
                                player.setState((byte) 0);
                                player.startNextState();
                            }
                        }
                    } else {
                        touched = true;
                        startMotion(motionIndex);
                    }
                } else if (bubble != null && bubble.target == this) {
                    bubble.dismiss();
                    bubble = null;
                }
            } else if (needsTalkKey()) {
                if (!motionActive) {
                    touched = false;
                    waiting = false;
                    player.waiting = false;
                }
            } else if (!containsPoint(player.posX, player.posY, getHitBox())) {
                touched = false;
            }
        }
        if (!motionActive) {
            return;
        }
        // Commands are not run while a dialog is open or the progress bar is drawn.
        if (!GameCanvas.getInstance().dialogOpen && !GameCanvas.drawProgressBar) {
            runScript(((short[][]) GameCanvas.scripts.get(motionIndex))[motionFrame]);
            return;
        }
    }

    // Executes one script command; most commands advance to the next one afterwards.
    private void runScript(short[] cmd) {
        // A command that is waiting for a dialog or a walk is not repeated.
        if (motionWaiting) {
            return;
        }
        switch (cmd[0]) {
            case -1:
                advanceMotion();
                return;
            case 0:
                // Wait command. The counter is compared before it goes up, so cmd[1] = 3 passes on
                // the fourth frame and resets for the next wait.
                if (waitCounter++ >= cmd[1]) {
                    waitCounter = 0;
                    break;
                }
                return;
            case 1:
                // Key command. Presses key bit 1 << cmd[1] and updates the game once. With cmd[2]
                // = 1 it first waits until the player presses that key.
                if (cmd[2] == 1) {
                    if (GameCanvas.isKeyPressed(1 << cmd[1])) {
                        GameCanvas.pressKey(1 << cmd[1]);
                        GameCanvas.getInstance().update();
                        break;
                    }
                    return;
                }
                GameCanvas.pressKey(1 << cmd[1]);
                GameCanvas.getInstance().update();
                break;
            case 2: {
                // Variable command. Applies operation op to choices[cmd[1]], using either the
                // literal cmd[4] (mode 0) or the variable choices[cmd[5]] (mode 1).
                short index = cmd[1];
                short op = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        GameCanvas.choices[index] = calcScriptValue(GameCanvas.choices[index], op, cmd[4]);
                        break;
                    case 1:
                        GameCanvas.choices[index] = calcScriptValue(GameCanvas.choices[index], op, GameCanvas.choices[cmd[5]]);
                        break;
                    default:
                        break;
                }
                advanceMotion();
                return;
            }
            case 3: {
                // Test command, with the same operands as the variable command. On failure it
                // jumps to the index in the last element. The closing advanceMotion follows the
                // jump, so execution resumes one after that index.
                boolean passed = false;
                short index = cmd[1];
                short op = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        passed = compareValues(GameCanvas.choices[index], op, cmd[4]);
                        break;
                    case 1:
                        passed = compareValues(GameCanvas.choices[index], op, GameCanvas.choices[cmd[5]]);
                        break;
                    default:
                        break;
                }
                if (passed) {
                    break;
                }
                motionFrame = cmd[cmd.length - 1];
                break;
            }
            case 5:
                // Jump commands land one after cmd[1] because of the closing advance, so cmd[1] =
                // 4 runs command 5 next.
                motionFrame = cmd[1];
                break;
            case 6:
                advanceMotion();
                return;
            case 7:
                advanceMotion();
                return;
            case 8:
                motionFrame = cmd[1];
                break;
            case 9:
                motionFrame = cmd[1];
                break;
            case 10:
                // End command. cmd[1] = 1 unwinds every nested level.
                if (cmd.length > 1) {
                    endMotion(cmd[1] == 1);
                    return;
                }
                endMotion(false);
                return;
            case 11:
                // Call command. Finds the script owned by spawnId cmd[1], saves the return point
                // at the next command, and starts the called script from its first command.
                for (int i = 0; i < GameCanvas.scriptOwners.size; i++) {
                    if (((Short) GameCanvas.scriptOwners.get(i)).shortValue() == cmd[1]) {
                        callStack.push(new int[]{motionIndex, motionFrame + 1});
                        motionIndex = i;
                        break;
                    }
                }
                if (motionIndex >= 0) {
                    startMotion(motionIndex);
                    return;
                }
                return;
            case 12:
                // Message command with an optional title cmd[1] (-1 for none), text cmd[2] and two
                // further arguments. The script then waits with motionWaiting set.
                GameCanvas.showMessageDialog(GameCanvas.getInstance(), cmd[1] == -1 ? null : GameCanvas.texts[cmd[1]],
                        GameCanvas.texts[cmd[2]], cmd[3], cmd[4] == 1, this, null);
                motionWaiting = true;
                return;
            case 13:
                motionWaiting = true;
                // Confirm dialog with fixed texts, passing cmd[1]. The script waits.
                GameCanvas.showDialog(GameCanvas.getInstance(), "提示", "确认吗?", cmd[1], 0, false, this, null);
                return;
            case 14:
                motionWaiting = true;
                GameCanvas.showTip(GameCanvas.getInstance(), GameCanvas.texts[cmd[1]], this);
                return;
            case 16: {
                motionWaiting = true;
                ObjectList options = new ObjectList();
                // Choice command. Text ids from cmd[1] to the second-last element, skipping -1,
                // become the options, and cmd[7] is passed to the dialog with them.
                for (int i = 1; i < cmd.length - 1; i++) {
                    if (cmd[i] != -1) {
                        options.add(GameCanvas.texts[cmd[i]]);
                    }
                }
                String[] labels = new String[options.size];
                options.copyTo(labels);
                GameCanvas.showChoiceDialog(GameCanvas.getInstance(), GameCanvas.getInstance().currentDialog(), null, labels, this, cmd[7]);
                return;
            }
            case 17: {
                motionWaiting = true;
                // Shop command. cmd[1] = 0 and cmd[2] are passed through, and the 40 goods ids
                // come from cmd[3] to cmd[42].
                short[] goods = new short[40];
                for (int i = 0; i < goods.length; i++) {
                    goods[i] = cmd[i + 3];
                }
                GameCanvas.openShop(GameCanvas.getInstance(), cmd[1] == 0, cmd[2], goods, this, null);
                return;
            }
            case 18:
                // Shows group cmd[1], then enters game state 21 with cmd[2] and whether cmd[3] is
                // 1.
                GameCanvas.showGroup(cmd[1]);
                GameCanvas.getInstance().enterState(21, 7, new Object[]{new Integer(cmd[2]), new Boolean(cmd[3] == 1)});
                break;
            case 19:
                GameCanvas.showGroup(cmd[1]);
                break;
            case 20:
                // Asks for the player's name once; the form's OK resumes the script.
                motionWaiting = true;
                GameCanvas.getInstance().midlet.showScreen(1, this);
                return;
            case 21: {
                motionWaiting = true;
                Unit portrait;
                // Story command. An optional portrait unit of type cmd[1] is built outside the
                // level, and texts cmd[2] to cmd[9], skipping -1, are framed by blank lines.
                if (cmd[1] != -1) {
                    portrait = new Unit().spawn(-1, cmd[1], 0, 0);
                } else {
                    portrait = null;
                }
                ObjectList lines;
                (lines = new ObjectList()).add("");
                for (int i = 2; i <= 9; i++) {
                    if (cmd[i] != -1) {
                        lines.add(GameCanvas.texts[cmd[i]]);
                    }
                }
                lines.add("");
                String[] text = new String[lines.size];
                lines.copyTo(text);
                GameCanvas.showStory(GameCanvas.getInstance(), text, portrait, cmd[14], cmd[13] == 1, this, null);
                return;
            }
            case 22:
                motionWaiting = true;
                GameCanvas.showFloatingText(GameCanvas.getInstance(), GameCanvas.texts[cmd[1]], cmd[2], cmd[3], this, null);
                return;
            case 23:
                if (GameCanvas.getInstance().currentDialog() != null) {
                    GameCanvas.getInstance().currentDialog().close();
                }
                advanceMotion();
                return;
            case 24: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).setFlag(8, true);
                if (unit == player || (unit.template.typeFlags & 4) != 0) {
                    if (cmd[2] == 1) {
                        unit.setFlag(8, false);
                    } else {
                        unit.setFlag(8, false);
                        unit.waiting = true;
                    }
                }
                unit.depth = unit.posY;
                unit.setState((byte) 0);
                break;
            }
            case 25: {
                Unit unit;
                // Resume command. Other units just lose bit 8; the player and monster-side units
                // are also released from waiting.
                if ((unit = GameCanvas.actorArray[cmd[1]]) != player && (unit.template.typeFlags & 4) == 0) {
                    unit.flags &= ~8;
                } else {
                    unit.waiting = false;
                    unit.setFlag(8, false);
                }
                advanceMotion();
                return;
            }
            case 26: {
                // Action command. Restarts actor cmd[1] on action cmd[2].
                GameCanvas.actorArray[cmd[1]].setActionState(cmd[2], true, true);
                break;
            }
            case 27: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).posX = cmd[2];
                unit.depth = cmd[3];
                unit.posY = unit.depth;
                break;
            }
            case 28: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).setFlag(1 << cmd[2], cmd[3] == 1);
                if (1 << cmd[2] == 8 && cmd[3] == 1) {
                    unit.waiting = false;
                }
                advanceMotion();
                return;
            }
            case 29: {
                // Create command. Makes a unit of type cmd[2] at (cmd[3], cmd[4]), targeting actor
                // cmd[1] unless cmd[1] is -1.
                Unit unit = GameCanvas.createUnit(cmd[2], 0, true, null, null);
                if (cmd[1] != -1) {
                    unit.target = GameCanvas.actorArray[cmd[1]];
                }
                unit.posX = cmd[3];
                unit.depth = cmd[4];
                unit.posY = unit.depth;
                // Its place is its home, which respawn returns it to.
                unit.copyPosition(unit, true);
                unit.respawn();
                break;
            }
            case 30:
                // Stores the highest unit index in choices[1].
                GameCanvas.choices[1] = (short) (GameCanvas.unitCount - 1);
                break;
            case 31: {
                // Reads bit 1 << cmd[2] of actor cmd[1] into choices[cmd[3]] as 0 or 1.
                GameCanvas.choices[cmd[3]] = 0;
                Unit unit;
                if ((unit = GameCanvas.actorArray[cmd[1]]).hasFlag(1 << cmd[2])) {
                    GameCanvas.choices[cmd[3]] = 1;
                }
                advanceMotion();
                return;
            }
            case 32: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).targetX = cmd[5];
                unit.targetY = cmd[6];
                unit.walking = true;
                unit.speedDivisor = (byte) cmd[3];
                unit.moveDir = (byte) cmd[2];
                unit.direction = (byte) cmd[4];
                unit.moveTimer = 0;
                if (cmd[7] == 1) {
                    motionWaiting = true;
                    unit.linkedIndex = spawnId;
                    return;
                }
                advanceMotion();
                return;
            }
            case 33: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).respawn();
                unit.setFlag(8, cmd[2] != 1);
                break;
            }
            case 34: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).stats[2] = 0;
                unit.checkDeath();
                unit.setState((byte) 5);
                break;
            }
            case 35: {
                // Battle start. Actor cmd[1] starts the fight with the camera on actor cmd[2], and
                // the script waits.
                motionWaiting = true;
                GameCanvas.actorArray[cmd[1]].onBattleStart(this, GameCanvas.actorArray[cmd[2]]);
                return;
            }
            case 36:
                advanceMotion();
                return;
            case 37:
                advanceMotion();
                return;
            case 38:
                return;
            case 39:
                motionWaiting = true;
                // Fades make the script wait until the fade has finished.
                GameCanvas.fadeOut(this);
                return;
            case 40:
                motionWaiting = true;
                GameCanvas.fadeIn(this);
                return;
            case 41:
                GameCanvas.hudHidden = true;
                break;
            case 42:
                GameCanvas.hudHidden = false;
                break;
            case 43: {
                // Stage command. Uses stage cmd[3], entry cmd[4], position (cmd[5], cmd[6]) and
                // direction cmd[7].
                enterStage(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7]);
                break;
            }
            case 44:
                GameCanvas.getInstance().setPaused(false);
                break;
            case 45: {
                // Camera command. Focuses actor cmd[1], or the player when that slot is empty.
                // cmd[2] = 0 passes true to both scroll calls; other values pass false.
                if (cmd[2] == 0) {
                    GameCanvas.cameraTarget = GameCanvas.actorArray[cmd[1]];
                    if (GameCanvas.cameraTarget == null) {
                        GameCanvas.cameraTarget = player;
                    }
                    GameCanvas.scrollCameraX(GameCanvas.cameraTarget.posX, 0, 0, true);
                    GameCanvas.scrollCameraY(GameCanvas.cameraTarget.posY, 0, 0, true);
                    GameCanvas.updateCamera();
                    break;
                }
                GameCanvas.cameraTarget = GameCanvas.actorArray[cmd[1]];
                if (GameCanvas.cameraTarget == null) {
                    GameCanvas.cameraTarget = player;
                }
                GameCanvas.scrollCameraX(GameCanvas.cameraTarget.posX, 0, 0, false);
                GameCanvas.scrollCameraY(GameCanvas.cameraTarget.posY, 0, 0, false);
                GameCanvas.updateCamera();
                break;
            }
            case 46: {
                // All-dead test. The listed actors, from cmd[1] to the second-last element and
                // skipping -1 and empty slots, must all carry bit 4. The result 0 or 1 goes to the
                // variable named in the last element. A list with no units counts as all dead.
                int deadCount = 0;
                int total = 0;
                GameCanvas.choices[cmd[cmd.length - 1]] = 0;
                for (int i = 1; i <= cmd.length - 2; i++) {
                    Unit unit;
                    if (cmd[i] != -1 && (unit = GameCanvas.actorArray[cmd[i]]) != null) {
                        total++;
                        if (unit.hasFlag(4)) {
                            deadCount++;
                        }
                    }
                }
                if (total == deadCount) {
                    GameCanvas.choices[cmd[cmd.length - 1]] = 1;
                }
                advanceMotion();
                return;
            }
            case 47: {
                // No-monsters test. Writes 1 when no monster-side unit with action tables is still
                // in play.
                GameCanvas.choices[cmd[cmd.length - 1]] = 0;
                int alive = 0;
                for (int i = 0; i <= GameCanvas.unitCount; i++) {
                    Unit unit;
                    if ((unit = GameCanvas.actorArray[i]) != null && unit.moveTable != null
                            && (unit.template.typeFlags & 4) != 0 && !unit.hasFlag(4)) {
                        alive++;
                    }
                }
                if (alive == 0) {
                    GameCanvas.choices[cmd[cmd.length - 1]] = 1;
                }
                advanceMotion();
                return;
            }
            case 48:
                // Actor-wide commands that tick, freeze and thaw all actors.
                GameCanvas.tickActors(cmd[1] == 1);
                break;
            case 49:
                GameCanvas.freezeActors();
                break;
            case 50:
                GameCanvas.thawActors();
                break;
            case 54:
                advanceMotion();
                return;
            case 55: {
                // Give command. Gives cmd[3] of item cmd[2] to actor cmd[1], equipping it when
                // cmd[4] = 1. cmd[5] = 1 shows a notice and waits.
                Unit unit = GameCanvas.actorArray[cmd[1]];
                short itemId = cmd[2];
                if (cmd[4] == 1) {
                    unit.addOrStack(itemId, cmd[3], true);
                } else {
                    unit.addItems(itemId, cmd[3]);
                }
                if (cmd[5] == 1) {
                    motionWaiting = true;
                    GameCanvas.showDialog(GameCanvas.getInstance(), "得到",
                            GameCanvas.items[itemId].name + " " + cmd[3], -1, 1, false, this, null);
                    return;
                }
                advanceMotion();
                return;
            }
            case 56: {
                // Take command. Removes cmd[2] of item cmd[1] from the player. cmd[3] = 1 shows a
                // notice and waits.
                short itemId = cmd[1];
                player.removeItemCount(itemId, cmd[2]);
                if (cmd[3] == 1) {
                    motionWaiting = true;
                    GameCanvas.showDialog(GameCanvas.getInstance(), "失去", GameCanvas.items[itemId].name, -1, 1, false, this, null);
                    return;
                }
                advanceMotion();
                return;
            }
            case 57: {
                short itemId = cmd[2];
                boolean flag = cmd[1] == 1;
                GameCanvas.applyStatChange(itemId, cmd[3], flag);
                break;
            }
            case 58:
                GameCanvas.startShake(cmd[1], cmd[2]);
                break;
            case 59:
                // Queues state cmd[1] for the player at step cmd[2], facing cmd[3]. It starts on
                // the player's next update.
                player.setNextState((byte) cmd[1], true);
                player.stateIndex = (byte) cmd[2];
                player.direction = (byte) cmd[3];
                break;
            case 61: {
                Unit unit;
                (unit = GameCanvas.actorArray[cmd[1]]).setNextState((byte) cmd[2], true);
                unit.stateIndex = (byte) cmd[3];
                break;
            }
            case 62:
                // Random command. choices[cmd[1]] gets a value from cmd[2] to cmd[3].
                GameCanvas.choices[cmd[1]] = (short) GameCanvas.randomRange(cmd[2], cmd[3]);
                break;
            case 63:
                GameCanvas.refreshQuest(GameCanvas.questTable[cmd[1]]);
                break;
            case 64:
                GameCanvas.resetQuest(GameCanvas.questTable[cmd[1]], cmd[2] == 1);
                break;
            case 65: {
                Unit unit = GameCanvas.actorArray[cmd[1]];
                // Tries each sign id from cmd[2] onward until updateQuestSign returns true for
                // actor cmd[1].
                for (int i = 2; i < cmd.length && !GameCanvas.updateQuestSign((byte) cmd[i], unit); i++) {}
                advanceMotion();
                return;
            }
            case 66:
                // The quest queries write 0 or 1 into choices[cmd[1]] from quest cmd[2]. This one
                // checks started; the following ones check rewarded, rewarded but not finished,
                // finished, listed in getQuests, and unlocked.
                GameCanvas.choices[cmd[1]] = (short) (GameCanvas.questTable[cmd[2]].started ? 1 : 0);
                break;
            case 67:
                GameCanvas.choices[cmd[1]] = (short) (GameCanvas.questTable[cmd[2]].rewarded ? 1 : 0);
                break;
            case 68:
                GameCanvas.choices[cmd[1]] = (short) (GameCanvas.questTable[cmd[2]].rewarded
                        && !GameCanvas.questTable[cmd[2]].finished ? 1 : 0);
                break;
            case 69:
                GameCanvas.choices[cmd[1]] = (short) (GameCanvas.questTable[cmd[2]].finished ? 1 : 0);
                break;
            case 70: {
                int found = 0;
                ItemTemplate[] quests = GameCanvas.getQuests();
                for (int i = 0; i < quests.length; i++) {
                    if (quests[i] == GameCanvas.questTable[cmd[2]]) {
                        found = 1;
                        break;
                    }
                }
                GameCanvas.choices[cmd[1]] = (short) found;
                break;
            }
            case 71:
                GameCanvas.choices[cmd[1]] = (short) (GameCanvas.questTable[cmd[2]].unlocked ? 1 : 0);
                break;
            case 72: {
                ItemTemplate quest;
                // Starts quest cmd[1]. cmd[2] = 1 shows the task dialog and waits.
                GameCanvas.startQuest(quest = GameCanvas.questTable[cmd[1]]);
                if (cmd[2] == 1) {
                    GameCanvas.showTaskDialog(GameCanvas.getInstance(), quest, false, this, null);
                    motionWaiting = true;
                    return;
                }
                advanceMotion();
                return;
            }
            case 73: {
                ItemTemplate quest;
                // Completes quest cmd[1]. cmd[2] = 1 shows the task dialog and waits.
                GameCanvas.completeQuest(quest = GameCanvas.questTable[cmd[1]]);
                if (cmd[2] == 1) {
                    GameCanvas.showTaskDialog(GameCanvas.getInstance(), quest, true, this, null);
                    motionWaiting = true;
                    return;
                }
                advanceMotion();
                return;
            }
            case 74: {
                ItemTemplate quest;
                (quest = GameCanvas.questTable[cmd[1]]).rewarded = true;
                break;
            }
            case 75: {
                // Quest dialogue builder for quest cmd[29]. An unlocked quest that is neither
                // started nor finished gets an offer script, and a started one not yet rewarded
                // gets a reminder. Either script is built as command arrays, registered under a
                // new index for a fresh type 1 host unit, and run as a sub-call of this script.
                ItemTemplate quest;
                if ((quest = GameCanvas.questTable[cmd[29]]).unlocked && !quest.started && !quest.finished) {
                    Unit host = GameCanvas.createUnit(1, 0, true, null, null);
                    ObjectList lines = new ObjectList();
                    // Up to three message commands come from the groups of four at cmd[1], cmd[5]
                    // and cmd[9]. A group is skipped when its third entry is -1, and each group's
                    // entries are reordered into the message command's argument slots.
                    for (int i = 0; i < 3; i++) {
                        int base = 1 + i * 4;
                        if (cmd[base + 2] != -1) {
                            lines.add(new short[]{12, cmd[base + 1], cmd[base + 2], cmd[base + 0], cmd[base + 3]});
                        }
                    }
                    lines.add(new short[]{76});
                    // The test jumps to its own index plus 4 when choice 69 is not 1, and the
                    // closing advance makes it run index plus 5, the {6} that leads into starting
                    // the quest. When choice 69 is 1, the next four commands run: the message from
                    // cmd[17] to cmd[19], bit 6 on the host, the player released, and an unwinding
                    // end.
                    lines.add(new short[]{3, 69, 4, 0, 1, -1, (short) (lines.size + 4)});
                    lines.add(new short[]{12, cmd[18], cmd[19], cmd[17], 0});
                    lines.add(new short[]{28, host.spawnId, 6, 1});
                    lines.add(new short[]{25, player.spawnId});
                    lines.add(new short[]{10, 1});
                    lines.add(new short[]{6});
                    lines.add(new short[]{72, cmd[29], 1});
                    // After the quest starts come an optional message from cmd[13] to cmd[15] and
                    // groups cmd[31] and cmd[32]. Then the host gets bit 6, the player is
                    // released, and cmd[30] = 1 ends with an unwind.
                    if (cmd[15] != -1) {
                        lines.add(new short[]{12, cmd[14], cmd[15], cmd[13], 0});
                    }
                    lines.add(new short[]{19, cmd[31]});
                    lines.add(new short[]{19, cmd[32]});
                    lines.add(new short[]{28, host.spawnId, 6, 1});
                    lines.add(new short[]{25, player.spawnId});
                    if (cmd[30] == 1) {
                        lines.add(new short[]{10, 1});
                    }
                    lines.add(new short[]{-1});
                    if (lines.size > 0) {
                        short[][] script = new short[lines.size][];
                        for (int i = 0; i < script.length; i++) {
                            script[i] = (short[]) lines.get(i);
                        }
                        // The generated script is registered under the next script index and run
                        // as a sub-call, so the caller resumes afterwards.
                        callStack.push(new int[]{motionIndex, motionFrame + 1});
                        host.motionIndex = GameCanvas.scriptCount;
                        motionIndex = host.motionIndex;
                        GameCanvas.registerScript(host.spawnId, script);
                        motionWaiting = true;
                        startMotion(host.motionIndex);
                        return;
                    }
                    advanceMotion();
                    return;
                }
                if (quest.unlocked && quest.started && !quest.rewarded) {
                    Unit host = GameCanvas.createUnit(1, 0, true, this, null);
                    ObjectList lines = new ObjectList();
                    // The reminder has up to two messages, from the groups at cmd[21] and cmd[25].
                    for (int i = 0; i < 2; i++) {
                        int base = 21 + i * 4;
                        if (cmd[base + 2] != -1) {
                            lines.add(new short[]{12, cmd[base + 1], cmd[base + 2], cmd[base + 0], cmd[base + 3]});
                        }
                    }
                    lines.add(new short[]{28, host.spawnId, 6, 1});
                    lines.add(new short[]{25, player.spawnId});
                    if (cmd[30] == 1) {
                        lines.add(new short[]{10, 1});
                    }
                    lines.add(new short[]{-1});
                    if (lines.size > 0) {
                        short[][] script = new short[lines.size][];
                        for (int i = 0; i < script.length; i++) {
                            script[i] = (short[]) lines.get(i);
                        }
                        callStack.push(new int[]{motionIndex, motionFrame + 1});
                        host.motionIndex = GameCanvas.scriptCount;
                        motionIndex = host.motionIndex;
                        GameCanvas.registerScript(host.spawnId, script);
                        motionWaiting = true;
                        startMotion(host.motionIndex);
                        return;
                    }
                    advanceMotion();
                    return;
                }
                advanceMotion();
                return;
            }
            case 76:
                // Choice between two fixed options, passing 69, the slot the generated test reads.
                GameCanvas.showChoiceDialog(GameCanvas.getInstance(), GameCanvas.getInstance().currentDialog(), null,
                        new String[]{"接受任务", "不接受任务"}, this, 69);
                motionWaiting = true;
                return;
            case 81:
                // Stands the player before the status screen opens.
                if (player != null && player.state != 0) {
                    player.setState((byte) 0);
                    player.startNextState();
                }
                GameCanvas.showStatusScreen(GameCanvas.getInstance());
                break;
            case 82: {
                motionWaiting = true;
                // The compose and skill-synthesis screens take six arguments from cmd[1] to cmd[6]
                // and make the script wait.
                short[] args = new short[6];
                for (int i = 0; i < args.length; i++) {
                    args[i] = cmd[i + 1];
                }
                GameCanvas.openCompose(GameCanvas.getInstance(), args, this, "com");
                return;
            }
            case 83: {
                motionWaiting = true;
                short[] args = new short[6];
                for (int i = 0; i < args.length; i++) {
                    args[i] = cmd[i + 1];
                }
                GameCanvas.openSynthesisMenu(args, this, "skilcom");
                return;
            }
            case 84:
                // Saves with cmd[1]. cmd[2] = 1 also shows a notice, without waiting.
                GameCanvas.saveGame(cmd[1]);
                if (cmd[2] == 1) {
                    GameCanvas.showDialog(GameCanvas.getInstance(), "提示", "保存成功", -1, 1, false, this, "tipSaveFinish");
                }
                advanceMotion();
                return;
            case 85: {
                // Level rescale. Every monster-side unit gets a random level from cmd[1] to cmd[2]
                // with a full recompute. Bosses (0x100) are included only when cmd[3] = 1.
                short min = cmd[1];
                short max = cmd[2];
                int includeFlagged = cmd[3] == 1 ? 1 : 0;
                for (int i = 0; i < GameCanvas.unitCount; i++) {
                    if ((GameCanvas.actorArray[i].template.typeFlags & 4) != 0
                            && ((GameCanvas.actorArray[i].flags & 0x100) == 0 || includeFlagged != 0)) {
                        GameCanvas.actorArray[i].recalcStats(GameCanvas.randomRange(min, max), true);
                    }
                }
                advanceMotion();
                return;
            }
            case 86:
                // Form command. 0 turns form 13 back into form 12 and sets specialTimer to 5000.
                // Other values stop the special count with -1 and turn form 12 into form 13. The
                // old form's images are released and the new sprite data and image ids are loaded.
                if (cmd[1] == 0) {
                    specialTimer = 0;
                    if (player.typeId == 13) {
                        for (int i = 0; i < player.template.indexTable.length; i++) {
                            GameCanvas.releaseImage((short) player.template.indexTable[i]);
                        }
                        GameCanvas.playerType = 12;
                        player.template = GameCanvas.loadSpriteData(GameCanvas.playerType);
                        player.loadImageIds(GameCanvas.playerType);
                        player.typeId = GameCanvas.playerType;
                        player.setState((byte) 0);
                        player.setFlag(16, false);
                        specialTimer = 5000;
                    }
                } else {
                    specialTimer = -1;
                    if (player.typeId == 12) {
                        for (int i = 0; i < player.template.indexTable.length; i++) {
                            GameCanvas.releaseImage((short) player.template.indexTable[i]);
                        }
                        GameCanvas.playerType = 13;
                        player.template = GameCanvas.loadSpriteData(GameCanvas.playerType);
                        player.loadImageIds(GameCanvas.playerType);
                        player.typeId = GameCanvas.playerType;
                        player.setState((byte) 0);
                        player.setFlag(16, false);
                    }
                }
                advanceMotion();
                return;
            case 87:
                GameCanvas.isSoundOn = cmd[1] == 1;
                break;
            default:
                break;
        }
        // Commands that finish at once fall through to here and move on.
        advanceMotion();
    }

    /**
     * Comparison codes: 0 is <, 1 <=, 2 >, 3 >=, 4 == and 5 !=. Any other code fails.
     */
    private static boolean compareValues(int value, int op, int operand) {
        switch (op) {
            case 0:
                if (value < operand) {
                    return true;
                }
                return false;
            case 1:
                if (value <= operand) {
                    return true;
                }
                return false;
            case 2:
                if (value > operand) {
                    return true;
                }
                return false;
            case 3:
                if (value >= operand) {
                    return true;
                }
                return false;
            case 4:
                if (value == operand) {
                    return true;
                }
                return false;
            case 5:
                if (value != operand) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Operation codes: 0 sets, 1 and 6 add, 2 subtracts, 3 multiplies, 4 divides, 5 takes the
     * remainder, 7 takes the absolute operand, 8, 9 and 10 are and, or and xor, 11 complements the
     * operand, and 12 and 13 shift. Other codes keep the value. A result above 32767 throws
     * NumberFormatException; any other result is narrowed to short.
     */
    private static short calcScriptValue(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                value += operand;
                result = value;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
                break;
            default:
                break;
        }
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Draws the unit at its position minus the camera plus the screen shake. Dead units are not
     * drawn.
     */
    public final void render(Graphics graphics) {
        if (!dead) {
            int x = posX - GameCanvas.getCameraX() + GameCanvas.shakeX;
            int y = depth - GameCanvas.getCameraY() + GameCanvas.shakeY;
            switch (typeId) {
                case 3: {
                    // Damage numbers draw stats[2] from a ten-digit strip image, each digit a
                    // tenth of the image's width. A critical adds the extra sprite 80 pixels to
                    // the left.
                    GameCanvas.loadSpriteData(3);
                    if (hitPending) {
                        drawSprite(graphics, x - 80, y, 3, false, false);
                    }
                    GameCanvas.drawNumberString(graphics, GameCanvas.images[imageIds[0]], String.valueOf(stats[2]), "0123456789", x, y,
                            GameCanvas.images[imageIds[0]].getWidth() / 10, GameCanvas.images[imageIds[0]].getHeight(), 17, 1, 0);
                    return;
                }
                default:
                    // Airborne units get a shadow at their ground y; sparks and type 31 don't.
                    if (depth != posY && typeId != 31 && typeId != 2) {
                        graphics.setColor(4736858);
                        graphics.fillRoundRect(x - 12, posY - GameCanvas.getCameraY() - 5, 24, 5, 8, 8);
                    }
                    drawAt(graphics, x, y, hasFlag(1), false);
                    if ((template.typeFlags & 4) != 0 && stats[5] > 0 && healthBarTimer > 0) {
                        int hp;
                        // The health bar is 40 pixels wide, filled in proportion to hp capped at
                        // max: 300 of 1200 hp fills 10 pixels.
                        int width = (hp = stats[2] > stats[5] ? stats[5] : stats[2]) * 40 / stats[5];
                        graphics.setColor(16711680);
                        graphics.fillRect(x - 12, y - 60, width, 5);
                        graphics.setColor(16777215);
                        graphics.drawRect(x - 12, y - 60, 40, 5);
                    }
                    break;
            }
        }
    }

    /**
     * Rolls one drop from dropTable. The pairs before the last give item ids and weights, and the
     * weights fill a 100-entry pool whose rest is -1. Weights 20 and 5 give a 25 percent chance of
     * some item and 75 percent of none. Returns the item id or -1.
     */
    private int pickDrop() {
        if (dropTable == null) {
            return -1;
        }
        int count;
        short[] ids = new short[count = dropTable.length / 2 - 1];
        short[] weights = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = dropTable[i * 2];
            weights[i] = dropTable[i * 2 + 1];
        }
        int filled = 0;
        byte[] pool = new byte[100];
        for (byte slot = 0; slot < weights.length; slot++) {
            for (byte n = 0; n < weights[slot]; n++) {
                pool[filled] = slot;
                filled++;
            }
        }
        for (; filled < 100; filled++) {
            pool[filled] = -1;
        }
        byte pick = pool[GameCanvas.randomRange(0, 99)];
        return pick != -1 ? ids[pick] : pick;
    }

    private static void dropItems(Unit source) {
        int itemId;
        if ((itemId = source.pickDrop()) < 0) {
            return;
        }
        // Item 127 stands for gold. It uses variant 4 and takes an amount from the table's last
        // pair; other items use their category as the variant.
        int isGold = itemId == 127 ? 1 : 0;
        Unit drop;
        (drop = GameCanvas.createUnit(8, isGold != 0 ? 4 : GameCanvas.items[itemId].category, true, null, null)).copyFrom(source);
        drop.stats[2] = (short) itemId;
        if (isGold != 0) {
            int length = source.dropTable.length;
            drop.stats[3] = (short) GameCanvas.randomRange(source.dropTable[length - 2], source.dropTable[length - 1]);
        }
        drop.target = source;
        drop.copyFrom(source);
        drop.state = 0;
        drop.onSpawn();
        drop.localBox = new short[]{-10, -10, 10, 10};
        // The drop is held 10 pixels inside the view so the player can reach it.
        if (isLeftEdge(drop.posX)) {
            drop.posX = GameCanvas.viewLeft + 10;
            return;
        }
        if (isRightEdge(drop.posX)) {
            drop.posX = GameCanvas.viewRight - 10;
        }
    }

    /**
     * Pickup states: 0 launches upward, 1 falls until it lands, 2 waits up to 300 frames for the
     * player to touch its box, and 3 and 4 remove it. The launch speed of -20 meets gravity 3
     * before the first move, so depth moves by -17, -14, and so on to -2, peaking 57 pixels above
     * posY.
     */
    private void updatePickup() {
        switch (state) {
            case 0:
                velZ = -20;
                gravity = 3;
                state = 1;
                break;
            case 1:
                if (depth >= posY && velZ > 0) {
                    resetVelocity();
                    state = 2;
                }
                break;
            case 2:
                if (containsPoint(player.posX, player.posY, getHitBox())) {
                    // Action 4 is gold and adds money. Other pickups add item stats[2] to the
                    // player.
                    if (getActionState() == 4) {
                        GameCanvas.addMoney(stats[3]);
                        GameCanvas.addMessage("得到" + stats[3] + "金", 65280);
                    } else {
                        if (player.addItems(stats[2], 1)) {
                            GameCanvas.addMessage("得到" + GameCanvas.items[stats[2]].name, 65280);
                        } else {
                            GameCanvas.addMessage(GameCanvas.items[stats[2]].name + "过多", 16711680);
                        }
                    }
                    state = 4;
                    break;
                }
                if (stateTimer > 300) {
                    stateTimer = 0;
                    state = 3;
                }
                break;
            case 3:
                dismiss();
                break;
            case 4:
                dismiss();
                break;
            default:
                break;
        }
        // Pickups move without collision. depth carries the arc and snaps to the ground when it
        // falls past it.
        velX += pushX;
        posX += velX;
        velZ += gravity;
        depth += velZ + velY;
        posY += velY;
        if (depth >= posY && velZ > 0) {
            depth = posY;
        }
    }

    private void resetVelocity() {
        gravity = 0;
        velZ = 0;
    }

    /**
     * Takes the unit out of play with mask 68 (bits 4 and 0x40) and releases any wait.
     */
    private void dismiss() {
        setFlag(68, true);
        waiting = false;
    }

    /**
     * Hit box in world space, from localBox placed at posX and posY. Returns the shared worldBox
     * array.
     */
    private short[] getHitBox() {
        worldBox[0] = (short) (localBox[0] + posX);
        worldBox[1] = (short) (localBox[1] + posY);
        worldBox[2] = (short) (localBox[2] + posX);
        worldBox[3] = (short) (localBox[3] + posY);
        return worldBox;
    }

    private boolean overlaps(short[] first, short[] second) {
        return overlapsRect(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Square range check from this unit's position at its depth to the other unit's ground
     * position.
     */
    private boolean isWithin(Unit other, int rangeX, int rangeY) {
        return isNear(posX, depth, other.posX, other.posY, rangeX, rangeY);
    }

    /**
     * True when both gaps are within range, edges included.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= rangeY && dx <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * Point-in-box test with inclusive edges, false while blocked.
     */
    private boolean containsPoint(int x, int y, short[] box) {
        if (!blocked && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
            return true;
        }
        return false;
    }

    /**
     * Asks GameCanvas.tileAt with argument 2 and the map's small-tile setting. moveAndCollide
     * treats -1 as blocked.
     */
    private static int blockAt(int x, int y) {
        if (GameCanvas.hasSmallTiles) {
            return GameCanvas.tileAt(x, y, 2, true, false);
        }
        return GameCanvas.tileAt(x, y, 2, false, false);
    }

    /**
     * Copies the position. asHome makes it the home point; otherwise the other unit's home is
     * copied too.
     */
    private void copyPosition(Unit other, boolean asHome) {
        posX = other.posX;
        posY = other.posY;
        depth = other.depth;
        if (asHome) {
            homeX = (short) posX;
            homeY = (short) depth;
            homeZ = (short) posY;
            return;
        }
        homeX = other.homeX;
        homeY = other.homeY;
        homeZ = other.homeZ;
    }

    public final void copyFrom(Unit other) {
        copyPosition(other, false);
    }

    /**
     * Starts an action when restart is set or the action differs. The cursor, the finish flag and
     * the drawn-frame override are reset, and dirty holds the first keyframe for one frame. Called
     * with the same action and restart false, it does nothing.
     */
    public final void setActionState(int action, boolean restart, boolean loop) {
        if (restart | action != this.animState[1]) {
            this.animState[1] = action;
            this.animState[3] = 0;
            this.animState[2] = 0;
            this.animState[0] = template.getKeyframeValue(this.animState[1], this.animState[2]);
            triggered = false;
            lastFrame = -1;
            this.loop = loop;
            dirty = true;
        }
    }

    /**
     * Advances the animation once per frame, except on the frame right after setActionState.
     */
    public final void updateAnimation() {
        if (dirty) {
            dirty = false;
            return;
        }
        triggered = template.advance(animState, loop);
    }

    public final void drawAt(Graphics graphics, int x, int y, boolean flip, boolean extra) {
        drawSprite(graphics, x, y, lastFrame != -1 ? lastFrame : animState[0], flip, extra);
    }

    /**
     * Draws a given action without restarting it. A non-zero align shifts the spot by the offset
     * from computeAlign, packed with x in the high 16 bits and y in the low 16, so 0x0005000A
     * moves left 5 and up 10.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int frame, int align, boolean flip, boolean extra) {
        setActionState(frame, false, true);
        if (align != 0) {
            int offset = GameCanvas.computeAlign(align, 0, template.frameIndices[1 + frame * 5] & 0xff, 1);
            x -= (offset & ~0xffff) >> 16;
            y -= offset & 0xffff;
        }
        drawAt(graphics, x, y, flip, extra);
    }

    public final void drawSprite(Graphics graphics, int x, int y, int frame, boolean flip, boolean extra) {
        template.draw(graphics, this, x, y, frame, flip, extra);
    }

    public final int getActionState() {
        return animState[1];
    }

    private int getActionTimer() {
        return animState[2];
    }

    /**
     * Number of frames in the current action.
     */
    private int getActionLimit() {
        return template.frameCounts[animState[1]];
    }

    private int getDefenseCorner(int corner, boolean flip) {
        return template.getDefenseOffset(animState[0], corner, flip);
    }

    /**
     * Attack box from the current keyframe at posX and depth. The defence box uses the same frame
     * and origin, while the body box uses posY.
     */
    private short[] getAttackBox(boolean flip) {
        int frame = animState[0];
        collisionBox[0] = (short) (template.getAttackOffset(frame, 0, flip) + posX);
        collisionBox[1] = (short) (template.getAttackOffset(frame, 1, flip) + depth);
        collisionBox[2] = (short) (template.getAttackOffset(frame, 2, flip) + posX);
        collisionBox[3] = (short) (template.getAttackOffset(frame, 3, flip) + depth);
        return collisionBox;
    }

    private short[] getDefenseBox(boolean flip) {
        int frame = animState[0];
        hurtBox[0] = (short) (template.getDefenseOffset(frame, 0, flip) + posX);
        hurtBox[1] = (short) (template.getDefenseOffset(frame, 1, flip) + depth);
        hurtBox[2] = (short) (template.getDefenseOffset(frame, 2, flip) + posX);
        hurtBox[3] = (short) (template.getDefenseOffset(frame, 3, flip) + depth);
        return hurtBox;
    }

    private short[] getBodyBox(boolean flip) {
        int frame = animState[0];
        bodyBox[0] = (short) (template.getBodyOffset(frame, 0, flip) + posX);
        bodyBox[1] = (short) (template.getBodyOffset(frame, 1, flip) + posY);
        bodyBox[2] = (short) (template.getBodyOffset(frame, 2, flip) + posX);
        bodyBox[3] = (short) (template.getBodyOffset(frame, 3, flip) + posY);
        return bodyBox;
    }

    /**
     * Strict overlap test, so boxes that only share an edge don't overlap. A box of zero width and
     * zero height never overlaps, and a blocked unit reports no overlap.
     */
    private boolean overlapsRect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (blocked) {
            return false;
        }
        if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
            return false;
        }
        if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
            return true;
        }
        return false;
    }

    private void clearAnimState() {
        animState[0] = 0;
        animState[1] = 0;
        animState[2] = 0;
        animState[3] = 0;
        dirty = false;
    }

    private void resetEffects() {
        effects = new StatusEffect[8];
    }

    /**
     * Starts each effect type once if any worn item has a non-zero value for it in stats 0 to 7.
     */
    private void refreshEffects() {
        if (equipment != null) {
            for (int i = 0; i < equipment.length; i++) {
                if (equipment[i] != null) {
                    for (short type = 0; type < 8; type++) {
                        if (equipment[i].stats[type] != 0 && effects[type] == null) {
                            effects[type] = new StatusEffect(type);
                            effects[type].start(this, false);
                        }
                    }
                }
            }
        }
    }

    private void applyEffectsFrom(Unit source) {
        if (!hasFlag(4)) {
            if (pendingEffects == null) {
                pendingEffects = new StatusEffect[8];
            }
            if (source != null && source.effects != null) {
                for (int i = 0; i < 8; i++) {
                    // A skill's effect unit passes on the debuffs rolled at its cast. Otherwise
                    // only effect type 2 is passed on, with the attacker's best slot 9 value as
                    // the chance.
                    if (source.effects[i] != null && !StatusEffect.isBuffType(i) && (source.spell != null
                            || source.effects[i].type == 2 && GameCanvas.randomRange(0, 99) < source.sumEquipStats()[9])) {
                        if (pendingEffects[i] == null) {
                            pendingEffects[i] = new StatusEffect(i);
                        }
                        pendingEffects[i].start(this, true);
                    }
                }
            }
        }
    }

    /**
     * The pending form checks a received debuff, and the other form a buff the unit carries; each
     * answers false for the other kind.
     */
    private boolean hasEffect(int type, boolean pending) {
        if (pending) {
            if (pendingEffects != null && pendingEffects[type] != null && !StatusEffect.isBuffType(type)) {
                return true;
            }
            return false;
        }
        if (effects != null && effects[type] != null && StatusEffect.isBuffType(type)) {
            return true;
        }
        return false;
    }

    /**
     * Own effects stay in place when they end, while received ones are removed once inactive.
     */
    private void updateEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].update();
                }
            }
        }
        if (pendingEffects != null) {
            for (int i = 0; i < pendingEffects.length; i++) {
                if (pendingEffects[i] != null) {
                    pendingEffects[i].update();
                    if (!pendingEffects[i].active) {
                        pendingEffects[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Adds a copy marked learned unless a skill of that type is already known. The player's copy
     * also goes into slot type + 2. Returns the copy, or null when nothing was added.
     */
    private Skill learnSkill(Skill skill) {
        if (skills == null) {
            skills = new ObjectList();
        }
        if (findSkillIndex(skill.type) == -1) {
            Skill learned;
            (learned = skill.copy()).learned = true;
            skills.add(learned);
            if (this == player) {
                System.out.println("skl.id " + learned.type);
                GameCanvas.putSlot(learned.type + 2, learned);
            }
            return learned;
        }
        return null;
    }

    public final int findSkillIndex(int type) {
        for (int i = 0; i < skills.size; i++) {
            if (type == skills.getSkill(i).type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skill keys pass the skill type, which is also the row in playerSkillTable. The state is
     * queued only when mana and cooldown allow; otherwise the matching message is shown.
     */
    private void tryCastSkill(byte type) {
        int index;
        if ((index = findSkillIndex(type)) == -1) {
            return;
        }
        if (checkSkillCost(skills.getSkill(index), true) == 1) {
            stateIndex = type;
            setState((byte) 3);
        }
    }

    /**
     * Casts a skill. The player checks again and pays mana, the cooldown restarts, and the cast
     * function is picked by type; type 4 has none.
     */
    private void useSkill(int type, boolean pay) {
        int index;
        if ((index = findSkillIndex(type)) == -1) {
            return;
        }
        Skill skill = skills.getSkill(index);
        if (pay) {
            if (checkSkillCost(skill, this == player) > 1) {
                return;
            }
            useMp(skill.getManaCost());
        }
        skill.cooldownTimer = 0;
        setState((byte) 3);
        switch (skill.type) {
            case 0:
                castSummonSkill(skill);
                return;
            case 1:
                castPlaceSkill(skill);
                return;
            case 2:
                castAreaSkill(skill);
                return;
            case 3:
                castTrapSkill(skill);
                return;
            case 5:
                castRingSkill(skill);
                return;
            case 6:
                castBurst(skill);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 1 when castable, 2 for too little mana and 3 while cooling down. notify shows the
     * matching message.
     */
    private int checkSkillCost(Skill skill, boolean notify) {
        if (stats[3] < skill.getManaCost()) {
            if (notify) {
                GameCanvas.addMessage("法力不足", 16711680);
            }
            return 2;
        }
        if (skill.cooldownTimer < skill.cooldown) {
            if (notify) {
                GameCanvas.addMessage("魔法未冷却", 16711680);
            }
            return 3;
        }
        return 1;
    }

    private void tickCooldowns() {
        if (skills != null) {
            for (int i = 0; i < skills.size; i++) {
                Skill skill;
                // A skill's cooldownTimer counts up each frame until it reaches cooldown. useSkill
                // sets it back to 0.
                if ((skill = skills.getSkill(i)).cooldownTimer < skill.cooldown) {
                    skill.cooldownTimer++;
                }
            }
        }
    }

    /**
     * Burst centred on the player, created only when the player's spot is visible.
     */
    private void castBurst(Skill skill) {
        Unit focus;
        if (GameCanvas.isVisibleAt((focus = player).posX, focus.posY)) {
            Unit effect;
            (effect = GameCanvas.createUnit(37, 1, true, this, skill)).posX = focus.posX;
            effect.depth = focus.depth;
            effect.posY = focus.posY;
        }
    }

    /**
     * Area skill: one type 68 unit on each visible monster-side unit other than the caster.
     * Clearing template bit 4 puts the effect on the non-monster side, so it hits monster-side
     * units.
     */
    private void castAreaSkill(Skill skill) {
        for (int i = 0; i < GameCanvas.shownUnits.size; i++) {
            Unit other;
            if (GameCanvas.isVisibleAt((other = (Unit) GameCanvas.shownUnits.get(i)).posX, other.posY) && other != this
                    && (other.template.typeFlags & 4) != 0) {
                Unit effect;
                (effect = GameCanvas.createUnit(68, 0, true, this, skill)).template.typeFlags &= ~4;
                effect.posX = other.posX;
                effect.depth = other.depth;
                effect.posY = other.posY;
            }
        }
    }

    /**
     * Summon: a type 10 unit that follows its target. It shares the caster's stats array, so its
     * hits use the caster's attack, and it takes the caster's side bit.
     */
    private void castSummonSkill(Skill skill) {
        Unit summon;
        (summon = GameCanvas.createUnit(10, 0, true, this, skill)).statusFlags = hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        summon.setFlag(1, hasFlag(1));
        summon.state = 0;
        summon.noAi = false;
        summon.setFlag(1, false);
        summon.stats = stats;
        summon.template.typeFlags = summon.template.typeFlags & ~4 | template.typeFlags & 4;
        spawnSkillEffects(this, summon, skill);
    }

    /**
     * The placed unit is created on the non-monster side by clearing bit 4.
     */
    private void castPlaceSkill(Skill skill) {
        GameCanvas.createUnit(67, 1, true, this, skill).template.typeFlags &= ~4;
    }

    /**
     * Piece for type 67 effects. It shares the source's stats and carries the debuffs rolled for
     * the skill.
     */
    private Unit spawnFromSkill(Skill skill, Unit source) {
        Unit effect;
        (effect = GameCanvas.createUnit(67, 0, true, source, skill)).statusFlags = source.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        effect.setFlag(1, false);
        effect.state = 0;
        effect.noAi = false;
        effect.setFlag(1, false);
        effect.stats = source.stats;
        spawnSkillEffects(source, effect, skill);
        return effect;
    }

    /**
     * The trap unit is created on the non-monster side by clearing bit 4.
     */
    private void castTrapSkill(Skill skill) {
        GameCanvas.createUnit(36, 0, true, this, skill).template.typeFlags &= ~4;
    }

    private Unit summonFromSkill(Skill skill, Unit source) {
        Unit effect;
        (effect = GameCanvas.createUnit(36, 1, true, source, skill)).statusFlags = source.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        effect.setFlag(1, source.hasFlag(1));
        effect.state = 0;
        effect.noAi = false;
        effect.setFlag(1, false);
        effect.stats = source.stats;
        spawnSkillEffects(source, effect, skill);
        return effect;
    }

    /**
     * Four type 56 units, 60 pixels above, left of, below and right of the caster, each sharing
     * its stats.
     */
    private void castRingSkill(Skill skill) {
        Unit caster = this;
        int[][] offsets = {{0, -60}, {-60, 0}, {0, 60}, {60, 0}};
        for (int i = 0; i < 4; i++) {
            Unit effect;
            (effect = GameCanvas.createUnit(56, 0, true, caster, skill)).stats = caster.stats;
            effect.noAi = false;
            effect.posX = caster.posX + offsets[i][0];
            effect.depth = caster.depth + offsets[i][1];
            effect.posY = caster.depth + offsets[i][1];
            spawnSkillEffects(caster, effect, skill);
        }
    }

    /**
     * Rolls each debuff chance of the skill on its own and starts the ones that pass on the effect
     * unit. applyEffectsFrom later passes them to whatever the unit hits; slot 3 then halves the
     * victim's movement in moveAndCollide.
     */
    private static void spawnSkillEffects(Unit source, Unit effect, Skill skill) {
        if (GameCanvas.randomRange(0, 99) < skill.dizzyChance) {
            if (effect.effects == null) {
                effect.effects = new StatusEffect[8];
            }
            effect.effects[2] = new StatusEffect(2);
            effect.effects[2].start(source, false);
        }
        if (GameCanvas.randomRange(0, 99) < skill.slowChance) {
            if (effect.effects == null) {
                effect.effects = new StatusEffect[8];
            }
            effect.effects[3] = new StatusEffect(3);
            effect.effects[3].start(source, false);
        }
        if (GameCanvas.randomRange(0, 99) < skill.poisonChance) {
            if (effect.effects == null) {
                effect.effects = new StatusEffect[8];
            }
            effect.effects[4] = new StatusEffect(4);
            effect.effects[4].start(source, false);
        }
    }

    /**
     * Adds items and may equip them. Consumables stack in one entry per type, capped at 99. Other
     * items get one entry per unit, and a count of 0 is treated as 1.
     */
    private boolean addOrStack(int id, int count, boolean equip) {
        if (inventory == null) {
            inventory = new ObjectList();
        }
        if (inventory == null) {
            return false;
        }
        ItemInfo base;
        if ((base = GameCanvas.items[id]).isConsumable()) {
            int index;
            if ((index = findItemIndex(base)) == -1) {
                ItemInfo copy = base.copy();
                copy.stack += count;
                inventory.add(copy);
                if (equip) {
                    equipItem(copy, -1);
                }
            } else {
                ItemInfo owned = inventory.getItemInfo(index);
                owned.stack += count;
                if (equip) {
                    equipItem(owned, -1);
                }
                if (owned.stack > 99) {
                    owned.stack = 99;
                }
            }
        } else {
            if (count == 0) {
                count = 1;
            }
            for (int i = 0; i < count; i++) {
                ItemInfo copy = base.copy();
                inventory.add(copy);
                if (equip) {
                    equipItem(copy, -1);
                }
            }
        }
        return true;
    }

    /**
     * Same adding rules as addOrStack, without equipping.
     */
    public final boolean addItems(int id, int count) {
        if (inventory == null) {
            inventory = new ObjectList();
        }
        if (inventory == null) {
            return false;
        }
        ItemInfo base;
        if ((base = GameCanvas.items[id]).isConsumable()) {
            int index;
            if ((index = findItemIndex(base)) == -1) {
                ItemInfo copy = base.copy();
                copy.stack += count;
                inventory.add(copy);
            } else {
                ItemInfo owned = inventory.getItemInfo(index);
                owned.stack += count;
                if (owned.stack > 99) {
                    owned.stack = 99;
                }
            }
        } else {
            if (count == 0) {
                count = 1;
            }
            for (int i = 0; i < count; i++) {
                inventory.add(base.copy());
            }
        }
        return true;
    }

    /**
     * Category 1 items heal weight hp and durability mp, and are refused when there is nothing to
     * heal, for instance an hp-only potion at full hp. Equipment is equipped, and anything else is
     * used up one at a time.
     */
    public final boolean useItem(ItemInfo item) {
        if (item.category == 1) {
            if (item.stack <= 0) {
                return false;
            }
            int healsHp = item.weight > 0 ? 1 : 0;
            int healsMp = item.durability > 0 ? 1 : 0;
            if (healsHp != 0 && healsMp != 0 && stats[2] == stats[5] && stats[3] == stats[6]) {
                return false;
            }
            if (healsHp != 0 && healsMp == 0 && stats[2] == stats[5]) {
                return false;
            }
            if (healsMp != 0 && healsHp == 0 && stats[3] == stats[6]) {
                return false;
            }
            consumeItem(item, 1);
            healHp(item.weight);
            healMp(item.durability);
        } else if (item.isEquipment()) {
            equipItem(item, -1);
        } else {
            consumeItem(item, 1);
        }
        return true;
    }

    /**
     * The item must be in the inventory by type. Category 1 items take quick slot 0 when they heal
     * hp and slot 1 otherwise, marking the previous holder unequipped. Equipment goes into the
     * given slot, swapping out its holder, or into the first free slot, and stays unequipped when
     * all six are full.
     */
    public final void equipItem(ItemInfo item, int slot) {
        int index;
        if ((index = findItemIndex(item)) == -1) {
            System.out.println("!!!!!列表中相同对象不存在" + item.name);
            return;
        }
        if (item.category == 1) {
            if (item.weight != 0) {
                if (GameCanvas.quickSlots[0] != null) {
                    ((ItemInfo) GameCanvas.quickSlots[0]).equipped = false;
                }
                GameCanvas.quickSlots[0] = item;
            } else {
                if (GameCanvas.quickSlots[1] != null) {
                    ((ItemInfo) GameCanvas.quickSlots[1]).equipped = false;
                }
                GameCanvas.quickSlots[1] = item;
            }
        } else if (item.isEquipment()) {
            item.equipped = true;
            if (slot >= 0) {
                if (equipment[slot] != null) {
                    unequipItem(equipment[slot]);
                }
                equipment[slot] = item;
                recalcStats(stats[17], false);
                refreshEffects();
                return;
            }
            int free = -1;
            for (int i = 0; i < equipment.length; i++) {
                if (equipment[i] == null) {
                    free = i;
                    break;
                }
            }
            if (free != -1) {
                equipment[free] = item;
                System.out.println(free + " add+ " + item.name);
                recalcStats(stats[17], false);
                refreshEffects();
                return;
            }
            item.equipped = false;
            return;
        }
        item.equipped = true;
    }

    /**
     * Clears the item's slot and recomputes stats and effects. For the player, removing a costume
     * resets the skin, and removing other equipment while not in form 12 reverts to the form 12
     * sprite.
     */
    public final void unequipItem(ItemInfo item) {
        if (this == player) {
            for (int i = 0; i < equipment.length; i++) {
                if (equipment[i] == item) {
                    equipment[i] = null;
                    break;
                }
            }
            if (item.isEquipment()) {
                if (item.isCostume()) {
                    GameCanvas.releaseImage(GameCanvas.sprites[GameCanvas.playerType].indexTable[0]);
                    GameCanvas.costumeId = 0;
                    GameCanvas.applySkin(player.typeId);
                } else if (GameCanvas.playerType != 12) {
                    // revert to the default player sprite
                    GameCanvas.releaseSprite(GameCanvas.playerType);
                    GameCanvas.playerType = 12;
                    SpriteData data = GameCanvas.loadSpriteData(12);
                    player.typeId = 12;
                    GameCanvas.images[player.imageIds[1]] = null;
                    player.loadImageIds(12);
                    player.template = data;
                    System.gc();
                }
            }
        }
        item.equipped = false;
        recalcStats(stats[17], false);
        resetEffects();
        refreshEffects();
    }

    /**
     * Consumables lose count and leave the inventory at 0 or below; other items leave at once.
     * Either way the item is unequipped first.
     */
    public final void consumeItem(ItemInfo item, int count) {
        if (item.isConsumable()) {
            if (item.stack > 0) {
                item.stack -= count;
            }
            if (item.stack <= 0) {
                unequipItem(item);
                item.stack = 0;
                inventory.remove(item);
                item.equipped = false;
                return;
            }
        } else {
            unequipItem(item);
            item.equipped = false;
            inventory.remove(item);
        }
    }

    /**
     * Uses up count from the first inventory entry of that item type.
     */
    public final void removeItemCount(int id, int count) {
        int index;
        if ((index = findItemIndex(GameCanvas.items[id])) > -1) {
            consumeItem(inventory.getItemInfo(index), count);
        }
    }

    /**
     * Null when the inventory is missing or empty.
     */
    public final ItemInfo[] getItems() {
        if (inventory != null && inventory.size != 0) {
            ItemInfo[] result = new ItemInfo[inventory.size];
            for (int i = 0; i < result.length; i++) {
                result[i] = inventory.getItemInfo(i);
            }
            return result;
        }
        return null;
    }

    private int findItemIndex(ItemInfo item) {
        for (int i = 0; i < inventory.size; i++) {
            if (item.typeId == inventory.getItemInfo(i).typeId) {
                return i;
            }
        }
        return -1;
    }

    public final int findItemSlot(int id) {
        for (int i = 0; i < inventory.size; i++) {
            if (id == inventory.getItemInfo(i).typeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Falls back to the shared item definition when the list has no entry of that id.
     */
    public static ItemInfo findItemById(ObjectList list, int id) {
        int size = list.size;
        for (int i = 0; i < size; i++) {
            ItemInfo item = list.getItemInfo(i);
            if (id == item.typeId) {
                return item;
            }
        }
        return GameCanvas.items[id];
    }

    /**
     * Sums equipment values into 15 slots. Slots 0 to 8, 10 and 11 add up, while 9 and 12 to 14
     * keep the best single item.
     */
    public final short[] sumEquipStats() {
        short[] sum = new short[15];
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                sum[0] += equipment[i].strength;
                sum[1] += equipment[i].price;
                sum[2] += equipment[i].weight;
                sum[3] += equipment[i].durability;
                sum[4] += equipment[i].duration;
                sum[5] += equipment[i].cooldown;
                sum[6] += equipment[i].requiredLevel;
                sum[7] += equipment[i].stats[0];
                sum[8] += equipment[i].stats[1];
                sum[9] = (short) Math.max(sum[9], equipment[i].stats[2]);
                sum[10] += equipment[i].stats[3];
                sum[11] += equipment[i].stats[4];
                sum[12] = (short) Math.max(sum[12], equipment[i].stats[5]);
                sum[13] = (short) Math.max(sum[13], equipment[i].stats[6]);
                sum[14] = (short) Math.max(sum[14], equipment[i].stats[7]);
            }
        }
        return sum;
    }

    /**
     * True when every required id in item.data is found in the list.
     */
    private static boolean hasAllRequirements(ObjectList list, ItemInfo item) {
        int matched = 0;
        for (int i = 0; i < item.data.length; i++) {
            for (int j = 0; j < list.size; j++) {
                if (item.data[i] == list.getItemInfo(j).typeId) {
                    matched++;
                    break;
                }
            }
        }
        if (matched == item.data.length) {
            return true;
        }
        return false;
    }

    /**
     * Removes one of each ingredient and adds the crafted item.
     */
    public final boolean craftItem(ItemInfo item) {
        if (hasAllRequirements(inventory, item)) {
            for (int i = 0; i < item.data.length; i++) {
                removeItemCount(item.data[i], 1);
            }
            addOrStack(item.typeId, 1, false);
            return true;
        }
        return false;
    }

    /**
     * Recipe pairs are item id and count, and a count of 0 or less removes one.
     */
    public final boolean craftSkill(Skill skill) {
        if (hasSkillRequirements(inventory, skill)) {
            for (int i = 0; i < skill.recipe.length / 2; i++) {
                byte needed = skill.recipe[i * 2 + 1];
                removeItemCount(skill.recipe[i * 2], needed <= 0 ? 1 : needed);
            }
            learnSkill(skill);
            return true;
        }
        return false;
    }

    /**
     * Each recipe pair needs an entry of that id whose matching count reaches the required amount.
     */
    private static boolean hasSkillRequirements(ObjectList list, Skill skill) {
        int matched = 0;
        for (int i = 0; i < skill.recipe.length / 2; i++) {
            for (int j = 0; j < list.size; j++) {
                int owned = ItemInfo.countMatching(list, list.getItemInfo(j));
                if (skill.recipe[i * 2] == list.getItemInfo(j).typeId && owned >= skill.recipe[i * 2 + 1]) {
                    matched++;
                    break;
                }
            }
        }
        if (matched == skill.recipe.length / 2) {
            return true;
        }
        if (matched == 3) {
            return true;
        }
        return false;
    }
}
