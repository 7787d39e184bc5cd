/*
 * Runs the game on one canvas. A thread calls step about every 40 ms: step turns key events into
 * pressed and released bits for that tick, advances the world while a stage runs, then updates the
 * dialog that was on top before the world ticked. Dialogs sit on a stack in layers, and showing
 * one clears running, so the world waits until something sets it again. A state asked for with
 * enterState is applied only at the end of a tick. Data, stage, sprite and image files are read
 * into static tables that Unit and the dialogs share, and saves go to one record store per slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen, loop and engine: input, stages, units, camera, HUD, dialogs, quests and saves.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Tiles pick their colour by the low three bits of the tile byte, so any value falls inside
     * these eight entries.
     */
    private static final int[] PALETTE = {4880954, 10127968, 5921370, 2968698, 7031338, 3824170, 12632256, 2105376};

    private static GameCanvas instance;

    public XConnection midlet;

    public boolean running;

    public boolean paused;

    public boolean dialogOpen;

    /**
     * The dialog stack holds up to eight entries; layers[layerCount - 1] is the top, the one that
     * gets updates.
     */
    public Dialog[] layers = new Dialog[8];

    public int layerCount;

    // The state: 0 the title, 10 a stage, 21 a wave fight.
    private int gameState;

    /**
     * -1 means no change is queued; enterState sets it and the end of step applies it.
     */
    private int pendingState = -1;

    private Object[] pendingArgs;

    /**
     * Counts down once per unpaused step; paint draws two black bands of fadeTimer * 12 pixels, so
     * 10 covers the full 240 pixel height.
     */
    private int fadeTimer;

    /**
     * Ticks since the player's death locked input; reset when the title is shown again.
     */
    private int deathTimer;

    /**
     * Ticks of the battle start's camera hold; past 40 the hold ends in endBattleStart.
     */
    private static int battleTimer;

    /**
     * Updated at once by key events, so it tells whether a key is down right now.
     */
    private static int keysHeld;

    /**
     * What step copied from pendingPressed, so a press is seen for exactly one tick.
     */
    private static int keysPressed;

    private static int keysReleased;

    /**
     * Bits gathered by key events between ticks; step moves them into keysPressed and keysReleased
     * and clears them.
     */
    private static int pendingPressed;

    private static int pendingReleased;

    // Walk keys let go while the player could not see it; the walk ends when it can.
    private static int lateReleases;

    /**
     * One generator shared by all randomRange calls.
     */
    private static final Random random = new Random();

    private static Font font;

    /**
     * The font's height, used as the line height by the dialogs and the list painter.
     */
    public static int glyphSize;

    /**
     * The width of one fixed wide character of the font.
     */
    public static int spaceWidth;

    /**
     * The single HUD message; a new addMessage replaces it, and paintHud draws it while
     * messageTimer is above zero.
     */
    private static String message;

    private static int messageColour;

    private static int messageTimer;

    /**
     * Indexed by unit type and filled lazily by loadSpriteData; releaseSprite clears an entry.
     */
    public static SpriteData[] sprites = new SpriteData[256];

    public static Image[] images = new Image[256];

    /**
     * How many loaded sprites use each image id; releaseImage drops the image when it reaches
     * zero.
     */
    public static int[] imageRefs = new int[256];

    /**
     * A unit's id is its index. Ids below stageUnitCount come from the stage file; higher ones are
     * made by createUnit and may be reused.
     */
    public static Unit[] actorArray = new Unit[512];

    /**
     * One past the highest id in use; tickWorld lowers it as trailing created units go.
     */
    public static int unitCount;

    public static int stageUnitCount;

    public static ObjectList shownUnits = new ObjectList();

    public static ObjectList bosses = new ObjectList();

    /**
     * Four shorts per stage unit, sized when a stage loads.
     */
    public static short[] unitBoxes = new short[0];

    /**
     * Kept in step with scripts: entry i of each list belongs to the same registration, and a
     * unit's motionIndex indexes scripts.
     */
    public static ObjectList scriptOwners = new ObjectList();

    public static ObjectList scripts = new ObjectList();

    public static int scriptCount;

    /**
     * Each group is a list of unit ids; groupSizes holds the lengths.
     */
    public static short[][] groups = new short[0][];

    public static int[] groupSizes = new int[0];

    public static int groupCount;

    /**
     * The group last brought in by showGroup; -1 means none, which makes waveCleared true.
     */
    private static int waveGroup = -1;

    /**
     * Index into choices that gets 1 when the wave fight is won.
     */
    private static int waveSlot;

    /**
     * While set, the camera stops following cameraTarget.
     */
    private static boolean waveHold;

    /**
     * While set, units other than the player whose template has typeFlags bit 4 only animate and
     * do not act.
     */
    private static boolean frozenAll;

    public static boolean hasSmallTiles;

    public static int mapPixelWidth;

    private static int mapPixelHeight;

    private static int mapCols;

    private static int mapRows;

    /**
     * Three layers, each mapCols * mapRows bytes in row order; null until the first stage loads,
     * and tileAt and paint check for that.
     */
    private static byte[][] tiles;

    /**
     * Entry points as x, y pairs; entryIndex selects one pair.
     */
    private static short[] entries = new short[0];

    /**
     * Top-left corner of the view in map pixels, eased towards cameraDestX and cameraDestY by
     * updateCamera.
     */
    private static int cameraX;

    private static int cameraY;

    private static int cameraDestX;

    private static int cameraDestY;

    /**
     * Divisor of the remaining distance per tick; both axes share it, so the last scroll call sets
     * it for both.
     */
    private static int cameraSpeed = 4;

    public static Unit cameraTarget;

    public static int bandTop;

    public static int bandBottom;

    /**
     * Horizontal span of the view, always 320 wide, refreshed by updateCamera.
     */
    public static int viewLeft;

    public static int viewRight = 320;

    /**
     * Shake offsets, re-rolled every tick while shakeTimer runs and subtracted from the camera
     * when the map is drawn.
     */
    public static int shakeX;

    public static int shakeY;

    public static int effectParam;

    private static int shakeTimer;

    private static int shakeStrength;

    private static int shakeMode;

    public static boolean flashOn;

    /**
     * Not reset when the flash ends, so starting a flash needs it set low again, or the flash
     * stops after one tick.
     */
    public static int flashTimer;

    /**
     * flashTimer modulo 2; paint whitens the screen on ticks where it is 0, giving a blink.
     */
    public static int flashStep;

    public static int experience;

    public static int experienceNeeded;

    public static int gold;

    public static int skillPoints;

    public static int playTime;

    /**
     * Indexed by a quest's slot; startQuest zeroes an entry and refreshQuest compares it with the
     * quest's maxStack.
     */
    public static int[] killCounts = new int[256];

    public static int comboCount;

    /**
     * Ticks since the combo last grew; past 40, tickWorld zeroes comboCount.
     */
    public static int comboIdleTimer;

    public static int bestCombo;

    public static Unit enableGame;

    public static int calmTimer;

    public static boolean inCombat;

    public static int difficulty;

    /**
     * Loaded from data.bin by loadData; item, skill and quest indexes elsewhere point into these.
     */
    public static ItemInfo[] items = new ItemInfo[0];

    public static String[] texts = new String[0];

    public static Skill[] skillDefs = new Skill[0];

    public static Pair[] drops = new Pair[0];

    public static ItemTemplate[] questTable = new ItemTemplate[0];

    /**
     * Six HUD slots. Slots 0 and 1 hold potions kept up by refreshQuickSlots, and loadGame puts
     * each skill at its type plus 2.
     */
    public static Object[] quickSlots = new Object[6];

    /**
     * Values set by dialogs and waves, such as a ChoiceDialog's picked index or 1 for a won wave,
     * and written whole into saves.
     */
    public static short[] choices = new short[128];

    public static String playerName = "";

    /**
     * 12 is one of the two types that isPlayerType accepts.
     */
    public static int playerType = 12;

    public static int costumeId;

    /**
     * Filled only by loadGame here, with the saved player's stats, items, equipment and skills.
     */
    public static int[] playerStats;

    public static ObjectList playerInventory;

    public static ItemInfo[] playerEquipment;

    public static ObjectList playerSkills;

    /**
     * -1 means no set position, which lets loadStage take the entry point instead.
     */
    public static int entryX = -1;

    public static int entryY = -1;

    public static byte entryDirection;

    public static boolean hasLoadedSave;

    public static boolean isResetting;

    public static boolean dialogOpen2;

    public static boolean isCameraLocked;

    public static Unit focusActor;

    public static int focusIndex;

    public static boolean isInputLocked;

    public static boolean fadedOut;

    public static boolean drawProgressBar;

    public static boolean hudHidden;

    public static boolean isSoundOn = true;

    public static int stageCount;

    public static int currentStage;

    public static int entryIndex;

    public static int stageEntry;

    /**
     * -1 while no stage is loaded.
     */
    public static int loadedStage = -1;

    /**
     * The loop thread starts last, after the font, the data tables and the title dialog exist, so
     * the first step finds them ready.
     */
    public GameCanvas(XConnection midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphSize = font.getHeight();
        spaceWidth = font.charWidth('\u4e2d');
        loadData();
        showTitle();
        new Thread(this).start();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Waits at most 500 * 20 ms, about ten seconds, for the MIDlet to publish this canvas; then it
     * loops until XConnection.canvas names another canvas.
     */
    public void run() {
        // The MIDlet sets XConnection.canvas once this constructor returns; exitGame clears it.
        for (int wait = 0; XConnection.canvas != this && wait < 500; wait++) {
            sleep(20);
        }
        while (XConnection.canvas == this) {
            long start = System.currentTimeMillis();
            step();
            // Leaves before painting once the game has exited during the step.
            if (XConnection.canvas != this) {
                return;
            }
            repaint();
            serviceRepaints();
            // Sleeps the rest of a 40 ms tick, about 25 ticks a second; a slow tick still sleeps
            // the 1 ms floor in sleep.
            sleep(40 - (System.currentTimeMillis() - start));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis > 1 ? millis : 1);
        } catch (InterruptedException e) {
        }
    }

    /**
     * One tick: input, then the world when it runs, then the dialog that was on top before it.
     */
    public final synchronized void step() {
        // free is true only while the world runs unpaused past the title and the player exists, is
        // not waiting and lacks flag 8.
        Unit player = Unit.player;
        boolean free = running && !paused && gameState != 0 && player != null && !player.hasFlag(8) && !player.waiting;
        keysPressed = pendingPressed;
        // Releases of the four direction bits (mask 15) while not free are held in lateReleases
        // and delivered on the first free tick. For example, LEFT let go during a dialog sets bit
        // 1, and the next free tick reports it as released.
        keysReleased = pendingReleased | (free ? lateReleases : 0);
        lateReleases = free ? 0 : lateReleases | pendingReleased & 15;
        pendingPressed = 0;
        pendingReleased = 0;
        // While paused only FIRE is read, to unpause; nothing else advances, and that press is
        // used up by the unpause.
        if (paused) {
            if (isKeyPressed(16)) {
                setPaused(false);
            }
            return;
        }
        // Taken before the world ticks, so a dialog opened during tickWorld does not also get this
        // tick's input.
        Dialog top = currentDialog();
        if (fadeTimer > 0) {
            fadeTimer--;
        }
        if (running && gameState != 0) {
            tickWorld();
        }
        if (top != null && top == currentDialog()) {
            top.onUpdate();
        }
        // Applied after everything else, so a stage load never replaces units while they are being
        // updated.
        if (pendingState != -1) {
            int state = pendingState;
            pendingState = -1;
            changeState(state, pendingArgs);
        }
    }

    private void tickWorld() {
        // Counts only ticks in which the world runs, so play time excludes dialogs and pauses.
        playTime++;
        // While input is locked nothing else in the world moves; the 41st tick shows the title.
        if (isInputLocked) {
            // The player's death: the run ends after a pause.
            if (++deathTimer > 40) {
                isInputLocked = false;
                deathTimer = 0;
                showTitle();
            }
            return;
        }
        // The hold lasts 41 ticks from the battle start.
        if (isCameraLocked && ++battleTimer > 40) {
            endBattleStart();
        }
        for (int i = 0; i < unitCount; i++) {
            Unit unit = actorArray[i];
            // Null slots and units with flag 64 are skipped entirely.
            if (unit == null || unit.hasFlag(64)) {
                continue;
            }
            if (frozenAll && unit != Unit.player && (unit.template.typeFlags & 4) != 0) {
                unit.updateAnimation();
            } else {
                unit.updateActor();
            }
            // A script runs only for a unit that has one and still lacks flag 64 after its update;
            // a walking unit that has flag 8 or is waiting skips it.
            if (unit.motionIndex >= 0 && !unit.hasFlag(64) && !(unit.walking && (unit.hasFlag(8) || unit.waiting))) {
                unit.updateScript();
            }
        }
        // Re-aims the camera at the target every tick; a locked camera or a wave hold keeps the
        // destination a script set.
        if (cameraTarget != null && !isCameraLocked && !waveHold) {
            scrollCameraX(cameraTarget.posX, 0, 0, false);
            scrollCameraY(cameraTarget.posY, 0, 0, false);
        }
        // Runs even with no target, so a scroll a script set keeps easing in, and the clamp to the
        // map still holds.
        updateCamera();
        if (shakeTimer > 0) {
            shakeTimer--;
            // Mode 1 shakes only vertically; other modes shake both ways within plus or minus the
            // strength.
            shakeX = shakeMode == 1 ? 0 : randomRange(-shakeStrength, shakeStrength);
            shakeY = randomRange(-shakeStrength, shakeStrength);
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        if (flashOn) {
            flashStep = ++flashTimer % 2;
            if (flashTimer > 6) {
                flashOn = false;
            }
        }
        // The combo ends after a pause without hits.
        if (++comboIdleTimer > 40) {
            comboCount = 0;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        for (int i = 0; i < questTable.length; i++) {
            refreshQuest(questTable[i]);
        }
        // Reads Unit.player's inventory, so the world needs a player whenever it runs.
        refreshQuickSlots();
        // A won wave writes 1 to its choices slot, releases the camera and goes back to plain
        // stage play.
        if (gameState == 21 && waveCleared()) {
            choices[waveSlot] = 1;
            waveHold = false;
            gameState = 10;
        }
        // Key bit 32, from key code -6, opens the status screen only with no dialog up and the
        // player idle.
        if (isKeyPressed(32) && currentDialog() == null && Unit.player != null && !Unit.player.waiting && !Unit.player.isBusy()) {
            showStatusScreen(this);
        }
        // Units created last and already gone give their ids back.
        while (unitCount > stageUnitCount && actorArray[unitCount - 1].hasFlag(64) && !actorArray[unitCount - 1].motionActive) {
            actorArray[--unitCount] = null;
        }
    }

    private static boolean waveCleared() {
        // With no wave group the loop never runs and the result is true, and an empty group is
        // also cleared at once.
        for (int i = 0; waveGroup >= 0 && i < groupSizes[waveGroup]; i++) {
            if (!actorArray[groups[waveGroup][i]].hasFlag(4)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The battle start's hold is over: the camera goes back to the player and the script that
     * started it goes on.
     */
    private static void endBattleStart() {
        isCameraLocked = false;
        battleTimer = 0;
        cameraTarget = Unit.player;
        // Each unit whose script is waiting on a row whose first value is 35 moves on to its next
        // row.
        for (int i = 0; i < unitCount; i++) {
            Unit unit = actorArray[i];
            if (unit != null && unit.motionActive && unit.motionWaiting
                    && ((short[][]) scripts.get(unit.motionIndex))[unit.motionFrame][0] == 35) {
                unit.advanceMotion();
            }
        }
    }

    /**
     * A potion slot whose item was used up takes another of the same kind, or empties; an empty
     * slot takes an owned potion of its kind (one that heals HP for slot 0).
     */
    private static void refreshQuickSlots() {
        ObjectList owned = Unit.player.inventory;
        // Only slots 0 and 1 are kept up here; the other four slots are left alone.
        for (int slot = 0; slot < 2; slot++) {
            ItemInfo item = (ItemInfo) quickSlots[slot];
            // Ownership is by identity; a slot whose object is no longer in the inventory takes
            // the first owned item with the same typeId, or is left empty.
            if (item != null && owned.indexOf(item) == -1) {
                quickSlots[slot] = null;
                for (int i = 0; i < owned.size; i++) {
                    if (owned.getItemInfo(i).typeId == item.typeId) {
                        quickSlots[slot] = owned.getItemInfo(i);
                        break;
                    }
                }
            }
            for (int i = 0; quickSlots[slot] == null && i < owned.size; i++) {
                ItemInfo potion = owned.getItemInfo(i);
                // A category 1 item goes to slot 0 when its weight is nonzero and to slot 1 when
                // its weight is zero; equipItem is called for each match until the slot is no
                // longer null.
                if (potion.category == 1 && (potion.weight != 0) == (slot == 0)) {
                    Unit.player.equipItem(potion, -1);
                }
            }
        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The platform calls this when the canvas leaves the screen, so the game comes back paused.
     */
    public void hideNotify() {
        setPaused(true);
    }

    /**
     * One step of the top dialog, for a script that pressed a key for it.
     */
    public final void update() {
        // Skips the world and input copying, so a press made with pressKey reaches the top dialog
        // at once.
        Dialog top = currentDialog();
        if (top != null) {
            top.onUpdate();
        }
    }

    /**
     * Synchronized with step, so no bit is lost between step copying the pending bits and clearing
     * them.
     */
    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        pendingPressed |= bit;
        // A new press of a key cancels a release of it still held back.
        lateReleases &= ~bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld &= ~bit;
        pendingReleased |= bit;
    }

    /**
     * Number, star and pound keys, plus the codes -6 and -7, get fixed bits from 128 up; other
     * keys go through getGameAction to the direction and fire bits 1 to 16. An unmapped key gives
     * 0 and changes nothing.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 256;
            case KEY_NUM7:
                return 512;
            case KEY_NUM9:
                return 1024;
            case KEY_NUM0:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            case -6:
                return 32;
            case -7:
                return 64;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a key, which is treated as no key.
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    public static boolean isKeyDown(int bit) {
        return (keysHeld & bit) != 0;
    }

    public static boolean isKeyPressed(int bit) {
        return (keysPressed & bit) != 0;
    }

    public static boolean wasKeyReleased(int bit) {
        return (keysReleased & bit) != 0;
    }

    /**
     * Written straight into this tick's pressed bits; the next step replaces them with the pending
     * bits.
     */
    public static void pressKey(int bit) {
        keysPressed |= bit;
    }

    /**
     * lateReleases is left as it is.
     */
    public static void resetInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Both ends are included: (-3, 3) calls nextInt(7) and yields -3 to 3.
        return min + random.nextInt(max - min + 1);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // Anchor 0 becomes 20, which is TOP | LEFT in MIDP Graphics.
        g.drawString(s, x, y, anchor == 0 ? 20 : anchor);
    }

    public static int measureText(String s) {
        return font.stringWidth(s);
    }

    /**
     * Draws each character of text from an image strip of glyphs laid out in the order of chars.
     */
    public static void drawNumberString(Graphics g, Image strip, String text, String chars, int x, int y, int glyphW, int glyphH,
            int anchor, int spacing, int row) {
        // The string's width counts the spacing between glyphs but not after the last: 3 glyphs 8
        // wide with spacing 1 give 26. A character missing from chars draws nothing but still
        // takes its space.
        int offset = computeAlign(anchor, 0, text.length() * (glyphW + spacing) - spacing, glyphH);
        x -= offset >> 16;
        y -= offset & 0xffff;
        for (int i = 0; i < text.length(); i++) {
            int index = chars.indexOf(text.charAt(i));
            if (index >= 0) {
                g.drawRegion(strip, index * glyphW, row * glyphH, glyphW, glyphH, 0, x + i * (glyphW + spacing), y, 20);
            }
        }
    }

    /**
     * The offset an anchor puts on a box of width by height, packed as x << 16 | y.
     */
    public static int computeAlign(int anchor, int originX, int width, int height) {
        // Uses the MIDP anchor bits: HCENTER (1) and RIGHT (8) set dx, VCENTER (2) and BOTTOM (32)
        // set dy. For example HCENTER | BOTTOM with 26 by 10 gives dx 13, dy 10, packed as 13 <<
        // 16 | 10.
        int dx = (anchor & 1) != 0 ? width / 2 : (anchor & 8) != 0 ? width : 0;
        int dy = (anchor & 2) != 0 ? height / 2 : (anchor & 32) != 0 ? height : 0;
        return (originX + dx) << 16 | dy & 0xffff;
    }

    public static void addMessage(String text, int colour) {
        message = text;
        messageColour = colour;
        // The message stays for 50 ticks of running world.
        messageTimer = 50;
    }

    private static DataInputStream open(String name) {
        InputStream in = instance.getClass().getResourceAsStream(name);
        if (in == null) {
            // A missing resource stops with its name rather than a null stream.
            throw new RuntimeException("missing " + name);
        }
        return new DataInputStream(in);
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            throw new RuntimeException("missing " + name);
        }
    }

    public static void setCurrentType(int type) {
    }

    /**
     * Loads a unit type's sprite once, and any of its images not held yet.
     */
    public static SpriteData loadSpriteData(int type) {
        // The sprite file is read once per type, and only then are its images' reference counts
        // raised. Images released since are loaded again while the sprite stays cached.
        setCurrentType(type);
        SpriteData data = sprites[type];
        if (data == null) {
            data = new SpriteData();
            try {
                data.load(open("/sprite" + type + ".bin"));
            } catch (Exception e) {
                throw new RuntimeException("sprite " + type);
            }
            sprites[type] = data;
            for (int i = 0; i < data.indexTable.length; i++) {
                imageRefs[data.indexTable[i]]++;
            }
        }
        for (int i = 0; i < data.indexTable.length; i++) {
            if (images[data.indexTable[i]] == null) {
                images[data.indexTable[i]] = loadImage("/image" + data.indexTable[i] + ".png");
            }
        }
        return data;
    }

    public static void releaseImage(int id) {
        // Clamped at zero, so an extra release does not leave a negative count.
        if (--imageRefs[id] <= 0) {
            imageRefs[id] = 0;
            images[id] = null;
        }
    }

    public static void releaseSprite(int type) {
        sprites[type] = null;
    }

    /**
     * Reloads a type's images: its first one from the worn costume when there is one.
     */
    public static void applySkin(int type) {
        // Unlike loadSpriteData, every image of the type is loaded again, so a new costume
        // replaces the one in memory at once.
        SpriteData data = loadSpriteData(type);
        for (int i = 0; i < data.indexTable.length; i++) {
            int id = data.indexTable[i];
            images[id] = loadImage(i == 0 && costumeId != 0 ? "/costume" + costumeId + ".png" : "/image" + id + ".png");
            // An image first held only through here gets a count of 1, so one releaseImage frees
            // it.
            if (imageRefs[id] == 0) {
                imageRefs[id] = 1;
            }
        }
    }

    /**
     * Reads the text, item, skill, drop and quest tables.
     */
    private static void loadData() {
        // Fields are read in exactly the order data.bin stores them; any change to the file layout
        // must change this order too.
        try {
            DataInputStream in = open("/data.bin");
            stageCount = in.readShort();
            texts = new String[in.readShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            items = new ItemInfo[in.readShort()];
            for (int i = 0; i < items.length; i++) {
                ItemInfo item = new ItemInfo();
                item.typeId = (byte) i;
                item.name = in.readUTF();
                item.description = in.readUTF();
                item.category = in.readByte();
                item.subtype = in.readByte();
                item.strength = in.readShort();
                item.price = in.readShort();
                item.weight = in.readShort();
                item.durability = in.readShort();
                item.duration = in.readShort();
                item.cooldown = in.readShort();
                item.requiredLevel = in.readShort();
                for (int j = 0; j < 8; j++) {
                    item.stats[j] = in.readShort();
                }
                item.quantity = in.readInt();
                item.stack = in.readByte();
                item.data = new byte[in.readByte()];
                in.readFully(item.data);
                items[i] = item;
            }
            skillDefs = new Skill[in.readShort()];
            for (int i = 0; i < skillDefs.length; i++) {
                Skill skill = new Skill();
                skill.name = in.readUTF();
                skill.description = in.readUTF();
                skill.type = in.readByte();
                skill.element = in.readByte();
                skill.manaCost = in.readShort();
                skill.hitInterval = in.readShort();
                skill.cooldown = in.readShort();
                skill.shakeStrength = in.readByte();
                skill.targetType = in.readByte();
                skill.shakeFrame = in.readByte();
                skill.dizzyChance = in.readByte();
                skill.slowChance = in.readByte();
                skill.poisonChance = in.readByte();
                skill.soundId = in.readByte();
                skill.recipe = new byte[in.readByte()];
                in.readFully(skill.recipe);
                skillDefs[i] = skill;
            }
            drops = new Pair[in.readShort()];
            for (int i = 0; i < drops.length; i++) {
                // A drop reads its count, then the number of values, then the values.
                drops[i] = new Pair();
                drops[i].count = in.readShort();
                drops[i].values = readShorts(in, in.readShort());
            }
            questTable = new ItemTemplate[in.readShort()];
            for (int i = 0; i < questTable.length; i++) {
                ItemTemplate quest = new ItemTemplate();
                quest.name = in.readUTF();
                quest.description = in.readUTF();
                quest.slot = in.readByte();
                quest.maxStack = in.readByte();
                quest.iconId = in.readShort();
                // The quest's starting unlock state, which clearQuests restores.
                quest.enabled = in.readBoolean();
                questTable[i] = quest;
            }
        } catch (Exception e) {
            throw new RuntimeException("data " + e);
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static int nextUnitId() {
        // New ids are handed out while the array has room; after that the first id from
        // stageUnitCount up whose unit has flag 64 and no active script is reused, and with none
        // free it throws.
        if (unitCount < actorArray.length) {
            return unitCount++;
        }
        for (int i = stageUnitCount; i < actorArray.length; i++) {
            if (actorArray[i].hasFlag(64) && !actorArray[i].motionActive) {
                return i;
            }
        }
        throw new RuntimeException("units");
    }

    /**
     * A new unit at its source's place; with add it comes into play at once, otherwise when the
     * caller calls onSpawn.
     */
    public static Unit createUnit(int type, int action, boolean add, Unit source, Skill skill) {
        int id = nextUnitId();
        Unit unit = new Unit().spawn(id, type, action, 0);
        actorArray[id] = unit;
        // The source is kept as target, which is how updateQuestSign later finds the signs over a
        // unit.
        unit.target = source;
        unit.spell = skill;
        if (source != null) {
            unit.copyFrom(source);
        }
        // Runs after copyFrom, so the new unit starts from the source's state.
        unit.initialize();
        // A script found under a reused id was made for the unit that had the id before.
        unit.motionIndex = -1;
        if (add) {
            unit.onSpawn();
        }
        return unit;
    }

    public static Unit getUnitById(int id) {
        return actorArray[id];
    }

    /**
     * Hidden and removed units leave the active list; shown ones join it.
     */
    public static void refreshUnit(Unit unit) {
        // Flags 16 and 64 keep a unit out of the list, and a unit already in it is not added
        // twice.
        if (unit.hasFlag(16) || unit.hasFlag(64)) {
            shownUnits.remove(unit);
        } else if (shownUnits.indexOf(unit) == -1) {
            shownUnits.add(unit);
        }
    }

    public static boolean isPlayerType(int type) {
        return type == 12 || type == 13;
    }

    public static void registerScript(short spawnId, short[][] script) {
        // Scripts are indexed in the order they register, and scriptCount follows the list size.
        scriptOwners.add(new Short(spawnId));
        scripts.add(script);
        scriptCount++;
    }

    public static void putSlot(int index, Object value) {
        quickSlots[index] = value;
    }

    public static void addMoney(int amount) {
        gold += amount;
    }

    /**
     * Brings a unit group into play; -1 (the quest offer's groups when it names none) does nothing.
     */
    public static void showGroup(int group) {
        if (group < 0) {
            return;
        }
        // Becomes the group waveCleared checks, even when no wave fight is running.
        waveGroup = group;
        for (int i = 0; i < groupSizes[group]; i++) {
            Unit unit = actorArray[groups[group][i]];
            unit.dead = false;
            // Clears flag bits 4, 8, 16 and 64 together (92) on each unit of the group.
            unit.setFlag(92, false);
        }
    }

    public static void tickActors(boolean on) {
        // false freezes the units frozenAll covers; true lets them act again.
        frozenAll = !on;
    }

    public static void freezeActors() {
        tickActors(false);
    }

    public static void thawActors() {
        tickActors(true);
    }

    /**
     * Raises (flag set) or lowers a unit's base stats.
     */
    public static void applyStatChange(int id, int value, boolean flag) {
        actorArray[id].boostStats(flag ? value : -value);
    }

    public static int tileAt(int x, int y, int layer, boolean smallTiles, boolean raw) {
        // The tile size comes from the argument, not from hasSmallTiles, so callers pass the
        // stage's setting.
        int size = smallTiles ? 8 : 16;
        // Off the map or before any stage, the answer is -1. With 16-pixel tiles, x 40 and y 20
        // read column 2, row 1.
        if (tiles == null || x < 0 || y < 0 || x / size >= mapCols || y / size >= mapRows) {
            return -1;
        }
        int value = tiles[layer][y / size * mapCols + x / size];
        // Unless raw is set, layer 2 reads -1 for any nonzero tile and 0 for an empty one.
        if (layer == 2 && !raw) {
            return value != 0 ? -1 : 0;
        }
        return value;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static void scrollCameraX(int pos, int offset, int speed, boolean now) {
        // Subtracting 160 puts the point at the horizontal centre of the 320 pixel view; a speed
        // of zero or less means 4.
        cameraDestX = pos + offset - 160;
        cameraSpeed = speed > 0 ? speed : 4;
        if (now) {
            cameraX = cameraDestX;
        }
    }

    public static void scrollCameraY(int pos, int offset, int speed, boolean now) {
        // Subtracting 150 puts the point 150 pixels down the 240 pixel view, below the middle.
        cameraDestY = pos + offset - 150;
        cameraSpeed = speed > 0 ? speed : 4;
        if (now) {
            cameraY = cameraDestY;
        }
    }

    /**
     * Eases the camera towards its destination and keeps it on the map.
     */
    public static void updateCamera() {
        // Each tick moves a speed-th of the gap plus one pixel towards the destination, so the
        // camera always arrives. From 0 to 100 at speed 4 it goes to 26, then 45.
        cameraX += (cameraDestX - cameraX) / cameraSpeed + (cameraDestX > cameraX ? 1 : cameraDestX < cameraX ? -1 : 0);
        cameraY += (cameraDestY - cameraY) / cameraSpeed + (cameraDestY > cameraY ? 1 : cameraDestY < cameraY ? -1 : 0);
        // Kept inside the map; a map narrower than the view clamps to 0.
        cameraX = Math.max(0, Math.min(cameraX, mapPixelWidth - 320));
        cameraY = Math.max(0, Math.min(cameraY, mapPixelHeight - 240));
        viewLeft = cameraX;
        viewRight = cameraX + 320;
    }

    /**
     * Uses the camera without shake offsets.
     */
    public static boolean isVisibleAt(int x, int y) {
        return x >= cameraX && x < cameraX + 320 && y >= cameraY && y < cameraY + 240;
    }

    public static void startShake(int strength, int mode) {
        // A shake lasts 8 ticks; a new one restarts the count.
        shakeTimer = 8;
        shakeStrength = strength;
        shakeMode = mode;
    }

    public final void enterState(int state, int transition, Object[] args) {
        pendingState = state;
        pendingArgs = args;
        // Transition 7 adds the ten-tick band fade; any other value changes state with no fade.
        if (transition == 7) {
            fadeTimer = 10;
        }
    }

    /**
     * State 10 reloads currentStage; state 21 needs args holding an Integer choices slot and a
     * Boolean camera hold; state 4 shows the title. Other states do nothing.
     */
    private void changeState(int state, Object[] args) {
        if (state == 10) {
            loadStage(currentStage);
            gameState = 10;
        } else if (state == 21) {
            waveSlot = ((Integer) args[0]).intValue();
            waveHold = ((Boolean) args[1]).booleanValue();
            gameState = 21;
        } else if (state == 4) {
            // The ending: the run is over.
            showTitle();
        }
    }

    private void clearLayers() {
        while (layerCount > 0) {
            // Always removes the top, so the loop ends; dialogs go without their update or their
            // handlers being run.
            removeWidget(layers[layerCount - 1]);
        }
    }

    /**
     * Back to the title menu, with no stage running.
     */
    private void showTitle() {
        clearLayers();
        gameState = 0;
        running = false;
        loadedStage = -1;
        Unit.player = null;
        cameraTarget = null;
        // Made after running is cleared, and showing it keeps the world stopped.
        new TitleMenu(this);
    }

    /**
     * A new game starts at the intro stage with a fresh player.
     */
    public final void newGame() {
        // Resets the run's globals and queues stage 0 with a fade. With entryX at -1 and both
        // hasLoadedSave and isResetting false, loadStage takes no entry point.
        experience = 0;
        gold = 0;
        skillPoints = 0;
        playTime = 0;
        comboCount = 0;
        bestCombo = 0;
        killCounts = new int[256];
        choices = new short[128];
        quickSlots = new Object[6];
        playerType = 12;
        costumeId = 0;
        hasLoadedSave = false;
        isResetting = false;
        entryX = -1;
        entryY = -1;
        currentStage = 0;
        entryIndex = 0;
        fadedOut = false;
        hudHidden = false;
        isInputLocked = false;
        deathTimer = 0;
        Unit.specialReady = false;
        Unit.specialTimer = 0;
        enterState(10, 7, null);
    }

    /**
     * Loads a stage: its map, band and entries, its units, scripts and groups. A carried player
     * takes the entry's place unless a position was given.
     */
    private void loadStage(int stage) {
        try {
            // The stage file is read in this order: tile size, map size, three tile layers, band,
            // entries, units, scripts, groups.
            DataInputStream in = open("/stage" + stage + ".bin");
            hasSmallTiles = in.readBoolean();
            mapCols = in.readShort();
            mapRows = in.readShort();
            tiles = new byte[3][mapCols * mapRows];
            for (int layer = 0; layer < 3; layer++) {
                in.readFully(tiles[layer]);
            }
            mapPixelWidth = mapCols * (hasSmallTiles ? 8 : 16);
            mapPixelHeight = mapRows * (hasSmallTiles ? 8 : 16);
            bandTop = in.readShort();
            bandBottom = in.readShort();
            // The file gives the number of pairs, so twice that many shorts are read.
            entries = readShorts(in, in.readShort() * 2);
            // An entry point is used only when no position was set and a save was loaded or a
            // reset is under way. entryIndex 1 takes entries[2] and entries[3].
            if (entryX == -1 && (hasLoadedSave || isResetting) && entryIndex * 2 + 1 < entries.length) {
                entryX = entries[entryIndex * 2];
                entryY = entries[entryIndex * 2 + 1];
            }
            // Fresh lists drop every unit, script and boss of the previous stage, including units
            // made at runtime.
            actorArray = new Unit[actorArray.length];
            shownUnits = new ObjectList();
            bosses = new ObjectList();
            scriptOwners = new ObjectList();
            scripts = new ObjectList();
            scriptCount = 0;
            Unit.bubble = null;
            stageUnitCount = in.readShort();
            unitCount = stageUnitCount;
            unitBoxes = new short[stageUnitCount * 4];
            for (int i = 0; i < stageUnitCount; i++) {
                actorArray[i] = new Unit();
                // Each stage unit gets its index as id.
                actorArray[i].loadFromStream(in, (short) i);
            }
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                short spawnId = in.readShort();
                short[][] script = new short[in.readShort()][];
                for (int j = 0; j < script.length; j++) {
                    script[j] = readShorts(in, in.readShort());
                }
                registerScript(spawnId, script);
            }
            groupCount = in.readShort();
            groups = new short[groupCount][];
            groupSizes = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groups[i] = readShorts(in, in.readShort());
                groupSizes[i] = groups[i].length;
            }
        } catch (Exception e) {
            throw new RuntimeException("stage " + stage + " " + e);
        }
        // Wave, freeze, camera lock and focus from the last stage are cleared before any unit
        // initializes.
        waveGroup = -1;
        waveHold = false;
        frozenAll = false;
        isCameraLocked = false;
        focusActor = null;
        for (int i = 0; i < stageUnitCount; i++) {
            // Runs only after every unit, script and group of the stage has been read.
            actorArray[i].initialize();
            refreshUnit(actorArray[i]);
        }
        loadedStage = stage;
        // The camera snaps to the player at once, with no easing, when there is one.
        cameraTarget = Unit.player;
        if (cameraTarget != null) {
            scrollCameraX(cameraTarget.posX, 0, 0, true);
            scrollCameraY(cameraTarget.posY, 0, 0, true);
        }
        updateCamera();
        // The world runs straight away only if no dialog is open; otherwise a later call such as
        // startGame sets running.
        running = layerCount == 0;
    }

    /**
     * Called when the name form is confirmed: the game goes on.
     */
    public static void startGame() {
        instance.setPaused(false);
        instance.running = instance.layerCount == 0;
    }

    public final void showWidget(Dialog dialog) {
        if (layerCount > 0) {
            // The dialog below loses visible, and the world stops while any dialog is shown.
            layers[layerCount - 1].visible = false;
        }
        layers[layerCount++] = dialog;
        running = false;
        dialogOpen = true;
    }

    public final void removeWidget(Dialog dialog) {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i] == dialog) {
                // Any position can be removed; the entries above it shift down by one.
                System.arraycopy(layers, i + 1, layers, i, layerCount - i - 1);
                layers[--layerCount] = null;
                break;
            }
        }
        dialogOpen = layerCount > 0;
    }

    public final Dialog currentDialog() {
        return layerCount > 0 ? layers[layerCount - 1] : null;
    }

    /**
     * Resumes the script of a handler that waits for a dialog.
     */
    public static void resumeScript(Unit handler) {
        // A null handler, or one whose script is not waiting, is left alone.
        if (handler != null && handler.motionActive && handler.motionWaiting) {
            handler.advanceMotion();
        }
    }

    public static void showMessageDialog(GameCanvas game, String title, String text, int face, boolean keep, Unit handler, String tag) {
        // Always a plain message in mode 1 with no choices slot.
        new MessageDialog(game, title, text, -1, 1, keep, handler);
    }

    public static void showDialog(GameCanvas game, String title, String text, int slot, int mode, boolean keep, Unit handler, String tag) {
        new MessageDialog(game, title, text, slot, mode, keep, handler);
    }

    public static void showTip(GameCanvas game, String text, Unit handler) {
        // Mode 2 with no title or slot.
        new MessageDialog(game, null, text, -1, 2, false, handler);
    }

    public static void showChoiceDialog(GameCanvas game, Dialog parent, String title, String[] labels, Unit handler, int slot) {
        new ChoiceDialog(game, parent, title, labels, handler, slot);
    }

    public static void showStory(GameCanvas game, String[] lines, Unit portrait, int speed, boolean skippable, Unit handler, String tag) {
        new StoryDialog(game, lines, portrait, speed, skippable, handler);
    }

    public static void showFloatingText(GameCanvas game, String text, int x, int y, Unit handler, String tag) {
        new FloatingText(game, text, x, y, handler);
    }

    public static void showTaskDialog(GameCanvas game, ItemTemplate quest, boolean done, Unit handler, String tag) {
        new TaskDialog(game, quest, done, handler);
    }

    public static void openShop(GameCanvas game, boolean buy, int rate, short[] goods, Unit handler, String tag) {
        new ShopDialog(game, buy, rate, goods, handler);
    }

    public static void openCompose(GameCanvas game, short[] ids, Unit handler, String tag) {
        // Items are composed here; openSynthesisMenu opens the same dialog for skills.
        new ComposeDialog(game, ids, false, handler);
    }

    public static void openSynthesisMenu(short[] ids, Unit handler, String tag) {
        new ComposeDialog(instance, ids, true, handler);
    }

    public static void showStatusScreen(GameCanvas game) {
        new StatusScreen(game);
    }

    public static void fadeOut(Unit handler) {
        new FadeDialog(instance, true, handler);
    }

    public static void fadeIn(Unit handler) {
        new FadeDialog(instance, false, handler);
    }

    public static void clearQuests() {
        for (int i = 0; i < questTable.length; i++) {
            // Every quest goes back to not started, with its unlock taken from the enabled flag
            // read from data.bin.
            resetQuest(questTable[i], questTable[i].enabled);
        }
    }

    public static void resetQuest(ItemTemplate quest, boolean unlock) {
        quest.started = false;
        quest.rewarded = false;
        quest.finished = false;
        quest.unlocked = unlock;
    }

    public static void startQuest(ItemTemplate quest) {
        quest.started = true;
        // Kills before taking the quest do not count.
        killCounts[quest.slot] = 0;
    }

    /**
     * A taken quest's goal is met once enough monsters of its type have fallen.
     */
    public static void refreshQuest(ItemTemplate quest) {
        // rewarded marks the goal as met, before the reward is given. With maxStack 5, the fifth
        // kill sets it.
        if (quest.started && !quest.rewarded && killCounts[quest.slot] >= quest.maxStack) {
            quest.rewarded = true;
        }
    }

    public static void completeQuest(ItemTemplate quest) {
        // The finished check keeps a quest from paying twice; the reward is one item of its
        // iconId.
        if (!quest.finished) {
            quest.finished = true;
            Unit.player.addItems(quest.iconId, 1);
        }
    }

    /**
     * The quest log: quests taken and not yet turned in.
     */
    public static ItemTemplate[] getQuests() {
        ObjectList taken = new ObjectList();
        for (int i = 0; i < questTable.length; i++) {
            if (questTable[i].started && !questTable[i].finished) {
                taken.add(questTable[i]);
            }
        }
        ItemTemplate[] quests = new ItemTemplate[taken.size];
        taken.copyTo(quests);
        return quests;
    }

    /**
     * Puts a sign over the unit: 0 a quest to offer, 1 a quest to turn in. Returns false, with any
     * old sign gone, when the quest needs none.
     */
    public static boolean updateQuestSign(byte questIndex, Unit unit) {
        // Older signs over the unit, of type 31 and not the bubble, get flag bits 4 and 64 (68).
        for (int i = 0; i < unitCount; i++) {
            Unit sign = actorArray[i];
            if (sign != null && sign.typeId == 31 && sign.target == unit && sign != Unit.bubble) {
                sign.setFlag(68, true);
            }
        }
        ItemTemplate quest = questTable[questIndex];
        // 0 for an unlocked quest not yet taken, 1 for a met goal not yet turned in, -1 otherwise.
        int action = quest.unlocked && !quest.started ? 0 : quest.rewarded && !quest.finished ? 1 : -1;
        if (action == -1) {
            return false;
        }
        Unit sign = createUnit(31, action, true, unit, null);
        // Depth sits 50 above the unit's feet, which sets where the sign falls in the drawing
        // order.
        sign.depth = unit.posY - 50;
        return true;
    }

    /**
     * Writes all that continue needs into the record store of the slot.
     */
    public static void saveGame(int slot) {
        // Needs a player; fields are written in the exact order loadGame reads them.
        Unit player = Unit.player;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName);
            out.writeShort(currentStage);
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeByte(player.direction);
            out.writeByte(playerType);
            out.writeInt(experience);
            out.writeInt(experienceNeeded);
            out.writeInt(gold);
            out.writeInt(skillPoints);
            out.writeInt(costumeId);
            // loadGame reads back 18 stats, so the player's stats array needs that length.
            for (int i = 0; i < player.stats.length; i++) {
                out.writeInt(player.stats[i]);
            }
            out.writeShort(player.inventory.size);
            for (int i = 0; i < player.inventory.size; i++) {
                ItemInfo item = player.inventory.getItemInfo(i);
                int equipSlot = -1;
                // Equipment is matched by identity, and a later match wins.
                for (int j = 0; j < player.equipment.length; j++) {
                    if (player.equipment[j] == item) {
                        equipSlot = j;
                    }
                }
                out.writeByte(item.typeId);
                out.writeByte(item.stack);
                out.writeBoolean(item.equipped);
                out.writeByte(equipSlot);
                // Only the potion slots 0 and 1 are stored; loadGame rebuilds the skill slots from
                // skill types.
                out.writeByte(item == quickSlots[0] ? 0 : item == quickSlots[1] ? 1 : -1);
            }
            out.writeShort(player.skills.size);
            for (int i = 0; i < player.skills.size; i++) {
                out.writeByte(player.skills.getSkill(i).type);
                out.writeByte(player.skills.getSkill(i).level);
            }
            for (int i = 0; i < questTable.length; i++) {
                out.writeBoolean(questTable[i].unlocked);
                out.writeBoolean(questTable[i].started);
                out.writeBoolean(questTable[i].rewarded);
                out.writeBoolean(questTable[i].finished);
            }
            for (int i = 0; i < killCounts.length; i++) {
                out.writeInt(killCounts[i]);
            }
            for (int i = 0; i < choices.length; i++) {
                out.writeShort(choices[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // A store keeps one record: the first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException("save " + e);
        }
    }

    /**
     * Reads a save back and enters its stage with the player it held; false when there is none.
     */
    public final boolean loadGame(int slot) {
        byte[] record;
        try {
            // Opening with create set makes an empty store for an unused slot, which reads as no
            // save.
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            playerName = in.readUTF();
            currentStage = in.readShort();
            entryX = in.readInt();
            entryY = in.readInt();
            entryDirection = in.readByte();
            playerType = in.readByte();
            experience = in.readInt();
            experienceNeeded = in.readInt();
            gold = in.readInt();
            skillPoints = in.readInt();
            costumeId = in.readInt();
            // Values go into the player* fields, not into a unit.
            playerStats = new int[18];
            for (int i = 0; i < playerStats.length; i++) {
                playerStats[i] = in.readInt();
            }
            playerInventory = new ObjectList();
            playerEquipment = new ItemInfo[6];
            quickSlots = new Object[6];
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Each saved item is a copy of its table entry, so owned items never share state
                // with the table.
                ItemInfo item = items[in.readByte()].copy();
                item.stack = in.readByte();
                item.equipped = in.readBoolean();
                int equipSlot = in.readByte();
                int quickSlot = in.readByte();
                if (equipSlot >= 0) {
                    playerEquipment[equipSlot] = item;
                }
                if (quickSlot >= 0) {
                    quickSlots[quickSlot] = item;
                }
                playerInventory.add(item);
            }
            playerSkills = new ObjectList();
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                Skill skill = skillDefs[in.readByte()].copy();
                skill.level = in.readByte();
                skill.learned = true;
                playerSkills.add(skill);
                // A skill's quick slot is its type plus 2, after the two potion slots.
                putSlot(skill.type + 2, skill);
            }
            for (int i = 0; i < questTable.length; i++) {
                questTable[i].unlocked = in.readBoolean();
                questTable[i].started = in.readBoolean();
                questTable[i].rewarded = in.readBoolean();
                questTable[i].finished = in.readBoolean();
            }
            for (int i = 0; i < killCounts.length; i++) {
                killCounts[i] = in.readInt();
            }
            for (int i = 0; i < choices.length; i++) {
                choices[i] = in.readShort();
            }
        } catch (Exception e) {
            // Any read error gives false, and fields read before it keep their new values.
            return false;
        }
        // The stage is entered only after the skin is applied; entryX from the save keeps
        // loadStage from using an entry point.
        applySkin(playerType);
        hasLoadedSave = true;
        entryIndex = 0;
        enterState(10, 7, null);
        return true;
    }

    protected void paint(Graphics g) {
        // Layers from back to front: black, map, units, HUD, a full cover while faded out, dialogs
        // from bottom to top, the flash, the stage fade bands, and the pause text.
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if (gameState != 0 && tiles != null) {
            paintMap(g);
            paintUnits(g);
            if (!hudHidden) {
                paintHud(g);
            }
            if (fadedOut) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
            }
        }
        for (int i = 0; i < layerCount; i++) {
            layers[i].paintAll(g);
        }
        if (flashOn && flashStep == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
        }
        if (fadeTimer > 0) {
            // The stage change's fade: bands close from the top and the bottom.
            g.setColor(0);
            // fadeTimer 10 gives two 120 pixel bands that meet in the middle; 5 gives 60 pixel
            // bands.
            g.fillRect(0, 0, 320, fadeTimer * 12);
            g.fillRect(0, 240 - fadeTimer * 12, 320, fadeTimer * 12);
        }
        if (paused) {
            g.setColor(16777215);
            drawText(g, "\u6682\u505c", 160, 110, 17);
        }
    }

    private static void paintMap(Graphics g) {
        int size = hasSmallTiles ? 8 : 16;
        int offsetX = cameraX - shakeX;
        int offsetY = cameraY - shakeY;
        // Only tiles inside the view are drawn; layer 1 draws a square inset 3 pixels where it is
        // nonzero, and layer 2 is never drawn.
        for (int row = Math.max(0, offsetY / size); row < mapRows && row * size - offsetY < 240; row++) {
            for (int col = Math.max(0, offsetX / size); col < mapCols && col * size - offsetX < 320; col++) {
                int index = row * mapCols + col;
                int x = col * size - offsetX;
                int y = row * size - offsetY;
                g.setColor(PALETTE[tiles[0][index] & 7]);
                g.fillRect(x, y, size, size);
                if (tiles[1][index] != 0) {
                    g.setColor(PALETTE[tiles[1][index] & 7]);
                    g.fillRect(x + 3, y + 3, size - 6, size - 6);
                }
            }
        }
    }

    /**
     * Draws the shown units, those further up first.
     */
    private static void paintUnits(Graphics g) {
        Unit[] order = new Unit[unitCount];
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            Unit unit = actorArray[i];
            if (unit != null && !unit.hasFlag(16) && !unit.hasFlag(64)) {
                int j = count++;
                // Insertion sort by depth: lower depth draws first, beneath, and units of equal
                // depth keep their id order.
                while (j > 0 && order[j - 1].depth > unit.depth) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = unit;
            }
        }
        for (int i = 0; i < count; i++) {
            order[i].render(g);
        }
    }

    private static void paintBar(Graphics g, int x, int y, int value, int max, int colour) {
        g.setColor(3158064);
        g.fillRect(x, y, 80, 6);
        g.setColor(colour);
        // The bar is 80 pixels wide, with the value clamped to max; 30 of 120 fills 20 pixels, and
        // a max of 0 leaves it empty.
        g.fillRect(x, y, max > 0 ? Math.min(value, max) * 80 / max : 0, 6);
    }

    private static void paintHud(Graphics g) {
        Unit player = Unit.player;
        if (player == null) {
            return;
        }
        // The bars show stats 2 over 5, 3 over 6, and 4 over Unit.maxCharge; stats[17] is the
        // level printed beside them.
        paintBar(g, 4, 4, player.stats[2], player.stats[5], 14692400);
        paintBar(g, 4, 12, player.stats[3], player.stats[6], 3170528);
        paintBar(g, 4, 20, player.stats[4], Unit.maxCharge, 14729248);
        g.setColor(16777215);
        drawText(g, "Lv" + player.stats[17] + " " + playerName, 90, 2, 0);
        drawText(g, "\u91d1" + gold, 316, 2, 24);
        if (comboCount > 1) {
            drawText(g, comboCount + " Hits", 316, 40, 24);
        }
        for (int slot = 0; slot < 6; slot++) {
            int x = 4 + slot * 26;
            g.setColor(3158064);
            g.fillRect(x, 214, 22, 22);
            Object value = quickSlots[slot];
            g.setColor(16777215);
            if (value instanceof ItemInfo) {
                // An item slot shows how many owned entries share its type, and a skill slot greys
                // its first letter while cooldownTimer is below cooldown.
                drawText(g, String.valueOf(countOwned((ItemInfo) value)), x + 11, 216, 17);
            } else if (value instanceof Skill) {
                Skill skill = (Skill) value;
                if (skill.cooldownTimer < skill.cooldown) {
                    g.setColor(8421504);
                }
                drawText(g, skill.name.substring(0, 1), x + 11, 216, 17);
            }
        }
        // The focus bar shows only when the focused unit has flag 256 and lacks flag 4.
        if (focusActor != null && focusActor.hasFlag(256) && !focusActor.hasFlag(4)) {
            paintBar(g, 120, 228, focusActor.stats[2], focusActor.stats[5], 10493984);
        }
        if (messageTimer > 0) {
            g.setColor(messageColour);
            drawText(g, message, 160, 190, 17);
        }
    }

    private static int countOwned(ItemInfo item) {
        int count = 0;
        ObjectList owned = Unit.player.inventory;
        for (int i = 0; i < owned.size; i++) {
            // Counts inventory entries of the same typeId; an entry's stack value is not added.
            if (owned.getItemInfo(i).typeId == item.typeId) {
                count++;
            }
        }
        return count;
    }

}
