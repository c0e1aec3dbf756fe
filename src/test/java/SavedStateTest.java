import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Two starts of the game in two JVMs, which share MicroEmulator's file record store. */
public class SavedStateTest {
	/** One start: prints the options it finds, then, with "change", flips both and exits. */
	public static void main(String[] args) {
		Game.start("--rms", "file");
		Game.reachMainMenu();
		Game.select(4);
		Game.waitIdle();
		System.out.println("OPTIONS " + Game.shown());
		if (args.length > 0) {
			Game.select(0);
			Game.select(1);
			Game.sleep(500);
			Game.press(Game.SOFT_RIGHT);
			Game.sleep(1500);
			Game.select(6); // Exit saves the record store
			for (int i = 0; i < 100 && Game.screen().running; i++)
				Game.sleep(50);
			Game.sleep(500);
		}
		System.exit(0);
	}

	private static List<String> run(File home, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SavedStateTest"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> options = new ArrayList<String>();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line; (line = out.readLine()) != null;)
			if (line.startsWith("OPTIONS "))
				options.add(line.substring(8));
		process.waitFor();
		return options;
	}

	@Test
	public void aSecondStartShowsWhatTheFirstStored() throws Exception {
		DataInputStream lang = new DataInputStream(SavedStateTest.class.getResourceAsStream("/lang.dat"));
		String[] strings = new String[lang.readInt()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = lang.readUTF();
		File home = Files.createTempDirectory("racer-home").toFile();
		// No record yet: the defaults. Then sound and vibration are turned off and the game exits.
		assertEquals(Arrays.asList("[" + strings[26] + ", " + strings[28] + "]"), run(home, "change"));
		assertEquals(Arrays.asList("[" + strings[27] + ", " + strings[29] + "]"), run(home));
	}
}
