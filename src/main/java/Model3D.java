/*
 * Turns a packed little-endian mesh record into an M3G vertex buffer, triangle strips and an
 * appearance. It then draws the mesh at the position and angles inherited from Renderable3D, or as
 * a flattened shadow. The constructor wires one compositing mode and one polygon mode into the
 * appearance. parseMesh must run before any render call, because rendering uses the buffer and
 * strips it creates. The texture slot is either supplied by the caller and not released here, or
 * made here and owned, and release() honours that difference.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Model3D extends Renderable3D {
   int id;
   /**
    * REPLACE writes source colour over the destination without blending. parseMesh applies this
    * value, and renderShadow restores it after each shadow draw.
    */
   int blendMode = CompositingMode.REPLACE;
   VertexBuffer vertices = null;
   TriangleStripArray strips = null;
   PolygonMode polygonMode = null;
   CompositingMode compositing = null;
   Appearance appearance = null;
   TextureSlot textureSlot = null;
   /**
    * When false, release() leaves textureSlot alone because the slot came from the caller.
    */
   boolean ownsTexture = true;

   Model3D() {
      super(0);
      this.compositing = new CompositingMode();
      this.polygonMode = new PolygonMode();
      this.appearance = new Appearance();
      this.appearance.setFog(null);
      this.appearance.setMaterial(null);
      this.appearance.setCompositingMode(this.compositing);
      this.appearance.setPolygonMode(this.polygonMode);
   }

   @Override
   public void release() {
      // Detaches each array from the buffer before dropping the buffer reference.
      if (this.vertices != null) {
         this.vertices.setNormals(null);
         this.vertices.setColors(null);
         this.vertices.setPositions(null, 0.0F, null);
         this.vertices.setTexCoords(0, null, 0.0F, null);
         this.vertices = null;
      }

      if (this.ownsTexture && this.textureSlot != null) {
         this.textureSlot.release();
         this.textureSlot = null;
      }

      this.strips = null;
      this.polygonMode = null;
      this.compositing = null;

      if (this.appearance != null) {
         this.appearance.setCompositingMode(null);
         this.appearance.setPolygonMode(null);
         this.appearance.setMaterial(null);
         this.appearance.setTexture(0, null);
         this.appearance = null;
      }

      super.release();
   }

   /**
    * Requires a non-null slot and a live appearance, so it must not be called after release().
    */
   public final void setTextureSlot( TextureSlot texture) {
      this.ownsTexture = false;
      this.textureSlot = texture;
      this.appearance.setTexture(0, this.textureSlot.texture);
   }

   public final void setPerspectiveCorrection( boolean enable) {
      this.polygonMode.setPerspectiveCorrectionEnable(enable);
   }

   /**
    * The shared GameCanvas.resourceData holds the archive only between loadArchive and freeCache,
    * so the mesh is parsed in between.
    */
   public void loadFromResource( String archive,  int entry,  TextureSlot texture) {
      GameCanvas.loadArchive(archive);
      int offset = GameCanvas.getEntryOffset(entry);
      this.loadFromBytes(entry, GameCanvas.resourceData, offset, texture);
      GameCanvas.freeCache();
   }

   public void loadFromBytes( int id,  byte[] data,  int offset,  TextureSlot texture) {
      this.parseMesh(id, data, offset, texture);
   }

   /**
    * Reads, in order: a 16-bit colour, the position origin and scale, the positions, the texture
    * origin and scale, the texture coordinates, the strip indices and the strip lengths. It
    * returns the offset just past the record, so records can be read back to back.
    */
   public final int parseMesh( int id,  byte[] data,  int offset,  TextureSlot texture) {
      int pos = offset;
      this.id = id;
      // Two bytes, low byte first. The value picks the generated texture and, when above 1000,
      // also becomes the default vertex colour.
      short color = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));

      if (texture != null) {
         this.ownsTexture = false;
         this.textureSlot = texture;
      } else {
         this.ownsTexture = true;
         // With no texture supplied, the mesh creates and owns one, so release() will free it.
         this.textureSlot = TextureSlot.create(color, false, Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, 0);
      }

      this.compositing.setBlending(this.blendMode);
      this.polygonMode.setShading(PolygonMode.SHADE_FLAT);

      if (this.textureSlot != null) {
         this.appearance.setTexture(0, this.textureSlot.texture);
      } else {
         this.appearance.setTexture(0, null);
      }

      // position bias and scale
      float[] origin = new float[3];
      // Each float is four little-endian bytes reinterpreted as IEEE bits and then multiplied by
      // 1000. For example, a stored 0.25 becomes 250, so the decoded shorts keep three decimal
      // places.
      origin[0] = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 100.0F * 10.0F;
      origin[1] = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 100.0F * 10.0F;
      origin[2] = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 100.0F * 10.0F;

      float posScale = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 100.0F * 10.0F;

      // Counts are unsigned 16-bit, so at most 65535 entries.
      int positionCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);

      short[] positions = new short[positionCount * 3];

      // stored as x, y, z; written as x, z, -y
      for (int i = 0; i < positionCount; i++) {
         short vx = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         short vy = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         short vz = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         // Example: vx 4 with posScale 250 and origin 100 gives 4*250+100 = 1100. The float is
         // truncated to short.
         positions[i * 3 + 0] = (short)(vx * posScale + origin[0]);
         positions[i * 3 + 1] = (short)(vz * posScale + origin[2]);
         positions[i * 3 + 2] = (short)(-(vy * posScale + origin[1]));
      }

      // texture coordinate bias and scale
      origin[0] = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 1000.0F;
      origin[1] = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 1000.0F;
      origin[2] = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 1000.0F;

      float texScale = Float.intBitsToFloat((data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) * 1000.0F;

      int texCoordCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);

      short[] texCoords = new short[texCoordCount * 2];

      for (int i = 0; i < texCoordCount; i++) {
         short u = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         short v = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         texCoords[i * 2 + 0] = (short)(u * texScale + origin[0]);
         texCoords[i * 2 + 1] = (short)(v * texScale + origin[1]);
      }

      // Strip indices come first, then one length per strip; each index is 16-bit unsigned.
      int count = (data[pos++] & 255) + ((data[pos++] & 255) << 8);

      int[] stripIndices = new int[count];

      for (int i = 0; i < count; i++) {
         stripIndices[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      }

      count = (data[pos++] & 255) + ((data[pos++] & 255) << 8);

      int[] stripLengths = new int[count];

      for (int i = 0; i < count; i++) {
         stripLengths[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      }

      this.strips = new TriangleStripArray(stripIndices, stripLengths);

      // Three components of 2 bytes each, matching the short position array.
      VertexArray positionArray = new VertexArray(positionCount, 3, 2);
      positionArray.set(0, positionCount, positions);

      VertexArray texCoordArray = new VertexArray(texCoordCount, 2, 2);
      texCoordArray.set(0, texCoordCount, texCoords);

      this.vertices = new VertexBuffer();
      // Settings.scale/10 sets the world size of the stored units.
      this.vertices.setPositions(positionArray, Settings.scale / 10.0F, null);
      // The 0.001 scale undoes the factor of 1000 applied when the texture coordinates were
      // decoded.
      this.vertices.setTexCoords(0, texCoordArray, 0.001F, null);
      this.vertices.setNormals(null);
      this.vertices.setColors(null);

      // -1 is all bits set, which is opaque white as an ARGB colour.
      this.vertices.setDefaultColor(color > 1000 ? color : -1);

      return pos;
   }

   /**
    * Draws the mesh squashed to zero height at its position plus the offsets, untextured, using
    * color as the default vertex colour. The extra 2 on posZ lifts it slightly above the model's
    * base height.
    */
   public final void renderShadow( Graphics3D g3d,  int offsetX,  int offsetY,  int offsetZ,  int color) {
      if (!this.visible || !GameCanvas.sceneBound) {
         return;
      }

      this.transform.setIdentity();
      this.transform.postTranslate((this.posX + offsetX) * Settings.scale, (this.posZ + 2 + offsetZ) * Settings.scale, -(this.posY + offsetY) * Settings.scale);
      // Dividing by 11.37 turns angle units into degrees for postRotate. For example, yaw 1024
      // gives about 90 degrees before the -90 offset.
      this.transform.postRotate(this.yaw / 11.37F - 90.0F, 0.0F, 1.0F, 0.0F);

      if (this.pitch != 0) {
         this.transform.postRotate(this.pitch / 11.37F, 1.0F, 0.0F, 0.0F);
      }

      // flattened onto the ground plane
      this.transform.postScale(1.0F, 0.0F, 1.0F);

      // A colour of 0 keeps the current blend mode; any other colour switches to alpha blending
      // for this draw only.
      if (color != 0) {
         this.compositing.setBlending(CompositingMode.ALPHA);
      }

      this.appearance.setTexture(0, null);

      this.vertices.setDefaultColor(color);

      g3d.render(this.vertices, this.strips, this.appearance, this.transform);

      // Restores the texture and blend mode; textureSlot must be non-null at this point.
      this.appearance.setTexture(0, this.textureSlot.texture);
      this.compositing.setBlending(this.blendMode);
   }

   /**
    * Recomputes the transform from the current pose on every draw.
    */
   public void renderModel( Graphics3D g3d) {
      if (!this.visible) {
         return;
      }
      this.setPose(this.posX, this.posY, this.posZ, this.yaw, this.pitch, this.roll);
      g3d.render(this.vertices, this.strips, this.appearance, this.transform);
   }

   /**
    * With updatePose false, the draw reuses the transform as left by the last setPose or
    * renderShadow. After renderShadow, that transform is still flattened.
    */
   public void renderWithUpdate( Graphics3D g3d,  boolean updatePose) {
      if (!this.visible) {
         return;
      }

      if (updatePose) {
         this.setPose(this.posX, this.posY, this.posZ, this.yaw, this.pitch, this.roll);
      }

      g3d.render(this.vertices, this.strips, this.appearance, this.transform);
   }
}
