import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

/**
 * The trial gate (SmsWrapperCanvas) through the real MIDlet, one test per job of the gate. Gate states:
 * 1 profile list, 2 language list, 4 menu, 5 price page, 6 terms, 7 sending, 8 sent, 9 failed, 10 demo over,
 * 11 keypad, 15 wrong code, 16 help, 17 demo info, 19 WAP, 21 unavailable.
 */
public class GateTest {
    static final String W = "SmsWrapperCanvas";
    /**
     * Negative key codes as the emulator delivers them. Digit keys are pressed as their char
     * values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LSOFT = -6, RSOFT = -7;

    @After
    public void tearDown() {
        Emu.stop();
        // paid is static, so it is cleared to keep one test's billing result out of the next.
        Connection.paid = false;
    }

    static Object f(String field) { return Emu.get(W, field); }
    static int num(String field) { return ((Integer) f(field)).intValue(); }
    static int[] menu() { return (int[]) f("menuItems"); }
    static String text(int i) { return ((String[]) f("texts"))[i]; }
    static void await(int state) { Emu.waitFor(() -> num("state") == state, 10000); }
    static void awaitNum(String field, int v) { Emu.waitFor(() -> num(field) == v, 5000); }
    /**
     * The MIDlet has quit once the current MIDlet is no longer GloftKOL3.
     */
    static boolean quit() { return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftKOL3"); }

    /** Presses a key, then waits for the gate state it leads to. */
    static void key(int keyCode, int state) {
        Emu.press(keyCode);
        await(state);
    }

    /** Starts the MIDlet; the gate opens on the language list. */
    static void start(String jad, boolean keepRecords) {
        Emu.start(jad, keepRecords);
        await(2);
    }

    /** Start, English, the gate menu. */
    static void english() {
        start(Emu.JAD, false);
        key(FIRE, 4);
    }

    /** Moves the cursor down onto menu item `item`, as a player does, selects it and waits for `state`. */
    static void choose(int item, int state) {
        // Capped at six presses, so an item that never appears fails on the assert below instead
        // of looping. Each press waits for the cursor to move before the next.
        for (int i = 0; i < 6 && menu()[num("menuCursor")] != item; i++) {
            int c = num("menuCursor");
            Emu.press(DOWN);
            Emu.waitFor(() -> num("menuCursor") != c, 5000);
        }
        assertEquals(item, menu()[num("menuCursor")]);
        key(FIRE, state);
    }

    static String prop(String key) throws IOException {
        // JAD lines read "Key: value". This returns the first match trimmed, or null when the key
        // is absent.
        return Files.readAllLines(Paths.get(Emu.JAD)).stream().filter(l -> l.startsWith(key + ":"))
                .map(l -> l.substring(key.length() + 1).trim()).findFirst().orElse(null);
    }

    /** The shipped JAD with `key` set to `value` (or left out when null), written next to it. */
    static String jad(String key, String value) throws IOException {
        // Any existing line for the key is dropped, so the written value is the only one.
        List<String> lines = Files.readAllLines(Paths.get(Emu.JAD)).stream()
                .filter(l -> !l.startsWith(key + ":")).collect(Collectors.toList());
        if (value != null) {
            lines.add(key + ": " + value);
        }
        // The file name carries the key, so tests that change different keys write different
        // files.
        Path p = Paths.get(Emu.JAD).resolveSibling("gate-" + key + ".jad");
        Files.write(p, lines);
        return p.toString();
    }

    /** Buy, the SMS profile, Send, with the billing stand-in set paid by this test: "SMS sent". */
    static void sendPaidSms() {
        // Set before the start, so the send reports success.
        Connection.paid = true;
        english();
        choose(1, 1);
        key(FIRE, 5);
        choose(2, 8);
    }

    @Test
    public void languageIsRememberedOnTheNextStart() {
        start(Emu.JAD, false);
        assertArrayEquals(new String[] {"ENGLISH", "ITALIANO"}, (String[]) f("languageLabels"));
        assertEquals("CHOOSE YOUR LANGUAGE", f("promptText"));
        Emu.press(DOWN);
        awaitNum("menuCursor", 1);
        int bar = 0; // the highlighted row is drawn in orange
        // Alpha is masked off. Over 1000 orange pixels means a whole bar was drawn, not a stray
        // pixel.
        for (int rgb : Emu.screen().getRGB(0, 0, 240, 320, null, 0, 240)) {
            bar += (rgb & 0xFFFFFF) == 0xFF6D20 ? 1 : 0;
        }
        assertTrue("highlight drawn: " + bar, bar > 1000);
        key(FIRE, 4);
        assertEquals("GIOCA LA DEMO", text(5 + 3));
        Emu.stop();
        // Records are kept, so the saved language puts the cursor on row 1 at once.
        start(Emu.JAD, true);
        awaitNum("menuCursor", 1);
        key(FIRE, 4);
        assertEquals(1, num("selectedLanguage"));
        assertEquals("ITALIANO", text(36));
    }

    @Test
    public void gateMenuMovesSelectsGoesBackAndExits() {
        english();
        assertArrayEquals(new int[] {1, 3, 7}, menu());
        assertEquals("BACK", f("softKeyRightLabel"));
        // Three presses over three items leave the cursor on 2, so the list stops at the end
        // instead of wrapping.
        for (int i = 0; i < 3; i++) {
            Emu.press(DOWN);
        }
        awaitNum("menuCursor", 2);
        Emu.press(UP);
        awaitNum("menuCursor", 1);
        key(FIRE, 17); // Play demo: the demo-info page
        key(RSOFT, 4);
        key(RSOFT, 2); // Back: the language list
        key(FIRE, 4);
        choose(7, 22); // Exit
        Emu.waitFor(GateTest::quit, 5000);
    }

    @Test
    public void demoRunsForTheDemoTimeThenOffersBuyOrExit() throws IOException {
        // A 3000 ms demo time shows on the demo-info page as 3 seconds.
        start(jad("SMS-DemoTime", "3000"), false);
        key(FIRE, 4);
        choose(3, 17);
        assertTrue(text(29), text(29).contains(" 3 SECONDS"));
        assertEquals("NEXT", f("softKeyLeftLabel"));
        Emu.press(LSOFT);
        Emu.waitFor(() -> Emu.current().getClass().getName().equals("GameCanvas"), 10000);
        long shown = System.currentTimeMillis();
        Emu.waitFor(() -> num("state") == 10 && Emu.current().getClass().getName().equals(W), 30000);
        // Over 2 of the 3 seconds must pass, which leaves room for start-up delay.
        assertTrue(System.currentTimeMillis() - shown > 2000);
        assertEquals(text(24), f("promptText"));
        Emu.waitFor(() -> java.util.Arrays.equals(new int[] {1, 7}, menu()), 5000);
        key(FIRE, 1); // Buy: the profile list
    }

    @Test
    public void buyBySmsShowsPriceAndTermsThenTryAgainLaterWhenUnpaid() {
        english();
        choose(1, 1);
        assertArrayEquals(new String[] {"PAY BY SMS", "PAY ONLINE"}, (String[]) f("menuLabels"));
        key(FIRE, 5);
        assertEquals("THE FULL GAME COSTS 3.00 EUR. CHOOSE SEND SMS TO BUY IT.", f("promptText"));
        assertArrayEquals(new int[] {2, 6, 7}, menu());
        choose(6, 6);
        assertTrue(((int[]) f("pageBreaks")).length >= 2);
        Emu.press(LSOFT);
        awaitNum("currentPage", 2);
        Emu.press(RSOFT);
        awaitNum("currentPage", 1);
        key(RSOFT, 5);
        // Unpaid, the gate goes from sending (7) to failed (9) and offers retry (9) or exit (7).
        choose(2, 7);
        await(9);
        assertEquals(text(23), f("promptText"));
        assertArrayEquals(new int[] {9, 7}, menu());
        key(FIRE, 7); // retry
        await(9);
    }

    @Test
    public void buyOnlineHandsTheFullVersionAddressToThePhone() throws IOException {
        String url = prop("MIDlet-FullVersion-URL");
        assertTrue(url, url.startsWith("http://localhost"));
        List<String> shown = new CopyOnWriteArrayList<String>();
        // Collects the text of every message the emulator shows. The hand-over to the phone's
        // browser ends with ": " and the address.
        Message.addListener((level, title, text, t) -> shown.add(text));
        english();
        choose(1, 1);
        Emu.press(DOWN);
        awaitNum("menuCursor", 1);
        key(FIRE, 19);
        Emu.waitFor(() -> shown.stream().anyMatch(s -> s.endsWith(": " + url)), 5000);
        Emu.waitFor(GateTest::quit, 5000);
    }

    @Test
    public void afterASentSmsACodeCanBeTypedAndAWrongOneIsRefused() {
        sendPaidSms();
        assertEquals("sms://48400", Connection.lastAddress);
        assertTrue(Connection.lastText, Connection.lastText.startsWith("KOL UNLOCK V003 "));
        assertArrayEquals(new int[] {0, 7}, menu());
        key(FIRE, 4);
        assertArrayEquals(new int[] {4, 12, 5, 3, 7}, menu());
        key(FIRE, 11); // Enter code
        for (char c : "1234".toCharArray()) {
            Emu.press(c);
        }
        Emu.waitFor(() -> "1234".equals(f("unlockInput")), 5000);
        // LEFT removes the last typed digit.
        Emu.press(LEFT);
        Emu.waitFor(() -> "123".equals(f("unlockInput")), 5000);
        key(FIRE, 15); // OK with a made-up code
        assertEquals(text(27), f("promptText"));
        assertArrayEquals(new int[] {10, 7}, menu());
        key(FIRE, 11);
        // After a refused code the keypad reopens empty, and nothing is stored as unlocked.
        assertEquals("", f("unlockInput"));
        assertNull(Emu.call(W, "readRecord", "rmsUnlocked"));
    }

    @Test
    public void helpShowsTheTermsPaged() {
        sendPaidSms();
        Emu.stop();
        start(Emu.JAD, true); // the sent SMS is remembered
        key(FIRE, 4);
        choose(5, 16);
        assertEquals(text(28), f("promptText"));
        int pages = ((int[]) f("pageBreaks")).length;
        assertTrue(pages >= 2);
        for (int p = 2; p <= pages; p++) {
            Emu.press(LSOFT);
            awaitNum("currentPage", p);
        }
        // The last page has no Next label.
        assertEquals("", f("softKeyLeftLabel"));
        for (int p = pages - 1; p >= 1; p--) {
            Emu.press(RSOFT);
            awaitNum("currentPage", p);
        }
        key(RSOFT, 4);
    }

    @Test
    public void aJadWithoutAGameCodeShowsTheUnavailableScreen() throws IOException {
        Emu.start(jad("SMS-GameCodeIGP", null), false);
        await(21);
        assertTrue(((String) f("promptText")).startsWith("YOUR GAME ISN'T AVAILABLE YET"));
        assertArrayEquals(new int[] {3, 7}, menu());
        key(FIRE, 17);
        assertTrue(text(29), text(29).contains(" 5 SECONDS"));
    }
}
