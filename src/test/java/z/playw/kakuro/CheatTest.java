/*
 * Types 1, 9, 8, 0 in the main menu, then checks that a level solved by one key scores from a 500
 * base.
 */
package z.playw.kakuro;

import static org.junit.Assert.*;
import static z.playw.kakuro.Emulator.*;

import org.junit.Test;

import app.media.KakuroCanvas;

public class CheatTest {

	@Test
	public void keys1980InTheMainMenuLetAnyKeySolveALevelFor500() throws Exception {
		startToMainMenu(false);
		digit(1);
		digit(9);
		digit(8);
		// Three of the four keys are not enough yet.
		assertFalse(KakuroCanvas.cheated);
		digit(0);
		assertTrue(KakuroCanvas.cheated);
		Level.play(1, true);
		digit(5);
		waitFor("the solved level", () -> KakuroCanvas.subState == 1);
		int[] stats = game().levelStats[0];
		assertEquals(500, (int) (Integer) field(KakuroCanvas.class, "baseBonus"));
		// The score is 500 less one point per 3000 ms, so 6000 ms gives 498.
		assertEquals(500 - stats[1] / 3000, stats[2]);
		assertEquals(1, stats[0]);
	}
}
