import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineScoresTest {
	private static final String JAD = "src/main/jad/online-scores.jad";
	private Process server;

	@After
	public void stopServer() {
		if (server != null)
			server.destroy();
	}

	private static String port() throws Exception {
		Matcher url = Pattern.compile("Url: http://localhost:(\\d+)/")
				.matcher(new String(Files.readAllBytes(new File(JAD).toPath()), "UTF-8"));
		assertTrue(url.find());
		return url.group(1);
	}

	private void startServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
				port()).redirectErrorStream(true).start();
		// It says so once it listens.
		while (server.getInputStream().read() != '\n')
			;
	}

	/** From the main menu: High scores, then the given entry; returns once its message shows. */
	private static void highScores(int row) {
		Game.select(3);
		Game.select(row);
		assertTrue(Game.waitForState(15, 10000));
		Game.waitIdle();
	}

	/** Closes the message, then goes back from the High scores list to the main menu. */
	private static void closeMessage() {
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(10, 3000));
		Game.waitIdle();
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitFor(MainMidlet.strings[0], 3000));
		Game.waitIdle();
	}

	@Test
	public void submitsTheKeptScoreAndShowsTheOnlineList() throws Exception {
		Game.start("--propertiesjad", JAD);
		Game.reachMainMenu();
		Game.select(3);
		Game.waitIdle();
		assertEquals(4, ((String[]) Game.field(Game.screen(), "menuItems")).length);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitFor(MainMidlet.strings[0], 3000));
		Game.waitIdle();

		// Nothing new to submit yet.
		highScores(3);
		assertTrue(Game.waitFor(MainMidlet.strings[55].substring(0, 10), 1000));
		closeMessage();

		// A time trial keeps a score under a name.
		Game.startTimeTrial();
		Game.driveToFinish(Game.UP);
		Game.leaveResults();
		Game.enterName("Tester");
		assertTrue(Game.waitForState(15, 5000));
		Game.waitIdle();
		Game.press(Game.FIRE);
		assertTrue(Game.waitForState(10, 3000));

		// No server: the connection fails, and the score stays to be sent.
		highScores(3);
		assertTrue(Game.waitFor(MainMidlet.strings[56].substring(0, 10), 1000));
		closeMessage();

		// A server that answers status 0 (not 1): the same message, and the score stays.
		HttpServer refusing = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port())), 0);
		refusing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 12);
			exchange.getResponseBody().write(new byte[12]); // long time, int status
			exchange.close();
		});
		refusing.start();
		highScores(3);
		assertTrue(Game.waitFor(MainMidlet.strings[56].substring(0, 10), 1000));
		closeMessage();
		refusing.stop(0);

		// The server is up and empty: Online scores opens its message, twice.
		startServer();
		for (int i = 0; i < 2; i++) {
			highScores(2);
			assertTrue(Game.waitFor(MainMidlet.strings[52], 1000));
			assertFalse(Game.waitFor(MainMidlet.strings[56].substring(0, 10), 500));
			closeMessage();
		}
		highScores(3);
		assertTrue(Game.waitFor(MainMidlet.strings[61] + 1, 1000));
		assertTrue(Game.waitFor("1. Tester " + RaceScene.score, 1000));
		closeMessage();
		highScores(3);
		assertTrue(Game.waitFor(MainMidlet.strings[55].substring(0, 10), 1000));
		closeMessage();

		// The list, kept from the last answer.
		highScores(2);
		assertTrue(Game.waitFor("1. Tester " + RaceScene.score, 1000));
	}
}
