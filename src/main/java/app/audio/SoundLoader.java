package app.audio;

import android.media.MediaPlayer;

import com.obvator.thor5.GameActivity;

import java.io.IOException;

public final class SoundLoader {

	/**
	 * Prepares a player for the raw resource with the given id (R.raw). GameActivity.getInstance()
	 * must already be set. Throws when the resource cannot be played.
	 */
	public static SoundClip load(int resId) throws IOException {

		// MediaPlayer.create returns null rather than throwing when the resource cannot be opened
		// or prepared, so the null check is the only failure signal.
		MediaPlayer player = MediaPlayer.create(GameActivity.getInstance(), resId);
		if (player == null) {
			throw new IOException("cannot play sound " + resId);
		}
		return new SoundClip(player);
	}
}
