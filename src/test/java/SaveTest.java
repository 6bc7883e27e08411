/*
 * Saves a battle through the battle menu into slot 0 or 1, then opens the load screen and checks
 * the record store "ki" and the canvas field savedProgress. Records are counted by opening the
 * store straight from the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 8 and 14: the battle menu saves into progress one or two, the load screen shows the slots
 * from the record store "ki" and resumes them.
 */
public class SaveTest extends Game {

	void save(int slot) throws Exception {
		// Opens the battle menu, then taps the slot row; rows sit 30 pixels apart, so slot 1 is at
		// y 134.
		tap(218, 260);
		tap(120, 104 + 30 * slot);
	}

	void toLoadScreen() throws Exception {
		tap(218, 260);
		tap(120, 224);
		waitFor(2);
		choose(4);
		waitFor(10);
	}

	int records() throws Exception {
		// Create is true, so a store that does not exist yet counts as zero records instead of
		// throwing.
		RecordStore store = RecordStore.openRecordStore("ki", true);
		int count = store.getNumRecords();
		store.closeRecordStore();
		return count;
	}

	@Test
	public void savedInThePreludeAndAtTurnThreeBothShowAndLoadBack() throws Exception {
		toBattle();
		save(0);
		assertEquals(6, records());
		tap(120, 150);
		endTurn();
		endTurn();
		tapTile(3, 12);
		tapTile(3, 10);
		save(1);
		assertEquals(12, records());
		int[][] saved = units();
		toLoadScreen();
		assertArrayEquals(new int[] { 0, 0, 0, 3 }, (int[]) get(canvas, "savedProgress"));
		tap(120, 200);
		waitFor(9);
		waitFor(5);
		assertEquals(3, get(battle(), "turn"));
		for (int i = 0; i < saved.length; i++) {
			assertArrayEquals(saved[i], units()[i]);
		}
		toLoadScreen();
		tap(120, 40);
		waitFor(5);
		assertEquals(0, get(battle(), "turn"));
		assertEquals(600, units()[0][FORCE]);
		assertEquals(12, units()[0][Y]);
	}

	@Test
	public void emptyOrOddStoresShowEmptySlotsThatDoNothing() throws Exception {
		toMenu(false);
		RecordStore store = RecordStore.openRecordStore("ki", true);
		// Five one-byte records make an odd store, and the load screen shows all four
		// savedProgress entries as -1.
		for (int i = 0; i < 5; i++) {
			store.addRecord(new byte[] { 0 }, 0, 1);
		}
		store.closeRecordStore();
		choose(4);
		waitFor(10);
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, (int[]) get(canvas, "savedProgress"));
		tap(120, 40);
		tap(120, 200);
		// Still state 10: neither empty slot loads anything.
		assertEquals(10, state());
	}

	@Test
	public void slotTwoFirstWritesAnEmptySlotOneAndASlotIsOverwritten() throws Exception {
		toBattle();
		save(1);
		// Twelve records after saving only slot 1, as many as after saving both slots.
		assertEquals(12, records());
		tap(120, 150);
		save(1);
		assertEquals(12, records());
		toLoadScreen();
		assertArrayEquals(new int[] { -1, -1, 0, 1 }, (int[]) get(canvas, "savedProgress"));
		tap(120, 40);
		assertEquals(10, state());
	}
}
