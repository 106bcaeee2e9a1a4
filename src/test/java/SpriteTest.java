import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class SpriteTest {
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, BLACK = 0;
    final Sprite s = new Sprite();

    /** MicroEmulator's device only (no MIDlet), so that lcdui images can be made. */
    @BeforeClass
    public static void device() throws Exception {
        // Headless's private emulator is reached by reflection, so its device can be set up
        // without starting a MIDlet. lcdui images need that device.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(new Headless());
        common.initParams(new ArrayList<String>(Arrays.asList("--device", Emu.DEVICE)),
                new DeviceEntry("Default device", null, Emu.DEVICE, true, false), J2SEDevice.class);
    }

    /**
     * Modules: 0 = 2x2 flat colour 1, 1 = 2x1 bitmap {0, 2}. Palettes 0 {-, red, blue}, 1 {-, green, 0x102030}.
     * Frame 0: module 0 at (-1,-2), module 1 at (1,0); parts (1,1,5,6) (1,0,7,7) (2,1,8,8) (1,1,-3,4).
     * Frame 1: module 1 at (0,0). Anim 0: (frame 0, 0,0), (frame 1, +3,-1). Loaded at offset 3.
     */
    static final byte[] DATA = {9, 9, 9,
        2, 0, 2, 0, 2, 0, 1, 2, 0, 1, 0, -1, 0, 2,                                  // modules
        2, 3, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, -1,                               // palette 0
        0, 0, 0, 0, 0, -1, 0, -1, 0x30, 0x20, 0x10, -1,                             // palette 1
        2, 0, 2, 0, 0, 0, -1, -1, -2, -1, 1, 0, 1, 0, 0, 0,                         // frame 0 modules
        4, 0, 1, 1, 5, 0, 6, 0, 1, 0, 7, 0, 7, 0, 2, 1, 8, 0, 8, 0, 1, 1, -3, -1, 4, 0, // frame 0 parts
        1, 0, 1, 0, 0, 0, 0, 0, 0, 0,                                               // frame 1
        1, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 3, 0, -1, -1};                    // anim 0

    public SpriteTest() {
        // The three leading 9 bytes check that loading starts at the given offset.
        s.load(DATA, 3);
    }

    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    @Test
    public void drawsFramesAndAnimStepsAtTheirPosition() {
        Image img = Image.createImage(8, 8);
        Graphics g = img.getGraphics();
        g.setColor(BLACK);
        g.fillRect(0, 0, 8, 8);
        s.drawFrame(g, 0, 2, 3, 0);                // module 0 at (1,1), module 1 at (3,3)
        s.drawAnimFrame(g, 0, 1, 2, 3, 0);         // frame 1 moved by (3,-1): (5,2)
        s.setPalette(1);
        s.drawAnimFrame(g, 0, 0, 2, 6, 0);         // frame 0 with palette 1: (1,4) and (3,6)
        int[] px = pixels(img);
        // Drawing leaves the Graphics colour as it was set before.
        assertEquals(0, g.getColor());
        assertEquals(RED, px[1 * 8 + 1]);
        assertEquals(RED, px[2 * 8 + 2]);
        assertEquals(BLACK, px[3 * 8 + 3]);        // colour 0 is transparent
        assertEquals(BLUE, px[3 * 8 + 4]);
        assertEquals(BLACK, px[2 * 8 + 5]);
        assertEquals(BLUE, px[2 * 8 + 6]);
        assertEquals(GREEN, px[5 * 8 + 2]);
        assertEquals(0x102030, px[6 * 8 + 4]);
        assertEquals(BLACK, px[0]);
    }

    @Test
    public void boundsAndModulesAreTakenFromTheFrameTopLeft() {
        int[] out = new int[4];
        s.getFrameBounds(out, 0, 10, 20, 0);
        // Module 0 covers 9..11 by 18..20 and module 1 covers 11..13 by 20..21. Their union is {9,
        // 18, 13, 21}, read as left, top, right, bottom.
        assertArrayEquals(new int[] {9, 18, 13, 21}, out);
        Image img = Image.createImage(4, 3);
        s.paintFrame(img.getGraphics(), 0, 0, 0, 0);  // top-left lands at (0,0)
        assertEquals(RED, pixels(img)[0]);
    }

    @Test
    public void decodeModuleWritesRgbRowsInTheCurrentPalette() {
        // 12 bytes hold 2x2 pixels at 3 bytes each. Module 1 is 2x1 and fills only the first 6.
        byte[] rgb = new byte[12];
        s.decodeModule(rgb, 1, false);
        // Colour 0 writes zeros, and colour 2 in palette 0 writes blue.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, (byte) 255, 0, 0, 0, 0, 0, 0}, rgb);
        s.setPalette(1);
        s.decodeModule(rgb, 1, false);
        assertArrayEquals(new byte[] {0, 0, 0, 0x10, 0x20, 0x30, 0, 0, 0, 0, 0, 0}, rgb);
        // Module 0 is flat colour 1, green in palette 1, and overwrites all 12 bytes.
        s.decodeModule(rgb, 0, false);
        assertArrayEquals(new byte[] {0, (byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, 0}, rgb);
    }
}
