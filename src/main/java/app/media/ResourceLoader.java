package app.media;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	private static ResourceLoader instance;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}

		return instance;
	}

	/**
	 * Creates an Image from a file in the x folder
	 */
	public static Image loadImage(String filename) {

		Image image = null;

		try {
			// Returns null if the image cannot be read; the stack trace is printed.
			image = Image.createImage("/x/" + filename);
		} catch (IOException err) {
			err.printStackTrace();
		}

		return image;
	}

	/**
	 * Reads the bytes of a file in the x folder, trying the relative and the absolute path
	 */
	public final byte[] loadBytes(String filename) {

		byte[] allBytes = null;

		String[] paths = new String[2];
		// The relative path is tried first and the first non-null result wins. The method returns
		// null if both paths fail.
		paths[0] = "x/" + filename;
		paths[1] = "/x/" + filename;

		for (int i = 0; i < paths.length; i++) {
			if ((allBytes = readResource(paths[i])) != null) {
				break;
			}
		}

		return allBytes;
	}

	/**
	 * Any exception, including a missing resource, yields null.
	 */
	private byte[] readResource(String path) {

		byte[] result = null;

		DataInputStream ds = null;
		ByteArrayOutputStream baos = null;

		try {
			ds = new DataInputStream(getClass().getResourceAsStream(path));
			baos = new ByteArrayOutputStream();

			byte[] b = new byte[100];
			int i;
			while ((i = ds.read(b)) != -1) {
				baos.write(b, 0, i);
			}
			ds.close();

			result = baos.toByteArray();

		} catch (Exception e) {
			// Missing resource: return null
		}

		return result;
	}
}
