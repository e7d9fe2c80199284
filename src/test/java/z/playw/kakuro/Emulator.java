package z.playw.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.media.KakuroCanvas;

/**
 * Starts the real KakuroMIDlet in MicroEmulator's headless mode, inside the
 * test's JVM (one emulator a JVM), and drives it with the phone's keys.
 */
public final class Emulator {
	/**
	 * The emulated phone's codes for the arrows, select, soft keys and clear; digits use their
	 * character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			CLEAR = -8;

	/**
	 * Starts the game with the build's JAD, each "Name: value" given replacing
	 * that line, and waits for its canvas.
	 */
	public static void start(String... properties) throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("target/microkakuro.jad")), "UTF-8");
		for (String property : properties) {
			// The name keeps its colon, so "Kakuro-User-Code:" matches only that key. A name that
			// is missing from the JAD leaves it unchanged, and the property is then not applied.
			String name = property.substring(0, property.indexOf(':') + 1);
			jad = jad.replaceAll("(?m)^" + name + ".*$", property);
		}
		File file = File.createTempFile("kakuro", ".jad");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(jad);
		writer.close();
		// A 176 by 208 screen, the size Dialog's layout numbers assume.
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208",
				"z.playw.kakuro.KakuroMIDlet", "--propertiesjad", file.getPath()});
		waitFor("the game screen", () -> KakuroMIDlet.gameScreen != null);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Each wait fails after 20 s, and the message reports the state, menu and dialog at that
		// moment.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("waited for " + what + " in state " + (game() == null ? -1 : game().state) + ", menu "
					+ KakuroCanvas.menuId + ", dialog " + (game() == null ? null : game().dialog),
					System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static void waitForMenu(int menu) throws Exception {
		// The menu counts as reached once it has scrolled in and no box other than an information
		// strip covers it.
		waitFor("menu " + menu, () -> KakuroCanvas.menuId == menu && game().state == 2
				&& game().scrollOffset <= 0 && (game().dialog == null || game().dialog.type == 2));
		// A pause after the menu is reached, before keys are sent.
		Thread.sleep(200);
	}

	public static KakuroCanvas game() {
		return KakuroMIDlet.gameScreen;
	}

	/** Presses and releases keys, one a game frame. */
	public static void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			// 200 ms spans several 80 ms game frames, so each key is latched before the next one.
			Thread.sleep(200);
		}
	}

	/** Presses a digit key, 0 to 9. */
	public static void digit(int digit) throws Exception {
		// A digit key's code is its character, so 5 becomes '5'.
		press('0' + digit);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// A Class reads a static field; any other object reads its own field.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner instanceof Class ? null : owner);
	}

	public static String[] strings() throws Exception {
		return field(KakuroCanvas.class, "strings");
	}

	public static String[] highStrings() throws Exception {
		return field(KakuroCanvas.class, "highStrings");
	}

	public static String selectedItem() throws Exception {
		return field(game(), "selectedItem");
	}

	/** From the splash to the main menu, answering the sound question. */
	public static void startToMainMenu(boolean sound, String... properties) throws Exception {
		start(properties);
		waitForMenu(1);
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForMenu(3);
		press(FIRE);
		waitForMenu(2);
	}

	/** Moves down the current menu to the item and selects it. */
	public static void choose(String item) throws Exception {
		// First goes back up to index 1, then steps down at most 20 times before the assert.
		while ((Integer) field(game(), "selectedIndex") > 1) {
			press(UP);
		}
		for (int i = 0; i < 20 && !item.equals(selectedItem()); i++) {
			press(DOWN);
		}
		assertEquals(item, selectedItem());
		press(FIRE);
	}
}
