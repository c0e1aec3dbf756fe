/*
 * Opens the help submenu, main menu entry 2, and checks its three pages. The controls page shows
 * the seven actions of string 10, each %U replaced by its key digit. The rules page scrolls off
 * its first line and back, and the power-up pages step right, and left with wrap-around. The right
 * soft key leaves to the help list, then to the main menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HelpTest {
	/**
	 * A page is state 15 and the help list state 10, the same as the main menu. waitIdle lets each
	 * slide-in finish before the next key.
	 */
	private static void open(int row) {
		Game.select(row);
		assertTrue(Game.waitForState(15, 3000));
		Game.waitIdle();
	}

	private static void close() {
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(10, 3000));
		Game.waitIdle();
	}

	@Test
	public void controlsRulesAndPowerUpPages() {
		Game.toMainMenu();
		Game.select(2);
		Game.waitIdle();

		open(0);
		List<String> shown = Game.shown();
		String[] actions = MainMidlet.strings[10].split("\n");
		for (int i = 0; i < 7; i++)
			assertTrue(shown.contains(actions[i].replace("%U", GameScreen.keyDigits[i])));
		close();

		open(1);
		String first = Game.shown().get(2); // after the title, drawn twice for its shadow
		assertTrue(MainMidlet.strings[11].startsWith(first));
		Game.press(Game.DOWN); // the rules run longer than the panel
		assertFalse(Game.shown().contains(first));
		Game.press(Game.UP);
		assertTrue(Game.shown().contains(first));
		close();

		open(2);
		assertTrue(Game.shown().contains(MainMidlet.strings[16]));
		assertTrue(Game.drawn().contains("clip 31 80 18 21")); // the smoke icon
		Game.press(Game.RIGHT);
		assertTrue(Game.shown().contains(MainMidlet.strings[17]));
		Game.press(Game.LEFT);
		Game.press(Game.LEFT); // from the first page round to the last
		assertTrue(Game.shown().contains(MainMidlet.strings[20]));
		assertTrue(Game.waitFor(MainMidlet.strings[25].substring(0, 10), 1000));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitForState(10, 3000));
		Game.waitIdle();
		assertTrue(Game.shown().contains(MainMidlet.strings[9]));

		Game.press(Game.SOFT_RIGHT);
		Game.sleep(1500);
		Game.waitIdle();
		assertTrue(Game.shown().contains(MainMidlet.strings[0]));
	}
}
