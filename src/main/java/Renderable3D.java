import javax.microedition.m3g.Transform;

// Base of the things drawn in 3D: Model3D (kind 0), Model (kind 1) and Scene3D (kind 2).
public class Renderable3D {
   int kind;
   Transform transform = new Transform();
   boolean visible = true;
   int posY;
   int posX;
   int posZ;
   int pitch;
   int yaw;
   int roll;

   Renderable3D(int kind) {
      this.kind = kind;
   }

   // Game position (x, depth y, height z) and angles (4096 per turn); rebuilds transform as
   // Model3D.renderShadow does: M3G (x, z, -y), yaw about Y (less 90 degrees), pitch about X, roll about Z.
   void setPose(int x, int y, int z, int yaw, int pitch, int roll) {
      this.posX = x;
      this.posY = y;
      this.posZ = z;
      this.yaw = yaw;
      this.pitch = pitch;
      this.roll = roll;
      this.transform.setIdentity();
      // For example, x 1, y 2, z 3 translate by (1, 3, -2) times Settings.scale.
      this.transform.postTranslate(x * Settings.scale, z * Settings.scale, -y * Settings.scale);
      // 4096 units over 360 degrees is about 11.37 per degree; yaw 0 turns -90 degrees, yaw 1024
      // turns 0.
      this.transform.postRotate(yaw / 11.37F - 90.0F, 0.0F, 1.0F, 0.0F);
      // A zero angle skips its rotation, which gives the same transform as rotating by 0.
      if (pitch != 0) {
         this.transform.postRotate(pitch / 11.37F, 1.0F, 0.0F, 0.0F);
      }
      if (roll != 0) {
         this.transform.postRotate(roll / 11.37F, 0.0F, 0.0F, 1.0F);
      }
   }

   /**
    * Only hides the object: pose and transform are kept, and Model.render returns early while
    * visible is false.
    */
   public void release() {
      this.visible = false;
   }
}
