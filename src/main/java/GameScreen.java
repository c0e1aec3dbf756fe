/*
 * A full-screen canvas that owns the game's music, the lifecycle hooks that set MainScreen's
 * flags, the key-to-bitmask mapping and filled-shape helpers built from triangles. Playback state
 * is shared and static: loadMidi fills the player array, playTrack switches currentPlayer to one
 * entry, and stopMusic clears it. loadMidi has to run before playTrack, which indexes that array.
 * hideNotify and showNotify toggle MainScreen.suspended, and playTrack does nothing while it is
 * set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameScreen extends GameCanvas {
	public static boolean vibrationEnabled = true;
	public static boolean soundEnabled = true;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final String[] keyDigits = { "2", "8", "4", "6", "1", "3", "5" };

	private static Player[] midiPlayers;
	private static Player currentPlayer;
	/**
	 * Holds -1 when there is no looping track to resume. playTrack stores a track here only when
	 * it loops.
	 */
	private static int currentTrack = -1;

	public GameScreen() {
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so each call updates and draws
	 * exactly one complete frame.
	 */
	public final void refresh(final MainScreen s)
	{
		s.updateFrame();
		s.repaint();
		s.serviceRepaints();
	}

	public final void loadMidi() {
		try {
			midiPlayers = new Player[5];
			for (int i = 0; i < midiPlayers.length; i++) {
				// Tracks are read from the resources "0.mid" through "4.mid". Realizing and
				// prefetching them up front leaves less work for start(). If one fails, loading
				// stops and the later entries stay null.
				midiPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(MainScreen.readResource(i + ".mid")), "audio/midi");
				midiPlayers[i].realize();
				midiPlayers[i].prefetch();
			}
		} catch (Exception e) {
		}
	}

	public final boolean resumeMusic() {
		// Returns true when nothing needs restarting. It returns false only when a restart was
		// tried and the player still did not reach STARTED.
		if (soundEnabled && currentTrack != -1 && !isPlaying()) {
			playTrack(currentTrack, true);
			return isPlaying();
		}
		return true;
	}

	private final boolean isPlaying() {
		// A player that is only prefetched or stopped counts as not playing.
		return currentPlayer != null ? currentPlayer.getState() == Player.STARTED : false;
	}

	public static final void playTrack(final int track, final boolean loop) {
		// The track is recorded before the sound and suspend check, so a looping track chosen
		// while muted or suspended can still be started later by resumeMusic.
		currentTrack = loop ? track : -1;
		if (!soundEnabled || MainScreen.suspended)
			return;
		try {
			stopMusic();
			currentPlayer = midiPlayers[track];
			// In MMAPI a loop count of -1 repeats the track indefinitely.
			currentPlayer.setLoopCount(loop ? -1 : 1);
			VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(75);
			currentPlayer.start();
		} catch (Exception e) {
		}
	}

	public static final void stopMusic() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Setting suspended makes later playTrack calls do nothing until showNotify clears it.
	 */
	public final void hideNotify() {
		MainScreen.resetInput();
		MainScreen.suspended = true;
		MainScreen.exitRequested = true;
		if (MainScreen.display.getCurrent() == this)
			stopMusic();
	}

	public final void showNotify() {
		MainScreen.resetInput();
		// The game comes back in a paused state after the canvas is shown again.
		MainScreen.paused = true;
		MainScreen.suspended = false;
	}

	public static final void vibrate(final int i) {
		if (vibrationEnabled) {
			// The level is scaled to milliseconds, so vibrate(50) asks for 200 ms.
			Display.getDisplay(MainMidlet.instance).vibrate(i * 4);
		}
	}

	/**
	 * Digit and soft keys are checked before game actions. Direction bits are 2, 4, 8 and 16, and
	 * fire or 5 gives 64. Any key that matches nothing gives 32.
	 */
	public final int keyToMask(final int k) {
		if (k == Canvas.KEY_NUM5)
			return 64;
		// soft keys
		if (k == -7)
			return 128;
		if (k == -6)
			return 256;
		if (k == Canvas.KEY_NUM2)
			return 2;
		if (k == Canvas.KEY_NUM8)
			return 4;
		if (k == Canvas.KEY_NUM4)
			return 8;
		if (k == Canvas.KEY_NUM6)
			return 16;
		if (k == Canvas.KEY_NUM1)
			return 512;
		if (k == Canvas.KEY_NUM3)
			return 1024;
		if (k == Canvas.KEY_NUM7)
			return 2048;
		if (k == Canvas.KEY_NUM9)
			return 4096;
		switch (getGameAction(k)) {
		case Canvas.UP:
			return 2;
		case Canvas.DOWN:
			return 4;
		case Canvas.LEFT:
			return 8;
		case Canvas.RIGHT:
			return 16;
		case Canvas.FIRE:
			return 64;
		}
		return 32;
	}

	public void paint(final Graphics g) {
	}

	public static final void drawTriangle(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * The two triangles share the edge p2–p3, so p1 and p4 are opposite corners of the quad.
	 */
	public static final void drawTrianglePair(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.fillTriangle(x2, y2, x3, y3, x4, y4);
	}

	/**
	 * The top edge runs x1 to x2 at y1 and the bottom edge runs x3 to x4 at y2.
	 */
	public static final void drawTrapezoid(final Graphics g, final int x1, final int x2, final int y1, final int x3, final int x4, final int y2) {
		// For example, x1=0, x2=10, y1=0, x3=2, x4=8 and y2=5 give the triangles
		// (0,0),(10,0),(2,5) and (10,0),(2,5),(8,5).
		g.fillTriangle(x1, y1, x2, y1, x3, y2);
		g.fillTriangle(x2, y1, x3, y2, x4, y2);
	}

	/**
	 * The left edge at x1 spans y1 to y2 and the right edge at x2 spans y3 to y4.
	 */
	public static final void drawSideQuad(final Graphics g, final int x1, final int y1, final int y2, final int x2, final int y3, final int y4) {
		// The two triangles share the diagonal from (x1,y2) to (x2,y3).
		g.fillTriangle(x1, y1, x1, y2, x2, y3);
		g.fillTriangle(x1, y2, x2, y3, x2, y4);
	}

}
