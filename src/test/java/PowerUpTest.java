import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest {
	private static int raceInt(String name) {
		return Game.intField(Game.race(), name);
	}

	/** Waits up to a second for the named race field to become non-zero. */
	private static boolean becomes(String name) {
		for (int i = 0; i < 100; i++) {
			if (raceInt(name) != 0)
				return true;
			Game.sleep(10);
		}
		return false;
	}

	@Test
	public void boxesGiveAnItemAndFiveUsesIt() {
		Game.toMainMenu();
		Game.startChampionship();
		int used = 0;
		Game.display().keyPressed(Game.UP);
		while (Game.raceState() != 6 && MainScreen.state == 0) {
			if (raceInt("boostTimer") == 0) {
				Game.sleep(20);
				continue;
			}
			// The holder cycles through the icons, then settles on the item.
			assertTrue(Game.drawn().contains("clip 79 6 18 21"));
			while (raceInt("pendingItem") == 0)
				Game.sleep(10);
			int item = raceInt("pendingItem");
			assertTrue(Game.drawn().contains("clip 79 6 18 21"));
			// A held key blocks every other press, so the throttle is let go for 5.
			Game.display().keyReleased(Game.UP);
			Game.press(Game.FIRE);
			assertEquals(0, raceInt("pendingItem"));
			switch (item) {
			case 1: // smoke
				assertTrue(becomes("smokeTimer"));
				break;
			case 2: // nitro: extra speed
				assertTrue(becomes("nitroTimer"));
				assertTrue(Game.player().score > 0);
				break;
			case 3: // lightning stalls every rival
				assertTrue(becomes("flashStage"));
				Game.sleep(800);
				for (GameState rival : (GameState[]) Game.field(Game.race(), "rivals"))
					assertTrue(rival.timer < 2000);
				break;
			case 4: // shield
				assertTrue(becomes("shieldTimer"));
				break;
			case 5: // special: car 0 jumps, and 5 jumps again while it lasts
				assertTrue(becomes("turboTimer"));
				Game.sleep(100);
				assertTrue(raceInt("jumpY") < 0);
				Game.sleep(1500);
				Game.press(Game.FIRE);
				Game.sleep(100);
				assertTrue(raceInt("jumpY") < 0);
				break;
			}
			used++;
			Game.display().keyPressed(Game.UP);
			while (raceInt("boostTimer") != 0)
				Game.sleep(20);
		}
		Game.display().keyReleased(Game.UP);
		assertTrue(used > 0);
	}
}
