/*
 * Runs a Kakuro puzzle game on a fixed 176x208 full-screen canvas. gameLoop feeds update in 80 ms
 * steps and repaints after each step. update and paint both branch on state: splash, resource
 * loading, menus, play, the pause menu or level loading. Key events arrive asynchronously into
 * keyPending and keyDown, and latchKeys moves them into keyHits once per step, so handleInput only
 * acts on presses from the last step. The puzzle lives in the shared 1200-byte grid: answer cells
 * point to their clue cells, and clue cells keep running sums, counts of empty cells and digit bit
 * sets, which setValue and clearCell update while only changed cells are redrawn into an offscreen
 * board image. Progress, language and per-level statistics persist in record stores, and the
 * online alias, score and ranking flows run binary requests on a thread behind a progress dialog
 * and branch on the returned status.
 */
package app.media;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.kakuro.KakuroMIDlet;

/**
 * Main game surface. Runs the game loop, handles the menus, the splash
 * screen, the Kakuro board and the online high score requests.
 *
 * States: 0 splash, 1 loading resources, 2 menu, 3 playing,
 * 4 pause menu, 5 loading a level.
 */
public final class KakuroCanvas extends FullCanvas {

	/**
	 * One row of the online rankings table.
	 */
	private static class Entry {
		/**
		 * Position shown in the rank column; readRankings numbers rows from 1 and may replace the
		 * last row's value with the player's own rank.
		 */
		public int rank;
		/**
		 * Three bytes from the reply, turned into a String with the platform default encoding.
		 */
		public String code;
		public String name;
		/**
		 * Points as read from the ranking reply; the int that follows them in each row is read and
		 * discarded.
		 */
		public int score;
	}

	/**
	 * Owning MIDlet, used to exit and to open the purchase URL through platformRequest.
	 */
	private KakuroMIDlet midlet;
	/**
	 * Sound ids from SoundManager.load: slot 0 plays in menus and the pause menu, slot 1 during
	 * play; both stay -1 until loadMusic runs.
	 */
	private static int[] songIds = {-1, -1};
	// True while music is switched on.
	public static boolean musicOn;
	/**
	 * Index into songIds of the song now playing, or -1 so that updateMusic starts one on its next
	 * call.
	 */
	private static int currentSong = -1;
	/**
	 * Milliseconds since the current song started, advanced by 80 on each updateMusic call; over
	 * 28000 in menus or 56000 in play, the song is restarted.
	 */
	private static long songTimer;

	/**
	 * Bitmap fonts from .nfont resources: standardFont loads with the menus, the four numeric
	 * fonts only when a board is first needed.
	 */
	public static BitmapFont standardFont;
	public static BitmapFont clueFont;
	public static BitmapFont errorFont;
	public static BitmapFont resultFont;
	public static BitmapFont smallFont;

	/**
	 * Sprite sheets for the softkey icons, the arrows beside the selected item, the menu character
	 * and the board cells; cell frames are picked by cell type, and frames 3 and 4 highlight the
	 * clues.
	 */
	private static SpriteSheet tickSheet;
	private static SpriteSheet arrowSheet;
	public static SpriteSheet characterSheet;
	private static SpriteSheet cellSheet;

	private static Image menuBackground;
	private static Image bannerImage;
	private static Image logoImage;
	private static Image tickImage;

	/**
	 * Language files in the same order as languageLabels and languageTitles, so index i in each
	 * array refers to the same language.
	 */
	private static final String[] langFiles = {"lang_EN.dat", "lang_FR.dat", "lang_DE.dat", "lang_IT.dat", "lang_ES.dat"};
	private static final String[] highLangFiles = {"highlang_EN.dat", "highlang_FR.dat", "highlang_DE.dat",
			"highlang_IT.dat", "highlang_ES.dat"};
	/**
	 * Extra texts for the online score and purchase dialogs; they are loaded only when either
	 * feature is on.
	 */
	private static String[] highStrings;
	/**
	 * Label of the chosen language, matched against languageLabels at startup and saved in the
	 * kakurolang store.
	 */
	private static String languageName;
	/**
	 * Current UI texts, one per line of the language file; menus compare items with these entries
	 * by identity.
	 */
	private static String[] strings;

	/**
	 * Top-level state, numbered as in the class comment; changed through setState, which also
	 * drops dialogs and resets flags.
	 */
	public byte state = 0;
	/**
	 * Play sub-state: 0 while solving, 1 once the puzzle is solved and the result is shown.
	 */
	public static int subState;
	/**
	 * gameTime at which the sub-state was entered; sub-state 1 moves on to the statistics menu
	 * 3000 ms later.
	 */
	public long stateStartTime;
	/**
	 * Stop flag shared by gameLoop and paint; cleared to end the loop, for example after the
	 * purchase URL is opened.
	 */
	private static boolean running;
	/**
	 * keyPressed drops presses until a menu that sets this flag has been built.
	 */
	private boolean inputEnabled;
	/**
	 * False while the board cursor is animating toward targetPos; handleInput returns at once
	 * while it is false, which blocks menu input as well.
	 */
	private boolean cursorIdle;
	/**
	 * Milliseconds spent in state 3, accumulated by gameLoop from differences in wall-clock time.
	 */
	private static long playTime;
	/**
	 * Wall-clock time of the previous gameLoop pass, used to measure the next playTime increment.
	 */
	private static long lastLoopTime;
	/**
	 * Sum of all fixed 80 ms steps run by gameLoop.
	 */
	private static long tickTime;
	/**
	 * Wall-clock time of the previous frameDelta call; also read by the splash timers, and
	 * refreshed after a level loads so the loading time does not look like a suspend.
	 */
	private long lastFrameTime;
	/**
	 * Wall-clock time not yet consumed by fixed steps; an update runs each time more than 80 ms
	 * has built up.
	 */
	private long pendingTime;
	/**
	 * Logical clock advanced by exactly 80 on each update; menus, dialogs and the cursor animation
	 * time themselves by it.
	 */
	public long gameTime;
	/**
	 * Music setting held while the canvas is hidden; showNotify restores it.
	 */
	private boolean savedMusicOn;

