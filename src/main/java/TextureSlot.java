import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Keeps fixed-size static tables: 200 sprite slots shared by every instance on that slot, a
 * 1000-entry queue of instances waiting for rebuild, and a 100-entry image pool.
 */
public final class TextureSlot
{
    public static Image2D blankImage;
    public static boolean[] loaded;
    public static Sprite[] textureData;
    public static TextureSlot[] instances;
    public static int instanceCount;
    Texture2D texture;
    Image2D image2D;
    Image image;
    Graphics graphics;
    int flags;
    short slot;
    short width;
    short height;
    short wrapS;
    short wrapT;
    byte tint;
    byte frame;
    
    public static void initialize() {
        // The 8x8 blank image stands in whenever a texture has no real image yet or its old one is
        // being replaced.
        final Image image = Image.createImage(8, 8);
        TextureSlot.blankImage = new Image2D(Image2D.RGB, image);
        for (int i = 0; i < 200; ++i) {
            TextureSlot.loaded[i] = false;
        }
    }
    
    /**
     * Returns a texture showing the blank image; its real image is built later by rebuildQueued,
     * once the slot's sprite data is loaded.
     */
    public static TextureSlot create(final int slot, final boolean mipmap, final int wrapS, final int wrapT, final int tint) {
        if (slot < 0 || slot > 200) {
            return null;
        }
        final TextureSlot textureSlot = new TextureSlot();
        textureSlot.slot = (short)slot;
        textureSlot.wrapS = (short)wrapS;
        textureSlot.wrapT = (short)wrapT;
        textureSlot.flags = 0;
        textureSlot.tint = 0;
        textureSlot.frame = 0;
        TextureSlot.instances[TextureSlot.instanceCount++] = textureSlot;
        Sprite textureData;
        // The sprite is created once per slot and shared with later instances on the same slot.
        if ((textureData = TextureSlot.textureData[slot]) == null) {
            textureData = new Sprite();
            TextureSlot.textureData[slot] = textureData;
        }
        textureSlot.texture = new Texture2D(TextureSlot.blankImage);
        textureSlot.applyFiltering(mipmap, false);
        textureSlot.texture.setWrapping(wrapS, wrapT);
        textureSlot.texture.setBlending(Texture2D.FUNC_REPLACE);
        textureSlot.setTint(tint);
        return textureSlot;
    }
    
