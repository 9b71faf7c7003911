/*
 * create builds a fresh Engine, makes it Engine.current and numbers handles from 1 with a static
 * counter, so later calls on any earlier PinballLib still reach the newest Engine.
 */
package standin;

import java.io.FileDescriptor;
import java.util.Arrays;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.ResourceReader;
import se.valranor.pinball.common.PinballLib;

/**
 * Stand-in for libnena_jni's PinballLib natives: each call goes to the current Engine.
 */
@Implements(PinballLib.class)
public class ShadowPinballLib extends ShadowNativeLib {
	private static long instances;

	@Implementation
	protected static PinballLib create(ResourceReader resources, AudioSystem audioSystem,
			@ClassName("se.valranor.pinball.common.PinballLib$GameCallback") Object callback,
			String introScene, String menuGraphics, String gameGraphics, String gameLogic,
			FileDescriptor pinballUberFd, long offset, long length) {
		Engine engine = new Engine();
		engine.callback = callback;
		engine.audioSystem = audioSystem;
		engine.scene = introScene;
		engine.menuGraphics = menuGraphics;
		engine.gameGraphics = gameGraphics;
		engine.gameLogic = gameLogic;
		engine.dataFd = pinballUberFd;
		engine.dataOffset = offset;
		engine.dataLength = length;
		engine.lib = new PinballLib(++instances);
		Engine.current = engine;
		engine.receive("create " + introScene + " " + menuGraphics + " " + gameGraphics + " " + gameLogic
				+ " " + offset + " " + length);
		return engine.lib;
	}

	@Implementation
	protected void observeMessage(long instance, String to) {
		Engine.current.observed.add(to);
		Engine.current.receive("observe " + to);
	}

	@Implementation
	protected void updateOrientationVector(long instance, float x, float y, float z) {
		Engine.current.receive("orientation " + x + " " + y + " " + z);
	}

	@Implementation
	protected void suspend(long instance) {
		Engine.current.receive("suspend");
	}

	@Implementation
	protected void resume(long instance) {
		Engine.current.receive("resume");
	}

	@Implementation
	protected void writeMessageLongs(long instance, String to, long[] what) {
		Engine.current.receive("message " + to + " " + Arrays.toString(what));
	}

	@Implementation
	protected void writeMessageInts(long instance, String to, int[] what) {
		Engine.current.receive("message " + to + " " + Arrays.toString(what));
	}
}
