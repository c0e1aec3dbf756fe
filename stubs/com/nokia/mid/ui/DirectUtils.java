package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Images it creates are
 * mutable and white where the source is transparent; its DirectGraphics converts between the
 * 4444 ARGB pixels the game uses and the 8888 ARGB of MicroEmulator's Graphics.
 */
public class DirectUtils {
	public static Image createImage(byte[] data, int offset, int length) {
		Image decoded = Image.createImage(data, offset, length);
		Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	/**
	 * MicroEmulator's Graphics of a mutable image hands the image out through
	 * org.microemu.device.DisplayGraphics.getImage(). It is called by name, since the emulator may
	 * load that interface in the MIDlet's class loader as well as in its own.
	 */
	private static Image image(Graphics g) {
		try {
			return (Image) g.getClass().getMethod("getImage").invoke(g);
		} catch (Exception e) {
			throw new IllegalArgumentException("not the Graphics of an image");
		}
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
					int format) {
				int[] argb = new int[width * height];
				image(g).getRGB(argb, 0, width, x, y, width, height);
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++) {
						int c = argb[row * width + col];
						pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xf) << 8
								| (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
					}
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				// MicroEmulator's drawRGB throws on pixels outside its image, so the area is cut to
				// the clip first.
				int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
				int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (left >= right || top >= bottom)
					return;
				int w = right - left, h = bottom - top;
				int[] argb = new int[w * h];
				for (int row = 0; row < h; row++)
					for (int col = 0; col < w; col++) {
						int p = pixels[offset + (top - y + row) * scanlength + left - x + col];
						int a = transparency ? (p >> 12 & 0xf) * 17 : 0xff;
						argb[row * w + col] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100
								| (p & 0xf) * 0x11;
					}
				g.drawRGB(argb, 0, w, left, top, w, h, transparency);
			}
		};
	}
}
