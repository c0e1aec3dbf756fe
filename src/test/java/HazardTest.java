import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {
	@Test
	public void crestsWaterBouldersAndPostsTakeEffect() {
		Game.toMainMenu();
		Game.startChampionship();
		Game.display().keyPressed(Game.UP);
		// Where the hill (rows 28 to 39) bends down the car is thrown up, and it lands again.
		boolean airborne = false;
		while (Game.row() < 42)
			airborne |= Game.raceInt("jumpY") < 0;
		assertTrue(airborne);
		assertTrue(Game.raceInt("jumpY") == 0);

		// Water (rows 43 to 46) splashes and slows.
		while (Game.row() < 43)
			Game.sleep(5);
		int speed = Game.player().speed;
		boolean splash = false;
		while (Game.row() < 47)
			if (Game.player().combo == 1 && !splash)
				for (String op : Game.drawn())
					splash |= op.startsWith("clip ") && op.endsWith(" 21 14"); // a splash cell
		assertTrue(splash);
		assertTrue(Game.player().speed < speed);

		// Boulders fall from the guardrail (rows 50 to 59) and land on both road edges, the left
		// one at a negative x, then roll onto the road.
		boolean falling = false;
		int landedSides = 0;
		while (Game.row() < 62) {
			int[] boulders = (int[]) Game.field(Game.race(), "obstacles");
			for (int i = 0; i < boulders.length; i += 13) {
				falling |= boulders[i + 10] == 1;
				if (boulders[i + 10] == 2)
					landedSides |= 1 << (boulders[i + 11] & 1);
			}
		}
		assertTrue(falling);
		assertEquals(3, landedSides);

		// Posts (rows 79 to 82) crash a car whose left wheels are off the road: it recovers and
		// races on.
		while (Game.row() < 77)
			Game.sleep(5);
		Game.display().keyReleased(Game.UP);
		Game.display().keyPressed(Game.KEY_ACCEL_LEFT);
		while ((Game.player().combo & 2) == 0)
			Game.sleep(5);
		Game.display().keyReleased(Game.KEY_ACCEL_LEFT);
		Game.display().keyPressed(Game.UP);
		boolean crashed = false;
		while (Game.row() < 83 && !crashed)
			crashed = Game.raceState() == 1;
		Game.display().keyReleased(Game.UP);
		assertTrue(crashed);
		boolean recovering = false;
		while (Game.raceState() != 0)
			recovering |= Game.raceState() == 2;
		assertTrue(recovering);
		Game.hold(Game.UP, 1000);
		assertTrue(Game.player().speed > 0);
	}
}
