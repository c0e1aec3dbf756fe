import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameEntryTest {
	@Test
	public void aBestTimeAsksTheNameKeepsItAndSavesTheStore() throws Exception {
		Game.toMainMenu();
		Game.startTimeTrial();
		Game.driveToFinish(Game.UP);
		Game.leaveResults();
		assertEquals(MainMidlet.strings[57], Game.nameField().getString());
		assertEquals(15, Game.nameField().getMaxSize());
		Game.enterName("Tester");
		// The time trial table: the first track's best is now this time, under the name.
		assertTrue(Game.waitFor("Tester - " + RaceScene.bonus, 5000));
		assertTrue(Game.waitFor(MainMidlet.strings[1], 1000));

		RecordStore store = RecordStore.openRecordStore("WACKY", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		record.readBoolean();
		record.readBoolean();
		record.readInt();
		record.readInt();
		assertEquals(false, record.readBoolean()); // a new score waits to be submitted
		assertEquals(RaceScene.score, record.readInt());
		assertEquals("Tester", record.readUTF());
		assertEquals("Tester", record.readUTF());
		for (int i = 0; i < 10 + 5; i++) {
			record.readUTF();
			record.readInt();
		}
		assertEquals("Tester", record.readUTF()); // best time of track 0, written last
		assertEquals(RaceScene.bonus, record.readInt());
		store.closeRecordStore();
	}
}
