/*
 * Picks each entry of the options menu twice and checks that the label and the GameScreen flag
 * flip on every pick, with no confirm step. Strings 26 and 28 are the labels for sound and
 * vibration on, 27 and 29 for them off. Turning sound back on must make the first MIDI player
 * current again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void soundAndVibrationFlipAtOnceAndTakeEffect() {
		Game.toMainMenu();
		Game.select(4);
		Game.waitIdle();
		// A fresh start shows both options on.
		assertEquals(Arrays.asList(MainMidlet.strings[26], MainMidlet.strings[28]), Game.shown());

		Game.select(0);
		assertEquals(Arrays.asList(MainMidlet.strings[27], MainMidlet.strings[28]), Game.shown());
		assertFalse(GameScreen.soundEnabled);
		Game.select(0);
		assertTrue(GameScreen.soundEnabled);
		// Sound on again restarts the menu track.
		Player[] players = (Player[]) Game.field(GameScreen.class, "midiPlayers");
		assertTrue(Game.field(GameScreen.class, "currentPlayer") == players[0]);
		assertEquals(0, Game.intField(GameScreen.class, "currentTrack"));

		Game.select(1);
		assertEquals(Arrays.asList(MainMidlet.strings[26], MainMidlet.strings[29]), Game.shown());
		assertFalse(GameScreen.vibrationEnabled);
		Game.select(1);
		assertTrue(GameScreen.vibrationEnabled);
		// Two flips of vibration bring back the starting labels.
		assertEquals(Arrays.asList(MainMidlet.strings[26], MainMidlet.strings[28]), Game.shown());
	}
}
