package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It keeps only what
 * the game calls: reading and drawing 16-bit ARGB 4444 pixels.
 */
public interface DirectGraphics {
	int TYPE_USHORT_4444_ARGB = 4444;

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);
}
