import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TimeTrialTest {
	@Test
	public void listsTheOpenTracksThenRacesToTheResults() {
		Game.toMainMenu();
		Game.select(1);
		Game.waitIdle();
		// Only the first track is open on a fresh start.
		assertEquals(Arrays.asList(MainScreen.slotPrefixes[0] + 1), Game.shown());
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(25, 5000));
		Game.waitIdle();
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(0, 10000));
		assertEquals(1, RaceScene.mode);
		assertEquals(0, RaceScene.level);
		List<Integer> states = Game.watchStates();
		Game.driveToFinish(Game.UP);
		Game.leaveResults();
		Game.sleep(1500);
		assertTrue(states.contains(32));
		// A first time beats the default best, so the name form follows.
		assertTrue(Game.display().getCurrent() instanceof Form);
	}
}
