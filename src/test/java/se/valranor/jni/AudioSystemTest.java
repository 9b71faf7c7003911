/*
 * Starts the game activity, takes the AudioSystem of the Engine it created, and checks the
 * loading, playback, properties, cloning and release of WAV, mp3 and other assets.
 * RecordingAudioTrack replaces AudioTrack's native byte write and its loop and volume calls. The
 * replacements record each track, its sample bytes and each call as text.
 */
package se.valranor.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.valranor.pinball.PinballCastle;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioSystemTest.RecordingAudioTrack.class)
public class AudioSystemTest {
	/** Keeps each track's samples and the loop and volume calls that reach it. */
	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static lists, so they collect across every shadow instance; in the call strings a
		 * track's number is its first position in tracks.
		 */
		static final List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		static final List<byte[]> samples = new ArrayList<byte[]>();
		static final List<String> calls = new ArrayList<String>();
		@RealObject
		AudioTrack track;

		@Override
		@Implementation
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
			tracks.add(track);
			samples.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}

		@Implementation
		protected int setLoopPoints(int start, int end, int loops) {
			calls.add(tracks.indexOf(track) + " loop " + start + " " + end + " " + loops);
			return AudioTrack.SUCCESS;
		}

		@Implementation
		protected int setVolume(float gain) {
			calls.add(tracks.indexOf(track) + " volume " + gain);
			return AudioTrack.SUCCESS;
		}
	}

	private final AudioSystem audio;

	public AudioSystemTest() {
		Robolectric.setupActivity(PinballCastle.class);
		audio = Engine.current.audioSystem;
		// Cleared after setupActivity, so index 0 is the first track the test itself loads, not
		// anything loaded while the activity started.
		RecordingAudioTrack.tracks.clear();
		RecordingAudioTrack.samples.clear();
		RecordingAudioTrack.calls.clear();
	}

	@Test
	public void aWavPlaysPausesStopsTakesPropertiesAndLoadsAgainAsAClone() throws Exception {
		int id = audio.load("beep.wav");
		AudioTrack track = RecordingAudioTrack.tracks.get(0);
		byte[] wav = Files.readAllBytes(Paths.get("src/test/assets/beep.wav"));
		// The samples equal everything after the file's 44-byte header, so the parser found the
		// data chunk and copied all of it.
		assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), RecordingAudioTrack.samples.get(0));

		audio.play(id);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		audio.pause(id);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		audio.stop(id);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		audio.setPropertyi(id, SoundResource.PROPERTY_LOOPING, 1);
		audio.setPropertyf(id, SoundResource.PROPERTY_VOLUME, 0.5f);
		audio.setPropertyi(id, 7, 1);
		// The loop end of 100 frames comes from 200 sample bytes at one channel of 16 bits, which
		// is 2 bytes per frame. Property 7 is ignored and records no call.
		assertEquals(Arrays.asList("0 loop 0 100 -1", "0 volume 0.5"), RecordingAudioTrack.calls);

		int again = audio.load("beep.wav");
		// Loading a path a second time gives the next id and a clone with its own AudioTrack over
		// equal samples. Playing the clone leaves the first track stopped.
		assertEquals(id + 1, again);
		audio.play(again);
		AudioTrack clone = RecordingAudioTrack.tracks.get(1);
		assertNotSame(track, clone);
		assertArrayEquals(RecordingAudioTrack.samples.get(0), RecordingAudioTrack.samples.get(1));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, clone.getPlayState());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void aWavThatIsNotOneLoadsAsNullAndItsIdDoesNothing() {
		int id = audio.load("broken.wav");
		// A failed load gives id 0 and a null object, and calls on that id reach no track.
		assertEquals(0, id);
		assertNull(audio.loadObject("broken.wav"));
		audio.play(id);
		audio.setPropertyf(id, SoundResource.PROPERTY_VOLUME, 1f);
		assertTrue(RecordingAudioTrack.tracks.isEmpty());
	}

	@Test
	public void anMp3PlaysThroughAMediaPlayerAndLoadsAgainFromTheFile() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Gives every data source media info, 1000 ms long with no preparation delay, so
		// setDataSource and prepare succeed under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		int id = audio.load("pinballdata.mp3");
		ShadowMediaPlayer player = shadowOf(players.get(0));
		audio.play(id);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		audio.pause(id);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		audio.stop(id);
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
		// Playing after stop prepares the player again and reaches STARTED.
		audio.play(id);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		audio.setPropertyi(id, SoundResource.PROPERTY_LOOPING, 1);
		assertTrue(players.get(0).isLooping());

		// An mp3 is not cloned: loading it again opens a second MediaPlayer.
		assertEquals(id + 1, audio.load("pinballdata.mp3"));
		assertEquals(2, players.size());
	}

	@Test
	public void otherSuffixesLoadNothingReleaseForgetsAndStatsLogEachTrack() {
		assertNull(audio.loadObject("notes.txt"));
		int beep = audio.load("beep.wav");
		audio.play(beep);
		audio.printStats();
		// printStats logs one line per track under tag nena/audio, in the format that
		// AudioTrackResource.printStats builds, and the one play counted is the play call above.
		assertTrue(ShadowLog.getLogsForTag("nena/audio").stream()
				.anyMatch(log -> log.msg.equals("beep.wav: 1 channels, 8000 Hz, 16 bits, played 1 times")));
		int notes = audio.load("notes.txt");
		// An unsupported suffix still takes the next id, and stopping that id leaves the beep
		// track playing.
		assertEquals(beep + 1, notes);
		audio.stop(notes);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, RecordingAudioTrack.tracks.get(0).getPlayState());
		audio.releaseResources();
		// After releaseResources, the beep's AudioTrack reports STATE_UNINITIALIZED.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, RecordingAudioTrack.tracks.get(0).getState());
	}
}
