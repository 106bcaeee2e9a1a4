import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

import org.junit.Test;

// AnimLoader keys, the poses behind Model transforms and the battle camera.
public class ThreeDTest {
   // one part; key 0 at rest, key 10 moved (100, 0, -50) and turned 90 degrees about the up axis
   static final short[] CLIP = {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 32767, 10, 100, 0, -50, 0, 0, 23170, 23170};

   @Test
   public void clipInterpolatesThenStopsOrLoops() {
      AnimLoader a = new AnimLoader();
      // Clip 0 is filler. bind must take clip 1, the one chosen by setAnimation(1).
      AnimLoader.clips = new short[][] {{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 32767}, CLIP};
      Model m = new Model();
      m.setAnimation(1);
      a.bind(m, 0);
      assertSame(CLIP, a.clip);
      assertSame(a, m.animation);

      // A step of 5 reaches time 5, half way to key 10. That gives translation (50, -25) and a 45
      // degree turn: sin 22.5 and cos 22.5 of 32767 are about 12540 and 30274.
      a.start(false, 5);
      a.update();
      assertEquals(50, a.translation[0]);
      assertEquals(-25, a.translation[2]);
      assertEquals(12540, a.rotation[2], 40);   // half way: 45 degrees
      assertEquals(30274, a.rotation[3], 40);
      // Time stops at the last key, 10, and holds its pose.
      a.update();
      a.update();
      assertEquals(10, a.time);
      assertFalse(a.playing);
      assertEquals(100, a.translation[0]);
      assertEquals(23170, a.rotation[2]);

      // Looping with a step of 4 goes 4, 8, 12, and 12 wraps to 2. Translation is then 100 * 2 /
      // 10 = 20.
      a.start(true, 4);
      a.update();
      a.update();
      a.update();
      assertTrue(a.playing);
      assertEquals(2, a.time);
      assertEquals(20, a.translation[0], 1);

      // a clip whose repeat flag is set (the idle) loops even when started with loop false
      short[] idle = (short[]) CLIP.clone();
      // Index 2 is the clip's repeat flag.
      idle[2] = 1;
      a.setClip(idle);
      a.start(false, 4);
      a.update();
      a.update();
      a.update();
      assertTrue(a.playing);
      assertEquals(2, a.time);
   }

   @Test
   public void posesBuildTheTransforms() {
      Model m = new Model();
      m.setTransform(10, 20, 30, 1024, 512, 256);
      // a part follows the model, then its animated translation and rotation (game axes to M3G)
      AnimLoader a = new AnimLoader();
      a.setClip(CLIP);
      // One step of 10 lands on the final key.
      a.start(false, 10);
      a.update();
      m.animation = a;
      m.parts = new Model3D[] {new Model3D()};
      m.prepare(null, 0);
      // Game (100, 0, -50) becomes M3G (100, -50, 0).
      Transform t = new Transform(m.transform);
      t.postTranslate(100, -50, 0);
      t.postRotate(90, 0, 1, 0);
      assertMatrix(t, m.parts[0].transform);
   }

   @Test
   public void battleCameraFollowsItsAnimatedCamera() {
      CameraAnimator c = new CameraAnimator();
      c.cameras[0] = new Camera();
      c.cameras[0].setOrientation(30, 0, 0, 1);
      c.cameras[0].setTranslation(1, 2, 3);
      c.play(0);
      c.update();
      // 30 / 360 * 4096 is about 341, on top of one full turn of 4096.
      assertEquals(4096 + 341, GameCanvas.cameraPitch, 4); // 30 degrees turned, 4096 to the full turn
      // its position, not turned by the animator's zero angle (game axes from M3G's)
      assertArrayEquals(new int[] {100, -300, 200}, new int[] {GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraZ});
   }

   @Test
   public void aReleasedTextureSlotIsNotRebuilt() throws Exception {
      SpriteTest.device();
      TextureSlot.initialize();
      TextureSlot.create(199, false, 241, 241, 0).release();
      TextureSlot.reset();
      // A slot released before reset is not counted again.
      assertEquals(0, TextureSlot.instanceCount);
   }

   static void assertMatrix(Transform expected, Transform actual) {
      float[] e = new float[16];
      float[] a = new float[16];
      expected.get(e);
      actual.get(a);
      for (int i = 0; i < 16; i++) {
         assertEquals("element " + i, e[i], a[i], 0.01F);
      }
   }
}
