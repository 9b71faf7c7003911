package se.valranor.pinball.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeApp;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.ResourceFile;
import se.valranor.jni.ResourceReader;
import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.Utils;

/**
 * Ties the native game, its GL view, settings, local scores and online leaderboard to one
 * activity.
 */
public class Pinball {
	public static final String PREFS_NAME = "DinoMadnessPinballDB";
	
	private Context context;
	Settings settings;
	LocalToplist localToplist;
	Leaderboard leaderboard;
	ResourceReader resourceReader;
	AudioSystem audioSystem;
	ResourceFile resFile;

	public PinballLib pinballLib;
	public NativeGlView pinballView;
	boolean isIdle = true;
	boolean initNetworkState = false;
	private boolean keepScreenOnState = false;

	// Callback which receives the current state of the menu system.
	// Currently this is used to determine if we are playing right
	// now or not. If not then the screen can go to sleep normally.
	// Showing dialogs, pause menu and similar will make it look like
	// not playing.
	PinballLib.GameCallback gameCallback = new PinballLib.GameCallback() {
		@Override
		public void onMessage(String tag, final int[] data) {
			if (tag.equals("toplist-local")) {
				localToplist.update(data);
			} else if (tag.equals("ui:menu-state")) {
				// "ui:menu-state" arrives as one int per character, and each is truncated to a
				// byte, so state names must be single-byte text.
				byte[] bytes = new byte[data.length];
				int n = data.length;
				for (int i = 0; i < n; ++i)
					bytes[i] = (byte)data[i];
				String state = new String(bytes);
				// Only the title screen counts as idle. Every other state keeps the screen on and
				// sends back presses to the game.
				isIdle = state.equals("title");
				setKeepScreenOn(!isIdle);
				if (state.equals("playing")) {
					// Cancel any fetching of toplists here now so
					// they don't get in the way of the gameplay.
					leaderboard.cancelAsyncTasks();
				}
			}
		}

		@Override
		public void showSettings() {
			// Posted to the view so the dialogs are created on the UI thread.
			pinballView.post(new Runnable() {
				@Override public void run() {
					settings.showSettings(pinballLib);
				}
			});
		}

		@Override
		public void showHighScoreList() {
			pinballView.post(new Runnable() {
				@Override public void run() {
					leaderboard.showToplist(null);
				}
			});
		}

		@Override
		public void reportScore(final long score) {
			pinballView.post(new Runnable() {
				@Override public void run() {
					leaderboard.showSubmitDialog(score);
				}
			});
		}

		@Override
		public void launchMarket() {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=se.valranor.pinball"));
			context.startActivity(i);
		}
	};

	// If the state indicates playing, not idle, then the screen
	// will be kept on and not go to any sleep states.
	void setKeepScreenOn(boolean newState) {
		// Only real changes are posted. The state is tracked even while the view is null.
		if (newState != keepScreenOnState) {
			keepScreenOnState = newState;
			
			if (pinballView != null) {
				pinballView.post(new Runnable() {
					@Override public void run() {
						pinballView.setKeepScreenOn(newState);
					}
				});
			}
		}
	}
	
	/**
	 * The settings, local toplist and leaderboard are created before the native game because
	 * gameCallback uses them.
	 */
	public Pinball(Context activity, PinballGameConfig cfg) throws IOException {
		this.context = activity;

		// Initialize our local settings helper.
		settings = new Settings(context);
		
		// Initialize the object which stores our local high scores.
		localToplist = new LocalToplist(activity);
		
		// Initialize leaderboard UI.
		leaderboard = new Leaderboard(activity, cfg.displayName, cfg.toplistCategory, cfg.toplistName);

    	// Start game.
    	resourceReader = new ResourceReader(activity);
		audioSystem = new AudioSystem(activity);
		// The game data is read from this asset through its file descriptor, offset and size.
		resFile = new ResourceFile(activity.getAssets().openFd("pinballdata.mp3"));
    	pinballLib = PinballLib.create(resourceReader, audioSystem, gameCallback, cfg.scene, cfg.menuGraphics,
			"graphics-android", cfg.gameLogicExtra, resFile.fd, resFile.offset, resFile.size);
    	
    	pinballView = new PinballView(pinballLib, activity);
		pinballView.setFocusable(true);
		pinballView.setFocusableInTouchMode(true);
		pinballView.requestFocus();
		
		pinballView.setCallbackHandler(new NativeGlView.Callback() {
			@Override
			public void onError(Throwable t) {
				Log.e("nena", "PinballView error: " + t);
				StringWriter sw = new StringWriter();  
				PrintWriter pw = new PrintWriter(sw);   
				t.printStackTrace(pw);   
				String exceptionAsString = sw.toString();   
				Log.e("nena ","Stack: " + exceptionAsString); 
			}
			
			// Runs once the native view is ready. The network state saved by setNetworkAvailable
			// is reapplied, and the observed tags are delivered to onMessage.
			@Override
			public void onInit() {
				// Setup initial network state.
				setNetworkAvailable(initNetworkState);

				// Make callbacks go through.
				pinballLib.observeMessage("ui:menu-state");
				pinballLib.observeMessage("toplist-local");
				
				// Inject current cached toplist.
				long[] array = Utils.parseLongArray(
						context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).
							getString("toplist-local", null), 3);
				// Sends the cached scores, parsed from the space-separated string LocalToplist
				// writes.
				pinballLib.writeMessage("toplist-local", array);
				
				// Apply current settings.
				String[] render_info = pinballView.getRenderInfo();
				// Falls back to "N/A" when the renderer info has fewer than two parts.
				settings.setRenderer((render_info != null && render_info.length >= 2) ? render_info[1] : "N/A");
				settings.applySettings(pinballLib);
			}
		});
	}

	/**
	 * Local scores are saved on every pause.
	 */
	public void onPause() {
		// Suspend and save state.
		pinballView.onPause();
		pinballLib.suspend();
		localToplist.storeLocalToplist();
	}
	
	public void onResume() {
		pinballView.onResume();
		pinballView.resumeTime();
		pinballLib.resume();
	}

	/**
	 * The game and view are nulled here, so no other lifecycle method may run after this.
	 */
	public void onDestroy() {
		// Release internal data allocated by pinball.
		resFile = null;
		resourceReader = null;
		pinballView.requestStop();
		pinballLib.releaseInternals();
		pinballLib = null;
		pinballView = null;
	}
	
	/**
	 * Returns true when the press was consumed by the game.
	 */
	public boolean onBackPressed() {
		if (!isIdle) {
			// If we are playing, intercept back button presses
			// and go to the game menu if possible.
			// or close any pending dialog.
			pinballLib.writeMessage("game:pause", new int[0]);
			pinballLib.writeMessage("ui:back", new int[0]);
			return true;
		}
		return false;
	}

	private final class PinballView extends NativeGlView {
		private PinballView(NativeApp app, Context context) {
			super(app, context);
		}

		@Override
		public void onPinch(int phase, float pinchScale) {
			// Pinch scale is sent in fixed point with 4096 as 1.0, so a scale of 1.5 becomes 6144,
			// truncated.
			pinballLib.writeMessage("input:zoom", new int[] {phase, (int)(4096.0f * pinchScale)});
		}
	}

	// Signals that network connectivity has changed. The state is
	// remembered so it can be applied again when the view is initialized.
	public void setNetworkAvailable(boolean isAvailable) {
		initNetworkState = isAvailable;
		// Sends 2 for available and 1 for unavailable.
		pinballLib.writeMessage("ui:leader", new int[] { (isAvailable ? 2 : 1) });		
	}
}
