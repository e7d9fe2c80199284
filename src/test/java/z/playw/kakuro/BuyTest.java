/*
 * Runs the buy item with a French user code and purchase on, decodes the purchase request the game
 * hands on, and checks that the game ends afterwards.
 */
package z.playw.kakuro;

import static org.junit.Assert.*;
import static z.playw.kakuro.Emulator.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import app.media.KakuroCanvas;

/** A French user code, purchase on. */
public class BuyTest {

	@Test
	public void buyAsksThenHandsTheEncryptedRequestToThePhoneAndEnds() throws Exception {
		startToMainMenu(false, "Kakuro-User-Code: 0331A2B3C4D");
		assertEquals("SON", strings()[0]);
		String[] url = new String[1];
		// The purchase URL reaches the test as the text of an emulator message, and the listener
		// keeps the latest one.
		Message.addListener((level, title, text, throwable) -> url[0] = text);
		choose(strings()[12]);
		waitFor("the buy question", () -> game().dialog != null);
		assertEquals("[ACHETER LE JEU COMPLET, ?]", field(game().dialog, "lines").toString());
		press(FIRE);
		waitFor("the purchase request", () -> url[0] != null);
		String prefix = "http://localhost:8642/buy?dat=";
		String data = url[0].substring(url[0].indexOf(prefix) + prefix.length()).trim();
		// Thirty-two hex digits make 16 bytes, and only the first eight, one cipher block, are
		// decoded below.
		assertEquals(32, data.length());
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
		}
		Method decrypt = KakuroCanvas.class.getDeclaredMethod("cipherBlock", byte[].class, int.class, boolean.class);
		decrypt.setAccessible(true);
		// The block holds the country part 033 as the two bytes 0 and 33, then the rest of the
		// code, 1A2B3C4D, then Connector's gameId 67 and gameVersion 1.
		assertArrayEquals(new byte[] {0, 33, 0x1A, 0x2B, 0x3C, 0x4D, 67, 1}, (byte[]) decrypt.invoke(null, bytes, 0, true));
		KakuroMIDlet midlet = field(game(), "midlet");
		waitFor("the game to end", () -> !midlet.thread.isAlive() && !(MIDletBridge.getCurrentMIDlet() == midlet));
		assertFalse(midlet.active);
	}
}
