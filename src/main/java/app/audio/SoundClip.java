/*
 * Wraps one MediaPlayer so a sound can be started, paused, set to loop and released, with each
 * call passing straight to that player.
 */
package app.audio;

import android.media.MediaPlayer;

public final class SoundClip {

	private MediaPlayer player;
	private AudioService audioService;

	public SoundClip(MediaPlayer paramMediaPlayer) {
		
		this.player = paramMediaPlayer;
		this.audioService = new AudioService();
	}

	public final void release() {
		
		player.release();
	}

	public final void setLooping(int count) {
		
		// Only -1 turns looping on; any other count leaves the player's looping setting unchanged.
		if (count == -1) {
			player.setLooping(true);
		}
	}

	public final void play() {
		
		player.start();
	}

	public final void pause() {
		
		try {
			if (player.isPlaying()) {
				player.pause();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
