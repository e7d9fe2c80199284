package app.media;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, and animations made of them.
 *
 * The .ajo format (big-endian, as DataInputStream reads it):
 * short number of frames, then for each: short x, y, width, height in the image;
 * byte number of animations, then for each: byte number of steps, and for
 * each step: byte frame, short duration in milliseconds;
 * then the PNG image.
 */
public final class SpriteSheet {
	private int[][] frames;
	private int[][] animationFrames;
	private int[][] animationTimes;
	private Image image;

	public SpriteSheet(byte[] data) {
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			frames = new int[input.readShort()][4];
			for (int i = 0; i < frames.length; i++) {
				for (int j = 0; j < 4; j++) {
					frames[i][j] = input.readShort();
				}
			}
			int animations = input.readByte();
			animationFrames = new int[animations][];
			animationTimes = new int[animations][];
			for (int i = 0; i < animations; i++) {
				int steps = input.readByte();
				animationFrames[i] = new int[steps];
				animationTimes[i] = new int[steps];
				for (int j = 0; j < steps; j++) {
					animationFrames[i][j] = input.readByte();
					animationTimes[i][j] = input.readShort();
				}
			}
			int header = data.length - input.available();
			image = Image.createImage(data, header, data.length - header);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final int frameWidth(int frame) {
		return frames[frame][2];
	}

	public final int frameHeight(int frame) {
		return frames[frame][3];
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		drawFrame(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a frame; transform is one of the Sprite.TRANS_ values that
	 * Graphics.drawRegion takes.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, byte transform, int anchor) {
		int[] f = frames[frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x, y, anchor);
	}

	/**
	 * Draws the step of an animation that is shown at the time given; when it
	 * does not loop, the last step stays once the animation has run.
	 */
	public final void drawAnimation(Graphics g, int animation, long timeMillis, int x, int y, boolean loop) {
		int[] times = animationTimes[animation];
		long total = 0;
		for (int i = 0; i < times.length; i++) {
			total += times[i];
		}
		long time = loop ? timeMillis % total : Math.min(timeMillis, total - 1);
		int step = 0;
		while (time >= times[step]) {
			time -= times[step];
			step++;
		}
		drawFrame(g, animationFrames[animation][step], x, y, (byte) 0);
	}
}
