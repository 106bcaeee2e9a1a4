/*
 * Runs a full-screen menu front end, shown before a wrapped game starts, where the user picks a
 * language and a price profile, sends an unlock SMS or opens a purchase URL, types an unlock code,
 * reads paged terms, or launches the demo. The constructor enters the init state and starts a loop
 * thread that repaints about every 76 ms. Each paint runs setState() in the update phase and, when
 * the repaint flag is set, in the draw phase, so key, pointer and command callbacks only record an
 * action and raise that flag. All state sits in static fields shared by the paint thread, the loop
 * thread and other classes through the accessors at the end. Texts, language names, profiles and a
 * bitmap font come from jar resources, and small flags persist in single-record RMS stores.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set by loadAppProperties to the property key or step name that failed, just before it
     * returns false.
     */
    private static String failedPropertyKey = "";
    /**
     * Cached canvas size; updateSize compares new values against these to decide whether a full
     * redraw is needed.
     */
    private static int width;
    private static int height;

    /**
     * The same index selects a language here, in languageNames and in the texts resource, so their
     * orders must agree; STATE_WRAPPER uses languageCodes[selectedLanguage] to find the "[CODE]"
     * section of a profile's texts.
     */
    public static final String[] languageCodes = {"EN", "IT", "FR", "ES", "COLUMBIAN SPANISH", "BR", "PT", "DE", "TR", "RU", "ZH",
            "ZT", "DA"};
    /**
     * Set on entering the language chooser, including the single-language shortcut; main-menu code
     * reads its length to decide whether back returns to the chooser or exits.
     */
    public static int[] listIndices;
    public static String[] languageNames;
    public static String[] languageLabels;
    /**
     * One row per profile code from the SMS-Profiles property, each with 12 fields addressed by
     * the COL_PROFILE_* indices; filled by loadProfilesData.
     */
    public static String[][] profilesData = null;

    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int pointerState = 0;
    private static double scale = 0.0;
    /**
     * Start time of the current loop iteration, used to pace the loop to 76 ms per frame.
     */
    private static long frameStartTime;

    /**
     * The unfilled SMS body and short-code strings of the loaded language; the fill methods
     * restart from these because they overwrite the texts entries with filled copies.
     */
    public static String smsBodyTemplate = null;
    public static String shortCodeTemplate = null;

    /** target state of every menu item */
    private static final int[] stateTargets = {4, 1, 20, 17, 11, 16, 6, 22, 17, 7, 11, 13, 1};
    /**
     * Maximum number of menu rows drawn at once; the scroll logic keeps menuCursor between
     * scrollOffset and scrollOffset + visibleRows - 1.
     */
    private static int visibleRows = 4;

    // menu item subsets
    private static final int[] menuSmsFull = {4, 12, 5, 3, 7};
    /**
     * Each subset lists menu item ids; an id picks its target state from stateTargets and its
     * label from texts[id + MENU_LABELS_OFFSET]. For example, id 7 targets state 22 (exit), id 4
     * targets 11 (keypad) and id 12 targets 1 (profile choice).
     */
    private static final int[] menuSmsExpired = {4, 12, 5, 7};
    private static final int[] menuPlain = {1, 3, 7};
    private static final int[] menuPressSms = {2, 6, 7};
    private static final int[] menuPair4And7 = {4, 7};
    private static final int[] menuPair1And7 = {1, 7};
    private static final int[] menuPair0And7 = {0, 7};
    private static final int[] menuPair9And7 = {9, 7};
    private static final int[] menuSingle11 = {11};
    private static final int[] menuPair8And7 = {8, 7};
    private static final int[] menuPair10And7 = {10, 7};
    private static final int[] menuPair3And7 = {3, 7};
    private static final int[] menuSingle7 = {7};

    /**
     * Set in the constructor; removeCommands goes through it to detach commands.
     */
    static SmsWrapperCanvas canvasInstance;
    private static Display display;
    /**
     * The displayable that was current when the demo-over screen took over; launchGame restores it
     * before starting the game.
     */
    private static Displayable previousDisplayable;
    /**
     * The Graphics of the latest paint call; every draw helper uses this field, so drawing must
     * happen inside paint.
     */
    private static Graphics graphics;

    /**
     * -1 means nothing chosen yet; the chooser states poll these and move on once handleAction
     * sets them.
     */
    private static int selectedProfile = -1;
    private static int selectedLanguage = -1;
    /** Execution state */
    private static int state = -1;
    /** Previous Execution state */
    private static int previousState = -1;
    /** last key pressed */
    private static int action = -1;
    /**
     * Id of the menu item last activated by handleAction.
     */
    private static int selectedMenuItem = -1;
    /**
     * Raw code of the last key; the keypad state consumes digit codes from it and resets it to 0.
     */
    private static int lastKeyCode = -1;

    /** main loop state */
    private static boolean running = true;
    /** repaint flag */
    private static boolean repaint = true;
    /**
     * Set by prepareSms or STATE_PRESS_WAP and consumed by the loop thread, which calls openLink
     * after serviceRepaints instead of inside paint.
     */
    private static boolean pendingOpenUrl = false;
    /**
     * Loaded from RMS at init; chooses the main-menu and demo-over item sets and decides whether a
     * finished send goes to the sent or failed screen.
     */
    private static boolean smsEnabled = false;
    /**
     * True while a send is under way; STATE_SMS_PROGRESS keeps drawing the progress bar until it
     * is cleared.
     */
    public static boolean smsPending = false;
    /**
     * Result of the last checkUnlockCode call.
     */
    public static boolean unlocked = false;
    /**
     * Public flag read to pick the shorter menu and to send back actions to the demo-over screen
     * instead of the main menu.
     */
    public static boolean demoExpired = false;
    /**
     * Set on entering STATE_UNAVAILABLE; the demo-over and demo-info screens then return to that
     * screen.
     */
    public static boolean unavailable = false;
    /**
     * True when SMS-Default-Profile names a listed profile; the profile chooser is then skipped.
     */
    public static boolean defaultProfileSet = false;
    /**
     * Set when the user selects item 7 on the unlock-success screen; run() then destroys the
     * MIDlet even though the unlock is stored.
     */
    public static boolean skipToGame = false;

    /**
     * Item ids of the current menu; null on screens without a list.
     */
    private static int[] menuItems;
    /**
     * Direct label array for the profile and language lists, where the item value itself indexes
     * the labels with offset 0.
     */
    private static String[] menuLabels = null;
    /**
     * Index into menuItems of the highlighted row; reset to 0 on every PHASE_ENTER.
     */
    private static int menuCursor = 0;
    private static String promptText = null;
    private static int contentBottomY = 0;
    /**
     * Index of the first menu row drawn.
     */
    private static int scrollOffset = 0;

    // input keypad
    private static String unlockInput = "";
    private static final String[][] keypadClearLeft = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"CLEAR", "0", "OK"}};
    private static final String[][] keypadOkLeft = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"OK", "0", "CLEAR"}};

    private Image logoImage = null;
    private Image arrowUpImage = null;
    private Image arrowDownImage = null;
    /**
     * One-element array; slot IMG_FONT_SMALL holds the glyph sheet that drawTextWrapped cuts
     * regions from.
     */
    private static Image[] fontImages;

    /**
     * An empty label hides that soft key, and keyPressed then ignores the matching key code.
     */
    private static String softKeyLeftLabel;
    private static String softKeyRightLabel;

    /** commands / softkeys */
    private static Command leftCommand;
    private static Command rightCommand;
    private static Command[] commands = new Command[5];
    private static Command okCommand = null;
    private static Command backCommand = null;
    private static Command exitCommand = null;
    private static Command selectCommand = null;

    /** fields from SMS properties */
    private static long demoTimeMillis;
    /**
     * Phone model from SMS-PhoneModel, appended to the unlock SMS.
     */
    private static String phoneModel = null;
    /**
     * Game code from SMS-GameCodeIGP, appended to the unlock SMS; its absence makes loading fail.
     */
    private static String gameCode = null;
    /**
     * Value substituted for the "$4" placeholder by fillSmsTemplate.
     */
    private static String fourthTemplateValue = null;
    private static String debugNumber = null;
    /**
     * URL from MIDlet-FullVersion-URL, passed to platformRequest for WAP profiles; required only
     * when some profile uses WAP.
     */
    private static String midletFullVersion = null;

    /**
     * Space-separated message assembled by prepareSms and read by other classes through
     * getSmsContent.
     */
    private static String smsContent = "";
    /**
     * Four-digit code read from RMS or generated at init; it is sent in the SMS, and
     * checkUnlockCode derives the expected input from it.
     */
    private static String g_unlockCode = "";
    /**
     * Help or wrapper text after wrapping; each page is a substring of it between pageStartOffset
     * and pageEndOffset.
     */
    private static String wrappedText = "";

    // paged text
    private static int currentPage;
    /**
     * Substring bounds of wrappedText for the current page, recomputed in every update phase of
     * the text screens.
     */
    private static int pageStartOffset;
    private static int pageEndOffset;
    /**
     * pageBreaks[p - 1] is the start offset of page p, with pages counted from 1 as in
     * currentPage.
     */
    private static int[] pageBreaks;
    /**
     * Number of text lines per page, computed once at init from the screen height, logo height and
     * font height.
     */
    private static int linesPerPage;

    /**
     * Shared read position for readUnsignedShort; each resource parser resets it to 0 before
     * starting, so parsers must not run interleaved.
     */
    private static int byteCursor;

    // progress bar
    private static int progressBoxWidth;
    private static int progressBoxHeight;
    private static int progressBoxX;
    private static int progressBoxY;
    private static int progressBarX;
    private static int progressBarY;
    private static int progressBarStep;
    /**
     * Zero means the progress bar geometry has not been computed; drawProgressBar computes it on
     * its first call and stores the start time here.
     */
    private static long progressStartTime = 0L;
    /**
     * The bar block advances at most once every 150 ms, measured from this time.
     */
    private static long progressLastUpdateTime = 0L;

    /**
     * Strings of the currently loaded language, indexed by the STRING_* constants; loadTexts
     * replaces the whole array.
     */
    private static String[] texts;
    /**
     * End offset of each string inside the language's text blob; string i spans from the previous
     * end to its own end.
     */
    private static short[] textEndOffsets;
    private static int textWidth;

    /**
     * Per-line pixel widths filled by drawTextWrapped's measuring pass, with room for 1000 lines.
     */
    private static int[] lineWidths = new int[1000];
    /**
     * Scratch buffer returned by computeWrapBreaks: index 0 holds the line count, followed by (end
     * offset, width) pairs, so 1000 shorts hold at most 499 lines.
     */
    private static short[] wrapBuffer = new short[1000];

    /**
     * Glyph metrics laid out TD bytes per character code, so character c starts at c * TD.
     */
    private static byte[] fontMetrics;
    /**
     * Height byte of the space glyph, used as the line height everywhere.
     */
    private static int fontHeight;
    /**
     * Height of the block measured by the last drawTextWrapped call: lines times fontHeight plus 2
     * pixels between lines.
     */
    private static int textBlockHeight;
    private static int maxLineWidth;
    /**
     * One-shot flag: when true, the next drawTextWrapped call only measures and then clears it.
     */
    private static boolean skipDraw;

    // states
    private final static int STATE_INIT = 0;
    /**
     * State ids passed to setState; the values in stateTargets refer to these same numbers.
     */
    private final static int STATE_CHOOSE_PROFILE = 1;
    private final static int STATE_CHOOSE_LANGUAJE = 2;
    private final static int STATE_LOAD_LANGUAGE = 3;
    private final static int STATE_MAIN_MENU = 4;
    private final static int STATE_PRESS_SMS = 5;
    private final static int STATE_WRAPPER = 6;
    private final static int STATE_SMS_PROGRESS = 7;
    private final static int STATE_SMS_SENT = 8;
    private final static int STATE_SMS_FAIL = 9;
    private final static int STATE_DEMO_OVER = 10;
    private final static int STATE_KEYPAD = 11;
    private final static int STATE_CONFIRM_CODE = 12;
    private final static int STATE_CHECK_UNLOCK = 13;
    private final static int STATE_UNLOCK_SUCCESSFUL = 14;
    private final static int STATE_UNLOCK_FAILED = 15;
    private final static int STATE_HELP_TEXT = 16;
    private final static int STATE_DEMO_INFO = 17;
    private final static int STATE_PRESS_WAP = 19;
    private final static int STATE_SMS_MESSAGE = 20;
    private final static int STATE_UNAVAILABLE = 21;
    private final static int STATE_EXIT = 22;

    // phases of a state
    private final static int PHASE_ENTER = 0;
    /**
     * PHASE_UPDATE runs on every paint; PHASE_DRAW runs only when the repaint flag is set, after
     * the update.
     */
    private final static int PHASE_UPDATE = 1;
    private final static int PHASE_DRAW = 2;

    /**
     * Actions recorded by keyPressed and commandAction; setState resets action to ACTION_NONE
     * after each call, so one input is handled once.
     */
    private final static int ACTION_NONE = 0;
    private final static int ACTION_SOFTLEFT = 1;
    private final static int ACTION_SOFTRIGHT = 2;
    private final static int ACTION_UP = 3;
    private final static int ACTION_DOWN = 4;
    private final static int ACTION_LEFT = 5;

    /**
     * Column indices of a profile row; a row is a line of the profiles resource split into 12
     * semicolon-terminated fields.
     */
    private static final int COL_PROFILE_CODE = 0;
    private static final int COL_PROFILE_NAME = 1;
    private static final int COL_PROFILE_DISPLAYED_NAME = 2;
    private static final int COL_PROFILE_SERVICE_TYPE = 3;
    private static final int COL_PROFILE_CURRENCY = 4;
    private static final int COL_PROFILE_DELIVERY_TYPE = 5;
    private static final int COL_PROFILE_PREFIX = 6;
    private static final int COL_PROFILE_DEPENDENCE = 7;
    private static final int COL_PROFILE_ID = 8;
    private static final int COL_PROFILE_SHORTCODE = 9;
    private static final int COL_PROFILE_SHORTCODE_NUMBER = 10;
    /**
     * Holds per-language sections written as "[CODE]text", read by extractSection.
     */
    private static final int COL_PROFILE_TEXTS = 11;

    /**
     * The delivery type column decides whether a purchase sends an SMS or opens the full-version
     * URL.
     */
    private static final String DELIVERY_TYPE_SMS = "SMS";
    private static final String DELIVERY_TYPE_WAP = "WAP";

    // text indices
    private static final int MENU_LABELS_OFFSET = 5;
    /**
     * Indices into texts; menu item id i is labelled texts[i + MENU_LABELS_OFFSET], so ids 0 to 12
     * use texts 5 to 17.
     */
    private static final int STRING_INTERNATIONAL = 18;
    private static final int STRING_SMS_SHORTCODE = 19;
    private static final int STRING_SMS_BODY = 20;
    private static final int STRING_SENDING_SMS = 21;
    private static final int STRING_SMS_SENT_SUCCESSFULLY = 22;
    private static final int STRING_TRY_AGAIN_LATER = 23;
    private static final int STRING_TIME_DEMO = 24;
    private static final int STRING_AUTHORIZE_ENTER_CODE = 25;
    private static final int STRING_UNLOCK_SUCCESSFUL = 26;
    private static final int STRING_WRONG_CODE = 27;
    private static final int STRING_AUTHORIZE_TERMS_CONDITIONS = 28;
    private static final int STRING_DEMO_INFO = 29;
    private static final int STRING_CHOOSE_PROFILE = 33;
    private static final int STRING_CHOOSE_LANGUAJE = 34;
    private static final int END_SMS_LANDSCAPE = 35;
    /**
     * The label shown for a language in the chooser; buildLanguageLabels reads it from every
     * language block.
     */
    private static final int STRING_LANGUAGE_FLAG = 36;

    // application properties
    private static final String PROPIERTY_DEBUG_NUMBER = "SMS-DebugNumber";
    /**
     * Keys read with getAppProperty in loadAppProperties; every one except the debug number,
     * default profile and, without WAP profiles, the URL is required.
     */
    private static final String PROPIERTY_IGP_CODE = "SMS-GameCodeIGP";
    private static final String PROPIERTY_DEMOTIME = "SMS-DemoTime";
    private static final String PROPIERTY_MODEL = "SMS-PhoneModel";
    private static final String PROPIERTY_PROFILES = "SMS-Profiles";
    private static final String PROPIERTY_DEFAULT_PROFILE = "SMS-Default-Profile";
    private static final String PROPIERTY_FULLVERSION = "MIDlet-FullVersion-URL";

    // record stores
    private static final String RMS_LANGUAGE = "rmsLanguage";
    /**
     * Each record store holds a single string in record 1, read and written by readRecord and
     * writeRecord.
     */
    private static final String RMS_CODE = "rmsCode";
    private static final String RMS_UNLOCKED = "rmsUnlocked";
    private static final String RMS_SMS_ENABLED = "rmsSMS";

    // resources
    private static final String LOGO_PNG = "/smsWrapperLogo.png";
    private static final String ARROW_UP_PNG = "/arrow_up.png";
    private static final String ARROW_DOWN_PNG = "/arrow_down.png";
    private static final String FONTS_SMALL_PNG = "/smsWrapperFonts.png";
    private static final String FONTS_DESC_BIN = "/smsWrapperDesc.bin";
    /**
     * UTF-8 list of language names, each terminated by ';'.
     */
    private static final String LANGUAGESFILE = "/smsWrapperLanguages";
    /**
     * Binary file with one length-prefixed block per language, parsed by loadTexts.
     */
    private static final String TEXTSFILE = "/smsWrapperTexts";
    private static final String NL_UTF8 = "UTF-8";

    // font metrics: 6 bytes per character, preceded by a 2 byte character code in the resource
    private static final int IMG_FONT_SMALL = 0;
    /**
     * Each entry in the font descriptor is BD bytes of character code followed by TD bytes of
     * metrics.
     */
    private static final int BD = 2;
    private static final int TD = 6;
    /**
     * X and Y are little-endian 16-bit positions in the glyph sheet; width and height are single
     * bytes.
     */
    private static final int METRIC_X = 0;
    private static final int METRIC_Y = 2;
    private static final int METRIC_WIDTH = 4;
    private static final int METRIC_HEIGHT = 5;

    /**
     * Order matters: entering STATE_INIT loads images, font, texts, properties and RMS flags
     * synchronously, so the loop thread started last finds everything ready.
     */
    public SmsWrapperCanvas() {
        canvasInstance = this;
        setFullScreenMode(true);
        updateSize(getWidth(), getHeight());
        setState(STATE_INIT, PHASE_ENTER);
        new Thread(this).start();
    }

    /** canvas handler */
    public void paint(Graphics g) {
        // Stored so that setState and the draw helpers, which take no Graphics argument, draw into
        // this paint.
        graphics = g;
        // In landscape only a centred message on black is drawn and the state machine is not
        // advanced at all until the screen is portrait again.
        if (getWidth() > getHeight()) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // Language 0 is loaded if no texts exist yet, so the landscape message can be drawn
            // before init has run.
            if (texts == null) {
                loadTexts(0);
            }
            drawText(texts[END_SMS_LANDSCAPE], graphics, getWidth() - 20, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // The update phase runs on every paint; the draw phase runs only when the flag is set, and
        // clearing it afterwards leaves static screens undrawn until an input or size change.
        setState(state, PHASE_UPDATE);
        if (repaint) {
            setState(state, PHASE_DRAW);
            repaint = false;
        }
    }

    /** main loop */
    public void run() {
        // Runs until running becomes false: set by shutdown, by a select on the unlock-success
        // screen, or after a successful WAP platformRequest.
        while (running) {
            frameStartTime = System.currentTimeMillis();
            updateSize(getWidth(), getHeight());
            // serviceRepaints blocks until paint has run, so state changes made in this frame are
            // complete before openLink is called.
            repaint();
            serviceRepaints();
            // openLink starts the SMS sender or the platform request here on the loop thread
            // rather than inside paint.
            if (pendingOpenUrl) {
                openLink();
                pendingOpenUrl = false;
            }

            try {
                // Sleeps in 1 ms steps until 76 ms have passed since the frame started, giving
                // about 13 frames per second.
                while (System.currentTimeMillis() - frameStartTime < 76L) {
                    Thread.sleep(1);
                }
            } catch (Exception e) {
            }
        }
        log("Wrapper Thread ended!");
        // The MIDlet is destroyed when no unlock is stored in RMS or when the user chose exit
        // after unlocking; otherwise the started game keeps running.
        if (!isUnlocked() || skipToGame) {
            log("notifyDestroyed() called");
            GloftKOL3.instance.notifyDestroyed();
        }
    }

    /**
     * Sets the repaint flag only when the size actually changed, then stores the new size.
     */
    private void updateSize(int newWidth, int newHeight) {
        if (newWidth != width || newHeight != height) {
            log("Size Changed");
            repaint = true;
        }
        width = newWidth;
        height = newHeight;
    }

    /**
     * Brings this canvas back to the front of the GloftKOL3 display and forces a full redraw.
     */
    public void showOnDisplay() {
        display = Display.getDisplay(GloftKOL3.instance);
        display.setCurrent(this);
        setFullScreenMode(true);
        repaint = true;
    }

    /**
     * Releases images and commands, then stops the loop; run() then decides whether to destroy the
     * MIDlet.
     */
    private void shutdown() {
        unloadImages();
        running = false;
    }

    /**
     * Drops the image references and the font sheet so the garbage collector can reclaim them
     * before the game takes over.
     */
    private void unloadImages() {
        log("Unloading SMS Wrapper Images...");

        logoImage = null;
        arrowUpImage = null;
        arrowDownImage = null;

        fontImages = null;

        removeCommands();

        System.gc();
        log("Unload Ok...");
    }

    private void noOpHook() {
    }

    /**
     * Arguments are texts indices, right first; -1 leaves that label empty, which also disables
     * the matching soft key. For example, (3, 0) shows texts[3] on the right and texts[0] on the
     * left.
     */
    private void setSoftKeyLabels(int rightStringIndex, int leftStringIndex) {
        softKeyLeftLabel = "";
        softKeyRightLabel = "";

        if (rightStringIndex != -1) {
            softKeyRightLabel = texts[rightStringIndex];
        }
        if (leftStringIndex != -1) {
            softKeyLeftLabel = texts[leftStringIndex];
        }
    }

    /**
     * Each label is drawn one font row above the bottom edge, the left one left-aligned at x 0 and
     * the right one right-aligned at the screen width, wrapped within 100 pixels.
     */
    private void drawSoftKeys() {
        drawText(softKeyLeftLabel, graphics, 100, 0, height - fontHeight, Graphics.TOP | Graphics.LEFT);
        drawText(softKeyRightLabel, graphics, 100, width, height - fontHeight, Graphics.TOP | Graphics.RIGHT);
    }

    public void removeCommands() {
        if (leftCommand != null) canvasInstance.removeCommand(leftCommand);
        if (rightCommand != null) canvasInstance.removeCommand(rightCommand);
    }

    /**
     * Commands 0 to 2 act as the left soft key and commands 3 and 4 as the right; the repaint flag
     * makes the next paint process the action.
     */
    public void commandAction(Command com, Displayable dble) {
        if (com == commands[0] || com == commands[2] || com == commands[1]) {
            action = ACTION_SOFTLEFT;
            repaint = true;
        } else if (com == commands[3] || com == commands[4]) {
            action = ACTION_SOFTRIGHT;
            repaint = true;
        }
    }

    /**
     * Forces a full redraw when the canvas becomes visible again.
     */
    protected void showNotify() {
        repaint = true;
        log("SMSWrapperCanvas.showNotify() called");
    }

    protected void sizeChanged(int w, int h) {
        updateSize(w, h);
        log("SMSWrapperCanvas.sizeChanged() called");
    }

    /**
     * Maps raw key codes to actions: -1 and 2 move up and -2 and 8 move down except on the keypad
     * screen, where digits must stay typeable; -3 is left; -5 and 5 select; -6 and -7 are the soft
     * keys when their labels are shown.
     */
    protected void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        if ((lastKeyCode == -1 || lastKeyCode == KEY_NUM2) && state != STATE_KEYPAD) {
            // key up
            action = ACTION_UP;
        } else if ((lastKeyCode == -2 || lastKeyCode == KEY_NUM8) && state != STATE_KEYPAD) {
            // key down
            action = ACTION_DOWN;
        } else if (lastKeyCode == -3) {
            action = ACTION_LEFT;
        } else {
            // On the keypad screen 5 is not treated as select, so it reaches the keypad as a digit
            // through lastKeyCode.
            if (lastKeyCode == -5 || (lastKeyCode == KEY_NUM5 && state != STATE_KEYPAD)) {
                action = ACTION_SOFTLEFT;
            } else if (lastKeyCode == -6 && !softKeyLeftLabel.equals("")) {
                action = ACTION_SOFTLEFT;
            } else if (lastKeyCode == -7 && !softKeyRightLabel.equals("")) {
                action = ACTION_SOFTRIGHT;
            } else {
                action = ACTION_NONE;
            }
        }
        repaint = true;
    }

    /**
     * Pointer events are recorded with state 1 for press and 2 for release, and trigger a repaint.
     */
    protected void pointerPressed(int x, int y) {
        pointerState = 1;
        pointerX = x;
        pointerY = y;
        repaint = true;
    }

    protected void pointerReleased(int x, int y) {
        pointerState = 2;
        pointerX = x;
        pointerY = y;
        repaint = true;
    }

    /**
     * Empty, so every log call in this class has no effect.
     */
    public static void log(String message) {
    }

    /** Get config values from properties */
    private boolean loadAppProperties() {
        // Reads properties in a fixed order and returns false at the first missing or invalid one,
        // which sends init to STATE_UNAVAILABLE; the debug number is optional and may stay null.
        debugNumber = GloftKOL3.instance.getAppProperty(PROPIERTY_DEBUG_NUMBER);

        gameCode = GloftKOL3.instance.getAppProperty(PROPIERTY_IGP_CODE);
        if (gameCode == null) {
            failedPropertyKey = PROPIERTY_IGP_CODE;
            return false;
        }

        try {
            // Long.parseLong throws for a missing (null) or non-numeric value, so both cases land
            // in the catch.
            demoTimeMillis = Long.parseLong(GloftKOL3.instance.getAppProperty(PROPIERTY_DEMOTIME));
        } catch (Exception e) {
            failedPropertyKey = PROPIERTY_DEMOTIME;
            return false;
        }

        phoneModel = GloftKOL3.instance.getAppProperty(PROPIERTY_MODEL);
        if (phoneModel == null) {
            failedPropertyKey = PROPIERTY_MODEL;
            return false;
        }

        String profilesProperty = GloftKOL3.instance.getAppProperty(PROPIERTY_PROFILES);
        if (profilesProperty == null) {
            failedPropertyKey = PROPIERTY_PROFILES;
            return false;
        }

        String[] profileCodes = getProfilesID(profilesProperty);
        if (profileCodes == null) {
            log("Failed: getProfilesID()");
            failedPropertyKey = "getProfilesID()";
            return false;
        }

        // Line i of the profiles resource is paired with the i-th code of the SMS-Profiles
        // property.
        String[] profileLines = loadProfileConfiguration();
        if (!loadProfilesData(profileCodes, profileLines)) {
            log("Failed: loadProfileConfiguration()");
            failedPropertyKey = "loadProfileConfiguration()";
            return false;
        }
        log("Profiles loaded OK!");

        String defaultProfile = GloftKOL3.instance.getAppProperty(PROPIERTY_DEFAULT_PROFILE);

        // The default profile must be non-empty and occur inside the profiles property; if no
        // row's code then contains it, loading fails.
        if (defaultProfile != null && profilesProperty.indexOf(defaultProfile) != -1 && !defaultProfile.equals("")) {
            defaultProfileSet = true;
            selectedProfile = findProfileIndex(defaultProfile);
            if (selectedProfile == -1) {
                return false;
            }
        }

        // wap URL
        if (hasWapProfile()) {
            // The full-version URL is required only when at least one profile delivers by WAP.
            midletFullVersion = GloftKOL3.instance.getAppProperty(PROPIERTY_FULLVERSION);
            if (midletFullVersion == null) {
                failedPropertyKey = "midletFullVersion";
                return false;
            }
        }

        log("SMS Fields parsed OK!");
        return true;
    }

    /**
     * Codes shorter than 4 characters return -1; otherwise the last row whose code contains the
     * given code as a substring wins.
     */
    private int findProfileIndex(String profileCode) {
        int index = -1;
        if (profileCode.length() < 4) {
            return index;
        }
        for (int i = 0; i < profilesData.length; i++) {
            if (profilesData[i][COL_PROFILE_CODE].indexOf(profileCode) != -1) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Splits line i into 12 fields, each ending at a ';'; for example "A;B;C;D;E;F;G;H;I;J;K;L;"
     * gives A to L. Each line must hold at least 12 terminated fields and data needs at least
     * codes.length lines; text after the 12th ';', such as a trailing '\r', is ignored.
     */
    private boolean loadProfilesData(String[] codes, String[] data) {
        int startIndex = 0;
        int endIndex = 0;

        if (data == null) {
            return false;
        }

        // The codes only set the row count here; the row contents come from the resource lines.
        profilesData = new String[codes.length][12];

        for (int i = 0; i < codes.length; i++) {
            startIndex = 0;
            for (int k = 0; k < 12; k++) {
                endIndex = data[i].indexOf(";", startIndex);
                String property = data[i].substring(startIndex, endIndex);
                profilesData[i][k] = property;
                startIndex = endIndex + 1;
            }
        }

        return true;
    }

    /** Main state machine */
    public void setState(int newState, int phase) {
        // Change to new state
        if (state != newState) {
            previousState = state;
            state = newState;
        }

        // Reset scroll
        if (phase == PHASE_ENTER) {
            // Entering any state starts its list at the first row with no scroll.
            menuCursor = 0;
            scrollOffset = 0;
        }

        // Several enter branches call setState again to chain straight into another state within
        // one call; the action reset at the end of each call also clears the action for the outer
        // call.
        switch (state) {

            case STATE_INIT:
                if (phase == PHASE_ENTER) {
                    // Load resources
                    loadImages();
                    loadFonts();

                    languageNames = loadLanguages();
                    languageLabels = buildLanguageLabels();

                    // Reloads language 0, because buildLanguageLabels left the last language
                    // loaded.
                    loadTexts(0);

                    // Load properties
                    if (!loadAppProperties()) {
                        setState(STATE_UNAVAILABLE, PHASE_ENTER);
                    }

                    // Load flags from RMS
                    smsEnabled = readSmsEnabled();
                    g_unlockCode = readRmsCode();
                    if (g_unlockCode == "") {
                        g_unlockCode = randomCodeBetween(1000, 9999);
                    }
                    log("unlockCode: " + g_unlockCode);

                    // Tall screens reserve the logo height. For example, height 320, logo 60 and
                    // fontHeight 10 give (260 / 12) - 1 = 20 lines per page.
                    if (height > 150) {
                        linesPerPage = (height - logoImage.getHeight()) / (fontHeight + 2) - 1;
                    } else {
                        linesPerPage = height / (fontHeight + 2) - 1;
                    }

                    textWidth = width - 10;
                    break;
                }

                // The first update after init moves to the language chooser; if init switched to
                // STATE_UNAVAILABLE, this branch no longer runs.
                setState(STATE_CHOOSE_LANGUAJE, PHASE_ENTER);
                break;

            case STATE_CHOOSE_PROFILE:

                // With a single profile or a configured default, the chooser is skipped; the
                // single profile is looked up by its displayed name, and findProfileByName falls
                // back to row 0 when the name does not match.
                if (phase == PHASE_ENTER) {
                    String[] profileNames = buildProfileLabels();
                    int[] profileIndices = new int[profileNames.length];
                    for (int i = 0; i < profileIndices.length; i++) {
                        profileIndices[i] = i;
                    }

                    if (profileIndices.length == 1 || defaultProfileSet) {
                        if (!defaultProfileSet) {
                            selectedProfile = findProfileByName(profileNames[0]);
                        }
                        setState(STATE_PRESS_SMS, PHASE_ENTER);
                    } else {
                        selectedProfile = -1;
                        promptText = texts[STRING_CHOOSE_PROFILE];
                        menuItems = profileIndices;
                        menuLabels = profileNames;
                        // Right soft key shows texts[3], left shows texts[0].
                        setSoftKeyLabels(3, 0);
                    }
                }

                if (phase == PHASE_UPDATE) {
                    // Back goes to the demo-over screen once the demo has expired, otherwise to
                    // the main menu; handleAction afterwards ignores a right soft key action.
                    if (action == ACTION_SOFTRIGHT) {
                        // Go back
                        if (demoExpired) {
                            setState(STATE_DEMO_OVER, PHASE_ENTER);
                        } else {
                            setState(STATE_MAIN_MENU, PHASE_ENTER);
                        }
                    }
                    handleAction();

                    // handleAction sets selectedProfile when the user selects a row, and that
                    // moves on to the short-code screen.
                    if (selectedProfile != -1) {
                        setState(STATE_PRESS_SMS, PHASE_ENTER);
                    }
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, menuLabels, 0, promptText, false, false);
                }

                break;

            case STATE_CHOOSE_LANGUAJE:

                if (phase == PHASE_ENTER) {
                    // Language items are simply 0 to n-1, so a selected item is also the language
                    // index passed to loadTexts.
                    int[] languageIndices = new int[languageLabels.length];
                    for (int i = 0; i < languageLabels.length; i++) {
                        languageIndices[i] = i;
                    }

                    // Set before the single-language shortcut so the main menu can test its length
                    // in both cases.
                    listIndices = languageIndices;

                    if (listIndices.length == 1) {
                        selectedLanguage = listIndices[0];
                        setState(STATE_LOAD_LANGUAGE, PHASE_ENTER);
                        return;
                    }

                    // The RMS value is the language index saved by the last selection, or "" when
                    // none was stored.
                    String languageFlag = readRmsLanguage();
                    selectedLanguage = -1;

                    menuItems = languageIndices;
                    menuLabels = languageLabels;
                    promptText = texts[STRING_CHOOSE_LANGUAJE];

                    // Preselect the stored language
                    if (!languageFlag.equals("")) {
                        // Preselects the stored language and scrolls to it: the row goes to the
                        // top when at least visibleRows items remain from it, otherwise the last
                        // visibleRows items are shown. For example, 13 languages with stored index
                        // 11 give scrollOffset 9, showing rows 9 to 12.
                        menuCursor = Integer.parseInt(languageFlag);
                        if (menuItems.length - menuCursor >= visibleRows) {
                            scrollOffset = menuCursor;
                        } else if (menuItems.length <= visibleRows) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset = menuItems.length - visibleRows;
                        }
                    }

                    setSoftKeyLabels(4, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    if (action == ACTION_SOFTRIGHT) {
                        // The right soft key exits the wrapper from the language chooser.
                        setState(STATE_EXIT, PHASE_ENTER);
                    }
                    handleAction();
                    if (selectedLanguage != -1) {
                        setState(STATE_LOAD_LANGUAGE, PHASE_ENTER);
                    }
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, menuLabels, 0, promptText, false, false);
                }

                break;

            case STATE_LOAD_LANGUAGE:

                if (phase == PHASE_ENTER) {
                    // Loads the chosen language, replacing texts before the templates are copied
                    // out of it.
                    loadTexts(selectedLanguage);

                    // The unfilled templates are kept so that later fills start from the original
                    // placeholders.
                    smsBodyTemplate = texts[STRING_SMS_BODY];
                    shortCodeTemplate = texts[STRING_SMS_SHORTCODE];

                    setState(STATE_MAIN_MENU, PHASE_ENTER);
                }

                break;

            case STATE_MAIN_MENU:

                if (phase == PHASE_ENTER) {
                    // With SMS enabled the menu offers entering a code and choosing a profile,
                    // minus the demo item once expired; without it, only profile choice, demo and
                    // exit.
                    if (smsEnabled) {
                        if (demoExpired) {
                            menuItems = menuSmsExpired;
                        } else {
                            menuItems = menuSmsFull;
                        }
                    } else {
                        menuItems = menuPlain;
                    }

                    // The back label is texts[3] when a language chooser exists to return to,
                    // otherwise texts[4].
                    if (listIndices.length > 1) {
                        setSoftKeyLabels(3, 0);
                        break;
                    }
                    setSoftKeyLabels(4, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    if (action == ACTION_SOFTRIGHT) {
                        // Go back
                        if (listIndices.length > 1) {
                            setState(STATE_CHOOSE_LANGUAJE, PHASE_ENTER);
                        } else {
                            setState(STATE_EXIT, PHASE_ENTER);
                        }
                    }
                    handleAction();
                    break;
                }

                if (phase == PHASE_DRAW) {
                    // Labels come from texts with offset 5, so item id 12 shows texts[17].
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, null, false, false);
                }

                break;

            case STATE_PRESS_SMS: {

                if (phase == PHASE_ENTER) {
                    // WAP profiles skip the short-code screen and go through STATE_SMS_MESSAGE to
                    // STATE_PRESS_WAP.
                    if (profilesData[selectedProfile][COL_PROFILE_DELIVERY_TYPE].equals(DELIVERY_TYPE_WAP)) {
                        setState(STATE_SMS_MESSAGE, PHASE_ENTER);
                        return;
                    }
                    // Fills the "$" in the short-code text with the selected profile's id and
                    // currency before it becomes the prompt.
                    fillShortCodeTemplate();

                    promptText = texts[STRING_SMS_SHORTCODE];
                    // Items 2, 6 and 7 lead to sending (STATE_SMS_MESSAGE), the terms page
                    // (STATE_WRAPPER) and exit.
                    menuItems = menuPressSms;
                    setSoftKeyLabels(3, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    if (action == ACTION_SOFTRIGHT) {
                        // Go back
                        if (profilesData.length > 1) {
                            setState(STATE_CHOOSE_PROFILE, PHASE_ENTER);
                        } else if (demoExpired) {
                            setState(STATE_DEMO_OVER, PHASE_ENTER);
                        } else {
                            setState(STATE_MAIN_MENU, PHASE_ENTER);
                        }
                    }
                    handleAction();
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_WRAPPER:
            case STATE_HELP_TEXT: {
                // The help and wrapper screens share the paging code; only the source text and the
                // state that back returns to differ.
                if (phase == PHASE_ENTER) {
                    menuItems = null;

                    if (state == STATE_HELP_TEXT) {
                        promptText = texts[STRING_AUTHORIZE_TERMS_CONDITIONS];
                    } else {
                        // The SMS body placeholders are filled into texts[STRING_SMS_BODY], while
                        // the page shows the selected profile's section for the current language
                        // code.
                        fillSmsTemplate();
                        promptText = extractSection(languageCodes[selectedLanguage]);
                    }

                    // The text is upper-cased and wrapped to textWidth with no line limit, then
                    // cut into pages of linesPerPage lines.
                    wrappedText = wrapText(promptText.toUpperCase(), textWidth, 1000);
                    int nPages = countPages(wrappedText, linesPerPage);

                    // Example: linesPerPage 3 and text "A\nB\nC\nD" give two pages;
                    // findLineEnd(text, 0, 3) returns 6, so page 1 is "A\nB\nC\n" and page 2
                    // starts at "D".
                    pageBreaks = new int[nPages];
                    pageBreaks[0] = 0;
                    pageStartOffset = 0;
                    currentPage = 1;

                    // Each page start is found from the previous page's start, so the loop must
                    // run in ascending order.
                    if (pageBreaks.length > 1) {
                        for (int i = 2; i <= pageBreaks.length; i++) {
                            pageBreaks[i - 1] = findLineEnd(wrappedText, pageBreaks[i - 2], linesPerPage);
                        }
                        pageEndOffset = pageBreaks[1];
                        // The left soft key shows texts[1] only while more pages follow.
                        setSoftKeyLabels(3, 1);
                        break;
                    }
                    pageEndOffset = wrappedText.length();
                    setSoftKeyLabels(3, -1);
                    break;
                }

                if (phase == PHASE_UPDATE) {

                    // Forward sets the left label for the page being moved to, then increments
                    // currentPage up to the page count; on the last page the label is hidden.
                    if (action == ACTION_SOFTLEFT) {
                        // Go forward
                        if (currentPage != pageBreaks.length - 1 && pageBreaks.length != 1) {
                            setSoftKeyLabels(3, 1);
                        } else {
                            setSoftKeyLabels(3, -1);
                        }
                        if (currentPage != pageBreaks.length) {
                            currentPage++;
                        }
                    } else if (action == ACTION_SOFTRIGHT) {
                        // Go back
                        if (currentPage <= 1 || pageBreaks.length <= 1) {
                            // Back from the first page leaves the screen: to the short-code screen
                            // for the wrapper, to the main menu for help; otherwise it steps back
                            // one page.
                            if (state == STATE_WRAPPER) {
                                setState(STATE_PRESS_SMS, PHASE_ENTER);
                            } else {
                                setState(STATE_MAIN_MENU, PHASE_ENTER);
                            }
                        } else {
                            setSoftKeyLabels(3, 1);
                        }
                        currentPage--;
                    }

                    // Bounds are recomputed from currentPage on every update: start is
                    // pageBreaks[currentPage - 1] after page 1, end is pageBreaks[currentPage]
                    // before the last page, else the text end.
                    pageStartOffset = 0;
                    pageEndOffset = wrappedText.length();

                    if (pageBreaks.length > 1) {
                        if (currentPage > 1) {
                            pageStartOffset = pageBreaks[currentPage - 1];
                        }
                        if (currentPage < pageBreaks.length) {
                            pageEndOffset = pageBreaks[currentPage];
                        }
                    }
                    break;
                }

                if (phase == PHASE_DRAW) {
                    // drawMenu with no items and textPage set draws only the background and soft
                    // keys; the page text is then centred on screen.
                    drawMenu(null, null, 0, promptText, false, true);
                    drawText(wrappedText.substring(pageStartOffset, pageEndOffset), graphics, textWidth, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                break;
            }

            case STATE_SMS_PROGRESS: {

                if (phase == PHASE_ENTER) {
                    menuItems = null;
                    promptText = texts[STRING_SENDING_SMS];

                    // prepareSms builds the message and raises smsPending and pendingOpenUrl, so
                    // the loop thread calls openLink, which starts the sender.
                    smsPending = false;
                    prepareSms();

                    setSoftKeyLabels(-1, -1);
                    break;
                }

                // Every non-enter call draws the bar while sending, regardless of the repaint
                // flag, which keeps it animating; once cleared, smsEnabled picks the sent or
                // failed screen.
                if (smsPending) {
                    drawMenu(null, texts, MENU_LABELS_OFFSET, promptText, false, false);
                    drawProgressBar();
                    break;
                }
                if (smsEnabled) {
                    setState(STATE_SMS_SENT, PHASE_ENTER);
                    break;
                }
                setState(STATE_SMS_FAIL, PHASE_ENTER);
                break;
            }

            case STATE_SMS_SENT: {

                if (phase == PHASE_ENTER) {
                    promptText = texts[STRING_SMS_SENT_SUCCESSFULLY];
                    // Items 0 and 7 lead to the main menu or exit; the update sets the repaint
                    // flag every frame.
                    menuItems = menuPair0And7;
                    setSoftKeyLabels(-1, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    handleAction();
                    repaint = true;
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_SMS_FAIL: {

                if (phase == PHASE_ENTER) {
                    promptText = texts[STRING_TRY_AGAIN_LATER];
                    // Item 9 targets STATE_SMS_PROGRESS, so this menu retries the send.
                    menuItems = menuPair9And7;
                    setSoftKeyLabels(-1, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    handleAction();
                    repaint = true;
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_DEMO_OVER: {

                if (phase == PHASE_ENTER) {
                    promptText = texts[STRING_TIME_DEMO];
                    // The displayable current before this screen is remembered so launchGame can
                    // restore it.
                    previousDisplayable = display.getCurrent();
                    try {
                        Thread.sleep(200);
                    } catch (Exception ex) {
                    }

                    showOnDisplay();

                    updateSize(getWidth(), getHeight());
                    // Clears any translation and clip left on the stored Graphics so this screen
                    // draws from the origin over the whole canvas.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(0, 0, width, height);

                    // With SMS enabled the menu offers entering the code (item 4), otherwise
                    // choosing a profile (item 1); exit is always offered.
                    if (unavailable) {
                        setState(STATE_UNAVAILABLE, PHASE_ENTER);
                    } else if (smsEnabled) {
                        menuItems = menuPair4And7;
                    } else {
                        menuItems = menuPair1And7;
                    }
                    setSoftKeyLabels(-1, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    handleAction();
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            // unlock code input
            case STATE_KEYPAD: {

                if (phase == PHASE_ENTER) {
                    // Clears the typed code on every entry; item 11 targets STATE_CHECK_UNLOCK.
                    unlockInput = "";
                    menuItems = menuSingle11;
                    promptText = texts[STRING_AUTHORIZE_ENTER_CODE];
                    setSoftKeyLabels(3, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {

                    if (lastKeyCode != 0) {
                        // Key codes 48 to 57 are the digit keys; the digit value is code - 48, for
                        // example 55 gives 7, and at most 5 digits are kept.
                        if (lastKeyCode >= 48 && lastKeyCode <= 57 && unlockInput.length() < 5) {
                            int val1 = (48 - lastKeyCode);
                            int value = -val1;
                            unlockInput = unlockInput + "" + value;
                        }
                        // Marks the key as consumed so the same digit is not appended on the next
                        // update.
                        lastKeyCode = 0;
                    }

                    // Back returns to the demo-over screen if expired, otherwise the main menu;
                    // the left direction key deletes the last typed digit.
                    if (action == ACTION_SOFTRIGHT) {
                        // Go back
                        if (demoExpired) {
                            setState(STATE_DEMO_OVER, PHASE_ENTER);
                        } else {
                            setState(STATE_MAIN_MENU, PHASE_ENTER);
                        }
                    } else if (action == ACTION_LEFT && unlockInput.length() > 0) {
                        // delete the last digit
                        unlockInput = unlockInput.substring(0, unlockInput.length() - 1);
                    }
                    // Select reaches handleAction, which activates item 11 and moves to
                    // STATE_CHECK_UNLOCK.
                    handleAction();
                    break;
                }

                if (phase == PHASE_DRAW) {
                    // editEnable draws the typed code on a highlighted line and hides the logo.
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, true, false);
                }

                break;
            }

            case STATE_CONFIRM_CODE: {

                // Left soft key shows texts[2] and confirms, right shows texts[3] and returns to
                // the main menu.
                if (phase == PHASE_ENTER) {
                    menuItems = null;
                    promptText = null;
                    setSoftKeyLabels(3, 2);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    if (action == ACTION_SOFTLEFT) {
                        setState(STATE_CHECK_UNLOCK, PHASE_ENTER);
                        break;
                    }
                    if (action == ACTION_SOFTRIGHT) {
                        setState(STATE_MAIN_MENU, PHASE_ENTER);
                    }
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(null, null, 0, null, true, false);
                }

                break;
            }

            case STATE_CHECK_UNLOCK: {

                if (phase == PHASE_ENTER) {
                    // checkUnlockCode also stores the unlock in RMS on a match.
                    unlocked = checkUnlockCode();
                    if (unlocked) {
                        setState(STATE_UNLOCK_SUCCESSFUL, PHASE_ENTER);
                        break;
                    }
                    setState(STATE_UNLOCK_FAILED, PHASE_ENTER);
                }
                break;
            }

            case STATE_UNLOCK_SUCCESSFUL: {

                if (phase == PHASE_ENTER) {
                    // Items 8 and 7 lead to the demo-info screen or exit.
                    promptText = texts[STRING_UNLOCK_SUCCESSFUL];
                    menuItems = menuPair8And7;
                    setSoftKeyLabels(-1, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    // Any select first stops the loop and starts the game; handleAction then marks
                    // skipToGame for item 7 so run() destroys the MIDlet.
                    if (action == ACTION_SOFTLEFT) {
                        running = false;
                        launchGame();
                    }
                    handleAction();
                    break;
                }

                // Nothing is drawn once the game has started.
                if (phase == PHASE_DRAW && !GloftKOL3.started) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_UNLOCK_FAILED: {

                if (phase == PHASE_ENTER) {
                    promptText = texts[STRING_WRONG_CODE];
                    // Item 10 targets the keypad again for another attempt.
                    menuItems = menuPair10And7;
                    setSoftKeyLabels(-1, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    handleAction();
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_DEMO_INFO: {

                if (phase == PHASE_ENTER) {
                    menuItems = null;
                    // Puts the demo length in seconds into the demo-info text before it becomes
                    // the prompt.
                    fillDemoTime();
                    promptText = texts[STRING_DEMO_INFO];

                    // With SMS enabled the game is started at once on entering this screen, and
                    // the draw phase below draws nothing.
                    if (smsEnabled) {
                        launchGame();
                    }

                    setSoftKeyLabels(3, 1);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    // The left soft key (texts[1]) starts the game; the right one (texts[3]) goes
                    // back.
                    if (action == ACTION_SOFTLEFT) {
                        launchGame();
                        break;
                    }
                    if (action == ACTION_SOFTRIGHT) {
                        // Go back
                        if (unavailable) {
                            setState(STATE_UNAVAILABLE, PHASE_ENTER);
                            break;
                        }
                        setState(STATE_MAIN_MENU, PHASE_ENTER);
                    }
                    break;
                }

                // Drawn only while SMS is disabled and the game has not started.
                if (phase == PHASE_DRAW && !smsEnabled && !GloftKOL3.started) {
                    drawMenu(null, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_PRESS_WAP: {

                // Only raises the flag; the loop thread then calls openLink, which requests the
                // URL and stops the loop on success.
                if (phase == PHASE_ENTER && midletFullVersion != null) {
                    pendingOpenUrl = true;
                }

                break;
            }

            case STATE_SMS_MESSAGE: {

                if (phase == PHASE_ENTER) {
                    // Dispatches on the profile's delivery type; a value that is neither "SMS" nor
                    // "WAP" leaves the state unchanged.
                    if (profilesData[selectedProfile][COL_PROFILE_DELIVERY_TYPE].equals(DELIVERY_TYPE_SMS)) {
                        setState(STATE_SMS_PROGRESS, PHASE_ENTER);
                        break;
                    }
                    if (profilesData[selectedProfile][COL_PROFILE_DELIVERY_TYPE].equals(DELIVERY_TYPE_WAP)) {
                        setState(STATE_PRESS_WAP, PHASE_ENTER);
                    }
                }
                break;
            }

            case STATE_UNAVAILABLE: {

                if (phase == PHASE_ENTER) {
                    unavailable = true;
                    // Falls back to language 0 so the labels and demo text are readable; the
                    // prompt itself is a fixed English string.
                    selectedLanguage = 0;
                    if (demoExpired) {
                        promptText = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@VENDOR.EXAMPLE. TO PLAY THE DEMO AGAIN, RESTART THE APPLICATION";
                        menuItems = menuSingle7;
                    } else {
                        promptText = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@VENDOR.EXAMPLE. YOU CAN STILL ENJOY THE DEMO";
                        menuItems = menuPair3And7;
                    }

                    loadTexts(selectedLanguage);

                    // Forces a 5000 ms demo, so the demo text shows 5 seconds; item 3 leads to the
                    // demo screen and item 7 exits.
                    demoTimeMillis = 5000;
                    fillDemoTime();
                    noOpHook();
                    setSoftKeyLabels(-1, 0);
                    break;
                }

                if (phase == PHASE_UPDATE) {
                    handleAction();
                    break;
                }

                if (phase == PHASE_DRAW) {
                    drawMenu(menuItems, texts, MENU_LABELS_OFFSET, promptText, false, false);
                }

                break;
            }

            case STATE_EXIT: {

                if (phase == PHASE_ENTER) {
                    // Stops the loop, after which run() decides whether to destroy the MIDlet.
                    shutdown();
                }
                break;
            }

            default:
                break;
        }

        // Clears the action after every call, including nested ones, so an input never triggers
        // two transitions.
        action = ACTION_NONE;
    }

    /**
     * Select either records a chooser choice or activates menuItems[menuCursor] through
     * stateTargets; up and down move the cursor and scroll. For example, cursor 1 on the full SMS
     * menu picks item 12, and stateTargets[12] is 1, the profile chooser.
     */
    private void handleAction() {
        if (action != ACTION_NONE) {
            handled:
            switch (action) {
                case ACTION_SOFTLEFT:
                    switch (state) {
                        case STATE_CHOOSE_PROFILE:
                            // Chooser selections only record the choice and skip the generic
                            // activation; the calling update branch then changes state.
                            selectedProfile = findProfileByName(menuLabels[menuCursor]);
                            break handled;
                        case STATE_CHOOSE_LANGUAJE:
                            selectedLanguage = menuItems[menuCursor];
                            // The chosen index is saved so the chooser preselects it next time.
                            writeRecord(RMS_LANGUAGE, String.valueOf(selectedLanguage));
                            break handled;
                        case STATE_UNLOCK_SUCCESSFUL:
                            // Item 7 on this screen is exit; marking skipToGame makes run()
                            // destroy the MIDlet after the game was launched.
                            if (menuItems[menuCursor] == 7) {
                                skipToGame = true;
                            }
                            break;
                        default:
                            break;
                    }

                    // Activates the selected item by entering its target state.
                    selectedMenuItem = menuItems[menuCursor];
                    setState(stateTargets[selectedMenuItem], PHASE_ENTER);
                    break;
                case ACTION_UP:
                    if (menuCursor > 0) {
                        menuCursor--;
                        if (menuCursor < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                    break;
                case ACTION_DOWN:
                    if (menuCursor < menuItems.length - 1) {
                        menuCursor++;
                        // Scrolls once the cursor passes the last visible row: with 4 visible rows
                        // and scrollOffset 0, moving to row 4 makes scrollOffset 1.
                        if (menuCursor > visibleRows - 1 + scrollOffset) {
                            scrollOffset++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the game as started, frees the images, restores the previous screen and calls startApp
     * on GloftKOL3, ignoring any exception it throws.
     */
    private void launchGame() {
        GloftKOL3.started = true;
        unloadImages();
        if (previousDisplayable != null) {
            display.setCurrent(previousDisplayable);
        }

        try {
            GloftKOL3.instance.startApp();
            log("Wrapped GAME Started!");
        } catch (Exception ex) {
        }
        // An unlocked game runs without a time limit; otherwise the demo timeout is scheduled with
        // demoTimeMillis.
        if (isUnlocked()) {
            return;
        }

        DemoTimeoutTask.schedule2(demoTimeMillis);
    }

    private void openLink() {
        // SMS profiles start an SmsSender thread with this canvas; WAP profiles ask the platform
        // to open the full-version URL.
        if (profilesData[selectedProfile][COL_PROFILE_DELIVERY_TYPE].equals(DELIVERY_TYPE_SMS)) {
            new SmsSender(this).start();
        } else if (profilesData[selectedProfile][COL_PROFILE_DELIVERY_TYPE].equals(DELIVERY_TYPE_WAP)) {
            try {
                GloftKOL3.instance.platformRequest(midletFullVersion);
                log("platformRequest() called on Thread");
                // The loop stops only if the request was accepted; on ConnectionNotFoundException
                // the wrapper keeps running.
                running = false;
            } catch (ConnectionNotFoundException ex) {
            }
        }
    }

    /**
     * Restarts from the stored template so repeated entries fill it again, then replaces the first
     * "$" with "<id> <currency>"; for example "PRICE $" with id 3 and currency EUR gives "PRICE 3
     * EUR".
     */
    private void fillShortCodeTemplate() {
        int index = 0;
        texts[STRING_SMS_SHORTCODE] = shortCodeTemplate;
        String text = texts[STRING_SMS_SHORTCODE];
        index = text.indexOf("$");
        if (index != -1) {
            String filledText = text.substring(0, index) + profilesData[selectedProfile][COL_PROFILE_ID] + " " + profilesData[selectedProfile][COL_PROFILE_CURRENCY] + text.substring(index + "$".length(), text.length());
            texts[STRING_SMS_SHORTCODE] = filledText;
        }
    }

    /**
     * Fills the placeholders $1 to $4 of the sms body text with values of the selected profile.
     */
    private void fillSmsTemplate() {
        int index = 0;
        texts[STRING_SMS_BODY] = smsBodyTemplate;
        String text = texts[STRING_SMS_BODY];

        // Each placeholder's first occurrence is replaced in turn: $1 by id and currency, $2 by
        // prefix and currency, $3 by the dependence field and $4 by fourthTemplateValue.
        index = text.indexOf("$1");
        if (index != -1) {
            String filledText = text.substring(0, index) + profilesData[selectedProfile][COL_PROFILE_ID] + " " + profilesData[selectedProfile][COL_PROFILE_CURRENCY] + text.substring(index + "$1".length(), text.length());
            text = filledText;
        }

        index = text.indexOf("$2");
        if (index != -1) {
            String filledText = text.substring(0, index) + profilesData[selectedProfile][COL_PROFILE_PREFIX] + " " + profilesData[selectedProfile][COL_PROFILE_CURRENCY] + text.substring(index + "$2".length(), text.length());
            text = filledText;
        }

        index = text.indexOf("$3");
        if (index != -1) {
            String filledText = text.substring(0, index) + profilesData[selectedProfile][COL_PROFILE_DEPENDENCE] + text.substring(index + "$3".length(), text.length());
            text = filledText;
        }

        index = text.indexOf("$4");
        if (index != -1) {
            String filledText = text.substring(0, index) + fourthTemplateValue + text.substring(index + "$4".length(), text.length());
            text = filledText;
        }

        texts[STRING_SMS_BODY] = text;
    }

    /**
     * Each pass replaces the first remaining '$' with demoTimeMillis / 1000, so 5000 ms gives "5";
     * the loop runs once per language code, replacing up to 13 occurrences, and the filled text
     * replaces the template in texts.
     */
    private void fillDemoTime() {
        for (int j = 0; j < languageCodes.length; j++) {
            String text = texts[STRING_DEMO_INFO];
            int index = text.indexOf('$');
            if (index != -1) {
                String filledText = text.substring(0, index) + demoTimeMillis / 1000 + text.substring(index + 1, text.length());
                texts[STRING_DEMO_INFO] = filledText;
            }
        }
    }

    /**
     * A displayed name of "International", in any case, is replaced by the translated
     * texts[STRING_INTERNATIONAL].
     */
    private String[] buildProfileLabels() {
        String[] profileNames = new String[profilesData.length];
        for (int i = 0; i < profileNames.length; i++) {
            if (profilesData[i][COL_PROFILE_DISPLAYED_NAME].equalsIgnoreCase("International")) {
                profileNames[i] = texts[STRING_INTERNATIONAL];
            } else {
                profileNames[i] = profilesData[i][COL_PROFILE_DISPLAYED_NAME];
            }
        }

        return profileNames;
    }

    /**
     * Collects only pieces ended by ';'; text after the last ';' is dropped, so "A;B;C" gives {A,
     * B} and an empty string gives an empty array.
     */
    private String[] getProfilesID(String lines) {
        String[] profileIds = null;

        int index = 0;
        int endOfLineIndex = 0;

        Vector vector = new Vector();

        while (index < lines.length()) {
            endOfLineIndex = lines.indexOf(';', index);

            if (endOfLineIndex != -1) {
                vector.addElement(lines.substring(index, endOfLineIndex));
                index = endOfLineIndex + 1;
            } else {
                index = lines.length();
            }
        }
        profileIds = new String[vector.size()];
        vector.copyInto(profileIds);
        return profileIds;
    }

    /**
     * Returns the first row whose displayed name matches exactly, or 0 when none does.
     */
    private int findProfileByName(String displayedName) {
        for (int i = 0; i < profilesData.length; i++) {
            if (displayedName.equals(profilesData[i][COL_PROFILE_DISPLAYED_NAME])) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the stored language index as text, or "" when the store has no record.
     */
    private String readRmsLanguage() {
        String value = readRecord(RMS_LANGUAGE);
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Returns the text after "[CODE]" up to the next '[' or the end; for example
     * "[EN]Hello[IT]Ciao" with IT gives "Ciao".
     */
    private String extractSection(String languageCode) {
        String section = "";

        String startDelimiter = "[" + languageCode + "]";
        int startIndex = profilesData[selectedProfile][COL_PROFILE_TEXTS].indexOf(startDelimiter) + startDelimiter.length();

        int endIndex = profilesData[selectedProfile][COL_PROFILE_TEXTS].indexOf("[", startIndex);
        if (endIndex == -1) {
            endIndex = profilesData[selectedProfile][COL_PROFILE_TEXTS].length();
        }

        section = profilesData[selectedProfile][COL_PROFILE_TEXTS].substring(startIndex, endIndex);

        return section;
    }

    /**
     * Returns the stored unlock code, or "" when the store has no record.
     */
    private String readRmsCode() {
        String value = readRecord(RMS_CODE);
        if (value != null) {
            return value;
        }
        return "";
    }

    private String randomCodeBetween(int min, int max) {
        Random rand = new Random();
        // nextDouble is in [0, 1), so the value lies in [min, max + 1) and truncation gives an
        // integer from min to max; 1000 and 9999 give a four-digit code.
        int code = (int) ((max - min + 1) * rand.nextDouble() + min);
        String codeString = String.valueOf(code);
        return codeString;
    }

    /**
     * True once an unlock is stored in RMS or once the game has been started.
     */
    public static boolean isDemoAllowed() {
        return isUnlocked() || GloftKOL3.started;
    }

    /**
     * Reads the RMS store on every call and requires its record to be exactly "1".
     */
    private static boolean isUnlocked() {
        String value = readRecord(RMS_UNLOCKED);
        if (value != null && value.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Stops scanning at the first profile whose delivery type is "WAP".
     */
    private boolean hasWapProfile() {
        boolean hasWapProfile = false;
        for (int i = 0; !hasWapProfile && i < profilesData.length; i++) {
            if (profilesData[i][COL_PROFILE_DELIVERY_TYPE].equals(DELIVERY_TYPE_WAP)) {
                hasWapProfile = true;
            }
        }
        return hasWapProfile;
    }

    /**
     * The typed code must equal the decimal form of the stored code XORed with a fixed constant; a
     * match stores "1" so later isUnlocked calls succeed.
     */
    private boolean checkUnlockCode() {
        if (unlockInput.equals(String.valueOf(Integer.parseInt(g_unlockCode) ^ 0xd0a4))) {
            writeRecord(RMS_UNLOCKED, "1");
            return true;
        }
        return false;
    }

    /**
     * SMS is enabled only when the record is exactly "1".
     */
    private boolean readSmsEnabled() {
        String value = readRecord(RMS_SMS_ENABLED);
        if (value != null && value.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Splits both colours into channels and clips the area to the screen before drawing one
     * horizontal line per row.
     */
    private void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2) {
        int r1 = color1 >> 16;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int r2 = color2 >> 16;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        if (y + h > height) {
            h = height - y;
        }
        if (x + w > width) {
            w = width - x;
        }

        int difR = r2 - r1;
        int difG = g2 - g1;
        int difB = b2 - b1;

        int baseR = r1;
        int baseG = g1;
        int baseB = b1;

        // fades towards the middle of the screen, the lower half starts from the second color
        for (int i = y; i < y + h; i++) {
            int yOff;
            // Rows above the middle fade from color1 toward color2, then the base switches to
            // color2 at the middle row. For example, with height 200, row 50 gets color1 plus half
            // the difference.
            if (i < (height >> 1)) {
                yOff = i;
            } else if (i == (height >> 1)) {
                baseR = r2;
                baseG = g2;
                baseB = b2;
                yOff = 0;
            } else {
                // Below the middle the offset is negative, fading from color2 back toward color1;
                // with height 200, row 150 gets color2 minus half the difference, the midpoint
                // colour.
                yOff = (height >> 1) - i;
            }

            g.setColor(baseR + difR * yOff / (height >> 1), baseG + difG * yOff / (height >> 1), baseB + difB * yOff / (height >> 1));
            g.drawLine(x, i, x + w, i);
        }
    }

    /**
     * A highlighted row gets a full-width orange bar one font row tall; the label is limited to
     * one line.
     */
    private void drawMenuLine(String s, int x, int y, boolean highlighted) {
        if (highlighted) {
            graphics.setColor(0xFF6D20);
            graphics.fillRect(0, y, width, fontHeight + 1);
        }
        drawTextWrapped(s, graphics, width, x, y, Graphics.HCENTER | Graphics.TOP, 1);
    }

    /**
     * The box is half the screen wide, 2% of its height tall and placed at 80% of the height; the
     * block is a tenth of the box wide.
     */
    private void drawProgressBar() {
        if (progressStartTime == 0) {
            progressBoxWidth = width / 2;
            progressBoxHeight = height * 2 / 100;
            progressBoxX = width / 2 - progressBoxWidth / 2;
            progressBoxY = height * 80 / 100;

            progressBarX = progressBoxX;
            progressBarY = progressBoxY;
            progressBarStep = progressBoxWidth / 10;

            progressStartTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - progressLastUpdateTime > 150) {
            // The block moves half its width per step and jumps back to the left once another step
            // would pass the right edge. For width 240, the box runs from 60 to 180, the block is
            // 12 wide, and x steps by 6 from 60 to 168.
            if (progressBarX + progressBarStep / 2 <= progressBoxX + progressBoxWidth - progressBarStep) {
                progressBarX += progressBarStep / 2;
            } else {
                progressBarX = progressBoxX;
            }
            progressLastUpdateTime = System.currentTimeMillis();
        }

        // The clip keeps the block inside the box outline.
        graphics.setClip(progressBoxX, progressBoxY, progressBoxWidth + 1, progressBoxHeight + 1);
        graphics.setColor(0xFF6D20);
        graphics.fillRect(progressBarX, progressBarY, progressBarStep, progressBoxHeight);

        graphics.setColor(0xFFFFFF);
        graphics.drawRect(progressBoxX, progressBoxY, progressBoxWidth, progressBoxHeight);
    }

    /**
     * Measures the logo, prompt, code line and visible rows first, then spreads the leftover
     * height into contentCount + 1 equal gaps before drawing. For example, height 320 with a
     * 60-pixel logo, a 3-line prompt of 36 and 4 rows of 48 gives a gap of (320 - 144) / 4 = 44.
     */
    private void drawMenu(int[] source, String[] labels, int offset, String header, boolean editEnable, boolean textPage) {

        int contentHeight = 0;
        int contentCount = 0;
        int promptLines = 3;

        // Logo
        if (logoImage != null && !editEnable && (height > 150 || state == STATE_MAIN_MENU) && state != STATE_WRAPPER && state != STATE_HELP_TEXT) {
            contentHeight += logoImage.getHeight();
            contentCount++;
        }

        // Prompt
        if (header != null && header.length() > 0 && !textPage) {
            // The choosers reserve one prompt line, other screens three.
            if (state == STATE_CHOOSE_PROFILE || state == STATE_CHOOSE_LANGUAJE) {
                promptLines = 1;
            }
            contentHeight += (fontHeight + 2) * promptLines;
            contentCount++;
        }

        // Edit
        if (editEnable) {
            contentHeight += fontHeight + 2;
            contentCount++;

            contentHeight += fontHeight + 2;
            contentCount++;
        }

        // Menu
        int contentRows = 0;
        if (source != null) {
            if (source.length > visibleRows) {
                contentRows = visibleRows;
            } else {
                contentRows = source.length;
            }

            contentHeight += contentRows * (fontHeight + 2);
            contentCount++;
        }

        // Calculate gap
        int gap = (height - contentHeight) / (contentCount + 1);

        fillGradient(graphics, 0, 0, width, height, 0x03141C, 0x0088D7);

        // Start drawing
        int y = 0;
        // Text pages start 5 pixels from the top instead of after a gap.
        if (!textPage) {
            y = gap;
        } else {
            y = 5;
        }

        // The logo condition must match the one used in the measuring pass, or the gaps no longer
        // add up.
        if (logoImage != null && !editEnable && (height > 150 || state == STATE_MAIN_MENU) && state != STATE_WRAPPER && state != STATE_HELP_TEXT) {
            graphics.drawImage(logoImage, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += logoImage.getHeight() + gap;
        }

        // The header may wrap to linesPerPage lines even though only promptLines rows were
        // reserved for it.
        if (header != null && !textPage) {
            drawTextWrapped(header, graphics, width, width / 2, y, Graphics.HCENTER | Graphics.TOP, linesPerPage);
            y += (fontHeight + 2) * promptLines + gap;
        }

        // Edit code
        if (editEnable) {
            drawMenuLine(unlockInput, width / 2, y, true);
            y += fontHeight + 2 + gap;
        }

        contentBottomY = y;

        // Menu items
        if (source != null) {
            // An up arrow above the first row shows that rows are scrolled out above.
            if (scrollOffset > 0) {
                graphics.drawImage(arrowUpImage, width / 2, (int) (y - arrowUpImage.getHeight() * 1.5), Graphics.HCENTER | Graphics.TOP);
            }

            // Draws visibleRows rows from scrollOffset when the list is at least that long,
            // otherwise the whole list.
            int lastIndex = scrollOffset;
            if (visibleRows <= source.length) {
                lastIndex += visibleRows;
            } else {
                lastIndex = source.length;
            }

            for (int i = scrollOffset; i < lastIndex; i++) {
                if (i == menuCursor) {
                    drawMenuLine(labels[source[i] + offset], width / 2, y, true);
                } else {
                    drawMenuLine(labels[source[i] + offset], width / 2, y, false);
                }
                y += fontHeight + 3;
            }

            // A down arrow below the last row shows that more rows follow.
            if (visibleRows + scrollOffset < source.length) {
                graphics.drawImage(arrowDownImage, width / 2, y + arrowDownImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        drawSoftKeys();
    }

    /**
     * Draws with effectively no line limit (1000 lines).
     */
    private static void drawText(String text, Graphics graphics, int maxWidth, int x, int y, int align) {
        drawTextWrapped(text, graphics, maxWidth, x, y, align, 1000);
    }

    /**
     * Upper-cases and wraps the text, measures each line's width in a first pass, then blits
     * glyphs from the font sheet with the requested alignment in a second pass.
     */
    private static void drawTextWrapped(String text, Graphics g, int maxWidth, int x, int y, int align, int maxLines) {
        String wrappedText = wrapText(text.toUpperCase(), maxWidth, maxLines);

        lineWidths[0] = 0;
        maxLineWidth = 0;
        int currentLine = 0;
        int length = wrappedText.length();

        // Calculate lineWidths, "\N" breaks a line like '\n'
        for (int i = 0; i < length; i++) {
            // A line ends at '\n' or at the two-character sequence backslash N; a backslash
            // followed by anything else consumes that next character without drawing it.
            char c = wrappedText.charAt(i);
            boolean newLine = c == '\n' && currentLine < 1000;
            if (!newLine) {
                if (c == '\\') {
                    i++;
                    newLine = wrappedText.charAt(i) == 'N';
                }
                if (!newLine) {
                    if (c != 0 && c != 1) {
                        // Each glyph advances its width minus 1 pixel, so neighbouring glyphs
                        // overlap by one column; characters 0 and 1 add nothing.
                        lineWidths[currentLine] += charMetric(c, METRIC_WIDTH) - 1;
                    }
                    continue;
                }
            }
            // Each line gets 1 extra pixel at its end, and the widest line is tracked for
            // alignment.
            lineWidths[currentLine] += 1;
            if (lineWidths[currentLine] > maxLineWidth) {
                maxLineWidth = lineWidths[currentLine];
            }
            lineWidths[++currentLine] = 0;
        }

        // Closes the last line, which has no terminating break.
        lineWidths[currentLine] += 1;
        if (lineWidths[currentLine] > maxLineWidth) {
            maxLineWidth = lineWidths[currentLine];
        }

        // For 3 lines and fontHeight 10 this gives 3 × 10 + 2 × 2 = 34 pixels.
        textBlockHeight = (currentLine + 1) * fontHeight + currentLine * 2;

        if (!skipDraw) {
            y += 2 * currentLine / 2;
            int lineIndex = 0;
            // Bottom alignment moves the block up by its full height, vertical centring by half of
            // it.
            if ((align & Graphics.BOTTOM) != 0) {
                y -= textBlockHeight;
            } else if ((align & Graphics.VCENTER) != 0) {
                y -= textBlockHeight >> 1;
            }

            int penX = x;
            boolean lineStart = true;
            for (int i = 0; i < length; i++) {
                char c = wrappedText.charAt(i);

                // Horizontal alignment
                if (lineStart) {
                    // Each line starts from x, shifted left by its full width for right alignment
                    // or by half for centring.
                    penX = x;
                    if ((align & Graphics.RIGHT) != 0) {
                        penX -= lineWidths[lineIndex];
                    } else if ((align & Graphics.HCENTER) != 0) {
                        penX -= lineWidths[lineIndex] >> 1;
                    }
                    lineStart = false;
                }

                boolean newLine = c == '\n' && lineIndex < 1000;
                if (!newLine) {
                    if (c == '\\') {
                        i++;
                        newLine = wrappedText.charAt(i) == 'N';
                    }
                    if (!newLine) {
                        int metricX = charMetric(c, METRIC_X);
                        int metricY = charMetric(c, METRIC_Y);
                        int metricW = charMetric(c, METRIC_WIDTH);
                        int metricH = charMetric(c, METRIC_HEIGHT);
                        // A glyph is drawn only if its region lies within the sheet height, but
                        // the pen still advances.
                        if (metricH + metricY <= fontImages[IMG_FONT_SMALL].getHeight()) {
                            graphics.drawRegion(fontImages[IMG_FONT_SMALL],
                                    metricX, metricY,
                                    metricW,
                                    metricH,
                                    0, penX, y,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        penX += charMetric(c, METRIC_WIDTH) - 1;
                        continue;
                    }
                }
                // A break moves down one line height plus 2 pixels of spacing.
                y += fontHeight + 2;
                lineIndex++;
                lineStart = true;
            }
        } else {
            skipDraw = false;
        }
    }

    /**
     * Joins the lines found by computeWrapBreaks with '\n', trimming the text built so far at each
     * break, and stops after maxLines lines; with maxLines 1 only the first line is returned.
     */
    private static String wrapText(String str, int maxWidth, int maxLines) {
        String wrappedText = "";
        int lineStartIndex = 0;
        int nLines = 0;

        // The returned array is the shared wrapBuffer, so its contents are valid only until the
        // next wrap.
        wrapBuffer = computeWrapBreaks(str, maxWidth, 0);
        for (int i = 0; i < wrapBuffer[0]; i++) {
            if (lineStartIndex != 0) {
                nLines++;
                wrappedText = wrappedText.trim();
                if (nLines >= maxLines) {
                    return wrappedText;
                }
                wrappedText = wrappedText + "\n";
            }

            wrappedText = wrappedText + str.substring(lineStartIndex, wrapBuffer[(i << 1) + 1]);
            lineStartIndex = wrapBuffer[(i << 1) + 1];
            // An explicit newline at a break point is skipped so it is not copied into the next
            // line.
            if (str.length() != lineStartIndex && str.charAt(wrapBuffer[(i << 1) + 1]) == '\n') {
                lineStartIndex++;
            }
        }
        return wrappedText;
    }

    /** Stores the line breaks as pairs (end offset, line width) after the count of lines at index 0 */
    private static short[] computeWrapBreaks(String text, int maxWidth, int maxLines) {
        // Greedy wrapping: spaces mark the last break point, a line that grows wider than maxWidth
        // breaks after the last blank run, and '\n' ends a line at its own offset.
        int length = text.length();
        short currentLineWidth = 0;
        short wrapCursor = 1;
        short lastSeenBlank = 0;

        boolean isBlankBreakEnabled = false;
        short currentLineTrailingWidth = 0;
        char[] tmp;
        tmp = text.toCharArray();

        for (int i = 0; i < length; i++) {
            // A space resets the width of the current word and makes a break at this blank
            // possible.
            if (tmp[i] == ' ') {
                currentLineWidth += charMetric(tmp[i], METRIC_WIDTH);
                lastSeenBlank = (short) i;
                isBlankBreakEnabled = true;
                currentLineTrailingWidth = 0;

                // When a space itself overflows, trailing blanks are removed from the width and
                // the line ends after the run of blanks.
                if (currentLineWidth > maxWidth) {
                    isBlankBreakEnabled = false;

                    int k = lastSeenBlank;
                    while (k >= 0 && tmp[k] == ' ') {
                        k--;
                        currentLineWidth -= charMetric(' ', METRIC_WIDTH);
                    }

                    // Skips past a run of consecutive spaces so the next line does not start with
                    // a blank.
                    while (lastSeenBlank < length && tmp[lastSeenBlank] == ' ') {
                        lastSeenBlank++;
                    }
                    lastSeenBlank--;
                    i = lastSeenBlank;
                    wrapBuffer[wrapCursor++] = (short) (lastSeenBlank + 1);
                    wrapBuffer[wrapCursor++] = (short) (currentLineWidth - currentLineTrailingWidth);
                    currentLineWidth = 0;
                }
            } else if (tmp[i] == '\n') {
                // The break offset is the newline itself; wrapText skips it when starting the next
                // line.
                wrapBuffer[wrapCursor++] = (short) i;
                wrapBuffer[wrapCursor++] = currentLineWidth;
                currentLineWidth = 0;
                currentLineTrailingWidth = 0;
            } else {
                int charWidth = charMetric(tmp[i], METRIC_WIDTH) - 1;
                currentLineTrailingWidth += charWidth;
                currentLineWidth += charWidth;

                // A word that overflows breaks at the last blank on this line; a word with no
                // earlier blank is not split and overflows.
                if (currentLineWidth > maxWidth && isBlankBreakEnabled) {
                    isBlankBreakEnabled = false;

                    int k = lastSeenBlank;
                    while (k >= 0 && tmp[k] == ' ') {
                        k--;
                        currentLineWidth -= charMetric(' ', METRIC_HEIGHT);
                    }
                    wrapBuffer[wrapCursor++] = (short) (lastSeenBlank + 1);
                    wrapBuffer[wrapCursor++] = (short) (currentLineWidth - currentLineTrailingWidth);
                    currentLineWidth = 0;
                    i = lastSeenBlank;
                }
            }
        }
        // A non-empty final line is closed at the end of the text.
        if (currentLineWidth != 0) { // add last line
            wrapBuffer[wrapCursor++] = (short) length;
            wrapBuffer[wrapCursor++] = currentLineWidth;
        }
        // wrapCursor starts at 1 and grows by 2 per line, so n lines leave 2n + 1 and the division
        // stores n.
        wrapBuffer[0] = (short) (wrapCursor / 2);
        return wrapBuffer;
    }

    /**
     * X and Y are read as little-endian 16-bit values, width and height as unsigned bytes.
     */
    private static int charMetric(int c, int metric) {
        try {
            if (metric == METRIC_X || metric == METRIC_Y) {
                int low = fontMetrics[c * TD + metric] & 0xFF;
                return (fontMetrics[c * TD + metric + 1] & 0xFF) << 8 | low;
            }
            return fontMetrics[c * TD + metric] & 0xFF;
        } catch (Exception e) {
            System.out.println("EXCEPTION: missing character: " + c);
            // A character outside the table falls back to the entry at byte 144, which is
            // character code 24 (144 = 24 × TD).
            return fontMetrics[144 + metric] & 0xFF;
        }
    }

    /**
     * Counts lines by newlines and starts a new page whenever the count exceeds maxLines; text
     * without newlines is one page.
     */
    private int countPages(String text, int maxLines) {
        int currentLine = 1;
        int pageCount = 1;

        int i = 0;
        int nextIndex = 0;
        while (i < text.length()) {
            nextIndex = text.indexOf('\n', i);
            if (nextIndex != -1) {
                i = nextIndex + 1;
                currentLine++;
            } else {
                i = text.length();
            }

            if (currentLine > maxLines) {
                currentLine = 1;
                pageCount++;
            }
        }
        return pageCount;
    }

    /**
     * Returns the offset just past the maxLines-th newline after offset, which is the start of the
     * next page; with fewer newlines it returns the text length plus 1.
     */
    private int findLineEnd(String text, int offset, int maxLines) {
        int currentLine = 1;
        int nextIndex = 0;
        int i = offset;
        int endOffset = 0;
        while (currentLine <= maxLines && nextIndex != -1) {
            nextIndex = text.indexOf('\n', i);
            if (nextIndex != -1) {
                endOffset = nextIndex;
                i = nextIndex + 1;
                currentLine++;
            } else {
                endOffset = text.length();
            }
        }
        return endOffset + 1;
    }

    /**
     * Appends the part followed by one space; null parts are skipped.
     */
    private void appendSmsPart(String message) {
        if (message != null) {
            smsContent += message + " ";
        }
    }

    /**
     * Builds "[shortcode] UNLOCK V003 <gameCode> <code> <model> [language]" separated by spaces,
     * then flags the send for the loop thread.
     */
    private void prepareSms() {

        smsContent = "";

        // The short code is prepended only when the profile's field is non-empty.
        if (!profilesData[selectedProfile][COL_PROFILE_SHORTCODE].equals("")) {
            appendSmsPart(profilesData[selectedProfile][COL_PROFILE_SHORTCODE]);
        }
        appendSmsPart("UNLOCK");
        appendSmsPart("V003");
        appendSmsPart(gameCode);
        appendSmsPart(g_unlockCode);
        appendSmsPart(phoneModel);

        // Only these two languages add a suffix: "COLUMBIAN SPANISH" adds ES and ZT adds ZH.
        if (languageNames[selectedLanguage].equalsIgnoreCase("COLUMBIAN SPANISH")) {
            appendSmsPart("ES");
        } else if (languageNames[selectedLanguage].equalsIgnoreCase("ZT")) {
            appendSmsPart("ZH");
        }

        // Trimming removes the space left after the last part.
        smsContent = smsContent.trim();
        log("smsContent: " + smsContent);

        // emulator SMS support
        try {
            // When the emulator class named here can be loaded, SMS is treated as enabled;
            // otherwise Class.forName throws and the flag is unchanged.
            if (Class.forName("emulator.GLEmulator") != null) {
                smsEnabled = true;
            }
        } catch (Exception e) {
        }

        // The progress screen waits on smsPending while the loop thread sends through openLink.
        smsPending = true;
        pendingOpenUrl = true;
    }

    /**
     * Reads two bytes little-endian and advances byteCursor by 2; bytes 0x34, 0x12 give 0x1234.
     */
    private static int readUnsignedShort(byte[] buf) {
        return (buf[byteCursor++] & 0xFF) + ((buf[byteCursor++] & 0xFF) << 8);
    }

    /** Reads the lines of the profiles resource */
    private String[] loadProfileConfiguration() {
        // Reads the whole resource as UTF-8 and splits it into lines on '\n'; text after the last
        // newline is not kept, and a '\r' stays at the line end.
        byteCursor = 0;

        String text = "";
        InputStream is = getClass().getResourceAsStream("/profiles");
        byte[] buffer = null;
        try {
            buffer = new byte[is.available()];
            is.read(buffer);
            text = new String(buffer, 0, buffer.length, NL_UTF8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        Vector vector = new Vector();

        String elem = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                vector.addElement(elem);
                elem = "";
            } else {
                elem = elem + "" + c;
            }
        }

        String[] profileConfiguration = new String[vector.size()];
        vector.copyInto(profileConfiguration);
        return profileConfiguration;
    }

    /**
     * A missing image leaves its field null, because loadImage swallows the exception.
     */
    public void loadImages() {
        log("Loading Images...");

        logoImage = loadImage(LOGO_PNG);
        arrowUpImage = loadImage(ARROW_UP_PNG);
        arrowDownImage = loadImage(ARROW_DOWN_PNG);
        log("Loading Images OK!");
    }

    /**
     * The descriptor starts with the highest character code, which sizes the metric table; then
     * come entries of BD + TD bytes, each a character code and its six metric bytes.
     */
    public void loadFonts() {
        log("Loading Fonts...");

        fontImages = new Image[1];
        fontImages[IMG_FONT_SMALL] = loadImage(FONTS_SMALL_PNG);

        InputStream is = getClass().getResourceAsStream(FONTS_DESC_BIN);
        byte[] buf = null;
        try {
            buf = new byte[is.available()];
            is.read(buf);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        byteCursor = 0;
        // For a highest code of 255 this allocates 256 × 6 = 1536 bytes.
        fontMetrics = new byte[(readUnsignedShort(buf) + 1) * TD];
        // The 2-byte header is smaller than one 8-byte entry, so integer division gives exactly
        // the number of entries.
        int n = buf.length / (BD + TD);

        for (int i = 0; i < n; i++) {
            int chr = readUnsignedShort(buf);
            System.arraycopy(buf, byteCursor, fontMetrics, chr * TD, TD);
            byteCursor += TD;
        }
        // the height of the space character
        fontHeight = fontMetrics[32 * TD + METRIC_HEIGHT];
        log("Loading Fonts OK!");
    }

    /**
     * Splits the languages resource into names ending in ';'; every name, including the last,
     * needs its terminator.
     */
    private String[] loadLanguages() {

        String text = "";
        InputStream isLanguage = getClass().getResourceAsStream(LANGUAGESFILE);
        byte[] buffer = null;
        Vector vector = new Vector();
        try {
            buffer = new byte[isLanguage.available()];
            isLanguage.read(buffer);
            text = new String(buffer, 0, buffer.length, NL_UTF8);
            isLanguage.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int index = 0;
        int newIndex = 0;
        while (newIndex != -1 && index < text.length()) {
            newIndex = text.indexOf(";", index);
            vector.addElement(text.substring(index, newIndex));
            index = newIndex + 1;
        }

        String countryNames[] = new String[vector.size()];
        vector.copyInto(countryNames);

        return countryNames;
    }

    /**
     * Each language block starts with its 16-bit length, so earlier blocks are skipped by jumping
     * over that many bytes.
     */
    private void loadTexts(int languageIndex) {

        byteCursor = 0;

        InputStream isTexts = getClass().getResourceAsStream(TEXTSFILE);
        byte[] buffer = null;
        try {
            buffer = new byte[isTexts.available()];
            isTexts.read(buffer);
            isTexts.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // skip the blocks of the preceding languages
        for (int i = 0; i < languageIndex; i++) {
            // Reads a block's length and jumps over the whole block.
            int languageLength = readUnsignedShort(buffer);
            byteCursor += languageLength;
        }

        // Skips the selected block's own length field.
        readUnsignedShort(buffer);

        // The text blob holds every string of this language back to back; it is copied out before
        // the offset table is read.
        int textsLength = readUnsignedShort(buffer);
        byte[] textsBuffer = new byte[textsLength];
        System.arraycopy(buffer, byteCursor, textsBuffer, 0, textsLength);
        byteCursor += textsLength;

        // Skips one 16-bit field; the next two bytes give the string count.
        readUnsignedShort(buffer);
        int stringCount = (buffer[byteCursor++] & 0xFF) | ((buffer[byteCursor++] & 0xFF) << 8);

        texts = new String[stringCount];
        textEndOffsets = new short[stringCount];
        for (int i = 0; i < stringCount - 1; ++i) {
            textEndOffsets[i] = (short) ((buffer[byteCursor++] & 0xFF) + ((buffer[byteCursor++] & 0xFF) << 8));
        }

        // Only count - 1 end offsets are stored; the last string ends at the blob end. For
        // example, count 3 with offsets 5 and 9 and a 12-byte blob gives spans [0,5), [5,9) and
        // [9,12).
        textEndOffsets[stringCount - 1] = (short) (textsLength);

        // Load strings
        int j = 0;
        int len = 0;
        for (int i = 0; i < stringCount; i++) {
            // Offsets are masked to unsigned so blobs up to 65535 bytes decode correctly.
            j = i == 0 ? 0 : textEndOffsets[i - 1] & 0xFFFF;
            len = (textEndOffsets[i] & 0xFFFF) - j;
            // Zero-length strings stay null in texts.
            if (len != 0) {
                try {
                    texts[i] = new String(textsBuffer, j, len, NL_UTF8);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads every language in turn to read its flag label, leaving the last language loaded.
     */
    private String[] buildLanguageLabels() {
        String[] languageFlags = new String[languageNames.length];
        for (int i = 0; i < languageFlags.length; i++) {
            loadTexts(i);
            languageFlags[i] = texts[STRING_LANGUAGE_FLAG];
        }
        return languageFlags;
    }

    /**
     * Returns null when the image cannot be created.
     */
    private Image loadImage(String resourceName) {
        Image image = null;

        try {
            image = Image.createImage(resourceName);
        } catch (Exception exception) {
        }
        return image;
    }

    /**
     * Opens or creates the store and returns record 1 decoded with the platform default encoding,
     * or null when the store is empty or an error occurs.
     */
    public static String readRecord(String rmsName) {
        RecordStore rs = null;
        String recordString = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(rmsName, true);
            if (rs.getNumRecords() >= 1) {
                data = rs.getRecord(1);
                recordString = new String(data);
            }
        } catch (Exception e) {
        }

        // Closing is attempted even after a failed open; the resulting exception is caught.
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        log("RecordStore Loaded: " + rmsName);
        return recordString;
    }

    /**
     * Replaces record 1 if the store has one, otherwise adds it, so each store holds a single
     * value.
     */
    public static void writeRecord(String rmsName, String string) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(rmsName, true);
            data = string.getBytes();
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

        log("RecordStore Saved: " + rmsName);
    }

    static String getDebugNumber() {
        return debugNumber;
    }

    static int getSelectedProfile() {
        return selectedProfile;
    }

    static String getSmsContent() {
        return smsContent;
    }

    /**
     * Lets callers outside this class set smsEnabled, which decides whether a finished send ends
     * on the sent or failed screen.
     */
    static boolean setSmsEnabled(boolean b) {
        smsEnabled = b;
        return smsEnabled;
    }

    static String getUnlockCode() {
        return g_unlockCode;
    }

    /**
     * Lets callers outside this class raise or clear the flag the loop thread checks before
     * calling openLink.
     */
    static boolean setPendingOpenUrl(boolean b) {
        pendingOpenUrl = b;
        return b;
    }

    static boolean setNeedsRepaint(boolean b) {
        repaint = b;
        return b;
    }
}
