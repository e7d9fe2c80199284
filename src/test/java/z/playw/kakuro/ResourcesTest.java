/*
 * Tests the game's asset readers under the emulated MIDP runtime: decoding levels into the board
 * grid, placing text with the bitmap font, drawing sprite frames and animation steps, patching PNG
 * palettes, and loading sound clips into slots. The emulator starts once before any test. Tests
 * reach private `KakuroCanvas` methods and fields through reflection. Drawing is checked by
 * rendering onto an 80×60 white image and measuring the box of non-white pixels with `ink`.
 */
package z.playw.kakuro;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import app.media.BitmapFont;
import app.media.KakuroCanvas;
import app.media.PngPatcher;
import app.media.ResourceLoader;
import app.media.SoundManager;
import app.media.SpriteSheet;

/** The game's file readers, on MicroEmulator's MIDP implementation. */
public class ResourcesTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** The bounds of what was drawn on white: left, top, right, bottom. */
	private static int[] ink(Image image) {
		// Reads the pixels row by row into one array, so index i is at x = i % width, y = i /
		// width.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		// Starts inverted so that an image with no ink returns {MAX, MAX, -1, -1`}`; tests read
		// box[2] == -1 as "nothing drawn".
		int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off, so any pixel that is not pure white counts as ink.
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				int x = i % image.getWidth(), y = i / image.getWidth();
				box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
			}
		}
		return box;
	}

	/**
	 * The centring checks below rely on this 80 by 60 size.
	 */
	private static Image blank() {
		Image image = Image.createImage(80, 60);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 80, 60);
		return image;
	}

	@Test
	public void everyLevelLoadsIntoABoardWhoseRunsAddUpToTheirClues() throws Exception {
		// Board assets are loaded once, before any level is decoded.
		Method loadBoardAssets = KakuroCanvas.class.getDeclaredMethod("loadBoardAssets");
		loadBoardAssets.setAccessible(true);
		loadBoardAssets.invoke(Emulator.game());
		Method loadLevel = KakuroCanvas.class.getDeclaredMethod("loadLevel");
		loadLevel.setAccessible(true);
		Field levelIndex = KakuroCanvas.class.getDeclaredField("levelIndex");
		levelIndex.setAccessible(true);
		for (int number = 1; number <= 20; number++) {
			Level level = new Level(number);
			// `levelIndex` is static (set with a null target), and `loadLevel` reads it.
			levelIndex.set(null, number);
			loadLevel.invoke(Emulator.game());
			// As this test reads it, the grid holds 12 bytes per cell for a 10 by 10 board. Byte 0
			// is the kind: 3 given, 2 to fill, 1 clue. Bytes 1 and 2 are the down and across sums.
			// Bytes 9 and 10 count the cells to fill in those runs.
			byte[] grid = Level.grid();
			for (int cell = 0; cell < 100; cell++) {
				String where = "level " + number + " cell " + cell;
				if (level.solution[cell] != 0) {
					assertEquals(where, level.given[cell] ? 3 : 2, grid[cell * 12]);
					// Each solution cell needs a solution cell or a clue above it and to its left.
					// Indexing by cell-10 relies on row 0 holding no solution cells.
					assertTrue(where, level.solution[cell - 10] != 0 || grid[(cell - 10) * 12 + 1] > 0);
					assertTrue(where, level.solution[cell - 1] != 0 || grid[(cell - 1) * 12 + 2] > 0);
				} else if (grid[cell * 12] == 1) {
					// `step` takes only 1 (across) and 10 (down); the next value, 19, ends the
					// loop.
					for (int step = 1; step <= 10; step += 9) {
						int sum = 0, empty = 0, used = 0;
						// Walks from the clue cell and stops at a non-solution cell, at the
						// board's end, or, going across, where the next row begins. For example,
						// an across clue at 23 visits at most 24 to 29 and stops at 30.
						for (int run = cell + step; run < 100 && level.solution[run] != 0 && (step == 10 || run % 10 != 0); run += step) {
							// A bit per digit seen; a digit used twice in one run fails here.
							assertEquals(where + " repeats", 0, used & 1 << level.solution[run]);
							used |= 1 << level.solution[run];
							sum += level.solution[run];
							empty += level.given[run] ? 0 : 1;
						}
						// Down sums are at offset 1 and across sums at offset 2, the reverse of
						// the empty counts' 9 and 10 order only in value.
						assertEquals(where, sum, grid[cell * 12 + (step == 10 ? 1 : 2)]);
						assertEquals(where, empty, grid[cell * 12 + (step == 10 ? 9 : 10)]);
					}
				}
			}
		}
	}

	@Test
	public void bitmapFontPlacesTextByItsAnchors() throws Exception {
		BitmapFont font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("standardfont.nfont"));
		// Widths add up with no spacing between characters.
		int width = font.charsWidth("HE".toCharArray());
		assertEquals(width, font.charsWidth("H".toCharArray()) + font.charsWidth("E".toCharArray()));

		Image image = blank();
		font.drawString(image.getGraphics(), "HE", 40, 30, Graphics.LEFT | Graphics.TOP);
		int[] box = ink(image);
		// With LEFT|TOP the ink starts at or after (40, 30), stays narrower than the measured
		// width and is under 11 pixels tall.
		assertTrue(box[0] >= 40 && box[2] < 40 + width && box[1] >= 30 && box[3] < 30 + 11);

		image = blank();
		font.drawString(image.getGraphics(), "HE", 40, 30, Graphics.RIGHT | Graphics.BASELINE);
		box = ink(image);
		// With RIGHT|BASELINE the ink ends left of x = 40 and above y = 30, within 10 pixels of
		// the baseline.
		assertTrue(box[2] < 40 && box[0] >= 40 - width && box[3] < 30 && box[1] >= 30 - 10);

		image = blank();
		// Two lines centred in the 80 by 60 box.
		font.drawString(image.getGraphics(), "HE\nHE", 0, 0, 80, 60, Graphics.HCENTER | Graphics.VCENTER);
		box = ink(image);
		assertTrue(Math.abs(box[0] + box[2] - 80) <= 2);
		// Height over 11 shows both lines were drawn. A vertical midpoint within 2 pixels of 30
		// shows the block is centred, not its first line.
		assertTrue(box[3] - box[1] > 11 && Math.abs(box[1] + box[3] - 60) <= 4);

		image = blank();
		font.drawString(image.getGraphics(), "~", 40, 30, Graphics.LEFT | Graphics.TOP);
		// A character the font lacks leaves no ink but advances like a space.
		assertEquals(-1, ink(image)[2]);
		assertEquals(font.charsWidth(" ".toCharArray()), font.charsWidth("~".toCharArray()));
	}

	@Test
	public void spriteSheetDrawsFramesAndAnimationSteps() throws Exception {
		SpriteSheet cells = new SpriteSheet(ResourceLoader.getInstance().loadBytes("cells.ajo"));
		// Frames of one sheet differ in size: frame 2 is 17 wide and frame 3 is 12 high.
		assertEquals(17, cells.frameWidth(2));
		assertEquals(12, cells.frameHeight(3));
		Image image = blank();
		// Frame 0 is a 17-pixel square centred at 20: 20 − 8 = 12 to 20 + 8 = 28.
		cells.drawFrame(image.getGraphics(), 0, 20, 20, (byte) 0, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals("[12, 12, 28, 28]", java.util.Arrays.toString(ink(image)));
		image = blank();
		// Without an anchor the frame's top-left goes at (17, 17), so the ink spans 17 to 33.
		cells.drawFrame(image.getGraphics(), 0, 17, 17, (byte) 0);
		assertEquals("[17, 17, 33, 33]", java.util.Arrays.toString(ink(image)));

		SpriteSheet character = new SpriteSheet(ResourceLoader.getInstance().loadBytes("character.ajo"));
		long[] times = {100, 300, 600};
		boolean[] loops = {true, true, true};
		boolean[] armsUp = {false, true, false};
		for (int i = 0; i <= times.length; i++) {
			image = blank();
			// The extra pass (i == 3) draws at 600 ms with looping off.
			long time = i < times.length ? times[i] : 600;
			character.drawAnimation(image.getGraphics(), 1, time, 0, 0, i < times.length && loops[i]);
			int[] pixel = new int[1];
			image.getRGB(pixel, 0, 1, 4, 25, 1, 1);
			// Pixel (4, 25) shows whether the arms are up: down at 100, up at 300, down again at
			// 600 when looping, but inked at 600 without looping.
			assertEquals("step at " + time, i < times.length ? armsUp[i] : true, (pixel[0] & 0xFFFFFF) != 0xFFFFFF);
		}
	}

	@Test
	public void pngPatcherReplacesPaletteColoursAndRewritesTheCrc() throws Exception {
		byte[] black = {0, 0}, white = {0, (byte) 255};
		// A 1-bit palette: index 0 is black and index 1 is blue (red 0, green 0, blue 255). Pixel
		// (1, 1) is set to index 1.
		IndexColorModel palette = new IndexColorModel(1, 2, black, black, white);
		BufferedImage indexed = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_BINARY, palette);
		indexed.getRaster().setSample(1, 1, 0, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(indexed, "png", bytes);
		byte[] png = bytes.toByteArray();

		// Each row is {index, red, green, blue}: entry 1 becomes red.
		assertTrue(PngPatcher.patchPalette(png, new short[][] {{1, 255, 0, 0}}));
		// Latin-1 maps each byte to one char, so indexOf gives the chunk type's byte offset. The
		// big-endian length is the 4 bytes before it.
		int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
		int length = (png[plte - 4] & 0xFF) << 24 | (png[plte - 3] & 0xFF) << 16 | (png[plte - 2] & 0xFF) << 8
				| png[plte - 1] & 0xFF;
		// The palette data follows the 4-byte type: entry 0 is still 0,0,0, and entry 1 is now
		// 255,0,0.
		assertArrayEquals(new byte[] {0, 0, 0, (byte) 255, 0, 0}, java.util.Arrays.copyOfRange(png, plte + 4, plte + 10));
		CRC32 crc = new CRC32();
		// The PNG chunk CRC covers the type and the data but not the length, hence length + 4
		// bytes from the type.
		crc.update(png, plte, length + 4);
		int stored = (png[plte + 4 + length] & 0xFF) << 24 | (png[plte + 5 + length] & 0xFF) << 16
				| (png[plte + 6 + length] & 0xFF) << 8 | png[plte + 7 + length] & 0xFF;
		assertEquals((int) crc.getValue(), stored);
		int[] pixel = new int[1];
		// Decoding the patched bytes shows the new colour at the pixel that used index 1.
		Image.createImage(png, 0, png.length).getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);

		bytes.reset();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", bytes);
		// A truecolour PNG has no palette to patch, so the call reports false.
		assertFalse(PngPatcher.patchPalette(bytes.toByteArray(), new short[][] {{1, 255, 0, 0}}));
	}

	/**
	 * The timeout ends the test if playback hangs.
	 */
	@Test(timeout = 20000)
	public void soundManagerPlaysAMidiFileAndRefusesAMissingOne() throws Exception {
		SoundManager sounds = SoundManager.getInstance();
		// `load` is static and returns a slot index, or −1 when loading fails.
		int clip = SoundManager.load("menu.mid");
		assertTrue(clip >= 0);
		sounds.play(clip, false, false);
		Player[] players = Emulator.field(SoundManager.class, "players");
		assertEquals(Player.STARTED, players[clip].getState());
		sounds.stopAll();
		assertNotEquals(Player.STARTED, players[clip].getState());
		// MicroEmulator closes a player at the end of its song: restarting and stopping it must not stop the game
		players[clip].close();
		sounds.play(clip, false, false);
		sounds.stopAll();
		// A missing file is refused whether it is MIDI or a tone file.
		assertEquals(-1, SoundManager.load("missing.mid"));
		assertEquals(-1, SoundManager.load("missing.ott"));
		// Failed loads use up the twelve slots too: a load past them is refused
		for (int i = 0; i < 12; i++) {
			SoundManager.load("missing.mid");
		}
		assertEquals(-1, SoundManager.load("tone.ott"));
	}
}
