/*
 * Sprite image loaded from a resource and cached by name in a static table. Plain sprites keep the
 * Image and draw it clipped, possibly as one cell of a sheet cut by split. Scalable sprites copy
 * the image into 4444 ARGB shorts, drop the Image and draw through DirectGraphics from a resampled
 * buffer, so setScale or rescale must run before drawScaled or drawFrame shows anything.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {

    public SpriteImage(String name, boolean scalable) {
        try {
            if (scalable) {
                // The "_S" suffix keeps a scalable entry apart from a plain one loaded from the
                // same name.
                this.image = (Image) imageCache.get(name + "_S");
                if (this.image == null) {
                    byte[] bytes = MainScreen.readResource(name);
                    this.image = DirectUtils.createImage(bytes, 0, bytes.length);
                    imageCache.put(name + "_S", this.image);
                }
                this.width = (short) this.image.getWidth();
                this.height = (short) this.image.getHeight();
                this.pixels = new short[this.width * this.height];
                DirectGraphics dg = DirectUtils.getDirectGraphics(
                        this.image.getGraphics());
                dg.getPixels(this.pixels, 0, this.width, 0, 0,
                        this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
                for (int pixelIndex = pixels.length; pixelIndex-- != 0;) {
                    // -1 is 0xFFFF, opaque white in 4444 ARGB; it becomes 0, fully transparent.
                    if (pixels[pixelIndex] == -1) {
                        pixels[pixelIndex] = 0;
                    }
                }
                // Sized for 175 percent, the cap setScale enforces; a 40x20 sprite gets 70*35 =
                // 2450 shorts.
                this.scaledPixels = new short[this.width * 175 / 100 *
                        (this.height * 175 / 100)];
                // Forces the first setScale call to resample.
                lastScale = -1;
                // drawAt and drawImage therefore have no image to draw for a scalable sprite.
                this.image = null;
            } else {
                this.image = (Image) imageCache.get(name);
                if (this.image == null) {
                    byte[] bytes = MainScreen.readResource(name);
                    this.image = Image.createImage(bytes, 0, bytes.length);
                    imageCache.put(name, this.image);
                }
                this.width = (short) this.image.getWidth();
                this.height = (short) this.image.getHeight();
            }
        } catch (Exception ex) {
            // Load failures are only printed; the sprite keeps whatever fields were set before the
            // failure.
            System.out.println("cant load " + name);
            System.out.println(ex);
        }
    }

    public SpriteImage(SpriteImage sprite, int x, int y, int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
        this.image = sprite.image;
        // Cell coordinates become pixel offsets, so x=2 with width 16 gives offsetX 32; the image
        // is shared with the sheet.
        this.offsetX = x * width;
        this.offsetY = y * height;
    }

    public SpriteImage[] split(int width, int height) {
        int columns = this.width / width;
        // Integer division drops any partial column or row, and cells are returned row by row.
        int rows = this.height / height;

        SpriteImage[] result = new SpriteImage[columns * rows];

        int index = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                result[index++] = new SpriteImage(this, x, y, width, height);
            }
        }
        return result;
    }

    public void drawAt(Graphics g, int x, int y) {
        // The clip limits drawing to this cell and the whole sheet is shifted so the cell lands at
        // (x, y); the clip stays set afterwards.
        g.setClip(x, y, this.width, this.height);
        g.drawImage(this.image, x - this.offsetX, y - this.offsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    public void drawScaled(Graphics g, int x, int y) {
        // Skips sprites lying wholly outside a 176-wide area horizontally; there is no vertical
        // test.
        if (x > 176 || x + this.scaledWidth < 0) {
            return;
        }
        if (directGraphics == null) {
            // Obtained once and reused for later calls.
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
        directGraphics.drawPixels(this.scaledPixels, true, 0,
                this.scaledWidth, x, y, this.scaledWidth, this.scaledHeight, 0,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void drawFrame(Graphics g, int x, int y, int frameIndex,
                          int frameCount) {
        if (x > 176 || x + this.scaledWidth < 0) {
            return;
        }
        // The scaled pixels hold frameCount equal frames side by side; with scaledWidth 96 and 4
        // frames each frame is 24 wide and frame 2 starts 48 pixels in, while the scanlength stays
        // the full width.
        int frameWidth = this.scaledWidth / frameCount;
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
        directGraphics.drawPixels(this.scaledPixels, true,
                frameWidth * frameIndex, this.scaledWidth, x, y, frameWidth,
                this.scaledHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void drawImage(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void rescale(int width, int height) {
        this.scaledWidth = width;
        this.scaledHeight = height;
        this.resample(this.pixels, this.width, this.height, this.scaledPixels,
                this.scaledWidth, scaledHeight, this.scaledWidth, scaledHeight,
                0, 0);
    }

    public void setScale(int scale) {
        if (scale > 175) {
            scale = 175;
        }
        scalePercent = scale;
        if (scalePercent == lastScale) {
            return;
        }
        lastScale = scalePercent;
        // E.g. width 40 at scale 150 gives 60.
        scaledWidth = width * scalePercent / 100;
        scaledHeight = height * scalePercent / 100;
        rescale(scaledWidth, scaledHeight);
    }

    private void resample(short src[], int srcWidth, int srcHeight, short dst[],
            int dstWidth, int dstHeight, int scanlength, int limit, int offset,
            int offset2) {
        int storedVValue = 0;
        if (dstWidth == 0 || dstHeight == 0) {
            return;
        }
        // Nearest-neighbour sampling in 16.16 fixed point; negative sizes would mirror through
        // lineSkip, but rescale passes a scanlength equal to the width, so for positive sizes
        // lineSkip is 0.
        int absWidth = Math.abs(dstWidth);
        int absHeight = Math.abs(dstHeight);
        // Widening 40 to 60 gives scaleX 43690, so the source columns read are 0, 0, 1, 1, 2, 3
        // and so on.
        int scaleX = (srcWidth << 16) / absWidth;
        int scaleY = (srcHeight << 16) / absHeight;
        int srcY = 0;
        int srcUVValue = 1;
        int lineSkip = 0;
        int srcStride = 1;
        if (dstWidth > 0 && dstHeight > 0) {
            lineSkip = scanlength - absWidth;
        } else if (dstWidth > 0 && dstHeight < 0) {
            lineSkip = -scanlength - absWidth;
        } else if (dstWidth < 0 && dstHeight > 0) {
            lineSkip = scanlength + absWidth;
        } else if (dstWidth < 0 && dstHeight < 0) {
            lineSkip = -scanlength + absWidth;
        }
        int dstIndex = offset + offset2 * scanlength;
        for (int y = 0; y < absHeight; y++) {
            int srcUVIndex = 0;
            for (int x = 0; x < absWidth; x++) {
                dst[dstIndex] = src[(srcUVIndex >> 16) + srcY];
                dstIndex += srcUVValue;
                srcUVIndex += scaleX;
            }
            dstIndex += lineSkip;
            // Fractional row progress is accumulated; whole rows carry into srcY as multiples of
            // srcWidth and only the fraction is kept.
            storedVValue += scaleY;
            srcY += (storedVValue >> 16) * srcWidth;
            storedVValue &= 65535;
        }
    }

    private short scaledPixels[];
    public int scaledWidth;
    public int scaledHeight;
    public int scalePercent;
    public int lastScale;
    public short width;
    public short height;
    private Image image;
    private short pixels[];
    private int offsetX;
    private int offsetY;
    private static DirectGraphics directGraphics;
    private static Hashtable imageCache = new Hashtable();
}
