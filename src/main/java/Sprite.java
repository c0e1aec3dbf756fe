/*
 * Loads an image resource into a 16-bit 4444 pixel array, cuts it into equal tiles or reuses it
 * with a draw transform, and draws it through a Nokia DirectGraphics. Scaling is a two-step path:
 * setScale clamps the percentage and computes the target size, setScaledSize resamples into
 * scaledPixels with fixed-point nearest-neighbour stepping, and drawScaled or drawFrame then draw
 * from that buffer. The scaled buffer is created only by the loading constructor when asked, and
 * is sized for 150 percent, matching the cap in setScale. All sprites share one DirectGraphics,
 * taken from the first Graphics any draw method receives.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite class - Image resource loading and manipulation
 * Handles loading image sprites, splitting into tiles, and scaled rendering
 */

public class Sprite
{
	private short[] pixels;
	private short[] scaledPixels;
	public short width;
	public short height;
	public int scaledWidth;
	public int scaledHeight;
	private int transform;
	private int pixelFormat;
	/**
	 * Static and set once, so every sprite draws through the wrapper of the first Graphics passed
	 * to any draw method.
	 */
	private static DirectGraphics directGraphics;
	public int scalePercent;
	public int currentScale;

	// Load sprite from image resource file
	public Sprite(String filename, boolean allocateScaled)
	{
		try
		{
			pixelFormat = 4444;
			byte[] data = MainScreen.readResource(filename);
			Image image = DirectUtils.createImage(data, 0, data.length);
			DirectGraphics dg = null;
			width = (short)image.getWidth();
			height = (short)image.getHeight();
			pixels = new short[width * height];
			dg = DirectUtils.getDirectGraphics(image.getGraphics());
			// The scan length equals the width, so rows are packed back to back in pixels.
			dg.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
			image = null;
			dg = null;
			if (allocateScaled)
			{
				// Sized for the 150 percent maximum in each dimension; for a 20x10 image this is
				// 30 by 15, or 450 shorts.
				scaledPixels = new short[300 * width / 200 * (300 * height / 200)];
			}
			// No real percentage is -1, so the first setScale call always resamples.
			currentScale = -1;
		}
		catch (Exception e)
		{
		}
	}

	// Create sprite with transformation flag
	public Sprite(Sprite other, int transform)
	{
		// Assigns the same array reference, so both sprites see one set of pixels; only the
		// transform differs.
		this.pixels = other.pixels;
		this.width = other.width;
		this.height = other.height;
		this.transform = transform;
		this.pixelFormat = other.pixelFormat;
	}

	// Create sprite from region of another sprite (for tile splitting)
	public Sprite(Sprite source, int col, int row, int tileWidth, int tileHeight)
	{
		this.width = (short)tileWidth;
		this.height = (short)tileHeight;
		this.pixelFormat = source.pixelFormat;
		short startX = (short)(col * tileWidth);
		short startY = (short)(row * tileHeight);
		this.pixels = new short[tileWidth * tileHeight];
		for (int y = 0; y < tileHeight; y++)
		{
			// Copies one tile row per step; for 16x16 tiles at col 2, row 1 of a 64-wide sheet,
			// row 0 starts at 16*64+32 = 1056.
			System.arraycopy(source.pixels, (y + startY) * source.width + startX, this.pixels, y * tileWidth, tileWidth);
		}
	}

	// Split sprite into grid of tiles
	public Sprite[] split(int tileWidth, int tileHeight)
	{
		// Integer division drops partial tiles: a 50x32 sheet with 16x16 tiles gives 3 columns, 2
		// rows, 6 tiles in row-major order.
		int cols = width / tileWidth;
		int rows = height / tileHeight;
		Sprite[] tiles = new Sprite[cols * rows];
		int index = 0;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				tiles[index++] = new Sprite(this, col, row, tileWidth, tileHeight);
			}
		}
		return tiles;
	}

	// Draw sprite at position
	public void draw(Graphics g, int x, int y)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, transform, 4444);
	}

	// Draw scaled sprite at position
	public void drawScaled(Graphics g, int x, int y)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		directGraphics.drawPixels(scaledPixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, 0, 4444);
	}

	// Draw specific frame from animated sprite
	public void drawFrame(Graphics g, int x, int y, int frame, int totalFrames)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		// Frames sit side by side in the scaled buffer; with scaledWidth 90 and 3 frames, frame 2
		// starts at offset 60.
		int frameWidth = scaledWidth / totalFrames;
		directGraphics.drawPixels(scaledPixels, true, frameWidth * frame, scaledWidth, x, y, frameWidth, scaledHeight, 0, 4444);
	}

	// Draw unscaled pixels at position using the sprite's own pixel format
	public void drawUnscaled(Graphics g, int x, int y)
	{
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(g);
		}
		directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, transform, pixelFormat);
	}

	// Resample sprite to target size
	public void setScaledSize(int targetWidth, int targetHeight)
	{
		scaledWidth = targetWidth;
		scaledHeight = targetHeight;
		resample(pixels, width, height, scaledPixels, scaledWidth, scaledHeight, scaledWidth, scaledHeight, 0, 0);
	}

	// Set sprite scale percentage
	public void setScale(int percent)
	{
		// Clamped so the result fits the buffer allocated for 150 percent.
		if (percent > 150) percent = 150;
		scalePercent = percent;
		if (percent == currentScale) return;
		currentScale = percent;
		// For width 20 and 75 percent this gives 15.
		scaledWidth = width * percent / 100;
		scaledHeight = height * percent / 100;
		setScaledSize(scaledWidth, scaledHeight);
	}

	// Nearest-neighbor resampling algorithm
	private void resample(short[] source, int srcWidth, int srcHeight, short[] dest, int destWidth, int destHeight, int destStride, int destRowCount, int startX, int startY)
	{
		int srcStride = 1;
		int destStride2 = 1;
		int srcX = 0;
		int srcY = 0;
		int dstX = 0;
		int dstY = 0;
		if (destWidth == 0 || destHeight == 0) return;
		int absW = Math.abs(destWidth);
		int absH = Math.abs(destHeight);
		// 16.16 fixed-point source step per destination pixel; 20 source columns onto 30 gives
		// 1310720/30 = 43690.
		int xStep = (srcWidth << 16) / absW;
		int yStep = (srcHeight << 16) / absH;
		if (destWidth > 0 && destHeight > 0)
		{
			// setScaledSize passes a stride equal to the width, so this is 0 and destination rows
			// follow each other directly.
			destStride2 = destStride - absW;
		}
		else if (destWidth > 0 && destHeight < 0)
		{
			destStride2 = -destStride - absW;
		}
		else if (destWidth < 0 && destHeight > 0)
		{
			destStride2 = destStride + absW;
		}
		else if (destWidth < 0 && destHeight < 0)
		{
			destStride2 = -destStride + absW;
		}
		srcY = 0;
		dstX = startX + startY * destStride;
		for (int y = 0; y < absH; y++)
		{
			srcX = 0;
			for (int x = 0; x < absW; x++)
			{
				dest[dstX] = source[(srcX >> 16) + srcY];
				dstX += srcStride;
				srcX += xStep;
			}
			dstX += destStride2;
			// dstY accumulates the fractional source row position (16.16 fixed point)
			dstY += yStep;
			// Advances srcY, an array offset of a source row, by the whole rows crossed.
			srcY += (dstY >> 16) * srcWidth;
			// Keeps only the fraction so the next row adds from it.
			dstY &= 0xFFFF;
		}
	}
}
