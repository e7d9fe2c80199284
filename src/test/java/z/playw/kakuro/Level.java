package z.playw.kakuro;

import static z.playw.kakuro.Emulator.*;

import app.media.KakuroCanvas;
import app.media.ResourceLoader;

/** A level file as SCOPE.md gives its format, and the board moves that play it. */
public final class Level {
	// Per cell: the solution digit, 0 for a clue or blank cell
	public final int[] solution = new int[100];
	public final boolean[] given = new boolean[100];

	/**
	 * The format: one byte a cell over 100 cells. 1 to 9 is the solution digit; zero or negative
	 * is a clue cell that takes one more byte. Then come a count and that many given cell indices.
	 */
	public Level(int number) {
		byte[] data = ResourceLoader.getInstance().loadBytes(number + ".dat");
		int i = 0;
		for (int cell = 0; cell < 100; cell++) {
			byte value = data[i++];
			if (value > 0 && value < 10) {
				solution[cell] = value;
			} else if (value <= 0) {
				i++;
			}
		}
		for (int count = data[i++]; count > 0; count--) {
			given[data[i++]] = true;
		}
	}

	public static byte[] grid() throws Exception {
		return field(KakuroCanvas.class, "grid");
	}

	public static int cursor() throws Exception {
		// Reads the position only once the cursor has stopped moving.
		waitFor("the cursor to stop", () -> (Boolean) field(game(), "cursorIdle"));
		return (Byte) field(KakuroCanvas.class, "cursorPos");
	}

	/** Moves the cursor cell by cell with the arrow keys. */
	public static void moveTo(int cell) throws Exception {
		// Moves along the row to the column first, then along the column. It gives up after 30
		// moves so that a cursor that cannot reach the cell fails rather than loops.
		for (int at = cursor(), moves = 0; at != cell; at = cursor(), moves++) {
			if (moves == 30) {
				throw new AssertionError("the cursor did not reach " + cell + ", it is at " + at);
			}
			if (at % 10 != cell % 10) {
				press(at % 10 < cell % 10 ? RIGHT : LEFT);
			} else {
				press(at / 10 < cell / 10 ? DOWN : UP);
			}
		}
	}

	public static void enter(int cell, int digit) throws Exception {
		moveTo(cell);
		digit(digit);
	}

	/** Fills every cell that is not given with its solution. */
	public void solve() throws Exception {
		for (int cell = 0; cell < 100; cell++) {
			if (solution[cell] != 0 && !given[cell]) {
				enter(cell, solution[cell]);
			}
		}
	}

	/** From the main menu into a level, past the help and the question that come first. */
	public static void play(int number, boolean... answers) throws Exception {
		choose(strings()[8]);
		waitForMenu(9);
		for (int i = 1; i < number; i++) {
			press(DOWN);
		}
		// The list's selected index equals the level number once the cursor is on it.
		waitFor("level " + number + " selected", () -> (Integer) field(game(), "selectedIndex") == number);
		press(FIRE);
		for (boolean answer : answers) {
			waitFor("a question", () -> game().dialog != null && game().dialog.type != 2);
			press(answer ? FIRE : RIGHT_SOFT);
		}
		// A final no leaves the game off the board, so there is no board to wait for.
		if (answers.length == 0 || answers[answers.length - 1]) {
			waitFor("the board", () -> game().state == 3);
		}
	}
}
