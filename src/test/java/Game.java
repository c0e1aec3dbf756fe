import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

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
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			KEY_ACCEL_LEFT = Canvas.KEY_NUM1, KEY_ACCEL_RIGHT = Canvas.KEY_NUM3;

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
		List<String> strings = new ArrayList<String>();
		for (String op : drawn())
			if (op.startsWith("text "))
				strings.add(op.substring(5));
		return strings;
	}

	/**
	 * What the current screen draws: "text S", "image X Y" and "clip X Y W H", painted once more
	 * into a recording Graphics.
	 */
	public static List<String> drawn() {
		final List<String> ops = new ArrayList<String>();
		for (int attempt = 0; attempt < 5; attempt++) {
			ops.clear();
			Displayable current = display().getCurrent();
			if (!(current instanceof MainScreen))
				return ops;
			J2SEMutableImage image = new J2SEMutableImage(176, 220);
			Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
			awt.setClip(0, 0, 176, 220);
			J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
				public void drawString(String s, int x, int y, int anchor) {
					ops.add("text " + s);
					super.drawString(s, x, y, anchor);
				}

				public void drawImage(Image img, int x, int y, int anchor) {
					ops.add("image " + x + " " + y);
					super.drawImage(img, x, y, anchor);
				}

				public void setClip(int x, int y, int w, int h) {
					ops.add("clip " + x + " " + y + " " + w + " " + h);
					super.setClip(x, y, w, h);
				}
			};
			try {
				((MainScreen) current).paint(g);
				return ops;
			} catch (RuntimeException e) {
				// The game thread changed the screen while it was painted here: paint again.
				sleep(30);
			}
		}
		return ops;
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

	/** A private field of the game's, as the program holds it now. */
	public static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			while (true)
				try {
					Field f = type.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner instanceof Class ? null : owner);
				} catch (NoSuchFieldException e) {
					if ((type = type.getSuperclass()) == null)
						throw e;
				}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int intField(Object owner, String name) {
		return ((Number) field(owner, name)).intValue();
	}

	public static MainScreen screen() {
		return (MainScreen) field(MainMidlet.instance, "game");
	}

	public static RaceScene race() {
		return (RaceScene) field(screen(), "raceScene");
	}

	/** The race's own sub-state: 4 countdown, 0 racing, 1 and 2 crashed, 5 time up, 6 results. */
	public static int raceState() {
		return raceInt("state");
	}

	/** A private int field of the race's, as the race holds it now. */
	public static int raceInt(String name) {
		return intField(race(), name);
	}

	/** The road row the player's car is on. */
	public static int row() {
		return -(player().position / 96);
	}

	public static GameState player() {
		return (GameState) field(race(), "player");
	}

	/** Waits until a list, message or garage has finished sliding in. */
	public static void waitIdle() {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end
				&& (intField(screen(), "slideOffset") != 0 || intField(screen(), "transitionProgress") != 0))
			sleep(20);
		sleep(100);
	}

	/** Moves the highlight of the list now shown to the given row and opens that entry. */
	public static void select(int row) {
		waitIdle();
		for (int i = intField(screen(), "selectedIndex"); i < row; i++)
			press(DOWN);
		for (int i = intField(screen(), "selectedIndex"); i > row; i--)
			press(UP);
		press(FIRE);
	}

	/** Holds the key until the race shows its results or leaves the race. */
	public static void driveToFinish(int key) {
		display().keyPressed(key);
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end && MainScreen.state == 0 && raceState() != 6)
			sleep(50);
		display().keyReleased(key);
	}

	/** From the main menu into a championship race with the first car. */
	public static void startChampionship() {
		select(0);
		waitForState(25, 5000);
		waitIdle();
		press(FIRE);
		if (!waitForState(0, 10000))
			throw new AssertionError("no race");
	}

	/** From the main menu into a time trial on the first track with the first car. */
	public static void startTimeTrial() {
		select(1);
		select(0);
		if (!waitForState(25, 5000))
			throw new AssertionError("no garage");
		waitIdle();
		press(FIRE);
		if (!waitForState(0, 10000))
			throw new AssertionError("no race");
	}

	/** Waits through the countdown. */
	public static void waitCountdown() {
		while (raceState() == 4)
			sleep(20);
	}

	/** Waits for the results of a finished race, ends the bonus count and leaves them. */
	public static void leaveResults() {
		if (!waitFor(MainMidlet.strings[64], 10000))
			throw new AssertionError("no results");
		press(FIRE);
		press(FIRE);
	}

	/** Records every state the game passes through, sampled far more often than it makes frames. */
	public static List<Integer> watchStates() {
		final List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
		Thread watcher = new Thread() {
			public void run() {
				while (true) {
					int state = MainScreen.state;
					if (states.isEmpty() || states.get(states.size() - 1) != state)
						states.add(state);
					Game.sleep(5);
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		return states;
	}

	/** The text field of the name form now shown. */
	public static TextField nameField() {
		long end = System.currentTimeMillis() + 5000;
		while (!(display().getCurrent() instanceof Form) && System.currentTimeMillis() < end)
			sleep(20);
		return (TextField) ((Form) display().getCurrent()).get(0);
	}

	/** Types the name into the form now shown and takes its OK command, as its soft key does. */
	public static void enterName(String name) {
		nameField().setString(name);
		Displayable form = display().getCurrent();
		try {
			java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			display().commandAction((Command) ((java.util.Vector<?>) commands.invoke(form)).get(0), form);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** From a fresh start to the main menu: boot logo, splash, title, then a key. */
	public static void toMainMenu() {
		start();
		reachMainMenu();
	}

	/** From the boot screens of a started game to the main menu. */
	public static void reachMainMenu() {
		if (!waitFor(MainMidlet.strings[64], 15000))
			throw new AssertionError("no title screen");
		press(FIRE);
		if (!waitForState(10, 5000))
			throw new AssertionError("no main menu");
		waitIdle();
	}
}
