import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameCanvasTest {
    /** A font of 6x10 glyphs that records what is drawn: "c@x,y " per glyph. */
    static class Font extends Sprite {
        StringBuilder drawn = new StringBuilder();

        public int getFrameWidth(int f) {
            return 6;
        }

        public int getFrameHeight(int f) {
            return 10;
        }

        public void drawFrame(Graphics g, int f, int x, int y, int flags) {
            // Frame f is recorded as the character 32 + f, so the log reads as the text that was
            // drawn.
            drawn.append((char) (32 + f)).append('@').append(x).append(',').append(y).append(' ');
        }
    }

    final Font font = new Font();
    final Sprite[] fonts = {font};
    final Graphics g = new Graphics();

    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void archiveOffsetsAndReaders() {
        // Entry count 2 as a little-endian short, then three int offsets. Entry 0 runs from 14 to
        // 17, so it holds three bytes. Entry 1 starts and ends at 17, so its size is 0.
        GameCanvas.resourceData = new byte[] {2, 0, 14, 0, 0, 0, 17, 0, 0, 0, 17, 0, 0, 0, 1, 2, 3};
        assertEquals(14, GameCanvas.getEntryOffset(0));
        assertEquals(0, GameCanvas.getEntrySize(1));
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.getEntryBytes(0));
        // Each array is led by a little-endian short count. Here that is count 2 with the shorts
        // -1 and 5, then count 1 with the byte 9.
        GameCanvas.setInputData(new byte[] {2, 0, -1, -1, 5, 0, 1, 0, 9});
        assertArrayEquals(new short[] {-1, 5}, GameCanvas.readShortArray());
        assertArrayEquals(new byte[] {9}, GameCanvas.readByteArray());
    }

    @Test
    public void slotsPercentAndAnchors() {
        GameCanvas.texts.put(900, "%0,%1%2%3 = 100%%");
        GameCanvas.setDigit(0, 12);
        GameCanvas.setDigit(1, 3);
        GameCanvas.setDigit(2, 0);
        GameCanvas.setDigit(3, 5);
        // The line "12,305 = 100%" is 13 glyphs, 78 px wide. Anchor 1 centres it on x 100, so it
        // starts at 100 - 39 = 61, and the last glyph lands at 61 + 12 * 6 = 133.
        GameCanvas.drawText(g, fonts, null, 900, 0, 100, 50, 1);
        assertTrue(font.drawn.toString(), font.drawn.toString().startsWith("1@61,50 2@67,50 ,@73,50 3@79,50 0@85,50 5@91,50"));
        // "%%" draws one '%'.
        assertTrue(font.drawn.toString().endsWith("%@133,50 "));
        assertEquals(13 * 6, GameCanvas.measureTextWidth(fonts, null, 900, 0, 240, 320, 0));
        assertEquals(13 * 6, GameCanvas.textWidth(font, 900));
        font.drawn.setLength(0);
        // With 8 | 32 the text's right and bottom edges sit at (100, 50), so it starts at 100 - 12
        // = 88 and 50 - 10 = 40. The 'é' comes out as '?'.
        GameCanvas.drawText(g, fonts, null, "a\u00e9", 0, 100, 50, 8 | 32);
        assertEquals("a@88,40 ?@94,40 ", font.drawn.toString());
    }

    @Test
    public void wrappingPagesAndMeasuring() {
        GameCanvas.texts.put(901, "aaa bbb ccc ddd eee");
        GameCanvas.texts.put(902, "x\ny");
        // A 45 px width fits 7 glyphs (42 px), so the text wraps as "aaa bbb", "ccc ddd", "eee": 3
        // lines of 10 px.
        assertEquals(30, GameCanvas.measureTextHeight(fonts, null, 901, 0, 45, 9999, 0));
        assertEquals(20, GameCanvas.measureTextHeight(fonts, null, 902, 0, 240, 9999, 0));
        assertEquals(0, GameCanvas.measureTextHeight(fonts, null, -1, 0, 240, 9999, 0));
        assertEquals(0, GameCanvas.measureTextHeight(fonts, null, 0, 0, 240, 9999, 0));
        assertEquals(42, GameCanvas.measureTextWidth(fonts, null, 901, 0, 45, 9999, 0));
        // A 20 px page holds two lines. Page 0 reports false, while page 1, holding only "eee",
        // reports true.
        assertFalse(GameCanvas.drawPagedText(g, fonts, null, 901, 0, 0, 0, 45, 20, 0, 4 | 16));
        font.drawn.setLength(0);
        assertTrue(GameCanvas.drawPagedText(g, fonts, null, 901, 0, 0, 0, 45, 20, 1, 4 | 16));
        assertEquals("e@0,0 e@6,0 e@12,0 ", font.drawn.toString());
        font.drawn.setLength(0);
        GameCanvas.currentFont = 0;
        byte[] ab = "ab".getBytes();
        // 1 | 2 centres the text in the 100x50 box: x = 50 - 6 = 44 and y = 25 - 5 = 20.
        GameCanvas.drawTextBlock(g, fonts, -1, null, ab, 0, 2, 0, 0, 100, 50, 0, 1 | 2);
        assertEquals("a@44,20 b@50,20 ", font.drawn.toString());
    }

    static int state() {
        return (Integer) Emu.get("GameCanvas", "currentState");
    }

    static void toMenu() {
        Emu.playDemo();
        // A full minute, since the demo has to play through before state 50 comes up.
        Emu.waitFor(() -> state() == 50, 60000);
    }

    @Test
    public void soundIsKeptExitQuits() {
        toMenu();
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "soundDisabled"), 5000);
        Emu.press(-2);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Emu.press(-5);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
        // true keeps the record stores, so loadConfig reads the setting that was saved before the
        // quit.
        Emu.start(Emu.JAD, true);
        Emu.call("GameCanvas", "loadConfig");
        assertTrue((Boolean) Emu.get("GameCanvas", "soundDisabled"));
    }

    @Test
    public void pauseAndResumeKeepTheScreen() throws Exception {
        toMenu();
        Emu.press(-2);
        Emu.sleep(200);
        int[] before = pixels(Emu.screen());
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertTrue((Boolean) Emu.get("GameCanvas", "paused"));
        Emu.sleep(200);
        MIDletBridge.getMIDletAccess(game).startApp();
        Emu.sleep(200);
        assertFalse((Boolean) Emu.get("GameCanvas", "paused"));
        // The screen must come back pixel for pixel, and the menu must still answer from the
        // cursor it had.
        assertArrayEquals(before, pixels(Emu.screen()));
        Emu.press(-2);
        assertEquals(2, Emu.get("GameCanvas", "menuCursor"));
    }

    static int[] pixels(BufferedImage image) {
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }
}
