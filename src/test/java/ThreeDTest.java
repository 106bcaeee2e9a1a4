import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

import org.junit.Test;

// AnimLoader keys, the poses behind Model transforms, and a texture made from a sprite frame.
public class ThreeDTest {
   // one part; key 0 at rest, key 10 moved (100, 0, -50) and turned 90 degrees about the up axis
   static final short[] CLIP = {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 32767, 10, 100, 0, -50, 0, 0, 23170, 23170};

   @Test
   public void clipInterpolatesThenStopsOrLoops() {
      AnimLoader a = new AnimLoader();
      AnimLoader.clips = new short[][] {{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 32767}, CLIP};
      Model m = new Model();
      m.setAnimation(1);
      a.bind(m, 0);
      assertSame(CLIP, a.clip);
      assertSame(a, m.animation);

      a.start(false, 5);
      a.update();
      assertEquals(50, a.translation[0]);
      assertEquals(-25, a.translation[2]);
      assertEquals(12540, a.rotation[2], 40);   // half way: 45 degrees
      assertEquals(30274, a.rotation[3], 40);
      a.update();
      a.update();
      assertEquals(10, a.time);
      assertFalse(a.playing);
      assertEquals(100, a.translation[0]);
      assertEquals(23170, a.rotation[2]);

      a.start(true, 4);
      a.update();
      a.update();
      a.update();
      assertTrue(a.playing);
      assertEquals(2, a.time);
      assertEquals(20, a.translation[0], 1);

      // a clip whose repeat flag is set (the idle) loops even when started with loop false
      short[] idle = (short[]) CLIP.clone();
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
      m.setTransform(0, 80, -120, 2048, 0, 0);
      Transform t = new Transform();
      t.postTranslate(0, -120, -80);
      t.postRotate(2048 / 11.37F - 90, 0, 1, 0);
      assertMatrix(t, m.transform);

      m.setPose(10, 20, 30, 1024, 512, 256);
      t.setIdentity();
      t.postTranslate(10, 30, -20);
      t.postRotate(1024 / 11.37F - 90, 0, 1, 0);
      t.postRotate(512 / 11.37F, 1, 0, 0);
      t.postRotate(256 / 11.37F, 0, 0, 1);
      assertMatrix(t, m.transform);

      // a part follows the model, then its animated translation and rotation (game axes to M3G)
      AnimLoader a = new AnimLoader();
      a.setClip(CLIP);
      a.start(false, 10);
      a.update();
      m.animation = a;
      m.parts = new Model3D[] {new Model3D()};
      m.prepare(null, 0);
      t.postTranslate(100, -50, 0);
      t.postRotate(90, 0, 1, 0);
      assertMatrix(t, m.parts[0].transform);
   }

   @Test
   public void textureComesFromTheSpriteFrame() throws Exception {
      TextureSlot.blankImage = new Image2D(Image2D.RGB, 8, 8);
      TextureSlot slot = TextureSlot.create(0, false, 241, 241, 0);
      TextureSlot.reset();
      Image2D image = slot.image2D;
      assertSame(image, slot.texture.getImage());
      Field f = Image2D.class.getDeclaredField("pixels");
      f.setAccessible(true);
      byte[] rgb = (byte[]) f.get(image);
      Sprite s = new Sprite();
      s.load(GameCanvas.readFile("/res/00.tex"), 0);
      assertEquals(s.getFrameWidth(0), image.getWidth());
      assertEquals(s.palettes[0][2] & 0xFFFFFF, pixel(rgb, 0));                      // border
      assertEquals(s.palettes[0][1] & 0xFFFFFF, pixel(rgb, 16 * image.getWidth() + 16)); // inside
   }

   static int pixel(byte[] rgb, int i) {
      return (rgb[i * 3] & 255) << 16 | (rgb[i * 3 + 1] & 255) << 8 | rgb[i * 3 + 2] & 255;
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
