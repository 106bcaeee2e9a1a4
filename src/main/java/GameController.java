/*
 * Runs the game between battles as screens chosen by screenId. update() and draw() dispatch to
 * paired methods for name entry, the turn calendar, training, point distribution, status, ranking,
 * quests and parties, each laid out from rows read out of the "/cm" resource. All state lives in
 * shared static tables: per-character playerStats, a sliding turnTable around currentTurn,
 * entityTable events placed onto turns, a message queue and tip flags. writeSave and loadSave
 * serialise these tables in one fixed order. The code expects init(), then initData(), then
 * startGame(), and setScreen() resets stateStep so each screen runs its setup once. endBattle()
 * and applyTraining() are the public entry points that fold outside results into the stats.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one copy of this state and every method reads and writes the
 * same tables.
 */
public final class GameController {

    /**
     * syncValues(true) fills slots 0 to 8 from GameCanvas and releaseSprites clears them. Layout
     * rows, tips and party portraits (partyTable column 10, values 3 to 6) index into this array.
     */
    public static Sprite[] sprites = new Sprite[20];
    public static Sprite[] fonts = new Sprite[3];
    public static Graphics graphics;
    /**
     * Width in stat points of each level. Level n starts at the sum of entries 0..n: level 1 at
     * 1000, level 2 at 2200, level 3 at 3700 and level 10 at 31000. The last entry only counts in
     * clampStats' total.
     */
    static final int[] levelThresholds = { 0, 1000, 1200, 1500, 1900, 2400, 3000, 3700, 4500, 5400, 6400, 10000 };
    /**
     * Selects which update/draw pair runs. The values handled are 0, 20, 60, 80, 100, 110, 120,
     * 130 and 140; any other value draws only the plain layout rows.
     */
    public static int screenId = 20;
    /**
     * Rows of the current layout, set by selectLayout, each stored as [type, x, y, fields...].
     * Several screens overwrite x, y and frame fields in place, so those edits remain the next
     * time the same layout is selected.
     */
    static short[][] activeRows;
    public static boolean hasSave = false;
    /**
     * Set to -1 by setScreen, which tells the screen's update method to run its one-time setup and
     * then move the value to 0.
     */
    public static int stateStep;
    // popup state: [0] visible, [1] mode, [2] timer, [3] event, [4] frame, [5] text
    static int[] popupState = new int[6];
    /**
     * Animated copy of playerStats[0][13] that drawHud walks towards the real value frame by
     * frame.
     */
    static int displayedGold = 0;
    static int animTick = 0;
    /**
     * The code here keeps this between 0 and 6. The HUD shows icon animation 3 + energy, and
     * values of 2 or less bring up warning rows, red labels and the low-energy tips.
     */
    static int energy = 6;
    static short[] menuUnlocks = new short[6];
    static short[] skillUnlocks = new short[36];
    /**
     * Opponent candidates for the current turn, built by buildTargets. Event battles index it by
     * opponentIndex, and random battles scan it.
     */
    static int[] targetIds;
    static int frameCount = 0;
    static int battleWins = 0;
    static int difficultyIndex = 0;
    /**
     * Percent applied to training gains and free points, selected by difficultyIndex: 110, 100 or
     * 90.
     */
    static int[] difficultyFactors = { 110, 100, 90 };
    static boolean questsComplete = false;
    static int rematchOpponent = 0;
    static int battleCounter = 0;
    /**
     * Twelve layouts, read from resource entries 1 to 12 by loadLayouts.
     */
    static short[][][] layouts;
    // tips: [0] screen, [1] text, [2] image frame, [3] seen
    static int[][] tipTable = new int[20][4];
    static int tipPage = 0;
    static boolean tipDone;
    static int currentTip = -1;
    static String alphabet;
    static int[] lineLengths;
    static int subCursor;
    static int groupCursor;
    static int savedX = -1;
    static int savedY = -1;
    static int charIndex;
    static int blinkTimer;
    static String playerName = "";
    /**
     * One row per action number. Columns 0 to 3 are the drawn x, y, width and height; columns 4 to
     * 7 are the target rect that updateCalendar eases the drawn one towards.
     */
    static int[][] buttonRects = new int[8][8];
    /**
     * Both flags are 0 or 1 and are saved. advanceTurn clears restAllowed after action 0 and
     * trainingAllowed after action 1, and sets both back to 1 after any action other than 0, 1 or
     * 6.
     */
    static int restAllowed = 1;
    static int trainingAllowed = 1;
    /**
     * Sliding window of turns. Column 0 is the entity row scheduled on the turn (-1 for none) and
     * column 1 the chosen action; getTurnValue maps turn numbers to rows, and advanceTurn shifts
     * every row up by one.
     */
    static int[][] turnTable = new int[12][4];
    /**
     * Turn shown on the calendar's centre card. updateCalendar resyncs it to currentTurn on setup
     * and again after a turn advance.
     */
    static int activeTurn = 0;
    static int currentTurn = 0;
    /**
     * 0 when idle and -1 while cards scroll after a turn advance. drawTurnCard adds it to each
     * card's turn, so the old arrangement slides up until the next turn's card reaches row 29.
     */
    static int scrollDir = 0;
    static int scrollOffset = 0;
    static int scrollSpeed = 0;
    static int frameAccum = 0;
    static int scrollAccum = 0;
    static int messageScroll = 0;
    /**
     * Frames that scrolling text rests before it starts moving; each restart reloads it to 30.
     */
    static int scrollPause = 30;
    static int messagePage;
    static int messageText;
    static int messageTitle;
    /**
     * 1 while a queued message from messageQueue is on screen, 0 while only the hint text is
     * shown. Input checks treat "messageText <= 0 || messageQueued != 1" as meaning no message is
     * blocking.
     */
    static int messageQueued;
    static int messageIcon;
    static int messageIconText;
    static int messageRival;
    static boolean messageDone;
    /**
     * Five pending messages, each [text, title, icon, iconText, rival], with -1 marking an empty
     * field. Slot 0 is the message being shown.
     */
    static int[][] messageQueue = new int[5][5];
    static int queueCount = 0;
    /**
     * Set when the upkeep cannot be paid. updateCalendar then falls back to party 0 once no queued
     * message is showing.
     */
    static boolean partyExpired = false;
    static int startFlag = 1;
    /**
     * One flag per party index. updateCalendar queues a party's intro text once while its flag is
     * 1, then clears the flag.
     */
    static int[] partyIntroPending = { 0, 1, 1, 1, 1, 1, 1 };
    static int playerTargetOffset = 0;
    static int rivalTargetOffset = 0;
    static int playerOffset = 0;
    static int rivalOffset = 0;
    static int rankAnimTick = 0;
    static int mainTip = -1;
    static int energyTip = -1;
    static boolean turnAdvanced = false;
    /**
     * Rows 0 to 99 hold events loaded from the resource, and row 100 holds the rematch event.
     * Columns 0 to 28 are loaded data; columns 29 to 33 are saved play state. Column 29 becomes 1
     * once the event is scheduled, 31 once it is resolved either way, 32 only when won, and 33
     * counts the battles left.
     */
    static int[][] entityTable = new int[101][34];
    /**
     * Opponent character ids per event. For type-2 events, openQuestIcon and completeQuestsFor
     * match against the last id in the list.
     */
    static int[][] entityIds = new int[101][];
    /**
     * Position in targetIds of the next event opponent.
     */
    static int opponentIndex = 0;
    /**
     * 36 characters by 16 columns, with character 0 as the player. Column 0 is the name text,
     * columns 4, 5 and 10 are stat points, 6 is the rank value, 7 wins, 8 losses, 9 boss wins, 11
     * a bit mask tested by events, 13 gold, and 15 the active event row or -1.
     */
    static int[][] playerStats;
    static int upgradeChoice = 0;
    /**
     * Gain curves selected through upgradeLayout, each row giving the gain at the low, mid and
     * high score marks. Row 2 is a flat 200 and is also the fixed gain for the maxed case.
     */
    static int[][] upgradeRanges = { { 60, 100, 120 }, { 900, 1100, 1300 }, { 200, 200, 200 } };
    /**
     * Four entries per training choice: the title text, then the upgradeRanges row used for
     * pendingGains[1], pendingGains[0] and pendingGains[2]. The large row 1 goes to [1] in choice
     * 0, to [0] in choice 1 and to [2] in choice 2; choice 3 uses row 2 for all three.
     */
    static int[] upgradeLayout = { 728, 1, 0, 0, 727, 0, 1, 0, 726, 0, 0, 1, 729, 2, 2, 2 };
    static boolean restNeedsConfirm;
    static boolean restConfirm;
    static int freePoints;
    /**
     * Gains for playerStats columns 5, 10 and 4, in that order. applyTraining fills them after a
     * minigame, and the distribution cursor fills them after a battle.
     */
    static int[] pendingGains = new int[3];
    static int pointsLock = 0;
    static int selectedStat = 0;
    static boolean swapUp = false;
    static boolean swapDown = false;
    static int totalPoints = 0;
    static int statTip = -1;
    static boolean distributeConfirm;
    static boolean allStatsMaxed;
    public static boolean playerWon;
    public static boolean bossFight;
    public static int[][] opponentStats;
    /**
     * Last gold change made by applyGoldChange, shown on the distribution screen; it stays at -1
     * until the first battle.
     */
    static int goldDelta = -1;
    /**
     * Percent kept of gains and free points at energy 1 (first entry) and energy 0 (second entry).
     */
    public static int[] fatigueScale = { 50, 25 };
    static int flashTimer;
    static int panelX1;
    static int panelTargetX1;
    static int panelX2;
    static int panelTargetX2;
    static int savedPanelX1 = -1;
    static int savedPanelX2 = -1;
    static int nameLength;
    static int viewedCharacter = 0;
    /**
     * Character indices sorted by rank value; playerRank is the player's position in this array.
     */
    static int[] rankOrder;
    static int listTop;
    static int listMove;
    static int listSpeed;
    static int listOffset;
    static boolean listEnd = false;
    static int playerRank = 0;
    static int questTip = -1;
    /**
     * Four parties by 16 columns. Column 0 is the name text, 1 the cost charged every turn, 2 is 0
     * when the party can be chosen, 3 the unlock notice, 4 the description, 5 to 7 percent bonuses
     * on pendingGains 0, 2 and 1, and 8 a percent bonus on free points. Column 10 is the portrait
     * sprite slot, 11 to 14 are message texts, and 15 is the confirm text.
     */
    static int[][] partyTable;
    static int activeParty = 0;
    static int partyCursor = 0;
    static boolean partyConfirm = false;
    static int partyTip = -1;
    static boolean partyLocked = false;
    static int descScroll = 0;
    static boolean noFunds = false;

    /**
     * Opens "/cm", reads layouts from entries 1 to 12 and events from entries 14 and 15, then
     * closes the resource, so every reader must run between loadResource and closeResource.
     * Setting column 0 to -1 marks every turn as having no entity.
     */
    public static void init() {
        GameCanvas.loadResource("/cm");
        for (int i = 0; i < 12; i++) {
            turnTable[i][0] = -1;
        }
        loadLayouts();
        loadEvents();
        GameCanvas.closeResource();
    }

    /**
     * syncValues(true) binds sprites and fonts without saving, and it must run first because the
     * screen set next draws with them. With no save the game always starts at name entry; with a
     * save, a negative screen keeps the current screenId. Targets are rebuilt last, for the turn
     * that is now current.
     */
    public static void startGame(int screen) {
        drawBackground();
        displayedGold = playerStats[0][13];
        syncValues(true);
        if (hasSave) {
            if (screen >= 0) {
                setScreen(screen);
            }
        } else {
            setScreen(0);
        }
        buildTargets();
    }

    /**
     * partyTable must exist before loadGame, because loadSave reads party rows into it. loadSave
     * also writes entityIds[100], which init() creates through loadEvents.
     */
    public static void initData() {
        playerStats = new int[36][16];
        for (int i = 0; i < messageQueue.length; i++) {
            messageQueue[i][0] = -1;
            messageQueue[i][1] = -1;
        }
        initPartyTable();
        loadGame();
        initTips();
    }

    /**
     * Clears stats, turns, events, party and tips, then zeroes the message fields to -1. loadGame
     * then refills playerStats, using CharacterData defaults when no valid saved record is found.
     */
    public static void newGame() {
        battleWins = 0;
        hasSave = false;
        currentTurn = 0;
        for (int i = 0; i < playerStats.length; i++) {
            for (int j = 0; j < playerStats[i].length; j++) {
                playerStats[i][j] = 0;
            }
        }
        resetTurns();
        resetEvents();
        playerName = "";
        resetParty();
        resetTips();
        energy = 6;
        battleCounter = 0;
        queueCount = 0;
        for (int i = 0; i < messageQueue.length; i++) {
            messageQueue[i][0] = -1;
            messageQueue[i][1] = -1;
            messageQueue[i][2] = -1;
            messageQueue[i][3] = -1;
            messageQueue[i][4] = -1;
        }
        messageText = -1;
        messageTitle = -1;
        messageIcon = -1;
        messageIconText = -1;
        messageRival = -1;
        messageQueued = -1;
        displayedGold = 0;
        questsComplete = false;
        rematchOpponent = 0;
        setModel(0, 0);
        loadGame();
    }

    /**
     * Leaves menus 0 and 1 and skills 0 to 13 unlocked, and locks everything else.
     */
    public static void resetUnlocks() {
        for (int i = 0; i < 6; i++) {
            menuUnlocks[i] = 0;
        }
        for (int i = 0; i < 36; i++) {
            skillUnlocks[i] = 0;
        }
        menuUnlocks[0] = 1;
        menuUnlocks[1] = 1;
        for (int i = 0; i <= 13; i++) {
            skillUnlocks[i] = 1;
        }
    }

    /**
     * Music only switches in canvas state 105 with sound on: screen 60 gets sound 35 and every
     * other screen sound 34, each restarted only if not already playing. The new screen's update
     * runs inside this call with stateStep -1, so code placed after setScreen in the old screen's
     * update already sees the new screen's state.
     */
    public static void setScreen(int screen) {
        if (!GameCanvas.soundDisabled && GameCanvas.currentState == 105) {
            if (screen != 60) {
                playMenuMusic();
            } else {
                playTrainingMusic();
            }
        }
        if (screen == -1) {
            GameCanvas.stopSound();
        }
        screenId = screen;
        stateStep = -1;
        GameCanvas.setUpdateMode(5);
        update(0L);
    }

    private static void selectLayout(int layout) {
        activeRows = layouts[layout];
    }

    /**
     * frameCount drives the blinking and icon animations in the draw methods.
     */
    public static void update(long time) {
        frameCount++;
        switch (screenId) {
            case 0:
                updateNameEntry();
                break;
            case 20:
                updateCalendar();
                break;
            case 60:
                updateTraining(time);
                break;
            case 80:
                updateDistribute(time);
                break;
            case 100:
                updateStatus(time);
                break;
            case 110:
                updateRanking();
                break;
            case 120:
                updateTrainingResult(time);
                break;
            case 130:
                updateQuests();
                break;
            case 140:
                updateParty();
                break;
            default:
                break;
        }
        postUpdate();
    }

