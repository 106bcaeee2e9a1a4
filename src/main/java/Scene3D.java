/*
 * Holds a scene loaded from M3G data as a flat list of Mesh and Group nodes. Each node has a
 * precomputed transform that converts the file's axes and scale to game space, plus its position
 * in game units. Groups whose user ID is 100 or more are not drawn in 3D; drawSprites draws
 * GameCanvas.sceneSprites at their projected positions instead. renderNodes draws the other nodes
 * and re-animates those with tracks using the clock that update() advances. Both draw methods read
 * arrays filled by loadFromBytes, so loading must succeed first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Scene3D extends Renderable3D {
   Node[] nodes;
   Image2D[] images;
   Transform[] transforms;
   int[] spriteIndex;
   int[] positions;
   int[] userIds;
   long animTime;
   int animSpeed = 100;

   Scene3D() {
      super(2);
   }

   /**
    * Any exception ends loading silently, leaving whichever arrays were already assigned.
    */
   public final void loadFromBytes( byte[] data,  int offset,  int length) {
      try {
         Object3D[] objects = ModelLoader.load(data, offset, length);

         int nodeCount = 0;

         this.images = new Image2D[objects.length];

         // The first pass keeps only Mesh objects and Groups that are not World, and counts them
         // so the node arrays can be sized exactly. Image2D objects are kept at their original
         // index so that release() can return them.
         for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null || (!(objects[i] instanceof Mesh) && !(objects[i] instanceof Group)) || (objects[i] instanceof World)) {
               if (objects[i] instanceof Image2D) {
                  this.images[i] = (Image2D)objects[i];
               }
               // In arena 3, every compositing mode in the file gets depth testing and depth
               // writing enabled.
               if (GameCanvas.currentArena == 3 && objects[i] instanceof CompositingMode) {
                  CompositingMode mode = (CompositingMode)objects[i];
                  mode.setDepthWriteEnable(true);
                  mode.setDepthTestEnable(true);
               }

               objects[i] = null;
            } else {
               nodeCount++;
            }
         }

         this.nodes = new Node[nodeCount];
         this.transforms = new Transform[nodeCount];
         this.positions = new int[nodeCount * 3];
         this.spriteIndex = new int[nodeCount];
         this.userIds = new int[nodeCount];

         int index = 0;
         float[] translation = new float[3];

         for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
               int userId = objects[i].getUserID();

               this.userIds[index] = userId;

               // groups with user id >= 100 are drawn as sprites
               this.spriteIndex[index] = -1;
               if (objects[i] instanceof Mesh) {
                  this.nodes[index] = (Mesh)objects[i];
               } else if (!(objects[i] instanceof World)) {
                  this.nodes[index] = (Group)objects[i];
                  if (userId >= 100) {
                     this.spriteIndex[index] = userId - 100;
                  }
               }

               this.nodes[index].getTranslation(translation);
               // Multiplying by 100 and dividing by Settings.scale undoes the 100*scale factor of
               // the transform. For example, with scale 2 a translation of 3.0 gives 150 game
               // units.
               this.positions[index * 3 + 0] = (int)(translation[0] * 100.0F / Settings.scale);
               this.positions[index * 3 + 1] = (int)(translation[1] * 100.0F / Settings.scale);
               this.positions[index * 3 + 2] = (int)(translation[2] * 100.0F / Settings.scale);
               this.transforms[index] = new Transform();

               // The node's own composite transform is multiplied last, so it acts on vertices
               // first, followed by the uniform scale and the rotations.
               this.nodes[index].getCompositeTransform(TrigMath.scratchTransformA);
               // Together the three rotations map (x, y, z) to (x, z, -y), the same axis swap
               // Model3D applies to its vertices.
               this.transforms[index].postRotate(180.0F, 0.0F, 0.0F, 1.0F);
               this.transforms[index].postRotate(90.0F, 1.0F, 0.0F, 0.0F);
               this.transforms[index].postRotate(180.0F, 0.0F, 0.0F, 1.0F);
               this.transforms[index].postScale(100.0F * Settings.scale, 100.0F * Settings.scale, 100.0F * Settings.scale);
               this.transforms[index].postMultiply(TrigMath.scratchTransformA);
               index++;
            }
         }

         // Clears the loader's result array so it holds no further references to the objects.
         if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
               objects[i] = null;
            }
         }
         this.setPose(0, 0, 0, 0, 0, 0);
         this.animTime = 0;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Drops node references and, when Settings.pooledImages is set, returns each image to the
    * shared pool; the transforms and position arrays are kept.
    */
   public final void release() {
      if (this.nodes != null) {
         for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i] = null;
         }

         this.nodes = null;
      }

      for (int i = 0; this.images != null && i < this.images.length; i++) {
         if (this.images[i] != null) {
            if (Settings.pooledImages) {
               TextureSlot.releaseShared(this.images[i]);
            }

            this.images[i] = null;
         }
         this.images[i] = null;
      }
   }

   public final void update() {
      // Advances the clock by the frame delta scaled by animSpeed as a percentage. For example, a
      // delta of 50 adds 50 at speed 100 and 100 at speed 200.
      this.animTime += GameCanvas.frameDelta * this.animSpeed / 100;
   }

   /**
    * A negative userId selects every non-sprite node; otherwise only nodes with that user ID are
    * drawn. Nodes whose user ID equals excludedId are skipped.
    */
   public final void renderNodes( Graphics3D g3d,  int userId,  int excludedId) {
      for (int i = 0; i < this.nodes.length; i++) {
         if (this.spriteIndex[i] >= 0) {
            continue;
         }
         if (this.userIds[i] != userId && userId >= 0) {
            continue;
         }
         if (this.userIds[i] != excludedId) {
            // Compares the node's direction from the origin with the camera yaw; nodes that differ
            // by 2048 or more angle units are not drawn.
            int angle = TrigMath.atan2(this.positions[i * 3 + 0], this.positions[i * 3 + 1]);
            int diff = TrigMath.angleDifference(angle, GameCanvas.cameraYaw);

            // Animated nodes rebuild their transform from the freshly animated composite, using
            // the same rotations and scale as at load time.
            if (this.nodes[i].getAnimationTrackCount() > 0) {
               this.nodes[i].animate((int)this.animTime);

               this.nodes[i].getCompositeTransform(TrigMath.scratchTransformA);
               this.transforms[i].setIdentity();
               this.transforms[i].postRotate(180.0F, 0.0F, 0.0F, 1.0F);
               this.transforms[i].postRotate(90.0F, 1.0F, 0.0F, 0.0F);
               this.transforms[i].postRotate(180.0F, 0.0F, 0.0F, 1.0F);
               this.transforms[i].postScale(100.0F * Settings.scale, 100.0F * Settings.scale, 100.0F * Settings.scale);
               this.transforms[i].postMultiply(TrigMath.scratchTransformA);
            }

            if ((diff < 0 ? -diff : diff) < 2048) {
               g3d.render(this.nodes[i], this.transforms[i]);
            }
         }
      }
   }

   /**
    * Clips to the viewport, then for each sprite node projects its position, raised by
    * heightOffset, and draws the frame that time selects. The clip is reset at the end.
    */
   public final void drawSprites( Graphics g,  int heightOffset,  int animation,  int time) {
      g.setClip(GameCanvas.viewportX, GameCanvas.viewportY, GameCanvas.viewportWidth, GameCanvas.viewportHeight);
      for (int i = 0; i < this.nodes.length; i++) {
         if (this.spriteIndex[i] < 0) {
            continue;
         }
         int x = this.positions[i * 3 + 0];
         int y = this.positions[i * 3 + 1];
         int z = this.positions[i * 3 + 2] + heightOffset;
         int angle = TrigMath.atan2(x, y);
         int diff = TrigMath.angleDifference(angle, GameCanvas.cameraYaw);

         boolean visible = (diff < 0 ? -diff : diff) < 2048;

         if (visible) {
            // projectToScreen leaves its result in TrigMath.screenX and TrigMath.screenY, which
            // are read below.
            visible = TrigMath.projectToScreen(x, y, z);
         }

         if (visible) {
            x = TrigMath.screenX;
            y = TrigMath.screenY;
            // The frame advances once every 8 time units and wraps at the animation length. For
            // example, time 100 gives 12, which with length 5 becomes frame 2.
            int frame = (time >> 3) % GameCanvas.sceneSprites[this.spriteIndex[i]].getAnimLength(animation);
            GameCanvas.sceneSprites[this.spriteIndex[i]].drawAnimFrame(g, animation, frame, x, y, 0);
         }
      }

      GameCanvas.resetClip(g);
   }
}
