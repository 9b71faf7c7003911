package standin;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.valranor.jni.AudioSystem;
import se.valranor.pinball.common.PinballLib;

/**
 * Stand-in for the native engine libnena_jni, played through ShadowPinballLib and ShadowNativeLib:
 * it keeps what it is sent (printed as it arrives) and plays the engine's side by calling the
 * GameCallback. No game logic.
 */
public class Engine {
	/** The engine made by the last PinballLib.create. */
	public static Engine current;

	public PinballLib lib;
	public Object callback;
	public AudioSystem audioSystem;
	public String scene, menuGraphics, gameGraphics, gameLogic;
	public FileDescriptor dataFd;
	public long dataOffset, dataLength;
	/** What the engine received, in order, such as "message cfg:set [0, 2]" or "resize 480 800". */
	public final List<String> received = new ArrayList<String>();
	public final Set<String> observed = new HashSet<String>();
	/** Thrown from the next simulate, as a failing engine would. */
	public RuntimeException failNextFrame;

	void receive(String what) {
		System.out.println("engine <- " + what);
		received.add(what);
	}

	/** The messages received under tag, each as "[values]". */
	public List<String> messages(String tag) {
		List<String> values = new ArrayList<String>();
		for (String r : received)
			if (r.startsWith("message " + tag + " "))
				values.add(r.substring(("message " + tag + " ").length()));
		return values;
	}

	/** Hands a message to the app, as the engine does for the tags it was asked to observe. */
	public void send(String tag, int[] data) {
		if (observed.contains(tag))
			call("onMessage", tag, data);
	}

	public void showSettings() {
		call("showSettings");
	}

	public void showHighScoreList() {
		call("showHighScoreList");
	}

	public void reportScore(long score) {
		call("reportScore", score);
	}

	public void launchMarket() {
		call("launchMarket");
	}

	private void call(String name, Object... args) {
		try {
			for (Method m : callback.getClass().getInterfaces()[0].getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					m.invoke(callback, args);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
