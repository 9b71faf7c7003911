/*
 * Declares the calls into the app: GL setup, size changes, a simulate step and a render step for
 * each frame, and key and touch input.
 */
package se.valranor.jni;

/**
 * What NativeGlView drives: the GL setup, frames, and input of a native application.
 */
public interface NativeApp {
	void initializeGL();

	void resize(int width, int height);

	void simulate(float dt);

	boolean render();

	boolean onKeyDown(int keyCode);

	boolean onKeyUp(int keyCode);

	/** action is 0 down, 1 up, 2 move; y is measured from the bottom edge. */
	void onTouch(int action, long time, float x, float y);
}