    /**
     * Type-0 rows whose field 6 is nonzero are drawn as sprites first; the screen's own drawing
     * then paints over them.
     */
    public static void draw() {
        clearScreen();
        for (int i = 0; i < activeRows.length; i++) {
            switch (activeRows[i][0]) {
                case 0:
                    if (activeRows[i][6] != 0) {
                        drawRow(i);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (screenId) {
            case 0:
                drawNameEntry();
                break;
            case 20:
                drawCalendar();
                break;
            case 60:
                drawTraining();
                break;
            case 80:
                drawDistribute();
                break;
            case 100:
                drawStatus();
                break;
            case 110:
                drawRanking();
                break;
            case 120:
                drawTrainingResult();
                break;
            case 130:
                drawQuests();
                break;
            case 140:
                drawParty();
                break;
            default:
                break;
        }
        postDraw();
    }

    /**
     * Each resource row takes 8 + 2n bytes: a type byte, two skipped bytes, x and y as
     * little-endian 16-bit values, a count byte n, and n little-endian 16-bit fields. A first pass
     * counts the rows so the array can be sized, and a second pass fills them.
     */
    private static void loadLayouts() {
        layouts = new short[12][][];
        for (int layout = 0; layout < 12; layout++) {
            byte[] data = GameCanvas.resourceData;
            int pos = GameCanvas.getEntryOffset(1 + layout);
            int end = GameCanvas.getEntryOffset(2 + layout);
            int count = 0;
            layouts[layout] = null;
            // Skips 7 bytes to reach the count byte, then the 2n field bytes, then the count byte
            // itself; for n = 6 that advances 20 bytes.
            while (pos < end) {
                count++;
                pos += 7;
                pos += 2 * (data[pos] & 0xff);
                pos++;
            }
            layouts[layout] = new short[count][];
            int readPos = GameCanvas.getEntryOffset(1 + layout);
            int rowIndex = 0;
            while (readPos < end) {
                // Stored as [type, x, y, field 0 .. field n-1] plus one spare slot at the end.
                layouts[layout][rowIndex] = new short[3 + (data[readPos + 7] & 0xff) + 1];
                layouts[layout][rowIndex][0] = (short) (data[readPos++] & 0xff);
                // The two bytes after the type are not kept.
                readPos += 2;
                layouts[layout][rowIndex][1] = (short) (data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8);
                layouts[layout][rowIndex][2] = (short) (data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8);
                byte fieldCount = data[readPos++];
                for (int k = 0; k < fieldCount; k++) {
                    layouts[layout][rowIndex][3 + k] = (short) (data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8);
                }
                rowIndex++;
            }
        }
    }

    private static int rowX(int row) {
        return activeRows[row][1];
    }

    private static int rowY(int row) {
        return activeRows[row][2];
    }

    private static void setRowX(int row, short x) {
        activeRows[row][1] = x;
    }

    /**
     * Fields 3 and 4 are width and height on text rows, but sprite slot and frame on sprite rows.
     */
    private static int rowWidth(int row) {
        return activeRows[row][3];
    }

    private static int rowHeight(int row) {
        return activeRows[row][4];
    }

    private static void drawRowText(int row, int textId) {
        drawRowContent(row, null, textId, 0, 0, -1);
    }

    private static void drawRowBytes(int row, byte[] bytes) {
        drawRowContent(row, bytes, -1, 0, 0, -1);
    }

    private static void drawRowText(int row, int textId, int palette) {
        drawRowContent(row, null, textId, 0, 0, palette);
    }

    private static void drawRowBytes(int row, byte[] bytes, int palette) {
        drawRowContent(row, bytes, -1, 0, 0, palette);
    }

    private static void drawRowContent(int row, byte[] bytes, int textId, int dx, int dy) {
        drawRowContent(row, bytes, textId, dx, dy, -1);
    }

    /**
     * On text rows, fields 3 and 4 give the box size, 5 the vertical and 6 the horizontal
     * alignment, 8 the font and 10 the default palette. The clip is narrowed to the box, so
     * overflowing text is cut, and is restored afterwards; rows lying wholly outside the current
     * clip are skipped.
     */
    private static void drawRowContent(int row, byte[] bytes, int textId, int dx, int dy, int palette) {
        int x = rowX(row) + dx;
        int y = rowY(row) + dy;
        short font = activeRows[row][8];
        int textPalette = palette == -1 ? activeRows[row][10] : palette;
        short width = activeRows[row][3];
        short height = activeRows[row][4];
        short hAlign = activeRows[row][6];
        short vAlign = activeRows[row][5];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
        int right = x + width;
        int bottom = y + height;
        if (x <= clipRight && right >= clipX && y <= clipBottom && bottom >= clipY) {
            int left = x > clipX ? x : clipX;
            int top = y > clipY ? y : clipY;
            int newRight = right < clipRight ? right : clipRight;
            int newBottom = bottom < clipBottom ? bottom : clipBottom;
            graphics.setClip(left, top, newRight - left, newBottom - top);
            if (bytes != null) {
                drawTextBox(font, textPalette, bytes, x, y, width, height, hAlign, vAlign);
            } else {
                drawTextBox(font, textPalette, textId, x, y, width, height, hAlign, vAlign);
            }
            graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
            // Resets the palette to 0 so the next text drawn with this font does not inherit this
            // row's palette.
            fonts[font].setPalette(0);
        }
    }

    private static void drawRow(int row) {
        drawRowOffset(row, 0, 0);
    }

    /**
     * Sprite rows: field 3 is the sprite slot, 4 the frame and 5 the animation. With no animation,
     * field 4 is a static frame. With an animation, field 4 is the running step, advanced and
     * written back after each draw, so an animation of length 4 cycles 0, 1, 2, 3, 0 at one step
     * per call.
     */
    private static void drawRowOffset(int row, int dx, int dy) {
        short spriteId = activeRows[row][3];
        int frame = activeRows[row][4];
        short anim = activeRows[row][5];
        int x = rowX(row) + dx;
        int y = rowY(row) + dy;
        if (anim <= 0) {
            sprites[spriteId].drawFrame(graphics, frame, x, y, 0);
            return;
        }
        if (anim > 0) {
            if (frame < 0) {
                frame = 0;
            }
            int length = sprites[spriteId].getAnimLength(anim);
            sprites[spriteId].drawAnimFrame(graphics, anim, frame, x, y, 0);
            frame++;
            activeRows[row][4] = (short) (frame % length);
        }
    }

    /**
     * Mode 0 waits for key mask 16416 or 65536 and plays the select sound. Any other mode counts
     * popupState[2] down each frame and closes the popup when it reaches 0.
     */
    private static void updatePopup() {
        if (popupState[1] == 0) {
            if (!isPressed(16416) && !isPressed(65536)) {
                return;
            }
            playSelectSound();
        } else {
            popupState[2]--;
            if (popupState[2] > 0) {
                return;
            }
        }
        popupState[0] = 0;
    }

    /**
     * An event popup shows header text 762 and the text id following the event's column-1 text.
     * Otherwise the popup shows the text id held in slot 5. Mode 0 also shows the prompt line at
     * the bottom.
     */
    private static void drawPopup() {
        drawOverlay();
        if (popupState[4] >= 0) {
            sprites[popupState[4]].drawFrame(graphics, 1, 0, 0, 0);
        }
        if (popupState[3] != -1) {
            drawTextBox(1, 0, 762, 33, 110, GameCanvas.screenWidth - 66, 50, 1, 0);
            drawTextBox(0, 0, entityTable[popupState[3]][1] + 1, 33, 135, GameCanvas.screenWidth - 66, 65, 1, 0);
        } else if (popupState[5] != -1) {
            drawTextBox(1, 0, popupState[5], 33, 135, GameCanvas.screenWidth - 66, 50, 1, 0);
        }
        if (popupState[1] == 0) {
            drawTextBox(0, 0, 759, 33, 200, GameCanvas.screenWidth - 66, 50, 1, 0);
        }
    }

    /**
     * Start of a level in stat points, summing levelThresholds up to the level clamped to 0..10.
     * Level 3 gives 0 + 1000 + 1200 + 1500 = 3700, and any level above 10 gives 31000.
     */
    private static int cumulativeThreshold(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 10) {
            level = 10;
        }
        int total = 0;
        for (int i = 0; i <= level; i++) {
            total += levelThresholds[i];
        }
        return total;
    }

    /**
     * Returns the last level whose start is at or below value. For 2500, the value is past 2200
     * but below 3700, giving 2. Negative values give -1, and 31000 or more gives 10, since index
     * 11 also clamps to 31000.
     */
    static int levelForValue(int value) {
        for (int i = 0; i < levelThresholds.length; i++) {
            if (value < cumulativeThreshold(i)) {
                return i - 1;
            }
        }
        return 10;
    }

    /**
     * Returns the x of the index-th part in the frame that has type 1 and flag 1. These marker
     * parts place text and icons inside card and HUD frames; -1 means the frame has fewer markers
     * than index + 1.
     */
    private static int partX(int spriteId, int frame, int index) {
        int count = 0;
        for (int part = 0; part < sprites[spriteId].getPartCount(frame); part++) {
            if (sprites[spriteId].getPartType(frame, part) == 1 && sprites[spriteId].getPartFlag(frame, part) == 1) {
                if (count == index) {
                    return sprites[spriteId].getPartX(frame, part);
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * The same lookup, applied to the frame an animation shows at the given step.
     */
    private static int animPartX(int spriteId, int anim, int frame, int index) {
        return partX(spriteId, sprites[spriteId].getAnimFrame(anim, frame), index);
    }

    private static int partY(int spriteId, int frame, int index) {
        int count = 0;
        for (int part = 0; part < sprites[spriteId].getPartCount(frame); part++) {
            if (sprites[spriteId].getPartType(frame, part) == 1 && sprites[spriteId].getPartFlag(frame, part) == 1) {
                if (count == index) {
                    return sprites[spriteId].getPartY(frame, part);
                }
                count++;
            }
        }
        return -1;
    }

    private static int animPartY(int spriteId, int anim, int frame, int index) {
        return partY(spriteId, sprites[spriteId].getAnimFrame(anim, frame), index);
    }

    /**
     * Positions come from six marker parts of sprite 0, animation 12, frame 0: a label and a value
     * each for gold, rank and energy.
     */
    private static void drawHud() {
        int goldLabelX = animPartX(0, 12, 0, 0);
        int goldLabelY = animPartY(0, 12, 0, 0);
        int goldX = animPartX(0, 12, 0, 1);
        int goldY = animPartY(0, 12, 0, 1);
        int rankLabelX = animPartX(0, 12, 0, 2);
        int rankLabelY = animPartY(0, 12, 0, 2);
        int rankX = animPartX(0, 12, 0, 3);
        int rankY = animPartY(0, 12, 0, 3);
        int energyLabelX = animPartX(0, 12, 0, 4);
        int energyLabelY = animPartY(0, 12, 0, 4);
        int energyX = animPartX(0, 12, 0, 5);
        int energyY = animPartY(0, 12, 0, 5);
        sprites[0].drawFrame(graphics, 72, 0, 0, 0);
        fonts[0].setPalette(1);
        drawText(0, 1, 769, goldLabelX, goldLabelY, Graphics.HCENTER);
        drawText(0, 1, 757, rankLabelX, rankLabelY, Graphics.HCENTER);
        drawText(0, 1, 768, energyLabelX, energyLabelY, Graphics.HCENTER);
        // animTick only runs while the counter moves. It makes the number blink two frames on and
        // two off, and it is zeroed once the target is reached so the number then shows steadily.
        animTick++;
        int direction = 0;
        // Moves one unit, then a quarter of the remaining gap, each frame. From 0 towards 1000
        // this gives 1 + 249 = 250, then 251 + 187 = 438. The direction (1 rising, 2 falling, 0
        // still) is passed as the digit palette.
        if (displayedGold < playerStats[0][13]) {
            direction = 1;
            displayedGold++;
        } else if (displayedGold > playerStats[0][13]) {
            direction = 2;
            displayedGold--;
        } else {
            animTick = 0;
        }
        displayedGold += (playerStats[0][13] - displayedGold) / 4;
        if (animTick % 4 < 2) {
            drawNumber(graphics, displayedGold, 0, direction, goldX, goldY, Graphics.HCENTER);
        }
        fonts[0].setPalette(0);
        GameCanvas.drawText(graphics, fonts, null, "" + playerStats[0][6], 0, rankX, rankY, Graphics.HCENTER);
        // Energy 0 to 6 picks animation 3 to 9 of sprite 2, stepped by frameCount.
        int energyAnim = 3 + energy;
        sprites[2].drawAnimFrame(graphics, energyAnim, frameCount % sprites[2].getAnimLength(energyAnim), energyX, energyY, 0);
    }

    public static void setModel(int type, int character) {
        loadModel(type, character, 0);
    }

    /**
     * Type 1 fills the second model slot from models[index + 5]. Any other type fills the main
     * model and places it with a fixed transform. Both bind the character's animation and start
     * it.
     */
    private static void loadModel(int type, int character, int anim) {
        if (type == 1) {
            int model = CharacterData.modelIndex[CharacterData.characters[character][4]];
            GameCanvas.secondModel = GameCanvas.models[model + 5];
            GameCanvas.secondModel.setAnimation(anim);
            GameCanvas.bindAnimation(GameCanvas.secondAnimation, character);
            GameCanvas.secondAnimation.start(false, Config.frameStep);
            return;
        }
        int model = CharacterData.modelIndex[CharacterData.characters[character][4]];
        GameCanvas.mainModel = GameCanvas.models[model];
        GameCanvas.mainModel.setAnimation(anim);
        GameCanvas.bindAnimation(GameCanvas.mainAnimation, character);
        GameCanvas.mainAnimation.start(false, Config.frameStep);
        GameCanvas.mainModel.setTransform(0, 80, -120, 2048, 0, 0);
    }

    /**
     * The 200 ms sleep sits between stopping the old sound and starting the new one; an
     * interrupted sleep is ignored.
     */
    private static void playMenuMusic() {
        if (!GameCanvas.isSoundPlaying(34)) {
            GameCanvas.stopSound();
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            GameCanvas.playSound(34, 100, 100, 100);
        }
    }

    private static void playTrainingMusic() {
        if (!GameCanvas.isSoundPlaying(35)) {
            GameCanvas.stopSound();
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            GameCanvas.playSound(35, 100, 100, 100);
        }
    }

    /**
     * Advances whichever model renderModel will draw, once per update frame.
     */
    private static void animateModel(int type) {
        (type == 1 ? GameCanvas.secondModel : GameCanvas.mainModel).advance();
    }

    /**
     * Only type is used; the position and size arguments have no effect here.
     */
    private static void drawModel(Graphics g, int type, int x, int y, int width, int height) {
        renderModel(type);
    }

    private static void renderModel(int type) {
        Model model;
        if (type == 1) {
            GameCanvas.secondModel.prepare(GameCanvas.scene, 0);
            model = GameCanvas.secondModel;
        } else {
            GameCanvas.mainModel.prepare(GameCanvas.scene, 0);
            model = GameCanvas.mainModel;
        }
        model.render(GameCanvas.scene, false);
    }

    /**
     * Saves first through syncValues(false). The opponent is the first candidate, in targetIds
     * order, whose rank value is lower than the player's; when there is none, the last candidate
     * is used.
     */
    private static void startRandomBattle() {
        GameCanvas.battleDifficulty = difficultyIndex;
        syncValues(false);
        GameCanvas.battleMode = 3;
        GameCanvas.battleArena = GameCanvas.pickArena();
        int opponent = targetIds[targetIds.length - 1];
        for (int i = 0; i < targetIds.length; i++) {
            if (playerStats[0][6] > playerStats[targetIds[i]][6]) {
                opponent = targetIds[i];
                break;
            }
        }
        GameCanvas.eventBattle = false;
        GameCanvas.opponentId = opponent;
        GameCanvas.setState(80);
    }

    /**
     * The arena comes from column 11 of the active event and the opponent from
     * targetIds[opponentIndex], so buildTargets must have loaded that event's id list first.
     */
    private static void startEventBattle() {
        GameCanvas.battleDifficulty = difficultyIndex;
        syncValues(false);
        GameCanvas.battleMode = 3;
        GameCanvas.battleArena = entityTable[playerStats[0][15]][11];
        GameCanvas.eventBattle = true;
        GameCanvas.opponentId = targetIds[opponentIndex];
        GameCanvas.setState(80);
    }

    /**
     * Copies playerStats into CharacterData. Only character 0 gets its name id, column 1 and its
     * three stats, converted back through pointsToStamina, pointsToPower and pointsToSpeed. Every
     * character gets rank, wins, losses, boss wins and gold. When skip is true, nothing is copied.
     */
    private static void pushStats(boolean skip) {
        if (skip) {
            return;
        }
        for (int i = 0; i < 36; i++) {
            if (i == 0) {
                CharacterData.characters[i][0] = playerStats[i][0];
                CharacterData.characters[i][15] = playerStats[i][1];
                CharacterData.characters[i][16] = pointsToStamina(playerStats[i][10]);
                CharacterData.characters[i][17] = pointsToPower(playerStats[i][4]);
                CharacterData.characters[i][18] = pointsToSpeed(playerStats[i][5]);
            }
            CharacterData.characters[i][19] = playerStats[i][6];
            CharacterData.characters[i][20] = playerStats[i][7];
            CharacterData.characters[i][21] = playerStats[i][8];
            CharacterData.characters[i][22] = playerStats[i][9];
            CharacterData.characters[i][24] = playerStats[i][13];
        }
        // A null or empty player name falls back to text 525.
        byte[] name;
        if (playerName != null && !playerName.equals("")) {
            name = toBytes(playerName);
        } else {
            name = GameCanvas.getText(525);
        }
        CharacterData.names[0] = name;
    }

    /**
     * With full, binds the shared sprites, fonts and back-buffer graphics, and writes nothing.
     * Otherwise the game is saved and the stats are pushed to CharacterData. Battle starts, turn
     * advances and menu exits use the second form.
     */
    public static void syncValues(boolean full) {
        System.out.println("Syncronize values");
        if (full) {
            sprites[0] = GameCanvas.hudSprite;
            sprites[1] = GameCanvas.effectSprite;
            sprites[2] = GameCanvas.iconSprite;
            sprites[3] = GameCanvas.partySprites[0];
            sprites[4] = GameCanvas.partySprites[1];
            sprites[5] = GameCanvas.partySprites[2];
            sprites[6] = GameCanvas.partySprites[3];
            sprites[7] = GameCanvas.extraSprite;
            sprites[8] = GameCanvas.tipSprite;
            fonts[0] = GameCanvas.mainFont;
            fonts[1] = GameCanvas.smallFont;
            graphics = GameCanvas.bufferGraphics;
        } else {
            saveGame();
        }
        pushStats(full);
    }

    /**
     * Clears the nine slots that syncValues(true) fills; nothing may draw again until they are
     * bound.
     */
    public static void releaseSprites() {
        sprites[0] = null;
        sprites[1] = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        sprites[6] = null;
        sprites[7] = null;
        sprites[8] = null;
    }

    /**
     * The player's name is kept as a string, while other characters' names are text ids in column
     * 0.
     */
    private static byte[] nameBytes(int character) {
        if (character == 0) {
            return toBytes(playerName);
        }
        return GameCanvas.getText(playerStats[character][0]);
    }

    private static byte[] characterName(int character) {
        return nameBytes(character);
    }

    private static String getString(int id) {
        return GameCanvas.getString(id);
    }

    /**
     * Height of a text wrapped to the given width; the two position arguments are unused. Callers
     * pass a height of 9999 to measure the whole text.
     */
    private static int measureText(int font, int textId, int unusedX, int unusedY, int width, int height) {
        return GameCanvas.measureTextHeight(fonts, null, textId, font, width, height, 0);
    }

    /**
     * Any exception while fetching or drawing the text is swallowed, so an invalid id leaves the
     * box empty.
     */
    private static void drawTextBox(int font, int palette, int textId, int x, int y, int width, int height, int hAlign, int vAlign) {
        try {
            drawTextBox(font, palette, GameCanvas.getText(textId), x, y, width, height, hAlign, vAlign);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A negative palette leaves the font's current palette in place.
     */
    private static void drawText(int font, int palette, int textId, int x, int y, int anchor) {
        if (palette >= 0) {
            fonts[font].setPalette(palette);
        }
        GameCanvas.drawText(graphics, fonts, null, textId, font, x, y, anchor);
    }

    /**
     * hAlign and vAlign values 0 to 2 map to the Graphics anchor bits; other values add nothing.
     * The font index is also stored in GameCanvas.currentFont for the block renderer.
     */
    private static void drawTextBox(int font, int palette, byte[] bytes, int x, int y, int width, int height, int hAlign, int vAlign) {
        int anchor = 0;
        if (hAlign == 0) {
            anchor = Graphics.LEFT;
        } else if (hAlign == 1) {
            anchor = Graphics.HCENTER;
        } else if (hAlign == 2) {
            anchor = Graphics.RIGHT;
        }
        if (vAlign == 0) {
            anchor |= Graphics.TOP;
        } else if (vAlign == 1) {
            anchor |= Graphics.VCENTER;
        } else if (vAlign == 2) {
            anchor |= Graphics.BOTTOM;
        }
        if (palette >= 0) {
            fonts[font].setPalette(palette);
        }
        GameCanvas.currentFont = (byte) font;
        GameCanvas.drawTextBlock(graphics, fonts, palette, null, bytes, 0, bytes.length, x, y, width, height, 0, anchor);
    }

    /**
     * Uses the same anchor mapping as drawTextBox. It returns GameCanvas.drawPagedText's result,
     * which callers keep as tipDone or messageDone to decide whether the next key press turns the
     * page or finishes the text.
     */
    private static boolean drawPagedText(int font, int palette, int textId, int x, int y, int width, int height, int page, int hAlign, int vAlign) {
        int anchor = 0;
        if (hAlign == 0) {
            anchor = Graphics.LEFT;
        } else if (hAlign == 1) {
            anchor = Graphics.HCENTER;
        } else if (hAlign == 2) {
            anchor = Graphics.RIGHT;
        }
        if (vAlign == 0) {
            anchor |= Graphics.TOP;
        } else if (vAlign == 1) {
            anchor |= Graphics.VCENTER;
        } else if (vAlign == 2) {
            anchor |= Graphics.BOTTOM;
        }
        if (palette >= 0) {
            fonts[font].setPalette(palette);
        }
        return GameCanvas.drawPagedText(graphics, fonts, null, textId, font, x, y, width, height, page, anchor);
    }

    /**
     * Fills GameCanvas digit slots and draws a format text chosen by size and sign. Under 1000,
     * slot 0 holds the whole value; otherwise slot 0 holds the thousands and slots 1 to 3 the last
     * three digits, so 4275 gives 4, 2, 7, 5 and 12345 gives 12, 3, 4, 5. primaryStyle picks texts
     * 918 to 923 or 924 to 929. Anchor -1 only measures; the width is returned either way.
     */
    private static int drawNumber(Graphics g, int value, int font, int palette, int x, int y, int anchor, boolean primaryStyle) {
        int smallText = 918;
        int mediumText = 919;
        int largeText = 920;
        int smallNegText = 921;
        int mediumNegText = 922;
        int largeNegText = 923;
        if (!primaryStyle) {
            smallText = 924;
            mediumText = 925;
            largeText = 926;
            smallNegText = 927;
            mediumNegText = 928;
            largeNegText = 929;
        }
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value *= -1;
        }
        int rest = value % 1000;
        int thousands = value / 1000;
        int textId;
        if (value < 1000) {
            GameCanvas.setDigit(0, rest);
            textId = negative ? smallNegText : smallText;
        } else if (value < 10000) {
            GameCanvas.setDigit(0, thousands);
            GameCanvas.setDigit(1, rest / 100);
            GameCanvas.setDigit(2, rest % 100 / 10);
            GameCanvas.setDigit(3, rest % 10);
            textId = negative ? mediumNegText : mediumText;
        } else {
            GameCanvas.setDigit(0, thousands);
            GameCanvas.setDigit(1, rest / 100);
            GameCanvas.setDigit(2, rest % 100 / 10);
            GameCanvas.setDigit(3, rest % 10);
            textId = negative ? largeNegText : largeText;
        }
        if (anchor != -1) {
            fonts[font].setPalette(palette);
            GameCanvas.drawText(g, fonts, null, textId, font, x, y, anchor);
        }
        return GameCanvas.measureTextWidth(fonts, null, textId, font, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
    }

    static int drawNumber(Graphics g, int value, int font, int palette, int x, int y, int anchor) {
        return drawNumber(g, value, font, palette, x, y, anchor, true);
    }

    private static void setSoftKeys(int left, int right) {
        GameCanvas.setSoftKeys(left, right);
    }

    /**
     * keysPressed and keysHeld are bit masks, so a mask with several bits matches when any one of
     * them is set.
     */
    private static boolean isPressed(int mask) {
        if ((GameCanvas.keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int mask) {
        if ((GameCanvas.keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Leaves name entry through canvas state 110.
     */
    public static void confirmName() {
        GameCanvas.setState(110);
    }

    /**
     * fresh marks the save valid and opens the calendar. An existing save goes to canvas state
     * 270, and otherwise the player starts at name entry. Both save-marking branches write the
     * record through syncValues(false).
     */
    public static void openGame(boolean fresh) {
        GameCanvas.setState(105);
        if (fresh) {
            hasSave = true;
            setScreen(20);
            syncValues(false);
            return;
        }
        if (hasSave) {
            GameCanvas.setState(270);
            syncValues(false);
            return;
        }
        setScreen(0);
    }

    /**
     * Record 1 always receives the whole 10000-byte buffer, with the serialised state at its
     * front.
     */
    public static void saveGame() {
        GameCanvas.saveRecord(1, writeSave(new byte[10000], 0));
    }

    /**
     * When loadSave returns -1, every character is reset to CharacterData defaults: stats
     * converted to points, gold 5000, and columns 11 and 15 at -1. A valid record is pushed back
     * into CharacterData instead.
     */
    private static void loadGame() {
        if (loadSave(GameCanvas.loadRecord(1), 0) < 0) {
            if (playerStats != null) {
                for (int i = 0; i < 36; i++) {
                    for (int j = 0; j < 16; j++) {
                        playerStats[i][j] = 0;
                    }
                    playerStats[i][0] = CharacterData.characters[i][0];
                    playerStats[i][1] = CharacterData.characters[i][15];
                    playerStats[i][10] = staminaToPoints(CharacterData.characters[i][16]);
                    playerStats[i][4] = powerToPoints(CharacterData.characters[i][17]);
                    playerStats[i][5] = speedToPoints(CharacterData.characters[i][18]);
                    playerStats[i][6] = CharacterData.characters[i][19];
                    playerStats[i][7] = CharacterData.characters[i][20];
                    playerStats[i][8] = CharacterData.characters[i][21];
                    playerStats[i][9] = CharacterData.characters[i][22];
                    playerStats[i][11] = -1;
                    playerStats[i][13] = 5000;
                    playerStats[i][15] = -1;
                }
            }
            return;
        }
        pushStats(false);
    }

    /**
     * Switches to canvas state 50, then saves.
     */
    private static void exitToMenu() {
        GameCanvas.setState(50);
        syncValues(false);
    }

    /**
     * Choices 0, 1 and 2 pick a random text from 486, 492 or 489 onward and enter canvas states
     * 220, 210 and 230. The game is saved before leaving.
     */
    private static void startTraining(int type) {
        GameCanvas.battleDifficulty = difficultyIndex;
        syncValues(false);
        switch (type) {
            case 0:
                GameCanvas.trainingText = 486 + TrigMath.randomInRange(0, 3);
                GameCanvas.setState(220);
                break;
            case 1:
                GameCanvas.trainingText = 492 + TrigMath.randomInRange(0, 3);
                GameCanvas.setState(210);
                return;
            case 2:
                GameCanvas.trainingText = 489 + TrigMath.randomInRange(0, 3);
                GameCanvas.setState(230);
                return;
            default:
                break;
        }
    }

    /**
     * Inverse of pointsToSpeed for whole levels, at 12 per level above 80: 116 gives level 3 and
     * 3700 points.
     */
    private static int speedToPoints(int value) {
        value -= 80;
        return cumulativeThreshold(value / 12);
    }

    /**
     * Turns a minigame score into three gains by linear interpolation between the low, mid and
     * high marks of the game type, using the curve rows picked by upgradeChoice. The gains are
     * then scaled by difficulty and by the active party's bonuses and added to playerStats at
     * once. updateTrainingResult later takes part of them back for fatigue.
     */
    public static void applyTraining(int type, int score, boolean maxed) {
        int lowA = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 2]][0];
        int lowB = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 1]][0];
        int lowC = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 3]][0];
        int midA = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 2]][1];
        int midB = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 1]][1];
        int midC = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 3]][1];
        int highA = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 2]][2];
        int highB = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 1]][2];
        int highC = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 3]][2];
        int lowScore = 0;
        int midScore = 0;
        int highScore = 0;
        // Score marks per minigame type. An unknown type leaves all marks at 0, so any
        // non-negative score counts as high.
        switch (type) {
            case 0:
                lowScore = 50;
                midScore = 75;
                highScore = 100;
                break;
            case 1:
                lowScore = 260;
                midScore = 425;
                highScore = 575;
                break;
            case 2:
                lowScore = 20;
                midScore = 40;
                highScore = 60;
                break;
            default:
                break;
        }
        for (int i = 0; i < 3; i++) {
            pendingGains[i] = 0;
        }
        // maxed ignores the score and grants row 2, 200 for each stat.
        if (maxed) {
            pendingGains[0] = upgradeRanges[2][0];
            pendingGains[1] = upgradeRanges[2][1];
            pendingGains[2] = upgradeRanges[2][2];
        } else if (score < lowScore) {
            pendingGains[0] = 0;
            pendingGains[1] = 0;
            pendingGains[2] = 0;
        } else if (score >= lowScore && score < midScore) {
            pendingGains[0] = lowA + (score - lowScore) * (midA - lowA) / (midScore - lowScore);
            pendingGains[1] = lowB + (score - lowScore) * (midB - lowB) / (midScore - lowScore);
            pendingGains[2] = lowC + (score - lowScore) * (midC - lowC) / (midScore - lowScore);
        } else if (score >= midScore && score < highScore) {
            pendingGains[0] = midA + (score - midScore) * (highA - midA) / (highScore - midScore);
            pendingGains[1] = midB + (score - midScore) * (highB - midB) / (highScore - midScore);
            pendingGains[2] = midC + (score - midScore) * (highC - midC) / (highScore - midScore);
        } else {
            pendingGains[0] = highA;
            pendingGains[1] = highB;
            pendingGains[2] = highC;
        }
        // At difficulty 0 (110%), those become 1078 and 83. Party 0 adds nothing, and party 3 adds
        // 25% to each.
        pendingGains[0] = pendingGains[0] * difficultyFactors[difficultyIndex] / 100;
        pendingGains[1] = pendingGains[1] * difficultyFactors[difficultyIndex] / 100;
        pendingGains[2] = pendingGains[2] * difficultyFactors[difficultyIndex] / 100;
        pendingGains[0] = pendingGains[0] * (100 + partyTable[activeParty][5]) / 100;
        pendingGains[1] = pendingGains[1] * (100 + partyTable[activeParty][7]) / 100;
        pendingGains[2] = pendingGains[2] * (100 + partyTable[activeParty][6]) / 100;
        // pendingGains 0, 1 and 2 go to columns 5, 10 and 4; clampStats then caps each at 41000.
        playerStats[0][5] += pendingGains[0];
        playerStats[0][10] += pendingGains[1];
        playerStats[0][4] += pendingGains[2];
        clampStats();
    }

    /**
     * 5 per level above 100, with the remainder adding that fraction of the level's start. For
     * 112, level 2 at 2200 plus 2200 × 2 / 5 = 880 gives 3080, which pointsToPower reads back as
     * 110.
     */
    private static int powerToPoints(int value) {
        value -= 100;
        int level = value / 5;
        int partial = cumulativeThreshold(level) * (value % 5) / 5;
        return cumulativeThreshold(level) + partial;
    }

    /**
     * 80 per level above 800: 1040 gives level 3, which is 3700 points.
     */
    private static int staminaToPoints(int value) {
        return cumulativeThreshold((value - 800) / 80);
    }

    /**
     * Maps points back to a whole level, so partial progress is dropped: 5000 points is level 3
     * and gives 116.
     */
    private static short pointsToSpeed(int points) {
        return (short) (80 + levelForValue(points) * 12);
    }

    private static short pointsToPower(int points) {
        return (short) (100 + levelForValue(points) * 5);
    }

    private static short pointsToStamina(int points) {
        return (short) (800 + levelForValue(points) * 80);
    }

    private static void clearScreen() {
        GameCanvas.clearScreen();
    }

    /**
     * Draws frame 42 into the separate background buffer, not the back buffer that the screens
     * draw into.
     */
    public static void drawBackground() {
        GameCanvas.backgroundSprite.drawFrame(GameCanvas.backgroundGraphics, 42, 0, 0, 0);
    }

    private static void drawOverlay() {
        GameCanvas.backgroundSprite.drawFrame(graphics, 43, 0, 0, 0);
    }

    /**
     * Ids 0 to 3 set trophy flags 6 to 9, ids 4 and 5 set award flags 1 and 2, and ids 6 to 19 set
     * medal flags 0 to 13. Each shows its notice only the first time. Id 20 grants the lowest
     * medal not yet earned and does nothing once all 14 are set.
     */
    private static void unlockAchievement(int id) {
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3: {
                int index = id;
                if (GameCanvas.trophyFlags[6 + index] == 0) {
                    GameCanvas.trophyFlags[6 + index] = 1;
                    GameCanvas.showNotice(1074 + index);
                    return;
                }
                break;
            }
            case 4:
            case 5: {
                int index = id - 4;
                if (GameCanvas.awardFlags[1 + index] == 0) {
                    GameCanvas.awardFlags[1 + index] = 1;
                    GameCanvas.showNotice(1078 + index);
                    return;
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                int index = id - 6;
                if (GameCanvas.medalFlags[index] == 0) {
                    GameCanvas.medalFlags[index] = 1;
                    GameCanvas.showNotice(1080 + index);
                    return;
                }
                break;
            }
            case 20:
                // first medal not yet earned
                for (int index = 0; index < 14; index++) {
                    if (GameCanvas.medalFlags[index] == 0) {
                        GameCanvas.medalFlags[index] = 1;
                        GameCanvas.showNotice(1080 + index);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void postUpdate() {
        GameCanvas.postUpdate();
    }

    private static void postDraw() {
        GameCanvas.postDraw();
    }

    private static void playSelectSound() {
        GameCanvas.playSound(1, 1, 100, 100);
    }

    private static void playMoveSound() {
        GameCanvas.playSound(0, 1, 100, 100);
    }

    /**
     * Returns the UTF-8 bytes of the text; an encoding failure returns null.
     */
    private static byte[] toBytes(String text) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {}
        return bytes;
    }

    /**
     * Column 0 groups tips by the screen that asks for them: 1 calendar, 2 party, 3 quests, 4
     * distribution, 5 low energy. Column 2 is the frame of sprite 8 drawn behind the tip. Rows 18
     * and 19 keep group 0, which no screen here asks for.
     */
    private static void initTips() {
        tipTable[0][0] = 1;
        tipTable[0][1] = 881;
        tipTable[0][2] = 0;
        tipTable[1][0] = 1;
        tipTable[1][1] = 882;
        tipTable[1][2] = 1;
        tipTable[2][0] = 1;
        tipTable[2][1] = 883;
        tipTable[2][2] = 1;
        tipTable[3][0] = 1;
        tipTable[3][1] = 884;
        tipTable[3][2] = 1;
        tipTable[4][0] = 1;
        tipTable[4][1] = 885;
        tipTable[4][2] = 1;
        tipTable[5][0] = 1;
        tipTable[5][1] = 886;
        tipTable[5][2] = 2;
        tipTable[6][0] = 1;
        tipTable[6][1] = 887;
        tipTable[6][2] = 3;
        tipTable[7][0] = 1;
        tipTable[7][1] = 888;
        tipTable[7][2] = 4;
        tipTable[8][0] = 1;
        tipTable[8][1] = 889;
        tipTable[8][2] = 5;
        tipTable[9][0] = 1;
        tipTable[9][1] = 890;
        tipTable[9][2] = 0;
        tipTable[10][0] = 1;
        tipTable[10][1] = 891;
        tipTable[10][2] = 0;
        tipTable[11][0] = 2;
        tipTable[11][1] = 892;
        tipTable[11][2] = 0;
        tipTable[12][0] = 3;
        tipTable[12][1] = 895;
        tipTable[12][2] = 0;
        tipTable[13][0] = 4;
        tipTable[13][1] = 896;
        tipTable[13][2] = 0;
        tipTable[14][0] = 4;
        tipTable[14][1] = 897;
        tipTable[14][2] = 0;
        tipTable[15][0] = 4;
        tipTable[15][1] = 898;
        tipTable[15][2] = 0;
        tipTable[16][0] = 4;
        tipTable[16][1] = 899;
        tipTable[16][2] = 0;
        tipTable[17][0] = 4;
        tipTable[17][1] = 900;
        tipTable[17][2] = 0;
    }

    /**
     * Only the seen flags are cleared; screens, texts and frames stay as set by initTips.
     */
    private static void resetTips() {
        for (int i = 0; i < tipTable.length; i++) {
            tipTable[i][3] = 0;
        }
    }

    /**
     * Returns the first unseen tip of a group, in table order, or -1 once the whole group is seen.
     * Switching to a different tip restarts it at page 0.
     */
    private static int findTip(int screen) {
        for (int i = 0; i < tipTable.length; i++) {
            if (tipTable[i][3] == 0 && tipTable[i][0] == screen) {
                if (currentTip != i) {
                    tipPage = 0;
                    currentTip = i;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses rows 0 to 3 of whatever layout is active as the tip box, portrait spot, text area and
     * frame, with the active party's portrait. tipDone records whether this page was the last.
     */
    private static void drawTip(int tip) {
        if (tip < 0) {
            return;
        }
        if (tipTable[tip][2] >= 0) {
            sprites[8].drawFrame(graphics, tipTable[tip][2], 0, 0, 0);
        }
        drawRow(0);
        int portraitX = rowX(1);
        int portraitY = rowY(1);
        sprites[partyTable[activeParty][10]].drawFrame(graphics, 0, portraitX, portraitY, 0);
        int textX = rowX(2);
        int textY = rowY(2);
        short width = activeRows[2][3];
        short height = activeRows[2][4];
        short hAlign = activeRows[2][6];
        short vAlign = activeRows[2][5];
        tipDone = drawPagedText(0, 0, tipTable[tip][1], textX, textY, width, height, tipPage, hAlign, vAlign);
        drawRow(3);
    }

    private static void markTipSeen(int tip) {
        tipTable[tip][3] = 1;
    }

    /**
     * Uses the tipDone from the latest draw: it turns the page until the text has reported its
     * end, then marks the tip seen so findTip moves on to the next tip.
     */
    private static void advanceTip() {
        if (!tipDone) {
            tipPage++;
            return;
        }
        markTipSeen(currentTip);
    }

    /**
     * Marks every tip of the group seen at once.
     */
    private static void skipTips(int screen) {
        for (int i = 0; i < tipTable.length; i++) {
            if (tipTable[i][0] == screen) {
                markTipSeen(i);
            }
        }
    }

    /**
     * Characters come from text 946 split into lines of nine, with groupCursor picking the line
     * and subCursor the position within it. Keys append letters up to nine characters, delete,
     * confirm or leave, and the highlight row 37 is moved onto the chosen letter's row each frame.
     */
    private static void updateNameEntry() {
        if (stateStep == -1) {
            selectLayout(0);
            charIndex = 0;
            subCursor = 0;
            groupCursor = 0;
            blinkTimer = 10;
            // Row 37 is moved in place, so its layout position is captured on the first visit and
            // restored on later ones.
            if (savedX == -1) {
                savedX = activeRows[37][1];
                savedY = activeRows[37][2];
            } else {
                activeRows[37][1] = (short) savedX;
                activeRows[37][2] = (short) savedY;
            }
            alphabet = getString(946);
            // The line count rounds up: 30 characters give 4 lines of 9, 9, 9 and 3.
            int lines = alphabet.length() / 9;
            if (alphabet.length() % 9 != 0) {
                lines++;
            }
            lineLengths = new int[lines];
            int remaining = alphabet.length();
            int line = 0;
            while (remaining > 0) {
                remaining -= 9;
                lineLengths[line++] = remaining >= 0 ? 9 : 9 + remaining;
            }
            stateStep++;
        }
        int previousIndex = charIndex;
        if (isPressed(8256)) {
            playMoveSound();
            subCursor++;
            if (subCursor >= lineLengths[groupCursor]) {
                subCursor = 0;
            }
        } else if (isPressed(4112)) {
            playMoveSound();
            subCursor--;
            if (subCursor < 0) {
                subCursor = lineLengths[groupCursor] - 1;
            }
        } else if (isPressed(1028)) {
            playMoveSound();
            groupCursor--;
            // Wrapping from the first line to the last pulls subCursor inside the shorter last
            // line.
            if (groupCursor < 0) {
                groupCursor = lineLengths.length - 1;
                subCursor = subCursor < lineLengths[groupCursor] - 1 ? subCursor : lineLengths[groupCursor] - 1;
                subCursor = subCursor > 0 ? subCursor : 0;
            }
        } else if (isPressed(2304)) {
            playMoveSound();
            groupCursor++;
            if (groupCursor > lineLengths.length - 1) {
                groupCursor = 0;
            }
            // Clamps into the new line: position 6 moving onto a 3-character line becomes 2.
            subCursor = subCursor < lineLengths[groupCursor] - 1 ? subCursor : lineLengths[groupCursor] - 1;
            subCursor = subCursor > 0 ? subCursor : 0;
        } else if (isPressed(16416)) {
            playSelectSound();
            char selected = alphabet.charAt(charIndex);
            // Appends only while the name is shorter than nine characters.
            if (playerName == null || playerName.length() < 9 || playerName == "") {
                String letter = String.valueOf(selected);
                if (playerName == null) {
                    playerName = "";
                }
                playerName = playerName + letter;
            }
            // Leading spaces are dropped straight away, so a name cannot start with a space.
            trimName(true, false);
        } else if (isPressed(65536) && playerName != null) {
            // Confirms only when the name is still non-empty after both ends are trimmed.
            if (trimName(true, true)) {
                playSelectSound();
                confirmName();
                return;
            }
        } else if (isPressed(32768)) {
            playSelectSound();
            // With an empty name this key leaves name entry; otherwise it deletes the last
            // character.
            if (playerName.length() == 0) {
                charIndex = 0;
                subCursor = 0;
                groupCursor = 0;
                blinkTimer = 10;
                playerName = "";
                exitToMenu();
            } else if (playerName != null) {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
        }
        charIndex = 0;
        for (int i = 0; i < groupCursor; i++) {
            charIndex += lineLengths[i];
        }
        charIndex += subCursor;
        // Keeps the highlight's offset from the letter row it sat on and applies that offset to
        // the new letter row; row 80 follows the highlight.
        int offsetX = rowX(37) - rowX(43 + previousIndex);
        int offsetY = rowY(37) - rowY(43 + previousIndex);
        activeRows[37][1] = (short) (rowX(43 + charIndex) + offsetX);
        activeRows[37][2] = (short) (rowY(43 + charIndex) + offsetY);
        activeRows[80][1] = activeRows[37][1];
        activeRows[80][2] = activeRows[37][2];
        // The cursor blinks with a 10-frame period and is visible while the timer is above 5.
        blinkTimer--;
        if (blinkTimer == 0) {
            blinkTimer = 10;
        }
    }

    /**
     * Rows 0 to length-1 are key backgrounds and rows from 43 on are the letters, so the layout
     * needs a row pair for every alphabet character.
     */
    private static void drawNameEntry() {
        drawRowText(38, 673);
        int length = alphabet.length();
        for (int i = 0; i < length; i++) {
            drawRow(i);
        }
        drawRow(37);
        for (int i = 0; i < length; i++) {
            drawRowBytes(43 + i, toBytes(String.valueOf(alphabet.charAt(i))));
        }
        // The right soft key is offered only once the name has at least one letter.
        int leftKey;
        int rightKey;
        if (playerName != null && playerName.length() > 0) {
            String cursor;
            if (blinkTimer > 5 && playerName.length() < 9) {
                cursor = "_";
            } else {
                cursor = " ";
            }
            drawRowContent(39, toBytes(playerName + cursor), -1, 0, 0);
            leftKey = 671;
            rightKey = 670;
        } else {
            if (blinkTimer > 5) {
                drawRowContent(39, toBytes("_"), -1, 0, 0);
            }
            leftKey = 668;
            rightKey = -1;
        }
        setSoftKeys(leftKey, rightKey);
        drawRowText(41, 725);
        if (playerName.length() < 9) {
            drawRowText(40, 760);
        }
        drawRow(80);
    }

    /**
     * Removes leading and/or trailing spaces in place and reports whether anything is left; a null
     * name gives false.
     */
    private static boolean trimName(boolean leading, boolean trailing) {
        if (playerName == null) {
            return false;
        }
        if (leading) {
            int length = playerName.length();
            int start;
            for (start = 0; start < length && playerName.charAt(start) == ' '; start++) {}
            if (start > 0) {
                playerName = playerName.substring(start, length);
            }
        }
        if (trailing) {
            int length = playerName.length();
            int end;
            for (end = length - 1; end >= 0 && playerName.charAt(end) == ' '; end--) {}
            if (end < length - 1) {
                playerName = playerName.substring(0, end + 1);
            }
        }
        if (playerName.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Applies the finished turn's action, shifts the turn window by one, charges the active
     * party's upkeep and saves. Action 0 refills energy to 6 and blocks action 0 next turn, and
     * action 1 blocks action 1 next turn; only these two roll for a new event here. Action 6
     * recovers energy to 3 from 0, or to 6 otherwise.
     */
    private static void advanceTurn() {
        if (getTurnValue(currentTurn, 1) == 0) {
            restAllowed = 0;
            energy = 6;
            scheduleNextEvent();
        } else if (getTurnValue(currentTurn, 1) == 1) {
            trainingAllowed = 0;
            scheduleNextEvent();
        } else if (getTurnValue(currentTurn, 1) == 6) {
            if (energy == 0) {
                energy = 3;
            } else {
                energy = 6;
            }
        } else {
            // Marks column 30 of the active event when a turn with action 2 passes.
            if (getTurnValue(currentTurn, 1) == 2 && entityTable[playerStats[0][15]][30] == 0) {
                entityTable[playerStats[0][15]][30] = 1;
            }
            trainingAllowed = 1;
            restAllowed = 1;
        }
        // Incrementing currentTurn along with the row shift keeps every turn reachable through
        // getTurnValue: the turn in row 4 moves to row 3 as it becomes current.
        currentTurn++;
        for (int i = 0; i < turnTable.length - 1; i++) {
            for (int j = 0; j < turnTable[i].length; j++) {
                turnTable[i][j] = turnTable[i + 1][j];
            }
        }
        for (int j = 0; j < turnTable[0].length; j++) {
            turnTable[turnTable.length - 1][j] = 0;
        }
        // The newly exposed last row has no entity and action 0.
        turnTable[turnTable.length - 1][0] = -1;
        // party upkeep is paid every turn
        if (partyTable[activeParty][1] <= playerStats[0][13]) {
            playerStats[0][13] -= partyTable[activeParty][1];
        } else {
            // When the upkeep cannot be paid, gold becomes 0, the party's column-14 text is
            // queued, and partyExpired makes updateCalendar drop back to party 0.
            playerStats[0][13] = 0;
            queueMessage(partyTable[activeParty][14], 794, 1);
            partyExpired = true;
        }
        syncValues(false);
        // turnAdvanced makes updateCalendar resync activeTurn and start the card scroll once no
        // queued message is showing.
        turnAdvanced = true;
    }

    /**
     * Snaps the action buttons into place and restarts the hint scroll and the card animation
     * speed.
     */
    private static void resetScroll() {
        snapButtons();
        messageScroll = 0;
        frameAccum = 0;
        scrollSpeed = 0;
    }

    /**
     * Main turn screen. Unseen tips take all input first. Otherwise a queued message uses the
     * select keys to page through it or pop it. With no message, left and right change the current
     * turn's action and select carries it out, either advancing the turn here, opening training,
     * or starting a battle.
     */
    private static void updateCalendar() {
        if (stateStep == -1) {
            selectLayout(1);
            scrollDir = 0;
            scrollOffset = 0;
            scrollSpeed = 0;
            frameAccum = 0;
            scrollAccum = 0;
            activeTurn = currentTurn;
            playerTargetOffset = 0;
            rivalTargetOffset = 0;
            playerOffset = 0;
            rivalOffset = 0;
            rankAnimTick = 0;
            scrollPause = 30;
            messageScroll = 0;
            snapButtons();
            stateStep++;
            // Each party's intro text is queued on the first calendar visit with that party
            // active.
            if (partyIntroPending[activeParty] == 1) {
                queueMessage(partyTable[activeParty][11], -1, 1);
                partyIntroPending[activeParty] = 0;
            }
        }
        // Low-energy tips (group 5) only count at energy 2 or less.
        mainTip = findTip(1);
        energyTip = energy <= 2 ? findTip(5) : -1;
        if (mainTip < 0 && energyTip < 0) {
            // Waits until queued messages clear before scrolling the cards to the new turn.
            if (turnAdvanced && messageQueued != 1) {
                turnAdvanced = false;
                activeTurn = currentTurn;
                scrollDir = -1;
                resetScroll();
                System.out.println("adfasd");
            }
            // Hint scroll: the text rests at 0 for 30 frames, then moves up one unit per frame. On
            // passing -textHeight it jumps to +textHeight, scrolls back in, and pauses again when
            // it reaches 0.
            if (messageScroll != 0) {
                messageScroll--;
                if (messageScroll == 0) {
                    scrollPause = 30;
                }
            } else {
                scrollPause--;
                if (scrollPause <= 0) {
                    messageScroll--;
                }
            }
            short textWidth = activeRows[2][3];
            int textHeight = measureText(0, messageText, 0, 0, textWidth, 9999);
            if (messageScroll < -textHeight) {
                messageScroll = textHeight;
            }
            // An open popup takes this frame's input.
            if (popupState[0] == 1) {
                updatePopup();
                return;
            }
            int turn = activeTurn;
            int entity = getTurnValue(turn, 0);
            int action = getTurnValue(turn, 1);
            updateButtonTargets();
            // Switching back to party 0 waits until the upkeep message is no longer on screen.
            if (partyExpired && (messageText <= 0 || messageQueued != 1)) {
                activeParty = 0;
                partyExpired = false;
            }
            // This branch runs unless a select key is pressed while a queued message is showing;
            // that case falls through to the message paging below.
            if (!isPressed(16416) && !isPressed(65536) || messageText <= 0 || messageQueued != 1) {
                if (scrollDir == 0) {
                    if (isPressed(32768) && (messageText <= 0 || messageQueued != 1)) {
                        playSelectSound();
                        exitToMenu();
                    } else {
                        // A held key matching mask 1 opens the status screen for character 0.
                        if (isHeld(1) && (messageText <= 0 || messageQueued != 1)) {
                            playMoveSound();
                            viewedCharacter = 0;
                            setScreen(100);
                            return;
                        }
                        // Left and right only change the action when no message is blocking.
                        // Otherwise, a select key on the current turn carries the action out.
                        if (!isPressed(4112) && !isPressed(8256) || messageText > 0 && messageQueued == 1 || mainTip != -1 || energyTip != -1) {
                            if ((isPressed(16416) || isPressed(65536)) && turn == currentTurn) {
                                playSelectSound();
                                // Action 0 needs restAllowed, and action 1 needs trainingAllowed
                                // and opens screen 60. Actions 2 and 4 fight the event's next
                                // opponent. Action 3 fights a nearby opponent only when the turn's
                                // entity is 0 or below. Action 6 just passes the turn.
                                if (action == 0) {
                                    if (restAllowed == 1) {
                                        advanceTurn();
                                        scrollPause = 30;
                                        return;
                                    }
                                } else if (action == 1) {
                                    if (trainingAllowed == 1) {
                                        setScreen(60);
                                        return;
                                    }
                                } else {
                                    if (action == 2) {
                                        buildTargets();
                                        startEventBattle();
                                        return;
                                    }
                                    if (action == 3) {
                                        if (entity <= 0) {
                                            buildTargets();
                                            startRandomBattle();
                                            return;
                                        }
                                    } else {
                                        if (action == 4) {
                                            buildTargets();
                                            startEventBattle();
                                            return;
                                        }
                                        if (action == 6) {
                                            advanceTurn();
                                            scrollPause = 30;
                                        }
                                    }
                                }
                                return;
                            }
                        } else {
                            playMoveSound();
                            boolean canChange = false;
                            // Only the current turn's action can change, and never while that
                            // action is 2.
                            if (turn == currentTurn && action != 2) {
                                canChange = true;
                            }
                            if (canChange) {
                                scrollPause = 30;
                                messageScroll = 0;
                                if (isPressed(4112)) {
                                    action = nextAction(-1);
                                }
                                if (isPressed(8256)) {
                                    action = nextAction(1);
                                }
                                setTurnValue(turn, 1, action);
                            }
                            setTurnValue(turn, 1, action);
                        }
                    }
                    // Each rect moves half its remaining distance per frame. An x going from 10
                    // towards 30 runs 20, 25, 27, 28, 29 and then holds, because half of a gap of
                    // 1 is 0 in integer division.
                    for (int i = 0; i < buttonRects.length; i++) {
                        buttonRects[i][0] += (buttonRects[i][4] - buttonRects[i][0]) / 2;
                        buttonRects[i][1] += (buttonRects[i][5] - buttonRects[i][1]) / 2;
                        buttonRects[i][2] += (buttonRects[i][6] - buttonRects[i][2]) / 2;
                        buttonRects[i][3] += (buttonRects[i][7] - buttonRects[i][3]) / 2;
                    }
                }
                return;
            }
            playSelectSound();
            // messageDone comes from the latest drawMessage. On the final page the queue shifts up
            // and slot 1 becomes the shown message; otherwise the page number advances.
            if (messageDone) {
                messagePage = 0;
                messageText = messageQueue[1][0];
                messageTitle = messageQueue[1][1];
                messageIcon = messageQueue[1][2];
                messageIconText = messageQueue[1][3];
                messageRival = messageQueue[1][4];
                for (int i = 0; i < messageQueue.length - 1; i++) {
                    for (int j = 0; j < messageQueue[0].length; j++) {
                        messageQueue[i][j] = messageQueue[i + 1][j];
                    }
                }
                queueCount--;
                for (int j = 0; j < messageQueue[0].length; j++) {
                    messageQueue[messageQueue.length - 1][j] = -1;
                }
                // An emptied queue drops back to hint mode.
                if (messageText == -1) {
                    messageQueued = 0;
                    return;
                }
            } else {
                messagePage++;
            }
            return;
        }
        // Tip input: key 16416 or 65536 pages the tip, and 32768 skips the whole group being
        // shown.
        if (!isPressed(16416)) {
            if (isPressed(32768)) {
                playSelectSound();
                int tipScreen = 1;
                if (energyTip >= 0) {
                    tipScreen = 5;
                }
                skipTips(tipScreen);
                return;
            }
            if (!isPressed(65536)) {
                return;
            }
            playSelectSound();
        }
        advanceTip();
    }

    /**
     * Card scrolling is advanced here in the draw pass, not in updateCalendar, so it moves once
     * per drawn frame.
     */
    private static void drawCalendar() {
        drawRowText(27, 674);
        int clipX = rowX(28);
        int clipY = rowY(28);
        short clipW = activeRows[28][3];
        short clipH = activeRows[28][4];
        graphics.setClip(clipX, clipY, clipW, clipH);
        if (scrollDir != 0 && (messageText <= 0 || messageQueued != 1) && popupState[0] == 0) {
            updateButtonTargets();
            // frameAccum counts quarter steps of sprite 0, animation 0, and is held on that
            // animation's last frame.
            frameAccum += 2;
            int frames = sprites[0].getAnimLength(0);
            if (frameAccum >> 2 >= frames) {
                frameAccum = (frames - 1) << 2;
            }
            // Speed rises by one per frame up to 20 and half of it is applied, so the offset moves
            // 0, 0, 1, 1, 2, 2 and so on, up to 10 per frame.
            scrollOffset += scrollDir * (scrollSpeed / 2);
            scrollAccum += scrollDir * (scrollSpeed / 2);
            scrollSpeed++;
            scrollSpeed = scrollSpeed < 20 ? scrollSpeed : 20;
            int cardY = 0;
            int targetY = rowY(29);
            if (scrollDir < 0) {
                cardY = rowY(9) + scrollOffset;
            } else if (scrollDir > 0) {
                cardY = rowY(6) + scrollOffset;
            }
            // Once the moving card reaches row 29's y, the scroll ends and the cards are redrawn
            // without offset; the overshoot is folded into scrollAccum.
            if (scrollDir > 0 && cardY >= targetY || scrollDir < 0 && cardY <= targetY) {
                int overshoot = targetY - cardY < 0 ? -(targetY - cardY) : targetY - cardY;
                if (scrollDir > 0) {
                    activeTurn--;
                    scrollAccum = scrollAccum - overshoot;
                } else if (scrollDir < 0) {
                    activeTurn = currentTurn;
                    scrollAccum = scrollAccum + overshoot;
                }
                scrollOffset = 0;
                scrollDir = 0;
            }
        }
        // Cards for the previous turn, the current turn and the three following turns.
        drawTurnCard(6, -1);
        drawTurnCard(18, 0);
        drawTurnCard(9, 1);
        drawTurnCard(12, 2);
        drawTurnCard(15, 3);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (mainTip < 0 && energyTip < 0) {
            drawMessageBox();
        }
        // The blinking hint only shows when there is no queued message and no tip.
        if ((messageText <= 0 || messageQueued != 1) && mainTip == -1 && energyTip == -1) {
            drawHint();
        }
        drawHud();
        if (mainTip < 0 && energyTip < 0) {
            if (messageText <= 0 || messageQueued != 1) {
                setSoftKeys(668, -1);
            }
            if (mainTip < 0 && energyTip < 0) {
                if (messageQueued == 0) {
                    int event = playerStats[0][15];
                    // questBlocked is true when the active event is type 2 and not yet resolved.
                    boolean questBlocked = event >= 0 && entityTable[event][0] == 2 && entityTable[event][31] == 0;
                    // The right soft key is offered only when the current action can be carried
                    // out: action 0 needs restAllowed, action 1 needs trainingAllowed, and action
                    // 3 needs no unresolved type-2 event.
                    if ((getTurnValue(currentTurn, 1) != 0 || restAllowed == 1) && (getTurnValue(currentTurn, 1) != 1 || trainingAllowed == 1)
                            && (getTurnValue(currentTurn, 1) != 3 || !questBlocked)) {
                        setSoftKeys(-1, 669);
                    }
                } else {
                    setSoftKeys(-1, 640);
                }
            }
        } else {
            setSoftKeys(666, 640);
        }
        drawHud();
        if (popupState[0] == 1) {
            drawPopup();
        }
        drawTip(mainTip);
        drawTip(energyTip);
    }

    /**
     * Steps from the current turn's action in the given direction to the next action the turn
     * allows, wrapping over 0 to 6. While the current action is 6, only 6 (and 4 on type-4
     * entities) qualifies. Otherwise 0 and 1 qualify, 3 only when the entity is not type 4, and 4
     * only when it is; 2 and 5 are never offered. Going up from 1 returns 3, and from 3 the search
     * passes 4, 5 and 6 and wraps to 0.
     */
    private static int nextAction(int direction) {
        int turn = currentTurn;
        int entity = getTurnValue(turn, 0);
        int action = getTurnValue(turn, 1);
        int current = getTurnValue(currentTurn, 1);
        // A turn with no entity reads entity 0's type.
        if (entity < 0) {
            entity = 0;
        }
        int candidate = action + direction;
        search: while (true) {
            int value = candidate;
            boolean found = false;
            while (!found) {
                found = true;
                if ((value != 0 || current == 6) && (value != 1 || current == 6) && (value != 3 || entityTable[entity][0] == 4 || current == 6)
                        && (value != 6 || current != 6) && (value != 4 || entityTable[entity][0] != 4)) {
                    found = false;
                    value += direction;
                }
                // Running off either end restarts the search from the other end.
                if (value < 0) {
                    candidate = 6;
                    continue search;
                }
                if (value >= 7) {
                    candidate = 0;
                    continue search;
                }
            }
            return value;
        }
    }

    /**
     * offset picks the card's turn relative to activeTurn, shifted by scrollDir while scrolling;
     * negative turns are not drawn. The two moving cards use sprite 0 animations 0 to 3 and the
     * others static frames 2 to 5, chosen by whether the turn has an event. Marker parts in the
     * frame place the day label and the action text.
     */
    private static void drawTurnCard(int row, int offset) {
        int x = rowX(row);
        int y = rowY(row) + scrollOffset;
        int turn;
        if ((turn = activeTurn + offset + scrollDir) < 0) {
            return;
        }
        int entity = getTurnValue(turn, 0);
        int action = getTurnValue(turn, 1);
        // hasEvent is false only when no entity is scheduled and the action is not 6.
        boolean hasEvent = !(entity < 0 && action != 6);
        int labelX;
        int labelY;
        int iconX;
        int iconY;
        if (scrollDir > 0 && row == 6 || scrollDir < 0 && row == 9) {
            int anim = !hasEvent ? 0 : 2;
            sprites[0].drawAnimFrame(graphics, anim, frameAccum >> 2, x, y, 0);
            labelX = animPartX(0, anim, frameAccum >> 2, 0);
            labelY = animPartY(0, anim, frameAccum >> 2, 0);
            iconX = animPartX(0, anim, frameAccum >> 2, 1);
            iconY = animPartY(0, anim, frameAccum >> 2, 1);
        } else if (scrollDir != 0 && row == 18) {
            int anim = !hasEvent ? 1 : 3;
            sprites[0].drawAnimFrame(graphics, anim, frameAccum >> 2, x, y, 0);
            labelX = animPartX(0, anim, frameAccum >> 2, 0);
            labelY = animPartY(0, anim, frameAccum >> 2, 0);
            iconX = animPartX(0, anim, frameAccum >> 2, 1);
            iconY = animPartY(0, anim, frameAccum >> 2, 1);
        } else {
            int frame = row == 18 ? (!hasEvent ? 3 : 2) : (!hasEvent ? 5 : 4);
            sprites[0].drawFrame(graphics, frame, x, y, 0);
            labelX = partX(0, frame, 0);
            labelY = partY(0, frame, 0);
            iconX = partX(0, frame, 1);
            iconY = partY(0, frame, 1);
        }
        // Action text ids: 0 is 688, 1 is 690, 2 is 692 for multi-turn events or 696 for one-turn
        // ones, 3 is 694, 4 is 696, 5 is 698 and 6 is 700. The hint text is the id right after.
        int textId = 688;
        if (action != 0) {
            if (action == 1) {
                textId = 690;
            } else if (action == 2) {
                textId = entityTable[getTurnValue(turn, 0)][10] > 1 ? 692 : 696;
            } else if (action == 3) {
                textId = 694;
            } else if (action == 4) {
                textId = 696;
            } else if (action == 5) {
                textId = 698;
            } else if (action == 6) {
                textId = 700;
            }
        }
        short font = activeRows[row + 1][8];
        short width = activeRows[row + 1][3];
        short height = activeRows[row + 1][4];
        short hAlign = activeRows[row + 1][6];
        short vAlign = activeRows[row + 1][5];
        int day;
        // The day shown is turn + 1, capped at 99.
        if ((day = turn + 1) > 99) {
            day = 99;
        }
        GameCanvas.loadText(705);
        GameCanvas.appendText("" + day);
        drawTextBox(font, -1, GameCanvas.getTextBuffer(), labelX + x, labelY + y, width, height, hAlign, vAlign);
        drawTextBox(activeRows[row + 2][8], -1, textId, iconX + x, iconY + y, activeRows[row + 2][3], activeRows[row + 2][4], activeRows[row + 2][6], activeRows[row + 2][5]);
        // On the centre card with no scroll, draws the previous, chosen and next action buttons in
        // their animated rects, each clipped to its rect. Actions 2 and 6 show only the chosen
        // button, and frame 40 overlays a chosen action that cannot be carried out.
        if (row == 18 && scrollDir == 0) {
            int previous = nextAction(-1);
            int next = nextAction(1);
            if (action != 2 && action != 6) {
                graphics.setClip(buttonRects[previous][0], buttonRects[previous][1], buttonRects[previous][2], buttonRects[previous][3]);
                sprites[2].drawFrame(graphics, previous, buttonRects[previous][0], buttonRects[previous][1], 0);
                sprites[2].drawFrame(graphics, 39, buttonRects[previous][0], buttonRects[previous][1], 0);
            }
            graphics.setClip(buttonRects[action][0], buttonRects[action][1], buttonRects[action][2], buttonRects[action][3]);
            sprites[2].drawFrame(graphics, action, buttonRects[action][0], buttonRects[action][1], 0);
            if (action == 0 && restAllowed == 0 || action == 1 && trainingAllowed == 0 || action == 3 && entity > 0) {
                sprites[2].drawFrame(graphics, 40, buttonRects[action][0], buttonRects[action][1], 0);
            }
            if (action != 2 && action != 6) {
                graphics.setClip(buttonRects[next][0], buttonRects[next][1], buttonRects[next][2], buttonRects[next][3]);
                sprites[2].drawFrame(graphics, next, buttonRects[next][0], buttonRects[next][1], 0);
                sprites[2].drawFrame(graphics, 39, buttonRects[next][0], buttonRects[next][1], 0);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Hint for the chosen action, or a text explaining why it is blocked. Mode 0 leaves
            // queued messages untouched.
            queueMessage(action == 0 && restAllowed == 0 ? 798 : action == 1 && trainingAllowed == 0 ? 799 : action == 3 && entity > 0 ? 800 : textId + 1, -1, 0);
            // Restores the calendar card clip for the cards drawn after this one.
            int clipX = rowX(28);
            int clipY = rowY(28);
            short clipW = activeRows[28][3];
            short clipH = activeRows[28][4];
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        // Rows 47 and 48 appear only when the player may change the current action.
        if (activeTurn == currentTurn && offset == 0 && action != 2 && action != 6 && scrollDir == 0 && (messageText <= 0 || messageQueued != 1)
                && mainTip == -1 && energyTip == -1) {
            drawRow(48);
            drawRow(47);
        }
    }

    /**
     * Empties the whole window and gives the starting turn action 1.
     */
    private static void resetTurns() {
        startFlag = 0;
        energy = 6;
        activeTurn = 0;
        currentTurn = 0;
        scrollOffset = 0;
        scrollSpeed = 0;
        frameAccum = 0;
        scrollAccum = 0;
        restAllowed = 1;
        trainingAllowed = 1;
        for (int i = 1; i < partyIntroPending.length; i++) {
            partyIntroPending[i] = 1;
        }
        partyIntroPending[0] = 0;
        for (int i = 0; i < turnTable.length; i++) {
            for (int j = 0; j < turnTable[i].length; j++) {
                turnTable[i][j] = 0;
            }
            turnTable[i][0] = -1;
        }
        turnTable[3][1] = 1;
    }

    /**
     * Turns with action 2 or 4 use the event's opponent list. Once all quests are done, every
     * other character is a candidate. Otherwise the candidates are characters close in rank value,
     * in index order.
     */
    private static void buildTargets() {
        if (getTurnValue(currentTurn, 1) == 2) {
            targetIds = entityIds[getTurnValue(currentTurn, 0)];
            return;
        }
        if (getTurnValue(currentTurn, 1) == 4) {
            targetIds = entityIds[getTurnValue(currentTurn, 0)];
            return;
        }
        if (questsComplete) {
            targetIds = new int[35];
            int n = 0;
            for (int i = 1; i < 36; i++) {
                targetIds[n++] = i;
            }
            return;
        }
        // opponents within two ranks of the player
        int count = 0;
        for (int i = 0; i < 36; i++) {
            // A player at rank value 10 takes the characters at 8 through 12.
            if (Math.abs(playerStats[0][6] - playerStats[i][6]) <= 2 && i != 0) {
                count++;
            }
        }
        targetIds = new int[count];
        int n = 0;
        for (int i = 0; i < 36; i++) {
            if (Math.abs(playerStats[0][6] - playerStats[i][6]) <= 2 && i != 0) {
                targetIds[n++] = i;
            }
        }
    }

    private static void drawMessageBox() {
        drawRow(0);
        drawMessage();
        int portraitX = rowX(1);
        int portraitY = rowY(1);
        sprites[partyTable[activeParty][10]].drawFrame(graphics, 0, portraitX, portraitY, 0);
    }

    private static void queueMessage(int text, int title, int queued, int rival) {
        queueMessage(text, title, queued, -1, -1, rival);
    }

    private static void queueMessage(int text, int title, int queued, int icon, int iconText) {
        queueMessage(text, title, queued, icon, iconText, -1);
    }

    private static void queueMessage(int text, int title, int queued) {
        queueMessage(text, title, queued, -1, -1, -1);
    }

    /**
     * Mode 0 sets only the hint text and is ignored while anything is queued. Any other mode
     * appends to the queue and shows slot 0. The count stops at 4, so once the queue is full each
     * new message overwrites slot 4.
     */
    private static void queueMessage(int text, int title, int queued, int icon, int iconText, int rival) {
        int mode;
        if (queued == 0) {
            if (queueCount != 0) {
                return;
            }
            messageText = text;
            messageTitle = -1;
            messageIcon = -1;
            messageIconText = -1;
            messageRival = -1;
            mode = 0;
        } else {
            messageQueue[queueCount][0] = text;
            messageQueue[queueCount][1] = title;
            messageQueue[queueCount][2] = icon;
            messageQueue[queueCount][3] = iconText;
            messageQueue[queueCount][4] = rival;
            queueCount++;
            if (queueCount > messageQueue.length - 1) {
                queueCount = messageQueue.length - 1;
            }
            messageText = messageQueue[0][0];
            messageTitle = messageQueue[0][1];
            messageIcon = messageQueue[0][2];
            messageIconText = messageQueue[0][3];
            messageRival = messageQueue[0][4];
            mode = 1;
        }
        messageQueued = mode;
    }

    /**
     * Hint mode draws the text clipped to row 4, scrolled by messageScroll when it is taller than
     * the clip and vertically centred otherwise. Queued mode draws the paged message, then the
     * optional title, icon and rival comparison.
     */
    private static void drawMessage() {
        if (messageText >= 0) {
            short font = activeRows[2][8];
            int textX = rowX(2);
            int textY = rowY(2);
            short width = activeRows[2][3];
            short height = activeRows[2][4];
            short hAlign = activeRows[2][6];
            short vAlign = activeRows[2][5];
            if (messageQueued == 0) {
                int clipX = rowX(4);
                int clipY = rowY(4);
                short clipW = activeRows[4][3];
                short clipH = activeRows[4][4];
                int textHeight = measureText(font, messageText, 0, 0, width, 9999);
                graphics.setClip(clipX, clipY, clipW, clipH);
                if (textHeight > clipH) {
                    drawPagedText(0, 0, messageText, textX, textY + messageScroll, width, textHeight, messagePage, hAlign, vAlign);
                } else {
                    drawPagedText(0, 0, messageText, textX, textY, width, height, 0, hAlign, 1);
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            }
            sprites[0].drawFrame(graphics, 74, 0, 0, 0);
            messageDone = drawPagedText(0, 0, messageText, textX, textY, width, height, messagePage, hAlign, vAlign);
            if (messageTitle >= 0) {
                drawRow(30);
                drawTextBox(activeRows[44][8], activeRows[44][10], messageTitle, rowX(44), rowY(44), activeRows[44][3], activeRows[44][4], activeRows[44][6], activeRows[44][5]);
            }
            if (messageIcon >= 0) {
                drawRow(42);
                int iconX = rowX(43);
                int iconY = rowY(43);
                // Icon 1000 selects frame 3 of the special icon sprite instead of a frame of
                // sprite 2.
                if (messageIcon != 1000) {
                    sprites[2].drawFrame(graphics, messageIcon, iconX, iconY, 0);
                } else {
                    GameCanvas.specialIconSprite.drawFrame(graphics, 3, iconX, iconY, 0);
                }
                if (messageIconText >= 0) {
                    drawRowText(45, messageIconText);
                }
            }
            // Rival comparison. Its first frame sets up the rows so the player and rival blocks
            // trade places, and from tick 25 the offsets ease towards their targets by a quarter
            // of the gap plus one unit per frame.
            if (messageRival >= 0) {
                int ownRank = playerStats[0][6];
                int rivalRank = playerStats[messageRival][6];
                drawRow(31);
                if (rankAnimTick == 0) {
                    int distance = rowY(32) - rowY(36);
                    // distance is the gap between rows 32 and 36. If the player's rank value is
                    // lower, both blocks start in place and move apart; otherwise they start
                    // displaced and settle back to 0.
                    if (ownRank < rivalRank) {
                        playerTargetOffset = -distance;
                        rivalTargetOffset = distance;
                        playerOffset = 0;
                        rivalOffset = 0;
                    } else {
                        playerTargetOffset = 0;
                        rivalTargetOffset = 0;
                        playerOffset = -distance;
                        rivalOffset = distance;
                    }
                    // Column 1 of each character becomes the frame of its portrait row.
                    activeRows[38][4] = (short) playerStats[messageRival][1];
                    activeRows[41][4] = (short) playerStats[0][1];
                }
                if (rankAnimTick > 24) {
                    playerOffset += (playerTargetOffset - playerOffset) / 4;
                    rivalOffset += (rivalTargetOffset - rivalOffset) / 4;
                    if (playerOffset < playerTargetOffset) {
                        playerOffset++;
                    } else if (playerOffset > playerTargetOffset) {
                        playerOffset--;
                    }
                    if (rivalOffset < rivalTargetOffset) {
                        rivalOffset++;
                    } else if (rivalOffset > rivalTargetOffset) {
                        rivalOffset--;
                    }
                }
                drawRowOffset(38, 0, rivalOffset);
                drawRowContent(40, characterName(messageRival), -1, 0, rivalOffset);
                // The player's block blinks, 3 frames on and 3 off, until tick 25.
                if (rankAnimTick > 24 || rankAnimTick % 6 < 3) {
                    int markX = rowX(36);
                    int markY = rowY(32);
                    int markRow;
                    if (ownRank < rivalRank) {
                        sprites[0].drawFrame(graphics, 85, markX, markY + playerOffset, 0);
                        markRow = 33;
                    } else {
                        sprites[0].drawFrame(graphics, 86, markX, markY + playerOffset, 0);
                        markRow = 37;
                    }
                    drawRowOffset(markRow, 0, playerOffset);
                    drawRowOffset(41, 0, playerOffset);
                    drawRowContent(35, characterName(0), -1, 0, playerOffset);
                }
                // The rank numbers stay fixed while the blocks move: row 34 holds the larger value
                // and row 39 the smaller.
                if (ownRank < rivalRank) {
                    drawRowContent(34, toBytes("" + rivalRank), -1, 0, 0);
                    drawRowContent(39, toBytes("" + ownRank), -1, 0, 0);
                } else {
                    drawRowContent(39, toBytes("" + rivalRank), -1, 0, 0);
                    drawRowContent(34, toBytes("" + ownRank), -1, 0, 0);
                }
                rankAnimTick++;
            }
            drawRow(3);
        }
    }

    /**
     * Blinks 6 frames on and 6 off.
     */
    private static void drawHint() {
        if (frameCount % 12 < 6) {
            drawRowText(46, 797);
        }
    }

    /**
     * Sets the target rects only. The previous action goes to row 21 with row 24's size, the next
     * action to row 23 with row 26's size, and the current action to row 22 with row 25's size
     * plus one. updateCalendar then eases the drawn rects towards these targets.
     */
    private static void updateButtonTargets() {
        int prevX = rowX(21);
        int prevY = rowY(21);
        short prevW = activeRows[24][3];
        short prevH = activeRows[24][4];
        int previous = nextAction(-1);
        buttonRects[previous][4] = prevX;
        buttonRects[previous][5] = prevY;
        buttonRects[previous][6] = prevW;
        buttonRects[previous][7] = prevH;
        int nextX = rowX(23);
        int nextY = rowY(23);
        short nextW = activeRows[26][3];
        short nextH = activeRows[26][4];
        int next = nextAction(1);
        buttonRects[next][4] = nextX;
        buttonRects[next][5] = nextY;
        buttonRects[next][6] = nextW;
        buttonRects[next][7] = nextH;
        int currentX = rowX(22);
        int currentY = rowY(22);
        int currentW = activeRows[25][3] + 1;
        int currentH = activeRows[25][4] + 1;
        buttonRects[getTurnValue(activeTurn, 1)][4] = currentX;
        buttonRects[getTurnValue(activeTurn, 1)][5] = currentY;
        buttonRects[getTurnValue(activeTurn, 1)][6] = currentW;
        buttonRects[getTurnValue(activeTurn, 1)][7] = currentH;
    }

    /**
     * Same placement as updateButtonTargets, but the drawn rect is set equal to the target so the
     * buttons jump without easing. The current button here has row 25's exact size, without the
     * extra unit.
     */
    private static void snapButtons() {
        int prevX = rowX(21);
        int prevY = rowY(21);
        short prevW = activeRows[24][3];
        short prevH = activeRows[24][4];
        int previous = nextAction(-1);
        buttonRects[previous][4] = prevX;
        buttonRects[previous][5] = prevY;
        buttonRects[previous][6] = prevW;
        buttonRects[previous][7] = prevH;
        buttonRects[previous][0] = prevX;
        buttonRects[previous][1] = prevY;
        buttonRects[previous][2] = prevW;
        buttonRects[previous][3] = prevH;
        int nextX = rowX(23);
        int nextY = rowY(23);
        short nextW = activeRows[26][3];
        short nextH = activeRows[26][4];
        int next = nextAction(1);
        buttonRects[next][4] = nextX;
        buttonRects[next][5] = nextY;
        buttonRects[next][6] = nextW;
        buttonRects[next][7] = nextH;
        buttonRects[next][0] = nextX;
        buttonRects[next][1] = nextY;
        buttonRects[next][2] = nextW;
        buttonRects[next][3] = nextH;
        int currentX = rowX(22);
        int currentY = rowY(22);
        short currentW = activeRows[25][3];
        short currentH = activeRows[25][4];
        buttonRects[getTurnValue(activeTurn, 1)][4] = currentX;
        buttonRects[getTurnValue(activeTurn, 1)][5] = currentY;
        buttonRects[getTurnValue(activeTurn, 1)][6] = currentW;
        buttonRects[getTurnValue(activeTurn, 1)][7] = currentH;
        buttonRects[getTurnValue(activeTurn, 1)][0] = currentX;
        buttonRects[getTurnValue(activeTurn, 1)][1] = currentY;
        buttonRects[getTurnValue(activeTurn, 1)][2] = currentW;
        buttonRects[getTurnValue(activeTurn, 1)][3] = currentH;
    }

    // turn table rows are relative to the current turn, with the current turn in row 3
    public static int getTurnValue(int turn, int column) {
        int slot;
        // Rows 1 to 11 are reachable, covering turns currentTurn - 2 to currentTurn + 8; anything
        // else reads -1. At currentTurn 10, turn 12 is row 5 and turn 7 reads -1.
        if ((slot = turn - currentTurn + 3) > 0 && slot < turnTable.length) {
            return turnTable[slot][column];
        }
        return -1;
    }

    /**
     * Writes outside the same window are dropped.
     */
    private static void setTurnValue(int turn, int column, int value) {
        int slot;
        if ((slot = turn - currentTurn + 3) > 0 && slot < turnTable.length) {
            turnTable[slot][column] = value;
        }
    }

    /**
     * Entry 15's records continue in the rows after entry 14's, and row 100 is then set up as the
     * rematch event.
     */
    private static void loadEvents() {
        activeTurn = 0;
        loadEntityRecords(15, loadEntityRecords(14, 0));
        initSummonEntity();
    }

    /**
     * Returns rows 0 to 99 to unscheduled and unresolved, with the full battle count. Loaded data
     * and row 100 are kept.
     */
    private static void resetEvents() {
        for (int i = 0; i < 100; i++) {
            entityTable[i][29] = -1;
            entityTable[i][30] = 0;
            entityTable[i][31] = 0;
            entityTable[i][32] = 0;
            entityTable[i][33] = entityTable[i][28] - 1;
        }
        opponentIndex = 0;
    }

    /**
     * Reads records until the entry ends: a little-endian 32-bit type, then a body specific to
     * that type. Unknown types still take a row but read no body. Returns the next free row.
     */
    private static int loadEntityRecords(int entry, int index) {
        byte[] resource = GameCanvas.resourceData;
        int pos = GameCanvas.getEntryOffset(entry);
        int end = pos + GameCanvas.getEntrySize(entry);
        while (pos < end) {
            entityTable[index][0] = (resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24);
            switch (entityTable[index][0]) {
                case 2:
                    pos = readEntityType2(resource, pos, index);
                    break;
                case 4:
                    pos = readEntityType4(resource, pos, index);
                    break;
                case 5:
                    pos = readEntityType5(resource, pos, index);
                    break;
                case 6:
                    pos = readEntityType6(resource, pos, index);
                    break;
                case 7:
                    pos = readEntityType7(resource, pos, index);
                    break;
                default:
                    break;
            }
            index++;
        }
        return index;
    }

    /**
     * Rolls for a new event. Once all quests are done, the first character with an unwon quest
     * becomes the rematch on the next turn. Otherwise each event that is unscheduled (or has
     * column 22 at 0), whose requirements are met and whose column 21 reaches a fresh roll, fires.
     * Types 2 to 5 are placed on the turn window and end the search; types 6 and 7 let the scan
     * continue. Returns the row scheduled, or -1.
     */
    private static int scheduleNextEvent() {
        if (!questsComplete) {
            checkQuestsComplete();
        }
        if (questsComplete) {
            for (int i = 1; i < 36; i++) {
                if (openQuestIcon(i) >= 0) {
                    rematchOpponent = i;
                    entityTable[100][7] = rematchOpponent;
                    entityIds[100][0] = entityTable[100][7];
                    setTurnValue(currentTurn + 1, 0, 100);
                    queueMessage(937, 938, 937, 2, -1);
                    opponentIndex = 0;
                    playerStats[0][15] = 100;
                    syncValues(false);
                    return 100;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (entityTable[i][29] == -1 || entityTable[i][22] == 0) {
                int roll = TrigMath.randomInRange(0, 100);
                // Columns 13, 15 and 14 are minimum points in stats 5, 10 and 4. Column 16 names a
                // bit that must be set in column 11 (-1 for none), and column 17 is the minimum
                // number of wins. Gold must be below column 18 and at least column 19 (-1 for
                // none). Column 20 is the highest rank value allowed, and column 21 is compared
                // against the roll.
                if (entityTable[i][13] <= playerStats[0][5] && entityTable[i][15] <= playerStats[0][10]
                        && (entityTable[i][16] == -1 || (1 << entityTable[i][16] & playerStats[0][11]) != 0) && entityTable[i][17] <= playerStats[0][7]
                        && (entityTable[i][18] > playerStats[0][13] || entityTable[i][18] == -1)
                        && (entityTable[i][19] <= playerStats[0][13] || entityTable[i][19] == -1)
                        && (entityTable[i][20] >= playerStats[0][6] || entityTable[i][20] == -1) && entityTable[i][14] <= playerStats[0][4]
                        && entityTable[i][21] >= roll) {
                    entityTable[i][29] = 1;
                    switch (entityTable[i][0]) {
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            // The event starts column 9 turns ahead and fills column 10 turns, but
                            // only if the start turn is free and not forced to action 6. For type
                            // 2, bit k of column 12 makes turn k a battle (2) or a plain turn (0):
                            // pattern 5 over 3 turns gives 2, 0, 2.
                            int pattern = entityTable[i][12];
                            int start;
                            if (getTurnValue(start = currentTurn + entityTable[i][9], 0) == -1 && getTurnValue(start, 1) != 6) {
                                for (int turn = start; turn < entityTable[i][10] + start; turn++) {
                                    setTurnValue(turn, 0, i);
                                    setTurnValue(turn, 1, entityTable[i][0]);
                                    if (entityTable[i][0] == 2) {
                                        if ((pattern & 1) != 0) {
                                            setTurnValue(turn, 1, 2);
                                        } else {
                                            setTurnValue(turn, 1, 0);
                                        }
                                    }
                                    pattern >>= 1;
                                }
                                if (entityTable[i][0] == 2) {
                                    restAllowed = 1;
                                    trainingAllowed = 1;
                                    int icon;
                                    if ((icon = entityTable[i][6]) != 1000) {
                                        icon += 20;
                                    }
                                    queueMessage(entityTable[i][3], 762, 1, icon, entityTable[i][1]);
                                } else if (entityTable[i][0] == 4) {
                                    queueMessage(entityTable[i][3], 763, 1, 4, -1);
                                } else if (entityTable[i][0] == 5) {
                                    queueMessage(entityTable[i][3], 764, 1, 5, -1);
                                }
                                // Column 19 is also an entry fee taken from gold.
                                playerStats[0][13] -= entityTable[i][19] == -1 ? 0 : entityTable[i][19];
                                opponentIndex = 0;
                                playerStats[0][15] = i;
                                syncValues(false);
                                return i;
                            }
                            // A blocked start turn leaves the event unscheduled, so a later roll
                            // can try it again.
                            entityTable[i][29] = -1;
                            break;
                        }
                        case 6: {
                            int text;
                            // Type 6's text id is column 5 plus the active party index.
                            if ((text = entityTable[i][5] + activeParty) > -1) {
                                queueMessage(text, -1, 1);
                            }
                            syncValues(false);
                            break;
                        }
                        case 7:
                            partyTable[entityTable[i][7]][2] = 0;
                            syncValues(false);
                            GameCanvas.showNotice(partyTable[entityTable[i][7]][3]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Type-2 body: columns 1 to 12, the requirement block, columns 23 to 26, then a count and that
     * many opponent ids. The state columns start unscheduled and unresolved, with count - 1
     * battles remaining.
     */
    private static int readEntityType2(final byte[] resource, int pos, final int index) {
        entityTable[index][29] = -1;
        entityTable[index][1] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][2] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][3] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][4] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][5] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][6] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][7] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][8] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][9] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][10] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][11] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][12] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        pos = readEntityStats(resource, pos, index);
        entityTable[index][23] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][24] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][25] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][26] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        final int count = (resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24);
        entityTable[index][28] = count;
        entityIds[index] = new int[count];
        for (int k = 0; k < count; ++k) {
            entityIds[index][k] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        }
        // All five state columns are set to -1, then 30 to 33 get their start values, leaving 29
        // at -1.
        for (int column = 29; column < 34; ++column) {
            entityTable[index][column] = -1;
        }
        entityTable[index][30] = 0;
        entityTable[index][31] = 0;
        entityTable[index][32] = 0;
        entityTable[index][33] = count - 1;
        return pos;
    }

    /**
     * One opponent id (column 7) and a fixed length of one turn. Columns 26 and 27 hold the notice
     * and achievement id used when it is won.
     */
    private static int readEntityType4(final byte[] resource, int pos, final int index) {
        entityTable[index][29] = -1;
        entityTable[index][1] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][2] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][3] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][7] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        (entityIds[index] = new int[1])[0] = entityTable[index][7];
        entityTable[index][8] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][9] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][10] = 1;
        entityTable[index][11] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][26] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][27] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        pos = readEntityStats(resource, pos, index);
        return pos;
    }

    /**
     * Like type 4, without columns 26 and 27.
     */
    private static int readEntityType5(final byte[] resource, int pos, final int index) {
        entityTable[index][29] = -1;
        entityTable[index][1] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][2] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][3] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][7] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        (entityIds[index] = new int[1])[0] = entityTable[index][7];
        entityTable[index][8] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][9] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][10] = 1;
        entityTable[index][11] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        pos = readEntityStats(resource, pos, index);
        return pos;
    }

    /**
     * No opponent list; column 5 is the base text id used when the event fires.
     */
    private static int readEntityType6(final byte[] resource, int pos, final int index) {
        entityTable[index][29] = -1;
        entityTable[index][5] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][6] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][7] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][8] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][9] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][10] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][11] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        pos = readEntityStats(resource, pos, index);
        return pos;
    }

    /**
     * Column 7 is the party index made available when the event fires.
     */
    private static int readEntityType7(final byte[] resource, int pos, final int index) {
        entityTable[index][29] = -1;
        entityTable[index][7] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][3] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        pos = readEntityStats(resource, pos, index);
        return pos;
    }

    /**
     * The ten requirement columns 13 to 22 that scheduleNextEvent checks, each little-endian.
     */
    private static int readEntityStats(final byte[] resource, int pos, final int index) {
        entityTable[index][13] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][14] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][15] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][16] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][17] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][18] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][19] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][20] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][21] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        entityTable[index][22] = ((resource[pos++] & 0xFF) + ((resource[pos++] & 0xFF) << 8) + ((resource[pos++] & 0xFF) << 16) + ((resource[pos++] & 0xFF) << 24));
        return pos;
    }

    /**
     * Row 100 is a one-turn type-4 event that fights rematchOpponent in arena 2. scheduleNextEvent
     * and loadSave rewrite its opponent.
     */
    private static void initSummonEntity() {
        entityTable[100][0] = 4;
        entityTable[100][29] = 1;
        entityTable[100][1] = 748;
        entityTable[100][2] = 1;
        entityTable[100][3] = 1;
        entityTable[100][7] = rematchOpponent;
        (entityIds[100] = new int[1])[0] = entityTable[100][7];
        entityTable[100][8] = 1;
        entityTable[100][9] = 1;
        entityTable[100][10] = 1;
        entityTable[100][11] = 2;
        entityTable[100][26] = -1;
        entityTable[100][27] = -1;
    }

    /**
     * Returns the icon of the first unwon type-2 event whose last opponent is this character, or
     * -1. The ranking screen marks characters for whom this is not -1.
     */
    private static int openQuestIcon(final int character) {
        for (int i = 0; i < 100; ++i) {
            if ((entityTable[i][32] == 0) && (entityTable[i][0] == 2) && character == entityIds[i][entityIds[i].length - 1]) {
                return entityTable[i][6];
            }
        }
        return -1;
    }

    /**
     * Marks every unwon type-2 event that ends with this character as won and queues its
     * completion text.
     */
    private static void completeQuestsFor(final int character) {
        for (int i = 0; i < 100; ++i) {
            if ((entityTable[i][32] == 0) && (entityTable[i][0] == 2) && character == entityIds[i][entityIds[i].length - 1]) {
                entityTable[i][29] = 1;
                entityTable[i][31] = 1;
                entityTable[i][32] = 1;
                int icon;
                if ((icon = entityTable[i][6]) != 1000) {
                    icon += 20;
                }
                queueMessage(entityTable[i][4], 767, 1, icon, entityTable[i][1]);
            }
        }
    }

    /**
     * True only when every type-2 event is resolved, whether won or failed.
     */
    private static void checkQuestsComplete() {
        questsComplete = true;
        for (int i = 0; i < 100; ++i) {
            if (entityTable[i][0] == 2 && entityTable[i][31] == 0) {
                questsComplete = false;
            }
        }
    }

    /**
     * Choices 0 to 2 leave for a minigame. Choice 3 needs a confirmation, then applies the fixed
     * row-2 gains, costs one energy and advances the turn here.
     */
    private static void updateTraining(long time) {
        if (stateStep == -1) {
            selectLayout(3);
            GameCanvas.repaintArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            setModel(0, 0);
            upgradeChoice = 0;
            restConfirm = false;
            stateStep++;
        }
        // restNeedsConfirm is true on choice 3 until the confirmation prompt is showing.
        restNeedsConfirm = !restConfirm && upgradeChoice == 3;
        if (popupState[0] == 0) {
            if (isPressed(8256) && !restConfirm) {
                upgradeChoice++;
                // upgradeLayout holds four choices of four entries each, and the cursor wraps
                // around them.
                if (upgradeChoice >= upgradeLayout.length / 4) {
                    upgradeChoice = 0;
                }
            } else if (isPressed(4112) && !restConfirm) {
                upgradeChoice--;
                if (upgradeChoice < 0) {
                    upgradeChoice = upgradeLayout.length / 4 - 1;
                }
            } else {
                if (isPressed(65536) || isPressed(16416)) {
                    playSelectSound();
                    if (upgradeChoice != 3) {
                        startTraining(upgradeChoice);
                        return;
                    }
                    // Only key 65536 carries out choice 3, and only once the prompt is up; the
                    // first press opens the prompt.
                    if (!restNeedsConfirm && isPressed(65536)) {
                        energy--;
                        if (energy < 0) {
                            energy = 0;
                        }
                        checkExhausted();
                        // applyTraining with maxed grants 200 per stat before difficulty and party
                        // scaling.
                        applyTraining(upgradeChoice, 0, true);
                        // At zero energy each stat then loses one level.
                        if (energy == 0) {
                            lowerStat(5);
                            lowerStat(10);
                            lowerStat(4);
                        }
                        saveGame();
                        advanceTurn();
                        setScreen(20);
                        return;
                    }
                    restNeedsConfirm = false;
                    restConfirm = true;
                    return;
                }
                if (isPressed(32768)) {
                    if (!restConfirm) {
                        playSelectSound();
                        setScreen(20);
                        return;
                    }
                    restNeedsConfirm = true;
                    restConfirm = false;
                }
            }
        } else {
            updatePopup();
            // When the popup closes, the results screen follows.
            if (popupState[0] == 0) {
                setScreen(120);
            }
        }
        animateModel(0);
    }

    /**
     * Each meter previews the mid-mark gain of the chosen curve on top of the current stat.
     */
    private static void drawTraining() {
        drawRowText(0, 678);
        drawRowText(3, upgradeLayout[upgradeChoice * 4]);
        drawRowText(9, 709);
        drawRowText(20, 710);
        drawRowText(31, 711);
        int gainA = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 2]][1];
        int gainB = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 1]][1];
        int gainC = upgradeRanges[upgradeLayout[(upgradeChoice << 2) + 3]][1];
        drawMeterBar(playerStats[0][5], gainA, 8, 6, 7, 12, 10, 11);
        drawMeterBar(playerStats[0][10], gainB, 19, 17, 18, 23, 21, 22);
        drawMeterBar(playerStats[0][4], gainC, 30, 28, 29, 34, 32, 33);
        graphics.setClip(rowX(38), rowY(38), rowWidth(38), rowHeight(38));
        GameCanvas.beginScene(0);
        GameCanvas.setCamera(-650, 0, 0, 0, 0, 0);
        drawModel(graphics, 0, rowX(37), rowY(37), rowWidth(37), rowHeight(37));
        GameCanvas.endScene();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawRowBytes(39, toBytes(playerName));
        if (energy <= 2) {
            drawRow(40);
        }
        if (popupState[0] == 1) {
            drawPopup();
        }
        if (restConfirm) {
            drawRow(41);
            drawRowText(42, 936);
        } else {
            drawRow(2);
        }
        int leftKey;
        int rightKey;
        if (restConfirm) {
            leftKey = 933;
            rightKey = 932;
        } else {
            leftKey = 668;
            rightKey = 669;
        }
        setSoftKeys(leftKey, rightKey);
    }

    /**
     * Clips a sprite row to value/max of its width: 450 of 900 on an 80-wide bar draws 40.
     */
    private static void drawBarFill(final int row, final int value, final int max) {
        final int[] bounds = new int[4];
        final short spriteId = activeRows[row][3];
        final short frame = activeRows[row][4];
        final int x = rowX(row);
        final int y = rowY(row);
        sprites[spriteId].getFrameBounds(bounds, frame, x, y, 0);
        final int width = bounds[2] - bounds[0];
        final int height = bounds[3] - bounds[1];
        final int filled = value * width / max;
        graphics.setClip(x, y, filled, height);
        sprites[spriteId].drawFrame(graphics, frame, x, y, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private static void drawMeterSimple(int value, int delta, int row, int labelRow) {
        drawMeterRow(value, delta, row, -1, -1, labelRow);
    }

    private static void drawMeterRow(int value, int delta, int row, int gainRow, int lossRow, int labelRow) {
        drawMeterBar(value, delta, row, gainRow, lossRow, labelRow, -1, -1);
    }

    /**
     * Draws a stat's progress through its current level as a bar, with delta as a gain segment (or
     * a loss segment when negative), the level number and an up or down arrow. Segment widths
     * follow the level span: at 2500 points (level 2, span 1500) on a 60-wide bar, the base fills
     * 12 and a delta of 750 adds 30.
     */
    private static void drawMeterBar(int value, int delta, int row, int gainRow, int lossRow, int labelRow, int upRow, int downRow) {
        short spriteId = activeRows[row][3];
        short frame = activeRows[row][4];
        int levelChange = 0;
        int level;
        int startLevel = level = levelForValue(value);
        if (level < 0) {
            level = 0;
        }
        int progress = value - cumulativeThreshold(level);
        int x = rowX(row);
        int y = rowY(row);
        int[] bounds = new int[4];
        sprites[spriteId].getFrameBounds(bounds, frame, x, y, 0);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int filled;
        int gain;
        // When value + delta reaches level 10, the bar is drawn full with no segment.
        if (levelForValue(value + delta) < 10) {
            filled = width * progress / (cumulativeThreshold(level + 1) - cumulativeThreshold(level));
            gain = width * (delta < 0 ? -delta : delta) / (cumulativeThreshold(level + 1) - cumulativeThreshold(level));
        } else {
            filled = width;
            gain = 0;
        }
        if (delta >= 0) {
            // A gain that fills the bar draws the next level's fill in the gain colour and counts
            // as a level up.
            if (filled + gain + 1 >= width) {
                level++;
                int nextProgress = value - cumulativeThreshold(level);
                if (level < 10) {
                    int nextFilled = width * nextProgress / (cumulativeThreshold(level + 1) - cumulativeThreshold(level));
                    int nextGain = width * (delta < 0 ? -delta : delta) / (cumulativeThreshold(level + 1) - cumulativeThreshold(level));
                    levelChange = 1;
                    if (gainRow != -1) {
                        graphics.setClip(x, y, (nextFilled + nextGain + 1) % width, height);
                        sprites[activeRows[gainRow][3]].drawFrame(graphics, activeRows[gainRow][4], x, y, 0);
                    }
                } else {
                    int almostFull = width - 2;
                    if (gainRow != -1) {
                        graphics.setClip(x, y, (almostFull + 1) % width, height);
                        sprites[activeRows[gainRow][3]].drawFrame(graphics, activeRows[gainRow][4], x, y, 0);
                    } else if (levelForValue(value + delta) >= 10) {
                        graphics.setClip(x, y, width, height);
                        sprites[activeRows[row][3]].drawFrame(graphics, activeRows[row][4], x, y, 0);
                    }
                }
            } else {
                if (levelForValue(value + delta) >= 10) {
                    filled = width;
                    gain = 0;
                }
                graphics.setClip(x, y, filled, height);
                sprites[activeRows[row][3]].drawFrame(graphics, activeRows[row][4], x, y, 0);
                if (gainRow != -1) {
                    graphics.setClip(x + filled, y, gain, height);
                    sprites[activeRows[gainRow][3]].drawFrame(graphics, activeRows[gainRow][4], x, y, 0);
                }
            }
        } else if (filled - gain < 0) {
            if (--level >= 0) {
                levelChange = 2;
                int prevFilled = width * progress / (cumulativeThreshold(level + 1) - cumulativeThreshold(level));
                int prevLoss = width * (delta < 0 ? -delta : delta) / (cumulativeThreshold(level + 1) - cumulativeThreshold(level));
                if (level >= 10) {
                    prevFilled = width;
                    prevLoss = 0;
                }
                graphics.setClip(x, y, width - (prevLoss - prevFilled), height);
                sprites[activeRows[row][3]].drawFrame(graphics, activeRows[row][4], x, y, 0);
                if (lossRow != -1) {
                    graphics.setClip(x + width - (prevLoss - prevFilled), y, prevLoss - prevFilled, height);
                    sprites[activeRows[lossRow][3]].drawFrame(graphics, activeRows[lossRow][4], x, y, 0);
                }
            } else {
                level = 0;
            }
        } else {
            if (levelForValue(value + delta) >= 10) {
                filled = width;
                gain = 0;
            }
            graphics.setClip(x, y, filled - gain, height);
            sprites[activeRows[row][3]].drawFrame(graphics, activeRows[row][4], x, y, 0);
            if (lossRow != -1) {
                graphics.setClip(x + filled - gain, y, gain, height);
                sprites[activeRows[lossRow][3]].drawFrame(graphics, activeRows[lossRow][4], x, y, 0);
            }
        }
        if (startLevel < level) {
            levelChange = 1;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Label palette is 1 after a level up, 2 after a level down or at energy 2 or less, and 0
        // otherwise. At level 10, text 856 replaces the number.
        if (labelRow >= 0) {
            if (levelChange != 1 && energy <= 2) {
                levelChange = 2;
            }
            if (levelForValue(value + delta) < 10) {
                GameCanvas.setText("" + level);
            } else {
                GameCanvas.loadText(856);
            }
            drawRowBytes(labelRow, GameCanvas.getTextBuffer(), levelChange);
        }
        // Below level 10, upRow shows after a rise and downRow after a fall; nothing is drawn when
        // the level is unchanged.
        if (level < 10) {
            int arrowRow;
            if (startLevel < level && upRow != -1) {
                arrowRow = upRow;
            } else {
                if (startLevel <= level) {
                    return;
                }
                arrowRow = downRow;
            }
            drawRow(arrowRow);
        }
    }

    /**
     * Spends freePoints across three stats. Held keys move up to 100 points per frame between
     * freePoints and the selected pendingGains entry. A select key applies them once none are
     * left, or after the player confirms leaving some unspent.
     */
    private static void updateDistribute(long time) {
        if (stateStep == -1) {
            selectLayout(7);
            selectedStat = 0;
            pointsLock = 0;
            for (int i = 0; i < 3; i++) {
                pendingGains[i] = 0;
            }
            // Applies fatigue and the headroom cap before the points are shown.
            limitFreePoints();
            setModel(0, 0);
            distributeConfirm = false;
            GameCanvas.repaintArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            stateStep++;
        }
        statTip = findTip(4);
        if (statTip >= 0) {
            if (!isPressed(16416)) {
                if (isPressed(32768)) {
                    playSelectSound();
                    skipTips(4);
                    return;
                }
                if (!isPressed(65536)) {
                    return;
                }
                playSelectSound();
            }
            advanceTip();
            return;
        }
        if (isPressed(1028) && !distributeConfirm && !allStatsMaxed) {
            selectedStat--;
            if (selectedStat < 0) {
                selectedStat = 2;
            }
        } else if (isPressed(2304) && !distributeConfirm && !allStatsMaxed) {
            selectedStat++;
            if (selectedStat >= 3) {
                selectedStat = 0;
            }
        } else if (isHeld(8256) && pointsLock == 0 && !distributeConfirm && !allStatsMaxed) {
            if (canRaiseStat(selectedStat)) {
                // Points are only added while stat plus pending is below level 10, so a single
                // step may carry it past.
                int step = freePoints < 100 ? freePoints : 100;
                step = step > 0 ? step : 0;
                freePoints -= step;
                pendingGains[selectedStat] += step;
            }
        } else if (isHeld(4112) && pointsLock == 0 && !distributeConfirm && !allStatsMaxed) {
            int step = pendingGains[selectedStat] < 100 ? pendingGains[selectedStat] : 100;
            step = step > 0 ? step : 0;
            freePoints += step;
            pendingGains[selectedStat] -= step;
        } else {
            if (!isPressed(65536) && !isPressed(16416)) {
                if (isPressed(32768) && distributeConfirm) {
                    playSelectSound();
                    distributeConfirm = false;
                }
            } else {
                playSelectSound();
                // Applies when no points remain, or on key 65536 once the leave-unspent prompt is
                // showing; unspent points are not applied.
                if (freePoints <= 0 || distributeConfirm && isPressed(65536)) {
                    playerStats[0][5] += pendingGains[0];
                    playerStats[0][10] += pendingGains[1];
                    playerStats[0][4] += pendingGains[2];
                    // At zero energy, each stat loses a level after the points go in.
                    if (energy == 0) {
                        lowerStat(5);
                        lowerStat(10);
                        lowerStat(4);
                    }
                    saveGame();
                    setScreen(20);
                    return;
                }
                if (freePoints > 0 && !allStatsMaxed) {
                    distributeConfirm = true;
                }
            }
        }
        animateModel(0);
    }

    /**
     * The selection rows 5, 43 and 44 are moved to the selected stat's y each frame.
     */
    private static void drawDistribute() {
        drawRowText(4, 679);
        switch (selectedStat) {
            case 0:
                activeRows[5][2] = activeRows[6][2];
                break;
            case 1:
                activeRows[5][2] = activeRows[15][2];
                break;
            case 2:
                activeRows[5][2] = activeRows[24][2];
                break;
            default:
                break;
        }
        if (!allStatsMaxed) {
            drawRow(5);
            drawRow(41);
        }
        String points = "" + freePoints;
        if (!allStatsMaxed) {
            drawRowBytes(46, toBytes(points));
        }
        int action;
        // The gold change shows when goldDelta is nonzero and the active turn's action is not 2.
        // drawNumber with anchor -1 only measures, so the label and number can be centred together
        // on row 39.
        if (((action = getTurnValue(activeTurn, 1)) != 2 || action != 2 && entityTable[playerStats[0][15]][33] == 0) && goldDelta != 0) {
            int labelWidth = GameCanvas.textWidth(fonts[0], goldDelta >= 0 ? 934 : 935) + 4;
            int numberWidth = drawNumber(graphics, goldDelta < 0 ? -goldDelta : goldDelta, 0, 1, 0, 0, -1);
            GameCanvas.drawText(graphics, fonts, null, goldDelta >= 0 ? 934 : 935, 0, rowX(39) + (rowWidth(39) >> 1) - (labelWidth + numberWidth >> 1) - 5, rowY(39), 0);
            drawNumber(graphics, goldDelta < 0 ? -goldDelta : goldDelta, 0, 1, rowX(39) + (rowWidth(39) >> 1) - (labelWidth + numberWidth >> 1) + labelWidth - 5, rowY(39), 0);
        }
        drawRow(7);
        drawRow(16);
        drawRow(25);
        drawRowText(11, 709, 0);
        drawRowText(20, 710, 0);
        drawRowText(29, 711, 0);
        drawMeterBar(playerStats[viewedCharacter][5], pendingGains[0], 10, 8, 9, 14, 12, 13);
        drawMeterBar(playerStats[viewedCharacter][10], pendingGains[1], 19, 17, 18, 23, 21, 22);
        drawMeterBar(playerStats[viewedCharacter][4], pendingGains[2], 28, 26, 27, 32, 30, 31);
        graphics.setClip(rowX(34), rowY(34), rowWidth(34), rowHeight(34));
        GameCanvas.beginScene(0);
        GameCanvas.setCamera(-650, 0, 0, 0, 0, 0);
        drawModel(graphics, 0, rowX(33), rowY(33), rowWidth(33), rowHeight(33));
        GameCanvas.endScene();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawRowBytes(35, toBytes(playerName));
        if (!allStatsMaxed) {
            drawRowText(38, 720);
            // Bar of points still free, out of the battle's total.
            drawBarFill(42, freePoints, totalPoints);
        } else {
            drawRowText(37, 610);
        }
        switch (selectedStat) {
            case 0:
                activeRows[43][2] = (short) (activeRows[6][2] - 1);
                activeRows[44][2] = (short) (activeRows[6][2] - 1);
                break;
            case 1:
                activeRows[43][2] = (short) (activeRows[15][2] - 1);
                activeRows[44][2] = (short) (activeRows[15][2] - 1);
                break;
            case 2:
                activeRows[43][2] = (short) (activeRows[24][2] - 1);
                activeRows[44][2] = (short) (activeRows[24][2] - 1);
                break;
            default:
                break;
        }
        if (pendingGains[selectedStat] > 0 && !allStatsMaxed) {
            drawRow(43);
        }
        if (canRaiseStat(selectedStat) && !allStatsMaxed && freePoints > 0) {
            drawRow(44);
        }
        if (energy < 2) {
            drawRow(45);
        }
        int leftKey;
        int rightKey;
        // No left key while distributing, the tip pair while a tip shows, and the 933/932 pair
        // during the prompt.
        if (statTip < 0 && !distributeConfirm || allStatsMaxed) {
            leftKey = -1;
            rightKey = 640;
        } else if (!distributeConfirm) {
            leftKey = 666;
            rightKey = 640;
        } else {
            leftKey = 933;
            rightKey = 932;
        }
        setSoftKeys(leftKey, rightKey);
        if (statTip >= 0) {
            drawTip(statTip);
        }
        if (distributeConfirm) {
            drawRow(47);
            drawRowText(48, 931);
        }
    }

    /**
     * Folds a battle result into the state in a fixed order. Free points, gold, rank and energy
     * are settled against the turn the battle was fought on, then quest or event progress, then
     * the win and loss counts and messages. The next event is rolled before advanceTurn moves past
     * that turn, and free points are capped afterwards.
     */
    public static void endBattle(int[][] opponent, boolean boss, boolean won) {
        playerWon = won;
        opponentStats = opponent;
        bossFight = boss;
        int oldRank = playerStats[0][6];
        int opponentId = GameCanvas.opponentId;
        computeFreePoints();
        applyGoldChange();
        applyRankChange();
        consumeEnergy();
        int action;
        if ((action = getTurnValue(activeTurn, 1)) == 2) {
            updateQuestProgress();
        } else if (action == 4) {
            applyEventWin();
        }
        int rankText = -1;
        // rankText is 765 when the player's rank value fell and 766 when it rose; a rank message
        // carries the opponent for the comparison panel.
        if (oldRank > playerStats[0][6]) {
            rankText = 765;
        } else if (oldRank < playerStats[0][6]) {
            rankText = 766;
        }
        if (playerWon) {
            playerStats[0][7]++;
            playerStats[opponentId][8]++;
            if (bossFight) {
                playerStats[0][9]++;
            }
            if (rankText >= 0) {
                // Win texts are picked from a range starting at the party's column 12, and loss
                // texts from column 13.
                queueMessage(partyTable[activeParty][12] + TrigMath.randomInRange(0, 5), rankText, 1, opponentId);
            } else {
                queueMessage(partyTable[activeParty][12] + TrigMath.randomInRange(0, 5), -1, 1);
            }
            // Winning on a turn with action 2 moves on to the event's next opponent.
            if (getTurnValue(activeTurn, 1) == 2) {
                opponentIndex++;
            }
        } else {
            playerStats[opponentId][7]++;
            playerStats[0][8]++;
            if (bossFight) {
                playerStats[opponentId][9]++;
            }
            if (rankText >= 0) {
                queueMessage(partyTable[activeParty][13] + TrigMath.randomInRange(0, 2), rankText, 1, opponentId);
            } else {
                queueMessage(partyTable[activeParty][13] + TrigMath.randomInRange(0, 2), -1, 1);
            }
        }
        scheduleNextEvent();
        // Gold of 50000 or more grants achievement 5.
        if (playerStats[0][13] >= 50000) {
            unlockAchievement(5);
        }
        advanceTurn();
        if (GameCanvas.isTrainingAvailable()) {
            limitFreePoints();
        }
        syncValues(false);
        GameCanvas.afterBattle();
    }

    /**
     * A win gives 1000 against a boss, otherwise 900 scaled by the opponent's column 4 over 120
     * (120 gives 900, 100 gives 750); a loss gives 600. Difficulty and the party's column 8 then
     * apply: 900 at difficulty 0 with party 1 becomes 900 × 110% × 110% = 1089.
     */
    private static void computeFreePoints() {
        if (playerWon) {
            freePoints = bossFight ? 1000 : 900 * opponentStats[0][4] / 120;
        } else {
            freePoints = 600;
        }
        freePoints = freePoints * difficultyFactors[difficultyIndex] / 100;
        freePoints = freePoints * (100 + partyTable[activeParty][8]) / 100;
        totalPoints = freePoints;
    }

    /**
     * On a win, action 2 pays column 8 only on the last battle, actions 4 and 5 always pay column
     * 8, and action 3 pays from both rank values; gold is capped at 999999. A loss costs the same
     * rank-based amount, except on action 4, or in an action-3 fight where the player's rank value
     * was the lower.
     */
    private static void applyGoldChange() {
        int action = getTurnValue(activeTurn, 1);
        if (playerWon) {
            switch (action) {
                case 2:
                    if (entityTable[playerStats[0][15]][33] == 0) {
                        goldDelta = entityTable[playerStats[0][15]][8];
                        playerStats[0][13] += goldDelta;
                    }
                    break;
                case 3: {
                    // The average of 100000 / rank for both sides: ranks 10 and 5 give (10000 +
                    // 20000) >> 1 = 15000, halved to 7500 when the player's rank value is the
                    // larger.
                    int reward = 100000 / playerStats[0][6] + 100000 / playerStats[GameCanvas.opponentId][6] >> 1;
                    goldDelta = playerStats[0][6] > playerStats[GameCanvas.opponentId][6] ? reward >> 1 : reward;
                    playerStats[0][13] += goldDelta;
                    break;
                }
                case 4:
                case 5:
                    goldDelta = entityTable[playerStats[0][15]][8];
                    playerStats[0][13] += goldDelta;
                    break;
                default:
                    break;
            }
            if (playerStats[0][13] > 999999) {
                playerStats[0][13] = 999999;
                return;
            }
        } else {
            if (action == 3 && playerStats[0][6] < playerStats[GameCanvas.opponentId][6] || action == 4) {
                goldDelta = 0;
            } else {
                goldDelta = -(100000 / playerStats[0][6] + 100000 / playerStats[GameCanvas.opponentId][6] >> 1);
                playerStats[0][13] += goldDelta;
            }
            syncValues(false);
        }
    }

    /**
     * Battles on action 2 or 3 may swap the two rank values: a win swaps them when the player's
     * value is larger, a loss when it is smaller, and never against an opponent above 50. swapUp
     * and swapDown pick the markers on the ranking screen. Action 4 unlocks menu 5 and the event's
     * skill. A rank value of 1 grants achievement 3.
     */
    private static void applyRankChange() {
        switch (getTurnValue(activeTurn, 1)) {
            case 2:
                unlockAchievement(20);
                // falls through: quest battles also swap ranks
            case 3:
                if (playerStats[GameCanvas.opponentId][6] > 50) {
                    return;
                }
                if (playerWon) {
                    if (playerStats[0][6] > playerStats[GameCanvas.opponentId][6]) {
                        swapUp = true;
                        swapDown = false;
                        int rank = playerStats[0][6];
                        playerStats[0][6] = playerStats[GameCanvas.opponentId][6];
                        playerStats[GameCanvas.opponentId][6] = rank;
                    } else {
                        swapUp = false;
                        swapDown = false;
                    }
                } else if (playerStats[0][6] < playerStats[GameCanvas.opponentId][6]) {
                    swapUp = false;
                    swapDown = true;
                    int rank = playerStats[GameCanvas.opponentId][6];
                    playerStats[GameCanvas.opponentId][6] = playerStats[0][6];
                    playerStats[0][6] = rank;
                } else {
                    swapUp = false;
                    swapDown = false;
                }
                break;
            case 4:
                if (menuUnlocks[5] != 1) {
                    menuUnlocks[5] = 1;
                    GameCanvas.showNotice(1099);
                }
                if (entityTable[playerStats[0][15]][26] > 0 && skillUnlocks[entityTable[playerStats[0][15]][7]] != 1) {
                    skillUnlocks[entityTable[playerStats[0][15]][7]] = 1;
                    GameCanvas.showNotice(entityTable[playerStats[0][15]][26]);
                }
                unlockAchievement(20);
                break;
            default:
                break;
        }
        if (playerStats[0][6] == 1 && GameCanvas.trophyFlags[9] == 0) {
            unlockAchievement(3);
        }
    }

    /**
     * A lost boss battle costs 2 energy and anything else 1, floored at 0; reaching 0 triggers
     * exhaustion.
     */
    private static void consumeEnergy() {
        if (bossFight && !playerWon) {
            energy = energy - 2;
        } else {
            energy = energy - 1;
        }
        if (energy < 0) {
            energy = 0;
        }
        checkExhausted();
    }

    /**
     * After the first battle of a quest (opponentIndex still 0), its unlocks apply: skills from
     * column 23 to column 24 inclusive and the menu in column 25. A win with column 33 at 0
     * completes the quest, and a loss fails it. Column 33 counts down on every battle, so a quest
     * with three opponents starts at 2 and completes on its third win.
     */
    private static void updateQuestProgress() {
        if (opponentIndex == 0) {
            int event = playerStats[0][15];
            boolean skillsUnlocked = false;
            if (entityTable[event][24] > 0) {
                for (int i = entityTable[event][23]; i <= entityTable[event][24]; i++) {
                    skillUnlocks[i] = 1;
                }
                skillsUnlocked = true;
            }
            if (entityTable[event][25] > 0) {
                menuUnlocks[entityTable[event][25]] = 1;
                GameCanvas.showNotice(1094 + entityTable[event][25]);
            }
            if (skillsUnlocked) {
                GameCanvas.showNotice(entityTable[event][26]);
            }
        }
        if (playerWon) {
            if (entityTable[playerStats[0][15]][33] == 0 && entityTable[playerStats[0][15]][31] != 1) {
                entityTable[playerStats[0][15]][31] = 1;
                entityTable[playerStats[0][15]][32] = 1;
                opponentIndex = 0;
                int icon;
                if ((icon = entityTable[playerStats[0][15]][6]) != 1000) {
                    icon += 20;
                }
                queueMessage(entityTable[playerStats[0][15]][4], 767, 1, icon, entityTable[playerStats[0][15]][1]);
            }
        } else {
            queueMessage(854, 855, 1);
            failQuest();
        }
        entityTable[playerStats[0][15]][33]--;
    }

    /**
     * Marks the active type-2 event resolved but not won and frees its remaining quest turns. From
     * the next turn with action 2, it turns that many action-2 turns into action 0, clearing the
     * entity on every turn it passes and extending over turns with other actions. With 2 remaining
     * and actions 2, 0, 2 ahead, all three turns lose the entity and both 2s become 0.
     */
    private static void failQuest() {
        if (playerStats[0][15] >= 0 && entityTable[playerStats[0][15]][0] == 2) {
            entityTable[playerStats[0][15]][31] = 1;
            entityTable[playerStats[0][15]][32] = 0;
            int turn = currentTurn + 1;
            if (entityTable[playerStats[0][15]][33] > 0) {
                while (getTurnValue(turn, 1) != 2) {
                    turn++;
                }
                int end = turn + entityTable[playerStats[0][15]][33];
                for (int i = turn; i < end; i++) {
                    if (getTurnValue(i, 1) == 2) {
                        setTurnValue(i, 1, 0);
                    } else {
                        end++;
                    }
                    setTurnValue(i, 0, -1);
                }
            }
            entityTable[playerStats[0][15]][33] = 0;
            opponentIndex = 0;
        }
    }

    /**
     * At zero energy, queues the exhaustion text (852 if a quest was active), fails the quest, and
     * forces the next two turns to action 6. advanceTurn then raises energy to 3 on the first of
     * those turns and to 6 on the second.
     */
    private static void checkExhausted() {
        if (energy == 0) {
            int text = 851;
            if (playerStats[0][15] >= 0 && entityTable[playerStats[0][15]][0] == 2) {
                text = 852;
            }
            queueMessage(text, 853, 1, 6, -1);
            failQuest();
            setTurnValue(currentTurn + 1, 1, 6);
            setTurnValue(currentTurn + 2, 1, 6);
        }
    }

    /**
     * The cap is the sum of all twelve entries, 41000, which is above the 31000 where level 10
     * starts.
     */
    private static void clampStats() {
        int maxValue = 0;
        for (int i = 0; i < levelThresholds.length; ++i) {
            maxValue += levelThresholds[i];
        }
        if (playerStats[0][5] > maxValue) {
            playerStats[0][5] = maxValue;
        }
        if (playerStats[0][10] > maxValue) {
            playerStats[0][10] = maxValue;
        }
        if (playerStats[0][4] > maxValue) {
            playerStats[0][4] = maxValue;
        }
    }

    /**
     * Event wins count in battleWins and grant the event's column-27 achievement. Once all quests
     * are done, a rematch win also completes that character's quests.
     */
    private static void applyEventWin() {
        if (playerWon) {
            battleWins++;
            unlockAchievement(entityTable[playerStats[0][15]][27]);
            if (questsComplete) {
                completeQuestsFor(entityIds[100][0]);
            }
        }
    }

    /**
     * A stat index outside 0 to 2 reads level 0 and returns true.
     */
    private static boolean canRaiseStat(int stat) {
        int level = 0;
        switch (stat) {
            case 0:
                level = levelForValue(playerStats[0][5] + pendingGains[stat]);
                break;
            case 1:
                level = levelForValue(playerStats[0][10] + pendingGains[stat]);
                break;
            case 2:
                level = levelForValue(playerStats[0][4] + pendingGains[stat]);
                break;
            default:
                break;
        }
        if (level < 10) {
            return true;
        }
        return false;
    }

    // drops a stat by one level, keeping its relative progress
    private static void lowerStat(int stat) {
        int value;
        int level;
        // A value of 4500 is level 3, 800 into a 1900-wide level, which is 42%; it becomes 2200 +
        // 42% of 1500 = 2830. Level 1 falls to 1000, and levels 0 and below are left as they are.
        if ((level = levelForValue(value = playerStats[0][stat])) > 1) {
            int percent = (value - cumulativeThreshold(level)) * 100 / levelThresholds[level + 1];
            playerStats[0][stat] = cumulativeThreshold(level - 1) + percent * (cumulativeThreshold(level) - cumulativeThreshold(level - 1)) / 100;
        } else if (level == 1) {
            playerStats[0][stat] = cumulativeThreshold(1);
        }
    }

    /**
     * Fatigue cuts free points to 50% at energy 1 and 25% at energy 0. The total is then capped so
     * the three stats cannot exceed 3 × 31000. With all three at level 10, no points are given.
     */
    private static void limitFreePoints() {
        int maxPoints = cumulativeThreshold(10);
        allStatsMaxed = levelForValue(playerStats[0][5]) >= 10 && levelForValue(playerStats[0][10]) >= 10 && levelForValue(playerStats[0][4]) >= 10;
        if (energy == 1) {
            freePoints = freePoints * fatigueScale[0] / 100;
        } else if (energy == 0) {
            freePoints = freePoints * fatigueScale[1] / 100;
        }
        int total = playerStats[0][5] + playerStats[0][10] + playerStats[0][4];
        if (allStatsMaxed) {
            freePoints = 0;
        } else {
            if (freePoints <= maxPoints * 3 - total) {
                return;
            }
            freePoints = maxPoints * 3 - total;
        }
    }

    /**
     * The setup branch spends an energy, scales the gains applyTraining already added, advances
     * the turn and saves. Afterwards the screen only slides its two panels in until a select key
     * returns to the calendar.
     */
    private static void updateTrainingResult(long time) {
        if (stateStep == -1) {
            energy--;
            if (energy < 0) {
                energy = 0;
            }
            checkExhausted();
            selectLayout(4);
            GameCanvas.repaintArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            loadModel(0, 0, 1);
            flashTimer = 30;
            // Panel rows 1 and 2 are moved in place, so their layout x is saved on the first visit
            // and restored on later ones.
            if (savedPanelX1 == -1) {
                savedPanelX1 = activeRows[1][1];
                savedPanelX2 = activeRows[2][1];
            } else {
                activeRows[1][1] = (short) savedPanelX1;
                activeRows[2][1] = (short) savedPanelX2;
            }
            panelX1 = GameCanvas.screenWidth;
            panelTargetX1 = rowX(1);
            panelX2 = GameCanvas.screenWidth + (rowX(2) - rowX(1));
            panelTargetX2 = rowX(2);
            // Energy 1 keeps 50% of the gains and energy 0 keeps 25%, and the dropped part is
            // taken back from the stats. A 1000 gain at energy 1 becomes 500, and the stat loses
            // 500.
            int[] fullGains = {pendingGains[0], pendingGains[1], pendingGains[2]};
            if (energy == 1) {
                pendingGains[0] = pendingGains[0] * fatigueScale[0] / 100;
                pendingGains[1] = pendingGains[1] * fatigueScale[0] / 100;
                pendingGains[2] = pendingGains[2] * fatigueScale[0] / 100;
            } else if (energy == 0) {
                pendingGains[0] = pendingGains[0] * fatigueScale[1] / 100;
                pendingGains[1] = pendingGains[1] * fatigueScale[1] / 100;
                pendingGains[2] = pendingGains[2] * fatigueScale[1] / 100;
            }
            playerStats[0][5] -= fullGains[0] - pendingGains[0];
            playerStats[0][10] -= fullGains[1] - pendingGains[1];
            playerStats[0][4] -= fullGains[2] - pendingGains[2];
            stateStep++;
            if (energy == 0) {
                lowerStat(5);
                lowerStat(10);
                lowerStat(4);
            }
            advanceTurn();
            saveGame();
        } else if (isPressed(65536) || isPressed(16416)) {
            playSelectSound();
            setScreen(20);
            panelX1 = panelTargetX1;
            panelX2 = panelTargetX2;
            return;
        }
        // Each frame closes a quarter of the gap: from 240 towards 40 the panel goes 190, 153,
        // 125, 104 and so on, snapping once within 5.
        panelX1 -= panelX1 - panelTargetX1 >> 2;
        panelX2 -= panelX2 - panelTargetX2 >> 2;
        if (panelX1 - panelTargetX1 < 5) {
            panelX1 = panelTargetX1;
            panelX2 = panelTargetX2;
        }
        setRowX(1, (short) panelX1);
        setRowX(2, (short) panelX2);
        flashTimer--;
        if (flashTimer < 0) {
            flashTimer = 0;
        }
        animateModel(0);
    }

    /**
     * Meters start at the stat before the gain and show the gain as a segment. For the first 30
     * frames, the segment switches every 3 frames between its highlight rows and the plain bar.
     * Signed amounts appear only when all three gains are positive.
     */
    private static void drawTrainingResult() {
        GameCanvas.loadText(upgradeLayout[upgradeChoice * 4]);
        drawRowBytes(0, GameCanvas.getTextBuffer());
        drawRow(1);
        boolean allGained = pendingGains[0] > 0 && pendingGains[1] > 0 && pendingGains[2] > 0;
        drawRowText(2, allGained ? 795 : 796, 2);
        drawRowText(8, 709, pendingGains[0] >= 0 ? 1 : 0);
        drawRowText(19, 710, pendingGains[1] >= 0 ? 1 : 0);
        drawRowText(30, 711, pendingGains[2] >= 0 ? 1 : 0);
        drawMeterBar(playerStats[0][5] - pendingGains[0], pendingGains[0], 7, flashTimer % 6 >= 3 ? 5 : 7, flashTimer % 6 >= 3 ? 6 : -1, 11, 9, 10);
        drawMeterBar(playerStats[0][10] - pendingGains[1], pendingGains[1], 18, flashTimer % 6 >= 3 ? 16 : 18, flashTimer % 6 >= 3 ? 17 : -1, 22, 20, 21);
        drawMeterBar(playerStats[0][4] - pendingGains[2], pendingGains[2], 29, flashTimer % 6 >= 3 ? 27 : 29, flashTimer % 6 >= 3 ? 28 : -1, 33, 31, 32);
        if (allGained) {
            if (levelForValue(playerStats[0][5]) < 10) {
                String sign = pendingGains[0] >= 0 ? "+" : "-";
                drawRowBytes(13, toBytes(sign + (pendingGains[0] < 0 ? -pendingGains[0] : pendingGains[0])));
            }
            if (levelForValue(playerStats[0][10]) < 10) {
                String sign = pendingGains[1] >= 0 ? "+" : "-";
                drawRowBytes(24, toBytes(sign + (pendingGains[1] < 0 ? -pendingGains[1] : pendingGains[1])));
            }
            if (levelForValue(playerStats[0][4]) < 10) {
                String sign = pendingGains[2] >= 0 ? "+" : "-";
                drawRowBytes(35, toBytes(sign + (pendingGains[2] < 0 ? -pendingGains[2] : pendingGains[2])));
            }
        }
        graphics.setClip(rowX(37), rowY(37), rowWidth(37), rowHeight(37));
        GameCanvas.beginScene(0);
        GameCanvas.setCamera(-650, 0, 0, 0, 0, 0);
        drawModel(graphics, 0, rowX(36), rowY(36), rowWidth(36), rowHeight(36));
        GameCanvas.endScene();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawRowBytes(38, toBytes(playerName), 2);
        if (energy < 2) {
            drawRow(39);
        }
        setSoftKeys(-1, 672);
    }

    /**
     * Fixed order, with big-endian 32-bit ints unless noted: save flag byte, currentTurn, all
     * playerStats, turnTable, entity columns 29 to 33 of all 101 rows, name length and UTF-8
     * bytes, activeParty, opponentIndex, partyIntroPending, startFlag, restAllowed,
     * trainingAllowed, energy, partyTable, battleWins, tip seen flags, a quests byte,
     * rematchOpponent and battleCounter. loadSave reads the same order, so any change must be made
     * in both. The fixed part is 4926 bytes plus the name.
     */
    private static byte[] writeSave(final byte[] array, int n) {
        array[n++] = (byte) (hasSave ? 1 : 0);
        array[n] = (byte) (currentTurn >>> 24);
        array[n + 1] = (byte) (currentTurn >>> 16);
        array[n + 2] = (byte) (currentTurn >>> 8);
        array[n + 3] = (byte) (currentTurn & 0xFF);
        n += 4;
        for (int i = 0; i < playerStats.length; ++i) {
            for (int j = 0; j < playerStats[i].length; ++j) {
                array[n] = (byte) (playerStats[i][j] >>> 24);
                array[n + 1] = (byte) (playerStats[i][j] >>> 16);
                array[n + 2] = (byte) (playerStats[i][j] >>> 8);
                array[n + 3] = (byte) (playerStats[i][j] & 0xFF);
                n += 4;
            }
        }
        for (int i = 0; i < turnTable.length; ++i) {
            for (int j = 0; j < turnTable[i].length; ++j) {
                array[n] = (byte) (turnTable[i][j] >>> 24);
                array[n + 1] = (byte) (turnTable[i][j] >>> 16);
                array[n + 2] = (byte) (turnTable[i][j] >>> 8);
                array[n + 3] = (byte) (turnTable[i][j] & 0xFF);
                n += 4;
            }
        }
        for (int i = 0; i < entityTable.length; ++i) {
            for (int j = 29; j < 34; ++j) {
                array[n] = (byte) (entityTable[i][j] >>> 24);
                array[n + 1] = (byte) (entityTable[i][j] >>> 16);
                array[n + 2] = (byte) (entityTable[i][j] >>> 8);
                array[n + 3] = (byte) (entityTable[i][j] & 0xFF);
                n += 4;
            }
        }
        final byte[] name;
        nameLength = (name = toBytes(playerName)).length;
        array[n] = (byte) (nameLength >>> 24);
        array[n + 1] = (byte) (nameLength >>> 16);
        array[n + 2] = (byte) (nameLength >>> 8);
        array[n + 3] = (byte) (nameLength & 0xFF);
        n += 4;
        System.arraycopy(name, 0, array, n, nameLength);
        n += name.length;
        array[n] = (byte) (activeParty >>> 24);
        array[n + 1] = (byte) (activeParty >>> 16);
        array[n + 2] = (byte) (activeParty >>> 8);
        array[n + 3] = (byte) (activeParty & 0xFF);
        n += 4;
        array[n] = (byte) (opponentIndex >>> 24);
        array[n + 1] = (byte) (opponentIndex >>> 16);
        array[n + 2] = (byte) (opponentIndex >>> 8);
        array[n + 3] = (byte) (opponentIndex & 0xFF);
        n += 4;
        for (int i = 0; i < partyIntroPending.length; ++i) {
            array[n] = (byte) (partyIntroPending[i] >>> 24);
            array[n + 1] = (byte) (partyIntroPending[i] >>> 16);
            array[n + 2] = (byte) (partyIntroPending[i] >>> 8);
            array[n + 3] = (byte) (partyIntroPending[i] & 0xFF);
            n += 4;
        }
        array[n] = (byte) (startFlag >>> 24);
        array[n + 1] = (byte) (startFlag >>> 16);
        array[n + 2] = (byte) (startFlag >>> 8);
        array[n + 3] = (byte) (startFlag & 0xFF);
        n += 4;
        array[n] = (byte) (restAllowed >>> 24);
        array[n + 1] = (byte) (restAllowed >>> 16);
        array[n + 2] = (byte) (restAllowed >>> 8);
        array[n + 3] = (byte) (restAllowed & 0xFF);
        n += 4;
        array[n] = (byte) (trainingAllowed >>> 24);
        array[n + 1] = (byte) (trainingAllowed >>> 16);
        array[n + 2] = (byte) (trainingAllowed >>> 8);
        array[n + 3] = (byte) (trainingAllowed & 0xFF);
        n += 4;
        array[n] = (byte) (energy >>> 24);
        array[n + 1] = (byte) (energy >>> 16);
        array[n + 2] = (byte) (energy >>> 8);
        array[n + 3] = (byte) (energy & 0xFF);
        n += 4;
        for (int i = 0; i < partyTable.length; ++i) {
            for (int j = 0; j < partyTable[0].length; ++j) {
                array[n] = (byte) (partyTable[i][j] >>> 24);
                array[n + 1] = (byte) (partyTable[i][j] >>> 16);
                array[n + 2] = (byte) (partyTable[i][j] >>> 8);
                array[n + 3] = (byte) (partyTable[i][j] & 0xFF);
                n += 4;
            }
        }
        array[n] = (byte) (battleWins >>> 24);
        array[n + 1] = (byte) (battleWins >>> 16);
        array[n + 2] = (byte) (battleWins >>> 8);
        array[n + 3] = (byte) (battleWins & 0xFF);
        n += 4;
        for (int i = 0; i < tipTable.length; ++i) {
            array[n] = (byte) (tipTable[i][3] >>> 24);
            array[n + 1] = (byte) (tipTable[i][3] >>> 16);
            array[n + 2] = (byte) (tipTable[i][3] >>> 8);
            array[n + 3] = (byte) (tipTable[i][3] & 0xFF);
            n += 4;
        }
        array[n++] = (byte) (questsComplete ? 1 : 0);
        array[n] = (byte) (rematchOpponent >>> 24);
        array[n + 1] = (byte) (rematchOpponent >>> 16);
        array[n + 2] = (byte) (rematchOpponent >>> 8);
        array[n + 3] = (byte) (rematchOpponent & 0xFF);
        n += 4;
        array[n] = (byte) (battleCounter >>> 24);
        array[n + 1] = (byte) (battleCounter >>> 16);
        array[n + 2] = (byte) (battleCounter >>> 8);
        array[n + 3] = (byte) (battleCounter & 0xFF);
        return array;
    }

    /**
     * Returns -1 for a record of one byte or less, or when the flag byte is not 1. Otherwise fills
     * the state in writeSave's order and returns the number of bytes read.
     */
    private static int loadSave(final byte[] array, int n) {
        if (array.length <= 1) {
            return -1;
        }
        hasSave = (array[n++] == 1);
        if (!hasSave) {
            return -1;
        }
        currentTurn = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        for (int i = 0; i < playerStats.length; ++i) {
            for (int j = 0; j < playerStats[i].length; ++j) {
                playerStats[i][j] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
                n += 4;
            }
        }
        for (int i = 0; i < turnTable.length; ++i) {
            for (int j = 0; j < turnTable[i].length; ++j) {
                turnTable[i][j] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
                n += 4;
            }
        }
        for (int i = 0; i < entityTable.length; ++i) {
            for (int j = 29; j < 34; ++j) {
                entityTable[i][j] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
                n += 4;
            }
        }
        nameLength = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        final byte[] name = new byte[nameLength];
        System.arraycopy(array, n, name, 0, nameLength);
        n += nameLength;
        try {
            playerName = new String(name, "UTF-8");
        } catch (Exception ex) {}
        activeParty = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        opponentIndex = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        for (int i = 0; i < partyIntroPending.length; ++i) {
            partyIntroPending[i] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
            n += 4;
        }
        startFlag = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        restAllowed = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        trainingAllowed = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        energy = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        for (int i = 0; i < partyTable.length; ++i) {
            for (int j = 0; j < partyTable[0].length; ++j) {
                partyTable[i][j] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
                n += 4;
            }
        }
        battleWins = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        for (int i = 0; i < tipTable.length; ++i) {
            tipTable[i][3] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
            n += 4;
        }
        questsComplete = (array[n++] == 1);
        rematchOpponent = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        // The rematch event row is updated along with rematchOpponent.
        entityIds[100][0] = entityTable[100][7] = rematchOpponent;
        n += 4;
        battleCounter = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        n += 4;
        return n;
    }

    /**
     * Key 32768 returns to the calendar and 8256 opens the party screen; the model animates every
     * frame.
     */
    private static void updateStatus(long time) {
        if (stateStep == -1) {
            selectLayout(6);
            setModel(0, 0);
            GameCanvas.repaintArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            stateStep++;
        } else {
            if (isPressed(32768)) {
                setScreen(20);
                return;
            }
            if (isPressed(8256)) {
                playMoveSound();
                setScreen(140);
                return;
            }
        }
        animateModel(0);
    }

    /**
     * Meters with no delta for viewedCharacter, plus the day (turn + 1, capped at 99) and the
     * player's wins, losses and boss wins.
     */
    private static void drawStatus() {
        drawHud();
        drawRowText(1, 680);
        drawRowText(2, 680);
        drawRowText(8, 709);
        drawRowText(15, 710);
        drawRowText(22, 711);
        drawMeterSimple(playerStats[viewedCharacter][5], 0, 7, 9);
        drawMeterSimple(playerStats[viewedCharacter][10], 0, 14, 16);
        drawMeterSimple(playerStats[viewedCharacter][4], 0, 21, 23);
        graphics.setClip(rowX(25), rowY(25), rowWidth(25), rowHeight(25));
        GameCanvas.beginScene(0);
        GameCanvas.setCamera(-650, 0, 0, 0, 0, 0);
        drawModel(graphics, 0, rowX(24), rowY(24), rowWidth(24), rowHeight(24));
        GameCanvas.endScene();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawRowText(26, 705);
        int day;
        if ((day = currentTurn + 1) > 99) {
            day = 99;
        }
        drawRowBytes(27, toBytes("" + day));
        drawRowText(28, 662);
        drawRowBytes(29, toBytes("" + playerStats[0][7]));
        drawRowText(30, 663);
        drawRowBytes(31, toBytes("" + playerStats[0][8]));
        drawRowText(32, 664);
        drawRowBytes(33, toBytes("" + playerStats[0][9]));
        if (energy <= 2) {
            drawRow(35);
        }
        setSoftKeys(668, -1);
    }

    /**
     * The list opens with the player four lines below the top. Holding 1028 or 2304 starts a
     * one-line scroll when none is running and the list is not at that end. Keys 4112 and 8256
     * move to the party and quest screens.
     */
    private static void updateRanking() {
        if (stateStep == -1) {
            selectLayout(5);
            sortRanking();
            listOffset = 0;
            listSpeed = 0;
            listMove = 0;
            listEnd = false;
            stateStep++;
            listTop = playerRank - 4;
            return;
        }
        if (isPressed(32768)) {
            playSelectSound();
            setScreen(20);
            return;
        }
        if (isHeld(1028) && listMove == 0) {
            if (listTop > 0) {
                listMove = 1;
                return;
            }
        } else if (isHeld(2304) && listMove == 0) {
            if (!listEnd) {
                listMove = -1;
                return;
            }
        } else {
            if (isPressed(4112)) {
                playMoveSound();
                setScreen(140);
                return;
            }
            if (isPressed(8256)) {
                playMoveSound();
                setScreen(130);
                return;
            }
        }
    }

    /**
     * The scroll advances here: listOffset grows by listSpeed, which rises by one each frame,
     * until a whole line has passed, and then listTop moves by one. Lines are rowY(9) - rowY(3)
     * apart, and the 14 row groups from 3 to 81 show list positions listTop - 3 to listTop + 10.
     */
    private static void drawRanking() {
        drawHud();
        drawRowText(1, 681);
        drawRowText(87, 681);
        int clipX = rowX(2);
        int clipY = rowY(2);
        short clipW = activeRows[2][3];
        short clipH = activeRows[2][4];
        int lineHeight = rowY(9) - rowY(3);
        int visibleLines = clipH / lineHeight;
        if (listTop < 0) {
            listTop = 0;
        }
        // Clamped when the window runs past the end, which also sets listEnd.
        if (listTop + visibleLines > rankOrder.length) {
            listTop = rankOrder.length - visibleLines + 1;
            listEnd = true;
        }
        if (listMove != 0) {
            listOffset += listMove * listSpeed;
            listSpeed++;
            if ((listOffset < 0 ? -listOffset : listOffset) >= lineHeight) {
                if (listMove > 0) {
                    listTop--;
                } else if (listMove < 0) {
                    listTop++;
                }
                listOffset = 0;
                listMove = 0;
            }
            listEnd = listTop + visibleLines > rankOrder.length;
        }
        // Speed only resets once both keys are released and the line move has finished.
        if (!isHeld(1028) && !isHeld(2304) && listMove == 0) {
            listSpeed = 0;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        drawRankingRow(3, -3);
        drawRankingRow(9, -2);
        drawRankingRow(15, -1);
        drawRankingRow(21, 0);
        drawRankingRow(27, 1);
        drawRankingRow(33, 2);
        drawRankingRow(39, 3);
        drawRankingRow(45, 4);
        drawRankingRow(51, 5);
        drawRankingRow(57, 6);
        drawRankingRow(63, 7);
        drawRankingRow(69, 8);
        drawRankingRow(75, 9);
        drawRankingRow(81, 10);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (listTop > 0) {
            drawRow(88);
        }
        if (!listEnd) {
            drawRow(89);
        }
        setSoftKeys(668, -1);
    }

    /**
     * Each list line uses six layout rows from row. Row 0 is the highlight frame (1 when the
     * character is an opponent of the current quest), 1 the name, 2 the portrait frame from column
     * 1, and 3 the rank value. Row 4 is the second marker spot after a swap, and row 5 the quest
     * marker.
     */
    private static void drawRankingRow(int row, int offset) {
        int index;
        if ((index = listTop + offset) >= 0 && index < rankOrder.length) {
            int character = rankOrder[index];
            int[] eventOpponents = null;
            if (getTurnValue(currentTurn, 1) == 2) {
                eventOpponents = entityIds[getTurnValue(currentTurn, 0)];
            }
            int highlight = 0;
            if (eventOpponents != null) {
                for (int i = 0; i < eventOpponents.length; i++) {
                    if (eventOpponents[i] == character) {
                        highlight = 1;
                        break;
                    }
                }
            }
            // The player's line gets marker frame 78, or after a rank swap frame 76 or 77 in place
            // plus frame 79 or 81 at row + 4.
            if (index == playerRank) {
                int x = rowX(row);
                int y = rowY(row) + listOffset;
                int frame;
                if (swapUp) {
                    sprites[0].drawFrame(graphics, 76, x, y, 0);
                    x = rowX(row + 4);
                    y = rowY(row + 4) + listOffset;
                    frame = 79;
                } else if (swapDown) {
                    sprites[0].drawFrame(graphics, 77, x, y, 0);
                    x = rowX(row + 4);
                    y = rowY(row + 4) + listOffset;
                    frame = 81;
                } else {
                    frame = 78;
                }
                sprites[0].drawFrame(graphics, frame, x, y, 0);
            } else if (openQuestIcon(character) >= 0) {
                drawRowOffset(row + 5, 0, listOffset);
            }
            activeRows[row][4] = (short) highlight;
            drawRowContent(row + 1, characterName(character), -1, 0, listOffset);
            activeRows[row + 2][4] = (short) playerStats[character][1];
            drawRowOffset(row + 2, 0, listOffset);
            drawRowContent(row + 3, toBytes("" + playerStats[character][6]), -1, 0, listOffset);
        }
    }

    /**
     * Bubble sort by rank value, ascending. The strict comparison keeps equal values in index
     * order, so the player stays ahead of ties. playerRank is the player's resulting position.
     */
    private static void sortRanking() {
        if (rankOrder == null) {
            rankOrder = new int[36];
        }
        for (int i = 0; i < 35; i++) {
            rankOrder[i + 1] = i + 1;
        }
        rankOrder[0] = 0;
        for (int i = 35; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (playerStats[rankOrder[j]][6] > playerStats[rankOrder[j + 1]][6]) {
                    int swap = rankOrder[j];
                    rankOrder[j] = rankOrder[j + 1];
                    rankOrder[j + 1] = swap;
                }
            }
        }
        for (int i = 0; i < 36; i++) {
            if (rankOrder[i] == 0) {
                playerRank = i;
            }
        }
    }

    /**
     * Tips first; then 32768 returns to the calendar, 4112 opens the ranking, and 8256 only plays
     * a sound.
     */
    private static void updateQuests() {
        if (stateStep == -1) {
            selectLayout(9);
            stateStep++;
        }
        questTip = findTip(3);
        if (questTip >= 0) {
            if (!isPressed(16416)) {
                if (isPressed(32768)) {
                    playSelectSound();
                    skipTips(3);
                    return;
                }
                if (!isPressed(65536)) {
                    return;
                }
                playSelectSound();
            }
            advanceTip();
            return;
        }
        if (isPressed(32768)) {
            setScreen(20);
            return;
        }
        if (!isPressed(16416) && !isPressed(65536)) {
            if (isPressed(4112)) {
                playMoveSound();
                setScreen(110);
                return;
            }
            if (isPressed(8256)) {
                playMoveSound();
                return;
            }
            return;
        }
    }

    /**
     * Each type-2 event gets a slot of three rows, starting at row 7. Won events show their icon
     * (1000 meaning the special sprite); others show the placeholder row with a "?" over it. The
     * name text comes from column 2.
     */
    private static void drawQuests() {
        drawHud();
        drawRowText(5, 683);
        drawRowText(6, 683);
        int slot = 0;
        for (int i = 0; i < 100; i++) {
            if (entityTable[i][0] == 2) {
                if (entityTable[i][32] == 1) {
                    if (entityTable[i][6] != 1000) {
                        sprites[2].drawFrame(graphics, entityTable[i][6] + 20, rowX(8 + slot * 3), rowY(8 + slot * 3), 0);
                    } else {
                        GameCanvas.specialIconSprite.drawFrame(graphics, 3, rowX(8 + slot * 3), rowY(8 + slot * 3), 0);
                    }
                } else {
                    drawRow(7 + slot * 3);
                }
                drawRowText(9 + slot * 3, entityTable[i][2]);
                if (entityTable[i][32] != 1) {
                    drawTextBox(1, 0, "?".getBytes(), rowX(7 + slot * 3) + 16, rowY(7 + slot * 3) + 6, rowWidth(7 + slot * 3), rowHeight(7 + slot * 3), 0, 0);
                }
                slot++;
            }
        }
        int leftKey;
        int rightKey;
        if (questTip < 0) {
            leftKey = 668;
            rightKey = -1;
        } else {
            leftKey = 666;
            rightKey = 640;
        }
        setSoftKeys(leftKey, rightKey);
        drawTip(questTip);
    }

    /**
     * An available, inactive party is taken on a second select if gold covers its cost; otherwise
     * the no-funds notice toggles. Only the cost check happens here, and the cost itself is
     * charged every turn by advanceTurn. The description scrolls on its own.
     */
    private static void updateParty() {
        if (stateStep == -1) {
            selectLayout(10);
            partyCursor = 0;
            partyConfirm = false;
            stateStep++;
            descScroll = 0;
            scrollPause = 30;
            // partyLocked turns true when any of parties 1 to 3 has become available, which
            // enables the party tips.
            for (int i = 1; i < 4; i++) {
                if (partyTable[i][2] == 0) {
                    partyLocked = true;
                    break;
                }
            }
        }
        if (partyLocked) {
            partyTip = findTip(2);
        }
        if (partyTip >= 0) {
            if (!isPressed(16416)) {
                if (isPressed(32768)) {
                    playSelectSound();
                    skipTips(2);
                    return;
                }
                if (!isPressed(65536)) {
                    return;
                }
                playSelectSound();
            }
            advanceTip();
            return;
        }
        if (isPressed(16416) || isPressed(65536)) {
            playSelectSound();
            if (partyTable[partyCursor][2] == 0 && activeParty != partyCursor) {
                if (playerStats[0][13] >= partyTable[partyCursor][1]) {
                    if (partyConfirm) {
                        activeParty = partyCursor;
                        partyConfirm = false;
                    } else {
                        partyConfirm = true;
                    }
                } else {
                    noFunds = !noFunds;
                }
            }
        }
        if (isPressed(32768)) {
            playSelectSound();
            if (partyConfirm) {
                partyConfirm = false;
                return;
            }
            if (!noFunds) {
                setScreen(20);
            }
            return;
        }
        if (!partyConfirm && !noFunds) {
            if (isPressed(1028)) {
                if (partyCursor > 0) {
                    partyCursor--;
                    descScroll = 0;
                    scrollPause = 30;
                    noFunds = false;
                }
            } else if (isPressed(2304)) {
                if (partyCursor < 3) {
                    partyCursor++;
                    descScroll = 0;
                    scrollPause = 30;
                    noFunds = false;
                }
            } else {
                if (isPressed(4112)) {
                    noFunds = false;
                    playMoveSound();
                    setScreen(100);
                    return;
                }
                if (isPressed(8256)) {
                    noFunds = false;
                    playMoveSound();
                    setScreen(110);
                    return;
                }
            }
        }
        // The description rests 30 frames at 0, then scrolls up. Past -(row 26 height + 10) it
        // restarts from row 25's height.
        if (descScroll == 0) {
            scrollPause--;
            if (scrollPause <= 0) {
                descScroll--;
            }
        } else {
            descScroll--;
        }
        short textHeight = activeRows[26][4];
        short startOffset = activeRows[25][4];
        if (descScroll < -(textHeight + 10)) {
            scrollPause = 30;
            descScroll = startOffset;
        }
    }

    /**
     * The card frame is 60 to 63, by availability and by whether the card is the active party. The
     * bonuses shown are columns 7, 6, 5 and 8 as percentages.
     */
    private static void drawParty() {
        drawHud();
        drawRowText(5, 792);
        drawRowText(29, 792);
        int cardX = rowX(6);
        int cardY = rowY(6);
        int cardFrame;
        if (partyTable[partyCursor][2] == 0) {
            if (partyCursor == activeParty) {
                cardFrame = 62;
            } else {
                cardFrame = 60;
            }
        } else if (partyCursor == activeParty) {
            cardFrame = 63;
        } else {
            cardFrame = 61;
        }
        sprites[0].drawFrame(graphics, cardFrame, cardX, cardY, 0);
        drawRowText(7, partyTable[partyCursor][0]);
        int costX = rowX(10);
        int costY = rowY(10);
        short costFont = activeRows[10][8];
        short costPalette = activeRows[10][10];
        drawNumber(graphics, partyTable[partyCursor][1], costFont, costPalette, costX, costY, Graphics.HCENTER);
        int textPalette = 0;
        // Page label, as the card position out of 4.
        drawRowContent(9, toBytes("" + (partyCursor + 1) + "/" + 4), -1, 0, 0);
        int badgeX = rowX(11);
        int badgeY = rowY(11);
        int badge = -1;
        if (activeParty == partyCursor) {
            textPalette = 1;
            badge = 38;
        }
        // Badge 38 marks the active party and 37 a party not yet available; 37 is drawn when both
        // hold.
        if (partyTable[partyCursor][2] == 1) {
            badge = 37;
        }
        if (badge >= 0) {
            sprites[2].drawFrame(graphics, badge, badgeX, badgeY, 0);
        }
        drawRowText(12, 867, textPalette);
        drawRowText(17, 870, textPalette);
        drawRowContent(18, toBytes("+" + partyTable[partyCursor][7] + "%%"), -1, 0, 0, textPalette);
        drawRowText(19, 871, textPalette);
        drawRowContent(20, toBytes("+" + partyTable[partyCursor][6] + "%%"), -1, 0, 0, textPalette);
        drawRowText(21, 872, textPalette);
        drawRowContent(22, toBytes("+" + partyTable[partyCursor][5] + "%%"), -1, 0, 0, textPalette);
        drawRowText(13, 868, textPalette);
        if (partyTable[partyCursor][8] > 0) {
            drawRowContent(14, toBytes("+" + partyTable[partyCursor][8] + "%%"), -1, 0, 0, textPalette);
        } else {
            drawRowText(14, 873, textPalette);
        }
        drawRowText(15, 869, textPalette);
        drawRowText(16, partyTable[partyCursor][9], textPalette);
        int frameX = rowX(23);
        int frameY = rowY(23);
        int frame = 64;
        if (partyCursor == activeParty) {
            frame = 80;
        }
        sprites[0].drawFrame(graphics, frame, frameX, frameY, 0);
        int portraitX = rowX(24);
        int portraitY = rowY(24);
        sprites[partyTable[partyCursor][10]].drawFrame(graphics, 0, portraitX, portraitY, 0);
        int clipX = rowX(25);
        int clipY = rowY(25);
        short clipW = activeRows[25][3];
        short clipH = activeRows[25][4];
        int textX = rowX(26);
        int textY = rowY(26);
        short textW = activeRows[26][3];
        short textH = activeRows[26][4];
        short hAlign = activeRows[26][6];
        short vAlign = activeRows[26][5];
        graphics.setClip(clipX, clipY, clipW, clipH);
        drawPagedText(0, 0, partyTable[partyCursor][4], textX, textY + descScroll, textW, textH * 2, 0, hAlign, vAlign);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (partyTip < 0) {
            if (partyCursor > 0) {
                drawRow(27);
            }
            if (partyCursor < 3) {
                drawRow(28);
            }
        }
        if (partyTip < 0) {
            if (partyConfirm) {
                drawPartyConfirm(partyTable[partyCursor][15]);
                setSoftKeys(668, -1);
                setSoftKeys(-1, 672);
            } else if (noFunds) {
                drawRow(34);
                drawRowText(35, 794);
                setSoftKeys(-1, 672);
            } else {
                setSoftKeys(668, -1);
                if (partyCursor != activeParty && partyTable[partyCursor][2] == 0) {
                    setSoftKeys(-1, 876);
                }
            }
        } else {
            setSoftKeys(666, 640);
        }
        drawTip(partyTip);
    }

    private static void drawPartyConfirm(int text) {
        sprites[0].drawFrame(graphics, 82, 0, 0, 0);
        drawRow(32);
        drawRowText(33, text);
    }

    /**
     * Party 0 is free and available. Parties 1 to 3 cost 1000, 2000 and 5000 per turn and start
     * unavailable until a type-7 event frees them.
     */
    private static void initPartyTable() {
        partyTable = new int[4][16];
        partyTable[0][0] = 770;
        partyTable[0][1] = 0;
        partyTable[0][2] = 0;
        partyTable[0][3] = 777;
        partyTable[0][4] = 784;
        partyTable[0][5] = 0;
        partyTable[0][6] = 0;
        partyTable[0][7] = 0;
        partyTable[0][8] = 0;
        partyTable[0][9] = 873;
        partyTable[0][10] = 3;
        partyTable[0][11] = 801;
        partyTable[0][12] = 810;
        partyTable[0][13] = 835;
        partyTable[0][14] = 805;
        partyTable[0][15] = 877;
        partyTable[1][0] = 771;
        partyTable[1][1] = 1000;
        partyTable[1][2] = 1;
        partyTable[1][3] = 778;
        partyTable[1][4] = 785;
        partyTable[1][5] = 0;
        partyTable[1][6] = 15;
        partyTable[1][7] = 15;
        partyTable[1][8] = 10;
        partyTable[1][9] = 873;
        partyTable[1][10] = 4;
        partyTable[1][11] = 802;
        partyTable[1][12] = 815;
        partyTable[1][13] = 837;
        partyTable[1][14] = 806;
        partyTable[1][15] = 878;
        partyTable[2][0] = 772;
        partyTable[2][1] = 2000;
        partyTable[2][2] = 1;
        partyTable[2][3] = 779;
        partyTable[2][4] = 786;
        partyTable[2][5] = 15;
        partyTable[2][6] = 0;
        partyTable[2][7] = 0;
        partyTable[2][8] = 15;
        partyTable[2][9] = 874;
        partyTable[2][10] = 5;
        partyTable[2][11] = 803;
        partyTable[2][12] = 820;
        partyTable[2][13] = 839;
        partyTable[2][14] = 807;
        partyTable[2][15] = 879;
        partyTable[3][0] = 773;
        partyTable[3][1] = 5000;
        partyTable[3][2] = 1;
        partyTable[3][3] = 780;
        partyTable[3][4] = 787;
        partyTable[3][5] = 25;
        partyTable[3][6] = 25;
        partyTable[3][7] = 25;
        partyTable[3][8] = 25;
        partyTable[3][9] = 875;
        partyTable[3][10] = 6;
        partyTable[3][11] = 804;
        partyTable[3][12] = 825;
        partyTable[3][13] = 841;
        partyTable[3][14] = 808;
        partyTable[3][15] = 880;
    }

    /**
     * Rebuilds the table, so availability gained in play is reset, and re-arms the intro texts of
     * every party except party 0.
     */
    private static void resetParty() {
        activeParty = 0;
        initPartyTable();
        for (int i = 1; i < partyIntroPending.length; ++i) {
            partyIntroPending[i] = 1;
        }
        partyIntroPending[0] = 0;
    }
}
