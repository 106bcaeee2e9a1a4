import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Writes src/main/resources/cm (entry 0 characters, 1..12 layouts, 13 empty, 14 entity records, 15 empty)
 * and src/main/resources/s (the career sprites: 0 hud, 1 effect, 2 icon, 3..6 party, 7 extra, 8 tip,
 * 9 background, 10 specialIcon, 11 battle). Layout rows: u8 type, 2 unused, s16 x, s16 y, u8 N = 8,
 * 8 x s16 fields. Sprite rows: type 0, fields sprite, frame, anim -1, autodraw 0/1. Other rows: type 1,
 * fields w, h, vAlign, hAlign, 0, font, 0, palette.
 * Run from the repo root: javac -d /tmp/cd tools/SpriteWriter.java tools/CareerData.java && java -cp /tmp/cd CareerData
 */
public class CareerData {
    static final int HUD = 0, EFX = 1, ICON = 2, EXTRA = 7;

    public static void main(String[] args) throws Exception {
        byte[][] cm = new byte[16][];
        cm[0] = characters();
        short[][][] layouts = layouts();
        // Layout l goes to entry 1 + l, so layouts 0..11 fill entries 1..12.
        for (int l = 0; l < 12; l++) cm[1 + l] = rows(layouts[l]);
        cm[13] = new byte[0];
        cm[14] = entities();
        cm[15] = new byte[0];
        Files.write(new File("src/main/resources/cm").toPath(), SpriteWriter.archive(cm));
        Files.write(new File("src/main/resources/s").toPath(), SpriteWriter.archive(sprites()));
    }

