import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest {
	/** Waits up to a second and a half for a jump higher than a bounce (2 px). */
	private static boolean leavesTheGround() {
		for (int i = 0; i < 150; i++) {
			if (Game.raceInt("jumpY") < -512)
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
		// Straight ahead the car passes between a row's two boxes, touching their edges; a touch of
		// steering to the left, once it is up to speed, puts the left box in its way.
		Game.waitCountdown();
		Game.hold(Game.UP, 2000);
		Game.display().keyPressed(Game.KEY_ACCEL_LEFT);
		while (Game.raceInt("cameraShift") < 4)
			Game.sleep(5);
		Game.display().keyReleased(Game.KEY_ACCEL_LEFT);
		Game.display().keyPressed(Game.UP);
		while (Game.raceState() != 6 && MainScreen.state == 0) {
			if (Game.raceInt("boostTimer") == 0) {
				Game.sleep(20);
				continue;
			}
			// The holder cycles through the icons, then settles on the item.
			assertTrue(Game.drawn().contains("clip 79 6 18 21"));
			while (Game.raceInt("pendingItem") == 0)
				Game.sleep(10);
			int item = Game.raceInt("pendingItem");
			assertTrue(Game.drawn().contains("clip 79 6 18 21"));
			// A held key blocks every other press, so the throttle is let go for 5. The effects are
			// read as soon as the item is used, before a crash or a bump can end them.
			Game.display().keyReleased(Game.UP);
			Game.display().keyPressed(Game.FIRE);
			for (int i = 0; i < 200 && Game.raceInt("pendingItem") != 0; i++)
				Game.sleep(5);
			int smoke = Game.raceInt("smokeTimer"), nitro = Game.raceInt("nitroTimer");
			int lightning = Game.raceInt("lightningStage"), shield = Game.raceInt("shieldTimer");
			int special = Game.raceInt("specialTimer"), extra = 0;
			for (int i = 0; i < 30 && extra == 0; i++, Game.sleep(5))
				extra = Game.player().extraSpeed;
			Game.display().keyReleased(Game.FIRE);
			assertEquals(0, Game.raceInt("pendingItem"));
			switch (item) {
			case 1: // smoke
				assertTrue(smoke > 0);
				break;
			case 2: // nitro: extra speed
				assertTrue(nitro > 0 && extra > 0);
				break;
			case 3: // lightning stalls every rival
				assertTrue(lightning > 0);
				Game.sleep(800);
				for (GameState rival : (GameState[]) Game.field(Game.race(), "rivals"))
					assertTrue(rival.speed < 2000);
				break;
			case 4: // shield
				assertTrue(shield > 0);
				break;
			case 5: // special: car 0 jumps, and once landed 5 jumps again while it lasts
				assertTrue(special > 0);
				assertTrue(leavesTheGround());
				for (int ground = 0; ground < 10; ground = Game.raceInt("jumpY") == 0 ? ground + 1 : 0)
					Game.sleep(20);
				Game.press(Game.FIRE);
				assertTrue(Game.raceInt("specialTimer") > 0);
				assertTrue(leavesTheGround());
				break;
			}
			used++;
			Game.display().keyPressed(Game.UP);
			while (Game.raceInt("boostTimer") != 0)
				Game.sleep(20);
		}
		Game.display().keyReleased(Game.UP);
		assertTrue(used > 0);
	}
}
