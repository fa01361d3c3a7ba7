/*
 * Holds the platform AudioManager, fetched from the game activity's context whenever an instance
 * is constructed.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;

import com.obvator.thor5.GameActivity;

public final class AudioService {

	AudioManager audioManager = (AudioManager) GameActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
}
