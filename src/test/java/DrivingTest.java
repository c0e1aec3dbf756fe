/*
 * Exercises a championship race: throttle and brake change the player's speed, the tilt keys shift
 * the camera, the left verge slows the car and steering into the guardrail throws sparks. A daemon
 * thread compares positions every 10 ms to count overtakes while the test thread drives, and by
 * the finish both rivals and player must have passed at least once.
 */
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DrivingTest {
	/** passes[0] counts the rivals that passed the player, passes[1] those the player passed. */
	private static int[] watchPasses() {
		final int[] passes = new int[2];
		Thread watcher = new Thread() {
			public void run() {
				boolean[] ahead = null;
				while (true) {
					GameState[] rivals = (GameState[]) Game.field(Game.race(), "rivals");
					boolean[] now = new boolean[rivals.length];
					for (int i = 0; i < rivals.length; i++) {
						// Position falls as a car moves forward: row() negates it, and the
						// throttle makes it drop. A smaller value therefore means ahead of the
						// player, and a flip from behind to ahead counts in slot 0.
						now[i] = rivals[i].position < Game.player().position;
						if (ahead != null && now[i] != ahead[i])
							passes[now[i] ? 0 : 1]++;
					}
					ahead = now;
					Game.sleep(10);
				}
			}
		};
		// The loop has no exit, so the thread is a daemon and cannot keep the JVM alive after the
		// test.
		watcher.setDaemon(true);
		watcher.start();
		return passes;
	}

	@Test
	public void throttleBrakeAndSteeringMoveTheCarRivalsRaceAndTheHudShows() {
		Game.toMainMenu();
		Game.startChampionship();
		Game.waitCountdown();
		int[] passes = watchPasses();
		int start = Game.player().position;
		Game.hold(Game.UP, 4000);
		int speed = Game.player().speed;
		assertTrue(speed > 4000);
		assertTrue(Game.player().position < start - 500); // about 1000 units in those 4 s

		List<String> hud = Game.drawn();
		assertTrue(hud.contains("image 141 185")); // speedometer
		assertTrue(hud.contains("image 20 40")); // progress bar
		assertTrue(hud.contains("clip 20 5 8 10")); // time, first digit
		assertTrue(hud.contains("clip 132 37 8 10") && hud.contains("clip 140 37 8 10")
				&& hud.contains("clip 148 37 8 10")); // rank n/7

		Game.hold(Game.DOWN, 800);
		assertTrue(Game.player().speed < speed);

		int camera = Game.raceInt("cameraShift");
		Game.hold(Game.KEY_ACCEL_LEFT, 500);
		assertTrue(Game.raceInt("cameraShift") > camera);
		camera = Game.raceInt("cameraShift");
		Game.hold(Game.KEY_ACCEL_RIGHT, 500);
		assertTrue(Game.raceInt("cameraShift") < camera);

		// Off the road on the left the car slows, though the throttle is held.
		Game.display().keyPressed(Game.UP);
		// Polls every 20 ms until speed reaches 5300 or 400 polls (about 8 s) pass, so the verge
		// check starts from speed.
		for (int i = 0; i < 400 && Game.player().speed < 5300; i++)
			Game.sleep(20);
		Game.display().keyReleased(Game.UP);
		speed = Game.player().speed;
		Game.display().keyPressed(Game.KEY_ACCEL_LEFT);
		// Bit 2 of combo is what HazardTest also waits on for left wheels off the road; the
		// one-second slowdown is timed from that moment.
		while ((Game.player().combo & 2) == 0)
			Game.sleep(10);
		Game.sleep(1000);
		Game.display().keyReleased(Game.KEY_ACCEL_LEFT);
		assertTrue(Game.player().speed < speed - 500);
		Game.display().keyPressed(Game.KEY_ACCEL_RIGHT);
		while ((Game.player().combo & 2) != 0)
			Game.sleep(10);
		Game.sleep(200);
		Game.display().keyReleased(Game.KEY_ACCEL_RIGHT);

		// Along the guardrail (rows 50 to 59) a steer into the wall throws sparks.
		Game.display().keyPressed(Game.UP);
		while (Game.row() < 51)
			Game.sleep(10);
		Game.display().keyReleased(Game.UP);
		Game.display().keyPressed(Game.KEY_ACCEL_LEFT);
		boolean sparks = false;
		while (Game.row() < 58 && !sparks)
			sparks = Game.raceInt("sparkCount") > 0;
		Game.display().keyReleased(Game.KEY_ACCEL_LEFT);
		assertTrue(sparks);
		Game.hold(Game.KEY_ACCEL_RIGHT, 300);

		Game.driveToFinish(Game.UP);
		assertTrue("rivals pass the player", passes[0] > 0);
		assertTrue("the player passes rivals", passes[1] > 0);
	}
}
