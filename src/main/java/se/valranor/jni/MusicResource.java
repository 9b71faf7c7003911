/*
 * Streams an asset through one MediaPlayer, which the constructor prepares synchronously, and uses
 * stopped to note when the player must be prepared again before the next start.
 */
package se.valranor.jni;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * A compressed asset, such as an mp3, streamed by a MediaPlayer.
 */
public class MusicResource extends SoundResource {
	private final MediaPlayer player = new MediaPlayer();
	private boolean stopped;

	public MusicResource(AssetManager assets, String path) throws IOException {
		AssetFileDescriptor afd = assets.openFd(path);
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// Closed in finally once setDataSource returns, so the descriptor never stays open,
			// even when setDataSource throws.
			afd.close();
		}
		player.prepare();
	}

	/** A MediaPlayer can't be shared, so AudioSystem opens the file again. */
	@Override
	public SoundResource cloneSound() {
		return null;
	}

	@Override
	public void play() {
		try {
			// A stopped MediaPlayer can't start until it is prepared again, while after pause,
			// start resumes with no prepare. If prepare throws, stopped stays true, so the next
			// play tries again.
			if (stopped)
				player.prepare();
			stopped = false;
			player.start();
		} catch (IOException e) {
			Log.e("nena/audio", "Unable to restart music: " + e);
		}
	}

	@Override
	public void stop() {
		player.stop();
		stopped = true;
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void setPropertyi(int property, int value) {
		if (property == PROPERTY_LOOPING)
			player.setLooping(value != 0);
	}

	@Override
	public void setPropertyf(int property, float value) {
		if (property == PROPERTY_VOLUME)
			player.setVolume(value, value);
	}
}
