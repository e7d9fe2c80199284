/*
 * Starts the game once to its main menu, then drives it with emulated key presses. It checks the
 * menu's items, switching sound off and on, choosing a language and its saved record, the help
 * dialogs, the about screen, and declining a question. Menu entries are chosen by their text from
 * `strings()`, so the steps follow whatever language is current. Each test that leaves the main
 * menu (menu 2) backs out to it with the right soft key, the state the next test expects.
 */
package z.playw.kakuro;

import static org.junit.Assert.*;
import static z.playw.kakuro.Emulator.*;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.media.Dialog;
import app.media.KakuroCanvas;
import app.media.SoundManager;

/** The default JAD: a British user code, online scores and purchase on. */
public class StartTest {

	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu(true);
	}

	@Test
	public void startsInEnglishWithEveryMainMenuItem() throws Exception {
		String[] strings = strings();
		assertEquals("MAIN MENU", strings[30]);
		List<String> items = Arrays.asList((String[]) field(game(), "menuItems"));
		// Each of these string-table entries must appear among the menu items; their order is not
		// checked.
		for (int i : new int[] {8, 10, 11, 12, 13, 17, 3}) {
			assertTrue(strings[i], items.contains(strings[i]));
		}
	}

	@Test
	public void soundCanBeSwitchedOffAndOnInTheOptions() throws Exception {
		assertTrue(KakuroCanvas.musicOn);
		int[] songs = field(KakuroCanvas.class, "songIds");
		assertTrue(songs[0] >= 0 && songs[1] >= 0);
		// `songIds[0]` is the menu song; the test waits until the sound manager reports it
		// playing.
		waitFor("the menu song", () -> (Integer) field(SoundManager.class, "playingIndex") == songs[0]);
		choose(strings()[10]);
		waitForMenu(5);
		// Options (menu 5), then the sound menu (8), where entry 20 turns sound off and entry 19
		// turns it on again.
		choose(strings()[18]);
		waitForMenu(8);
		choose(strings()[20]);
		waitForMenu(5);
		assertFalse(KakuroCanvas.musicOn);
		// With sound off nothing plays, so `playingIndex` is −1.
		assertEquals(-1, (int) (Integer) field(SoundManager.class, "playingIndex"));
		choose(strings()[18]);
		waitForMenu(8);
		choose(strings()[19]);
		waitForMenu(5);
		assertTrue(KakuroCanvas.musicOn);
		waitFor("the menu song again", () -> (Integer) field(SoundManager.class, "playingIndex") == songs[0]);
		press(RIGHT_SOFT);
		waitForMenu(2);
	}

	@Test
	public void optionsLanguageLoadsAndKeepsTheLanguage() throws Exception {
		choose(strings()[10]);
		waitForMenu(5);
		choose(strings()[25]);
		waitForMenu(7);
		// After this choice, `strings()` and `highStrings()` both return French text.
		choose("FRAN\u00c7AIS");
		waitForMenu(5);
		assertEquals("MENU PRINCIPAL", strings()[30]);
		assertEquals("ACHETER LE JEU COMPLET ?", highStrings()[16]);
		// The choice is saved as a UTF string in the "kakurolang" record.
		DataInputStream saved = KakuroMIDlet.readRecord("kakurolang");
		assertEquals("FRAN\u00c7AIS", saved.readUTF());
		choose(strings()[25]);
		waitForMenu(7);
		// Switching back to English keeps the menu texts the other tests expect.
		choose("ENGLISH");
		waitForMenu(5);
		assertEquals("MAIN MENU", strings()[30]);
		press(RIGHT_SOFT);
		waitForMenu(2);
	}

	@Test
	public void helpShowsTheRulesAndHowToPlay() throws Exception {
		choose(strings()[13]);
		waitForMenu(4);
		choose(strings()[14]);
		waitFor("the rules", () -> game().dialog != null);
		Dialog rules = game().dialog;
		// Pressing DOWN leaves the same rules dialog open; only FIRE closes it.
		assertEquals(1, rules.type);
		assertTrue(((Vector<?>) field(rules, "lines")).size() > 3);
		press(DOWN);
		assertSame(rules, game().dialog);
		press(FIRE);
		waitForMenu(4);
		choose(strings()[7]);
		waitFor("how to play", () -> game().dialog != null);
		assertTrue(((Vector<?>) field(game().dialog, "lines")).contains("ARROWS: MOVE"));
		press(FIRE);
		waitForMenu(4);
		press(RIGHT_SOFT);
		waitForMenu(2);
	}

	@Test
	public void aboutShowsTheVersionOfTheJad() throws Exception {
		choose(strings()[17]);
		waitFor("about", () -> game().dialog != null);
		// The about dialog shows the version given in the JAD.
		assertTrue(((Vector<?>) field(game().dialog, "lines")).contains("V.1.0.0"));
		press(RIGHT_SOFT);
		waitForMenu(2);
	}

	@Test
	public void aQuestionAnsweredNoLeavesTheGameRunning() throws Exception {
		choose(strings()[12]);
		waitFor("the buy question", () -> game().dialog != null);
		// The right soft key answers no; the canvas must still be running and shown.
		press(RIGHT_SOFT);
		waitForMenu(2);
		assertTrue((Boolean) field(KakuroCanvas.class, "running"));
		assertTrue(game().isShown());
	}
}
