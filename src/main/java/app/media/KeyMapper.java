/*
 * Maps a device key code onto a small number, one for each case listed and 8 for any other code.
 */
package app.media;

public class KeyMapper {

	public static char mapKey(int keyCode) {
		switch (keyCode) {
			case -1:
				return 5;
			case -2:
				return 6;
			case -3:
				return 3;
			case -4:
				return 4;
			case -5:
				return 2;
			case -6:
				return 0;
			case -7:
				return 1;
			case -8:
				return 9;
		}
		
		// Positive codes, zero and negative codes below -8 all end up here.
		return 8;
	}
}
