/*
 * Keeps one static SoundPool for the process, made by the first setup call. Later calls reuse it,
 * and the Context is never used.
 */
package se.valranor.jni;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Holds the SoundPool that the app's short sounds share.
 */
public class SoundPoolResource {
	private static SoundPool soundPool;

	/** Creates the shared SoundPool once. */
	public static void setup(Context context) {
		if (soundPool == null)
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	}
}
