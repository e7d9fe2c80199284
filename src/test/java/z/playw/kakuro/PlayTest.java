/*
 * Plays level 1 from the keys, in name order, each test starting where the previous one stopped.
 * The board is read as 100 cells of 12 bytes: byte 1 holds the digit, bytes 2 and 3 hold pencil
 * notes as nibbles, and bytes 8 to 10 hold marks. The drawn board image is sampled to check
 * colours.
 */
package z.playw.kakuro;

import static org.junit.Assert.*;
import static z.playw.kakuro.Emulator.*;
import static z.playw.kakuro.Level.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.media.KakuroCanvas;

/** Level 1 played from the keys, in order: the tests go on from one another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static final Level level = new Level(1);

	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu(false);
	}

	private static int[] levelStats(int level) {
		return game().levelStats[level - 1];
	}

	/** The colours drawn in a cell of the board image. */
	private static boolean cellShows(int cell, int colour) throws Exception {
		// Cells sit 16 pixels apart in a grid 10 wide, and 17 pixels take in the shared border, so
		// cell 25 samples from x 80, y 32.
		Image board = field(KakuroCanvas.class, "boardImage");
		int[] pixels = new int[17 * 17];
		board.getRGB(pixels, 0, 17, cell % 10 * 16, cell / 10 * 16, 17, 17);
		for (int pixel : pixels) {
			// The mask drops alpha so that only RGB is compared.
			if ((pixel & 0xFFFFFF) == colour) {
				return true;
			}
		}
		return false;
	}

	private static final int RED = 0xD00000, BLUE = 0x0050C0;

	@Test
	public void a_firstLevelShowsTheHelpThenTheBoard() throws Exception {
		play(1, true);
		assertEquals(1, (int) (Integer) field(KakuroCanvas.class, "levelIndex"));
		assertEquals(25, cursor());
		byte[] grid = grid();
		// Cell 15 holds the given 6 and cell 25 is empty; their first bytes, 3 and 2, tell the two
		// kinds apart.
		assertEquals(3, grid[15 * 12]);
		assertEquals(6, grid[15 * 12 + 1]);
		assertEquals(2, grid[25 * 12]);
		assertEquals(0, grid[25 * 12 + 1]);
		moveTo(29);
		press(RIGHT);
		// Moving right from 29 wraps to 20 in the same row.
		assertEquals(20, cursor());
		for (int move = 0; move < 3; move++) {
			cursor();
			press(UP);
		}
		// Three moves up from 20 wrap past the top row to 90.
		assertEquals(90, cursor());
	}

	@Test
	public void b_digitsGoInAndOut() throws Exception {
		enter(25, 8);
		assertEquals(8, grid()[25 * 12 + 1]);
		assertTrue(cellShows(25, BLUE));
		digit(0);
		assertEquals(0, grid()[25 * 12 + 1]);
		enter(26, 7);
		press(CLEAR);
		assertEquals(0, grid()[26 * 12 + 1]);
	}

	@Test
	public void c_wrongSumsAndRepeatsAreMarkedUntilMended() throws Exception {
		byte[] grid = grid();
		enter(34, 9);
		enter(35, 8);
		// With two of the three cells filled, no sum mark shows yet.
		assertEquals(0, grid[35 * 12 + 9]);
		enter(36, 7);
		// The full run 9, 8, 7 marks each of its cells.
		for (int cell : new int[] {34, 35, 36}) {
			assertEquals("across sum of " + cell, 1, grid[cell * 12 + 9]);
		}
		assertEquals(1, grid[34 * 12 + 8]);
		assertTrue(cellShows(35, RED));
		digit(0);
		// Emptying one cell removes its mark and its red.
		assertEquals(0, grid[35 * 12 + 9]);
		assertTrue(cellShows(35, BLUE) && !cellShows(35, RED));
		enter(34, 7);
		assertEquals(0, grid[34 * 12 + 8]);

		enter(56, 3);
		enter(66, 3);
		// Cells 56 and 66 share a column, so the two 3s mark a repeat in byte 10.
		assertEquals(1, grid[56 * 12 + 10]);
		assertEquals(1, grid[66 * 12 + 10]);
		assertTrue(cellShows(56, RED));
		digit(0);
		assertEquals(0, grid[56 * 12 + 10]);
		assertFalse(cellShows(56, RED));
	}

	@Test
	public void d_selectTogglesPencilNotesIntoTheFourCorners() throws Exception {
		moveTo(25);
		press(FIRE);
		assertTrue((Boolean) field(KakuroCanvas.class, "penMode"));
		digit(1);
		digit(2);
		digit(3);
		digit(9);
		byte[] grid = grid();
		// Notes 1 and 2 go in byte 2 and notes 3 and 9 in byte 3, one nibble per corner; pen mode
		// ends after the fourth note.
		assertEquals(0x12, grid[25 * 12 + 2]);
		assertEquals((byte) 0x39, grid[25 * 12 + 3]);
		assertFalse(field(KakuroCanvas.class, "penMode"));
		press(FIRE, RIGHT);
		digit(0);
		// After select and right, 0 empties the low nibble, so 0x12 becomes 0x10.
		assertEquals(0x10, grid[25 * 12 + 2]);
		press(FIRE);
		digit(5);
		assertEquals(5, grid[25 * 12 + 1]);
		digit(0);
		assertEquals(0x10, grid[25 * 12 + 2]);
		// Leaves 5 in cell 25 for the next test.
		digit(5);
	}

	@Test
	public void e_pauseMenuClearsTheCellOrTheBoard() throws Exception {
		enter(26, 7);
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> game().state == 4 && KakuroCanvas.menuId == 10);
		// strings()[34] clears the current cell, 26, only; cell 25 keeps its 5.
		choose(strings()[34]);
		waitFor("the board", () -> game().state == 3);
		byte[] grid = grid();
		assertEquals(0, grid[26 * 12 + 1]);
		assertEquals(5, grid[25 * 12 + 1]);
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> game().state == 4);
		choose(strings()[33]);
		waitFor("the board", () -> game().state == 3);
		// After the whole-board clear, each playable cell holds its given digit or 0, and no
		// notes.
		for (int cell = 0; cell < 100; cell++) {
			if (level.solution[cell] != 0) {
				assertEquals("cell " + cell, level.given[cell] ? level.solution[cell] : 0, grid[cell * 12 + 1]);
				assertEquals("notes of cell " + cell, 0, grid[cell * 12 + 2] | grid[cell * 12 + 3]);
			}
		}
	}

	@Test
	public void f_savedLevelResumesWithItsBoardAndTime() throws Exception {
		enter(25, 8);
		enter(34, 7);
		Thread.sleep(1500);
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> game().state == 4);
		int time = (Integer) field(game(), "levelTime");
		byte[] board = grid().clone();
		choose(strings()[35]);
		waitForMenu(2);
		// State 2 marks the saved level, and stats[1] holds its time.
		assertEquals(2, levelStats(1)[0]);
		assertEquals(time, levelStats(1)[1]);
		choose(strings()[8]);
		waitForMenu(9);
		waitFor("the level info", () -> game().dialog != null);
		assertEquals(strings()[32], ((java.util.Vector<?>) field(game().dialog, "lines")).get(0));
		press(FIRE);
		waitFor("the board", () -> game().state == 3);
		assertArrayEquals(board, grid());
		assertTrue((Integer) field(game(), "levelTime") >= time);
		Thread.sleep(1500);
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> game().state == 4);
		choose(strings()[35]);
		waitForMenu(2);
		// Another 1500 ms in play must add at least one second.
		assertTrue(levelStats(1)[1] >= time + 1000);
	}

	@Test
	public void g_anotherLevelAsksFirstWhileOneIsSaved() throws Exception {
		play(2, false);
		waitForMenu(9);
		// Starting level 2 while level 1 is saved stops at menu 9, and level 1 stays saved.
		assertEquals(2, levelStats(1)[0]);
		press(RIGHT_SOFT);
		waitForMenu(2);
		play(2, true);
		assertEquals(2, (int) (Integer) field(KakuroCanvas.class, "levelIndex"));
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> game().state == 4);
		choose(strings()[35]);
		waitForMenu(2);
		// Opening level 2 dropped level 1's save.
		assertEquals(0, levelStats(1)[0]);
	}

	@Test
	public void h_solvingScoresAndShowsTheResults() throws Exception {
		play(1, true);
		level.solve();
		waitFor("the solved level", () -> KakuroCanvas.subState == 1);
		assertEquals(1, KakuroCanvas.characterAnimation);
		waitFor("the results and a tip", () -> KakuroCanvas.menuId == 11 && game().dialog != null);
		int[] stats = levelStats(1);
		assertEquals(1, stats[0]);
		// The score is 2000 less one point per 3000 ms, so 60000 ms gives 1980.
		assertEquals(2000 - stats[1] / 3000, stats[2]);
		assertEquals(1, stats[3]);
		press(FIRE);
		waitFor("the score offer", () -> game().dialog != null && KakuroCanvas.menuId == 15);
		press(RIGHT_SOFT);
		waitForMenu(2);
		choose(strings()[8]);
		waitForMenu(9);
		waitFor("the level info", () -> game().dialog != null);
		// The level info now begins with the score followed by strings()[37].
		assertEquals(stats[2] + " " + strings()[37], ((java.util.Vector<?>) field(game().dialog, "lines")).get(0));
	}
}
