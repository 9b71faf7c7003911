/*
 * Parses a WAV asset in memory, copies its PCM samples into a static AudioTrack and keeps the
 * bytes, so a clone can make a new track over the same array. Every track, first or cloned, is
 * made through Factory.track and listed there. Factory.clear can then release them all, and a
 * resource can't be played after that.
 */
package se.valranor.jni;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A PCM WAV asset held in memory and played through a static AudioTrack.
 */
public class AudioTrackResource extends SoundResource {
	/**
	 * Loads WAV assets into tracks and keeps every track it made, clones included, so that clear
	 * releases them all.
	 */
	public static class Factory {
		private final AssetManager assets;
		/**
		 * Every track made by create or cloneSound, in the order made; only clear empties it.
		 */
		private final List<AudioTrackResource> tracks = new ArrayList<AudioTrackResource>();

		public Factory(AssetManager assets) {
			this.assets = assets;
		}

		/** Throws for an asset that is not a PCM WAV file of 8 or 16 bits. */
		public AudioTrackResource create(String path) throws IOException {
			ByteBuffer wav = ByteBuffer.wrap(readAll(path)).order(ByteOrder.LITTLE_ENDIAN);
			// A RIFF header holds its tag at byte 0 and WAVE at byte 8, so fewer than 12 bytes
			// can't be a WAV file; chunks start at byte 12.
			if (wav.remaining() < 12 || wav.getInt() != 0x46464952 /* RIFF */
					|| wav.getInt(8) != 0x45564157 /* WAVE */)
				throw new IOException(path + " is not a WAV file");
			wav.position(12);
			int channels = 0, sampleRate = 0, bits = 0;
			while (wav.remaining() >= 8) {
				int id = wav.getInt();
				int size = wav.getInt();
				// A size above Integer.MAX_VALUE reads as negative here, and any size past the end
				// would make the copy or skip below run off the data.
				if (size < 0 || size > wav.remaining())
					throw new IOException(path + " has a broken chunk");
				if (id == 0x20746d66 /* fmt */) {
					// Absolute gets leave the position at the chunk body, so the skip below still
					// passes the whole chunk. The format tag is at +0 (1 is PCM), channels at +2,
					// sample rate at +4 and bits per sample at +14.
					if (wav.getShort(wav.position()) != 1)
						throw new IOException(path + " is not PCM");
					channels = wav.getShort(wav.position() + 2);
					sampleRate = wav.getInt(wav.position() + 4);
					bits = wav.getShort(wav.position() + 14);
				} else if (id == 0x61746164 /* data */) {
					// A data chunk that comes before any fmt chunk still has channels and bits at
					// 0, so it fails here.
					if ((channels != 1 && channels != 2) || (bits != 8 && bits != 16))
						throw new IOException(path + " has an unsupported format");
					byte[] samples = new byte[size];
					wav.get(samples);
					return track(path, channels, sampleRate, bits, samples);
				}
				// Chunks are padded to an even length, so a 17-byte chunk is followed by one pad
				// byte and the position moves 18.
				wav.position(wav.position() + size + (size & 1));
			}
			throw new IOException(path + " has no samples");
		}

		public void clear() {
			for (AudioTrackResource track : tracks)
				track.track.release();
			tracks.clear();
		}

		private AudioTrackResource track(String path, int channels, int sampleRate, int bits, byte[] samples) {
			AudioTrackResource resource = new AudioTrackResource(this, path, channels, sampleRate, bits, samples);
			tracks.add(resource);
			return resource;
		}

		private byte[] readAll(String path) throws IOException {
			InputStream in = assets.open(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		}
	}

	private final Factory factory;
	private final String path;
	private final int channels, sampleRate, bits;
	private final byte[] samples;
	private final AudioTrack track;
	private int plays;

	private AudioTrackResource(Factory factory, String path, int channels, int sampleRate, int bits, byte[] samples) {
		this.factory = factory;
		this.path = path;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bits = bits;
		this.samples = samples;
		// The buffer is exactly the sample bytes, so the single write below fills the static
		// track.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
				bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
				samples.length, AudioTrack.MODE_STATIC);
		track.write(samples, 0, samples.length);
	}

	@Override
	public SoundResource cloneSound() {
		// The new track shares this samples array and is registered with the factory like the
		// first one.
		return factory.track(path, channels, sampleRate, bits, samples);
	}

	/** Starts from the beginning. */
	@Override
	public void play() {
		track.stop();
		// After stop, reloadStaticData moves a static track's playhead back to frame 0, so play
		// restarts the sound instead of resuming it.
		track.reloadStaticData();
		track.play();
		plays++;
	}

	@Override
	public void stop() {
		track.stop();
	}

	@Override
	public void pause() {
		track.pause();
	}

	@Override
	public void setPropertyi(int property, int value) {
		// The loop end is counted in frames, which is bytes over channels times bytes per sample:
		// 4000 bytes of 16-bit stereo give 1000 frames. A loop count of -1 repeats without end,
		// and 0 plays once.
		if (property == PROPERTY_LOOPING)
			track.setLoopPoints(0, samples.length / (channels * bits / 8), value != 0 ? -1 : 0);
	}

	@Override
	public void setPropertyf(int property, float value) {
		if (property == PROPERTY_VOLUME)
			track.setVolume(value);
	}

	public void printStats() {
		Log.i("nena/audio", path + ": " + channels + " channels, " + sampleRate + " Hz, " + bits
				+ " bits, played " + plays + " times");
	}
}
