/*
 * Drives the game activity through its lifecycle, GL view, input, sensors, broadcasts and dialogs,
 * and checks the text log the Engine keeps in received. ShadowGLSurfaceView lets the test create
 * the context, change size, draw frames and run queued events on the test thread. since() cuts the
 * log down to what a single step added.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import se.valranor.pinball.PinballCastle;
import se.valranor.pinball.PinballGameConfig;
import standin.Engine;
import standin.ShadowGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PinballJobsTest {
	/**
	 * Built but not started, so a test can add sensors before launch and step through pause,
	 * resume, stop and destroy itself.
	 */
	private final ActivityController<PinballCastle> controller = Robolectric.buildActivity(PinballCastle.class);

	private PinballCastle launch() {
		return controller.setup().get();
	}

	private static ShadowGLSurfaceView gl(PinballCastle activity) {
		return Shadow.extract(activity.pinball.pinballView);
	}

	/** What the engine received since the given count of entries. */
	private static List<String> since(int count) {
		// Returns a live subList view, so read it before the engine receives anything more; a
		// later add to received invalidates the view.
		return Engine.current.received.subList(count, Engine.current.received.size());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int[] chars(String text) {
		// Messages carry int arrays, so text is sent as one char code per element.
		int[] data = new int[text.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = text.charAt(i);
		return data;
	}

	private static void touch(View view, int action, float x, float y) {
		// One pointer at (x, y) with event time 0, which is the 0 seen in the touch entries.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void twoFingers(View view, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			// Pointer ids 0 and 1 share y = 50, so the spread between them is just x1 - x0.
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 50;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void engineReadySendsNetworkStateObservesAndSendsToplistAndSettings() {
		PinballCastle activity = launch();
		int start = Engine.current.received.size();
		gl(activity).createContext("Mali-400 MP");
		// Context creation runs initializeGL, then sends the leader state and starts observing the
		// menu state and the local toplist. Next it sends the local list, which is three zeros
		// with nothing stored, and then the three settings, here Mali-400 MP's 3, 1, 1.
		assertEquals(Arrays.asList("initializeGL", "message ui:leader [1]", "observe ui:menu-state",
				"observe toplist-local", "message toplist-local [0, 0, 0]", "message cfg:set [0, 3]",
				"message cfg:set [1, 1]", "message cfg:set [2, 1]"), since(start));
	}

	@Test
	public void rendererPicksTheDefaultsAndAStoredValueWins() {
		Context context = launch();
		// Each row holds a renderer name followed by the expected values of settings 0, 1 and 2.
		// Mali-400 MP4 gets its own defaults, not those of Mali-400 MP.
		String[][] cases = { { "Adreno 200", "1", "0", "0" }, { "PowerVR SGX 540", "2", "1", "1" },
				{ "Mali-400 MP", "3", "1", "1" }, { "Mali-400 MP4", "2", "1", "0" } };
		for (String[] c : cases) {
			// A fresh Settings for each case, so nothing carries over between renderers; the
			// renderer name is the failure message.
			Settings settings = new Settings(context);
			settings.setRenderer(c[0]);
			int start = Engine.current.received.size();
			settings.applySettings(Engine.current.lib);
			assertEquals(c[0], Arrays.asList("message cfg:set [0, " + c[1] + "]", "message cfg:set [1, " + c[2] + "]",
					"message cfg:set [2, " + c[3] + "]"), since(start));
		}
		// A stored PROP_PREM_BALL of 1 overrides Adreno 200's default of 0 for setting 2.
		context.getSharedPreferences(Pinball.PREFS_NAME, 0).edit().putInt("PROP_PREM_BALL", 1).commit();
		Settings settings = new Settings(context);
		settings.setRenderer("Adreno 200");
		int start = Engine.current.received.size();
		settings.applySettings(Engine.current.lib);
		assertEquals("message cfg:set [2, 1]", since(start).get(2));
	}

	@Test
	public void framesResizeSimulateAndRenderAndAThrowIsLogged() {
		PinballCastle activity = launch();
		ShadowGLSurfaceView gl = gl(activity);
		gl.createContext("GPU");
		int start = Engine.current.received.size();
		gl.changeSize(480, 800);
		// Advancing the main looper clock by 16 ms between the resize and the frame gives simulate
		// a dt of 0.016 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		gl.drawFrame();
		List<String> got = since(start);
		assertEquals("resize 480 800", got.get(0));
		assertEquals(0.016f, Float.parseFloat(got.get(1).substring("simulate ".length())), 1e-6f);
		assertEquals("render", got.get(2));

		// The next frame throws this, and its message must turn up in the log under tag nena,
		// while drawFrame returns normally.
		Engine.current.failNextFrame = new IllegalStateException("engine fault");
		gl.drawFrame();
		assertTrue(ShadowLog.getLogsForTag("nena").get(0).msg.contains("engine fault"));
	}

	@Test
	public void touchesPinchAndKeysReachTheEngine() {
		PinballCastle activity = launch();
		View view = activity.pinball.pinballView;
		int start = Engine.current.received.size();
		touch(view, MotionEvent.ACTION_DOWN, 10, 20);
		touch(view, MotionEvent.ACTION_MOVE, 15, 25);
		touch(view, MotionEvent.ACTION_UP, 15, 25);
		// Touches are queued for the GL thread and reach the engine only when the queue runs.
		gl(activity).runQueuedEvents();
		int h = activity.pinball.pinballView.getHeight();
		assertTrue(h > 0);
		// The y the engine receives is the height minus the touch y, so a touch at 20 arrives as h
		// - 20.
		assertEquals(Arrays.asList("touch 0 0 10.0 " + (h - 20f), "touch 2 0 15.0 " + (h - 25f),
				"touch 1 0 15.0 " + (h - 25f)), since(start));

		start = Engine.current.received.size();
		twoFingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
		twoFingers(view, MotionEvent.ACTION_MOVE, 100, 250);
		twoFingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 250);
		// Zoom sends 1 at the start, 2 on a move and 3 at the end, with a factor that starts at
		// 4096 and scales with the spread. The spread grows from 100 to 150, and 4096 × 150 / 100
		// = 6144; the end repeats the last factor.
		assertEquals(Arrays.asList("[1, 4096]", "[2, 6144]", "[3, 6144]"), Engine.current.messages("input:zoom"));

		start = Engine.current.received.size();
		activity.pinball.pinballView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		activity.pinball.pinballView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// Keys reach the engine directly, with no queue run; 21 is KEYCODE_DPAD_LEFT.
		assertEquals(Arrays.asList("keyDown 21", "keyUp 21"), since(start));
	}

	@Test
	public void tiltReachesTheEngineWhileTheGameRuns() {
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before launch, so it already exists when the activity starts.
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1, 2, 9 }).build());
		assertTrue(Engine.current.received.contains("orientation 1.0 2.0 9.0"));

		controller.pause();
		int start = Engine.current.received.size();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 3, 2, 1 }).build());
		// After pause, sensor events no longer reach the engine.
		assertEquals(Arrays.asList(), since(start));
	}

	@Test
	public void settingsDialogStoresAndSendsRestoresDefaultsAndCloses() {
		PinballCastle activity = launch();
		gl(activity).createContext("Adreno 200");
		Engine.current.showSettings();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		CheckBox reflections = dialog.findViewById(R.id.settings_reflections);
		SeekBar light = dialog.findViewById(R.id.settings_light_bar);
		// Adreno 200's defaults are light 1 and reflections off.
		assertFalse(reflections.isChecked());
		assertEquals(1, light.getProgress());

		int start = Engine.current.received.size();
		reflections.performClick();
		light.setProgress(3);
		// Each change is sent at once, before OK: reflections as setting 1 and the light bar as
		// setting 0.
		assertEquals(Arrays.asList("message cfg:set [1, 1]", "message cfg:set [0, 3]"), since(start));
		dialog.findViewById(R.id.settings_ok).performClick();
		assertFalse(dialog.isShowing());

		Engine.current.showSettings();
		idle();
		dialog = ShadowDialog.getLatestDialog();
		reflections = dialog.findViewById(R.id.settings_reflections);
		light = dialog.findViewById(R.id.settings_light_bar);
		// Reopening the dialog shows the stored choices.
		assertTrue(reflections.isChecked());
		assertEquals(3, light.getProgress());

		start = Engine.current.received.size();
		dialog.findViewById(R.id.settings_defaults).performClick();
		// Defaults first sends all three renderer defaults, then resets the controls and stores
		// the values, which puts PROP_REFLECTIONS back to 0.
		assertEquals(Arrays.asList("message cfg:set [0, 1]", "message cfg:set [1, 0]", "message cfg:set [2, 0]"),
				since(start).subList(0, 3));
		assertFalse(reflections.isChecked());
		assertEquals(1, light.getProgress());
		assertEquals(0, activity.getSharedPreferences(Pinball.PREFS_NAME, 0).getInt("PROP_REFLECTIONS", -1));
	}

	@Test
	public void localToplistIsStoredOnPauseAndSentAtTheNextEngineReady() {
		PinballCastle activity = launch();
		gl(activity).createContext("GPU");
		Engine.current.send("toplist-local", new int[] { -1, 0, 5, 1 });
		controller.pause();
		// Each pair of ints becomes one long, low 32 bits first and high 32 bits second. So -1, 0
		// gives 4294967295, and 5, 1 gives 5 + 2^32 = 4294967301.
		assertEquals("4294967295 4294967301",
				activity.getSharedPreferences(Pinball.PREFS_NAME, 0).getString("toplist-local", null));

		PinballCastle next = Robolectric.setupActivity(PinballCastle.class);
		gl(next).createContext("GPU");
		// The next context creation sends the stored list, padded to three values with 0.
		assertEquals(Arrays.asList("[4294967295, 4294967301, 0]"), Engine.current.messages("toplist-local"));
	}

	@Test
	public void playingKeepsTheScreenOnAndBackPausesWhileTitleBackLeaves() {
		PinballCastle activity = launch();
		gl(activity).createContext("GPU");
		Engine.current.send("ui:menu-state", chars("playing"));
		idle();
		// The menu state travels as char codes. While playing, the screen stays on, and Back sends
		// game:pause and ui:back with empty payloads instead of leaving.
		assertTrue(activity.pinball.pinballView.getKeepScreenOn());
		activity.onBackPressed();
		assertEquals(Arrays.asList("[]"), Engine.current.messages("game:pause"));
		assertEquals(Arrays.asList("[]"), Engine.current.messages("ui:back"));
		assertFalse(activity.isFinishing());

		Engine.current.send("ui:menu-state", chars("title"));
		idle();
		assertFalse(activity.pinball.pinballView.getKeepScreenOn());
		// On the title screen, Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectivityBroadcastsSendTheLeaderState() {
		PinballCastle activity = launch();
		int start = Engine.current.received.size();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		// A plain connectivity broadcast sends leader state 2, and one with EXTRA_NO_CONNECTIVITY
		// sends 1.
		assertEquals(Arrays.asList("message ui:leader [2]", "message ui:leader [1]"), since(start));
	}

	@Test
	public void afterScreenOffTheGameResumesOnlyWhenTheUserIsPresent() {
		PinballCastle activity = launch();
		controller.pause();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		int start = Engine.current.received.size();
		controller.resume();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		// After screen off, neither resume nor screen on resumes the game; only user present does.
		assertEquals(Arrays.asList(), since(start));
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(Arrays.asList("resume"), since(start));

		controller.pause().stop();
		start = Engine.current.received.size();
		for (String action : new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT })
			activity.sendBroadcast(new Intent(action));
		idle();
		controller.restart().start().resume();
		// Broadcasts sent while stopped still lead to exactly one resume when the activity comes
		// back.
		assertEquals(Arrays.asList("resume"), since(start));
	}

	@Test
	public void pauseSuspendsResumeResumesDestroyStopsTheViewAndReleases() {
		PinballCastle activity = launch();
		ShadowGLSurfaceView gl = gl(activity);
		gl.createContext("GPU");
		View view = activity.pinball.pinballView;
		int start = Engine.current.received.size();
		// Pause and resume map to suspend and resume, and destroy releases; after that, a frame
		// and a key no longer reach the engine.
		controller.pause().resume().pause().stop().destroy();
		gl.drawFrame();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(Arrays.asList("suspend", "resume", "suspend", "release"), since(start));
	}

	/** A table whose setup fails, as when its asset can't be opened. */
	public static class BrokenTable extends PinballActivity {
		@Override
		public void setupPinballConfig(PinballGameConfig cfg) throws IOException {
			throw new IOException("no table");
		}
	}

	@Test
	public void aTableThatFailsToSetUpFinishes() {
		ActivityController<BrokenTable> broken = Robolectric.buildActivity(BrokenTable.class).create();
		// create alone is enough for the failure to finish the activity, and destroy then runs the
		// teardown.
		assertTrue(broken.get().isFinishing());
		broken.destroy();
	}

	@Test
	public void launchMarketOpensTheMarketPage() {
		PinballCastle activity = launch();
		Engine.current.launchMarket();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The market URI names the app's package.
		assertEquals("market://details?id=se.valranor.pinball", started.getDataString());
	}
}
