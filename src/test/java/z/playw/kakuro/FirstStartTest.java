package z.playw.kakuro;

import static org.junit.Assert.*;
import static z.playw.kakuro.Emulator.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.media.Connector;
import app.media.KakuroCanvas;

/** A user code whose country picks no language; online scores and purchase off. */
public class FirstStartTest {

	@Test
	public void asksTheLanguageFirstAndShowsNoOnlineItems() throws Exception {
		// Country "099" picks no language, so the language menu 0 comes first.
		start("Kakuro-User-Code: 0991A2B", "Kakuro-Online-Scores: false", "Kakuro-Purchase: false");
		waitForMenu(0);
		choose("DEUTSCH");
		waitForMenu(1);
		assertEquals("TON", strings()[0]);
		// The chosen language is saved in the "kakurolang" record.
		assertEquals("DEUTSCH", KakuroMIDlet.readRecord("kakurolang").readUTF());
		press(RIGHT_SOFT);
		waitForMenu(3);
		assertFalse(KakuroCanvas.musicOn);
		press(FIRE);
		waitForMenu(2);
		List<String> items = Arrays.asList((String[]) field(game(), "menuItems"));
		assertTrue(items.contains(strings()[8]));
		// With online scores and purchase off, items 11 and 12 are left out of the menu.
		assertFalse(items.contains(strings()[11]));
		assertFalse(items.contains(strings()[12]));
		// The next start takes the saved language, or without one the country's, and asks no language
		loadAgainToMainMenu("TON");
		RecordStore.deleteRecordStore("kakurolang");
		// Without a saved language, country "044" gives the English "SOUND".
		Connector.userCode = "0441A2B";
		loadAgainToMainMenu("SOUND");
		// Item 3 ends the game; the test waits until the MIDlet is no longer current.
		choose(strings()[3]);
		KakuroMIDlet midlet = field(game(), "midlet");
		waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** The loading step of a start, run again by the game loop. */
	private static void loadAgainToMainMenu(String sound) throws Exception {
		// State 1 makes the game loop load again from the start.
		game().state = 1;
		waitForMenu(1);
		assertEquals(sound, strings()[0]);
		press(RIGHT_SOFT);
		waitForMenu(3);
		press(FIRE);
		waitForMenu(2);
	}
}
