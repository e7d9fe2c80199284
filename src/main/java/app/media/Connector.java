package app.media;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import z.playw.kakuro.KakuroMIDlet;

/**
 * High score client. Posts one request to the scores URL of the JAD: the
 * request type (0 score, 1 rankings, 2 register, 3 alias check), the user
 * code, then the bytes written into output. The answer starts with a status
 * byte; the rest of it is left in input.
 */
public final class Connector implements Runnable {
	public static boolean onlineScoresEnabled;
	public static boolean purchaseEnabled;
	public static String userCode;
	// The game as the purchase request names it
	public static int gameId = 67;
	public static int gameVersion = 1;
	public static long clientId;
	public static String clientName = "";
	// Time of the last solved level, in milliseconds
	public static int lastTime;

	private static final String[] urlNames = {"Kakuro-Scores-URL", "Kakuro-Purchase-URL"};

	// A network failure leaves -1, which no answer uses
	public int status = -1;
	public InputStream input;
	public ByteArrayOutputStream output;
	public HttpConnection connection;
	private final int type;

	public Connector(int type, ByteArrayOutputStream output) {
		this.type = type;
		this.output = output;
	}

	/**
	 * 0: the scores URL, 1: the purchase URL.
	 */
	public static String getUrl(int which) {
		return SharewareFlags.midlet.getAppProperty(urlNames[which]);
	}

	public static void loadInfo() {
		clientId = Long.parseLong(userCode.substring(3), 16);
		clientName = "";
		DataInputStream alias = KakuroMIDlet.readRecord("Alias");
		if (alias != null) {
			try {
				clientName = alias.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void recordTime(int time) {
		lastTime = time;
	}

	/**
	 * Reads a string sent as a length byte and that many bytes.
	 */
	public static String readString(InputStream in) throws IOException {
		byte[] bytes = new byte[in.read()];
		new DataInputStream(in).readFully(bytes);
		return new String(bytes);
	}

	public void run() {
		try {
			connection = (HttpConnection) javax.microedition.io.Connector.open(getUrl(0));
			connection.setRequestMethod(HttpConnection.POST);
			DataOutputStream out = connection.openDataOutputStream();
			out.writeByte(type);
			out.writeUTF(userCode);
			out.write(output.toByteArray());
			out.close();
			input = connection.openInputStream();
			status = input.read();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
