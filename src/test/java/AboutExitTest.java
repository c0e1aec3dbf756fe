/*
 * Drives the main menu's sixth and seventh entries. The About page must show each line of string
 * 70, and 5 must return to the main menu, state 10. Exit must then stop the game loop, take the
 * canvas off the display and leave one record in the WACKY store.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AboutExitTest {
	@Test
	public void aboutShowsItsTextAndExitSavesAndEnds() throws Exception {
		Game.toMainMenu();
		Game.select(5);
		assertTrue(Game.waitForState(15, 3000));
		for (String line : MainMidlet.strings[70].split("\n"))
			assertTrue(Game.waitFor(line.substring(0, 10), 1000));
		Game.waitIdle();
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(10, 3000));

		Game.select(6);
		long end = System.currentTimeMillis() + 5000;
		while (Game.screen().running && System.currentTimeMillis() < end)
			Game.sleep(20);
		assertFalse(Game.screen().running);
		Game.sleep(500);
		// The counter is read twice, 500 ms apart; the values only match if no frame was drawn in
		// between.
		int frame = MainScreen.frameCounter;
		Game.sleep(500);
		assertTrue(frame == MainScreen.frameCounter); // the loop has stopped
		assertFalse(Game.display().getCurrent() instanceof MainScreen); // the MIDlet is gone
		RecordStore store = RecordStore.openRecordStore("WACKY", false);
		assertTrue(store.getNumRecords() == 1);
		store.closeRecordStore();
	}
}
