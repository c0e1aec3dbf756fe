/*
 * A MIDlet entry point that loads the string table, builds MainScreen and passes lifecycle events
 * on as MainScreen flags. It also looks up strings and fills "%U" placeholders.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	public static String[] strings;
	private MainScreen game;

	public MainMidlet() {
		instance = this;
		loadStrings("/lang.dat");
		this.game = new MainScreen(this);
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (this.game != null)
			MainScreen.exitRequested = true;
	}

	/**
	 * Saves the record store first, then clears running to end the game loop.
	 */
	public final void destroyApp(final boolean unconditional) {
		MainScreen.saveRecordStore("WACKY");
		this.game.running = false;
	}

	/**
	 * The resource holds an int count followed by that many UTF strings. If reading fails partway,
	 * the remaining entries stay null. The close sits in its own try so it runs even after a
	 * failed read.
	 */
	public static final void loadStrings(final String s) {
		DataInputStream dInput = null;
		try {
			dInput = new DataInputStream(instance.getClass().getResourceAsStream(s));
			strings = new String[dInput.readInt()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = dInput.readUTF();
		} catch (Exception e) {
		}
		try {
			dInput.close();
		} catch (Exception e) {
		}
	}

	public static final String getString(final int id) {
		return strings[id];
	}

	/**
	 * Each argument fills the next "%U" in order. For example, "%U of %U" with {"3","5"} gives "3
	 * of 5".
	 */
	public static final String formatString(final int patternIndex, final String[] args) {
		String source = getString(patternIndex);
		if (args.length == 1)
			source = replaceFirst(source, "%U", args[0]);
		else
			for (int i = 0; i < args.length; i++)
				source = replaceFirst(source, "%U", args[i]);
		return source;
	}

	/**
	 * Only the first match is replaced, and s comes back unchanged if there is no match.
	 */
	public static final String replaceFirst(final String s, final String source, final String dest) {
		String message = null;
		int idx = 0;
		if ((idx = s.indexOf(source)) != -1)
			message = s.substring(0, idx) + dest + s.substring(idx + source.length());
		else
			message = s;
		return message;
	}
}
