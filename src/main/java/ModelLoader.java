import java.io.IOException;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

// Reads the M3G objects of one archive entry.
final class ModelLoader {
   static Object3D[] load(byte[] data, int offset, int length) throws IOException {
      byte[] entry = new byte[length];
      System.arraycopy(data, offset, entry, 0, length);
      return Loader.load(entry, 0);
   }
}
