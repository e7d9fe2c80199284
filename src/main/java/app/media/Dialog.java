package app.media;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas's boxes. Type 0: a message in a centred box; type 1: a large
 * text panel that scroll() moves; type 2: an information strip over the
 * footer. Buttons 0: OK, 1: yes and no, 2: none.
 * The three flags: forget the keys pressed before the box opened; paint the
 * footer with the box's buttons; keep the menu painted under the box.
 */
public final class Dialog {
	/**
	 * 0 centred message, 1 scrolling text panel, 2 strip over the footer.
	 */
	public int type;
	private int buttons;
	private String title;
	private Vector lines = new Vector();
	private KakuroCanvas canvas;
	private boolean showButtons;
	private boolean overMenu;
	private boolean input;
	private int scrollY;
	private int maxScroll;

	/**
	 * Splits the text into lines no wider than 152 px. A '\n' always starts a new line, and an
	 * empty text still gives one empty line.
	 */
	public Dialog(String text, String title, int type, int buttons, KakuroCanvas canvas, boolean clearKeys,
			boolean showButtons, boolean overMenu) {
		this.type = type;
		this.buttons = buttons;
		this.title = title;
		this.canvas = canvas;
		this.showButtons = showButtons;
		this.overMenu = overMenu;
		if (clearKeys) {
			for (int i = 0; i < KakuroCanvas.keyPending.length; i++) {
				KakuroCanvas.keyPending[i] = 0;
			}
		}
		// Break the text into lines that fit the box
		StringBuffer line = new StringBuffer();
		int lastSpace = -1;
		// This runs one step past the end with a made-up '\n', so the last line is always added.
		// lines is therefore never empty, which paint's type 2 relies on with elementAt(0).
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lastSpace = -1;
				continue;
			}
			line.append(c);
			if (c == ' ') {
				lastSpace = line.length() - 1;
			}
			// The length > 1 test keeps a single over-wide character on its line. Without it, that
			// line would be split again and again.
			if (line.length() > 1 && KakuroCanvas.standardFont.charsWidth(line.toString().toCharArray()) > 152) {
				String full = line.toString();
				// A space at index 0 is not used as the break, since it would give an empty line.
				// Without a space, the last character moves to the next line.
				int cut = lastSpace > 0 ? lastSpace : full.length() - 1;
				lines.addElement(full.substring(0, cut));
				line.setLength(0);
				// Breaking at a space drops that space. For "AB CD" overflowing on D, the cut is
				// at 2, the line is "AB" and "CD" carries over.
				line.append(full.substring(lastSpace > 0 ? cut + 1 : cut));
				// The carried text can already hold a space, so a later overflow can still break
				// at a word.
				lastSpace = line.toString().lastIndexOf(' ');
			}
		}
	}

	/**
	 * Shows the box until select or the left soft key (1) or back or the
	 * right soft key (2) answers it.
	 */
	public static int show(String text, String title, int type, int buttons, KakuroCanvas canvas, boolean clearKeys,
			boolean showButtons, boolean overMenu) {
		// Both answers are accepted whatever buttons says: select or the left soft key gives 1,
		// the right soft key gives 2.
		Dialog dialog = new Dialog(text, title, type, buttons, canvas, clearKeys, showButtons, overMenu);
		boolean menuShown = dialog.open();
		int answer = 0;
		while (answer == 0) {
			dialog.waitFrame();
			if (KakuroCanvas.keyHits[4] > 0 || KakuroCanvas.keyHits[5] > 0) {
				answer = 1;
			} else if (KakuroCanvas.keyHits[6] > 0) {
				answer = 2;
			} else {
				// The panel scrolls only on frames where no answer was given.
				dialog.scroll();
			}
		}
		dialog.close(menuShown);
		return answer;
	}

	/**
	 * Shows the box until the thread has ended.
	 */
	public static void showProgress(String text, String title, int type, int buttons, KakuroCanvas canvas,
			Thread thread, boolean clearKeys, boolean showButtons, boolean overMenu) {
		Dialog dialog = new Dialog(text, title, type, buttons, canvas, clearKeys, showButtons, overMenu);
		boolean menuShown = dialog.open();
		while (thread.isAlive()) {
			dialog.waitFrame();
		}
		dialog.close(menuShown);
	}

	/**
	 * Lets the player type a text with multi-tap. Select takes it once it has
	 * minLength letters; the right soft key deletes a letter, or leaves an
	 * empty box with "".
	 */
	public static String inputText(String prompt, KakuroCanvas canvas, int minLength, int maxLength,
			boolean clearKeys, boolean showButtons, boolean overMenu) {
		// The typed text and limits live in KakuroCanvas, where the key handler does the
		// multi-tap.
		KakuroCanvas.typedText.setLength(0);
		KakuroCanvas.maxTextLength = maxLength;
		KakuroCanvas.textMode = true;
		// A centred message box with yes/no buttons; input adds a line for the text and the
		// cursor.
		Dialog dialog = new Dialog(prompt, "", 0, 1, canvas, clearKeys, showButtons, overMenu);
		dialog.input = true;
		boolean menuShown = dialog.open();
		String text = null;
		while (text == null) {
			dialog.waitFrame();
			StringBuffer typed = KakuroCanvas.typedText;
			if ((KakuroCanvas.keyHits[4] > 0 || KakuroCanvas.keyHits[5] > 0) && typed.length() >= minLength) {
				text = typed.toString();
			} else if (KakuroCanvas.keyHits[6] > 0) {
				if (typed.length() == 0) {
					text = "";
				} else {
					typed.deleteCharAt(typed.length() - 1);
				}
			}
		}
		// Text mode ends before the box closes, so later digits go back to the game.
		KakuroCanvas.textMode = false;
		dialog.close(menuShown);
		return text;
	}

	/**
	 * Returns the earlier menu flag so that close can restore it, which keeps a box opened over
	 * another box from losing the outer setting.
	 */
	private boolean open() {
		boolean menuShown = canvas.menuUnderDialog;
		if (overMenu) {
			canvas.menuUnderDialog = true;
		}
		canvas.dialog = this;
		return menuShown;
	}

	private void close(boolean menuShown) {
		canvas.menuUnderDialog = menuShown;
		canvas.dialog = null;
	}

	/**
	 * Repaints, waits 80 ms and then latches keys, so keyHits holds what was pressed during this
	 * frame.
	 */
	private void waitFrame() {
		canvas.flushRepaint();
		try {
			Thread.sleep(80L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		KakuroCanvas.latchKeys();
	}

	/**
	 * Moves a text panel by a line when up or down is pressed.
	 */
	public final void scroll() {
		// maxScroll is set only by paint, so before the first paint scrolling down stays at 0.
		int lineHeight = KakuroCanvas.standardFont.height;
		if (KakuroCanvas.keyHits[0] > 0 || KakuroCanvas.keyHits[9] > 0) {
			scrollY = Math.max(0, scrollY - lineHeight);
		} else if (KakuroCanvas.keyHits[1] > 0 || KakuroCanvas.keyHits[15] > 0) {
			scrollY = Math.min(maxScroll, scrollY + lineHeight);
		}
	}

	public final void paint(Graphics g) {
		BitmapFont font = KakuroCanvas.standardFont;
		int bannerHeight = KakuroCanvas.bannerHeight;
		// The screen is 208 px high; the footer banner sits at its bottom.
		int footerY = 208 - bannerHeight;
		KakuroCanvas.clipToScreen(g);
		if (type == 2) {
			KakuroCanvas.paintBanner(g, 0, footerY, 176);
			canvas.paintBannerFrame(g, 0, footerY);
			font.drawString(g, title + "\n" + lines.elementAt(0), 0, footerY, 176, bannerHeight,
					Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		int titleHeight = title.length() > 0 ? bannerHeight : 0;
		int textHeight = (lines.size() + (input ? 1 : 0)) * font.height;
		// The box is never taller than the space above the footer less 8 px; text beyond that is
		// reached by scrolling.
		int boxHeight = Math.min(titleHeight + textHeight + 8, footerY - 8);
		// The minus binds before the shift: with footerY 188 and boxHeight 60, y is 64.
		int y = type == 0 ? footerY - boxHeight >> 1 : 4;
		// The content height beyond the box. With titleHeight 20, textHeight 200 and boxHeight
		// 180, maxScroll is 48.
		maxScroll = Math.max(0, textHeight + titleHeight + 8 - boxHeight);
		g.setColor(16776355);
		g.fillRect(8, y, 160, boxHeight);
		if (titleHeight > 0) {
			KakuroCanvas.drawBannerText(g, 8, y, 160, bannerHeight, title);
		}
		// The clip keeps scrolled lines off the title and inside the box.
		g.setClip(8, y + titleHeight, 160, boxHeight - titleHeight);
		int lineY = y + titleHeight + 4 - scrollY;
		for (int i = 0; i < lines.size(); i++) {
			if (type == 0) {
				font.drawString(g, (String) lines.elementAt(i), 88, lineY, Graphics.TOP | Graphics.HCENTER);
			} else {
				font.drawString(g, (String) lines.elementAt(i), 12, lineY, Graphics.TOP | Graphics.LEFT);
			}
			lineY += font.height;
		}
		if (input) {
			font.drawString(g, KakuroCanvas.typedText + "_", 88, lineY, Graphics.TOP | Graphics.HCENTER);
		}
		// The full screen clip is restored so that the border and footer are not cut off.
		KakuroCanvas.clipToScreen(g);
		g.setColor(10704387);
		// A width of 159 and a height less 1 make the outline cover the same pixels as the
		// 160-wide fill.
		g.drawRect(8, y, 159, boxHeight - 1);
		if (showButtons) {
			KakuroCanvas.paintBanner(g, 0, footerY, 176);
			canvas.paintLeftButton(g);
			// While typing, the right key deletes, so its button shows clear in place of no.
			if (input && KakuroCanvas.typedText.length() > 0) {
				canvas.paintClearButton(g);
			} else if (buttons == 1) {
				canvas.paintRightButton(g);
			}
			canvas.paintBannerFrame(g, 0, footerY);
		}
	}
}
