import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
	private static Player[] players;

	/** The player now set to play, and the track it loops (-1 for a track played once). */
	private static void assertPlaying(int track, int looping) {
		assertTrue(Game.field(GameScreen.class, "currentPlayer") == players[track]);
		assertEquals(looping, Game.intField(GameScreen.class, "currentTrack"));
	}

	@Test
	public void menuRaceAndFinishTracks() {
		Game.toMainMenu();
		players = (Player[]) Game.field(GameScreen.class, "midiPlayers");
		for (Player player : players)
			assertNotNull(player); // made from 0.mid to 4.mid
		assertPlaying(0, 0);

		Game.startChampionship();
		assertPlaying(1, 1); // the first track's variant
		Game.driveToFinish(Game.UP);
		assertPlaying(4, -1); // the finish, once
		Game.leaveResults();
		assertTrue(Game.waitForState(0, 5000));
		assertEquals(1, RaceScene.level);
		assertPlaying(2, 2); // the next track's variant

		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitForState(11, 3000));
		Game.select(0); // Quit race
		assertTrue(Game.waitForState(10, 3000));
		assertPlaying(0, 0);
	}
}
