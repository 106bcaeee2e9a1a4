import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 2-D sprite: modules (flat or bitmap, palette-indexed) placed into frames, frames with anchor
// parts, anims of frame steps, several palettes. Also the bitmap fonts and the texture source.
public class Sprite {
   static int[] pixelBuffer = new int[512];  // scratch row buffer (TextureSlot.copyPixels)

   byte[] animFrameData;      // 5 bytes per anim step: frame id (lo, hi), duration, 0, 0
   int[] animFrameOffsets;    // first step record of each anim (+1 entry: the end)
   int[] frameModuleOffsets;  // first frame-module record of each frame (+1 entry: the end)
   byte[] frameModuleData;    // 4 bytes per frame-module record: module id (lo, hi), 0, 0
   byte[] modulePalettes;     // per frame-module palette; always null here: the current palette is used

   short[] moduleW, moduleH, placeX, placeY, stepDx, stepDy, partData, bounds;
   byte[] moduleFill;         // colour index of a flat module, 255 = bitmap
   byte[][] modulePixels;
   int[][] palettes;
   int[] paletteAlpha, partOffsets;
   Image[] images;            // one per palette and module, made when first drawn
   int palette;
   private byte[] in;
   private int pos;

   public Sprite() {
   }

   private int u8() {
      return in[pos++] & 0xFF;
   }

   private int u16() {
      pos += 2;
      return (in[pos - 2] & 0xFF) | (in[pos - 1] & 0xFF) << 8;
   }

   // Format, little-endian:
   //   u16 modules; each: u16 w, u16 h, u8 fill (colour index; 255 = bitmap, w*h u8 indices follow)
   //   u8 palettes, u8 colours; palettes*colours u32 ARGB (alpha 0 = transparent)
   //   u16 frames; each: u16 n, n x (u16 module, s16 x, s16 y); u16 k, k x (u8 type, u8 flag, s16 x, s16 y)
   //   u16 anims; each: u16 n, n x (u16 frame, u8 duration, s16 dx, s16 dy)
   // Module and part positions are relative to the frame's draw origin; frame bounds = union of modules.
   public void load(byte[] data, int offset) {
      in = data;
      pos = offset;
      int n = u16();
      moduleW = new short[n];
      moduleH = new short[n];
      moduleFill = new byte[n];
      modulePixels = new byte[n][];
      for (int i = 0; i < n; i++) {
         moduleW[i] = (short) u16();
         moduleH[i] = (short) u16();
         moduleFill[i] = (byte) u8();
         if (moduleFill[i] == -1) {
            modulePixels[i] = new byte[moduleW[i] * moduleH[i]];
            System.arraycopy(data, pos, modulePixels[i], 0, modulePixels[i].length);
            pos += modulePixels[i].length;
         }
      }
      palettes = new int[u8()][u8()];
      paletteAlpha = new int[palettes.length];
      for (int p = 0; p < palettes.length; p++) {
         paletteAlpha[p] = 255;
         for (int c = 0; c < palettes[p].length; c++) {
            palettes[p][c] = u16() | u16() << 16;
         }
      }
      images = new Image[palettes.length * n];
      // frames: count the records first, then read them
      int start = pos, frames = u16(), places = 0, parts = 0;
      for (int f = 0; f < frames; f++) {
         int k = u16();
         places += k;
         pos += k * 6;
         k = u16();
         parts += k;
         pos += k * 6;
      }
      pos = start + 2;
      frameModuleOffsets = new int[frames + 1];
      frameModuleData = new byte[places * 4];
      placeX = new short[places];
      placeY = new short[places];
      partOffsets = new int[frames + 1];
      partData = new short[parts * 4];
      bounds = new short[frames * 4];
      places = parts = 0;
      for (int f = 0; f < frames; f++) {
         frameModuleOffsets[f] = places;
         int l = Integer.MAX_VALUE, t = l, r = Integer.MIN_VALUE, b = r;
         for (int k = u16(); k > 0; k--, places++) {
            int m = u16();
            frameModuleData[places * 4] = (byte) m;
            frameModuleData[places * 4 + 1] = (byte) (m >> 8);
            placeX[places] = (short) u16();
            placeY[places] = (short) u16();
            l = Math.min(l, placeX[places]);
            t = Math.min(t, placeY[places]);
            r = Math.max(r, placeX[places] + moduleW[m]);
            b = Math.max(b, placeY[places] + moduleH[m]);
         }
         if (l <= r) {
            bounds[f * 4] = (short) l;
            bounds[f * 4 + 1] = (short) t;
            bounds[f * 4 + 2] = (short) r;
            bounds[f * 4 + 3] = (short) b;
         }
         partOffsets[f] = parts;
         for (int k = u16(); k > 0; k--, parts++) {
            partData[parts * 4] = (short) u8();
            partData[parts * 4 + 1] = (short) u8();
            partData[parts * 4 + 2] = (short) u16();
            partData[parts * 4 + 3] = (short) u16();
         }
      }
      frameModuleOffsets[frames] = places;
      partOffsets[frames] = parts;
      // anims: the same two passes
      start = pos;
      int anims = u16(), steps = 0;
      for (int a = 0; a < anims; a++) {
         int k = u16();
         steps += k;
         pos += k * 7;
      }
      pos = start + 2;
      animFrameOffsets = new int[anims + 1];
      animFrameData = new byte[steps * 5];
      stepDx = new short[steps];
      stepDy = new short[steps];
      steps = 0;
      for (int a = 0; a < anims; a++) {
         animFrameOffsets[a] = steps;
         for (int k = u16(); k > 0; k--, steps++) {
            int f = u16();
            animFrameData[steps * 5] = (byte) f;
            animFrameData[steps * 5 + 1] = (byte) (f >> 8);
            animFrameData[steps * 5 + 2] = (byte) u8();
            stepDx[steps] = (short) u16();
            stepDy[steps] = (short) u16();
         }
      }
      animFrameOffsets[anims] = steps;
      in = null;
   }

