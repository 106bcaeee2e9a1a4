// Clip player behind GameCanvas.mainAnimation / secondAnimation: poses the parts of its Model.
// A clip is one short array (archive /mdl, entry 10 + clip, read with readShortArray):
//   parts P, keys K, repeat R (1 = the clip loops, as an M3G KeyframeSequence in LOOP mode), then K keys of: time (in Config.frameStep units, rising from 0),
//   then per part tx, ty, tz (game units: x, depth y, height z) and qx, qy, qz, qw (x32768, game axes).
final class AnimLoader {
   static final int CLIPS = 2;
   static boolean enlarged;
   static short[][] clips;
   Model model;
   int character;
   short[] clip;
   int time;
   int step;
   boolean loop;
   boolean playing;
   short[] translation;
   short[] rotation;

   static void loadClips() {
      GameCanvas.loadArchive("/mdl");
      clips = new short[CLIPS][];
      for (int c = 0; c < CLIPS; c++) {
         GameCanvas.setInputData(GameCanvas.getEntryBytes(10 + c));
         clips[c] = GameCanvas.readShortArray();
         GameCanvas.clearInputData();
      }
      GameCanvas.freeCache();
   }

   // Ties the player to the model (taking the clip the model chose) and to the character.
   void bind(Model m, int character) {
      if (this.model != null && this.model.animation == this) {
         this.model.animation = null;
      }
      this.model = m;
      this.character = character;
      m.animation = this;
      setClip(clips[m.clip]);
   }

   void setClip(short[] data) {
      this.clip = data;
      this.translation = new short[data[0] * 3];
      this.rotation = new short[data[0] * 4];
      this.playing = false;
      this.time = 0;
      pose();
   }

   void start(boolean loop, int step) {
      this.loop = loop || this.clip[2] != 0;
      this.step = step;
      this.time = 0;
      this.playing = true;
      pose();
   }

   // One update: moves the time on by the step; wraps when looping, else stops on the last key.
   void update() {
      if (!this.playing) {
         return;
      }
      int end = keyTime(this.clip[1] - 1);
      this.time += this.step;
      if (this.time >= end) {
         if (this.loop && end > 0) {
            this.time %= end;
         } else {
            this.time = end;
            this.playing = false;
         }
      }
      pose();
   }

   private int keyTime(int k) {
      return this.clip[3 + k * (1 + this.clip[0] * 7)];
   }

   // Interpolates every part between the keys around the current time.
   private void pose() {
      int parts = this.clip[0];
      int keys = this.clip[1];
      int k = 0;
      while (k < keys - 1 && keyTime(k + 1) <= this.time) {
         k++;
      }
      int next = k < keys - 1 ? k + 1 : k;
      int t = this.time - keyTime(k);
      int span = keyTime(next) - keyTime(k);
      if (span <= 0) {
         t = 0;
         span = 1;
      }
      int from = 4 + k * (1 + parts * 7);
      int to = 4 + next * (1 + parts * 7);
      for (int p = 0; p < parts; p++) {
         TrigMath.lerp(this.clip, from + p * 7, this.clip, to + p * 7, t, span);
         System.arraycopy(TrigMath.lerpBuffer, 0, this.translation, p * 3, 3);
         TrigMath.slerp(this.clip, from + p * 7 + 3, this.clip, to + p * 7 + 3, t, span);
         System.arraycopy(TrigMath.quaternion, 0, this.rotation, p * 4, 4);
      }
   }
}
