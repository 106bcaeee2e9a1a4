import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The engine canvas: main loop and states, archives, text engine, keys, records, sound, notices.
public class GameCanvas extends Canvas implements Runnable {
   static GameCanvas instance;
   static int screenWidth = 240;
   static int screenHeight = 320;
   static Image bufferImage;
   static Image backgroundImage;
   static Graphics bufferGraphics;
   static Graphics backgroundGraphics;
   static byte[] rgbBytes = new byte[3 * 256 * 256];

   static int currentState = -1;
   static int frameDelta;
   static boolean loadingPending;
   static boolean paused;
   static boolean running = true;

   static int keysPressed;
   static int keysHeld;
   static Vector newKeys = new Vector();
   static int downKeys;

   static byte[] resourceData;
   static byte[] inputData;
   static int inputPos;

   static Hashtable texts = new Hashtable();
   static StringBuffer textBuffer = new StringBuffer();
   static int[] digits = new int[4];
   static byte currentFont;
   static Sprite mainFont;
   static Sprite smallFont;
   static int softLeft = -1;
   static int softRight = -1;

   static Sprite hudSprite;
   static Sprite effectSprite;
   static Sprite iconSprite;
   static Sprite[] partySprites = new Sprite[4];
   static Sprite extraSprite;
   static Sprite tipSprite;
   static Sprite backgroundSprite;
   static Sprite specialIconSprite;
   static Sprite battleSprite;
   static Sprite[] sceneSprites;

   static int[] trophyFlags = new int[10];
   static int[] awardFlags = new int[3];
   static int[] medalFlags = new int[14];
   static Vector notices = new Vector();

   static boolean soundDisabled;
   static Player music;
   static Player effect;
   static int musicId = -1;

   static int menuCursor;