   public void unload() {
      animFrameData = frameModuleData = modulePalettes = moduleFill = null;
      animFrameOffsets = frameModuleOffsets = paletteAlpha = partOffsets = null;
      moduleW = moduleH = placeX = placeY = stepDx = stepDy = partData = bounds = null;
      modulePixels = null;
      palettes = null;
      images = null;
   }

   // Palettes the sprite lacks (or all, before load) fall back to palette 0.
   public void setPalette(int pal) {
      palette = palettes != null && pal > 0 && pal < palettes.length ? pal : 0;
   }

   public void setPaletteAlpha(int pal, int alpha) {
      if (paletteAlpha[pal] != alpha) {
         paletteAlpha[pal] = alpha;
         for (int m = 0; m < moduleW.length; m++) {
            images[pal * moduleW.length + m] = null;
         }
      }
   }

   // ARGB of colour index c in palette pal, the palette's alpha applied
   private int color(int pal, int c) {
      int argb = palettes[pal][c];
      return (argb >>> 24) * paletteAlpha[pal] / 255 << 24 | argb & 0xFFFFFF;
   }

   private int module(int record) {
      return (frameModuleData[record * 4] & 0xFF) | (frameModuleData[record * 4 + 1] & 0xFF) << 8;
   }

   // flags: always 0 (no flips)
   public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
      for (int i = frameModuleOffsets[frame]; i < frameModuleOffsets[frame + 1]; i++) {
         int m = module(i), fill = moduleFill[m] & 0xFF;
         int px = x + placeX[i], py = y + placeY[i];
         if (fill != 255) {
            int c = color(palette, fill);
            if (c >>> 24 == 0) {
               continue;
            }
            if (c >>> 24 == 255) {
               int old = g.getColor();
               g.setColor(c);
               g.fillRect(px, py, moduleW[m], moduleH[m]);
               g.setColor(old);
               continue;
            }
         }
         int k = palette * moduleW.length + m;
         if (images[k] == null) {
            int n = moduleW[m] * moduleH[m];
            int[] argb = new int[n];
            for (int j = 0; j < n; j++) {
               argb[j] = color(palette, fill != 255 ? fill : modulePixels[m][j] & 0xFF);
            }
            images[k] = Image.createRGBImage(argb, moduleW[m], moduleH[m], true);
         }
         g.drawImage(images[k], px, py, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Draws the frame with its top-left corner (not its origin) at (x, y).
   public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
      drawFrame(g, frame, x - bounds[frame * 4], y - bounds[frame * 4 + 1], flags);
   }

   public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags) {
      int s = animFrameOffsets[anim] + step;
      drawFrame(g, getAnimFrame(anim, step), x + stepDx[s], y + stepDy[s], flags);
   }

   public int getAnimLength(int anim) {
      return animFrameOffsets[anim + 1] - animFrameOffsets[anim];
   }

   public int getAnimFrame(int anim, int step) {
      int s = (animFrameOffsets[anim] + step) * 5;
      return (animFrameData[s] & 0xFF) | (animFrameData[s + 1] & 0xFF) << 8;
   }

   public int getFrameWidth(int frame) {
      return bounds[frame * 4 + 2] - bounds[frame * 4];
   }

   public int getFrameHeight(int frame) {
      return bounds[frame * 4 + 3] - bounds[frame * 4 + 1];
   }

   public void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
      out[0] = x + bounds[frame * 4];
      out[1] = y + bounds[frame * 4 + 1];
      out[2] = x + bounds[frame * 4 + 2];
      out[3] = y + bounds[frame * 4 + 3];
   }

   public int getModuleCount(int frame) {
      return frameModuleOffsets[frame + 1] - frameModuleOffsets[frame];
   }

   public int getModuleX(int frame, int i) {
      return placeX[frameModuleOffsets[frame] + i] - bounds[frame * 4];
   }

   public int getModuleY(int frame, int i) {
      return placeY[frameModuleOffsets[frame] + i] - bounds[frame * 4 + 1];
   }

   public int getModuleWidth(int frame, int i) {
      return moduleW[module(frameModuleOffsets[frame] + i)];
   }

   public int getModuleHeight(int frame, int i) {
      return moduleH[module(frameModuleOffsets[frame] + i)];
   }

   // RGB, 3 bytes per pixel, row-major, stride = module width, in the current palette. flag: unused.
   public void decodeModule(byte[] dest, int module, boolean flag) {
      int fill = moduleFill[module] & 0xFF;
      for (int j = 0, n = moduleW[module] * moduleH[module]; j < n; j++) {
         int c = palettes[palette][fill != 255 ? fill : modulePixels[module][j] & 0xFF];
         dest[j * 3] = (byte) (c >> 16);
         dest[j * 3 + 1] = (byte) (c >> 8);
         dest[j * 3 + 2] = (byte) c;
      }
   }

   public int getPartCount(int frame) {
      return partOffsets[frame + 1] - partOffsets[frame];
   }

   public int getPartType(int frame, int part) {
      return partData[(partOffsets[frame] + part) * 4];
   }

   public int getPartFlag(int frame, int part) {
      return partData[(partOffsets[frame] + part) * 4 + 1];
   }

   public int getPartX(int frame, int part) {
      return partData[(partOffsets[frame] + part) * 4 + 2];
   }

   public int getPartY(int frame, int part) {
      return partData[(partOffsets[frame] + part) * 4 + 3];
   }
}