	// Key slots: 0 up, 1 down, 2 right, 3 left, 4 and 5 select, 6 back,
	// 7..16 digits 0..9, 17 clear.
	public static boolean[] keyDown = new boolean[18];
	/**
	 * Presses seen in the current step, filled by latchKeys; handleInput treats any positive entry
	 * as one hit.
	 */
	public static byte[] keyHits = new byte[18];
	/**
	 * Presses counted by handleKey between steps, moved into keyHits by latchKeys.
	 */
	public static byte[] keyPending = new byte[18];
	/**
	 * Text typed in text mode with multi-tap, at most maxTextLength characters.
	 */
	public static final StringBuffer typedText = new StringBuffer();
	public static int maxTextLength = 8;
	public static boolean textMode = false;
	/**
	 * Multi-tap letters, indexed by the digit from digitOf; quick repeated presses step through a
	 * list and wrap around. Entries 10 and 11 are empty.
	 */
	public static char[][] keyChars = {{'0'}, {'1', '.', '/'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
			{'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'},
			{'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}, new char[0], new char[0]};
	/**
	 * Time and key code of the last multi-tap press; the same code again within 500 ms replaces
	 * the last character instead of appending one.
	 */
	public static long lastKeyTime;
	/**
	 * Position in the current keyChars list of the character typed last.
	 */
	public static int keyCycle;
	public static int lastKeyCode;

	/**
	 * Splash image layout: playw is centred on the 176x208 screen, and zed sits at x 46, centred
	 * vertically.
	 */
	public static int playwX;
	public static int playwY;
	public static int playwWidth;
	public static int playwHeight;
	/**
	 * Splash counter: how far the lines extend in step 2, and how many screen areas are filled in
	 * step 3.
	 */
	public static int splashOffset;
	/**
	 * lastFrameTime when the current splash step began or last advanced.
	 */
	public static long splashTime;
	public static int splashStep = 0;
	public static int zedX;
	public static int zedY;
	public static int zedHeight;
	public static Image playwImage;
	public static Image zedImage;

	private static final String[] languageTitles = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
	private static final String[] languageLabels = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
	/**
	 * Step count of the loading bar; each flushRepaint during loading paints one more step, so
	 * this count sets how fast the bar fills.
	 */
	private static byte loadStepCount = 0;
	/**
	 * Which resource groups are loaded already, so each group loads once.
	 */
	private boolean fontsReady;
	private boolean imagesReady;
	private boolean boardReady;
	private boolean musicReady;

	/**
	 * Current menu id; static because drawBannerText and the softkey painters branch on it.
	 */
	public static byte menuId;
	/**
	 * gameTime when the menu was entered; menu 3 moves on to menu 2 after 5000 ms.
	 */
	private long menuEnterTime;
	/**
	 * The selected item String; it is compared with == against strings entries, so items must be
	 * the same objects as those in strings.
	 */
	private String selectedItem;
	/**
	 * Index of selectedItem in menuItems; items start at 1 because slot 0 holds the title.
	 */
	private int selectedIndex;
	/**
	 * Index of the first visible item.
	 */
	private int scrollTop;
	/**
	 * Slot 0 holds the title and slots 1 on the items; unused slots hold the empty string, which
	 * countItems relies on.
	 */
	private String[] menuItems;
	/**
	 * Number of used slots, the title included when there is one.
	 */
	private int itemCount;
	/**
	 * Number of items drawn at once; buildMenu starts with all items and lowers it while the panel
	 * is too tall.
	 */
	private int visibleItems;
	/**
	 * Menu id the items were last built for; buildMenu does nothing while it equals menuId, and
	 * setMenu sets it to -1 to force a rebuild.
	 */
	private byte lastMenuId;
	/**
	 * Height of the banner image, used for title rows, menu rows, the footer and the bars of the
	 * play screen.
	 */
	public static int bannerHeight;
	public int iconSize;
	public int panelX;
	public int panelY;
	/**
	 * Pixels the menu panel still has to slide up; key presses are ignored while it is positive.
	 */
	public int scrollOffset;
	/**
	 * Current top of the panel on screen: panelY plus the slide still left.
	 */
	public int listTop;
	public int panelWidth;
	public int panelHeight;
	/**
	 * x of the speech tick drawn beside the character.
	 */
	public int sideX;
	/**
	 * Level list row layout: the row's x and width, the logo offset within the row and the width
	 * of the widest level number.
	 */
	private int rowX;
	private int rowWidth;
	private int iconX;
	private int letterWidth;
	/**
	 * y of the next row while a list is being painted.
	 */
	private int drawY;
	private int lineHeight;
	/**
	 * Which softkey icons paintFooter draws; when both are set, the middle icon is drawn instead
	 * of the right one.
	 */
	private boolean hasLeftKey;
	private boolean hasMiddleKey;
	private boolean hasRightKey;
	/**
	 * When false, the menu is painted over black instead of menuBackground.
	 */
	private boolean hasBackground;
	/**
	 * True when menuItems[0] is a title and not a selectable item; countItems subtracts it.
	 */
	private boolean hasTitle;
	/**
	 * True when the panel should slide in from below; setMenu sets it only when going from menu 3
	 * to menu 2.
	 */
	private boolean scrollMenu;
	// If true, the menu is painted under an open dialog.
	public boolean menuUnderDialog;
	// If true, the character and its speech ticks are painted.
	private boolean showCharacter;
	/**
	 * Number of paints since the progress bar was last reset.
	 */
	private byte loadFrame;
	/**
	 * Filled width of the bar: 84 * loadFrame / loadStepCount + 1.
	 */
	private int loadBarWidth;
	/**
	 * Vertical offset that centres an arrow frame within a banner-high row.
	 */
	private int arrowOffsetY;
	/**
	 * One row of six ints for each of 20 levels: 0 status (0 none, 1 solved, 2 saved in progress),
	 * 1 time in ms, 2 last score, 3 times solved, 4 whether a score was offered online, 5 the best
	 * score offered.
	 */
	public int[][] levelStats;
	/**
	 * Selects which of strings[42] and the entries after it is shown as the tip under the
	 * statistics.
	 */
	private int tipIndex;
	/**
	 * y at which the character was last drawn, after it was moved down to rest on the footer.
	 */
	public int characterY;
	// Character animation shown in the menus, -1 for the still frame.
	public static int characterAnimation = -1;
	/**
	 * Set once the cheat sequence is entered on menu 2; from then on, any key completes a puzzle,
	 * with a smaller base bonus.
	 */
	public static boolean cheated = false;
	/**
	 * Key slots to press in order on menu 2; a hit on any other slot starts the sequence over.
	 */
	public static int[] cheat = {8, 16, 15, 7};
	/**
	 * Number of cheat slots matched so far.
	 */
	public int cheatStep;

	/**
	 * Offscreen 161x161 image that holds the rendered board; cells are redrawn into it only when
	 * they change, and paint copies it to the screen each frame.
	 */
	private static Image boardImage;
	private static Graphics boardGraphics;
	/**
	 * Current and target board scroll offsets in pixels; they are 0 or negative, and the current
	 * values move 1 px per step toward the targets.
	 */
	private static int currentOffsetX;
	private static int currentOffsetY;
	private static int targetOffsetX;
	private static int targetOffsetY;
	/**
	 * Whether the board gets a scroll bar on that axis because the field there is under 159 px.
	 */
	private static boolean vScroll;
	private static boolean hScroll;
	/**
	 * Whether the level bar is shown above the board; drawBoard drops it when the screen lacks
	 * room.
	 */
	private static boolean showTopBanner = true;
	/**
	 * Visible board area on the screen; paint clips the board image to it.
	 */
	private static int fieldX = 0;
	private static int fieldY = 0;
	private static int fieldWidth;
	private static int fieldHeight;
	/**
	 * One-based level number; level files are named by it, and levelStats is indexed with
	 * levelIndex - 1.
	 */
	private static int levelIndex = 0;
	/**
	 * False when the player declined to continue in the load dialog; state 5 then goes back to the
	 * level list and sets it true again.
	 */
	private static boolean continueLevel = true;
	/**
	 * True until some level is found with a non-zero status; the first level ever started shows
	 * the help first.
	 */
	private static boolean noPriorResults = true;
	/**
	 * Number of answer cells without a value; setValue calls checkSolved when it drops to 0.
	 */
	private static int emptyCells = 0;
	/**
	 * Index 0..99 (row * 10 + column) of the cell under the cursor; the next two fields hold its
	 * pixel position in the board image.
	 */
	private static byte cursorPos = 0;
	private static int cursorPixelX = 0;
	private static int cursorPixelY = 0;
	/**
	 * Cell the cursor is moving to; cursorPos takes this value when the animation ends.
	 */
	private static byte targetPos = 0;
	private static int targetPixelX = 0;
	private static int targetPixelY = 0;
	/**
	 * gameTime of the last jump on both axes; input stays blocked for 500 ms after it.
	 */
	private static long moveStartTime = 0L;
	/**
	 * Counts play steps in pen mode; the note marker toggles every 10 steps, that is every 800 ms
	 * of gameTime.
	 */
	private static int cursorBlinkCounter = 0;
	private static boolean cursorBlink;
	// Pencil note slot (1..4) inside the selected cell.
	private static byte cursorSide = 1;
	/**
	 * Set by drawBoard so the play screen fills its background behind the board.
	 */
	private static boolean clearBackground;
	/**
	 * Redraw flags for the level bar, the mode footer and the time bar of the pause menu.
	 */
	private static boolean topBannerDirty;
	private static boolean footerDirty;
	public static boolean timerDirty;
	/**
	 * True while digits go into pencil notes instead of the cell value.
	 */
	private static boolean penMode = false;
	// 10x10 cells, 12 bytes each.
	private static byte[] grid = new byte[1200];
	/**
	 * Scroll bar geometry computed by drawBoard.
	 */
	private int vScrollX;
	private int vScrollLength;
	private int vScrollY;
	private int vThumbLength;
	private int hScrollLength;
	private int hScrollX;
	private int hScrollY;
	private int hThumbLength;
	/**
	 * playTime when the board was first painted; levelTime counts play time from this mark.
	 */
	private long playTimeMark;
	/**
	 * False after drawBoard until the next paint records playTimeMark.
	 */
	private boolean timeMarked;
	/**
	 * Displayed time in ms: the time stored for the level plus the play time since the mark.
	 */
	private int levelTime;
	/**
	 * Score parts from computeScore, shown by paintStats.
	 */
	private static int subtotal;
	private static int baseBonus;
	private static int timeBonus;
	private static int errorPenalty;
	private static int finalScore;
	/**
	 * Open dialog, if any; setState, setMenu and setSubState drop it.
	 */
	public Dialog dialog;
	/**
	 * Offset tables passed along the online request methods to the alias and score dialogs.
	 */
	public static final byte[] buttonOffsetA = {18, 0, 22, 16};
	public static final byte[] buttonOffsetB = {57, 0, 18, 15};
	public Image shareImage;
	/**
	 * Rows from the last ranking reply.
	 */
	public Entry[] highScoreRows;
	/**
	 * Row number drawn highlighted: the player's position in the list.
	 */
	public int highlightRank;
	/**
	 * Scroll state of the ranking panel: rows are 32 px tall, scrollPosition is in pixels, and
	 * firstRow to lastRow are the one-based rows being drawn.
	 */
	private int scrollX;
	private int scrollY;
	private int scrollThumbWidth;
	private int scrollTrackLength;
	private int scrollPosition;
	private int scrollThumbY;
	private int scrollThumbLength;
	private boolean scrollable;
	private int visibleRows;
	private int maxVisibleRows;
	private int firstRow;
	private int lastRow;
	private int rowY;
	private int totalScrollHeight;
	/**
	 * Kind of ranking list written into the ranking request, 1 or 2.
	 */
	public int requestType;
	/**
	 * Alias typed by the player or accepted from a server suggestion; registerAlias sends it.
	 */
	public String enteredText;
	// Key of the block cipher used for the purchase request data.
	public static int[] cipherKey = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

	/**
	 * Sets the defaults used before the first menu is built and switches the canvas to full
	 * screen; scrollThumbY starts at 2, the gap at the top of the track.
	 */
	public KakuroCanvas(KakuroMIDlet midlet) {
		inputEnabled = false;
		cursorIdle = true;
		gameTime = 0L;
		savedMusicOn = false;
		selectedIndex = 0;
		scrollTop = 1;
		// 21 slots: a title plus up to 20 items, enough for the level list.
		menuItems = new String[21];
		lastMenuId = -1;
		drawY = 0;
		lineHeight = 0;
		loadFrame = 0;
		arrowOffsetY = 0;
		levelStats = new int[20][6];
		cheatStep = 0;
		vScrollX = 0;
		vScrollLength = 0;
		vScrollY = 0;
		vThumbLength = 0;
		hScrollLength = 0;
		hScrollX = 0;
		hScrollY = 0;
		hThumbLength = 0;
		levelTime = 0;
		scrollX = 0;
		scrollY = 0;
		scrollThumbWidth = 0;
		scrollTrackLength = 0;
		scrollPosition = 0;
		scrollThumbY = 2;
		scrollThumbLength = 0;
		super.setFullScreenMode(true);
		this.midlet = midlet;
	}

	/**
	 * Called when the canvas is hidden: silences music but keeps the setting, and sends a puzzle
	 * in progress to the pause menu, where playTime stops growing.
	 */
	public final void hideNotify() {
		savedMusicOn = musicOn;
		musicOn = false;
		// Only a puzzle still being solved is paused; the solved screen keeps its state.
		if (state == 3 && subState == 0) {
			setState((byte) 4, gameTime);
			setMenu((byte) 10, gameTime);
			timerDirty = true;
		}
	}

	/**
	 * Restores the music setting and applies it at once, then pauses a puzzle in progress in the
	 * same way as hideNotify.
	 */
	public final void showNotify() {
		musicOn = savedMusicOn;
		updateMusic();
		if (state == 3 && subState == 0) {
			setState((byte) 4, gameTime);
			setMenu((byte) 10, gameTime);
			timerDirty = true;
		}
	}

	/**
	 * Renders the whole puzzle into boardImage and places the cursor on the first answer cell. It
	 * then fits the 161 px board into the 176x208 screen, dropping the top bar and adding scroll
	 * bars only as needed, and centres the board on any axis that does not scroll.
	 */
	private void drawBoard() {
		currentOffsetX = 0;
		currentOffsetY = 0;
		fieldHeight = 0;
		fieldWidth = 0;
		fieldX = 0;
		fieldY = 0;
		showTopBanner = true;
		boardGraphics.setClip(0, 0, 161, 161);
		boolean cursorPlaced = false;
		// Each cell takes 12 bytes, so offset / 12 is its index.
		for (int offset = 0; offset < grid.length; offset += 12) {
			// Given cells (type 3) use the plain answer-cell frame; every other type uses the
			// frame numbered by its type.
			if (grid[offset] == 3) {
				cellSheet.drawFrame(boardGraphics, 2, offsetPixelX(offset), offsetPixelY(offset), (byte) 0);
			} else {
				cellSheet.drawFrame(boardGraphics, grid[offset], offsetPixelX(offset), offsetPixelY(offset), (byte) 0);
				// The first answer cell in reading order becomes the starting position for both
				// the current and the target cursor.
				if (grid[offset] == 2 && !cursorPlaced) {
					cursorPlaced = true;
					cursorPos = (byte) (offset / 12);
					cursorPixelX = pixelXOf(cursorPos);
					cursorPixelY = pixelYOf(cursorPos);
					targetPos = cursorPos;
					targetPixelX = cursorPixelX;
					targetPixelY = cursorPixelY;
					cursorSide = 1;
				}
			}
			// Clue cell: the down sum goes at bottom left and the across sum at top right; a zero
			// sum is left blank.
			if (grid[offset] == 1) {
				int x = offsetPixelX(offset);
				int y = offsetPixelY(offset);
				if (grid[offset + 1] != 0) {
					smallFont.drawString(boardGraphics, String.valueOf(grid[offset + 1]), x + 2, y + 3 + 12,
							Graphics.BASELINE | Graphics.LEFT);
				}
				if (grid[offset + 2] != 0) {
					smallFont.drawString(boardGraphics, String.valueOf(grid[offset + 2]), x + 3, y + 2, 12, 12,
							Graphics.TOP | Graphics.RIGHT);
				}
			} else if (grid[offset] == 3) {
				clueFont.drawString(boardGraphics, String.valueOf(grid[offset + 1]), offsetPixelX(offset),
						offsetPixelY(offset), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
			} else if (grid[offset] == 2 && grid[offset + 1] != 0) {
				if (grid[offset + 8] == 0 && grid[offset + 9] == 0 && grid[offset + 10] == 0 && grid[offset + 11] == 0) {
					eraseValue(offset, (byte) 2);
					boardGraphics.setClip(0, 0, 161, 161);
					resultFont.drawString(boardGraphics, String.valueOf(grid[offset + 1]), offsetPixelX(offset),
							offsetPixelY(offset), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					errorFont.drawString(boardGraphics, String.valueOf(grid[offset + 1]), offsetPixelX(offset),
							offsetPixelY(offset), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
				}
			} else if (grid[offset + 2] != 0 || grid[offset + 3] != 0) {
				drawCellNotes(offset);
			}
		}
		clearBackground = true;
		footerDirty = true;
		// Example with a 20 px banner: 208 - 40 = 168 fits 159, so the top bar stays. With a 26 px
		// banner, 156 is too small, so the top bar goes and the height becomes 182.
		fieldWidth = 176;
		fieldHeight = 208 - (bannerHeight << 1);
		if (159 > fieldHeight) {
			showTopBanner = false;
			fieldHeight += bannerHeight;
			// Still too short: a vertical bar is added, taking 12 px of width and moving the field
			// 2 px right.
			if (159 > fieldHeight) {
				vScroll = true;
				fieldWidth -= 4;
				fieldWidth -= 8;
				fieldX += 2;
			}
		} else {
			currentOffsetY = 0;
		}
		// The width test follows the height changes, and a horizontal bar can in turn push out the
		// top bar or bring in a vertical bar.
		if (159 > fieldWidth) {
			hScroll = true;
			fieldHeight -= 4;
			fieldHeight -= 8;
			fieldY += 2;
			if (showTopBanner && 159 > fieldHeight) {
				showTopBanner = false;
				fieldHeight += bannerHeight;
				if (!vScroll && 159 > fieldHeight) {
					vScroll = true;
					fieldWidth -= 4;
					fieldWidth -= 8;
					fieldY += 2;
				}
			}
		} else {
			currentOffsetX = 0;
		}
		// The field starts below the top bar when that bar is shown.
		if (showTopBanner) {
			topBannerDirty = true;
			fieldY = bannerHeight;
		} else {
			topBannerDirty = false;
		}
		// Center the board along every axis that does not scroll.
		if (!vScroll && !hScroll) {
			// Example: a width of 176 gives fieldX 7, and a height of 168 under a 20 px bar gives
			// fieldY 20 + 3 = 23.
			fieldX += fieldWidth - 161 >> 1;
			fieldY += fieldHeight - 161 >> 1;
			fieldHeight = 161;
			fieldWidth = 161;
		} else if (!vScroll) {
			fieldY += fieldHeight - 161 >> 1;
			fieldHeight = 161;
		} else if (!hScroll) {
			fieldX += fieldWidth - 161 >> 1;
			fieldWidth = 161;
		}
		if (vScroll) {
			vScrollX = fieldX + fieldWidth + 3;
			vScrollY = fieldY + 2;
			vScrollLength = fieldHeight - 4;
			// Thumb length is the track less 4 px, scaled by the share of the 161 px board that is
			// visible.
			vThumbLength = (vScrollLength - 4) * fieldHeight / 161;
		}
		if (hScroll) {
			hScrollX = fieldX + 2;
			hScrollY = fieldY + fieldHeight + 3;
			hScrollLength = fieldWidth - 4;
			hThumbLength = (hScrollLength - 4) * fieldWidth / 161;
		}
		// Turns pen mode off and marks the footer and top bar for redraw; with timeMarked false,
		// the next paint starts the level clock.
		resetGameFlags();
		boardGraphics.setClip(0, 0, 161, 161);
		timeMarked = false;
	}

	/**
	 * Loads whichever of fonts and images are still missing and adds their paint counts to the
	 * loading bar. It then derives banner, arrow and icon sizes and builds the first menu; the
	 * sizes are read from the banner and sprite sheets, so they come after loading.
	 */
	private void finishLoading() {
		if (!imagesReady && !fontsReady) {
			loadStepCount += 7;
			loadImages();
			loadFonts();
		} else if (!fontsReady) {
			loadStepCount += 2;
			loadFonts();
		} else if (!imagesReady) {
			loadStepCount += 5;
			loadImages();
		}
		updateLayoutMetrics();
		bannerHeight = bannerImage.getHeight();
		arrowOffsetY = bannerHeight - arrowSheet.frameHeight(0) >> 1;
		// Softkey icon cell: the tick icon's width plus 4 px of padding.
		iconSize = tickSheet.frameWidth(1) + 4;
		buildMenu();
	}

	/**
	 * Switches the top-level state; the time argument is not stored here, whereas setSubState does
	 * record its time.
	 */
	private void setState(byte newState, long time) {
		if (dialog != null) {
			dialog = null;
		}
		// Leaving the pause menu resets the selection to its first item.
		if (state == 4) {
			selectedItem = menuItems[1];
			selectedIndex = 1;
		}
		if (newState == 3) {
			resetGameFlags();
		}
		// Entering the pause menu forces the time bar to repaint.
		if (newState == 4) {
			lastMenuId = 0;
			timerDirty = true;
		}
		state = newState;
	}

	/**
	 * Paints at once and waits for the paint; loading calls it between steps so the progress bar
	 * advances while the loop is blocked.
	 */
	public final void flushRepaint() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Moves the selection up one item, stopping at item 1, and scrolls the window up when the
	 * selection reaches its top row; on menu 0 the title follows the highlighted language.
	 */
	private void selectPrevious() {
		selectedIndex--;
		if (selectedIndex <= 0) {
			selectedIndex = 1;
		}
		if (selectedIndex <= scrollTop) {
			scrollTop--;
		}
		if (scrollTop < 1) {
			scrollTop = 1;
		}
		selectedItem = menuItems[selectedIndex];
		if (lastMenuId == 0) {
			fillLanguageItems();
		}
	}

	/**
	 * Moves the selection down one item, stopping at the last, and scrolls when it reaches the
	 * window's last row. The second check pins scrollTop so the window does not run past the last
	 * used slot; for example, with 5 items and 3 visible, scrollTop stops at 3.
	 */
	private void selectNext() {
		selectedIndex++;
		if (selectedIndex > countItems()) {
			selectedIndex = countItems();
		}
		if (selectedIndex >= scrollTop + visibleItems - 1) {
			scrollTop++;
		}
		if (scrollTop + visibleItems >= menuItems.length || menuItems[scrollTop + visibleItems].equals("")) {
			scrollTop = countItems() - visibleItems + 1;
		}
		selectedItem = menuItems[selectedIndex];
		if (lastMenuId == 0) {
			fillLanguageItems();
		}
	}

	/**
	 * Reads this step's hits and acts on the current state and menu; menu changes go through
	 * setMenu, so the next buildMenu rebuilds. Nothing is read while the board cursor is moving.
	 */
	private void handleInput() {
		if (!cursorIdle) {
			return;
		}
		// The digit slots 9 and 15 (keys 2 and 8) double as up and down, and slot 12 (key 5) as
		// select.
		boolean up = keyHits[0] > 0 || keyHits[9] > 0;
		boolean down = keyHits[1] > 0 || keyHits[15] > 0;
		boolean select = keyHits[5] > 0 || keyHits[4] > 0 || keyHits[12] > 0;
		boolean back = keyHits[6] > 0;
		switch (state) {
		case 2:
			switch (menuId) {
			case 0:
			case 7:
				if (select) {
					// Finds the chosen language by identity; the item at index i maps to
					// langFiles[i - 1].
					for (int i = 1; i < itemCount; i++) {
						if (selectedItem == menuItems[i]) {
							languageName = menuItems[i];
							saveLanguage();
							strings = loadStrings(langFiles[i - 1]);
							// High strings are loaded only when an online feature is on, as
							// elsewhere.
							if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
								highStrings = loadStrings(highLangFiles[i - 1]);
							}
							break;
						}
					}
					// The first-run language menu moves on to the music prompt; the language menu
					// reached from options returns to options.
					if (menuId == 0) {
						setMenu((byte) 1, gameTime);
					} else {
						setMenu((byte) 5, gameTime);
					}
				} else if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (back && menuId == 7) {
					setMenu((byte) 5, gameTime);
				}
				return;
			case 1:
				if (select) {
					// Music resources are loaded the first time music is switched on.
					if (!musicReady) {
						loadMusic();
					}
					musicOn = true;
					setMenu((byte) 3, gameTime);
				} else if (back) {
					musicOn = false;
					setMenu((byte) 3, gameTime);
				}
				return;
			case 2:
				// Tracks the cheat sequence: only the highest slot hit in this step counts; a
				// match advances the sequence and any other slot restarts it.
				if (!cheated) {
					int pressed = -1;
					for (int i = 0; i < keyHits.length; i++) {
						if (keyHits[i] > 0) {
							pressed = i;
						}
					}
					if (pressed != -1) {
						if (cheat[cheatStep] == pressed) {
							cheatStep++;
							if (cheatStep == cheat.length) {
								cheated = true;
								System.out.println("Cheated");
							}
						} else {
							cheatStep = 0;
						}
					}
				}
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (select) {
					// Items are matched by identity with strings entries; each branch opens the
					// matching menu or dialog.
					if (selectedItem == strings[8]) {
						characterAnimation = -1;
						setMenu((byte) 9, gameTime);
					} else if (selectedItem == strings[25]) {
						setMenu((byte) 7, gameTime);
					} else if (selectedItem == strings[10]) {
						setMenu((byte) 5, gameTime);
					} else if (selectedItem == strings[11]) {
						setMenu((byte) 12, gameTime);
					} else if (selectedItem == strings[12]) {
						// Dialog answer 1 confirms; the purchase request opens a URL and stops the
						// loop.
						if (Dialog.show(highStrings[16], "", 0, 1, this, true, true, false) == 1) {
							try {
								requestPurchase();
								running = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (selectedItem == strings[13]) {
						setMenu((byte) 4, gameTime);
					} else if (selectedItem == strings[17]) {
						Dialog.show(strings[6] + "\nV." + KakuroMIDlet.appVersion + strings[22], strings[17], 0, 0,
								this, false, false, true);
					} else if (selectedItem == strings[3]) {
						midlet.exit();
					}
				}
				return;
			case 3:
				// Menu 3 leaves on any key being held, not only on new presses.
				for (int i = 0; i < keyDown.length; i++) {
					if (keyDown[i]) {
						setMenu((byte) 2, gameTime);
					}
				}
				return;
			case 4:
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (select) {
					// Both items open an information dialog with the matching text.
					if (selectedItem == strings[7]) {
						Dialog.show(strings[23], strings[13], 1, 0, this, false, false, true);
					}
					if (selectedItem == strings[14]) {
						Dialog.show(strings[21], strings[14], 1, 0, this, false, false, true);
					}
				} else if (back) {
					setMenu((byte) 2, gameTime);
				}
				return;
			case 5:
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (select) {
					if (selectedItem == strings[18]) {
						setMenu((byte) 8, gameTime);
					} else if (selectedItem == strings[25]) {
						setMenu((byte) 7, gameTime);
					}
				} else if (back) {
					setMenu((byte) 2, gameTime);
				}
				return;
			case 8:
				if (select) {
					if (!musicReady) {
						loadMusic();
					}
					// The first item, strings[19], turns music on; the other turns it off.
					musicOn = selectedItem == strings[19];
					if (menuId == 1) {
						setMenu((byte) 3, gameTime);
					} else {
						setMenu((byte) 5, gameTime);
					}
				} else if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (back && menuId == 8) {
					setMenu((byte) 5, gameTime);
				}
				return;
			case 9:
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (select) {
					// The level number equals the selected row, since rows 1 to 20 hold levels 1
					// to 20.
					levelIndex = selectedIndex;
					characterAnimation = 0;
					// Looks for any level with a status; once one is found, the flag stays false.
					for (int i = 0; i < levelStats.length && noPriorResults; i++) {
						if (levelStats[i][0] != 0) {
							noPriorResults = false;
						}
					}
					if (!noPriorResults) {
						setState((byte) 5, gameTime);
						return;
					}
					// First level ever started: show the help before loading it.
					setMenu((byte) 16, gameTime);
					Dialog.show(strings[23], strings[13], 1, 0, this, true, false, false);
					noPriorResults = false;
					setState((byte) 5, gameTime);
				} else if (back) {
					setMenu((byte) 2, gameTime);
				}
				return;
			case 11:
				// Up and down scroll the open dialog; any other key leaves the statistics, to
				// score submission when online scores are on.
				if (!down && !up) {
					for (int i = 0; i < keyHits.length; i++) {
						if (keyHits[i] > 0) {
							if (Connector.onlineScoresEnabled) {
								setMenu((byte) 15, gameTime);
							} else {
								setMenu((byte) 2, gameTime);
							}
						}
					}
					return;
				}
				dialog.scroll();
				return;
			case 12:
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (select) {
					// Both ranking items first make sure an alias exists. Each later step runs
					// only while menuId is still 12, because a cancelled or failed exchange has
					// already returned to the main menu.
					if (selectedItem == strings[27]) {
						ensureAlias(KakuroMIDlet.aliasBuffer, standardFont, 16777215, buttonOffsetA, buttonOffsetB,
								shareImage);
						if (menuId == 12) {
							requestType = 1;
							requestRankings(KakuroMIDlet.aliasBuffer, highStrings, standardFont, 16777215,
									buttonOffsetA, buttonOffsetB, shareImage);
							if (menuId == 12) {
								setMenu((byte) 13, gameTime);
							}
						}
					} else if (selectedItem == strings[28]) {
						ensureAlias(KakuroMIDlet.aliasBuffer, standardFont, 16777215, buttonOffsetA, buttonOffsetB,
								shareImage);
						if (menuId == 12) {
							requestType = 1;
							requestRankings(KakuroMIDlet.aliasBuffer, highStrings, standardFont, 16777215,
									buttonOffsetA, buttonOffsetB, shareImage);
							if (menuId == 12) {
								setMenu((byte) 14, gameTime);
							}
						}
					}
				} else if (back) {
					setMenu((byte) 2, gameTime);
				}
				return;
			case 13:
			case 14:
			case 17:
			case 18:
				if (down) {
					if (scrollable) {
						// Moves the list 5 px; rowY places the first drawn row so that scrolling
						// part of the way into a 32 px row shows that row cut off.
						scrollPosition += 5;
						rowY = panelY + bannerHeight - scrollPosition % 32;
						scrollThumbY = (panelHeight - bannerHeight) * scrollPosition / totalScrollHeight;
						// Clamps at the bottom so the last rows end at the panel's edge, and
						// recomputes the thumb for the clamped position.
						if (scrollPosition > totalScrollHeight - (panelHeight - bannerHeight)) {
							scrollPosition = totalScrollHeight - (panelHeight - bannerHeight);
							scrollThumbY = (panelHeight - bannerHeight) * scrollPosition / totalScrollHeight;
							firstRow = visibleRows - maxVisibleRows + 1;
							rowY = panelY + bannerHeight - scrollPosition % 32;
						}
						// Once the offset passes the top of the next row, the window of drawn rows
						// moves down by one, capped at visibleRows.
						if (scrollPosition >= firstRow * 32) {
							firstRow++;
							lastRow++;
							if (lastRow > visibleRows) {
								lastRow = visibleRows;
							}
						}
						// Keeps the thumb inside the track, 2 px short of its end.
						if (scrollThumbY + scrollY + scrollThumbLength > scrollY + scrollTrackLength - 2) {
							scrollThumbY = scrollY + scrollTrackLength - 2 - scrollThumbLength;
						}
					}
				} else if (up) {
					if (scrollable) {
						scrollPosition -= 5;
						scrollThumbY = (panelHeight - bannerHeight) * scrollPosition / totalScrollHeight;
						if (scrollPosition < 0) {
							scrollPosition = 0;
							scrollThumbY = 2;
						}
						// Scrolling back above the first drawn row moves the window up, stopping
						// at row 1.
						if (scrollPosition < (firstRow - 1) * 32) {
							firstRow--;
							lastRow = firstRow + maxVisibleRows - 1;
							if (firstRow <= 0) {
								firstRow = 1;
								lastRow = maxVisibleRows;
							}
						}
						rowY = panelY + bannerHeight - scrollPosition % 32;
						if (scrollThumbY < 2) {
							scrollThumbY = 2;
						}
					}
				} else if (select) {
					// Select closes only the rankings shown after a submission; back returns the
					// other two ranking views to the scores menu.
					if (menuId == 17 || menuId == 18) {
						setMenu((byte) 2, gameTime);
					}
				} else if (back && (menuId == 13 || menuId == 14)) {
					setMenu((byte) 12, gameTime);
				}
				return;
			default:
				return;
			}
		case 3:
			switch (subState) {
			case 0:
				// With the cheat on, any key completes the puzzle at once.
				if (cheated) {
					for (int i = 0; i < keyHits.length && state == 3; i++) {
						if (keyHits[i] > 0) {
							computeScore();
							setSubState((byte) 1, gameTime);
							return;
						}
					}
					return;
				}
				// Select on an answer cell toggles pen mode and redraws the cell: entering pen
				// mode hides the value so that the notes show, and leaving it draws the value back
				// over the notes in the font that matches its error flags.
				if (keyHits[5] > 0 || keyHits[4] > 0) {
					int offset = offsetOf(cursorPos);
					if (grid[offset] == 2) {
						penMode = !penMode;
						footerDirty = true;
						if (penMode) {
							cursorSide = 1;
							if (grid[offset + 1] != 0) {
								eraseValue(offset, (byte) 2);
								if (grid[offset + 2] != 0 || grid[offset + 3] != 0) {
									drawNotes(offset);
								}
							}
						} else if (!penMode && grid[offset + 1] != 0) {
							eraseValue(offset, (byte) 2);
							boardGraphics.setClip(0, 0, 161, 161);
							if (grid[offset + 8] == 0 && grid[offset + 9] == 0 && grid[offset + 10] == 0
									&& grid[offset + 11] == 0) {
								boardGraphics.setClip(0, 0, 161, 161);
								resultFont.drawString(boardGraphics, String.valueOf(grid[offset + 1]),
										offsetPixelX(offset), offsetPixelY(offset), 17, 17,
										Graphics.VCENTER | Graphics.HCENTER);
							} else {
								boardGraphics.setClip(0, 0, 161, 161);
								errorFont.drawString(boardGraphics, String.valueOf(grid[offset + 1]),
										offsetPixelX(offset), offsetPixelY(offset), 17, 17,
										Graphics.VCENTER | Graphics.HCENTER);
							}
						} else if (penMode) {
							cursorSide = 1;
						}
					}
					return;
				}
				// Back pauses the game.
				if (back) {
					setState((byte) 4, gameTime);
					setMenu((byte) 10, gameTime);
					return;
				}
				// Arrow keys move the cursor between cells, or between the four note slots in pen
				// mode.
				if (keyHits[2] > 0) {
					if (!penMode) {
						moveCursor(2);
					} else {
						moveCursorSide(2);
					}
					return;
				}
				if (keyHits[3] > 0) {
					if (!penMode) {
						moveCursor(3);
					} else {
						moveCursorSide(3);
					}
					return;
				}
				if (keyHits[0] > 0) {
					if (!penMode) {
						moveCursor(0);
					} else {
						moveCursorSide(0);
					}
					return;
				}
				if (keyHits[1] > 0) {
					if (!penMode) {
						moveCursor(1);
					} else {
						moveCursorSide(1);
					}
					return;
				}
				// Key 0 or the clear key empties the cell's value and redraws any notes, or in pen
				// mode removes the note in the current slot.
				if (keyHits[7] > 0 || keyHits[17] > 0) {
					int offset = offsetOf(cursorPos);
					if (grid[offset] == 2) {
						if (!penMode) {
							if (grid[offset + 1] != 0) {
								clearCell(offset);
								if (grid[offset + 2] != 0 || grid[offset + 3] != 0) {
									drawNotes(offset);
								}
							}
						} else {
							clearNote(offset);
						}
					}
					return;
				}
				// Slots 8 to 16 are the digits 1 to 9.
				for (int digit = 1; digit <= 9; digit++) {
					if (keyHits[digit + 7] > 0) {
						enterDigit(digit);
						break;
					}
				}
				return;
			case 1:
				// On the solved screen any key goes to the statistics menu; clearKeys drops the
				// remaining presses so they do not act on the new menu.
				for (int i = 0; i < keyHits.length && state == 3; i++) {
					if (keyHits[i] > 0) {
						setMenu((byte) 11, gameTime);
						setState((byte) 2, gameTime);
						clearKeys();
					}
				}
				return;
			default:
				return;
			}
		case 4:
			switch (menuId) {
			// The music menu opened from the pause menu applies the choice at once and returns to
			// the pause menu.
			case 8:
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (select) {
					if (!musicReady) {
						loadMusic();
					}
					musicOn = selectedItem == strings[19];
					updateMusic();
					setMenu((byte) 10, gameTime);
				} else if (back) {
					setMenu((byte) 10, gameTime);
				}
				return;
			case 10:
				if (down) {
					selectNext();
				} else if (up) {
					selectPrevious();
				} else if (back) {
					setState((byte) 3, gameTime);
					setSubState((byte) 0, gameTime);
				} else if (select) {
					// strings[2] and back resume play, strings[34] clears the selected cell's
					// value and notes, strings[33] clears every answer cell, and strings[35] saves
					// the board and statistics and leaves for the main menu.
					if (selectedItem == strings[2]) {
						setState((byte) 3, gameTime);
						setSubState((byte) 0, gameTime);
					} else if (selectedItem == strings[34]) {
						int offset = offsetOf(cursorPos);
						if (grid[offset] == 2) {
							if (grid[offset + 1] != 0) {
								clearCell(offset);
							}
							if (grid[offset + 2] != 0 || grid[offset + 3] != 0) {
								clearNotes(offset);
							}
						}
						setState((byte) 3, gameTime);
						setSubState((byte) 0, gameTime);
					} else if (selectedItem == strings[33]) {
						// clearCell restores each run's sums and counts before clearNotes empties
						// the notes.
						for (int offset = 0; offset < grid.length; offset += 12) {
							if (grid[offset] == 2
									&& (grid[offset + 1] != 0 || grid[offset + 2] != 0 || grid[offset + 3] != 0)) {
								clearCell(offset);
								clearNotes(offset);
							}
						}
						setState((byte) 3, gameTime);
						setSubState((byte) 0, gameTime);
					} else if (selectedItem == strings[18]) {
						setMenu((byte) 8, gameTime);
					} else if (selectedItem == strings[35]) {
						saveBoard();
						saveLevelStats();
						setMenu((byte) 2, gameTime);
						setState((byte) 2, gameTime);
					}
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * One fixed 80 ms step: advances gameTime, music and input, then the current state's logic. An
	 * exception is shown in a dialog and does not end the loop.
	 */
	private void update(long delta) {
		try {
			if (!running) {
				return;
			}
			gameTime += delta;
			updateMusic();
			handleInput();
			switch (state) {
			case 0:
				updateSplash();
				return;
			case 1:
				// State 1 runs once: it paints the empty bar, frees the splash images, reads the
				// saved statistics and language, then loads the rest; the first menu is 1 if a
				// saved language loaded and 0 otherwise.
				flushRepaint();
				releaseSplash();
				loadLevelStats();
				setMenu(loadLanguage() ? (byte) 1 : (byte) 0, gameTime);
				finishLoading();
				setState((byte) 2, gameTime);
				return;
			case 2:
			case 4:
				updateMenu();
				return;
			case 3:
				// The solved screen waits 3000 ms of gameTime before the statistics, unless a key
				// is pressed first.
				if (subState == 1) {
					if (gameTime > stateStartTime + 3000L) {
						setMenu((byte) 11, gameTime);
						setState((byte) 2, gameTime);
					}
					return;
				}
				// Each play step restarts the frame clock, so the next frameDelta measures from
				// this update.
				lastFrameTime = System.currentTimeMillis();
				// Example: 60000 ms stored for a resumed level plus 15000 ms played since the mark
				// shows as 01:15.
				levelTime = (int) (levelStats[levelIndex - 1][1] + (playTime - playTimeMark));
				updateCursor();
				if (penMode) {
					// The note marker blinks while pen mode is on.
					cursorBlinkCounter++;
					if (cursorBlinkCounter % 10 == 0) {
						cursorBlink = !cursorBlink;
					}
				}
				return;
			case 5:
				// State 5 paints the loading bar, loads the board resources the first time, may
				// ask about a saved game, then loads and renders the level.
				flushRepaint();
				if (!boardReady) {
					loadBoardAssets();
				}
				// Ask whether to resume when another level has a saved board.
				boolean asking = true;
				for (int i = 0; i < levelStats.length && asking; i++) {
					// Only other levels' saved boards trigger the question: answer 1 goes on to
					// this level, answer 2 returns to the level list.
					if (levelStats[i][0] == 2 && i != levelIndex - 1) {
						asking = false;
						int answer = Dialog.show(strings[9], "", 1, 1, this, true, true, false);
						if (answer == 1) {
							continueLevel = true;
						} else if (answer == 2) {
							continueLevel = false;
						}
					}
				}
				flushRepaint();
				// The level must be loaded and drawn before state 3, because paint reads
				// boardImage and the layout fields that drawBoard sets.
				if (continueLevel) {
					loadLevel();
					drawBoard();
					setState((byte) 3, gameTime);
					setSubState((byte) 0, gameTime);
				} else {
					setState((byte) 2, gameTime);
					setMenu((byte) 9, gameTime);
					continueLevel = true;
				}
				// Restarts the frame clock so that frameDelta does not take the loading time for a
				// suspend.
				if (boardReady) {
					lastFrameTime = System.currentTimeMillis();
				}
				return;
			default:
				return;
			}
		} catch (Exception e) {
			Dialog.show("PROCESS \n" + e.toString().toUpperCase(), "", 0, 1, this, true, true, false);
		}
	}

	/**
	 * Draws the current state; nothing is drawn until gameLoop sets running.
	 */
	public final void paint(Graphics g) {
		if (!running) {
			return;
		}
		switch (state) {
		case 0:
			paintSplash(g);
			return;
		case 1:
		case 5:
			// A dialog opened while loading is drawn over the menu background and footer.
			if (dialog != null) {
				clipToScreen(g);
				hasBackground = true;
				paintPanelBackground(g);
				paintBanner(g, 0, 208 - bannerHeight, 176);
				paintLeftButton(g);
				paintRightButton(g);
				paintBannerFrame(g, 0, 208 - bannerHeight);
				dialog.paint(g);
				return;
			}
			paintLoading(g);
			return;
		case 2:
			if (dialog != null) {
				if (menuUnderDialog) {
					paintMenu(g);
				}
				dialog.paint(g);
			} else {
				paintMenu(g);
			}
			// On the statistics menu 11 the character is drawn lower, at 90.
			if (showCharacter) {
				if (menuId == 11) {
					paintCharacter(g, 90);
					paintSideTicks(g, 90);
					return;
				}
				paintCharacter(g, 75);
				paintSideTicks(g, 75);
			}
			return;
		case 3:
			g.setClip(0, 0, 176, 208);
			// Fills the board background between the bars; the clip keeps the bars from being
			// painted over.
			if (clearBackground) {
				if (!showTopBanner) {
					g.setClip(0, 0, 176, 208 - bannerHeight);
				} else {
					g.setClip(0, bannerHeight, 176, 208 - (bannerHeight << 1));
				}
				g.setColor(293045);
				g.fillRect(0, 0, 176, 208);
			}
			// The level bar is drawn only when marked.
			if (topBannerDirty && showTopBanner) {
				g.setClip(0, 0, 176, bannerHeight);
				paintBanner(g, 0, 0, 176);
				paintBannerFrame(g, 0, 0);
				standardFont.drawString(g, strings[7] + ": " + levelIndex, 2, 0, 176, bannerHeight,
						Graphics.VCENTER | Graphics.LEFT);
				topBannerDirty = false;
			}
			// The timer is redrawn every frame over the right half of its bar: the top bar, or the
			// bottom bar when the top one is hidden.
			String time = formatTime(levelTime);
			int timerY = !showTopBanner ? 208 - bannerHeight : 0;
			paintBanner(g, 88, timerY, 176);
			standardFont.drawString(g, time, 0, timerY, 174, bannerHeight, Graphics.VCENTER | Graphics.RIGHT);
			paintBannerFrame(g, 0, timerY);
			// The footer shows the mode text (strings[16] in pen mode, strings[15] otherwise) and
			// the tick icon.
			if (footerDirty) {
				g.setClip(0, 208 - bannerHeight, 176, bannerHeight);
				paintBanner(g, 0, 208 - bannerHeight, 176);
				paintBannerFrame(g, 0, 208 - bannerHeight);
				g.setClip(0, 208 - bannerHeight, 176, bannerHeight);
				if (penMode) {
					standardFont.drawString(g, strings[16], 2, 208 - bannerHeight, 176, bannerHeight,
							Graphics.VCENTER | Graphics.LEFT);
				} else {
					standardFont.drawString(g, strings[15], 2, 208 - bannerHeight, 176, bannerHeight,
							Graphics.VCENTER | Graphics.LEFT);
				}
				clipToScreen(g);
				tickSheet.drawFrame(g, 0, 174, 208 - (bannerHeight >> 1), (byte) 0, Graphics.VCENTER | Graphics.RIGHT);
				footerDirty = false;
			}
			if (boardImage != null) {
				// Copies the board at its scroll offset into the field, then draws the cursor and
				// clue highlights on top.
				g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
				// Border line at 160, just inside the 161 px image.
				boardGraphics.setColor(0);
				boardGraphics.drawRect(0, 0, 160, 160);
				g.drawImage(boardImage, fieldX + currentOffsetX, fieldY + currentOffsetY, Graphics.TOP | Graphics.LEFT);
				paintCursor(g);
				if (vScroll) {
					g.setClip(vScrollX, vScrollY, 6, vScrollLength);
					g.setColor(10835715);
					g.fillRect(vScrollX + 1, vScrollY, 2, vScrollLength);
					g.setColor(13017146);
					g.fillRect(vScrollX + 1 + 1, vScrollY + 1, 1, vScrollLength);
					g.fillRect(vScrollX + 1, vScrollY + vScrollLength - 1, 1, 1);
					g.setColor(10835715);
					// The thumb follows the scroll offset: offset 0 puts it 2 px below the track
					// top.
					int thumbY = -1 * currentOffsetY * (vThumbLength - 4) / 161 + 2 + vScrollY;
					// On the last row the thumb is pushed down until it is 2 px from the track
					// end, so it reaches the end when the cursor does.
					if (rowOf(cursorPos) == 9) {
						while (vScrollY + vScrollLength - (thumbY + vThumbLength) > 2) {
							thumbY++;
						}
					}
					g.drawRect(vScrollX, thumbY, 3, vThumbLength - 1);
					g.setColor(16383641);
					g.fillRect(vScrollX + 1, thumbY + 1, 2, vThumbLength - 2);
				}
				if (hScroll) {
					g.setClip(hScrollX, hScrollY, hScrollLength, 10);
					g.setColor(10835715);
					g.fillRect(hScrollX, hScrollY + 1, hScrollLength, 2);
					g.setColor(13017146);
					g.fillRect(hScrollX + 1, hScrollY + 1 + 1, hScrollLength, 1);
					clipToScreen(g);
					g.fillRect(hScrollX + hScrollLength - 1, hScrollY + 1, 1, 1);
					g.setColor(10835715);
					int thumbX = -1 * currentOffsetX * (hThumbLength - 4) / 161 + 2 + hScrollX;
					if (columnOf(cursorPos) == 9) {
						while (hScrollX + hScrollLength - (thumbX + hThumbLength) > 2) {
							thumbX++;
						}
					}
					g.drawRect(thumbX, hScrollY, hThumbLength - 1, 3);
					g.setColor(16383641);
					g.fillRect(thumbX + 1, hScrollY + 1, hThumbLength - 2, 2);
				}
			}
			// The first paint after drawBoard starts the level clock here, so time spent loading
			// is not counted.
			if (!timeMarked) {
				playTimeMark = playTime;
				timeMarked = true;
			}
			return;
		case 4:
			paintMenu(g);
			return;
		default:
			break;
		}
	}

	/**
	 * Main loop on the calling thread: collects elapsed time, runs the updates that are due,
	 * repaints only after an update and sleeps 10 ms per pass. Any exception ends the loop
	 * silently.
	 */
	public final void gameLoop() {
		try {
			running = true;
			while (running) {
				// frameDelta caps each pass at 80 ms and the backlog is at most 80 ms after the
				// inner loop, so each pass runs at most one update.
				pendingTime += frameDelta();
				boolean updated = false;
				// Run the logic in fixed steps of 80 ms.
				while (pendingTime > 80L) {
					tickTime += 80L;
					latchKeys();
					update(80L);
					pendingTime -= 80L;
					updated = true;
				}
				long now = System.currentTimeMillis();
				// playTime grows only in state 3, so menus and the pause menu do not count.
				if (state == 3) {
					playTime += now - lastLoopTime;
				}
				lastLoopTime = now;
				if (updated) {
					repaint();
					serviceRepaints();
				}
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the clip to the whole 176x208 screen in screen coordinates, undoing any translation.
	 */
	public static void clipToScreen(Graphics g) {
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 208);
	}

	/**
	 * Returns the wall-clock time since the last call, capped at 80 ms; for example, a 250 ms gap
	 * adds 80.
	 */
	private final long frameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		// A long gap means the application was suspended: pause the game.
		if (delta > 2000L && state == 3 && menuId != 10 && subState != 1) {
			setState((byte) 4, gameTime);
			setMenu((byte) 10, gameTime);
		}
		if (delta < 80L) {
			return delta;
		}
		return 80L;
	}

	/**
	 * Loads the standard font and the tick icons, painting one progress step after each.
	 */
	private void loadFonts() {
		standardFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("standardfont.nfont"));
		flushRepaint();
		tickSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("ticks.ajo"));
		flushRepaint();
		fontsReady = true;
	}

	/**
	 * Loads the menu images and sprite sheets with a progress paint between groups; an already
	 * loaded character sheet is kept.
	 */
	private void loadImages() {
		menuBackground = ResourceLoader.loadImage("menubackground.png");
		flushRepaint();
		arrowSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("menuarrows.ajo"));
		flushRepaint();
		bannerImage = ResourceLoader.loadImage("banner.png");
		flushRepaint();
		logoImage = ResourceLoader.loadImage("microkakuro.png");
		tickImage = ResourceLoader.loadImage("kakurotick.png");
		flushRepaint();
		if (characterSheet == null) {
			characterSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("character.ajo"));
		}
		flushRepaint();
		imagesReady = true;
	}

	/**
	 * Creates the offscreen board and loads the cell frames and four numeric fonts; runs on the
	 * first level load only.
	 */
	private void loadBoardAssets() {
		loadStepCount = 7;
		boardImage = Image.createImage(161, 161);
		boardGraphics = boardImage.getGraphics();
		flushRepaint();
		cellSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("cells.ajo"));
		flushRepaint();
		clueFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numericclue.nfont"));
		flushRepaint();
		errorFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numericerror.nfont"));
		flushRepaint();
		resultFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numericresult.nfont"));
		flushRepaint();
		smallFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numericsmall.nfont"));
		boardReady = true;
	}

	private final void loadMusic() {
		songIds[0] = SoundManager.load("menu.mid");
		songIds[1] = SoundManager.load("game.mid");
		musicReady = true;
	}

	/**
	 * Called each step: stops everything when music is off; otherwise it starts the song for the
	 * current state when a different song is playing or the restart time has passed.
	 */
	private void updateMusic() {
		if (!musicOn) {
			SoundManager.getInstance().stopAll();
			currentSong = -1;
			songTimer = 0L;
			return;
		}
		// Restart the song after it has played for a while.
		if (songTimer > 28000L && (state == 2 || state == 4 && menuId == 10)) {
			currentSong = -1;
		} else if (songTimer > 56000L && state == 3) {
			currentSong = -1;
		}
		int song = -1;
		// Menus and the pause menu use song 0 and play uses song 1; other states keep whatever is
		// playing.
		if ((state == 2 || state == 4 && menuId == 10) && currentSong != 0) {
			song = 0;
		} else if (state == 3 && currentSong != 1) {
			song = 1;
		}
		if (song != -1) {
			currentSong = song;
			SoundManager.getInstance().stopAll();
			SoundManager.getInstance().soundEnabled = true;
			SoundManager.getInstance().play(songIds[currentSong], false, false);
			songTimer = 0L;
		}
		songTimer += 80L;
	}

	/**
	 * Replaces each occurrence of oldString; for example, replacing "--" with "+" in "a--b--"
	 * gives "a+b+". An empty text or an empty oldString returns the text unchanged.
	 */
	private static String replaceText(String text, String oldString, String newString) {
		if (text.length() == 0) {
			return text;
		}
		int length = oldString.length();
		if (length == 0) {
			return text;
		}
		StringBuffer buffer = new StringBuffer();
		int index;
		while ((index = text.indexOf(oldString)) != -1) {
			if (index != 0) {
				// The text before the match is copied, then the replacement; the two length terms
				// cancel, so this is substring(0, index).
				buffer.append(text.substring(0, index - length + oldString.length())).append(newString);
			} else {
				buffer.append(newString);
			}
			text = text.substring(index + length);
		}
		buffer.append(text);
		return buffer.toString();
	}

	/**
	 * Splits a resource into lines at byte 10, decodes each as ISO-8859-1, strips a trailing
	 * carriage return and turns the not sign into a line break. Bytes after the last byte 10 are
	 * not kept, and an exception before the array is built returns null.
	 */
	private static String[] loadStrings(String fileName) {
		String[] lines = null;
		try {
			byte[] data = ResourceLoader.getInstance().loadBytes(fileName);
			Vector vector = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int read;
			while ((read = input.read()) != -1) {
				if (read != 10) {
					line.write(read);
				}
				if (read == 10) {
					vector.addElement(new String(line.toByteArray(), "ISO-8859-1"));
					line.reset();
				}
			}
			lines = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				lines[i] = (String) vector.elementAt(i);
				if (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}
				lines[i] = replaceText(lines[i], "\u00ac", "\n");
			}
		} catch (Exception e) {
		}
		return lines;
	}

	public final void keyPressed(int keyCode) {
		if (inputEnabled && scrollOffset <= 0) {
			handleKey(keyCode, true);
		}
	}

	/**
	 * Releases are recorded even while input is disabled, so keyDown does not stay set; only the
	 * menu slide blocks them.
	 */
	public final void keyReleased(int keyCode) {
		if (scrollOffset > 0) {
			return;
		}
		handleKey(keyCode, false);
	}

	/**
	 * Maps the numeric keys to 0..9 and any other code to -1.
	 */
	private static int digitOf(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			return 0;
		case KEY_NUM1:
			return 1;
		case KEY_NUM2:
			return 2;
		case KEY_NUM3:
			return 3;
		case KEY_NUM4:
			return 4;
		case KEY_NUM5:
			return 5;
		case KEY_NUM6:
			return 6;
		case KEY_NUM7:
			return 7;
		case KEY_NUM8:
			return 8;
		case KEY_NUM9:
			return 9;
		default:
			return -1;
		}
	}

	/**
	 * Turns a key code into a slot, first through the KeyMapper result and then by numeric key. It
	 * updates the held state, counts a press for latchKeys and, in text mode, edits typedText.
	 */
	private static void handleKey(int keyCode, boolean pressed) {
		int index = -1;
		switch (KeyMapper.mapKey(keyCode)) {
		case 0:
			index = 5;
			break;
		case 1:
			index = 6;
			break;
		case 2:
			index = 4;
			break;
		case 3:
			index = 3;
			break;
		case 4:
			index = 2;
			break;
		case 5:
			index = 0;
			break;
		case 6:
			index = 1;
			break;
		case 9:
			index = 17;
			break;
		default:
			break;
		}
		// Numeric keys get digit slots only when KeyMapper gave no slot for them.
		if (index == -1) {
			switch (keyCode) {
			case KEY_NUM0:
				index = 7;
				break;
			case KEY_NUM1:
				index = 8;
				break;
			case KEY_NUM2:
				index = 9;
				break;
			case KEY_NUM3:
				index = 10;
				break;
			case KEY_NUM4:
				index = 11;
				break;
			case KEY_NUM5:
				index = 12;
				break;
			case KEY_NUM6:
				index = 13;
				break;
			case KEY_NUM7:
				index = 14;
				break;
			case KEY_NUM8:
				index = 15;
				break;
			case KEY_NUM9:
				index = 16;
				break;
			default:
				break;
			}
		}
		if (index != -1) {
			keyDown[index] = pressed;
		}
		if (pressed) {
			if (index != -1) {
				keyPending[index]++;
			}
			if (textMode) {
				// Key code 9 deletes the last typed character.
				if (keyCode == 9 && typedText.length() > 0) {
					typedText.deleteCharAt(typedText.length() - 1);
				}
				int digit = digitOf(keyCode);
				if (digit != -1) {
					long now = System.currentTimeMillis();
					char[] chars = keyChars[digit];
					if (chars.length != 0) {
						// Pressing the same key quickly cycles through its letters.
						if (now - lastKeyTime < 500L && lastKeyCode == keyCode) {
							// Example: key 2 pressed three times, each within 500 ms, types A,
							// then B replaces it, then C.
							keyCycle = (keyCycle + 1) % chars.length;
							typedText.deleteCharAt(typedText.length() - 1);
						} else {
							keyCycle = 0;
						}
						// A new character is dropped when the text is full; a cycled character
						// replaces the one just deleted.
						if (typedText.length() < maxTextLength) {
							typedText.append(chars[keyCycle]);
						}
						lastKeyTime = now;
						lastKeyCode = keyCode;
					}
				}
			}
		}
	}

	/**
	 * Runs once per step before update: clears last step's hits and moves the pending presses in,
	 * so afterwards keyHits[i] is positive exactly when a press arrived since the previous step,
	 * and keyPending is zero.
	 */
	public static void latchKeys() {
		for (int i = 0; i < keyHits.length; i++) {
			keyHits[i] = 0;
		}
		for (int i = 0; i < keyHits.length; i++) {
			while (keyPending[i] > 0) {
				// Two pending presses leave keyHits at 3 (2 then 1); readers only test for a value
				// above 0.
				keyHits[i] += keyPending[i]--;
			}
		}
	}

	/**
	 * Drops all pending presses, hits and held keys.
	 */
	private static void clearKeys() {
		for (int i = 0; i < keyHits.length; i++) {
			keyPending[i] = 0;
			keyHits[i] = 0;
			keyDown[i] = false;
		}
	}

	/**
	 * Loads both splash images and works out their positions from their sizes.
	 */
	private static void loadSplash() {
		playwImage = ResourceLoader.loadImage("playw.png");
		playwWidth = playwImage.getWidth();
		playwHeight = playwImage.getHeight();
		playwX = 88 - (playwWidth >> 1);
		playwY = 104 - (playwHeight >> 1);
		zedImage = ResourceLoader.loadImage("zed.png");
		zedHeight = zedImage.getHeight();
		zedX = 46;
		zedY = 104 - (zedHeight >> 1);
	}

	/**
	 * Drops the splash images and requests garbage collection, pausing 200 ms before loading
	 * allocates the menu resources.
	 */
	private static void releaseSplash() {
		playwImage = null;
		zedImage = null;
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the next splash step and restarts its timer.
	 */
	private void advanceSplash() {
		splashTime = lastFrameTime;
		splashStep++;
	}

	/**
	 * Fills a right triangle of w rows: row i starts i px right of x and i px above y and ends at
	 * x + w, so the bottom row is full width.
	 */
	private static void drawSlantedBar(Graphics g, int x, int y, int w) {
		for (int i = 0; i < w; i++) {
			g.drawLine(x + i, y - i, x + w, y - i);
		}
	}

	/**
	 * Draws lines every 2 px down and across the box, forming a mesh over it; a height of 20 gives
	 * 10 horizontal lines.
	 */
	private static void drawGrid(Graphics g, int x, int y, int w, int h) {
		int rows = h >> 1;
		for (int i = 0; i < rows; i++) {
			g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
		}
		int columns = w >> 1;
		for (int i = 0; i < columns; i++) {
			g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
		}
	}

	/**
	 * Paints one splash step; only step 1 fills the screen, and later steps draw their additions.
	 */
	private void paintSplash(Graphics g) {
		switch (splashStep) {
		case 1:
			g.setColor(-6369778);
			g.fillRect(0, 0, 176, 208);
			g.drawImage(zedImage, zedX, zedY, Graphics.TOP | Graphics.LEFT);
			return;
		case 2:
			g.setColor(0);
			drawSlantedBar(g, zedX + 85 - 14, zedY + zedHeight, 14);
			g.drawLine(zedX - splashOffset, zedY, zedX + 85 + splashOffset, zedY);
			g.drawLine(zedX - splashOffset, zedY + zedHeight, zedX + 85 + splashOffset, zedY + zedHeight);
			g.drawLine(zedX, zedY - splashOffset, zedX, zedY + zedHeight + splashOffset);
			g.drawLine(zedX + 85, zedY - splashOffset, zedX + 85, zedY + zedHeight + splashOffset);
			return;
		case 3:
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			// Step 3 blackens one of eight screen areas around the image, chosen by splashOffset.
			switch (splashOffset) {
			case 0:
				g.fillRect(0, zedY + zedHeight, zedX, 208 - (zedY + zedHeight));
				break;
			case 1:
				g.fillRect(zedX, 0, 85, zedY);
				break;
			case 2:
				g.fillRect(zedX + 85, zedY + zedHeight, 176 - (zedX + 85), 208 - (zedY + zedHeight));
				break;
			case 3:
				g.fillRect(zedX + 85, 0, 176 - (zedX + 85), zedY);
				break;
			case 4:
				g.fillRect(0, zedY, zedX, zedHeight);
				break;
			case 5:
				g.fillRect(zedX, zedY + zedHeight, 85, 208 - (zedY + zedHeight));
				break;
			case 6:
				g.fillRect(0, 0, 85, zedY);
				break;
			case 7:
				g.fillRect(zedX + 85, zedY, 176 - (zedX + 85), zedHeight);
				break;
			default:
				return;
			}
			return;
		case 4:
			g.setColor(0);
			drawGrid(g, zedX, zedY, zedImage.getWidth(), zedHeight);
			return;
		case 5:
			g.setColor(0);
			g.drawImage(playwImage, playwX, playwY, Graphics.TOP | Graphics.LEFT);
			drawGrid(g, playwX, playwY, playwWidth, playwHeight);
			return;
		case 6:
			g.setColor(0);
			g.drawImage(playwImage, playwX, playwY, Graphics.TOP | Graphics.LEFT);
			return;
		default:
			return;
		}
	}

	private void updateSplash() {
		switch (splashStep) {
		case 0:
			loadSplash();
			advanceSplash();
			return;
		case 1:
			if (lastFrameTime - splashTime > 1500L) {
				advanceSplash();
			}
			return;
		case 2:
			splashOffset += 5;
			if (splashOffset > zedX && splashOffset > zedY) {
				advanceSplash();
				splashOffset = 0;
			}
			return;
		case 3:
			if (lastFrameTime - splashTime > 100L && splashOffset < 8) {
				splashOffset++;
				splashTime = lastFrameTime;
			}
			if (splashOffset >= 8 && lastFrameTime - splashTime > 1000L) {
				advanceSplash();
			}
			return;
		case 4:
		case 5:
		case 6:
			if (lastFrameTime - splashTime > 100L) {
				advanceSplash();
			}
			return;
		case 7:
			setState((byte) 1, System.currentTimeMillis());
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the kakurolang store's records with one UTF string holding languageName; failures
	 * are only printed.
	 */
	private static void saveLanguage() {
		try {
			RecordStore store = RecordStore.openRecordStore("kakurolang", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeUTF(languageName);
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved language name and loads its string files. Without a saved record, the catch
	 * picks a language from the first three characters of Connector.userCode, and strings stays
	 * unset if no prefix matches. Returns whether all needed strings loaded, which decides between
	 * the language menu and the music prompt.
	 */
	private static boolean loadLanguage() {
		try {
			RecordStore store = RecordStore.openRecordStore("kakurolang", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
			store.closeRecordStore();
			languageName = input.readUTF();
			int found = -1;
			for (int i = 0; i < languageLabels.length && found == -1; i++) {
				if (languageName.equals(languageLabels[i])) {
					strings = loadStrings(langFiles[i]);
					found = i;
				}
			}
			if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
				highStrings = loadStrings(highLangFiles[found]);
			}
			// High strings are needed only when an online feature is on.
			return strings != null && (highStrings != null || !Connector.onlineScoresEnabled && !Connector.purchaseEnabled);
		} catch (Exception e) {
			// No saved language: pick one from the country code.
			if (Connector.userCode != null) {
				// Each group of prefixes selects the languageLabels and langFiles entry with the
				// same index.
				if (Connector.userCode.startsWith("001") || Connector.userCode.startsWith("027")
						|| Connector.userCode.startsWith("044") || Connector.userCode.startsWith("353")) {
					strings = loadStrings(langFiles[0]);
					languageName = languageLabels[0];
					if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
						highStrings = loadStrings(highLangFiles[0]);
					}
				} else if (Connector.userCode.startsWith("033")) {
					strings = loadStrings(langFiles[1]);
					languageName = languageLabels[1];
					if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
						highStrings = loadStrings(highLangFiles[1]);
					}
				} else if (Connector.userCode.startsWith("049")) {
					strings = loadStrings(langFiles[2]);
					languageName = languageLabels[2];
					if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
						highStrings = loadStrings(highLangFiles[2]);
					}
				} else if (Connector.userCode.startsWith("039")) {
					strings = loadStrings(langFiles[3]);
					languageName = languageLabels[3];
					if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
						highStrings = loadStrings(highLangFiles[3]);
					}
				} else if (Connector.userCode.startsWith("034")) {
					strings = loadStrings(langFiles[4]);
					languageName = languageLabels[4];
					if (Connector.onlineScoresEnabled || Connector.purchaseEnabled) {
						highStrings = loadStrings(highLangFiles[4]);
					}
				}
			}
			return strings != null && (highStrings != null || !Connector.onlineScoresEnabled && !Connector.purchaseEnabled);
		}
	}

	/**
	 * The default panel width leaves an icon cell on each side: 176 - 2 * (tick width + 4), for
	 * example 144 with a 12 px tick.
	 */
	private void updateLayoutMetrics() {
		if (tickSheet != null) {
			panelWidth = 176 - (tickSheet.frameWidth(1) + 4 << 1);
		}
		if (dialog != null) {
			dialog = null;
		}
	}

	/**
	 * Skipped while a type 2 dialog is open; when both are set, the middle icon is drawn instead
	 * of the right one.
	 */
	private void paintFooter(Graphics g) {
		if (dialog == null || dialog.type != 2) {
			clipToScreen(g);
			paintBanner(g, 0, 208 - bannerHeight, 176);
			if (hasLeftKey || hasRightKey || hasMiddleKey) {
				if (hasLeftKey) {
					paintLeftButton(g);
				}
				if (hasMiddleKey) {
					paintMiddleButton(g);
				} else if (hasRightKey) {
					paintRightButton(g);
				}
			}
			paintBannerFrame(g, 0, 208 - bannerHeight);
		}
	}

	/**
	 * Tiles the banner image from x1 to x2 at bannerHeight, clipped so the last tile stops at x2.
	 */
	public static void paintBanner(Graphics g, int x1, int y, int x2) {
		g.setClip(x1, y, x2 - x1, bannerHeight);
		int width = bannerImage.getWidth();
		for (int x = x1; x < x2; x += width) {
			g.drawImage(bannerImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paintBannerFrame(Graphics g, int x, int y) {
		clipToScreen(g);
		g.setColor(10704387);
		g.drawRect(x, y, 175, bannerHeight - 1);
	}

	/**
	 * Menu 1 shows the text strings[19] instead of the icon; centring it at half its width plus 2
	 * puts its left edge at x 2.
	 */
	public final void paintLeftButton(Graphics g) {
		clipToScreen(g);
		if (menuId != 1) {
			tickSheet.drawFrame(g, 1, iconSize >> 1, 208 - (bannerHeight >> 1), (byte) 0,
					Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		standardFont.drawString(g, strings[19], (standardFont.charsWidth(strings[19].toCharArray()) >> 1) + 2,
				208 - (bannerHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void paintMiddleButton(Graphics g) {
		clipToScreen(g);
		tickSheet.drawFrame(g, 3, 176 - (iconSize >> 1), 208 - (bannerHeight >> 1), (byte) 0,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Menu 1 shows strings[20] with its right edge 2 px from the screen edge.
	 */
	public final void paintRightButton(Graphics g) {
		clipToScreen(g);
		if (menuId != 1) {
			tickSheet.drawFrame(g, 2, 176 - (iconSize >> 1), 208 - (bannerHeight >> 1), (byte) 0,
					Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		standardFont.drawString(g, strings[20], 176 - (standardFont.charsWidth(strings[20].toCharArray()) >> 1) - 2,
				208 - (bannerHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws a C where the right softkey icon goes.
	 */
	public final void paintClearButton(Graphics g) {
		standardFont.drawString(g, "C", 176 - (iconSize >> 1), 208 - (bannerHeight >> 1),
				Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Switches the menu and records when it was entered; the rebuild happens on the next
	 * buildMenu, since lastMenuId is set to -1.
	 */
	private void setMenu(byte id, long time) {
		lastMenuId = -1;
		if (dialog != null) {
			dialog = null;
		}
		// Only the move from menu 3 to menu 2 slides the panel in.
		scrollMenu = menuId == 3 && id == 2;
		menuId = id;
		menuEnterTime = time;
		updateLayoutMetrics();
		if (menuId == 11) {
			tipIndex = PngPatcher.randomInt(0, 2);
		}
	}

	/**
	 * Counts the used slots minus the title; for example, a title and three items give 3.
	 */
	private int countItems() {
		int count = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if (!menuItems[i].equals("")) {
				count++;
			}
		}
		if (hasTitle) {
			count--;
		}
		return count;
	}

	/**
	 * Empties every slot, as countItems and the fill code expect.
	 */
	private void clearItems() {
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = "";
		}
	}

	/**
	 * Rewrites slots 1 to 5 with the labels and sets the title to the highlighted language's own
	 * word for "language".
	 */
	private void fillLanguageItems() {
		for (int i = 0; i < languageLabels.length; i++) {
			if (selectedItem == languageLabels[i]) {
				menuItems[0] = languageTitles[i];
			}
			menuItems[i + 1] = languageLabels[i];
		}
	}

	/**
	 * Places the window so the selection is visible: at the top for item 1, at the bottom when the
	 * selection is the last item, otherwise the smallest scrollTop that keeps the selection above
	 * the window's last row. Example: item 4 of 5 with 3 visible gives scrollTop 3.
	 */
	private void scrollToSelection() {
		if (selectedIndex == 1) {
			scrollTop = 1;
			return;
		}
		if (menuItems[selectedIndex + 1].equals("")) {
			scrollTop = selectedIndex - visibleItems + 1;
			return;
		}
		scrollTop = 1;
		while (selectedIndex >= visibleItems + scrollTop - 1) {
			scrollTop++;
		}
	}

	/**
	 * Fills menuItems and the softkey, background and layout flags for the current state and
	 * menuId, then sizes and places the panel. It is called from both update and paint but does
	 * nothing until setMenu changes the menu.
	 */
	private void buildMenu() {
		if (lastMenuId == menuId) {
			return;
		}
		clearItems();
		selectedItem = "";
		selectedIndex = -1;
		// The pause state has its own versions of menus 8 and 10.
		if (state == 4) {
			switch (menuId) {
			case 8:
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = false;
				scrollMenu = false;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = strings[0];
				hasTitle = true;
				// countItems() + 1 is the next free slot, because slots fill from 1 and the title
				// is not counted; with only a title set, the first item goes to slot 1.
				menuItems[countItems() + 1] = strings[19];
				menuItems[countItems() + 1] = strings[20];
				// Preselects the current music setting.
				selectedItem = musicOn ? strings[19] : strings[20];
				break;
			case 10:
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = true;
				hasBackground = false;
				showCharacter = false;
				menuUnderDialog = false;
				inputEnabled = true;
				cursorIdle = true;
				menuItems[0] = strings[26];
				hasTitle = true;
				menuItems[countItems() + 1] = strings[2];
				menuItems[countItems() + 1] = strings[34];
				menuItems[countItems() + 1] = strings[33];
				menuItems[countItems() + 1] = strings[18];
				menuItems[countItems() + 1] = strings[35];
				break;
			default:
				break;
			}
		} else {
			switch (menuId) {
			case 0:
				hasBackground = false;
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = false;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = languageTitles[0];
				hasTitle = true;
				for (int i = 0; i < languageLabels.length; i++) {
					menuItems[i + 1] = languageLabels[i];
				}
				inputEnabled = true;
				break;
			case 1:
				hasBackground = false;
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = true;
				scrollMenu = false;
				showCharacter = false;
				menuUnderDialog = false;
				inputEnabled = true;
				cursorIdle = true;
				menuItems[0] = strings[0];
				hasTitle = true;
				break;
			case 2:
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = false;
				hasBackground = true;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = strings[30];
				hasTitle = true;
				menuItems[countItems() + 1] = strings[8];
				menuItems[countItems() + 1] = strings[10];
				// The score and purchase items appear only when those features are on, so item
				// positions vary; selection matches by identity and does not depend on position.
				if (Connector.onlineScoresEnabled) {
					menuItems[countItems() + 1] = strings[11];
				}
				if (Connector.purchaseEnabled) {
					menuItems[countItems() + 1] = strings[12];
				}
				menuItems[countItems() + 1] = strings[13];
				menuItems[countItems() + 1] = strings[17];
				menuItems[countItems() + 1] = strings[3];
				break;
			case 3:
				hasLeftKey = false;
				hasMiddleKey = false;
				hasRightKey = false;
				hasBackground = true;
				showCharacter = false;
				menuUnderDialog = false;
				inputEnabled = true;
				cursorIdle = true;
				menuItems[0] = strings[24];
				hasTitle = true;
				break;
			case 4:
				sideX = 176 - characterSheet.frameWidth(0) - 10;
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = true;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = strings[13];
				hasTitle = true;
				menuItems[countItems() + 1] = strings[14];
				menuItems[countItems() + 1] = strings[7];
				break;
			case 5:
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = true;
				menuUnderDialog = false;
				menuItems[0] = strings[10];
				hasTitle = true;
				menuItems[countItems() + 1] = strings[18];
				menuItems[countItems() + 1] = strings[25];
				break;
			case 7:
				hasBackground = true;
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				showCharacter = false;
				menuUnderDialog = false;
				for (int i = 0; i < languageLabels.length; i++) {
					menuItems[i + 1] = languageLabels[i];
					if (menuItems[i + 1].equals(languageName)) {
						menuItems[0] = languageTitles[i];
						hasTitle = true;
					}
				}
				// Preselects the current language when one is known.
				if (languageName != null) {
					selectedItem = languageName;
				}
				break;
			case 8:
				hasBackground = true;
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = true;
				scrollMenu = false;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = strings[0];
				hasTitle = true;
				menuItems[countItems() + 1] = strings[19];
				menuItems[countItems() + 1] = strings[20];
				selectedItem = musicOn ? strings[19] : strings[20];
				break;
			case 9:
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = true;
				hasTitle = false;
				menuUnderDialog = true;
				// One numbered row per level and no title.
				for (int i = 0; i < levelStats.length; i++) {
					menuItems[countItems() + 1] = String.valueOf(i + 1);
				}
				break;
			case 11:
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = false;
				hasBackground = true;
				hasTitle = false;
				showCharacter = true;
				menuUnderDialog = true;
				// Row labels for paintStats, which draws the values beside them.
				menuItems[countItems() + 1] = strings[7] + " " + levelIndex + ":";
				menuItems[countItems() + 1] = strings[39] + ":";
				menuItems[countItems() + 1] = strings[40] + ":";
				menuItems[countItems() + 1] = strings[41] + ":";
				break;
			case 12:
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = true;
				scrollMenu = false;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = strings[11];
				hasTitle = true;
				menuItems[countItems() + 1] = strings[27];
				menuItems[countItems() + 1] = strings[28];
				break;
			case 13:
			case 14:
				hasLeftKey = false;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = true;
				scrollMenu = false;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = highStrings[4];
				hasTitle = true;
				break;
			case 15:
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = true;
				hasBackground = true;
				hasTitle = false;
				showCharacter = false;
				menuUnderDialog = true;
				break;
			case 16:
				sideX = 176 - characterSheet.frameWidth(0) - 10;
				hasLeftKey = true;
				hasMiddleKey = true;
				hasRightKey = false;
				hasBackground = true;
				showCharacter = false;
				menuUnderDialog = false;
				break;
			case 17:
			case 18:
				hasLeftKey = true;
				hasMiddleKey = false;
				hasRightKey = false;
				hasBackground = true;
				scrollMenu = false;
				showCharacter = false;
				menuUnderDialog = false;
				menuItems[0] = highStrings[4];
				hasTitle = true;
				break;
			default:
				break;
			}
		}
		// Without a preset, item 1 is selected; otherwise the preset is looked up by equality.
		if (selectedItem.equals("")) {
			selectedItem = menuItems[1];
			selectedIndex = 1;
		} else {
			for (int i = 0; i < menuItems.length && selectedIndex == -1; i++) {
				if (selectedItem.equals(menuItems[i])) {
					selectedIndex = i;
				}
			}
		}
		visibleItems = countItems();
		itemCount = hasTitle ? visibleItems + 1 : visibleItems;
		lastMenuId = menuId;
		// Level list: rows are 21 px tall, and the panel shrinks by whole rows until it ends above
		// the footer, then is centred below y 75. Example with a 20 px banner and 20 rows: 423
		// shrinks to 108 px with 5 rows visible, and panelY becomes 77.
		if (menuId == 9) {
			sideX = 176 - characterSheet.frameWidth(0) - 10;
			panelWidth = 176 - characterSheet.frameWidth(0) - 10;
			panelX = 5;
			letterWidth = standardFont.charsWidth(String.valueOf(20).toCharArray());
			iconX = 3 + letterWidth + 4;
			rowWidth = iconX + logoImage.getWidth() + 3;
			rowX = panelX + (panelWidth - rowWidth >> 1);
			panelY = 77;
			panelHeight = itemCount * 21 + 3;
			while (panelY + panelHeight >= 208 - bannerHeight - 2) {
				panelHeight -= 21;
				visibleItems--;
			}
			panelY = 75 + (133 - panelHeight - bannerHeight >> 1);
			scrollOffset = 0;
		} else if (menuId == 11) {
			panelWidth = 176 - characterSheet.frameWidth(0) - 10;
			panelX = 176 - characterSheet.frameWidth(0) - 5 - panelWidth >> 1;
			panelHeight = 118 - bannerHeight - 4;
			panelY = 92;
			lineHeight = panelHeight / 4;
			scrollOffset = 0;
		} else if (menuId == 13 || menuId == 14 || menuId == 17 || menuId == 18) {
			panelWidth = 176 - (iconSize << 1);
			panelX = 176 - panelWidth >> 1;
			panelHeight = totalScrollHeight + bannerHeight;
			while (208 - panelHeight - bannerHeight <= 0) {
				panelHeight--;
				scrollable = true;
			}
			panelY = 208 - panelHeight + 1 - bannerHeight;
			scrollOffset = 0;
			if (scrollable) {
				scrollX = panelX + panelWidth + 2;
				scrollY = panelY + bannerHeight + 2;
				scrollTrackLength = panelHeight - bannerHeight - 4;
				scrollThumbWidth = 2;
				// Thumb length is the track less 4 px, scaled by the share of the rows that is
				// visible.
				scrollThumbLength = (panelHeight - bannerHeight) * (scrollTrackLength - 4) / totalScrollHeight;
				// Rows drawn at once: the rows that fit plus 2, less one if that exceeds
				// visibleRows.
				maxVisibleRows = (panelHeight - bannerHeight) / 32 + 2;
				if (maxVisibleRows > visibleRows) {
					maxVisibleRows--;
				}
				firstRow = 1;
				scrollPosition = 0;
				scrollThumbY = 2;
				lastRow = firstRow + maxVisibleRows - 1;
			} else {
				firstRow = 1;
				maxVisibleRows = visibleRows;
				lastRow = visibleRows;
			}
			rowY = panelY + bannerHeight;
			if (firstRow < 1) {
				firstRow = 1;
			}
			// Trims the window when fewer rows arrived than it would hold, moving rowY down one
			// row for each row trimmed.
			while (highScoreRows.length < lastRow - firstRow + 1) {
				lastRow--;
				rowY += 32;
			}
		} else if (menuId == 1) {
			// Music prompt: full width, a third of the space above the footer less one banner,
			// centred in that space.
			panelWidth = 176;
			panelHeight = (208 - bannerHeight) / 3 - bannerHeight;
			panelX = 176 - panelWidth >> 1;
			panelY = 208 - bannerHeight - panelHeight >> 1;
			scrollOffset = 0;
		} else {
			if (menuId == 3) {
				panelWidth = 176;
			} else if (hasLeftKey || hasRightKey) {
				panelWidth = 176 - (iconSize << 1);
			}
			panelX = 176 - panelWidth >> 1;
			// Generic list: one banner-high row per slot. In the pause menu it must fit between
			// the two bars; elsewhere, except menu 0, it must leave more than 90 px above it.
			// Example with a 20 px banner and 6 slots: 120, then 100, then 80 px, with 3 items
			// visible.
			panelHeight = itemCount * bannerHeight;
			if (state == 4) {
				while (208 - panelHeight - (bannerHeight << 1) <= 0) {
					panelHeight -= bannerHeight;
					visibleItems--;
				}
			} else if (menuId != 0) {
				while (208 - panelHeight - bannerHeight <= 90) {
					panelHeight -= bannerHeight;
					visibleItems--;
				}
			}
			// Menu 3 places its row at the top of the footer; other panels end at the footer.
			panelY = (menuId == 3 ? 208 : 208 - panelHeight + 1) - bannerHeight;
			// A menu that scrolls in starts below its final position.
			scrollOffset = scrollMenu ? panelHeight : 0;
		}
		scrollToSelection();
	}

	/**
	 * Slides the panel up 8 px per step; for example, a 100 px slide takes 13 steps.
	 */
	private void updateScroll() {
		if (scrollOffset > 0) {
			scrollOffset -= 8;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			listTop = panelY + scrollOffset;
		} else if (scrollOffset == 0) {
			listTop = panelY;
		}
	}

	/**
	 * Per-step menu logic: builds the menu, slides it, times out menu 3 and runs the score
	 * submission flow of menu 15.
	 */
	private void updateMenu() {
		buildMenu();
		updateScroll();
		if (menuId == 3) {
			if (gameTime > menuEnterTime + 5000L) {
				setMenu((byte) 2, gameTime);
			}
		} else if (menuId == 15) {
			if (Connector.onlineScoresEnabled) {
				// First completion of this level: marks it as offered, keeps the score, then asks
				// whether to submit.
				if (levelStats[levelIndex - 1][4] == 0) {
					levelStats[levelIndex - 1][4] = 1;
					levelStats[levelIndex - 1][5] = finalScore;
					int answer = Dialog.show(highStrings[0], "", 0, 1, this, true, true, false);
					if (answer == 1) {
						ensureAlias(KakuroMIDlet.aliasBuffer, standardFont, -9408400, buttonOffsetA, buttonOffsetB,
								shareImage);
						// A cancelled alias step has already moved to another menu, so the flow
						// stops here.
						if (menuId != 15) {
							return;
						}
						submitScore(KakuroMIDlet.aliasBuffer, highStrings, standardFont, -9408400, buttonOffsetA,
								buttonOffsetB, shareImage);
						if (menuId != 15) {
							return;
						}
						requestType = 1;
						setMenu((byte) 17, gameTime);
					} else if (answer == 2) {
						setMenu((byte) 2, gameTime);
					}
					return;
				}
				// Later completions are offered only when they beat the stored score.
				if (levelStats[levelIndex - 1][5] < finalScore) {
					levelStats[levelIndex - 1][5] = finalScore;
					int answer = Dialog.show(highStrings[3], "", 0, 1, this, true, true, false);
					if (answer == 1) {
						ensureAlias(KakuroMIDlet.aliasBuffer, standardFont, -9408400, buttonOffsetA, buttonOffsetB,
								shareImage);
						if (menuId == 15) {
							submitScore(KakuroMIDlet.aliasBuffer, highStrings, standardFont, -9408400, buttonOffsetA,
									buttonOffsetB, shareImage);
							if (menuId == 15) {
								requestType = 1;
								setMenu((byte) 17, gameTime);
							} else {
								setMenu((byte) 2, gameTime);
							}
						} else {
							setMenu((byte) 2, gameTime);
						}
					} else if (answer == 2) {
						setMenu((byte) 2, gameTime);
					}
				} else {
					setMenu((byte) 2, gameTime);
				}
			} else {
				setMenu((byte) 2, gameTime);
			}
		}
	}

	/**
	 * Draws a 10 px triangle at sideX: column i gets an i px fill with an edge pixel below it, and
	 * the last column is the edge line.
	 */
	public final void paintSideTicks(Graphics g, int y) {
		clipToScreen(g);
		for (int i = 0; i < 10; i++) {
			if (i == 9) {
				g.setColor(10704387);
				g.fillRect(sideX + i, y, 1, i);
			} else {
				g.setColor(16577740);
				g.fillRect(sideX + i, y, 1, i);
				g.setColor(10704387);
				g.fillRect(sideX + i, y + i, 1, 1);
			}
		}
	}

	/**
	 * Draws the character against the right edge; when it fits below y, it is moved down to stand
	 * on the footer. Example: with a 20 px banner, y 75 and a 100 px frame, it is drawn at 88.
	 */
	public final void paintCharacter(Graphics g, int y) {
		int width = characterSheet.frameWidth(0);
		g.setClip(0, 0, 176, 208 - bannerHeight);
		characterY = y;
		if (characterSheet.frameHeight(0) < 208 - bannerHeight - y) {
			characterY = 208 - bannerHeight - characterSheet.frameHeight(0);
		}
		if (characterAnimation == -1) {
			characterSheet.drawFrame(g, 0, 176 - width, characterY, (byte) 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		characterSheet.drawAnimation(g, characterAnimation, System.currentTimeMillis(), 176 - width, characterY, true);
	}

	/**
	 * Draws menuBackground, or black when the menu has no background.
	 */
	public final void paintPanelBackground(Graphics g) {
		clipToScreen(g);
		if (!hasBackground) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			return;
		}
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Title row: menu 1 uses a flat box with a line near its top and bottom, other menus a tiled
	 * banner with a frame; the text is centred in both.
	 */
	public static void drawBannerText(Graphics g, int x, int y, int w, int h, String text) {
		g.setClip(x, y, w, h);
		if (menuId == 1) {
			g.setColor(16776355);
			g.fillRect(x, y, w, h);
			g.setColor(10704387);
			g.drawLine(0, y + 1, 176, y + 1);
			g.drawLine(0, y + h - 2, 176, y + h - 2);
			standardFont.drawString(g, text, x, y, w, h, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		for (int i = 0; bannerImage.getWidth() * i < w; i++) {
			g.drawImage(bannerImage, x + bannerImage.getWidth() * i, y, Graphics.TOP | Graphics.LEFT);
		}
		standardFont.drawString(g, text, x, y, w, h, Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(10704387);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws the four labels with the score parts right-aligned beside them, then creates the tip
	 * dialog once; setMenu clears dialog, so each visit makes one.
	 */
	private void paintStats(Graphics g) {
		drawY = listTop;
		clipToScreen(g);
		for (int i = scrollTop; i < visibleItems + scrollTop; i++) {
			standardFont.drawString(g, menuItems[i], panelX + 4, drawY, panelWidth, lineHeight,
					Graphics.VCENTER | Graphics.LEFT);
			switch (i) {
			case 1:
				standardFont.drawString(g, String.valueOf(baseBonus), panelX, drawY, panelWidth - 4, lineHeight,
						Graphics.VCENTER | Graphics.RIGHT);
				break;
			case 2:
				standardFont.drawString(g, String.valueOf(timeBonus), panelX, drawY, panelWidth - 4, lineHeight,
						Graphics.VCENTER | Graphics.RIGHT);
				break;
			case 3:
				standardFont.drawString(g, String.valueOf(errorPenalty), panelX, drawY, panelWidth - 4, lineHeight,
						Graphics.VCENTER | Graphics.RIGHT);
				break;
			case 4:
				standardFont.drawString(g, String.valueOf(levelStats[levelIndex - 1][2]), panelX, drawY,
						panelWidth - 4, lineHeight, Graphics.VCENTER | Graphics.RIGHT);
				break;
			default:
				break;
			}
			drawY += lineHeight;
		}
		if (dialog == null) {
			dialog = new Dialog(strings[42 + tipIndex], strings[38], 1, 0, this, true, false, false);
		}
	}

	/**
	 * Draws one row per visible level with its number, the logo and a tick if solved. For the
	 * selected row it adds the arrows and replaces dialog with a text chosen by the level's
	 * status.
	 */
	private void paintLevelList(Graphics g) {
		drawY = listTop + 3;
		for (int i = scrollTop; i < visibleItems + scrollTop; i++) {
			clipToScreen(g);
			g.setColor(16577740);
			g.fillRect(rowX, drawY, rowWidth, 15);
			g.setColor(10704387);
			g.drawRect(rowX, drawY, rowWidth - 1, 14);
			standardFont.drawString(g, menuItems[i], rowX + 3, drawY, letterWidth, 15,
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(logoImage, rowX + iconX, drawY + 3, Graphics.TOP | Graphics.LEFT);
			if (levelStats[i - 1][0] == 1) {
				clipToScreen(g);
				g.drawImage(tickImage, rowX + iconX + 5, drawY + 1, Graphics.TOP | Graphics.LEFT);
			}
			if (menuItems[i].equals(selectedItem)) {
				int arrowY = drawY + arrowOffsetY;
				int x = panelX + (panelWidth - rowWidth >> 1);
				// Rounds x up to an even value, as paintMenuItems does.
				if (x % 2 != 0) {
					x++;
				}
				int leftX = x - 3 - arrowSheet.frameWidth(0);
				int rightX = leftX + arrowSheet.frameWidth(0) + 3 + rowWidth + 3;
				g.setClip(panelX + 3, listTop, panelWidth - 6, panelHeight);
				arrowSheet.drawFrame(g, 0, leftX, arrowY, (byte) 0, Graphics.TOP | Graphics.LEFT);
				arrowSheet.drawFrame(g, 1, rightX, arrowY, (byte) 0, Graphics.TOP | Graphics.LEFT);
				if (levelStats[i - 1][0] == 0) {
					dialog = new Dialog(strings[31], strings[5], 2, 0, this, false, false, false);
				} else if (levelStats[i - 1][0] == 1) {
					dialog = new Dialog(levelStats[i - 1][2] + " " + strings[37], strings[5], 2, 0, this, false, false,
							false);
				} else if (levelStats[i - 1][0] == 2) {
					dialog = new Dialog(strings[32], strings[5], 2, 0, this, false, false, false);
				}
			}
			drawY += 21;
		}
	}

	/**
	 * Draws the scroll track and thumb, then the window of 32 px rows: rank and name on the top
	 * line, code and score below. The player's row is highlighted and the other rows alternate
	 * fills.
	 */
	private void paintHighScores(Graphics g) {
		drawY = listTop + bannerHeight;
		clipToScreen(g);
		g.setColor(10835715);
		g.fillRect(scrollX + (4 - scrollThumbWidth >> 1), scrollY, scrollThumbWidth, scrollTrackLength - 2);
		g.setColor(13017146);
		g.fillRect(scrollX + 1 + (4 - scrollThumbWidth >> 1), scrollY + 1, scrollThumbWidth >> 1,
				scrollTrackLength - 2 - 1);
		g.fillRect(scrollX + (4 - scrollThumbWidth >> 1), scrollY + scrollTrackLength - 2, scrollThumbWidth, 1);
		g.setColor(10835715);
		g.drawRect(scrollX, scrollThumbY + scrollY, 3, scrollThumbLength);
		g.setColor(16383641);
		g.fillRect(scrollX + 1, scrollThumbY + scrollY + 1, 2, scrollThumbLength - 1);
		g.setClip(panelX, panelY, panelWidth, panelHeight);
		int y = rowY;
		for (int row = firstRow; row <= lastRow; row++) {
			if (row == highlightRank) {
				g.setColor(16577740);
				g.fillRect(panelX, y, panelWidth, 32);
				g.setColor(10704387);
				if (row == 1) {
					g.drawLine(panelX, y + 32 - 1, panelX + panelWidth, y + 32 - 1);
				} else {
					g.drawRect(panelX, y, panelWidth - 1, 31);
				}
			} else {
				g.setColor(row % 2 == 0 ? 14733434 : 16776355);
				g.fillRect(panelX, y, panelWidth, 32);
			}
			standardFont.drawString(g, String.valueOf(highScoreRows[row - 1].rank), panelX + 12, y + 4,
					Graphics.TOP | Graphics.LEFT);
			standardFont.drawString(g, String.valueOf(highScoreRows[row - 1].name), panelX + panelWidth - 12, y + 4,
					Graphics.TOP | Graphics.RIGHT);
			standardFont.drawString(g, String.valueOf(highScoreRows[row - 1].code), panelX + 12, y + 18,
					Graphics.TOP | Graphics.LEFT);
			standardFont.drawString(g, String.valueOf(highScoreRows[row - 1].score), panelX + panelWidth - 12, y + 18,
					Graphics.TOP | Graphics.RIGHT);
			y += 32;
		}
	}

	/**
	 * Draws the visible items centred below the title, with arrows beside the selected one.
	 */
	private void paintMenuItems(Graphics g) {
		clipToScreen(g);
		drawY = listTop;
		if (hasTitle) {
			drawY += bannerHeight;
		}
		for (int i = scrollTop; i < visibleItems + scrollTop; i++) {
			if (menuItems[i].equals(selectedItem)) {
				int arrowY = drawY + arrowOffsetY;
				// The arrows sit 3 px outside the centred text on each side.
				int textWidth = standardFont.charsWidth(menuItems[i].toCharArray());
				int x = 176 - textWidth >> 1;
				if (x % 2 != 0) {
					x++;
				}
				int leftX = x - 3 - arrowSheet.frameWidth(0);
				int rightX = leftX + arrowSheet.frameWidth(0) + 3 + textWidth + 3;
				g.setClip(panelX + 3, listTop, panelWidth - 6, panelHeight);
				arrowSheet.drawFrame(g, 0, leftX, arrowY, (byte) 0);
				arrowSheet.drawFrame(g, 1, rightX, arrowY, (byte) 0);
			}
			clipToScreen(g);
			standardFont.drawString(g, menuItems[i], panelX, drawY, panelWidth, bannerHeight,
					Graphics.VCENTER | Graphics.HCENTER);
			drawY += bannerHeight;
		}
	}

	/**
	 * Builds the menu if needed, then draws it in one of several layouts: the pause overlay, the
	 * title screen, the music prompt, the level list, the statistics, or the generic and ranking
	 * lists.
	 */
	private void paintMenu(Graphics g) {
		buildMenu();
		if (state == 4) {
			// The pause overlay repaints the level and time bar only when timerDirty is set.
			if (timerDirty) {
				paintBanner(g, 0, 0, 176);
				paintBannerFrame(g, 0, 0);
				standardFont.drawString(g, strings[7] + ": " + levelIndex, 2, 0, 176, bannerHeight,
						Graphics.VCENTER | Graphics.LEFT);
				String time = formatTime(levelTime);
				standardFont.drawString(g, time, 0, 0, 174, bannerHeight, Graphics.VCENTER | Graphics.RIGHT);
				timerDirty = false;
			}
			g.setClip(0, bannerHeight, 176, 208 - (bannerHeight << 1));
			g.setColor(293045);
			g.fillRect(0, bannerHeight, 176, 208 - (bannerHeight << 1));
			clipToScreen(g);
			g.setColor(16776355);
			g.fillRect(panelX, listTop, panelWidth, panelHeight);
			if (hasTitle) {
				drawBannerText(g, panelX, listTop, panelWidth, bannerHeight, menuItems[0]);
			}
			paintMenuItems(g);
			g.setColor(10704387);
			g.drawRect(panelX, listTop, panelWidth - 1, panelHeight - 1);
			paintFooter(g);
			return;
		}
		if (menuId == 3) {
			paintPanelBackground(g);
			paintBanner(g, 0, 208 - bannerHeight, 176);
			drawBannerText(g, panelX, listTop, panelWidth, bannerHeight, menuItems[0]);
			paintBannerFrame(g, 0, 208 - bannerHeight);
			return;
		}
		if (menuId == 1) {
			paintPanelBackground(g);
			paintBanner(g, 0, 208 - bannerHeight, 176);
			drawBannerText(g, panelX, listTop, panelWidth, panelHeight, menuItems[0]);
			paintLeftButton(g);
			paintRightButton(g);
			paintBannerFrame(g, 0, 208 - bannerHeight);
			return;
		}
		if (menuId == 9) {
			paintPanelBackground(g);
			clipToScreen(g);
			g.setColor(16776355);
			g.fillRect(panelX, listTop, panelWidth, panelHeight);
			paintLevelList(g);
			clipToScreen(g);
			g.setColor(10704387);
			g.drawRect(panelX, listTop, panelWidth - 1, panelHeight - 1);
			paintFooter(g);
			return;
		}
		if (menuId == 11) {
			paintPanelBackground(g);
			if (hasTitle) {
				drawBannerText(g, panelX, listTop, panelWidth, bannerHeight, menuItems[0]);
			}
			clipToScreen(g);
			g.setColor(16776355);
			g.fillRect(panelX, listTop, panelWidth, panelHeight);
			paintStats(g);
			g.setColor(10704387);
			g.drawRect(panelX, listTop, panelWidth - 1, panelHeight - 1);
			return;
		}
		paintPanelBackground(g);
		if (menuId != 13 && menuId != 14 && menuId != 17 && menuId != 18) {
			clipToScreen(g);
			g.setColor(16776355);
			g.fillRect(panelX, listTop, panelWidth, panelHeight);
			paintMenuItems(g);
		} else if (Connector.onlineScoresEnabled) {
			paintHighScores(g);
		}
		if (hasTitle) {
			drawBannerText(g, panelX, listTop, panelWidth, bannerHeight, menuItems[0]);
		}
		clipToScreen(g);
		g.setColor(10704387);
		if (panelHeight > 1) {
			g.drawRect(panelX, listTop, panelWidth - 1, panelHeight - 1);
		}
		paintFooter(g);
	}

	/**
	 * Draws the progress bar at the bottom. Each call advances one step, and at the last step the
	 * screen is cleared and the count restarts. Example: with 7 steps, the third paint gives width
	 * 84 * 3 / 7 + 1 = 37.
	 */
	private void paintLoading(Graphics g) {
		clipToScreen(g);
		if (state == 5 && loadFrame == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
		}
		loadFrame++;
		if (loadFrame > loadStepCount) {
			loadFrame = loadStepCount;
		}
		g.setColor(16577740);
		g.fillRect(44, 193, 88, 6);
		g.setColor(10770179);
		g.drawRect(44, 193, 88, 6);
		if (loadStepCount > 0) {
			g.setColor(10770179);
			loadBarWidth = 84 * loadFrame / loadStepCount + 1;
			g.fillRect(46, 195, loadBarWidth, 3);
		} else {
			loadFrame = 0;
		}
		if (loadFrame == loadStepCount && loadFrame != 0) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			loadFrame = 0;
		}
	}

	/**
	 * Drops any dialog and records when the sub-state began.
	 */
	private void setSubState(byte newSubState, long time) {
		if (dialog != null) {
			dialog = null;
		}
		subState = newSubState;
		stateStartTime = time;
	}

	/**
	 * Stores all 1200 grid bytes in the userkakuro store, replacing earlier records.
	 */
	private final void saveBoard() {
		// Only one level can keep a saved board.
		for (int i = 0; i < levelStats.length; i++) {
			if (levelIndex - 1 != i && levelStats[i][0] == 2) {
				levelStats[i][0] = 0;
			}
		}
		try {
			RecordStore store = RecordStore.openRecordStore("userkakuro", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			for (int offset = 0; offset < grid.length; offset += 12) {
				for (int j = 0; j < 12; j++) {
					output.writeByte(grid[offset + j]);
				}
			}
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks an unsolved current level as saved with its time, then writes all 20 levels as six
	 * ints each, 480 bytes. Levels other than the current one are written with status and time
	 * zero unless solved, so only one saved game survives.
	 */
	public final void saveLevelStats() {
		if (levelStats[levelIndex - 1][0] != 1) {
			levelStats[levelIndex - 1][1] = levelTime;
			levelStats[levelIndex - 1][0] = 2;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("infokakuro", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			for (int i = 0; i < levelStats.length; i++) {
				if (levelIndex - 1 == i || levelStats[i][0] == 1) {
					output.writeInt(levelStats[i][0]);
					output.writeInt(levelStats[i][1]);
				} else {
					output.writeInt(0);
					output.writeInt(0);
				}
				output.writeInt(levelStats[i][2]);
				output.writeInt(levelStats[i][3]);
				output.writeInt(levelStats[i][4]);
				output.writeInt(levelStats[i][5]);
			}
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the 480-byte statistics record; if it is missing, levelStats keeps its values.
	 */
	private final void loadLevelStats() {
		try {
			RecordStore store = RecordStore.openRecordStore("infokakuro", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
			store.closeRecordStore();
			for (int i = 0; i < levelStats.length; i++) {
				levelStats[i][0] = input.readInt();
				levelStats[i][1] = input.readInt();
				levelStats[i][2] = input.readInt();
				levelStats[i][3] = input.readInt();
				levelStats[i][4] = input.readInt();
				levelStats[i][5] = input.readInt();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the grid from the level resource. For a solved level it then deletes the saved board
	 * and resets the status; for a saved level it overwrites the grid with the saved bytes.
	 */
	private final void loadLevel() {
		for (int i = 0; i < grid.length; i++) {
			grid[i] = 0;
			emptyCells = 0;
		}
		try {
			byte[] data = ResourceLoader.getInstance().loadBytes(levelIndex + ".dat");
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(bytes);
			for (int offset = 0; offset < grid.length; offset += 12) {
				// One byte per cell: 10 gives type 0, a value of 0 or less is a clue whose across
				// value follows in the next byte, and 1..9 is the answer of an answer cell.
				byte value = input.readByte();
				if (value == 10) {
					grid[offset] = 0;
				} else if (value <= 0) {
					// Clue cell: down clue, then across clue.
					grid[offset] = 1;
					if (value == 0) {
						grid[offset + 1] = value;
					} else {
						grid[offset + 1] = (byte) Math.abs(value);
					}
					byte across = input.readByte();
					if (across == 0) {
						grid[offset + 2] = 0;
					} else {
						grid[offset + 2] = (byte) Math.abs(across);
					}
				} else if (value > 0) {
					// Answer cell: remember the clues of its column and row run.
					grid[offset] = 2;
					grid[offset + 1] = value;
					// Links the cell to its down clue, either the clue directly above or the same
					// clue as the answer cell above; bytes 4 and 5 hold the clue's row and column.
					if (grid[offset - 120] == 1) {
						grid[offset + 5] = (byte) columnOfOffset(offset);
						grid[offset + 4] = (byte) (rowOfOffset(offset) - 1);
					} else if (grid[offset - 120] == 2) {
						grid[offset + 5] = grid[offset - 120 + 5];
						grid[offset + 4] = grid[offset - 120 + 4];
					}
					// Links the across clue in the same way from the left neighbour, using bytes 6
					// and 7.
					if (grid[offset - 12] == 1) {
						grid[offset + 7] = (byte) (columnOfOffset(offset) - 1);
						grid[offset + 6] = (byte) rowOfOffset(offset);
					} else if (grid[offset - 12] == 2) {
						grid[offset + 7] = grid[offset - 12 + 7];
						grid[offset + 6] = grid[offset - 12 + 6];
					}
					// Counts the cell as empty in both runs (clue bytes 9 and 10).
					grid[downClueOf(offset) + 9]++;
					grid[acrossClueOf(offset) + 10]++;
					emptyCells++;
				}
			}
			// Given cells are listed by cell index, become type 3 and go through setValue, so
			// sums, counts and digit bits include them.
			byte givenCount = input.readByte();
			for (int i = 0; i < givenCount; i++) {
				byte pos = input.readByte();
				int offset = offsetOf(pos);
				grid[pos * 12] = 3;
				setValue(offset, grid[offset + 1]);
			}
			// Clears the solutions held in answer cells so the board starts empty; given cells
			// keep theirs.
			for (int offset = 0; offset < grid.length; offset += 12) {
				if (grid[offset] == 2) {
					grid[offset + 1] = 0;
				}
			}
			bytes.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Replaying a solved level starts fresh.
		if (levelStats[levelIndex - 1][0] == 1) {
			try {
				RecordStore store = RecordStore.openRecordStore("userkakuro", true);
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					store.deleteRecord(records.nextRecordId());
				}
				store.closeRecordStore();
				levelStats[levelIndex - 1][0] = 0;
				levelStats[levelIndex - 1][1] = 0;
			} catch (Exception e) {
				e.printStackTrace();
				levelStats[levelIndex - 1][0] = 0;
				levelStats[levelIndex - 1][1] = 0;
			}
			return;
		}
		if (levelStats[levelIndex - 1][0] == 2) {
			try {
				RecordStore store = RecordStore.openRecordStore("userkakuro", false);
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				for (int offset = 0; offset < grid.length; offset += 12) {
					for (int j = 0; j < 12; j++) {
						grid[offset + j] = input.readByte();
					}
					// Filled cells restored from the save lower the empty count taken from the
					// level file.
					if (grid[offset] == 2 && grid[offset + 1] != 0) {
						emptyCells--;
					}
				}
				store.closeRecordStore();
				input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Marks the footer for redraw, turns pen mode off and marks the top bar when it is shown.
	 */
	private static void resetGameFlags() {
		footerDirty = true;
		penMode = false;
		topBannerDirty = showTopBanner;
	}

	/**
	 * One animation step: the scroll offset moves 1 px per axis toward its target, and the cursor
	 * 3 px along one axis, snapping and becoming idle on arrival. A one-cell move of 16 px takes 6
	 * steps.
	 */
	private void updateCursor() {
		if (currentOffsetX == targetOffsetX && currentOffsetY == targetOffsetY && cursorPixelX == targetPixelX
				&& cursorPixelY == targetPixelY && cursorIdle) {
			return;
		}
		if (currentOffsetX < targetOffsetX) {
			currentOffsetX++;
		} else if (currentOffsetX > targetOffsetX) {
			currentOffsetX--;
		}
		if (currentOffsetY < targetOffsetY) {
			currentOffsetY++;
		} else if (currentOffsetY > targetOffsetY) {
			currentOffsetY--;
		}
		if (cursorPixelX < targetPixelX && cursorPixelY == targetPixelY) {
			cursorPixelX += 3;
			if (cursorPixelX >= targetPixelX) {
				cursorPixelX = targetPixelX;
				cursorPos = targetPos;
				cursorIdle = true;
			}
		} else if (cursorPixelX > targetPixelX && cursorPixelY == targetPixelY) {
			cursorPixelX -= 3;
			if (cursorPixelX <= targetPixelX) {
				cursorPixelX = targetPixelX;
				cursorPos = targetPos;
				cursorIdle = true;
			}
		} else if (cursorPixelY > targetPixelY && cursorPixelX == targetPixelX) {
			cursorPixelY -= 3;
			if (cursorPixelY <= targetPixelY) {
				cursorPixelY = targetPixelY;
				cursorPos = targetPos;
				cursorIdle = true;
			}
		} else if (cursorPixelY < targetPixelY && cursorPixelX == targetPixelX) {
			cursorPixelY += 3;
			if (cursorPixelY >= targetPixelY) {
				cursorPixelY = targetPixelY;
				cursorPos = targetPos;
				cursorIdle = true;
			}
		} else {
			// Both coordinates differ: the cursor jumps straight there and the 500 ms block is
			// timed from now.
			if (cursorPixelY != targetPixelY && cursorPixelX != targetPixelX) {
				cursorPixelY = targetPixelY;
				cursorPixelX = targetPixelX;
				cursorPos = targetPos;
				moveStartTime = gameTime;
			}
			if (gameTime >= moveStartTime + 500L) {
				cursorIdle = true;
			}
		}
		// Keep moving while a direction key is held.
		if (cursorIdle) {
			if (keyDown[2]) {
				moveCursor(2);
			} else if (keyDown[3]) {
				moveCursor(3);
			} else if (keyDown[0]) {
				moveCursor(0);
			} else if (keyDown[1]) {
				moveCursor(1);
			}
		}
	}

	/**
	 * Highlights the two clues of the selected cell, then draws the 17 px cursor frame and, in pen
	 * mode, the blinking note marker.
	 */
	private void paintCursor(Graphics g) {
		g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
		int offset = offsetOf(cursorPos);
		if (grid[offset] == 2 || grid[offset] == 3) {
			// Highlight the two clues of the selected cell.
			int downClue = downClueOf(offset);
			int acrossClue = acrossClueOf(offset);
			int downX = fieldX + currentOffsetX + offsetPixelX(downClue);
			int downY = fieldY + currentOffsetY + offsetPixelY(downClue);
			cellSheet.drawFrame(g, 4, downX + 2, downY + 3, (byte) 0);
			smallFont.drawString(g, String.valueOf(grid[downClue + 1]), downX + 2, downY + 3 + 12,
					Graphics.BASELINE | Graphics.LEFT);
			int acrossX = fieldX + currentOffsetX + offsetPixelX(acrossClue);
			int acrossY = fieldY + currentOffsetY + offsetPixelY(acrossClue);
			cellSheet.drawFrame(g, 3, acrossX + 3, acrossY + 2, (byte) 0);
			smallFont.drawString(g, String.valueOf(grid[acrossClue + 2]), acrossX + 3, acrossY + 2, 12, 12,
					Graphics.TOP | Graphics.RIGHT);
		}
		// The frame is 17 px so it covers the cell border; the corners and an inner ring use a
		// second colour.
		int x = cursorPixelX + fieldX + currentOffsetX;
		int y = cursorPixelY + fieldY + currentOffsetY;
		g.setColor(16187136);
		g.drawLine(x + 1, y, x + 16, y);
		g.drawLine(x, y + 1, x, y + 16);
		g.drawLine(x + 16, y + 1, x + 16, y + 16);
		g.drawLine(x + 1, y + 16, x + 16, y + 16);
		g.setColor(16711680);
		g.drawLine(x, y, x, y);
		g.drawLine(x + 16, y, x + 16, y);
		g.drawLine(x, y + 16, x, y + 16);
		g.drawLine(x + 16, y + 16, x + 16, y + 16);
		g.drawRect(x + 1, y + 1, 14, 14);
		g.drawLine(x + 1, y - 1, x + 16, y - 1);
		g.drawLine(x - 1, y + 1, x - 1, y + 16);
		g.drawLine(x + 16 + 1, y + 1, x + 16 + 1, y + 16);
		g.drawLine(x + 1, y + 16 + 1, x + 16, y + 16 + 1);
		// Blinking marker at the current note slot.
		if (penMode && cursorBlink && grid[offset] == 2) {
			int noteX = notePixelX(cursorSide, cursorPos) + fieldX + currentOffsetX;
			int noteY = notePixelY(cursorSide, cursorPos) + fieldY + currentOffsetY;
			g.setColor(10704387);
			g.fillRect(noteX, noteY, 3, 5);
		}
	}

	/**
	 * Slots are laid out 1 2 above 3 4: left and right step through 1..4 with wrap, while up and
	 * down move by 2 with wrap, so up from 1 gives 3.
	 */
	private static void moveCursorSide(int direction) {
		switch (direction) {
		case 0:
			cursorSide -= 2;
			if (cursorSide < 1) {
				cursorSide = (byte) (4 + cursorSide);
			}
			return;
		case 1:
			cursorSide += 2;
			if (cursorSide > 4) {
				cursorSide = (byte) (cursorSide - 4);
			}
			return;
		case 2:
			cursorSide++;
			if (cursorSide > 4) {
				cursorSide = 1;
			}
			return;
		case 3:
			cursorSide--;
			if (cursorSide < 1) {
				cursorSide = 4;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Steps targetPos one cell, wrapping to the far side of the row or column. It then sets scroll
	 * targets so the cursor stays 32 px from the field edge, moving 16 px at a time, clamped to
	 * the board and snapped to the end for the first or last row or column.
	 */
	private void moveCursor(int direction) {
		boolean wrapped = false;
		switch (direction) {
		case 0:
			if (rowOf(targetPos) != 0) {
				targetPos -= 10;
				break;
			}
			targetPos = (byte) cellIndex(columnOf(targetPos), 9);
			wrapped = true;
			break;
		case 1:
			if (rowOf(targetPos) != 9) {
				targetPos += 10;
				break;
			}
			targetPos = (byte) cellIndex(columnOf(targetPos), 0);
			wrapped = true;
			break;
		case 2:
			if (columnOf(targetPos) != 9) {
				targetPos++;
				break;
			}
			// Right from column 9 returns to column 0 of the same row; for example, 39 becomes 30.
			targetPos = (byte) (targetPos - 9);
			wrapped = true;
			break;
		case 3:
			if (columnOf(targetPos) != 0) {
				targetPos--;
				break;
			}
			targetPos = (byte) (targetPos + 9);
			wrapped = true;
			break;
		default:
			break;
		}
		if (vScroll) {
			if (cursorPixelY + currentOffsetY < 32) {
				targetOffsetY = currentOffsetY + 16;
			}
			if (targetOffsetY > 0) {
				targetOffsetY = 0;
			}
			if (fieldHeight - (cursorPixelY + currentOffsetY + 16) < 32) {
				targetOffsetY = currentOffsetY - 16;
			}
			// The offset may not scroll past the board's end, at most 161 - fieldHeight px.
			if (Math.abs(targetOffsetY) + fieldHeight > 161) {
				targetOffsetY = -1 * (161 - fieldHeight);
			}
		}
		if (hScroll) {
			if (cursorPixelX + currentOffsetX < 32) {
				targetOffsetX = currentOffsetX + 16;
			}
			if (targetOffsetX > 0) {
				targetOffsetX = 0;
			}
			if (fieldWidth - (cursorPixelX + currentOffsetX + 16) < 32) {
				targetOffsetX = currentOffsetX - 16;
			}
			if (Math.abs(targetOffsetX) + fieldWidth > 161) {
				targetOffsetX = -1 * (161 - fieldWidth);
			}
		}
		if (hScroll) {
			if (columnOf(targetPos) == 9) {
				targetOffsetX = -1 * (161 - fieldWidth);
			} else if (columnOf(targetPos) == 0) {
				targetOffsetX = 0;
			}
		}
		if (vScroll) {
			if (rowOf(targetPos) == 9) {
				targetOffsetY = -1 * (161 - fieldHeight);
			} else if (rowOf(targetPos) == 0) {
				targetOffsetY = 0;
			}
		}
		targetPixelX = pixelXOf(targetPos);
		targetPixelY = pixelYOf(targetPos);
		cursorIdle = false;
		// Wrapping around the board jumps without animation.
		if (wrapped) {
			cursorPixelX = targetPixelX;
			cursorPixelY = targetPixelY;
			currentOffsetX = targetOffsetX;
			currentOffsetY = targetOffsetY;
			cursorIdle = true;
			cursorPos = targetPos;
		}
	}

	/**
	 * Redraws the bare cell frame to wipe the drawn notes when there are any; callers set the clip
	 * to limit the wipe.
	 */
	private void eraseNotes(int offset, byte frame) {
		if (grid[offset + 2] != 0 || grid[offset + 3] != 0) {
			cellSheet.drawFrame(boardGraphics, frame, offsetPixelX(offset), offsetPixelY(offset), (byte) 0);
		}
	}

	/**
	 * Redraws the bare cell frame to wipe a drawn value, when the cell has one.
	 */
	private void eraseValue(int offset, byte frame) {
		if (grid[offset + 1] != 0) {
			cellSheet.drawFrame(boardGraphics, frame, offsetPixelX(offset), offsetPixelY(offset), (byte) 0);
		}
	}

	/**
	 * Cell index from column and row; for example, column 3, row 2 gives 23.
	 */
	private static int cellIndex(int x, int y) {
		return y * 10 + x;
	}

	/**
	 * Byte offset of a cell; for example, column 3, row 2 gives 276.
	 */
	private static int cellOffset(int x, int y) {
		return (y * 10 + x) * 12;
	}

	private static int offsetOf(int pos) {
		return pos * 12;
	}

	private static int columnOf(int pos) {
		return pos % 10;
	}

	private static int rowOf(int pos) {
		return pos / 10;
	}

	private static int columnOfOffset(int offset) {
		return offset / 12 % 10;
	}

	private static int rowOfOffset(int offset) {
		return offset / 12 / 10;
	}

	/**
	 * x in the board image at 16 px per cell; for example, cell 23 gives 48.
	 */
	private static int pixelXOf(int pos) {
		return pos % 10 * 16;
	}

	private static int pixelYOf(int pos) {
		return pos / 10 * 16;
	}

	/**
	 * Note slots: the left column is at x + 3 and the right at x + 11; an unknown slot gives 0.
	 */
	private int notePixelX(int side, int pos) {
		switch (side) {
		case 1:
		case 3:
			return pixelXOf(pos) + 3;
		case 2:
		case 4:
			return pixelXOf(pos) + 11;
		default:
			return 0;
		}
	}

	/**
	 * Note slots: the top row is at y + 2 and the bottom at y + 9.
	 */
	private int notePixelY(int side, int pos) {
		switch (side) {
		case 1:
		case 2:
			return pixelYOf(pos) + 2;
		case 3:
		case 4:
			return pixelYOf(pos) + 9;
		default:
			return 0;
		}
	}

	private static int offsetPixelX(int offset) {
		return offset / 12 % 10 * 16;
	}

	private static int offsetPixelY(int offset) {
		return offset / 12 / 10 * 16;
	}

	// Digit bit sets are stored as 16-bit values over two bytes.
	private static void clearBit(int offset, int bit) {
		// Bit n stands for digit n; for example, digit 3 sets 0x08 in the second byte and digit 9
		// sets 0x02 in the first.
		int bits = (grid[offset] & 0xff) << 8 | grid[offset + 1] & 0xff;
		bits &= ~(1 << bit);
		grid[offset] = (byte) (bits >> 8);
		grid[offset + 1] = (byte) (bits & 0xff);
	}

	private static void setBit(int offset, int bit) {
		int bits = (grid[offset] & 0xff) << 8 | grid[offset + 1] & 0xff;
		bits |= 1 << bit;
		grid[offset] = (byte) (bits >> 8);
		grid[offset + 1] = (byte) (bits & 0xff);
	}

	/**
	 * Outside pen mode a digit replaces the cell's content, clearing the old value and notes first
	 * so the run sums stay right; in pen mode it fills the current note slot.
	 */
	private void enterDigit(int digit) {
		int offset = offsetOf(cursorPos);
		if (grid[offset] == 2) {
			if (!penMode) {
				if (grid[offset + 1] != 0 || grid[offset + 2] != 0 || grid[offset + 3] != 0) {
					clearCell(offset);
				}
				setValue(offset, (byte) digit);
				return;
			}
			setNote(offset, (byte) digit);
		}
	}

	/**
	 * Wipes the drawn notes and leaves both note bytes zero, whichever nibbles were set.
	 */
	private void clearNotes(int offset) {
		eraseNotes(offset, (byte) 2);
		byte notes = grid[offset + 2];
		if (notes >> 4 != 0) {
			grid[offset + 2] = (byte) (notes & 0xf);
		}
		notes = grid[offset + 2];
		if ((notes & 0xf) != 0) {
			grid[offset + 2] = (byte) (notes >> 4 << 4);
		}
		notes = grid[offset + 3];
		if (notes >> 4 != 0) {
			grid[offset + 3] = (byte) (notes & 0xf);
		}
		notes = grid[offset + 3];
		if ((notes & 0xf) != 0) {
			grid[offset + 3] = (byte) (notes >> 4 << 4);
		}
	}

	/**
	 * Clears the nibble of the current slot; the redraw is clipped to that slot's 3x5 box, so the
	 * other notes stay drawn.
	 */
	private void clearNote(int offset) {
		byte notes;
		switch (cursorSide) {
		case 1:
			notes = grid[offset + 2];
			if (notes >> 4 != 0) {
				boardGraphics.setClip(notePixelX(cursorSide, cursorPos), notePixelY(cursorSide, cursorPos), 3, 5);
				eraseNotes(offset, (byte) 2);
				grid[offset + 2] = (byte) (notes & 0xf);
			}
			return;
		case 2:
			notes = grid[offset + 2];
			if ((notes & 0xf) != 0) {
				boardGraphics.setClip(notePixelX(cursorSide, cursorPos), notePixelY(cursorSide, cursorPos), 3, 5);
				eraseNotes(offset, (byte) 2);
				grid[offset + 2] = (byte) (notes >> 4 << 4);
			}
			return;
		case 3:
			notes = grid[offset + 3];
			if (notes >> 4 != 0) {
				boardGraphics.setClip(notePixelX(cursorSide, cursorPos), notePixelY(cursorSide, cursorPos), 3, 5);
				eraseNotes(offset, (byte) 2);
				grid[offset + 3] = (byte) (notes & 0xf);
			}
			return;
		case 4:
			notes = grid[offset + 3];
			if ((notes & 0xf) != 0) {
				boardGraphics.setClip(notePixelX(cursorSide, cursorPos), notePixelY(cursorSide, cursorPos), 3, 5);
				eraseNotes(offset, (byte) 2);
				grid[offset + 3] = (byte) (notes >> 4 << 4);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Wipes the cell image, then undoes its value in both runs. clearErrors and releaseDuplicates
	 * need the old running sum and value, so they run before the sums are lowered and the empty
	 * counts raised. Finally the cell's own flags are cleared; the note bytes are kept.
	 */
	private void clearCell(int offset) {
		if (grid[offset + 1] != 0) {
			eraseValue(offset, (byte) 2);
		}
		if (grid[offset + 2] != 0 || grid[offset + 3] != 0) {
			clipToScreen(boardGraphics);
			eraseNotes(offset, (byte) 2);
		}
		if (grid[offset + 1] != 0) {
			emptyCells++;
			byte value = grid[offset + 1];
			grid[offset + 1] = 0;
			int downClue = downClueOf(offset);
			int acrossClue = acrossClueOf(offset);
			clearErrors(downClue, acrossClue, value, offset);
			releaseDuplicates(downClue, acrossClue, value);
			subtract(downClue + 7, value);
			subtract(acrossClue + 8, value);
			grid[downClue + 9]++;
			grid[acrossClue + 10]++;
		}
		grid[offset + 10] = 0;
		grid[offset + 11] = 0;
		grid[offset + 8] = 0;
		grid[offset + 9] = 0;
	}

	/**
	 * Enters a value into both runs: sums go up and empty counts down. markErrors tests the digit
	 * bit before setBit records it, so only earlier equal digits count as duplicates. Filling the
	 * last empty cell can finish the puzzle.
	 */
	private void setValue(int offset, byte value) {
		emptyCells--;
		int downClue = downClueOf(offset);
		int acrossClue = acrossClueOf(offset);
		grid[offset + 1] = value;
		add(downClue + 7, value);
		add(acrossClue + 8, value);
		grid[downClue + 9]--;
		grid[acrossClue + 10]--;
		markErrors(downClue, acrossClue, value, offset);
		setBit(downClue + 3, value);
		setBit(acrossClue + 5, value);
		if (emptyCells == 0) {
			checkSolved();
		}
	}

	/**
	 * Draws each non-zero note at the slot positions of the cell under the cursor; callers pass
	 * that cell's offset.
	 */
	private void drawNotes(int offset) {
		for (int side = 1; side <= 4; side++) {
			switch (side) {
			case 1: {
				// Example: 9 in the high nibble is stored as 0x90, which shifts to -7.
				int note = grid[offset + 2] >> 4;
				if (note != 0) {
					// The high nibble is sign-extended for 8 and 9.
					if (note == -7) {
						note = 9;
					} else if (note == -8) {
						note = 8;
					}
					boardGraphics.setClip(0, 0, 161, 161);
					smallFont.drawString(boardGraphics, String.valueOf(note), notePixelX(side, cursorPos),
							notePixelY(side, cursorPos), 3, 5, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 2: {
				byte notes = grid[offset + 2];
				if ((notes & 0xf) != 0) {
					boardGraphics.setClip(0, 0, 161, 161);
					smallFont.drawString(boardGraphics, String.valueOf(notes & 0xf), notePixelX(side, cursorPos),
							notePixelY(side, cursorPos), 3, 5, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 3: {
				int note = grid[offset + 3] >> 4;
				if (note != 0) {
					if (note == -7) {
						note = 9;
					} else if (note == -8) {
						note = 8;
					}
					boardGraphics.setClip(0, 0, 161, 161);
					smallFont.drawString(boardGraphics, String.valueOf(note), notePixelX(side, cursorPos),
							notePixelY(side, cursorPos), 3, 5, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 4: {
				byte notes = grid[offset + 3];
				if ((notes & 0xf) != 0) {
					boardGraphics.setClip(0, 0, 161, 161);
					smallFont.drawString(boardGraphics, String.valueOf(notes & 0xf), notePixelX(side, cursorPos),
							notePixelY(side, cursorPos), 3, 5, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Stores the digit in the current slot's nibble after clearing the old one, draws it and moves
	 * on to the next slot; after slot 4, pen mode ends. Example: 5 in slot 2 with 3 in slot 1
	 * gives 0x35.
	 */
	private void setNote(int offset, byte value) {
		clearNote(offset);
		switch (cursorSide) {
		case 1:
			grid[offset + 2] = (byte) (value << 4 | grid[offset + 2]);
			break;
		case 2:
			grid[offset + 2] = (byte) (grid[offset + 2] >> 4 << 4 | value);
			break;
		case 3:
			grid[offset + 3] = (byte) (value << 4 | grid[offset + 3]);
			break;
		case 4:
			grid[offset + 3] = (byte) (grid[offset + 3] >> 4 << 4 | value);
			break;
		default:
			break;
		}
		boardGraphics.setClip(0, 0, 161, 161);
		smallFont.drawString(boardGraphics, String.valueOf(value), notePixelX(cursorSide, cursorPos),
				notePixelY(cursorSide, cursorPos), 3, 5, Graphics.TOP | Graphics.LEFT);
		if (cursorSide == 4) {
			footerDirty = true;
			penMode = false;
			return;
		}
		moveCursorSide(2);
	}

	/**
	 * Draws the notes of any cell at that cell's own position; used while the whole board is
	 * rendered.
	 */
	private void drawCellNotes(int offset) {
		byte pos = (byte) (offset / 12);
		int note = grid[offset + 2] >> 4;
		if (note != 0) {
			if (note == -7) {
				note = 9;
			} else if (note == -8) {
				note = 8;
			}
			smallFont.drawString(boardGraphics, String.valueOf(note), notePixelX(1, pos), notePixelY(1, pos), 3, 5,
					Graphics.TOP | Graphics.LEFT);
		}
		note = grid[offset + 2] & 0xf;
		if (note != 0) {
			smallFont.drawString(boardGraphics, String.valueOf(note), notePixelX(2, pos), notePixelY(2, pos), 3, 5,
					Graphics.TOP | Graphics.LEFT);
		}
		note = grid[offset + 3] >> 4;
		if (note != 0) {
			if (note == -7) {
				note = 9;
			} else if (note == -8) {
				note = 8;
			}
			smallFont.drawString(boardGraphics, String.valueOf(note), notePixelX(3, pos), notePixelY(3, pos), 3, 5,
					Graphics.TOP | Graphics.LEFT);
		}
		note = grid[offset + 3] & 0xf;
		if (note != 0) {
			smallFont.drawString(boardGraphics, String.valueOf(note), notePixelX(4, pos), notePixelY(4, pos), 3, 5,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Called from clearCell after the value was zeroed but before the run totals change, so
	 * grid[clue + 7] - value is the sum after removal. If this cell was flagged, the run's sum
	 * flags are cleared when that sum is below the clue, or equal to it while the stored empty
	 * count is still zero; cells left with no flags are redrawn normally.
	 */
	private void clearErrors(int downClue, int acrossClue, int value, int offset) {
		int downCell = downClue + 120;
		if (grid[offset + 8] == 1 && (grid[downClue + 7] - value < grid[downClue + 1]
				|| grid[downClue + 7] - value == grid[downClue + 1] && grid[downClue + 9] == 0)) {
			// Walks the run: the cells below the clue for as long as they are answer or given
			// cells.
			for (; downCell < grid.length && (grid[downCell] == 2 || grid[downCell] == 3); downCell += 120) {
				if (grid[downCell] == 2) {
					grid[downCell + 8] = 0;
					if (grid[downCell + 1] != 0 && grid[downCell + 8] == 0 && grid[downCell + 9] == 0
							&& grid[downCell + 10] == 0 && grid[downCell + 11] == 0) {
						eraseValue(downCell, (byte) 2);
						boardGraphics.setClip(0, 0, 161, 161);
						resultFont.drawString(boardGraphics, String.valueOf(grid[downCell + 1]),
								offsetPixelX(downCell), offsetPixelY(downCell), 17, 17,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
		int acrossCell = acrossClue + 12;
		if (grid[offset + 9] == 1 && (grid[acrossClue + 8] - value < grid[acrossClue + 2]
				|| grid[acrossClue + 8] - value == grid[acrossClue + 2] && grid[acrossClue + 10] == 0)) {
			for (; acrossCell < grid.length && (grid[acrossCell] == 2 || grid[acrossCell] == 3); acrossCell += 12) {
				if (grid[acrossCell] == 2) {
					grid[acrossCell + 9] = 0;
					if (grid[acrossCell + 1] != 0 && grid[acrossCell + 8] == 0 && grid[acrossCell + 9] == 0
							&& grid[acrossCell + 10] == 0 && grid[acrossCell + 11] == 0) {
						eraseValue(acrossCell, (byte) 2);
						boardGraphics.setClip(0, 0, 161, 161);
						resultFont.drawString(boardGraphics, String.valueOf(grid[acrossCell + 1]),
								offsetPixelX(acrossCell), offsetPixelY(acrossCell), 17, 17,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
	}

	/**
	 * After a value is added, flags every answer cell of a run whose sum breaks its clue and every
	 * cell that repeats the digit, redrawing them in the error font. The new cell is drawn
	 * normally only if it has no flag. Example: a down clue of 10 over three cells holding 4 and
	 * 5; entering 2 gives 11 and flags all three, while entering 1 gives 10 with no cell empty and
	 * flags none.
	 */
	private void markErrors(int downClue, int acrossClue, int value, int offset) {
		int downCell = downClue + 120;
		int acrossCell = acrossClue + 12;
		// Sum of the run exceeded, or run full with the wrong sum.
		if (grid[downClue + 7] > grid[downClue + 1] || grid[downClue + 7] < grid[downClue + 1] && grid[downClue + 9] == 0) {
			for (; downCell < grid.length && (grid[downCell] == 2 || grid[downCell] == 3); downCell += 120) {
				if (grid[downCell] == 2) {
					grid[downCell + 8] = 1;
					if (grid[downCell + 1] != 0) {
						eraseValue(downCell, (byte) 2);
						boardGraphics.setClip(0, 0, 161, 161);
						errorFont.drawString(boardGraphics, String.valueOf(grid[downCell + 1]), offsetPixelX(downCell),
								offsetPixelY(downCell), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
		if (grid[acrossClue + 8] > grid[acrossClue + 2]
				|| grid[acrossClue + 8] < grid[acrossClue + 2] && grid[acrossClue + 10] == 0) {
			for (; acrossCell < grid.length && (grid[acrossCell] == 2 || grid[acrossCell] == 3); acrossCell += 12) {
				if (grid[acrossCell] == 2) {
					grid[acrossCell + 9] = 1;
					if (grid[acrossCell + 1] != 0) {
						eraseValue(acrossCell, (byte) 2);
						boardGraphics.setClip(0, 0, 161, 161);
						errorFont.drawString(boardGraphics, String.valueOf(grid[acrossCell + 1]),
								offsetPixelX(acrossCell), offsetPixelY(acrossCell), 17, 17,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
		// The digit is already used in the run: mark the duplicates.
		int cell = downClue + 120;
		// Digit bits of the down run, read before setValue records the new digit.
		int bits = (grid[downClue + 3] & 0xff) << 8 | grid[downClue + 3 + 1] & 0xff;
		if ((bits & 1 << value) != 0) {
			for (; cell < grid.length && (grid[cell] == 2 || grid[cell] == 3); cell += 120) {
				if (grid[cell] == 2 && grid[cell + 1] == value) {
					grid[cell + 10] = 1;
					boardGraphics.setClip(0, 0, 161, 161);
					errorFont.drawString(boardGraphics, String.valueOf(grid[cell + 1]), offsetPixelX(cell),
							offsetPixelY(cell), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
		cell = acrossClue + 12;
		bits = (grid[acrossClue + 5] & 0xff) << 8 | grid[acrossClue + 5 + 1] & 0xff;
		if ((bits & 1 << value) != 0) {
			for (; cell < grid.length && (grid[cell] == 2 || grid[cell] == 3); cell += 12) {
				if (grid[cell] == 2 && grid[cell + 1] == value) {
					grid[cell + 11] = 1;
					boardGraphics.setClip(0, 0, 161, 161);
					errorFont.drawString(boardGraphics, String.valueOf(grid[cell + 1]), offsetPixelX(cell),
							offsetPixelY(cell), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
		if (grid[offset + 8] == 0 && grid[offset + 9] == 0 && grid[offset + 10] == 0 && grid[offset + 11] == 0) {
			eraseValue(offset, (byte) 2);
			boardGraphics.setClip(0, 0, 161, 161);
			resultFont.drawString(boardGraphics, String.valueOf(value), offsetPixelX(offset), offsetPixelY(offset), 17,
					17, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * After a value is removed, counts the cells in each run that still hold it. None clears the
	 * digit bit; exactly one answer cell loses its duplicate flag and is redrawn normally if it
	 * has no other flag; with two or more, the flags stay.
	 */
	private void releaseDuplicates(int downClue, int acrossClue, int value) {
		int count = 0;
		int last = 0;
		for (int cell = downClue + 120; cell < grid.length && (grid[cell] == 2 || grid[cell] == 3); cell += 120) {
			if (grid[cell + 1] == value) {
				count++;
				last = cell;
			}
		}
		if (count == 0) {
			clearBit(downClue + 3, value);
		} else if (count == 1 && grid[last] == 2) {
			grid[last + 10] = 0;
			if (grid[last + 8] == 0 && grid[last + 9] == 0 && grid[last + 10] == 0 && grid[last + 11] == 0) {
				boardGraphics.setClip(0, 0, 161, 161);
				resultFont.drawString(boardGraphics, String.valueOf(grid[last + 1]), offsetPixelX(last),
						offsetPixelY(last), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		count = 0;
		last = 0;
		for (int cell = acrossClue + 12; cell < grid.length && (grid[cell] == 2 || grid[cell] == 3); cell += 12) {
			if (grid[cell + 1] == value) {
				count++;
				last = cell;
			}
		}
		if (count == 0) {
			clearBit(acrossClue + 5, value);
			return;
		}
		if (count == 1 && grid[last] == 2) {
			grid[last + 11] = 0;
			if (grid[last + 8] == 0 && grid[last + 9] == 0 && grid[last + 10] == 0 && grid[last + 11] == 0) {
				boardGraphics.setClip(0, 0, 161, 161);
				resultFont.drawString(boardGraphics, String.valueOf(grid[last + 1]), offsetPixelX(last),
						offsetPixelY(last), 17, 17, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Offset of the cell's down clue from the stored row (byte 4) and column (byte 5).
	 */
	private int downClueOf(int offset) {
		return cellOffset(grid[offset + 5], grid[offset + 4]);
	}

	/**
	 * Offset of the cell's across clue from the stored row (byte 6) and column (byte 7).
	 */
	private int acrossClueOf(int offset) {
		return cellOffset(grid[offset + 7], grid[offset + 6]);
	}

	private static void subtract(int index, int value) {
		grid[index] -= value;
	}

	private static void add(int index, int value) {
		grid[index] += value;
	}

	/**
	 * Formats milliseconds as mm:ss; for example, 754000 gives "12:34" and 65000 gives "01:05",
	 * while negative input gives "--:--". Minutes above 99 simply take more digits.
	 */
	private static String formatTime(long millis) {
		if (millis >= 0L) {
			int seconds = (int) millis / 1000;
			int minutes = seconds / 60;
			int rest = seconds % 60;
			String minuteText = minutes > 9 ? Integer.toString(minutes) : "0" + Integer.toString(minutes);
			String secondText = rest > 9 ? Integer.toString(rest) : "0" + Integer.toString(rest);
			return minuteText + ":" + secondText;
		}
		return "--:--";
	}

	/**
	 * Runs when no answer cell is empty: the puzzle counts as solved only if no answer or given
	 * cell carries an error flag, and then it is scored, saved and the solved screen is shown.
	 */
	private void checkSolved() {
		boolean solved = true;
		for (int offset = 0; offset < grid.length && solved; offset += 12) {
			if ((grid[offset] == 2 || grid[offset] == 3) && (grid[offset + 8] == 1 || grid[offset + 9] == 1
					|| grid[offset + 10] == 1 || grid[offset + 11] == 1)) {
				solved = false;
			}
		}
		if (solved) {
			computeScore();
			saveLevelStats();
			setSubState((byte) 1, gameTime);
		}
	}

	/**
	 * Score: the base bonus minus 1 point per 3 s of play (at most the base), less 20% of that per
	 * earlier completion of this level, floored at 0. Example: 300000 ms with one earlier
	 * completion gives 2000 - 100 = 1900, a penalty of 1900 * 20 * 1 / 100 = 380 and a score of
	 * 1520. Returns whether it beats the best score offered.
	 */
	private boolean computeScore() {
		if (Connector.onlineScoresEnabled) {
			Connector.recordTime(levelTime);
		}
		baseBonus = !cheated ? 2000 : 500;
		characterAnimation = 1;
		subtotal = baseBonus;
		timeBonus = -1 * (levelTime / 3000);
		if (Math.abs(timeBonus) > baseBonus) {
			timeBonus = -1 * baseBonus;
			subtotal = 0;
		} else {
			subtotal = subtotal + timeBonus;
		}
		errorPenalty = -1 * (subtotal * 20 * levelStats[levelIndex - 1][3] / 100);
		finalScore = subtotal + errorPenalty;
		if (finalScore < 0) {
			finalScore = 0;
		}
		levelStats[levelIndex - 1][2] = finalScore;
		levelStats[levelIndex - 1][1] = levelTime;
		levelStats[levelIndex - 1][0] = 1;
		// Counted after the penalty, so the first completion has none.
		levelStats[levelIndex - 1][3]++;
		return levelStats[levelIndex - 1][5] < finalScore;
	}

	private void returnToMainMenu() {
		setState((byte) 2, gameTime);
		setMenu((byte) 2, gameTime);
	}

	private static void saveAlias() {
		KakuroMIDlet.saveAlias();
	}

	/**
	 * Asks the player for an alias and registers it; an empty answer returns to the main menu.
	 */
	private void askAlias(StringBuffer alias, String[] texts, BitmapFont font, int color, byte[] offsetsA,
			byte[] offsetsB, Image image) {
		enteredText = Dialog.inputText(texts[5], this, 3, 8, true, true, false);
		if (!enteredText.equals("")) {
			registerAlias(alias, texts, font, color, offsetsA, offsetsB, image);
			return;
		}
		returnToMainMenu();
	}

	/**
	 * Request body: type byte 1, game id, version, client id, byte 5, client name with a one-byte
	 * length, byte 3, score, time in whole seconds and level.
	 */
	private void writeScoreRequest(DataOutputStream output) throws IOException {
		output.writeByte(1);
		Connector.loadInfo();
		output.writeByte(Connector.gameId);
		output.writeByte(Connector.gameVersion);
		output.writeLong(Connector.clientId);
		output.writeByte(5);
		output.writeByte(Connector.clientName.length());
		output.write(Connector.clientName.getBytes());
		output.writeByte(3);
		output.writeInt(finalScore);
		output.writeInt(levelTime / 1000);
		output.writeByte(levelIndex);
	}

	/**
	 * Request body: type byte 2, the list kind (forced to 1 if it is not 1 or 2) and byte 5.
	 */
	private void writeRankingRequest(DataOutputStream output) throws IOException {
		output.writeByte(2);
		if (requestType != 1 && requestType != 2) {
			requestType = 1;
			System.out.println("requestType err");
		}
		output.writeByte(requestType);
		output.writeByte(5);
	}

	/**
	 * Reads the row count and the player's rank, then per row a name, three code bytes, the score
	 * and one unused int; rows are numbered from 1.
	 */
	private void readRankings(DataInputStream input, Connector request) throws IOException {
		byte count = input.readByte();
		if (count == 0) {
			highScoreRows = new Entry[0];
		}
		if (count != 0) {
			int rank = input.readInt();
			highlightRank = rank;
			highScoreRows = new Entry[count];
			for (int i = 0; i < highScoreRows.length; i++) {
				highScoreRows[i] = new Entry();
				highScoreRows[i].rank = i + 1;
				highScoreRows[i].name = Connector.readString(request.input);
				byte[] code = new byte[3];
				input.readFully(code);
				highScoreRows[i].code = new String(code);
				highScoreRows[i].score = input.readInt();
				input.readInt();
			}
			// The player is below the listed rows: show the own rank in the last row.
			if (rank > count) {
				highScoreRows[count - 1].rank = rank;
				highlightRank = count;
			}
			// Window size: five rows when the player's row is within the first five, otherwise
			// six, or fewer when fewer rows arrived.
			if (highlightRank <= 5) {
				visibleRows = highScoreRows.length > 5 ? 5 : highScoreRows.length;
			} else {
				visibleRows = highScoreRows.length > 5 ? 6 : highScoreRows.length;
			}
			totalScrollHeight = visibleRows * 32;
		}
	}

	/**
	 * Returns the first record of the named store as a stream, or null if the store or record is
	 * missing.
	 */
	private static DataInputStream openRecord(String name) {
		DataInputStream input = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			byte[] data = records.nextRecord();
			input = new DataInputStream(new ByteArrayInputStream(data));
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return input;
	}

	/**
	 * Loads a saved alias into KakuroMIDlet.aliasBuffer. If there is none, it asks whether to
	 * create one and runs request type 3: on success the player types an alias, and any other
	 * status goes through handleResponse until it says to stop.
	 */
	private void ensureAlias(StringBuffer alias, BitmapFont font, int color, byte[] offsetsA, byte[] offsetsB,
			Image image) {
		DataInputStream input = openRecord("Alias");
		if (input != null) {
			try {
				String saved = input.readUTF();
				KakuroMIDlet.aliasBuffer = new StringBuffer(saved);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (KakuroMIDlet.aliasBuffer.toString().equals("")) {
			if (Dialog.show(highStrings[2], "", 0, 1, this, true, true, false) == 2) {
				returnToMainMenu();
				return;
			}
			try {
				boolean done = false;
				while (!done) {
					Connector request = new Connector(3, new ByteArrayOutputStream());
					Thread thread = new Thread(request);
					thread.start();
					Dialog.showProgress(highStrings[8], "", 0, 2, this, thread, false, false, false);
					if (request.status == 0) {
						done = true;
						KakuroMIDlet.aliasBuffer.delete(0, KakuroMIDlet.aliasBuffer.length());
						if (request.input != null) {
							request.input.close();
						}
						if (request.connection != null) {
							request.connection.close();
						}
						System.gc();
						askAlias(KakuroMIDlet.aliasBuffer, highStrings, font, 16777215, offsetsA, offsetsB, shareImage);
						continue;
					}
					done = handleResponse(alias, request, highStrings, font, color, offsetsA, offsetsB, image);
					if (request.input != null) {
						request.input.close();
					}
					if (request.connection != null) {
						request.connection.close();
					}
					System.gc();
				}
			} catch (Exception e) {
				Dialog.show("-6: " + highStrings[7], highStrings[7], 0, 0, this, true, true, false);
			}
		}
	}

	/**
	 * Sends enteredText as the alias, repeating while handleResponse returns false; on success the
	 * alias is stored and saved.
	 */
	private void registerAlias(StringBuffer alias, String[] texts, BitmapFont font, int color, byte[] offsetsA,
			byte[] offsetsB, Image image) {
		try {
			boolean done = false;
			while (!done) {
				Connector request = new Connector(2, new ByteArrayOutputStream());
				Thread thread = new Thread(request);
				// The body is written before the thread starts.
				request.output.write(enteredText.getBytes());
				thread.start();
				Dialog.showProgress(texts[6], "", 0, 2, this, thread, false, false, false);
				if (request.status == 0) {
					KakuroMIDlet.aliasBuffer.delete(0, KakuroMIDlet.aliasBuffer.length());
					KakuroMIDlet.aliasBuffer.insert(0, enteredText);
					saveAlias();
					done = true;
				} else {
					done = handleResponse(alias, request, texts, font, color, offsetsA, offsetsB, image);
				}
				if (request.input != null) {
					request.input.close();
				}
				if (request.connection != null) {
					request.connection.close();
				}
				System.gc();
			}
		} catch (Exception e) {
			Dialog.show("-6: " + texts[7], texts[7], 0, 0, this, true, true, false);
		}
	}

	/**
	 * Sends the score and reads the rankings from a successful reply; failures repeat as
	 * handleResponse decides, and an exception returns to the main menu.
	 */
	private void submitScore(StringBuffer alias, String[] texts, BitmapFont font, int color, byte[] offsetsA,
			byte[] offsetsB, Image image) {
		try {
			boolean done = false;
			while (!done) {
				Connector request = new Connector(0, new ByteArrayOutputStream());
				Thread thread = new Thread(request);
				DataOutputStream output = new DataOutputStream(request.output);
				writeScoreRequest(output);
				thread.start();
				Dialog.showProgress(texts[6], "", 0, 2, this, thread, false, false, false);
				output.close();
				if (request.status == 0) {
					readRankings(new DataInputStream(request.input), request);
					done = true;
				} else {
					done = handleResponse(alias, request, texts, font, color, offsetsA, offsetsB, image);
				}
				if (request.input != null) {
					request.input.close();
				}
				if (request.connection != null) {
					request.connection.close();
				}
				System.gc();
			}
		} catch (Exception e) {
			Dialog.show("-6: " + texts[7], texts[7], 0, 0, this, true, true, false);
			returnToMainMenu();
		}
	}

	/**
	 * Requests the ranking list of kind requestType; failures repeat as handleResponse decides,
	 * and an exception returns to the main menu.
	 */
	private void requestRankings(StringBuffer alias, String[] texts, BitmapFont font, int color, byte[] offsetsA,
			byte[] offsetsB, Image image) {
		try {
			boolean done = false;
			while (!done) {
				Connector request = new Connector(1, new ByteArrayOutputStream());
				Thread thread = new Thread(request);
				DataOutputStream output = new DataOutputStream(request.output);
				writeRankingRequest(output);
				thread.start();
				Dialog.showProgress(texts[6], "", 0, 2, this, thread, false, false, false);
				output.close();
				if (request.status == 0) {
					DataInputStream input = new DataInputStream(request.input);
					if (request.status == 0) {
						readRankings(input, request);
					} else {
						handleResponse(alias, request, texts, font, color, offsetsA, offsetsB, image);
					}
					done = true;
				} else {
					done = handleResponse(alias, request, texts, font, color, offsetsA, offsetsB, image);
				}
				if (request.input != null) {
					request.input.close();
				}
				if (request.connection != null) {
					request.connection.close();
				}
				System.gc();
			}
		} catch (Exception e) {
			Dialog.show("-6: " + texts[7], texts[7], 0, 0, this, true, true, false);
			returnToMainMenu();
		}
	}

	/**
	 * Handles a failed server request. Returns true when the request
	 * must not be repeated.
	 */
	private boolean handleResponse(StringBuffer alias, Connector request, String[] texts, BitmapFont font, int color,
			byte[] offsetsA, byte[] offsetsB, Image image) throws Exception {
		switch (request.status) {
		// Status 1: a message, then the main menu.
		case 1:
			Dialog.show(texts[9], "", 0, 0, this, true, true, false);
			returnToMainMenu();
			return true;
		// Status 2: a message, then a new alias is asked for.
		case 2:
			Dialog.show(texts[10], "", 0, 0, this, true, true, false);
			askAlias(alias, texts, font, color, offsetsA, offsetsB, image);
			return true;
		// Status 3: the server offers an alias; accepting it sets enteredText and repeats the
		// request, while refusing asks for another alias.
		case 3: {
			String suggestion = Connector.readString(request.input).toUpperCase();
			if (Dialog.show(texts[11] + " " + suggestion, "", 0, 1, this, true, true, false) == 2) {
				askAlias(alias, texts, font, color, offsetsA, offsetsB, image);
				return true;
			}
			enteredText = suggestion;
			break;
		}
		// Status 4: the server names the alias, which is stored and saved.
		case 4: {
			String name = Connector.readString(request.input).toUpperCase();
			Dialog.show(texts[13] + " " + name, "", 0, 0, this, true, false, false);
			KakuroMIDlet.aliasBuffer.delete(0, KakuroMIDlet.aliasBuffer.length());
			KakuroMIDlet.aliasBuffer.insert(0, name);
			saveAlias();
			return true;
		}
		case 5:
			Dialog.show(texts[12], "", 0, 0, this, true, true, false);
			enteredText = "";
			returnToMainMenu();
			return true;
		// Status 6: the reply's next byte is shown as an error number, and the player may retry.
		case 6:
			if (Dialog.show(String.valueOf((byte) request.input.read()) + ": " + texts[7] + ". " + texts[14], texts[7],
					0, 1, this, true, true, false) == 2) {
				enteredText = "";
				returnToMainMenu();
				return true;
			}
			break;
		// Status 7: the saved alias is dropped, and the player may enter a new one or return.
		case 7:
			if (Dialog.show(texts[1], "", 0, 1, this, true, true, false) == 1) {
				KakuroMIDlet.aliasBuffer.delete(0, KakuroMIDlet.aliasBuffer.length());
				saveAlias();
				askAlias(alias, texts, font, color, offsetsA, offsetsB, image);
			} else {
				enteredText = "";
				KakuroMIDlet.aliasBuffer.delete(0, KakuroMIDlet.aliasBuffer.length());
				saveAlias();
				returnToMainMenu();
			}
			return true;
		// Any other status offers a retry or a return to the main menu.
		default:
			if (Dialog.show(texts[7] + ". " + texts[14], texts[7], 0, 1, this, true, true, false) == 2) {
				enteredText = "";
				returnToMainMenu();
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Builds the payload: the first three characters of Connector.userCode as a short, the rest
	 * hex-decoded, then fixed bytes and an int. It is encrypted, hex-encoded and appended as the
	 * dat parameter to Connector.getUrl(1), and the game loop is stopped.
	 */
	private void requestPurchase() throws Exception {
		try {
			// Example: a userCode of "0120AFF" gives the short 12 and the bytes 0x0A 0xFF.
			int countryCode = Integer.parseInt(Connector.userCode.substring(0, 3));
			byte[] number = hexToBytes(Connector.userCode.substring(3));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeShort(countryCode);
			output.write(number);
			output.write(67);
			output.write(1);
			output.writeInt(1001);
			String data = toHex(encrypt(bytes.toByteArray()), false);
			midlet.platformRequest(Connector.getUrl(1) + "?dat=" + data);
			running = false;
			midlet.active = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two hex digits per byte; for example, "0AFF" gives {10, -1}, and a final unpaired digit is
	 * ignored.
	 */
	private static byte[] hexToBytes(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int start = i * 2;
			bytes[i] = (byte) Integer.parseInt(text.substring(start, start + 2), 16);
		}
		return bytes;
	}

	/**
	 * Zero-pads to a multiple of 8 bytes and encrypts each 8-byte block on its own; for example,
	 * 13 bytes become 16, with the last 3 input bytes zero.
	 */
	private static byte[] encrypt(byte[] data) {
		int blocks = data.length / 8;
		if (data.length % 8 > 0) {
			blocks++;
		}
		byte[] padded = new byte[blocks * 8];
		byte[] result = new byte[padded.length];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = 0; i < blocks; i++) {
			System.arraycopy(cipherBlock(padded, i * 8, false), 0, result, i * 8, 8);
		}
		return result;
	}

	// 64-bit block cipher, 32 rounds.
	private static byte[] cipherBlock(byte[] data, int offset, boolean decrypt) {
		// Each half is read little-endian; the top byte is not masked, but the shift by 24 pushes
		// its sign bits out.
		int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16
				| data[offset++] << 24;
		int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16
				| data[offset] << 24;
		int rounds = 32;
		// Each half-round mixes one half with a function of the other and a key word chosen by the
		// running sum; the decrypt branch runs the rounds in reverse order, subtracting where
		// encryption adds.
		if (!decrypt) {
			int sum = 0;
			while (rounds-- > 0) {
				v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + cipherKey[sum & 3];
				sum -= 1640531527;
				v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + cipherKey[sum >> 11 & 3];
			}
		} else {
			int sum = -957401312;
			while (rounds-- > 0) {
				v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + cipherKey[sum >> 11 & 3];
				sum += 1640531527;
				v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + cipherKey[sum & 3];
			}
		}
		byte[] block = new byte[8];
		// Written back little-endian, matching how the halves were read.
		block[0] = (byte) v0;
		block[1] = (byte) (v0 >>> 8);
		block[2] = (byte) (v0 >>> 16);
		block[3] = (byte) (v0 >>> 24);
		block[4] = (byte) v1;
		block[5] = (byte) (v1 >>> 8);
		block[6] = (byte) (v1 >>> 16);
		block[7] = (byte) (v1 >>> 24);
		return block;
	}

	/**
	 * Two uppercase hex digits per byte, each optionally followed by a space; for example, {10,
	 * -1} gives "0AFF", or "0A FF " when spaced.
	 */
	private static String toHex(byte[] data, boolean spaced) {
		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int value = data[i] & 0xff;
			if (value < 16) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(value));
			if (spaced) {
				buffer.append(' ');
			}
		}
		return buffer.toString().toUpperCase();
	}
}
