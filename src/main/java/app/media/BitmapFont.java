package app.media;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from an image of its glyphs.
 *
 * The .nfont format (big-endian, as DataInputStream reads it):
 * byte line height, byte baseline (pixels from the top of a line),
 * short number of characters, then for each: char (UTF-16), byte width;
 * then a PNG image holding the glyphs side by side in that order,
 * each as wide as its width and as high as the line.
 * Characters the font lacks are left blank, as wide as a space.
 */
public final class BitmapFont {
	private String chars;
	private int[] glyphX;
	private int[] widths;
	int height;
	private int baseline;
	private Image glyphs;

	public static BitmapFont fromBytes(byte[] data) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			font.height = input.readUnsignedByte();
			font.baseline = input.readUnsignedByte();
			int count = input.readShort();
			StringBuffer chars = new StringBuffer();
			font.glyphX = new int[count];
			font.widths = new int[count];
			int x = 0;
			for (int i = 0; i < count; i++) {
				chars.append(input.readChar());
				font.glyphX[i] = x;
				font.widths[i] = input.readUnsignedByte();
				x += font.widths[i];
			}
			font.chars = chars.toString();
			int header = data.length - input.available();
			font.glyphs = Image.createImage(data, header, data.length - header);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return font;
	}

	private int widthOf(char c) {
		int index = chars.indexOf(c);
		if (index == -1) {
			index = chars.indexOf(' ');
		}
		return index == -1 ? height >> 1 : widths[index];
	}

	public final int charsWidth(char[] text) {
		int width = 0;
		for (int i = 0; i < text.length; i++) {
			width += widthOf(text[i]);
		}
		return width;
	}

	/**
	 * Draws the text inside a box, placed by the anchor as Graphics places an
	 * image at a point.
	 */
	public final void drawString(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x += width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y += height >> 1;
		} else if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM)) != 0) {
			y += height;
		}
		drawString(g, text, x, y, anchor);
	}

	/**
	 * Draws the text at a point, by the anchors of Graphics (LEFT, HCENTER,
	 * RIGHT with TOP, VCENTER, BASELINE, BOTTOM). '\n' starts a new line.
	 */
	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		int lines = 1;
		for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
			lines++;
		}
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top = y - (lines * height >> 1);
		} else if ((anchor & Graphics.BASELINE) != 0) {
			top = y - (lines - 1) * height - baseline;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - lines * height;
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			char[] line = text.substring(start, end).toCharArray();
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				left = x - (charsWidth(line) >> 1);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				left = x - charsWidth(line);
			}
			for (int i = 0; i < line.length; i++) {
				int index = chars.indexOf(line[i]);
				if (index != -1 && widths[index] > 0) {
					g.drawRegion(glyphs, glyphX[index], 0, widths[index], height, 0, left, top, Graphics.TOP | Graphics.LEFT);
				}
				left += widthOf(line[i]);
			}
			top += height;
			start = end + 1;
		}
	}
}
