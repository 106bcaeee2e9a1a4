/*
 * Draws the printable ASCII characters 32 to 126 of a TrueType font into one wide image, one
 * 32-pixel cell per character, and finds the rows that any glyph inks. Each cell is then cut to
 * its advance width by that shared height. Inked pixels become colour 1, blank pixels that touch
 * ink become colour 2, and the rest become 0. Each glyph goes through SpriteWriter as one module
 * on its own frame. main builds two such sprites and writes them as one archive.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

/**
 * Writes src/main/resources/f: the font archive (entry 0 mainFont, entry 1 smallFont).
 * Frame k = glyph of (char)(32 + k): one bitmap module of advance x line height at (0, 0).
 * Colours: 0 transparent, 1 ink, 2 dark outline; palettes 0 white, 1 green, 2 red.
 * Run from the repo root: javac -d /tmp/fonts tools/SpriteWriter.java tools/Fonts.java
 *   && java -Djava.awt.headless=true -cp /tmp/fonts Fonts
 */
public class Fonts {
    public static void main(String[] args) throws Exception {
        byte[] main = font("DejaVuSans.ttf", 11f);
        byte[] small = font("DejaVuSansCondensed-Bold.ttf", 8f);
        Files.write(new File("src/main/resources/f").toPath(), SpriteWriter.archive(new byte[][] {main, small}));
    }

    static final String DIR = "/usr/share/fonts/truetype/dejavu/";

    static byte[] font(String file, float size) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(DIR + file)).deriveFont(size);
        // Each glyph is drawn 1 px into its 32-px cell on baseline 32, so the 64 rows leave room
        // above and below the baseline.
        BufferedImage img = new BufferedImage(32 * 95, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        // Starting at the extremes lets the first inked row set both bounds.
        int top = 64, bottom = 0;
        for (char c = 32; c <= 126; c++) {
            g.drawString(String.valueOf(c), (c - 32) * 32 + 1, 32);
        }
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 32 * 95; x++) {
                if (ink(img, x, y)) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        top--;                                  // room for the outline above and below the ink
        // For example, with ink on rows 22..34, top becomes 21 and height is 34 + 2 - 21 = 15,
        // which covers rows 21..35 with one spare row on each side.
        int height = bottom + 2 - top;
        SpriteWriter w = new SpriteWriter(3);
        w.addPalette(new int[] {0, 0xFFFFFFFF, 0xFF101010});
        w.addPalette(new int[] {0, 0xFF50FF50, 0xFF101010});
        w.addPalette(new int[] {0, 0xFFFF5050, 0xFF101010});
        for (char c = 32; c <= 126; c++) {
            // Adding 1 to the width (at least 2) leaves a column for the right outline, and the 1
            // px drawing offset leaves the left column. For example, charWidth 6 gives adv 7.
            int adv = Math.max(fm.charWidth(c), 2) + 1, x0 = (c - 32) * 32;
            byte[] px = new byte[adv * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < adv; x++) {
                    int ax = x0 + x, ay = top + y;
                    if (ink(img, ax, ay)) {
                        px[y * adv + x] = 1;
                    } else if (ink(img, ax - 1, ay) || ink(img, ax + 1, ay) || ink(img, ax, ay - 1) || ink(img, ax, ay + 1)) {
                        px[y * adv + x] = 2;
                    }
                }
            }
            int f = w.addFrame();
            w.place(f, w.addPixels(adv, height, px), 0, 0);
        }
        g.dispose();
        return w.toBytes();
    }

    static boolean ink(BufferedImage img, int x, int y) {
        // x is tested only against 0. Opacity above half counts as ink, and with antialiasing off
        // the pixels are fully opaque or clear.
        return x >= 0 && y >= 0 && y < img.getHeight() && (img.getRGB(x, y) >>> 24) > 0x80;
    }
}
