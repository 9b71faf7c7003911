/*
 * Every native forwards to Engine.current, so PinballLib.create must run first; the instance
 * argument is ignored, and the boolean natives always return true.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.valranor.jni.NativeLib;

/**
 * Stand-in for libnena_jni's NativeLib natives (GL, frames, input): each call goes to the current
 * Engine; simulate throws the Engine's failNextFrame once when it is set.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {
	@Implementation
	protected void initializeGL(long instance) {
		Engine.current.receive("initializeGL");
	}

	@Implementation
	protected void resize(long instance, int width, int height) {
		Engine.current.receive("resize " + width + " " + height);
	}

	@Implementation
	protected void simulate(long instance, float dt) {
		RuntimeException failure = Engine.current.failNextFrame;
		Engine.current.failNextFrame = null;
		if (failure != null)
			throw failure;
		Engine.current.receive("simulate " + dt);
	}

	@Implementation
	protected boolean render(long instance) {
		Engine.current.receive("render");
		return true;
	}

	@Implementation
	protected boolean onKeyDown(long instance, int keyCode) {
		Engine.current.receive("keyDown " + keyCode);
		return true;
	}

	@Implementation
	protected boolean onKeyUp(long instance, int keyCode) {
		Engine.current.receive("keyUp " + keyCode);
		return true;
	}

	@Implementation
	protected void onTouch(long instance, int action, long time, float x, float y) {
		Engine.current.receive("touch " + action + " " + time + " " + x + " " + y);
	}

	@Implementation
	protected void releaseInternals(long instance) {
		Engine.current.receive("release");
	}
}
