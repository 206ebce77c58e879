import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Simple MIDI music player.
 */
public final class MidiPlayer implements PlayerListener {
	/**
	 * The MIDI player.
	 */
	private Player player = null;
	
	/**
	 * The loop count.
	 */
	private int loopCount = 0;
	
	/**
	 * Indicates the sound output is enabled.
	 */
	private boolean enabled = true;
	
	/**
	 * Indicates the MIDI music is playing.
	 */
	private boolean playing = false;
	
	/**
	 * Enables or disables the sound output.
	 * 
	 * @param enable The enabled flag.
	 */
	public final void setEnabled(boolean enable) {
		enabled = enable;
		
		// Disabling closes the player; enabling again does not resume, a later play call is
		// needed.
		if (enabled == false) {
			stopAndRelease();
		}
	}
	
	/**
	 * Starts a new MIDI bgm.
	 */
	public final void play(int index, int loop) {
		// Ignore when sound is disabled or no bgm is given.
		if (enabled == false || index == -1) {
			return;
		}

		// Closes any current player before a new one is created.
		stop();

		// Start player.
		playing = true;
		startPlayer(index, loop);
	}
	
	/**
	 * Closes the player if it is not playing.
	 */
	public final void releaseIfIdle() {
		if (player != null && playing == false) {
			closePlayer();
		}
	}

	/**
	 * Stops the music.
	 */
	public final void stop() {
		// Stop playback.
		if (player != null && playing) {
			closePlayer();
		}
		
		playing = false;
	}
	
	/**
	 * Stops the music and closes the player.
	 */
	public final void stopAndRelease() {
		stop();
		releaseIfIdle();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Looping. If already started, just restart it.
		if (event == PlayerListener.END_OF_MEDIA && player == this.player) {
			// No loop.
			if (loopCount == 0) {
				// Only the current player reaches here; the check above ignores events from a
				// replaced one.
				closePlayer();
				return;
			}
			
			// Infinite loop.
			if (loopCount == -1) {
				// No changes.
			} else { // loop a given number of times
				loopCount--;
			}
			
			// Restart.
			try {
				// A failed restart is ignored and the music just ends.
				this.player.start();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Starts the MIDI player.
	 */
	private void startPlayer(int index, int loop) {
		// Any failure leaves the music silent; no error reaches the caller.
		try {
			// Create a player.
			player = Manager.createPlayer(new ByteArrayInputStream(Resources.readBytes(index)), "audio/midi");
			
			// Register the listener.
			player.addPlayerListener(this);
			
			// Prefetch the player.
			player.prefetch();
			
			// Set the volume.
			VolumeControl vc;
			if ((vc = (VolumeControl)player.getControl("VolumeControl")) != null) {
				// Level range is 0 to 100; devices without VolumeControl keep their default.
				vc.setLevel(80);
			}
			
			// Start the player.
			player.start();
			
			// Initialize loop count.
			loopCount = loop;
			
			// Infinite loop.
			if (loopCount == -1) {
				// Ignore.
			} else { // loop a given number of times
				// loop is the total play count: loop 3 leaves 2 here, and each end of media
				// restarts and decrements until 0; -1 plays forever.
				loopCount--;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes the MIDI player.
	 */
	private void closePlayer() {
		// If close throws, the reference is kept.
		try {
			// Close the player.
			player.close();
			
			// Drop the reference.
			player = null;
		} catch (Exception e) {
			// Ignore.
		}
	}
}
