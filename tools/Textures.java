import java.io.File;
import java.nio.file.Files;

/**
 * Writes src/main/resources/res/00.tex .. 04.tex: placeholder model textures, one raw sprite each
 * (frame 0 = 32x32 flat colour with a darker 1-pixel border, one palette).
 * Run from the repo root: javac -d /tmp/tex tools/SpriteWriter.java tools/Textures.java && java -cp /tmp/tex Textures
 */
public class Textures {
    public static void main(String[] args) throws Exception {
        int[] colors = {0xD0A070, 0x4070C0, 0xC04040, 0x40A050, 0xB0B0B0};
        new File("src/main/resources/res").mkdirs();
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i], dark = (c >> 1) & 0x7F7F7F;
            SpriteWriter w = new SpriteWriter(3);
            w.addPalette(new int[] {0, 0xFF000000 | c, 0xFF000000 | dark});
            w.box(w.addFrame(), 0, 0, 32, 32, 1, 2);
            w.step(w.addAnim(), 0, 1, 0, 0);
            Files.write(new File("src/main/resources/res/0" + i + ".tex").toPath(), w.toBytes());
        }
    }
}
