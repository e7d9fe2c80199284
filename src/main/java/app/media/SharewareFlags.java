package app.media;

import javax.microedition.midlet.MIDlet;

/**
 * Reads the feature flags and the user code from the JAD.
 * Flag 0: online scores (Kakuro-Online-Scores), flag 1: purchase (Kakuro-Purchase).
 */
public final class SharewareFlags {
	public static MIDlet midlet;
	// Answer of check(0): online scores switched on
	public static boolean enabled;

	private static final String[] flagNames = {"Kakuro-Online-Scores", "Kakuro-Purchase"};

	public static void init(MIDlet midlet) {
		SharewareFlags.midlet = midlet;
		Connector.userCode = midlet.getAppProperty("Kakuro-User-Code");
	}

	/**
	 * Reads a flag from the JAD and switches the feature it stands for.
	 */
	public static boolean check(int flag) {
		boolean on = "true".equals(midlet.getAppProperty(flagNames[flag]));
		if (flag == 0) {
			Connector.onlineScoresEnabled = on;
		} else {
			Connector.purchaseEnabled = on;
		}
		return on;
	}
}
