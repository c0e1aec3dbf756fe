import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PauseTest {
	private static int trackPos() {
		return Game.raceInt("trackPos");
	}

	private static void pause() {
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitForState(11, 3000));
		Game.waitIdle();
	}

	@Test
	public void pauseMenuQuitsRestartsHelpsTogglesAndResumes() {
		Game.toMainMenu();
		Game.startChampionship();
		Game.waitCountdown();
		Game.hold(Game.UP, 2000);

		pause();
		// The menu is drawn over the race, which stands still.
		int pos = trackPos();
		List<String> shown = Game.shown();
		assertTrue(shown.contains(MainMidlet.strings[30]) && shown.contains(MainMidlet.strings[31])
				&& shown.contains(MainMidlet.strings[2]) && shown.contains(MainMidlet.strings[26]));
		assertTrue(Game.drawn().contains("image 141 185"));
		Game.sleep(500);
		assertEquals(pos, trackPos());

		// Help: the help list, a page of it, and back to the pause menu.
		Game.select(2);
		assertTrue(Game.waitFor(MainMidlet.strings[9], 3000));
		Game.select(0);
		assertTrue(Game.waitForState(16, 3000));
		Game.waitIdle();
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(11, 3000));
		assertTrue(Game.waitFor(MainMidlet.strings[9], 3000));
		Game.waitIdle();
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitFor(MainMidlet.strings[30], 3000));

		// Sound off flips its label at once.
		Game.select(3);
		assertTrue(Game.waitFor(MainMidlet.strings[27], 2000));
		assertFalse(GameScreen.soundEnabled);

		// The right soft key resumes the race where it was.
		Game.waitIdle();
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitForState(0, 3000));
		assertEquals(pos, trackPos());
		Game.hold(Game.UP, 1000);
		assertTrue(trackPos() < pos);

		// Restart race: the same race from the start line.
		pause();
		Game.select(1);
		assertTrue(Game.waitForState(0, 3000));
		// The race reloads its track, then counts down from the start line.
		for (int i = 0; i < 100 && Game.raceState() != 4; i++)
			Game.sleep(20);
		assertEquals(4, Game.raceState());
		assertEquals(0, trackPos());

		// Quit race: the main menu.
		pause();
		Game.select(0);
		assertTrue(Game.waitForState(10, 3000));
		assertTrue(Game.waitFor(MainMidlet.strings[0], 3000));
	}
}
