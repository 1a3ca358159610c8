/*
 * Plays one MIDI resource through a single static Player that also receives its own events.
 * playMusic stops any previous player before creating, realizing, prefetching and starting a new
 * one at volume 100. playerUpdate acts only for the current player: it closes it on stop or on end
 * of media unless looping, and clears the field once it reports closed.
 */
import com.lannonia.droidbridge.app.MIDLetManager;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
  implements PlayerListener
{
	public static int volume = 0;
	private static int loopMode = 0;
	public static Player     player = null;

	MusicPlayer() {

	}

	/**
	 * Records 100 in volume even when there is no player.
	 */
	public static void setFullVolume()
	{
		if (player != null) {
			((VolumeControl)player.getControl("VolumeControl")).setLevel(100);
		}
		volume = 100;
	}

	static void stopPlayer() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player = null;
			}
		}
		catch (Throwable t)
		{
		}
	}

	final void playMusic() {
		stopPlayer();
		try {
			player = Manager.createPlayer(MIDLetManager.getResourceAsStream(getClass(), "/pexeso1.mid"), "audio/midi");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			setFullVolume();
			loopMode = 999;

			try {
				player.start();
			} catch (Exception e) {
				MainMidlet.canvas.repaint(); } 
		} 
		catch (Throwable t)
		{
		}
	}

	@Override
	public final void playerUpdate(Player source, String event, Object eventData) {
		if (source == player) {
			if (event.compareTo("endOfMedia") == 0) {
				// Only loopMode -1 rewinds and restarts; playMusic sets 999, so its music is
				// closed at its end.
				if (loopMode == -1)
					try {
						player.setMediaTime(0L);
						setFullVolume();
						player.start();
					}
					catch (Exception e)
					{
					}
				else
					player.close();
			}
			else if (event.compareTo("stopped") == 0)
				player.close();
			else if (event.compareTo("closed") == 0)
				player = null;
		}
	}
}
