package app.media;

import java.util.Random;

/**
 * A Png Patcher. It replaces colors of the palette of png data in memory.
*/

public final class PngPatcher {
	private static Random random = new Random();

	public static final int randomInt(int min, int max) {
		// Returns a value in the inclusive range min..max; for example, min 2 and max 5 gives one
		// of 2, 3, 4 or 5.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	* Patches a png's palette (looks for PLTE chunk and updates it).
	* @param original the original data of the png
	* @param replacement_table a map to replace the colors with, root is the index and the colors are: red, green, blue
	* @return whether the palette has been found and patched.
	*/
	public static boolean patchPalette(final byte[] original, final short[][] replacement_table) {
		//find the PLTE chunk in the file
		int len = 0;
		// Starts at 8 to skip the PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC.
		for (int i = 8; i < original.length; /*we manually increase it*/ ) {
			//calculate package size
			len = (original[i] << 24) + ((original[i + 1] & 0xFF) << 16) + ((original[i + 2] & 0xFF) << 8) + (original[i + 3] & 0xFF);

			//check if this is the PLTE chunk (PLTE=80+76+84+69, or binary 0x504C5445)
			if (original[i + 4] == 0x50 && original[i + 5] == 0x4C && original[i + 6] == 0x54 && original[i + 7] == 0x45) {
				// i now points at the first palette entry. Entries are 3 bytes (R, G, B), so index
				// 5 starts at i + 15.
				i = i + 8;

				//read the colors one by one
				for (int x = 0; x < replacement_table.length; x++) {
					//copy RGB of the color
					int color = i + replacement_table[x][0] * 3;
					original[color] = (byte) (replacement_table[x][1] & 0xFF);
					original[color + 1] = (byte) (replacement_table[x][2] & 0xFF);
					original[color + 2] = (byte) (replacement_table[x][3] & 0xFF);
				}
				//calculate and update new crc32
				long crc = computeCrc32(original, i - 4, len + 4);
				// The CRC covers the type and the data (from i - 4, len + 4 bytes). It is stored
				// big-endian right after the data.
				int crc_idx = i + len;
				original[crc_idx] = (byte) ((crc & 0xFF000000L) >> 24);
				original[crc_idx + 1] = (byte) ((crc & 0x00FF0000) >> 16);
				original[crc_idx + 2] = (byte) ((crc & 0x0000FF00) >> 8);
				original[crc_idx + 3] = (byte) (crc & 0x000000FFL);
				return true;
			} else {
				//skip package, + 4 for the CRC32
				i = i + len + 8 + 4;
			}
		}
		return false;
	}

	/**
	 * Built lazily on the first CRC computation.
	 */
	private static int[] crcTable;

	/**
	 * Computes the CRC32 of an array using a fast, lookup table
	 */
	private static long computeCrc32(final byte[] bytes, int offset, int len) {
		//generate lookup table (once)
		if (crcTable == null) {
			crcTable = new int[256];
			int crc;
			for (int n = 0; n < 256; n++) {
				crc = n;
				for (int k = 8; --k >= 0;) {
					if ((crc & 1) != 0) {
						// 0xedb88320 is the reflected CRC-32 polynomial used by PNG.
						crc = 0xedb88320 ^ (crc >>> 1);
					} else {
						crc = crc >>> 1;
					}
				}
				crcTable[n] = crc;
			}
		}
		//calculate
		int crc = -1;
		// The register starts at all ones and is inverted at the end, as CRC-32 requires.
		while (--len >= 0) {
			crc = crcTable[(crc ^ bytes[offset++]) & 0xFF] ^ (crc >>> 8);
		}
		crc ^= -1;
		// Masks to the unsigned 32-bit value held in a long.
		return crc & 0xFFFFFFFFl;
	}
}
