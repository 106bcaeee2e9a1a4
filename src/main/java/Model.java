import javax.microedition.m3g.Graphics3D;

// A character: Model3D parts (mesh entries of /mdl) placed by setTransform, posed by its AnimLoader.
final class Model extends Renderable3D {
   Model3D[] parts = new Model3D[0];
   int clip;
   AnimLoader animation;

   Model() {
      // Kind 1 in Renderable3D's numbering.
      super(1);
   }

   // One part, the mesh of archive /mdl entry `entry` (its texture slot comes with the mesh).
   void load(int entry) {
      // Replaces any earlier parts, so the model then has exactly one.
      this.parts = new Model3D[1];
      this.parts[0] = new Model3D();
      this.parts[0].loadFromResource("/mdl", entry, null);
   }

   // 0 idle, 1 training result; the clip is taken by the next GameCanvas.bindAnimation.
   void setAnimation(int clip) {
      this.clip = clip;
   }

   void setTransform(int x, int y, int z, int yaw, int pitch, int roll) {
      setPose(x, y, z, yaw, pitch, roll);
   }

   void advance() {
      if (this.animation != null) {
         this.animation.update();
      }
   }

   // Places every part: the model's transform, then the part's translation and rotation from the
   // bound AnimLoader's current pose. The callers always pass mode 0; no other mode exists.
   void prepare(Graphics3D g3d, int mode) {
      AnimLoader a = this.animation;
      for (int i = 0; i < this.parts.length; i++) {
         Model3D part = this.parts[i];
         part.transform.set(this.transform);
         // The pose holds three translation shorts and four rotation shorts per part. A part past
         // its end keeps only the model's transform.
         if (a == null || i * 3 >= a.translation.length) {
            continue;
         }
         short[] t = a.translation;
         // Game axes to M3G as in setPose: (x, y, z) becomes (x, z, -y), each times
         // Settings.scale.
         part.transform.postTranslate(t[i * 3] * Settings.scale, t[i * 3 + 2] * Settings.scale, -t[i * 3 + 1] * Settings.scale);
         short[] q = a.rotation;
         float len = (float) Math.sqrt(q[i * 4] * q[i * 4] + q[i * 4 + 1] * q[i * 4 + 1] + q[i * 4 + 2] * q[i * 4 + 2]);
         // A zero vector part has no axis, and dividing by len would give NaN, so that part stays
         // unrotated.
         if (len > 0.0F) {
            // axis-angle as CameraAnimator.update takes it from a quaternion; game axes to M3G (x, z, -y)
            int angle = 2 * TrigMath.acos(q[i * 4 + 3] >> 3);
            // Angles run 4096 per turn, so dividing by 11.37 gives degrees: 1024 makes about 90.
            part.transform.postRotate(angle / 11.37F, q[i * 4] / len, q[i * 4 + 2] / len, -q[i * 4 + 1] / len);
         }
      }
   }

   // Draws the parts; with updatePose the model's own pose and the parts are placed again first.
   void render(Graphics3D g3d, boolean updatePose) {
      if (!this.visible) {
         return;
      }
      if (updatePose) {
         // Rebuilt from the stored fields first, because prepare copies this.transform into every
         // part.
         setPose(this.posX, this.posY, this.posZ, this.yaw, this.pitch, this.roll);
         prepare(g3d, 0);
      }
      // Without updatePose the parts keep the placement of the last prepare.
      for (int i = 0; i < this.parts.length; i++) {
         this.parts[i].renderWithUpdate(g3d, false);
      }
   }
}
