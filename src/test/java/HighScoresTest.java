/*
 * Opens the high-score submenu, which has only two entries, and checks both tables. The score
 * table starts at 1000 and, after scrolling, shows 100 in tenth place. The times table starts with
 * track 1 under the first prefix and, ten presses down, shows track 2 under the third.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HighScoresTest {
	@Test
	public void tablesShowTenScoresAndSixTimesBestFirst() {
		Game.toMainMenu();
		Game.select(3);
		Game.waitIdle();
		assertEquals(2, ((String[]) Game.field(Game.screen(), "menuItems")).length); // no online entries
		Game.select(0);
		assertTrue(Game.waitForState(15, 3000));
		Game.waitIdle();
		List<String> shown = Game.shown();
		assertTrue(shown.contains("1. " + MainMidlet.strings[58] + " - 1000"));
		// Seven lines fit; 8 scrolls to the tenth.
		for (int i = 0; i < 3; i++)
			Game.press(Game.DOWN);
		assertTrue(Game.shown().contains("10. " + MainMidlet.strings[58] + " - 100"));
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(10, 3000));

		Game.select(1);
		assertTrue(Game.waitForState(15, 3000));
		Game.waitIdle();
		shown = Game.shown();
		assertTrue(shown.contains(MainScreen.slotPrefixes[0] + 1));
		assertTrue(shown.contains(MainMidlet.strings[58] + " - 600"));
		for (int i = 0; i < 10; i++)
			Game.press(Game.DOWN);
		shown = Game.shown();
		assertTrue(shown.contains(MainScreen.slotPrefixes[2] + 2));
		assertTrue(shown.contains(MainMidlet.strings[60] + " - 100"));
	}
}
