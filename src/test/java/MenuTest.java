import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MenuTest {
	@Test
	public void bootSplashTitleThenAMenuThatSlidesScrollsAndOpens() {
		long start = System.currentTimeMillis();
		Game.start();
		assertTrue(Game.waitForState(21, 10000)); // the splash
		assertTrue(System.currentTimeMillis() - start >= 750); // after the boot logo
		assertTrue(Game.waitForState(22, 10000)); // the title
		assertTrue(Game.waitFor(MainMidlet.strings[64], 2000));
		Game.sleep(500);
		assertTrue(Game.intField(Game.screen(), "logoPos") > 0); // the logo grows in
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(10, 5000));

		// The rows slide in one after another.
		int least = 4;
		for (int i = 0; i < 20; i++) {
			least = Math.min(least, Game.shown().size());
			Game.sleep(50);
		}
		assertTrue(least < 4);
		Game.waitIdle();
		assertEquals(4, Game.shown().size());

		// 8 and 2 move the highlight; past the fourth row the list scrolls.
		for (int i = 0; i < 5; i++)
			Game.press(Game.DOWN);
		assertEquals(5, Game.intField(Game.screen(), "selectedIndex"));
		List<String> shown = Game.shown();
		assertTrue(shown.contains(MainMidlet.strings[5]) && !shown.contains(MainMidlet.strings[0]));
		Game.press(Game.UP);
		assertEquals(4, Game.intField(Game.screen(), "selectedIndex"));

		// The left soft key opens the highlighted entry, About, like 5 does.
		Game.press(Game.DOWN);
		Game.press(Game.SOFT_LEFT);
		assertTrue(Game.waitForState(15, 3000));
		assertTrue(Game.waitFor(MainMidlet.strings[70].split("\n")[0].substring(0, 10), 3000));
	}
}
