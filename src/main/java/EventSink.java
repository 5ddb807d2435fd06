import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager. Sound 0 is the menu music and 1 the game music, both looped; 2 and 3 are the
 * battle's won and lost jingles, played once. The volume is the level 0..3 of Canvas2's settings.
 */
public final class EventSink implements PlayerListener
{
	/** Set when the app was hidden outside a game; the menu music then waits for a menu choice. */
	public static boolean paused;
	/** Set when a sound has played to its end; GameScreen then restarts the menu music. */
	public static boolean soundEnded;

	private static byte[][] sounds;
	private static Player player;
	private static int current = -1;
	private static final EventSink listener = new EventSink();

	/**
	 * The sound data that ends "/l": sounds in order, each a short size and that many bytes of a
	 * MIDI or WAV file, read until the stream ends.
	 */
	public static final void readFrom(DataInputStream dis)
	{
		Vector list = new Vector();
		try {
			while (true) {
				// The size is a signed short, so one sound holds at most 32767 bytes.
				byte[] data = new byte[dis.readShort()];
				dis.readFully(data);
				list.addElement(data);
			}
		} catch (Exception e) {
		}
		// The loop ends only through an exception, normally at the stream's end; sounds read
		// before any failed read are kept.
		sounds = new byte[list.size()][];
		list.copyInto(sounds);
	}

	public static final synchronized void play(int index)
	{
		// Volume level 0 means sound off: nothing is played.
		if (Canvas2.computeFlag(3) == 0 || sounds == null || index >= sounds.length) {
			return;
		}
		// The same sound still playing is left running, so looping music does not restart on each
		// call.
		if (index == current && player != null && player.getState() == Player.STARTED) {
			return;
		}
		stop();
		try {
			byte[] data = sounds[index];
			// "RI" opens a RIFF header, taken as WAV; all other data is played as MIDI.
			String type = data.length > 3 && data[0] == 'R' && data[1] == 'I' ? "audio/x-wav" : "audio/midi";
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			player.addPlayerListener(listener);
			player.realize();
			// Sounds 0 and 1 loop without end; the others play once.
			if (index < 2) {
				player.setLoopCount(-1);
			}
			current = index;
			// Set after realize, since a player's controls are available only once realized.
			setVolume(Canvas2.computeFlag(3));
			player.start();
		} catch (Exception e) {
			// A failure leaves no player and current at -1, so the next play tries again.
			stop();
		}
	}

	public static final synchronized void stop()
	{
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
		current = -1;
	}

	public static final synchronized void setVolume(int level)
	{
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// Levels 0..3 give 0, 33, 66 and 100.
				control.setLevel(level * 100 / 3);
			}
		}
	}

	public final void playerUpdate(Player p, String event, Object data)
	{
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			soundEnded = true;
		}
	}
}
