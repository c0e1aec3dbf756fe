import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideShowTest {
	@Test
	public void hidingSuspendsTheLoopAndTheRaceComesBackPaused() {
		Game.toMainMenu();
		Game.startChampionship();
		Game.waitCountdown();
		Game.hold(Game.UP, 1000);

		// The host hides the canvas, as for a call, then shows it again.
		Game.screen().hideNotify();
		assertTrue(MainScreen.suspended);
		Game.sleep(200);
		int frame = MainScreen.frameCounter;
		Game.sleep(500);
		assertEquals(frame, MainScreen.frameCounter);
		Game.screen().showNotify();
		assertTrue(Game.waitForState(11, 3000)); // the race asks for its pause menu
		assertTrue(MainScreen.frameCounter > frame);
		// The race's looping track is started again.
		assertEquals(1, Game.intField(GameScreen.class, "currentTrack"));

		Game.waitIdle();
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitForState(0, 3000));
		// The host pauses the MIDlet: the race asks for its pause menu too.
		MIDletBridge.getMIDletAccess(MainMidlet.instance).pauseApp();
		assertTrue(Game.waitForState(11, 3000));
	}
}
