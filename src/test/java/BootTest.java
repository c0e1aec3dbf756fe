/*
 * Collects each distinct string the main menu draws while stepping down eight times, then checks
 * they are strings 0 to 6 in that order, so the menu holds exactly seven entries.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BootTest {
	@Test
	public void titleKeyOpensTheMainMenuWithItsSevenEntries() {
		Game.toMainMenu();
		List<String> menu = new ArrayList<String>();
		// Four rows show at a time; 8 scrolls through the rest.
		for (int i = 0; i < 8; i++) {
			for (String s : Game.shown())
				if (!menu.contains(s))
					menu.add(s);
			Game.press(Game.DOWN);
		}
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 7; i++)
			expected.add(MainMidlet.strings[i]);
		assertEquals(expected, menu);
	}
}
