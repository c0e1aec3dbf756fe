import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs MainMidlet inside MicroEmulator's headless host the way a player does: keys go to the
 * canvas through the emulator's display, and what the canvas paints is read back.
 */
public final class Game {
	public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet with an in-memory record store; extra host arguments go first. */
	public static void start(String... hostArgs) {
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclassloader";
		args[hostArgs.length + 1] = "system";
		args[hostArgs.length + 2] = "MainMidlet";
		Headless.main(args);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** One press: held for two frames, then released. */
	public static void press(int key) {
		hold(key, 150);
		sleep(150);
	}

	public static void hold(int key, long ms) {
		display().keyPressed(key);
		sleep(ms);
		display().keyReleased(key);
	}

	/** Strings the current screen draws, read by painting it once more into a recording Graphics. */
	public static List<String> shown() {
		final List<String> strings = new ArrayList<String>();
		for (int attempt = 0; attempt < 5; attempt++) {
			strings.clear();
			Displayable current = display().getCurrent();
			if (!(current instanceof MainScreen))
				return strings;
			J2SEMutableImage image = new J2SEMutableImage(176, 220);
			Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
			awt.setClip(0, 0, 176, 220);
			J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
				public void drawString(String s, int x, int y, int anchor) {
					strings.add(s);
					super.drawString(s, x, y, anchor);
				}
			};
			try {
				((MainScreen) current).paint(g);
				return strings;
			} catch (RuntimeException e) {
				// The game thread changed the screen while it was painted here: paint again.
				sleep(30);
			}
		}
		return strings;
	}

	/** Waits until the screen shows text containing the given string. */
	public static boolean waitFor(String text, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (String s : shown())
				if (s.contains(text))
					return true;
			sleep(50);
		}
		return false;
	}

	/** Waits until the game's screen state is the given one. */
	public static boolean waitForState(int state, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (MainScreen.state == state)
				return true;
			sleep(20);
		}
		return false;
	}

	/** From a fresh start to the main menu: boot logo, splash, title, then a key. */
	public static void toMainMenu() {
		start();
		if (!waitFor(MainMidlet.strings[64], 15000))
			throw new AssertionError("no title screen");
		press(FIRE);
		if (!waitForState(10, 5000))
			throw new AssertionError("no main menu");
		sleep(1000);
	}
}
