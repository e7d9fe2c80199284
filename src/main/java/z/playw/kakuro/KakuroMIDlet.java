/*
 * Serves as the application's MIDlet entry point. The constructor reads the version and shareware
 * flags, gets the display and starts a worker thread. That thread's run() creates the game canvas,
 * runs its loop and then exits the MIDlet. The lifecycle callbacks pass pause and resume to the
 * canvas, and on destroy they stop sounds and save level stats. Static helpers keep one record per
 * record store.
 */
package z.playw.kakuro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.media.SharewareFlags;
import app.media.SoundManager;
import app.media.KakuroCanvas;

public class KakuroMIDlet extends MIDlet implements Runnable
{
	public static String appVersion;
	public Display display;
	public static KakuroCanvas gameScreen;
	public Thread thread;
	public boolean autoStart = true;
	// False once the game has handed itself over (purchase request)
	public boolean active = true;

	public static StringBuffer aliasBuffer = new StringBuffer("");

	// main class 
	public KakuroMIDlet()
	{
		super();
		appVersion = this.getAppProperty("MIDlet-Version");

		SharewareFlags.init(this);
		SharewareFlags.enabled = SharewareFlags.check(0);
		SharewareFlags.check(1);

		initDisplay();
		thread = new Thread(this);
		// The game loop runs on this thread, not in startApp, so the constructor returns at once.
		thread.start();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{

		if (KakuroCanvas.musicOn)
		{
			SoundManager.getInstance().stopAll();
		}

		// State 3: a game is in progress
		if (gameScreen != null && gameScreen.state == 3)
		{
			gameScreen.saveLevelStats();
		}

	}

	public final void exit()
	{
		try
		{
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex)
		{
			ex.printStackTrace();
		}
	}

	public void pauseApp()
	{
		if (gameScreen != null)
		{
			gameScreen.hideNotify();
		}

	}

	public void startApp()
	{

		// The canvas is still null until the worker thread creates it, and showGame then makes it
		// current itself.
		if (gameScreen != null)
		{
			display.setCurrent(gameScreen);
			gameScreen.showNotify();
		}

	}

	private void initDisplay()
	{
		display = Display.getDisplay(this);
	}

	private void showGame()
	{
		// The canvas is built once, and a later call only reruns the loop.
		if (gameScreen == null)
		{
			gameScreen = new KakuroCanvas(this);
			display.setCurrent(gameScreen);
		}

		// When gameLoop returns, run() goes on to exit the MIDlet.
		gameScreen.gameLoop();

	}

	public static void saveAlias()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			// writeUTF adds a length prefix, so readers must use readUTF.
			out.writeUTF(aliasBuffer.toString());

			writeRecord("Alias", os);

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void writeRecord(String storeName, ByteArrayOutputStream os)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Deleting every old record first keeps exactly one record, which is why readRecord
			// reads only the first one.
			while (re.hasNextElement())
			{
				int id = re.nextRecordId();
				rs.deleteRecord(id);
			}
			byte[] byteRecord = os.toByteArray();
			rs.addRecord(byteRecord, 0, byteRecord.length);
			rs.closeRecordStore();
			os.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static DataInputStream readRecord(String storeName)
	{
		try
		{

			// With createIfNecessary set to false, a store that was never written throws, and the
			// method returns null, so callers must check.
			RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			byte[] recData = recordEnum.nextRecord();

			ByteArrayInputStream bais = new ByteArrayInputStream(recData);
			DataInputStream is = new DataInputStream(bais);
			recordStore.closeRecordStore();
			return is;
		} catch (Exception ex)
		{
			// Missing or unreadable store: return null
		}
		return null;
	}

	public void run()
	{
		if (autoStart)
		{
			showGame();
		}
		exit();
	}
}