   public void run() {
      instance = this;
      setFullScreenMode(true);
      bufferImage = Image.createImage(screenWidth, screenHeight);
      bufferGraphics = bufferImage.getGraphics();
      backgroundImage = Image.createImage(screenWidth, screenHeight);
      backgroundGraphics = backgroundImage.getGraphics();
      loadTexts();
      loadArchive("/f");
      mainFont = loadSprite(0);
      smallFont = loadSprite(1);
      // loadSprite reads from resourceData, so all sprites of an archive must load before it is
      // freed.
      freeCache();
      showLoading(1);
      loadArchive("/s");
      hudSprite = loadSprite(0);
      effectSprite = loadSprite(1);
      iconSprite = loadSprite(2);
      for (int i = 0; i < 4; i++) {
         partySprites[i] = loadSprite(3 + i);
      }
      extraSprite = loadSprite(7);
      tipSprite = loadSprite(8);
      backgroundSprite = loadSprite(9);
      specialIconSprite = loadSprite(10);
      battleSprite = loadSprite(11);
      sceneSprites = new Sprite[] {battleSprite};
      freeCache();
      showLoading(2);
      TrigMath.loadTables();
      // The table is usable only with at least 1025 entries and cos 0 stored as 4096.
      TrigMath.tableLoaded = TrigMath.cosineTable.length >= 1025 && TrigMath.cosineTable[0] == 4096;
      TrigMath.seedRandom();
      TextureSlot.initialize();
      CharacterData.load();
      showLoading(3);
      init3D();
      showLoading(4);
      GameController.init();
      GameController.initData();
      loadConfig();
      GameController.drawBackground();
      showLoading(5);
      setState(50);
      long last = System.currentTimeMillis();
      while (running) {
         long now = System.currentTimeMillis();
         // Milliseconds since the previous frame started, sleep included. All timers in the states
         // count down by this.
         frameDelta = (int) (now - last);
         last = now;
         if (!paused) {
            // Only one queued press is taken per frame, so fast taps spread over later frames
            // instead of merging.
            keysPressed = 0;
            if (newKeys.size() > 0) {
               keysPressed = ((Integer) newKeys.elementAt(0)).intValue();
               newKeys.removeElementAt(0);
            }
            // The frame's own press counts as held too, so a tap released before this frame is
            // still seen as held for one frame.
            keysHeld = downKeys | keysPressed;
            try {
               // An exception inside a frame is printed and the loop goes on with the next frame.
               frame();
            } catch (Exception e) {
               e.printStackTrace();
            }
            keysPressed = 0;
            repaint();
            serviceRepaints();
         }
         try {
            // Aims at about 60 ms per frame but always sleeps at least 5 ms. For example, a 20 ms
            // frame sleeps 40 ms.
            Thread.sleep(Math.max(5, 60 - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
         }
      }
   }

   // One frame: the update of the current state, then its draw unless the update left the state.
   static void frame() {
      int s = currentState;
      if (s == 105) {
         GameController.update(frameDelta);
      } else if (s == 80) {
         battleUpdate();
      } else if (s == 210 || s == 220 || s == 230) {
         trainingUpdate();
      } else {
         updateMenu();
      }
      if (currentState != s) {
         return;
      }
      if (s == 105) {
         GameController.draw();
      } else if (s == 80) {
         battleDraw();
      } else if (s == 210 || s == 220 || s == 230) {
         trainingDraw();
      } else {
         drawMenu();
      }
   }

   protected void paint(Graphics g) {
      if (bufferImage != null) {
         g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   static void setState(int state) {
      currentState = state;
      menuCursor = 0;
      if (state == 80) {
         battleEnter();
      } else if (state == 220 || state == 210 || state == 230) {
         trainingEnter(state == 220 ? 0 : state == 210 ? 1 : 2);
      }
   }

   static void pauseGame() {
      paused = true;
      // stopSound sets musicId to -1. It is kept and put back so resumeGame can restart the same
      // music.
      int id = musicId;
      stopSound();
      musicId = id;
   }

   static void resumeGame() {
      paused = false;
      if (musicId >= 0) {
         playSound(musicId, 100, 100, 100);
      }
      if (instance != null) {
         instance.repaint();
      }
   }

   static void setUpdateMode(int mode) {
      keysPressed = 0;
   }

   // The loading screen at step `step` of 5, drawn by a RenderTask (drawLoadingScreen: step, steps, text id).
   static void showLoading(int step) {
      loadingPending = true;
      new RenderTask(step, 5, 2, 0).run();
      instance.repaint();
      instance.serviceRepaints();
   }

   static void drawLoadingScreen(int step, int steps, int textId) {
      Graphics g = bufferGraphics;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawText(g, new Sprite[] {mainFont}, null, textId, 0, screenWidth / 2, 140, Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawRect(40, 170, 160, 8);
      // Step 2 of 5 fills 160 * 2 / 5 = 64 px.
      g.fillRect(40, 170, 160 * step / steps, 8);
   }

   static void collectGarbage() {
      System.gc();
   }

   // ---- archives: u16 N, (N+1) x u32 absolute offsets (LE), then the entries back to back

   static byte[] readFile(String name) {
      try {
         InputStream in = GameCanvas.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] b = new byte[4096];
         for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   static void loadArchive(String name) {
      resourceData = readFile(name);
   }

   static void loadResource(String name) {
      loadArchive(name);
   }

   static void loadResourceArchive(String path) {
      loadArchive(path);
   }

   static void closeResource() {
      resourceData = null;
   }

   static void freeCache() {
      resourceData = null;
   }

   static int getEntryOffset(int entry) {
      // Byte 0..1 holds the count, so entry k's offset is at byte 2 + 4k. Entry 3, for example, is
      // read at byte 14.
      int p = 2 + 4 * entry;
      byte[] d = resourceData;
      return (d[p] & 255) | (d[p + 1] & 255) << 8 | (d[p + 2] & 255) << 16 | (d[p + 3] & 255) << 24;
   }

   static int getEntrySize(int entry) {
      // This needs offset k + 1, which is why the table holds N+1 offsets: the last entry's size
      // comes from the end offset.
      return getEntryOffset(entry + 1) - getEntryOffset(entry);
   }

   static byte[] getEntryBytes(int entry) {
      byte[] b = new byte[getEntrySize(entry)];
      System.arraycopy(resourceData, getEntryOffset(entry), b, 0, b.length);
      return b;
   }

   static Sprite loadSprite(int entry) {
      Sprite s = new Sprite();
      s.load(resourceData, getEntryOffset(entry));
      return s;
   }

   static void setInputData(byte[] data) {
      inputData = data;
      inputPos = 0;
   }

   static int readU16() {
      // Little-endian and unsigned (0..65535). The position moves first and the two bytes are read
      // back from it.
      inputPos += 2;
      return (inputData[inputPos - 2] & 255) | (inputData[inputPos - 1] & 255) << 8;
   }

   static short[] readShortArray() {
      // The array is prefixed by a u16 count of elements.
      short[] a = new short[readU16()];
      for (int i = 0; i < a.length; i++) {
         // The cast to short makes values 32768 and up negative.
         a[i] = (short) readU16();
      }
      return a;
   }

   static byte[] readByteArray() {
      // The array is prefixed by a u16 byte count. inputPos moves past the data.
      byte[] a = new byte[readU16()];
      System.arraycopy(inputData, inputPos, a, 0, a.length);
      inputPos += a.length;
      return a;
   }

   static void clearInputData() {
      inputData = null;
   }

   // ---- texts: /texts lines "<id>TAB<text>", "\n" = line break; %0..%3 = setDigit slots, %% = %

   static void loadTexts() {
      String all = utf8(readFile("/texts"), 0, -1);
      for (int pos = 0; pos < all.length(); ) {
         int end = all.indexOf('\n', pos);
         if (end < 0) {
            end = all.length();
         }
         String line = all.substring(pos, end);
         pos = end + 1;
         int tab = line.indexOf('\t');
         // Only lines that start with a digit and have a tab after the id are read; every other
         // line is skipped.
         if (tab > 0 && line.charAt(0) >= '0' && line.charAt(0) <= '9') {
            StringBuffer t = new StringBuffer();
            // Stopping at '\r' lets files with CRLF line ends load the same.
            for (int i = tab + 1; i < line.length() && line.charAt(i) != '\r'; i++) {
               char c = line.charAt(i);
               // The two characters backslash and n become one newline.
               if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                  c = '\n';
                  i++;
               }
               t.append(c);
            }
            // A repeated id replaces the earlier text.
            texts.put(new Integer(Integer.parseInt(line.substring(0, tab).trim())), t.toString());
         }
      }
   }

   static String utf8(byte[] b, int off, int len) {
      try {
         // A negative len means the whole array, which is only right with off 0. A null or bad
         // array gives "".
         return new String(b, off, len < 0 ? b.length : len, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   static byte[] utf8(String s) {
      try {
         return s.getBytes("UTF-8");
      } catch (Exception e) {
         return new byte[0];
      }
   }

   // A missing text shows as "#id"; ids -1 and 0 are "no text".
   static String getString(int textId) {
      String s = (String) texts.get(new Integer(textId));
      // Any id at or below 0 gives "", not only -1 and 0.
      return s != null ? s : textId > 0 ? "#" + textId : "";
   }

   static byte[] getText(int textId) {
      return utf8(getString(textId));
   }

   static void loadText(int textId) {
      textBuffer = new StringBuffer(getString(textId));
   }

   static void setText(String s) {
      textBuffer = new StringBuffer(s);
   }

   static void appendText(String s) {
      textBuffer.append(s);
   }

   static byte[] getTextBuffer() {
      return utf8(textBuffer.toString());
   }

   static void setDigit(int slot, int value) {
      digits[slot] = value;
   }

   // Fills %0..%3 from p (or the setDigit slots when p is null) and turns %% into %.
   static String format(String s, int[] p) {
      // p, or the digits array, needs an entry for each slot the text uses, up to index 3.
      int[] v = p != null ? p : digits;
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // A space stands in past the end, so a trailing % is copied as is.
         char d = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
         if (c == '%' && d >= '0' && d <= '3') {
            // The value is written as a decimal. For example, "%1/%2" with slots {5, 7, 20} gives
            // "7/20".
            b.append(v[d - '0']);
            i++;
         } else {
            b.append(c);
            if (c == '%' && d == '%') {
               i++;
            }
         }
      }
      return b.toString();
   }

   // Font frame k is the glyph of character 32 + k; other characters show as '?'.
   static int glyph(char c) {
      // 'A' (65) uses frame 33; anything outside 32..126 uses frame 31, the '?' glyph.
      return c < 32 || c > 126 ? '?' - 32 : c - 32;
   }

   static int width(Sprite font, String s) {
      int w = 0;
      for (int i = 0; i < s.length(); i++) {
         w += font.getFrameWidth(glyph(s.charAt(i)));
      }
      return w;
   }

   static void drawString(Graphics g, Sprite font, String s, int x, int y) {
      for (int i = 0; i < s.length(); i++) {
         int k = glyph(s.charAt(i));
         font.drawFrame(g, k, x, y, 0);
         x += font.getFrameWidth(k);
      }
   }

   // Lines of s word-wrapped to width w; '\n' breaks a line.
   static Vector wrap(Sprite font, String s, int w) {
      Vector lines = new Vector();
      String line = "";
      int start = 0;
      // Running one step past the end treats the end as a '\n', so the last line is flushed. ""
      // gives one empty line.
      for (int i = 0; i <= s.length(); i++) {
         char c = i < s.length() ? s.charAt(i) : '\n';
         if (c != ' ' && c != '\n') {
            continue;
         }
         String word = s.substring(start, i);
         start = i + 1;
         String longer = line.length() == 0 ? word : line + " " + word;
         // The first word on a line is never wrapped, so a word wider than w stays whole on its
         // own line.
         if (line.length() > 0 && width(font, longer) > w) {
            lines.addElement(line);
            line = word;
         } else {
            line = longer;
         }
         if (c == '\n') {
            lines.addElement(line);
            line = "";
         }
      }
      return lines;
   }

   // Draws page `page` of s wrapped to w, in pages of h pixels, aligned in the box; true on the last page.
   static boolean drawBlock(Graphics g, Sprite font, String s, int x, int y, int w, int h, int page, int anchor) {
      Vector lines = wrap(font, s, w);
      int lh = font.getFrameHeight(0);
      // At least one line per page, even when h is smaller than one line.
      int per = Math.max(1, h / lh);
      int first = page * per;
      // Past the last page n is zero or negative and nothing is drawn.
      int n = Math.min(per, lines.size() - first);
      if ((anchor & Graphics.VCENTER) != 0) {
         y += (h - n * lh) / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y += h - n * lh;
      }
      for (int i = 0; i < n; i++) {
         String line = (String) lines.elementAt(first + i);
         int lw = width(font, line);
         drawString(g, font, line, (anchor & Graphics.HCENTER) != 0 ? x + (w - lw) / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w - lw : x, y + i * lh);
      }
      // With 7 lines and 3 per page, page 2 is the last (6 + 3 >= 7).
      return first + per >= lines.size();
   }

   static void drawText(Graphics g, Sprite[] fonts, int[] p, int textId, int font, int x, int y, int anchor) {
      drawText(g, fonts, p, getString(textId), font, x, y, anchor);
   }

   // One line at (x, y) with an lcdui anchor (HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32; else top-left).
   static void drawText(Graphics g, Sprite[] fonts, int[] p, String text, int font, int x, int y, int anchor) {
      Sprite f = fonts[font];
      String s = format(text, p);
      int w = width(f, s);
      x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
      y -= (anchor & Graphics.VCENTER) != 0 ? f.getFrameHeight(0) / 2 : (anchor & Graphics.BOTTOM) != 0 ? f.getFrameHeight(0) : 0;
      drawString(g, f, s, x, y);
   }

   static void drawTextBlock(Graphics g, Sprite[] fonts, int palette, int[] p, byte[] text, int off, int len, int x, int y, int w, int h, int page, int anchor) {
      if (palette >= 0) {
         // A palette of -1 keeps the current one. The font is fonts[currentFont], not a parameter.
         fonts[currentFont].setPalette(palette);
      }
      drawBlock(g, fonts[currentFont], format(utf8(text, off, len), p), x, y, w, h, page, anchor);
   }

   static boolean drawPagedText(Graphics g, Sprite[] fonts, int[] p, int textId, int font, int x, int y, int w, int h, int page, int anchor) {
      return drawBlock(g, fonts[font], format(getString(textId), p), x, y, w, h, page, anchor);
   }

   static int measureTextHeight(Sprite[] fonts, int[] p, int textId, int font, int w, int h, int page) {
      Vector lines = wrap(fonts[font], format(getString(textId), p), w);
      int lh = fonts[font].getFrameHeight(0);
      int per = Math.max(1, h / lh);
      // Height of one page's lines: 7 lines, 3 per page, page 2 gives 1 * lh. Ids at or below 0
      // give 0.
      return textId <= 0 ? 0 : Math.max(0, Math.min(per, lines.size() - page * per)) * lh;
   }

   static int measureTextWidth(Sprite[] fonts, int[] p, int textId, int font, int w, int h, int page) {
      Vector lines = wrap(fonts[font], format(getString(textId), p), w);
      int max = 0;
      for (int i = 0; i < lines.size(); i++) {
         max = Math.max(max, width(fonts[font], (String) lines.elementAt(i)));
      }
      return max;
   }

   static int textWidth(Sprite font, int textId) {
      return width(font, format(getString(textId), null));
   }

   // ---- screen

   static void setSoftKeys(int leftTextId, int rightTextId) {
      // -1 keeps the current soft key. clearScreen resets both to -1 each frame, and postDraw
      // draws only ids above 0.
      if (leftTextId != -1) {
         softLeft = leftTextId;
      }
      if (rightTextId != -1) {
         softRight = rightTextId;
      }
   }

   static void clearScreen() {
      resetClip(bufferGraphics);
      // Each frame starts from backgroundImage.
      bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      softLeft = -1;
      softRight = -1;
   }

   static void postDraw() {
      Sprite[] fonts = {mainFont};
      resetClip(bufferGraphics);
      mainFont.setPalette(0);
      if (softLeft > 0) {
         drawText(bufferGraphics, fonts, null, softLeft, 0, 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (softRight > 0) {
         drawText(bufferGraphics, fonts, null, softRight, 0, screenWidth - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   static void repaintArea(int x, int y, int w, int h) {
      instance.repaint(x, y, w, h);
   }

   static void resetClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   // ---- input: bit n = digit n, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 left soft, 16 right soft

   static int keyBit(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << (keyCode - KEY_NUM0);
      }
      // The soft and select keys -1..-7 map to bits 10..16 by 9 - keyCode: -1 gives bit 10 (up)
      // and -7 gives bit 16 (right soft).
      if (keyCode <= -1 && keyCode >= -7) {
         return 1 << (9 - keyCode);
      }
      try {
         // getGameAction may throw for an unknown code; that and any unmatched action give bit 0.
         int a = instance.getGameAction(keyCode);
         return a == UP ? 1024 : a == DOWN ? 2048 : a == LEFT ? 4096 : a == RIGHT ? 8192 : a == FIRE ? 16384 : 0;
      } catch (Exception e) {
         return 0;
      }
   }

   // Each press reaches one frame of its own, in order, even when presses come faster than frames.
   protected void keyPressed(int keyCode) {
      int bit = keyBit(keyCode);
      // An unmapped key queues a 0, which uses up one frame with no press.
      newKeys.addElement(new Integer(bit));
      downKeys |= bit;
   }

   protected void keyReleased(int keyCode) {
      // A press and release between two frames still reaches a frame through the queue.
      downKeys &= ~keyBit(keyCode);
   }

   // ---- records: "KOL3save" record 1 = GameController's save; "KOL3cfg" record 1 = this canvas's flags

   static void writeRecord(String store, int id, byte[] data) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(store, true);
         // Record ids start at 1 and are handed out in order. Empty records are added until id
         // exists so setRecord can write it.
         while (rs.getNextRecordID() <= id) {
            rs.addRecord(null, 0, 0);
         }
         rs.setRecord(id, data, 0, data.length);
      } catch (Exception e) {
      } finally {
         // When opening fails rs is null; closeRecords swallows that.
         closeRecords(rs);
      }
   }

   static byte[] readRecord(String store, int id) {
      RecordStore rs = null;
      try {
         // The store is not created here; a missing store or record gives null.
         rs = RecordStore.openRecordStore(store, false);
         return rs.getRecord(id);
      } catch (Exception e) {
         return null;
      } finally {
         closeRecords(rs);
      }
   }

   static void closeRecords(RecordStore rs) {
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   static void saveRecord(int recordId, byte[] data) {
      writeRecord("KOL3save", recordId, data);
      // Every save also rewrites KOL3cfg.
      saveConfig();
   }

   static byte[] loadRecord(int recordId) {
      byte[] b = readRecord("KOL3save", recordId);
      // A missing save reads as an empty array, never null.
      return b != null ? b : new byte[0];
   }

   // KOL3cfg: sound off, difficulty, trophy[10], award[3], medal[14], menu unlocks[6], skill unlocks[36].
   static void saveConfig() {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      // 71 bytes in all: [0] sound, [1] difficulty, [2..70] the 69 flags. write keeps only the low
      // 8 bits of each value.
      o.write(soundDisabled ? 1 : 0);
      o.write(GameController.difficultyIndex);
      for (int i = 0; i < 69; i++) {
         o.write(i < 10 ? trophyFlags[i] : i < 13 ? awardFlags[i - 10] : i < 27 ? medalFlags[i - 13]
               : i < 33 ? GameController.menuUnlocks[i - 27] : GameController.skillUnlocks[i - 33]);
      }
      writeRecord("KOL3cfg", 1, o.toByteArray());
   }

   static void loadConfig() {
      byte[] b = readRecord("KOL3cfg", 1);
      // A missing or short record resets the unlocks only; the other flags keep their current
      // values.
      if (b == null || b.length < 71) {
         GameController.resetUnlocks();
         return;
      }
      // Bytes come back signed, so a stored 200 loads as -56.
      soundDisabled = b[0] != 0;
      GameController.difficultyIndex = b[1];
      for (int i = 0; i < 69; i++) {
         if (i < 10) {
            trophyFlags[i] = b[2 + i];
         } else if (i < 13) {
            awardFlags[i - 10] = b[2 + i];
         } else if (i < 27) {
            medalFlags[i - 13] = b[2 + i];
         } else if (i < 33) {
            GameController.menuUnlocks[i - 27] = b[2 + i];
         } else {
            GameController.skillUnlocks[i - 33] = b[2 + i];
         }
      }
   }

   // ---- notices: queued, shown one at a time as the calendar popup

   static void showNotice(int textId) {
      notices.addElement(new Integer(textId));
      // The notice queue itself is not in KOL3cfg, so pending notices last only for this run.
      saveConfig();
   }

   static void postUpdate() {
      // One notice at a time, only on screen 20 and only while popup field 0 is 0.
      if (GameController.screenId == 20 && GameController.popupState[0] == 0 && notices.size() > 0) {
         int[] f = GameController.popupState;
         f[0] = 1;
         f[1] = 0;
         f[2] = 0;
         f[3] = -1;
         f[4] = -1;
         // The same field setup as the training result popup; field 5 carries the text id.
         f[5] = ((Integer) notices.elementAt(0)).intValue();
         notices.removeElementAt(0);
      }
   }

   // ---- sound: /snd/<id>.wav; loops = 100 loops forever (music), else the play count; failures are ignored

   static void playSound(int id, int loops, int b, int c) {
      if (soundDisabled) {
         return;
      }
      try {
         Player p = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
         p.realize();
         p.prefetch();
         // A loop count of -1 makes the player loop until stopped.
         p.setLoopCount(loops == 100 ? -1 : loops);
         if (loops == 100) {
            // The old music and effect stop only after the new player is ready. A failed load
            // leaves the old music playing.
            stopSound();
            music = p;
            musicId = id;
         } else {
            // Only one effect plays at a time; a new one closes the previous.
            if (effect != null) {
               effect.close();
            }
            effect = p;
         }
         p.start();
      } catch (Exception e) {
      }
   }

   static boolean isSoundPlaying(int id) {
      // Only the music player is checked.
      return music != null && musicId == id && music.getState() == Player.STARTED;
   }

   static void stopSound() {
      try {
         if (music != null) {
            music.close();
         }
         if (effect != null) {
            effect.close();
         }
      } catch (Exception e) {
      }
      // Cleared even when close throws.
      music = null;
      effect = null;
      musicId = -1;
   }

   // ---- states 50 (menu), 270 (continue / new career), 110 (difficulty): a title and a list

   static int[] menuItems() {
      if (currentState == 270) {
         return new int[] {8, 9};
      }
      if (currentState == 110) {
         return new int[] {11, 12, 13};
      }
      // Item 4 or 5 shows the current sound setting; both toggle it in choose.
      return new int[] {3, soundDisabled ? 5 : 4, 6};
   }

   static void updateMenu() {
      int[] items = menuItems();
      // Mask 1028 is bit 10 (up) or bit 2 (digit 2), so either key moves the cursor up; 2304 is
      // bit 11 (down) or bit 8 (digit 8).
      if ((keysPressed & 1028) != 0) {
         // Wraps from the first item to the last.
         menuCursor = (menuCursor + items.length - 1) % items.length;
         playSound(0, 1, 100, 100);
      } else if ((keysPressed & 2304) != 0) {
         menuCursor = (menuCursor + 1) % items.length;
         playSound(0, 1, 100, 100);
      } else if ((keysPressed & 32768) != 0 && currentState != 50) {
         setState(currentState == 110 ? 105 : 50);
      } else if ((keysPressed & (16416 | 65536)) != 0) {
         playSound(1, 1, 100, 100);
         choose(items[menuCursor]);
      }
   }

   static void choose(int item) {
      if (item == 3) {
         // With no save, a new game is set up before starting.
         if (!GameController.hasSave) {
            GameController.newGame();
         }
         GameController.startGame(-1);
         GameController.openGame(false);
      } else if (item == 4 || item == 5) {
         soundDisabled = !soundDisabled;
         stopSound();
         saveConfig();
      } else if (item == 6) {
         running = false;
         stopSound();
         CanvasMidlet.instance.destroyApp(true);
      } else if (item == 8) {
         setState(105);
         GameController.startGame(20);
      } else if (item == 9) {
         // The save is replaced by a single zero byte. saveRecord already writes KOL3cfg with the
         // old unlocks, so the saveConfig after resetUnlocks is what stores the reset.
         saveRecord(1, new byte[] {0});
         CharacterData.load();
         GameController.newGame();
         GameController.resetUnlocks();
         saveConfig();
         setState(105);
         GameController.startGame(0);
      } else {
         // Items 11, 12 and 13 give difficulty 0, 1 and 2; any other item also ends up here.
         GameController.difficultyIndex = item - 11;
         saveConfig();
         GameController.openGame(true);
      }
   }

   static void drawMenu() {
      Graphics g = bufferGraphics;
      Sprite[] fonts = {mainFont};
      int[] items = menuItems();
      clearScreen();
      mainFont.setPalette(2);
      drawText(g, fonts, null, currentState == 270 ? 7 : currentState == 110 ? 10 : 1, 0, screenWidth / 2, 70, Graphics.HCENTER);
      for (int i = 0; i < items.length; i++) {
         int y = 140 + 32 * i;
         if (i == menuCursor) {
            g.setColor(0x303030);
            // The highlight reaches 6 px above and below the glyph height.
            g.fillRect(40, y - 6, screenWidth - 80, mainFont.getFrameHeight(0) + 12);
         }
         mainFont.setPalette(i == menuCursor ? 1 : 0);
         drawText(g, fonts, null, items[i], 0, screenWidth / 2, y, Graphics.HCENTER);
      }
      mainFont.setPalette(0);
      // On the main menu the left key stays -1 from clearScreen, so none is drawn.
      setSoftKeys(currentState == 50 ? -1 : 15, 14);
      postDraw();
   }

   // ---- 3D: character models, their clip players, the Graphics3D scene and the camera.
   static Model[] models = new Model[10];
   static Model mainModel;
   static Model secondModel;
   static AnimLoader mainAnimation;
   static AnimLoader secondAnimation;
   static Graphics3D scene;
   static Camera camera;
   static Transform cameraTransform = new Transform();
   static int cameraX;
   static int cameraY;
   static int cameraZ;
   static int cameraPitch;
   static int cameraYaw; // the camera's yaw (4096 per turn)
   static int cameraRoll;
   static int viewportX;
   static int viewportY;
   static int viewportWidth;
   static int viewportHeight;
   static int currentArena;
   static boolean sceneBound;

   // Called once at start, after TextureSlot.initialize: camera, scene, models 0..9, players, textures.
   static void init3D() {
      camera = new Camera();
      // This aspect matches the full 240x320 screen; beginScene replaces it with the viewport's
      // aspect.
      camera.setPerspective(60.0F, 240.0F / 320.0F, 10.0F, 4000.0F);
      scene = Graphics3D.getInstance();
      for (int k = 0; k < models.length; k++) {
         models[k] = new Model();
         models[k].load(k);
      }
      mainModel = models[0];
      // secondModel is models[5]; models 1..4 and 6..9 are only in the models array.
      secondModel = models[5];
      AnimLoader.loadClips();
      mainAnimation = new AnimLoader();
      secondAnimation = new AnimLoader();
      TextureSlot.reset();
   }

   // Ties the player to its model (mainAnimation to mainModel, secondAnimation to secondModel).
   static void bindAnimation(AnimLoader anim, int character) {
      // Any player other than secondAnimation goes to mainModel.
      anim.bind(anim == secondAnimation ? secondModel : mainModel, character);
   }

   // Binds scene to bufferGraphics; the viewport is the current clip rectangle.
   static void beginScene(int mode) {
      Graphics g = bufferGraphics;
      // The viewport is taken from the clip, so callers must set the clip first; battleDraw uses
      // 0, 56, 240, 224.
      viewportX = g.getClipX();
      viewportY = g.getClipY();
      viewportWidth = g.getClipWidth();
      viewportHeight = g.getClipHeight();
      scene.bindTarget(g);
      scene.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);
      // A zero-height clip keeps the previous aspect instead of dividing by zero.
      if (viewportHeight > 0) {
         camera.setPerspective(60.0F, (float) viewportWidth / viewportHeight, 10.0F, 4000.0F);
      }
      sceneBound = true;
   }

   // Camera at game (x, y, z) with pitch and yaw (roll kept only), built as CameraAnimator.updateCameraPose
   // and render do: the root-group transform (translation (-y, x, z), the yaw/pitch quaternion) behind
   // the fixed axis turn.
   static void setCamera(int x, int y, int z, int pitch, int yaw, int roll) {
      cameraX = x;
      cameraY = y;
      cameraZ = z;
      cameraPitch = pitch;
      cameraYaw = yaw;
      cameraRoll = roll;
      TrigMath.setEulerQuaternion(cameraPitch, cameraYaw);
      short[] q = TrigMath.quaternion;
      cameraTransform.setIdentity();
      // Each post call multiplies on the right, so the order matters: axis turn, scale,
      // translation, then the yaw/pitch rotation.
      cameraTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
      cameraTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
      cameraTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
      cameraTransform.postScale(Settings.scale, Settings.scale, Settings.scale);
      // Game (x, y, z) becomes (-y, x, z) in the scene's axes.
      cameraTransform.postTranslate(-cameraY, cameraX, cameraZ);
      // A zero-length axis (no rotation) is skipped because the axis cannot be normalised. 11.37
      // is about 4096 / 360, the factor between 4096-per-turn units and degrees.
      float len = TrigMath.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
      if (len > 0.0F) {
         cameraTransform.postRotate(2 * TrigMath.acos(q[3] >> 3) / 11.37F, q[0] / len, q[1] / len, q[2] / len);
      }
      scene.setCamera(camera, cameraTransform);
   }

   static void endScene() {
      scene.releaseTarget();
      sceneBound = false;
   }

   // ---- battle (state 80) and training games (states 220/210/230) ----
   // Set by GameController before setState(80) / setState(220|210|230).
   static int battleMode;
   static int battleArena;
   static int opponentId;
   static boolean eventBattle;
   static int battleDifficulty;
   static int trainingText;

   // Fight rules (CharacterData columns 16 stamina, 17 power, 18 speed; times in ms).
   static final int BATTLE_TIME = 60000;
   static final int ARENA_COUNT = 3;            // entries of the /arena archive

   // Hit points: the stamina value itself (800..1600).
   // Damage: power (100..150); a strong punch doubles it; a block halves it.
   static int battleDamage(int power, boolean strong, boolean blocked) {
      int d = strong ? power * 2 : power;
      // Integer halving: 150 becomes 300 strong, 150 when blocked; 125 blocked becomes 62.
      return blocked ? d / 2 : d;
   }

   // Time before the player may act again: 40000 / speed (speed 80..200 gives 500..200 ms);
   // a strong punch takes twice as long plus 150 ms.
   static int battleRecovery(int speed, boolean strong) {
      // Speed 100 gives 400 ms; a strong punch gives 950 ms.
      int r = 40000 / speed;
      return strong ? r * 2 + 150 : r;
   }

   // The opponent attacks every 150000 / speed ms at difficulty 0, 120000 / speed at 1, 90000 / speed at 2.
   static int opponentDelay(int speed, int difficulty) {
      // Speed 100 at difficulty 0 gives 1500 ms; at difficulty 2 it gives 900 ms.
      return 30000 * (5 - difficulty) / speed;
   }

   // 1 = the player wins, -1 = the player loses, 0 = the fight goes on.
   // KO at 0 hit points; at the time limit the larger share of hit points left wins (a tie loses).
   static int battleDecide(int hp0, int max0, int hp1, int max1, int timeLeft) {
      // The opponent's KO is checked first, so a double KO in one frame is a win.
      if (hp1 <= 0) {
         return 1;
      }
      if (hp0 <= 0) {
         return -1;
      }
      if (timeLeft > 0) {
         return 0;
      }
      // Shares are compared by cross-multiplying. 400/800 against 700/1600: 640000 > 560000, a
      // win.
      return hp0 * max1 > hp1 * max0 ? 1 : -1;
   }

   static CameraAnimator battleCamera;
   static Scene3D battleScene;
   static int[] battleHp = new int[2];
   static int[] battleMaxHp = new int[2];
   static int[] battleWait = new int[2];        // ms until each side may act again
   static int battlePhase;                      // 0 intro, 1 fight, 2 result
   static int battleClock;                      // ms spent in the current phase
   static int battleTimeLeft;
   static int battleResult;                     // 1 won, -1 lost
   static int battleResultText;                 // 403 KO or 404 time up
   static int battleOpponentHits;
   static boolean battleBlocking;
   static boolean battleEnded;

   static int pickArena() {
      return TrigMath.randomInRange(0, ARENA_COUNT);
   }

   static boolean isTrainingAvailable() {
      return battleMode == 3;
   }

   static void afterBattle() {
      setState(105);
      GameController.setScreen(80);
   }

   static void battleEnter() {
      currentArena = battleArena;
      battleScene = new Scene3D();
      // An out-of-range arena loads entry 0, while currentArena keeps the raw value.
      int arena = battleArena >= 0 && battleArena < ARENA_COUNT ? battleArena : 0;
      loadArchive("/arena");
      // The scene is loaded before freeCache drops the archive bytes.
      battleScene.loadFromBytes(resourceData, getEntryOffset(arena), getEntrySize(arena));
      freeCache();
      // Cameras load once and are reused by later battles.
      if (battleCamera == null) {
         battleCamera = new CameraAnimator();
         battleCamera.loadCameras();
      }
      battleCamera.setAnimation(0, 0, 0, 0, 0, 0);
      GameController.setModel(0, 0);
      GameController.setModel(1, opponentId);
      // The x offsets -60 and 60 match the shadow offsets in battleDraw.
      mainModel.setTransform(-60, 0, 0, 0, 0, 0);
      secondModel.setTransform(60, 0, 0, 2048, 0, 0);
      battleMaxHp[0] = CharacterData.characters[0][16];
      battleMaxHp[1] = CharacterData.characters[opponentId][16];
      for (int i = 0; i < 2; i++) {
         battleHp[i] = battleMaxHp[i];
      }
      battleWait[0] = 0;
      // The player may act at once; the opponent waits a full delay first.
      battleWait[1] = opponentDelay(CharacterData.characters[opponentId][18], battleDifficulty);
      battlePhase = 0;
      battleClock = 0;
      battleTimeLeft = BATTLE_TIME;
      battleOpponentHits = 0;
      battleBlocking = false;
      battleEnded = false;
   }

   static void battleUpdate() {
      if (battleEnded) {
         return;
      }
      int dt = frameDelta;
      battleClock += dt;
      battleCamera.update();
      battleCamera.advance();
      battleScene.update();
      mainModel.advance();
      secondModel.advance();
      if (battlePhase == 0) {
         // The intro ends after 1.5 s, or after 300 ms with fire or 5.
         if (battleClock >= 1500 || battleClock >= 300 && (keysPressed & 16416) != 0) {
            battlePhase = 1;
            battleClock = 0;
         }
         return;
      }
      if (battlePhase == 2) {
         // The result holds 2 s, or ends after 500 ms with fire, 5 or the right soft key.
         if (battleClock >= 2000 || battleClock >= 500 && (keysPressed & (16416 | 65536)) != 0) {
            battleEnded = true;
            if (battleScene.nodes != null) {
               battleScene.release();
            }
            int[] row = new int[5];
            row[4] = CharacterData.characters[opponentId][17];
            // A boss fight is an event battle against the last entry of targetIds.
            boolean boss = eventBattle && GameController.opponentIndex >= GameController.targetIds.length - 1;
            GameController.endBattle(new int[][] {row}, boss, battleResult > 0);
         }
         return;
      }
      // Timers run only in the fight phase. Waits may go below zero; acting is allowed at 0 or
      // less.
      battleTimeLeft -= dt;
      battleWait[0] -= dt;
      battleWait[1] -= dt;
      int[] me = CharacterData.characters[0];
      int[] him = CharacterData.characters[opponentId];
      // Holding down or 8 blocks and stops the player's own attacks.
      battleBlocking = (keysHeld & 2304) != 0;
      if (!battleBlocking && battleWait[0] <= 0) {
         // Up or 2 is a strong punch, fire or 5 a normal one; strong wins if both are pressed.
         boolean strong = (keysPressed & 1028) != 0;
         if (strong || (keysPressed & 16416) != 0) {
            battleHp[1] -= battleDamage(me[17], strong, false);
            battleWait[0] = battleRecovery(me[18], strong);
         }
      }
      // An opponent knocked out this frame does not strike back.
      if (battleHp[1] > 0 && battleWait[1] <= 0) {
         battleOpponentHits++;
         // Every third opponent attack is strong.
         boolean strong = battleOpponentHits % 3 == 0;
         battleHp[0] -= battleDamage(him[17], strong, battleBlocking);
         battleWait[1] = opponentDelay(him[18], battleDifficulty);
      }
      int r = battleDecide(battleHp[0], battleMaxHp[0], battleHp[1], battleMaxHp[1], battleTimeLeft);
      if (r != 0) {
         battleResult = r;
         // 403 if a side reached 0 hit points, else 404 for time up.
         battleResultText = battleHp[0] <= 0 || battleHp[1] <= 0 ? 403 : 404;
         battlePhase = 2;
         battleClock = 0;
      }
   }

   static void battleDraw() {
      Graphics g = bufferGraphics;
      Sprite[] fonts = GameController.fonts;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x203048);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // 3D: arena, ground shadows, fighters (intro camera from CameraAnimator)
      g.setClip(0, 56, screenWidth, 224);
      beginScene(0);
      battleCamera.render(scene);
      if (battleScene.nodes != null) {
         battleScene.renderNodes(scene, -1, -1);
      }
      // ground shadows: each fighter's meshes flattened (before prepare places the parts again)
      for (int i = 0; i < mainModel.parts.length; i++) {
         mainModel.parts[i].renderShadow(scene, -60, 0, 0, 0x80000000);
      }
      for (int i = 0; i < secondModel.parts.length; i++) {
         secondModel.parts[i].renderShadow(scene, 60, 0, 0, 0x80000000);
      }
      mainModel.prepare(scene, 0);
      mainModel.render(scene, false);
      secondModel.prepare(scene, 0);
      secondModel.render(scene, false);
      endScene();
      if (battleScene.nodes != null) {
         battleScene.drawSprites(g, 0, 0, battleClock);
      }
      resetClip(g);
      // HUD: names, hit-point bars, time
      mainFont.setPalette(0);
      smallFont.setPalette(0);
      currentFont = 1;
      byte[] name = CharacterData.names[0];
      drawTextBlock(g, fonts, -1, null, name, 0, name.length, 10, 4, 100, 14, 0, Graphics.LEFT | Graphics.TOP);
      name = CharacterData.names[opponentId];
      drawTextBlock(g, fonts, -1, null, name, 0, name.length, 130, 4, 100, 14, 0, Graphics.RIGHT | Graphics.TOP);
      for (int i = 0; i < 2; i++) {
         int x = i == 0 ? 10 : 130;
         battleSprite.drawFrame(g, 0, x, 20, 0);
         // The bar is 100 px wide: 600 of 1200 hit points shows 50 px of frame 1 through the clip.
         int fill = battleHp[i] > 0 ? 100 * battleHp[i] / battleMaxHp[i] : 0;
         g.setClip(x, 20, fill, 8);
         battleSprite.drawFrame(g, 1, x, 20, 0);
         resetClip(g);
      }
      battleSprite.drawFrame(g, 2, 100, 32, 0);
      // Rounds up: 59001 ms shows 60, and 1 ms shows 1.
      int seconds = battleTimeLeft > 0 ? (battleTimeLeft + 999) / 1000 : 0;
      drawText(g, fonts, null, "" + seconds, 0, 120, 34, Graphics.HCENTER);
      if (battlePhase == 0) {
         drawText(g, fonts, null, 400, 0, 120, 120, Graphics.HCENTER);
      } else if (battlePhase == 2) {
         mainFont.setPalette(battleResult > 0 ? 1 : 2);
         drawText(g, fonts, null, battleResultText, 0, 120, 110, Graphics.HCENTER);
         drawText(g, fonts, null, battleResult > 0 ? 401 : 402, 0, 120, 130, Graphics.HCENTER);
         mainFont.setPalette(0);
      }
      drawText(g, fonts, null, 405, 1, 120, 290, Graphics.HCENTER);
      drawText(g, fonts, null, 406, 1, 120, 304, Graphics.HCENTER);
   }

   // ---- training games: a timed run of prompted keys ----
   static final int TRAINING_PROMPTS = 20;
   static final int[] TRAINING_TOP = { 100, 575, 60 };     // top score band of types 0, 1, 2
   /**
    * Each mask pairs a direction bit with its keypad digit: 4112 is left or 4, and 8256 is right
    * or 6.
    */
   static final int[] TRAINING_KEYS = { 1028, 2304, 4112, 8256, 16416 };  // up, down, left, right, fire

   // Score of a run: the share of right keys scaled to the type's top band (idle 0, perfect = top band).
   static int trainingScore(int type, int hits, int prompts) {
      // Type 1 with 15 of 20 right gives 15 * 575 / 20 = 431.
      return hits * TRAINING_TOP[type] / prompts;
   }

   // Time allowed per prompt: 1500 ms, 300 ms less per difficulty step.
   static int trainingTime(int difficulty) {
      // Difficulty 2 gives 900 ms.
      return 1500 - 300 * difficulty;
   }

   // Popup text for a score: 420 top band, 421 middle, 422 lowest band, 423 no gain.
   static int trainingResultText(int type, int score) {
      int top = TRAINING_TOP[type];
      int mid = type == 0 ? 75 : type == 1 ? 425 : 40;
      int low = type == 0 ? 50 : type == 1 ? 260 : 20;
      // With type 1, a score of 431 gives 421, since 425 <= 431 < 575.
      return score >= top ? 420 : score >= mid ? 421 : score >= low ? 422 : 423;
   }

   static int trainingType;
   static int trainingPrompt;                   // index into TRAINING_KEYS, -1 during the lead-in
   static int trainingCount;                    // prompts shown
   static int trainingHits;
   static int trainingClock;                    // ms left for the current prompt (lead-in: ms left)
   static int trainingLast;                     // 1 right, -1 wrong or late, 0 none yet

   static void trainingEnter(int type) {
      trainingType = type;
      trainingPrompt = -1;
      trainingCount = 0;
      trainingHits = 0;
      trainingClock = 1500;
      trainingLast = 0;
   }

   static void trainingUpdate() {
      trainingClock -= frameDelta;
      if (trainingPrompt < 0) {
         if (trainingClock <= 0) {
            trainingNext();
         }
         return;
      }
      // Only the five prompt masks count; other keys are ignored.
      int keys = keysPressed & (1028 | 2304 | 4112 | 8256 | 16416);
      if (keys != 0 || trainingClock <= 0) {
         // The press is right only if it hits the prompt's mask and nothing outside it, so either
         // key of the pair counts. A timeout with no key is judged wrong.
         boolean right = (keys & TRAINING_KEYS[trainingPrompt]) != 0 && (keys & ~TRAINING_KEYS[trainingPrompt]) == 0;
         if (right) {
            trainingHits++;
         }
         trainingLast = right ? 1 : -1;
         // trainingCount grows in trainingNext, so the run ends after the 20th prompt is judged.
         if (trainingCount >= TRAINING_PROMPTS) {
            int score = trainingScore(trainingType, trainingHits, TRAINING_PROMPTS);
            GameController.applyTraining(trainingType, score, false);
            int[] popup = GameController.popupState;
            popup[0] = 1;
            popup[1] = 0;
            popup[2] = 0;
            popup[3] = -1;
            popup[4] = -1;
            popup[5] = trainingResultText(trainingType, score);
            setState(105);
            return;
         }
         trainingNext();
      }
   }

   static void trainingNext() {
      trainingPrompt = TrigMath.randomInRange(0, TRAINING_KEYS.length);
      trainingCount++;
      trainingClock = trainingTime(battleDifficulty);
   }

   static void trainingDraw() {
      Graphics g = bufferGraphics;
      Sprite[] fonts = GameController.fonts;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x203048);
      g.fillRect(0, 0, screenWidth, screenHeight);
      mainFont.setPalette(0);
      smallFont.setPalette(0);
      currentFont = 0;
      byte[] text = getText(trainingText);
      drawTextBlock(g, fonts, -1, null, text, 0, text.length, 10, 10, screenWidth - 20, 90, 0, Graphics.HCENTER | Graphics.TOP);
      if (trainingPrompt < 0) {
         drawText(g, fonts, null, 407, 0, 120, 150, Graphics.HCENTER);
      } else {
         g.setColor(trainingLast > 0 ? 0x40a040 : trainingLast < 0 ? 0xa04040 : 0x405070);
         g.fillRect(60, 130, 120, 50);
         drawText(g, fonts, null, 410 + trainingPrompt, 0, 120, 148, Graphics.HCENTER);
         g.setColor(0xe0e040);
         if (trainingClock > 0) {
            // The bar starts at 120 px and shrinks with the same trainingTime as the prompt.
            g.fillRect(60, 190, 120 * trainingClock / trainingTime(battleDifficulty), 6);
         }
      }
      // These fill the %0..%2 slots that text 408 is formatted with.
      setDigit(0, trainingHits);
      setDigit(1, trainingCount);
      setDigit(2, TRAINING_PROMPTS);
      drawText(g, fonts, null, 408, 1, 120, 230, Graphics.HCENTER);
   }
}
