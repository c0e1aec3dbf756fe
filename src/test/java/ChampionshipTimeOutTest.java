/*
 * Starts a championship race and touches nothing until the time-up text, string 32, appears. The
 * race must then sit in sub-state 5 and reach state 10, having passed through state 32 but never
 * state 31.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ChampionshipTimeOutTest {
	@Test
	public void timeUpShowsTimeUpThenTakesTheResultsPath() {
		Game.toMainMenu();
		Game.startChampionship();
		List<Integer> states = Game.watchStates();
		// Nobody touches the throttle: the 90 s run out.
		assertTrue(Game.waitFor(MainMidlet.strings[32], 100000));
		for (int i = 0; i < 50 && Game.raceState() != 5; i++)
			Game.sleep(20);
		assertEquals(5, Game.raceState());
		assertTrue(Game.waitForState(10, 10000));
		assertTrue(states.contains(32));
		assertFalse(states.contains(31));
	}
}
