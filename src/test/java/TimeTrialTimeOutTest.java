/*
 * Starts a time trial with no key pressed and waits out its clock for the message. The game must
 * then reach state 10 through state 31, never passing state 32.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TimeTrialTimeOutTest {
	@Test
	public void timeUpReturnsToTheMainMenu() {
		Game.toMainMenu();
		Game.startTimeTrial();
		assertEquals(1, RaceScene.mode);
		List<Integer> states = Game.watchStates();
		assertTrue(Game.waitFor(MainMidlet.strings[32], 100000));
		assertTrue(Game.waitForState(10, 10000));
		assertTrue(states.contains(31));
		assertFalse(states.contains(32));
	}
}