    /**
     * Settings can only switch each option off: a true argument is dropped if the matching setting
     * is false. Without mipmapping the level filter is FILTER_BASE_LEVEL.
     */
    public final void applyFiltering(boolean mipmap, boolean linear) {
        mipmap &= Settings.mipmapFiltering;
        linear &= Settings.linearFiltering;
        this.texture.setFiltering(mipmap ? (linear ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST) : Texture2D.FILTER_BASE_LEVEL, linear ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
    }
    
    private void setTint(final int tint) {
        this.tint = (byte)tint;
    }
    
    /**
     * Needs the slot's sprite loaded, since frame width and height come from it.
     */
    private void rebuild() {
        final Sprite sprite = TextureSlot.textureData[this.slot];
        this.width = (short)sprite.getFrameWidth(this.frame);
        this.height = (short)sprite.getFrameHeight(this.frame);
        if (Settings.directTextureUpload) {
            // In direct-upload mode the image is allocated once and then overwritten module by
            // module on later draws.
            if (this.image2D == null) {
                GameCanvas.collectGarbage();
                this.image2D = (Settings.pooledImages ? obtainShared(Image2D.RGB, this.width, this.height) : new Image2D(Image2D.RGB, this.width, this.height));
                GameCanvas.collectGarbage();
            }
            this.drawFrame(sprite, this.frame, false);
        }
        else {
            // The old image is detached and dropped before allocating the new one, so it can be
            // collected first.
            this.texture.setImage(TextureSlot.blankImage);
            this.image2D = null;
            GameCanvas.collectGarbage();
            final Image image = Image.createImage(this.width, this.height);
            final Graphics graphics = image.getGraphics();
            sprite.setPalette(this.tint);
            sprite.setPaletteAlpha(this.tint, 255);
            sprite.paintFrame(graphics, this.frame, 0, 0, 0);
            this.image2D = new Image2D(Image2D.RGB, image);
        }
        this.texture.setImage(this.image2D);
    }
    
    /**
     * Also unloads the slot's shared sprite, which affects every other instance on the same slot,
     * and clears every queue entry pointing to this instance.
     */
    public final void release() {
        if (this.texture != null) {
            this.texture.setImage(TextureSlot.blankImage);
        }
        if (Settings.pooledImages) {
            releaseShared(this.image2D);
        }
        this.image2D = null;
        this.texture = null;
        if (TextureSlot.textureData[this.slot] != null) {
            TextureSlot.textureData[this.slot].unload();
            TextureSlot.textureData[this.slot] = null;
        }
        TextureSlot.loaded[this.slot] = false;
        for (int i = 0; i < 1000; ++i) {
            if (TextureSlot.instances[i] == this) {
                TextureSlot.instances[i] = null;
            }
        }
    }
    
    final void drawFrame(final Sprite sprite, final int frame, final boolean b) {
        this.drawSprite(sprite, frame, b, 0, this.tint);
    }
    
    final void drawAnimStep(final int anim, final int step) {
        this.drawSpriteAnimStep(TextureSlot.textureData[this.slot], anim, step, false, 0, 0);
    }
    
    final void drawTintedAnimStep(final Sprite sprite, final int anim, final int step, final int tint) {
        this.drawSpriteAnimStep(sprite, anim, step, false, 0, tint);
    }
    
    private void drawSpriteAnimStep(final Sprite sprite, final int anim, final int step, final boolean b, final int n3, final int tint) {
        // Animation records are 5 bytes and the first byte is the frame index; offset 3, step 2
        // reads byte 25.
        this.drawSprite(sprite, sprite.animFrameData[(sprite.animFrameOffsets[anim] + step) * 5] & 0xFF, b, n3, tint);
    }
    
    private void drawSprite(final Sprite sprite, final int frame, final boolean b, final int n2, int tint) {
        if (Settings.directTextureUpload) {
            // Upload each module of the frame directly into the texture image
            for (int moduleCount = sprite.getModuleCount(frame), i = 0; i < moduleCount; ++i) {
                // A per-module palette, when present, overrides the tint passed in.
                if (sprite.modulePalettes != null) {
                    tint = sprite.modulePalettes[sprite.frameModuleOffsets[frame] + i];
                }
                this.uploadPixels(sprite, frame, i, tint, b);
            }
        }
        else {
            // Flag bit 0 keeps one image and Graphics across draws; without it a fresh image is
            // made for each draw and dropped afterwards.
            if ((this.flags & 0x1) == 0x0) {
                this.image = Image.createImage(this.width, this.height);
                this.graphics = this.image.getGraphics();
            }
            sprite.paintFrame(this.graphics, frame, 0, 0, 0);
            this.texture.setImage(TextureSlot.blankImage);
            this.image2D = null;
            this.image2D = new Image2D(Image2D.RGB, this.image);
            this.texture.setImage(this.image2D);
            if ((this.flags & 0x1) == 0x0) {
                this.graphics = null;
                this.image = null;
            }
            GameCanvas.collectGarbage();
        }
    }
    
    private void uploadPixels(final Sprite sprite, final int n, final int n2, final int n3, final boolean b) {
        // A module index past the frame's module count is ignored.
        if (n2 < sprite.getModuleCount(n)) {
            // + binds tighter than <<, so this is (offset + module) * 4 for 4-byte module records;
            // offset 5, module 1 gives 24.
            final int n4 = sprite.frameModuleOffsets[n] + n2 << 2;
            final int module = sprite.frameModuleData[n4] & 0xFF;
            sprite.setPalette(n3);
            // GameCanvas.rgbBytes is a shared scratch buffer, overwritten by every module upload.
            sprite.decodeModule(GameCanvas.rgbBytes, module, b);
            final int moduleX = sprite.getModuleX(n, n2);
            final int moduleY = sprite.getModuleY(n, n2);
            final int moduleWidth = sprite.getModuleWidth(n, n2);
            final int moduleHeight = sprite.getModuleHeight(n, n2);
            this.image2D.set(moduleX, moduleY, moduleWidth, moduleHeight, GameCanvas.rgbBytes);
        }
    }
    
    public static void releaseAll() {
        // Starts at 1, so slot 0 keeps its data and loaded flag.
        for (int i = 1; i < 200; ++i) {
            if (TextureSlot.textureData[i] != null) {
                TextureSlot.textureData[i].unload();
                TextureSlot.textureData[i] = null;
            }
            TextureSlot.loaded[i] = false;
        }
        GameCanvas.collectGarbage();
    }
    
    private static void resetScan() {
        TextureSlot.scanIndex = 0;
    }
    
    // Loads pending texture data; with a positive limit, returns -1 once that many have been loaded
    private static int loadTextures(final int n) {
        if (n < 0) {
            resetScan();
        }
        int count = 0;
        for (int i = TextureSlot.scanIndex; i < 200; ++i) {
            TextureSlot.scanIndex = i;
            if (n > 0 && count >= n) {
                return -1;
            }
            if (TextureSlot.textureData[i] != null && !TextureSlot.loaded[i]) {
                // Slots below 10 are zero-padded: slot 7 opens "/res/07.tex", slot 42 opens
                // "/res/42.tex".
                GameCanvas.loadResourceArchive(((i < 10) ? "/res/0" : "/res/") + i + ".tex");
                TextureSlot.textureData[i].load(GameCanvas.resourceData, 0);
                TextureSlot.loaded[i] = true;
                ++count;
            }
        }
        // Cleared only after a full pass, never after a partial one.
        GameCanvas.resourceData = null;
        return 0;
    }
    
    // Builds the images of queued instances and clears the queue; with a positive limit, returns -1 once that many are done
    private static int rebuildQueued(final int n) {
        if (n < 0) {
            resetScan();
        }
        int count = 0;
        for (int i = TextureSlot.scanIndex; i < 1000; ++i) {
            TextureSlot.scanIndex = i;
            if (n > 0 && count >= n) {
                return -1;
            }
            if (TextureSlot.instances[i] != null) {
                TextureSlot.instances[i].rebuild();
                TextureSlot.instances[i] = null;
                ++count;
            }
        }
        TextureSlot.instanceCount = 0;
        // Parking scanIndex at 1000 makes later non-negative calls of either pass do nothing until
        // a reset.
        TextureSlot.scanIndex = 1000;
        return 0;
    }
    
    public static void reset() {
        resetScan();
        // Loading must come before rebuilding, since rebuild reads frame sizes from the loaded
        // sprite data.
        loadTextures(-1);
        rebuildQueued(-1);
    }

    TextureSlot() {
    }

    /**
     * Builds a repeat-wrapped texture of the given size that is not tied to a sprite slot; flag
     * bit 0 keeps a drawable image when direct upload is off.
     */
    TextureSlot(final int width, final int height, final int flags) {
        this.width = (short)width;
        this.height = (short)height;
        final boolean mipmaps = Settings.mipmapFiltering;
        this.wrapS = Texture2D.WRAP_REPEAT;
        this.wrapT = Texture2D.WRAP_REPEAT;
        this.flags = flags;
        this.tint = 0;
        this.frame = 0;
        if (Settings.directTextureUpload) {
            this.image2D = (Settings.pooledImages ? obtainShared(Image2D.RGB, width, height) : new Image2D(Image2D.RGB, width, height));
            this.texture = new Texture2D(this.image2D);
        }
        else {
            if ((this.flags & 0x1) != 0x0) {
                this.image = Image.createImage(width, height);
                this.graphics = this.image.getGraphics();
            }
            this.texture = new Texture2D(TextureSlot.blankImage);
        }
        this.texture.setFiltering(mipmaps ? (Settings.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST) : Texture2D.FILTER_BASE_LEVEL, Settings.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
        this.texture.setWrapping(this.wrapS, this.wrapT);
        this.texture.setBlending(Texture2D.FUNC_REPLACE);
    }
    
    public static int scanIndex;
    static Image2D[] sharedImages;
    static int[] sharedFormats;
    static int[] sharedWidths;
    static int[] sharedHeights;
    static boolean[] sharedInUse;
    
    // Reuses a free pooled image of the same format and size, or allocates a new pool entry
    static Image2D obtainShared(final int n, final int n2, final int n3) {
        for (int i = 0; i < 100; ++i) {
            if (TextureSlot.sharedImages[i] != null && !TextureSlot.sharedInUse[i] && TextureSlot.sharedWidths[i] == n2 && TextureSlot.sharedHeights[i] == n3 && TextureSlot.sharedFormats[i] == n) {
                TextureSlot.sharedInUse[i] = true;
                return TextureSlot.sharedImages[i];
            }
        }
        for (int j = 0; j < 100; ++j) {
            if (TextureSlot.sharedImages[j] == null) {
                TextureSlot.sharedImages[j] = new Image2D(n, n2, n3);
                TextureSlot.sharedWidths[j] = n2;
                TextureSlot.sharedHeights[j] = n3;
                TextureSlot.sharedFormats[j] = n;
                TextureSlot.sharedInUse[j] = true;
                return TextureSlot.sharedImages[j];
            }
        }
        return null;
    }
    
    static void releaseShared(final Image2D image2D) {
        // Only marks the entry free; the image stays in the pool for reuse.
        for (int i = 0; i < 100; ++i) {
            if (TextureSlot.sharedImages[i] == image2D) {
                TextureSlot.sharedInUse[i] = false;
                return;
            }
        }
    }
    
    /**
     * Copies row by row, dropping alpha: 0xFF336699 becomes bytes 0x33, 0x66, 0x99. rgbBytes must
     * hold width * 3 bytes and pixelBuffer width ints.
     */
    static void copyPixels(final Image image, final Image2D image2D, final int width, final int height) {
        final Graphics graphics = image.getGraphics();
        final int[] pixels = Sprite.pixelBuffer;
        final byte[] rgb = GameCanvas.rgbBytes;
        for (int i = 0; i < height; ++i) {
            if (Settings.readPixelsWithGetRGB) {
                image.getRGB(pixels, 0, width, 0, i, width, 1);
            }
            else {
                DirectUtils.getDirectGraphics(graphics).getPixels(pixels, 0, width, 0, i, width, 1, DirectGraphics.TYPE_INT_888_RGB);
            }
            for (int j = 0; j < width; ++j) {
                rgb[j * 3] = (byte)(pixels[j] >> 16 & 0xFF);
                rgb[j * 3 + 1] = (byte)(pixels[j] >> 8 & 0xFF);
                rgb[j * 3 + 2] = (byte)(pixels[j] & 0xFF);
            }
            image2D.set(0, i, width, 1, GameCanvas.rgbBytes);
        }
    }
    
    static {
        TextureSlot.loaded = new boolean[200];
        TextureSlot.textureData = new Sprite[200];
        TextureSlot.instances = new TextureSlot[1000];
        TextureSlot.sharedImages = new Image2D[100];
        TextureSlot.sharedFormats = new int[100];
        TextureSlot.sharedWidths = new int[100];
        TextureSlot.sharedHeights = new int[100];
        TextureSlot.sharedInUse = new boolean[100];
    }
}
