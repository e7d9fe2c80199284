/*
 * Drives online scores end to end: a local score server on port 8642 takes requests from other
 * players, sent through send, and from the game in the emulator. The tests run in name order and
 * build on one another. Each leaves the game at the main menu, and the server's stored players and
 * aliases carry into the next test.
 */
package z.playw.kakuro;

import static org.junit.Assert.*;
import static z.playw.kakuro.Emulator.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.media.KakuroCanvas;
import scoreserver.ScoreServer;

/** Online scores against the server stand-in, in order: the tests go on from one another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	private static ScoreServer server;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		// The port matches the URL used in send; the game itself posts to the scores URL from its
		// JAD.
		server = new ScoreServer(8642);
		startToMainMenu(false);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Another phone's request to the server, as Connector sends it; returns the status. */
	private static int send(int type, String userCode, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8642/scores").openConnection();
		connection.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.writeByte(type);
		out.writeUTF(userCode);
		out.write(body);
		out.close();
		return new DataInputStream(connection.getInputStream()).read();
	}

	/** Another player with an alias and a score for one level. */
	private static void player(String userCode, String alias, int score) throws Exception {
		// Type 2 registers the alias as raw bytes, and the test expects status 0.
		assertEquals(0, send(2, userCode, alias.getBytes()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {1, 67, 1});
		out.writeLong(1);
		out.writeByte(5);
		// The alias goes as a length byte followed by its bytes, the form Connector.readString
		// reads.
		out.writeByte(alias.length());
		out.write(alias.getBytes());
		out.writeByte(3);
		out.writeInt(score);
		out.writeInt(60);
		out.writeByte(1);
		assertEquals(0, send(0, userCode, bytes.toByteArray()));
	}

	private static Object[] rows() throws Exception {
		return field(game(), "highScoreRows");
	}

	private static Object row(int index, String name) throws Exception {
		return field(rows()[index], name);
	}

	/**
	 * Each key gives the number of presses in its tens and the digit in its ones, so 12 presses 2
	 * once and 26 presses 6 twice, giving "AN". The pause lets the letter settle before the next
	 * key.
	 */
	private static void typeText(int... keys) throws Exception {
		for (int key : keys) {
			for (int times = key / 10; times > 0; times--) {
				digit(key % 10);
			}
			Thread.sleep(600);
		}
	}

	@Test
	public void a_aliasIsCheckedTypedAndATakenOneAnsweredWithASuggestion() throws Exception {
		player("0330000001", "ANNA", 1900);
		choose(strings()[11]);
		waitForMenu(12);
		choose(strings()[27]);
		waitFor("the alias question", () -> game().dialog != null);
		press(FIRE);
		waitFor("the alias box", () -> KakuroCanvas.textMode);
		typeText(12, 26);
		assertEquals("AN", KakuroCanvas.typedText.toString());
		press(FIRE);
		// Select with two letters leaves the box open, so the minimum length is above two.
		assertTrue("too short", KakuroCanvas.textMode);
		press(RIGHT_SOFT);
		assertEquals("A", KakuroCanvas.typedText.toString());
		typeText(26, 26, 12);
		press(FIRE);
		waitFor("the suggestion", () -> !KakuroCanvas.textMode && game().dialog != null);
		// ANNA is taken by the player registered first, so the answer proposes ANNA2, which the
		// game then saves as its alias.
		assertEquals(highStrings()[11] + " ANNA2", String.join(" ", (Iterable<String>) field(game().dialog, "lines")));
		press(FIRE);
		waitForMenu(13);
		assertEquals("ANNA2", KakuroMIDlet.readRecord("Alias").readUTF());
		assertEquals(1, rows().length);
		assertEquals("ANNA", row(0, "name"));
		assertEquals(0, game().highlightRank);
		press(RIGHT_SOFT);
		waitForMenu(12);
		press(RIGHT_SOFT);
		waitForMenu(2);
	}

	@Test
	public void b_solvedScoreIsSubmittedAndTheRankingsComeBackInOrder() throws Exception {
		player("0390000002", "BRUNO", 100);
		digit(1);
		digit(9);
		digit(8);
		digit(0);
		Level.play(1, true);
		digit(5);
		waitFor("the results", () -> KakuroCanvas.menuId == 11 && game().dialog != null);
		press(FIRE);
		waitFor("the score offer", () -> KakuroCanvas.menuId == 15 && game().dialog != null);
		press(FIRE);
		// With the score offer accepted, the rankings show once the request has finished and no
		// box is left.
		waitFor("the rankings", () -> KakuroCanvas.menuId == 17 && game().dialog == null);
		assertEquals(3, rows().length);
		// ANNA has 1900, ANNA2 has the cheat score of at most 500, and BRUNO has 100.
		String[] names = {"ANNA", "ANNA2", "BRUNO"};
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], row(i, "name"));
			assertEquals(i + 1, row(i, "rank"));
		}
		assertEquals("044", row(1, "code"));
		assertEquals(game().levelStats[0][2], row(1, "score"));
		// The game's own row, ANNA2, is rank 2.
		assertEquals(2, game().highlightRank);
		press(FIRE);
		waitForMenu(2);
		// A lower score of the same level is not offered again
		Level.play(1);
		digit(5);
		waitFor("the results", () -> KakuroCanvas.menuId == 11 && game().dialog != null);
		press(FIRE);
		waitForMenu(2);
	}

	@Test
	public void c_aPlayerBelowTheTopFiveIsTheLastRowWithTheRank() throws Exception {
		for (int i = 1; i <= 5; i++) {
			player("049000001" + i, "PLAYER" + i, 1000 + i);
		}
		choose(strings()[11]);
		waitForMenu(12);
		choose(strings()[28]);
		waitForMenu(14);
		// ANNA has 1900 and PLAYER5 to PLAYER2 (1005 to 1002) fill ranks 2 to 5. PLAYER1 with 1001
		// is sixth, so ANNA2 with at most 500 is seventh and shows as a sixth row after the top
		// five.
		assertEquals(6, rows().length);
		assertEquals("ANNA2", row(5, "name"));
		assertEquals(7, row(5, "rank"));
		assertEquals(6, game().highlightRank);
		press(DOWN);
		assertTrue((Integer) field(game(), "scrollPosition") > 0);
		press(RIGHT_SOFT);
		waitForMenu(12);
	}

	@Test
	public void d_withTheServerStoppedAnErrorOffersARetry() throws Exception {
		server.stop();
		choose(strings()[27]);
		waitFor("the error", () -> game().dialog != null && game().dialog.type == 0);
		assertTrue(String.join(" ", (Iterable<String>) field(game().dialog, "lines")).startsWith(highStrings()[7]));
		press(FIRE);
		// Gives the first error box time to close, so the wait below matches the box from the
		// retry and not the old one.
		Thread.sleep(500);
		waitFor("the error again", () -> game().dialog != null && game().dialog.type == 0);
		press(RIGHT_SOFT);
		waitForMenu(2);
	}
}
