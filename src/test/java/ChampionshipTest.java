import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ChampionshipTest {
	@Test
	public void garageThenSixRacesWinTracksAndUnlockTheNextCar() {
		Game.toMainMenu();
		Game.select(0);
		assertTrue(Game.waitForState(25, 5000));
		Game.waitIdle();
		assertTrue(Game.waitFor(MainMidlet.strings[47], 2000)); // car 0 jumps
		// Cars 3 to 10 are locked on a fresh start: 5 does nothing there.
		for (int i = 0; i < 3; i++)
			Game.press(Game.RIGHT);
		assertEquals(3, RaceScene.carType);
		assertTrue(Game.waitFor(MainMidlet.strings[51], 2000));
		Game.press(Game.FIRE);
		Game.sleep(1000);
		assertEquals(25, MainScreen.state);
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals(10, RaceScene.carType); // left from car 0 wraps to car 10
		Game.press(Game.RIGHT);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitForState(10, 5000));

		Game.startChampionship();
		assertEquals(0, RaceScene.carType);
		List<Integer> states = Game.watchStates();
		// Which races are won depends on the rivals' random lanes, so each race checks its own
		// outcome: a win opens the track, a loss leaves it shut.
		for (int level = 0; level < 6; level++) {
			assertEquals(level, RaceScene.level);
			assertTrue(Game.waitFor(MainScreen.slotPrefixes[level % 3] + (level / 3 + 1), 5000));
			Game.driveToFinish(Game.UP);
			assertEquals(6, Game.raceState());
			boolean won = RaceScene.finishPlace == 0;
			Game.leaveResults();
			Game.sleep(1500);
			// The first track is open from the start; the others open on a win.
			assertEquals("track " + level + " opens on a win", won || level == 0,
					(MainScreen.selectedMask & 1 << level) != 0);
		}
		assertTrue(states.contains(33));
		assertTrue(states.contains(34));
		// The championship-won message names the next locked car, car 3.
		assertTrue(Game.waitFor((MainMidlet.strings[34] + MainMidlet.strings[35 + 3]).split("\n")[1], 5000));
		assertFalse(states.contains(32));

		// The score beats the table's tenth entry: the name form, then the table with it on top.
		Game.waitIdle();
		Game.press(Game.FIRE);
		Game.enterName("Champ");
		assertTrue(Game.waitFor("1. Champ - " + RaceScene.score, 5000));
		assertTrue(Game.waitFor("2. " + MainMidlet.strings[58] + " - 1000", 1000));
	}
}