    // ---- entry 0: 36 x 25 s32 LE; rank 36 - i (player worst), stats rise with rank
    static byte[] characters() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Character i = 0 is the player: rank 36, all three levels forced to 0, fields 20..22 left
        // 0.
        for (int i = 0; i < 36; i++) {
            int[] c = new int[25];
            // Integer division makes base climb 0..10: it is 0 for i < 4 and reaches 10 only at i
            // = 35.
            int rank = 36 - i, base = i * 10 / 35;
            c[0] = 1200 + i;
            c[4] = i % 5;
            c[15] = i;
            // The offsets i % 3, (i + 1) % 3, (i + 2) % 3 are 0, 1, 2 in some order, so each
            // character's three levels are base - 1, base, base + 1, clamped to 0..10. For i = 35:
            // c[16] = 800 + 80 * 10 = 1600, c[17] = 100 + 5 * 9 = 145, c[18] = 80 + 12 * 10 = 200.
            c[16] = 800 + 80 * lvl(i == 0 ? 0 : base + (i % 3) - 1);
            c[17] = 100 + 5 * lvl(i == 0 ? 0 : base + ((i + 1) % 3) - 1);
            c[18] = 80 + 12 * lvl(i == 0 ? 0 : base + ((i + 2) % 3) - 1);
            c[19] = rank;
            if (i > 0) {
                c[20] = i * 3 + i % 4;
                c[21] = rank + i % 3;
                c[22] = i / 5;
            }
            // 25 ints of 4 bytes per character, so the entry is 36 x 100 = 3600 bytes in this
            // fixed order.
            for (int v : c) s32(o, v);
        }
        return o.toByteArray();
    }

    static int lvl(int l) {
        // Clamps to 0..10: lvl(-1) = 0, lvl(11) = 10.
        return l < 0 ? 0 : l > 10 ? 10 : l;
    }

    // ---- entry 14: message, party unlock, quest, event battle, event day
    static byte[] entities() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The two trailers differ only at position 6: -1 in free, 0 in paid.
        int[] free = {0, 0, 0, -1, 0, -1, -1, -1, 100, 1}, paid = {0, 0, 0, -1, 0, -1, 0, -1, 100, 1};
        // No lengths or separators are written, so each record's int count fixes where the next
        // begins; adding or dropping a field shifts every later record.
        ints(o, 6, 1100, 0, 0, 0, 0, 0, 0);
        ints(o, free);
        ints(o, 7, 1, 0);
        ints(o, free);
        ints(o, 2, 1104, 1106, 1107, 1108, -1, 0, 0, 500, 1, 2, 0, 2);
        ints(o, paid);
        ints(o, 0, 0, 0, -1, 1, 1);
        ints(o, 4, 1109, 0, 1111, 2, 300, 1, 0, -1, -1);
        ints(o, paid);
        ints(o, 5, 0, 0, 1112, 3, 0, 1, 0);
        ints(o, paid);
        return o.toByteArray();
    }

    // ---- layouts 0..11 for 240x320
    static short[] spr(int x, int y, int sprite, int frame) {
        // Every row builder returns exactly 11 shorts, which rows() reads by index; the (short)
        // casts wrap values outside -32768..32767 without error.
        return new short[] {0, (short) x, (short) y, (short) sprite, (short) frame, -1, 0, 0, 0, 0, 0};
    }

    static short[] deco(int x, int y, int sprite, int frame) { // static decoration, drawn by draw() itself
        return new short[] {0, (short) x, (short) y, (short) sprite, (short) frame, -1, 1, 0, 0, 0, 0};
    }

    static short[] txt(int x, int y, int w, int h, int vAlign, int hAlign, int font, int palette) {
        return new short[] {1, (short) x, (short) y, (short) w, (short) h, (short) vAlign, (short) hAlign, 0, (short) font, 0, (short) palette};
    }

    static short[] box(int x, int y, int w, int h) { // anchors, clips, sizes
        return txt(x, y, w, h, 0, 0, 0, 0);
    }

    static short[][] layout(int n) {
        short[][] l = new short[n][];
        // Unset slots become zero-size boxes, never null, because rows() reads every slot.
        for (int i = 0; i < n; i++) l[i] = box(0, 0, 0, 0);
        return l;
    }

    static void tipRows(short[][] l) { // rows 0..3: box, advisor portrait, text, "more" arrow
        // Layouts 1, 7, 9 and 10 call this first and put their own rows from 4 up.
        l[0] = spr(0, 236, EFX, 2);
        l[1] = box(4, 242, 0, 0);
        l[2] = txt(40, 238, 194, 60, 0, 0, 0, 0);
        l[3] = spr(226, 292, EFX, 3);
    }

    // one stat line: bar (and gain/loss overlays) at (10, y + 17), label above it, level and arrow right
    static void stat(short[][] l, int y, int label, int bar, int gain, int loss, int level, int up, int down) {
        l[label] = txt(10, y, 150, 14, 0, 0, 0, 0);
        // Bars are the 180x10 effect frames 16..18; frame 19 (182x12), placed by callers at (9, y
        // + 16), surrounds them by 1 px.
        l[bar] = spr(10, y + 17, EFX, 16);
        // A negative index leaves that slot as the default box.
        if (gain >= 0) l[gain] = spr(10, y + 17, EFX, 17);
        if (loss >= 0) l[loss] = spr(10, y + 17, EFX, 18);
        l[level] = txt(196, y + 12, 24, 16, 1, 1, 0, 0);
        if (up >= 0) l[up] = spr(222, y + 15, EFX, 20);
        if (down >= 0) l[down] = spr(222, y + 15, EFX, 21);
    }

    static short[][][] layouts() {
        short[][][] all = new short[12][][];
        short[][] l;
        // 0: name entry, 37 keys in lines of 9
        l = all[0] = layout(81);
        // Key i sits in column i % 9, row i / 9, 24 px apart: key 36 is at (12, 196). Backgrounds
        // use rows 0..36 and labels 43..79, leaving 37..42 and 80 for the rows below.
        for (int i = 0; i < 37; i++) {
            int x = 12 + 24 * (i % 9), y = 100 + 24 * (i / 9);
            l[i] = spr(x, y, EFX, 11);
            l[43 + i] = txt(x, y, 22, 22, 1, 1, 0, 0);
        }
        l[37] = spr(10, 98, EFX, 12);
        l[80] = spr(10, 98, EFX, 13);
        l[38] = txt(0, 24, 240, 16, 0, 1, 0, 0);
        l[39] = txt(20, 50, 200, 18, 1, 1, 0, 1);
        l[40] = txt(0, 74, 240, 12, 0, 1, 1, 0);
        l[41] = txt(8, 230, 224, 60, 0, 1, 1, 0);
        l[42] = deco(16, 48, EFX, 37);
        // 1: calendar
        l = all[1] = layout(49);
        tipRows(l);
        l[4] = box(40, 238, 194, 60);
        int[] cards = {6, 18, 9, 12, 15};
        // Each card takes three consecutive rows starting at 6, 18, 9, 12, 15 in screen order, so
        // card k = 1 (y 86) owns rows 18..20.
        for (int k = 0; k < 5; k++) {
            l[cards[k]] = box(4, 48 + 38 * k, 0, 0);
            l[cards[k] + 1] = txt(0, 0, 132, 14, 0, 0, 0, 0);
            l[cards[k] + 2] = txt(0, 0, 132, 15, 0, 0, 0, 0);
        }
        l[21] = box(148, 98, 0, 0);
        l[22] = box(180, 92, 0, 0);
        l[23] = box(214, 98, 0, 0);
        l[24] = box(0, 0, 24, 24);
        l[25] = box(0, 0, 24, 24);
        l[26] = box(0, 0, 24, 24);
        l[27] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[28] = box(0, 46, 240, 186);
        l[29] = box(0, 86, 0, 0);
        l[30] = spr(40, 220, EFX, 4);
        l[44] = txt(40, 221, 196, 14, 1, 1, 0, 0);
        l[31] = spr(4, 134, EFX, 5);
        l[32] = box(0, 172, 0, 0);
        l[36] = box(42, 136, 0, 0);
        l[33] = spr(214, 182, EFX, 7);
        l[37] = spr(214, 182, EFX, 8);
        l[34] = txt(8, 172, 32, 32, 1, 1, 0, 0);
        l[39] = txt(8, 136, 32, 32, 1, 1, 0, 0);
        l[35] = txt(82, 172, 128, 32, 1, 0, 0, 0);
        l[40] = txt(82, 136, 128, 32, 1, 0, 0, 0);
        l[38] = spr(46, 136, EXTRA, 0);
        l[41] = spr(46, 172, EXTRA, 0);
        l[42] = spr(150, 128, EFX, 6);
        l[43] = box(177, 134, 0, 0);
        l[45] = txt(152, 170, 82, 36, 0, 1, 1, 0);
        l[46] = txt(146, 124, 94, 22, 1, 1, 1, 0);
        l[47] = spr(207, 105, EFX, 10);
        l[48] = spr(173, 105, EFX, 9);
        // Layouts 2, 8 and 11 have no rows and give empty entries.
        all[2] = layout(0);
        // 3: training
        l = all[3] = layout(43);
        l[0] = txt(0, 4, 240, 16, 0, 1, 0, 0);
        l[1] = deco(4, 54, EFX, 35);
        l[2] = spr(12, 26, EFX, 14);
        l[3] = txt(24, 26, 192, 22, 1, 1, 0, 0);
        l[4] = deco(60, 180, EFX, 23);
        for (int k = 0; k < 3; k++) {
            // Blocks span rows 6..13, 17..24, 28..35 at y 58, 96, 134; rows 14..16, 25..27 and 36
            // keep the default box.
            int b = 11 * k, y = 58 + 38 * k;
            stat(l, y, 9 + b, 8 + b, 6 + b, 7 + b, 12 + b, 10 + b, 11 + b);
            l[13 + b] = deco(9, y + 16, EFX, 19);
        }
        l[37] = box(60, 180, 120, 100);
        l[38] = box(60, 180, 120, 100);
        l[39] = txt(0, 284, 240, 16, 0, 1, 0, 0);
        l[40] = spr(206, 184, EFX, 22);
        l[41] = spr(20, 110, EFX, 15);
        l[42] = txt(28, 116, 184, 68, 1, 1, 0, 0);
        // 4: training result
        l = all[4] = layout(40);
        l[0] = txt(0, 4, 240, 16, 0, 1, 0, 0);
        l[1] = spr(4, 22, EFX, 36);
        l[2] = txt(8, 22, 224, 30, 1, 1, 0, 2);
        l[3] = deco(60, 180, EFX, 23);
        l[4] = deco(4, 54, EFX, 35);
        for (int k = 0; k < 3; k++) {
            // Blocks span rows 5 + b..13 + b: 5..13, 16..24, 27..35.
            int b = 11 * k, y = 58 + 38 * k;
            stat(l, y, 8 + b, 7 + b, 5 + b, 6 + b, 11 + b, 9 + b, 10 + b);
            l[12 + b] = deco(9, y + 16, EFX, 19);
            l[13 + b] = txt(120, y, 96, 14, 0, 2, 0, 1);
        }
        l[36] = box(60, 180, 120, 100);
        l[37] = box(60, 180, 120, 100);
        l[38] = txt(0, 284, 240, 16, 0, 1, 0, 2);
        l[39] = spr(206, 184, EFX, 22);
        // 5: ranking, 14 line slots of 34 px, slot 3 at the clip top
        l = all[5] = layout(90);
        l[0] = deco(0, 46, EFX, 32);
        l[1] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[87] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[2] = box(0, 48, 240, 238);
        for (int k = 0; k < 14; k++) {
            // Slot k starts at 48 + (k - 3) * 34, so slots 3..9 (7 x 34 = 238 px) exactly fill the
            // 238-px clip of row 2; slots 0..2 and 10..13 lie outside it. Slot rows run 3..86,
            // leaving 87..89.
            int b = 3 + 6 * k, y = 48 + (k - 3) * 34;
            l[b] = box(2, y + 1, 0, 0);
            l[b + 1] = txt(80, y, 130, 34, 1, 0, 0, 0);
            l[b + 2] = spr(42, y + 1, EXTRA, 0);
            l[b + 3] = txt(2, y, 36, 34, 1, 1, 0, 0);
            l[b + 4] = box(214, y + 12, 0, 0);
            l[b + 5] = spr(214, y + 9, EFX, 31);
        }
        l[88] = spr(226, 34, EFX, 20);
        l[89] = spr(226, 290, EFX, 21);
        // 6: status
        l = all[6] = layout(36);
        l[0] = deco(4, 46, EFX, 35);
        l[1] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[2] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        for (int k = 0; k < 3; k++) {
            // Each block uses rows 3 + b and 7 + b..9 + b; rows 4 and 5 below fill gaps the loop
            // leaves.
            int b = 7 * k, y = 52 + 36 * k;
            stat(l, y, 8 + b, 7 + b, -1, -1, 9 + b, -1, -1);
            l[3 + b] = deco(9, y + 16, EFX, 19);
        }
        l[4] = deco(8, 176, EFX, 24);
        l[5] = deco(124, 176, EFX, 33);
        l[24] = box(8, 176, 110, 120);
        l[25] = box(8, 176, 110, 120);
        l[26] = txt(130, 182, 60, 16, 0, 0, 0, 0);
        l[27] = txt(190, 182, 40, 16, 0, 2, 0, 1);
        for (int k = 0; k < 3; k++) {
            l[28 + 2 * k] = txt(130, 206 + 24 * k, 70, 16, 0, 0, 0, 0);
            l[29 + 2 * k] = txt(196, 206 + 24 * k, 34, 16, 0, 2, 0, 1);
        }
        l[35] = spr(206, 272, EFX, 22);
        all[8] = layout(0);
        // 7: point distribution
        l = all[7] = layout(49);
        tipRows(l);
        l[4] = txt(0, 4, 240, 16, 0, 1, 0, 0);
        l[5] = spr(2, 26, EFX, 26);
        for (int k = 0; k < 3; k++) {
            // Blocks fill rows 6..14, 15..23, 24..32 with no gaps; the stat sits 5 px down, so its
            // bar is at y + 22 inside the frame at (9, y + 21). Frame 19 is a spr row here
            // (autodraw 0), unlike the deco rows of layouts 3, 4 and 6.
            int b = 9 * k, y = 26 + 46 * k;
            l[6 + b] = box(0, y, 0, 0);
            l[7 + b] = spr(9, y + 21, EFX, 19);
            stat(l, y + 5, 11 + b, 10 + b, 8 + b, 9 + b, 14 + b, 12 + b, 13 + b);
        }
        l[33] = box(140, 168, 96, 112);
        l[34] = box(140, 168, 96, 112);
        l[36] = deco(140, 168, EFX, 25);
        l[35] = txt(140, 284, 96, 16, 0, 1, 0, 0);
        l[41] = spr(4, 166, EFX, 27);
        l[38] = txt(8, 168, 120, 14, 0, 0, 0, 0);
        l[46] = txt(8, 183, 120, 14, 0, 0, 0, 1);
        l[42] = spr(8, 202, EFX, 28);
        l[37] = txt(8, 168, 120, 48, 1, 1, 0, 0);
        l[39] = box(4, 226, 128, 0);
        l[43] = spr(176, 25, EFX, 29);
        l[44] = spr(196, 25, EFX, 30);
        l[45] = spr(108, 250, EFX, 22);
        l[47] = spr(20, 110, EFX, 15);
        l[48] = txt(28, 116, 184, 68, 1, 1, 0, 0);
        // 9: quests, 7 slots
        l = all[9] = layout(7 + 3 * 7);
        tipRows(l);
        l[4] = deco(0, 46, EFX, 32);
        l[5] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[6] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        for (int s = 0; s < 7; s++) {
            int y = 50 + 34 * s;
            l[7 + 3 * s] = spr(8, y, EXTRA, 36);
            l[8 + 3 * s] = box(8, y, 0, 0);
            l[9 + 3 * s] = txt(48, y, 184, 32, 1, 0, 0, 0);
        }
        // 10: party
        l = all[10] = layout(36);
        tipRows(l);
        l[5] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[29] = txt(0, 30, 240, 14, 0, 1, 0, 0);
        l[6] = box(4, 46, 0, 0);
        l[23] = box(8, 50, 0, 0);
        l[24] = box(10, 52, 0, 0);
        l[7] = txt(50, 50, 110, 16, 0, 0, 0, 0);
        l[9] = txt(160, 50, 40, 16, 0, 2, 0, 0);
        l[10] = txt(105, 68, 0, 0, 0, 0, 0, 1);
        l[11] = box(196, 68, 0, 0);
        l[12] = txt(8, 90, 224, 14, 0, 0, 0, 0);
        // Five label/value pairs at rows 13..22, 14 px apart from y 106.
        for (int k = 0; k < 5; k++) {
            l[13 + 2 * k] = txt(8, 106 + 14 * k, 150, 14, 0, 0, 0, 0);
            l[14 + 2 * k] = txt(160, 106 + 14 * k, 60, 14, 0, 2, 0, 0);
        }
        l[30] = deco(4, 186, EFX, 34);
        l[25] = box(8, 190, 224, 52);
        l[26] = txt(8, 190, 224, 52, 0, 0, 0, 0);
        l[27] = spr(224, 50, EFX, 20);
        l[28] = spr(224, 170, EFX, 21);
        l[32] = spr(20, 110, EFX, 15);
        l[33] = txt(28, 116, 184, 68, 1, 1, 0, 0);
        l[34] = spr(20, 110, EFX, 15);
        l[35] = txt(28, 116, 184, 68, 1, 1, 0, 0);
        all[11] = layout(0);
        return all;
    }

    static byte[] rows(short[][] l) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (short[] r : l) {
            // 24 bytes per row: type byte, two zeros, x, y, the count 8, eight s16 fields; write()
            // keeps only the low byte of the type.
            o.write(r[0]);
            o.write(0);
            o.write(0);
            s16(o, r[1]);
            s16(o, r[2]);
            o.write(8);
            for (int k = 3; k < 11; k++) s16(o, r[k]);
        }
        return o.toByteArray();
    }

    // ---- sprites: one palette for all; flat boxes with 1-px borders
    static final int T = 0, BLACK = 1, WHITE = 2, DGREY = 3, GREY = 4, LGREY = 5, NAVY = 6, BLUE = 7, LBLUE = 8,
            GREEN = 9, LGREEN = 10, RED = 11, LRED = 12, ORANGE = 13, YELLOW = 14, PURPLE = 15, CYAN = 16, BROWN = 17,
            DGREEN = 18, DRED = 19, DIM = 20, TGREEN = 21, TRED = 22, PANEL = 23, TEAL = 24, GOLD = 25, HUE = 26;
    /**
     * HUE + 36 = 62 entries: the 26 named colours, then 36 generated hues, so colour indices must
     * stay below 62 (the largest used is HUE + 35).
     */
    static final int[] PAL = new int[HUE + 36];
    static {
        // Entries must follow the order of the constants above; T is ARGB 0, fully transparent,
        // and DIM, TGREEN and TRED carry partial alpha (0x90, 0x60).
        int[] base = {0, 0xFF000000, 0xFFFFFFFF, 0xFF303030, 0xFF707070, 0xFFB0B0B0, 0xFF1C2A44, 0xFF3060B0, 0xFF80B0F0,
            0xFF30A040, 0xFF90F090, 0xFFC03030, 0xFFF09090, 0xFFD08020, 0xFFF0D040, 0xFF8040B0, 0xFF30B0C0, 0xFF806040,
            0xFF1E5028, 0xFF5A1A1A, 0x90000000, 0x6030C040, 0x60C03030, 0xFF243650, 0xFF207070, 0xFFE0B030};
        System.arraycopy(base, 0, PAL, 0, base.length);
        // Steps of the golden-ratio fraction 0.61803 spread the 36 hues around the wheel: i = 1
        // gives hue 0.618, i = 2 gives 0.236. Brightness cycles 0.5, 0.65, 0.8.
        for (int i = 0; i < 36; i++) PAL[HUE + i] = 0xFF000000 | Color.HSBtoRGB(i * 0.61803f % 1f, 0.55f, 0.5f + (i % 3) * 0.15f);
    }

    static SpriteWriter sw() {
        SpriteWriter w = new SpriteWriter(PAL.length);
        w.addPalette(PAL);
        return w;
    }

    static void frames(SpriteWriter w, int n) { // frames up to n-1 (empty ones stay empty)
        for (int i = 0; i < n; i++) w.addFrame();
    }

    static void card(SpriteWriter w, int f, int h, int fill, int border) {
        w.box(f, 0, 0, 140, h, fill, border);
        // The two parts sit 4 px in, a third and two thirds down: h = 36 gives y 3 and 19, h = 30
        // gives 1 and 15, h = 33 gives 2 and 17.
        w.part(f, 1, 1, 4, 1 + (h - 30) / 3);
        w.part(f, 1, 1, 4, 15 + (h - 30) * 2 / 3);
    }

    static void edge(SpriteWriter w, int f, int width, int h, int fill, int border) { // border that leaves the inside to fill
        // The sides span only h - 2 rows from y = 1, so corners are not drawn twice; 188x32 gives
        // sides of 1x30 and an inside of 186x30. Passing T leaves the inside empty.
        w.place(f, w.addFill(width, 1, border), 0, 0);
        w.place(f, w.addFill(width, 1, border), 0, h - 1);
        w.place(f, w.addFill(1, h - 2, border), 0, 1);
        w.place(f, w.addFill(1, h - 2, border), width - 1, 1);
        if (fill != T) w.place(f, w.addFill(width - 2, h - 2, fill), 1, 1);
    }

    static void anim(SpriteWriter w, int... frames) {
        int a = w.addAnim();
        for (int f : frames) w.step(a, f, 1, 0, 0);
    }

    static void arrow(SpriteWriter w, int f, int size, int color, boolean up) { // triangle of fills
        // Row r is 2r + 2 wide and centred: size 10 gives widths 2, 4, 6, 8, 10 at x 4..0, on y
        // 2..6 pointing up or y 7..3 pointing down. An odd size is truncated by size / 2.
        for (int r = 0; r < size / 2; r++) w.place(f, w.addFill(2 * r + 2, 1, color), size / 2 - 1 - r, up ? 2 + r : size - 3 - r);
    }

    static byte[][] sprites() {
        byte[][] s = new byte[12][];
        // 0 hud
        SpriteWriter w = sw();
        frames(w, 89);
        card(w, 2, 36, BROWN, YELLOW);
        card(w, 3, 36, BLUE, LBLUE);
        card(w, 4, 30, DRED, ORANGE);
        card(w, 5, 30, PANEL, GREY);
        card(w, 87, 33, PANEL, LBLUE);
        card(w, 88, 33, DRED, YELLOW);
        w.box(60, 0, 0, 232, 138, PANEL, LBLUE);
        w.box(61, 0, 0, 232, 138, DGREY, GREY);
        w.box(62, 0, 0, 232, 138, PANEL, LGREEN);
        w.box(63, 0, 0, 232, 138, DGREY, LGREEN);
        w.box(64, 0, 0, 36, 36, GREY, LGREY);
        w.box(80, 0, 0, 36, 36, GREEN, LGREEN);
        w.box(72, 0, 0, 240, 29, NAVY, LBLUE);
        int[][] hudParts = {{40, 1}, {40, 14}, {120, 1}, {120, 14}, {200, 1}, {176, 16}};
        for (int[] p : hudParts) w.part(72, 1, 1, p[0], p[1]);
        w.box(74, 0, 236, 240, 66, TEAL, LBLUE);
        w.box(76, 0, 0, 236, 32, DGREEN, LGREEN);
        w.box(77, 0, 0, 236, 32, DRED, LRED);
        w.box(78, 0, 0, 236, 32, BLUE, LBLUE);
        arrow(w, 79, 10, LGREEN, true);
        arrow(w, 81, 10, LRED, false);
        w.place(82, w.addFill(240, 320, DIM), 0, 0);
        edge(w, 85, 188, 32, TGREEN, LGREEN);
        edge(w, 86, 188, 32, TRED, LRED);
        // Anims 0 and 1 run 5, 87, 3 and back; anims 2 and 3 run 4, 88, 2 and back.
        anim(w, 5, 87, 3);
        anim(w, 3, 87, 5);
        anim(w, 4, 88, 2);
        anim(w, 2, 88, 4);
        // Eight one-frame anims on frame 0 keep the frame-72 anim the 13th one added.
        for (int a = 4; a < 12; a++) anim(w, 0);
        anim(w, 72);
        s[0] = w.toBytes();
        // 1 effect: the popup panel (frame 1) and everything the layout rows draw
        w = sw();
        frames(w, 38);
        // x 28 centres the 184-wide panel on the 240-px screen.
        w.box(1, 28, 104, 184, 150, NAVY, LBLUE);
        w.box(2, 0, 0, 240, 66, PANEL, LBLUE);
        arrow(w, 3, 8, YELLOW, false);
        w.box(4, 0, 0, 196, 16, BLUE, LBLUE);
        w.box(5, 0, 0, 232, 76, NAVY, LBLUE);
        w.box(6, 0, 0, 86, 80, NAVY, LBLUE);
        arrow(w, 7, 12, LGREEN, true);
        arrow(w, 8, 12, LRED, false);
        side(w, 9, 1, 0, true);
        side(w, 10, 0, 0, false);
        w.box(11, 0, 0, 22, 22, PANEL, GREY);
        w.box(12, 0, 0, 26, 26, ORANGE, YELLOW);
        w.place(13, w.addFill(18, 2, YELLOW), 4, 22);
        // 216 wide at x 12 in layout 3 spans 12..228, centred; the triangles at x 3 and 208 end
        // inside it (208 + 5 = 213).
        edge(w, 14, 216, 22, T, LBLUE);
        side(w, 14, 3, 6, true);
        side(w, 14, 208, 6, false);
        w.box(15, 0, 0, 200, 80, NAVY, YELLOW);
        w.place(16, w.addFill(180, 10, CYAN), 0, 0);
        w.place(17, w.addFill(180, 10, LGREEN), 0, 0);
        w.place(18, w.addFill(180, 10, RED), 0, 0);
        w.box(19, 0, 0, 182, 12, BLACK, GREY);
        arrow(w, 20, 10, LGREEN, true);
        arrow(w, 21, 10, LRED, false);
        w.box(22, 0, 0, 24, 24, RED, YELLOW);
        // These sizes match the layout boxes: 120x100 in layouts 3 and 4, 110x120 in layout 6,
        // 96x112 in layout 7; change both together.
        w.box(23, 0, 0, 120, 100, BLACK, GREY);
        w.box(24, 0, 0, 110, 120, BLACK, GREY);
        w.box(25, 0, 0, 96, 112, BLACK, GREY);
        edge(w, 26, 236, 40, T, YELLOW);
        w.box(27, 0, 0, 128, 50, PANEL, LBLUE);
        w.place(28, w.addFill(120, 8, ORANGE), 0, 0);
        w.box(29, 0, 0, 14, 14, PANEL, LBLUE);
        // 8x2 and 2x8 fills at offsets 3 and 6 centre in the 14x14 box ((14 - 8) / 2, (14 - 2) /
        // 2): a bar in frame 29, a cross in 30.
        w.place(29, w.addFill(8, 2, WHITE), 3, 6);
        w.box(30, 0, 0, 14, 14, PANEL, LBLUE);
        w.place(30, w.addFill(8, 2, WHITE), 3, 6);
        w.place(30, w.addFill(2, 8, WHITE), 6, 3);
        w.box(31, 0, 0, 16, 16, ORANGE, YELLOW);
        // 242 tall at y 46 covers the ranking clip 48..286 with 2 px spare on each side.
        w.box(32, 0, 0, 240, 242, NAVY, GREY);
        w.box(33, 0, 0, 112, 120, NAVY, GREY);
        w.box(34, 0, 0, 232, 58, NAVY, GREY);
        w.box(35, 0, 0, 232, 124, NAVY, GREY);
        w.box(36, 0, 0, 232, 30, NAVY, LGREY);
        w.box(37, 0, 0, 208, 22, BLACK, LBLUE);
        anim(w, 0);
        s[1] = w.toBytes();
        // 2 icon: 0..6 action buttons, 20..36 quest icons, 37/38 badges, 39/40 overlays, 41..47 energy 0..6
        w = sw();
        frames(w, 48);
        int[] actions = {GREEN, CYAN, ORANGE, RED, PURPLE, TEAL, GREY};
        for (int a = 0; a < 7; a++) w.box(a, 0, 0, 24, 24, actions[a], WHITE);
        for (int q = 20; q <= 36; q++) w.box(q, 0, 0, 32, 32, HUE + q - 20, GOLD);
        w.box(37, 0, 0, 24, 14, DGREY, LGREY);
        w.box(38, 0, 0, 24, 14, GREEN, LGREEN);
        w.place(39, w.addFill(24, 24, DIM), 0, 0);
        w.place(40, w.addFill(24, 24, TRED), 0, 0);
        w.place(40, w.addFill(24, 2, RED), 0, 11);
        for (int e = 0; e <= 6; e++) {
            w.box(41 + e, 0, 0, 46, 10, BLACK, GREY);
            // Pip k sits at x 2 + 7k (the last ends at 43 of 46); the first e pips are green, so
            // frame 41 shows none and 47 all six.
            for (int k = 0; k < 6; k++) w.place(41 + e, w.addFill(6, 6, k < e ? LGREEN : DGREY), 2 + 7 * k, 2);
        }
        // Three one-frame anims come first, so energy e is the (4 + e)th anim added.
        for (int a = 0; a < 3; a++) anim(w, 0);
        for (int e = 0; e <= 6; e++) anim(w, 41 + e);
        s[2] = w.toBytes();
        // 3..6 party advisors: frame 0 portrait 32x32
        int[] advisors = {GREY, CYAN, LRED, GOLD};
        for (int p = 0; p < 4; p++) {
            w = sw();
            w.box(w.addFrame(), 0, 0, 32, 32, advisors[p], WHITE);
            anim(w, 0);
            s[3 + p] = w.toBytes();
        }
        // 7 extra: 0..35 character portraits, 36 unknown quest icon
        w = sw();
        // Portraits 0..35 use HUE + 0..35; the grey frame after them is frame 36, which layout 9
        // draws.
        for (int i = 0; i < 36; i++) w.box(w.addFrame(), 0, 0, 32, 32, HUE + i, WHITE);
        w.box(w.addFrame(), 0, 0, 32, 32, DGREY, LGREY);
        anim(w, 0);
        s[7] = w.toBytes();
        // 8 tip pictures 0..5
        w = sw();
        int[] tips = {BLUE, GREEN, ORANGE, PURPLE, TEAL, BROWN};
        for (int t = 0; t < 6; t++) {
            int f = w.addFrame();
            // Both boxes are centred: (240 - 200) / 2 = 20, 20 + (200 - 120) / 2 = 60, 56 + (150 -
            // 90) / 2 = 86.
            w.box(f, 20, 56, 200, 150, tips[t], WHITE);
            w.box(f, 60, 86, 120, 90, HUE + 5 * t, LGREY);
        }
        anim(w, 0);
        s[8] = w.toBytes();
        // 9 background: 42 career background, 43 dim overlay behind the popup
        w = sw();
        // Frames 0..41 stay empty; only 42 and 43 are drawn.
        frames(w, 44);
        w.box(42, 0, 0, 240, 320, PANEL, NAVY);
        w.place(43, w.addFill(240, 320, DIM), 0, 0);
        anim(w, 0);
        s[9] = w.toBytes();
        // 10 special icon: frame 3
        w = sw();
        frames(w, 4);
        w.box(3, 0, 0, 32, 32, GOLD, WHITE);
        anim(w, 0);
        s[10] = w.toBytes();
        // 11 battle HUD: hit-point back and fill, time box
        w = sw();
        frames(w, 3);
        w.box(0, 0, 0, 100, 8, BLACK, GREY);
        w.box(1, 0, 0, 100, 8, GREEN, LGREEN);
        w.box(2, 0, 0, 40, 20, NAVY, LBLUE);
        anim(w, 0);
        s[11] = w.toBytes();
        return s;
    }

    static void side(SpriteWriter w, int f, int x, int y, boolean left) { // 5x10 triangle pointing left/right
        for (int r = 0; r < 5; r++) {
            // Rows cover y..y + 9, widest (5 px) on y + 4 and y + 5; left triangles end at x + 5,
            // right ones start at x.
            w.place(f, w.addFill(5 - r, 1, YELLOW), left ? x + r : x, y + 4 - r);
            w.place(f, w.addFill(5 - r, 1, YELLOW), left ? x + r : x, y + 5 + r);
        }
    }

    static void ints(ByteArrayOutputStream o, int... v) {
        for (int x : v) s32(o, x);
    }

    static void s32(ByteArrayOutputStream o, int v) {
        s16(o, v);
        // Low half first, so ints are little-endian: 1200 gives B0 04 00 00, -1 gives FF FF FF FF.
        s16(o, v >> 16);
    }

    static void s16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }
}
