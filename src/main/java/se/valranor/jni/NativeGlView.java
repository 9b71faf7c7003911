/*
 * Wraps a GL2SurfaceView so that a NativeApp receives GL setup, resize, per-frame simulation and
 * rendering, key events and touches. The Renderer stores the driver's vendor, renderer and version
 * strings when the context is created, then times frames with System.nanoTime, so simulate gets
 * the seconds since the last frame. Touches are turned into action codes 0 (down), 1 (up) and 2
 * (move), with y flipped, and are queued to the renderer's thread. A two-finger horizontal spread
 * is tracked as a pinch ratio and passed to the empty onPinch hook. requestStop drops the
 * NativeApp, after which input goes only to the superclass.
 */
package se.valranor.jni;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import se.valranor.gl2.GL2SurfaceView;

public class NativeGlView extends GL2SurfaceView {
	public interface Callback {
		void onInit();

		void onError(Throwable t);
	}

	public class Renderer implements GL2SurfaceView.Renderer {

		@Override
		public void onContextCreated(GL10 gl10, EGLConfig c) {
			glRenderInfo = new String[3];
			glRenderInfo[0] = gl10.glGetString(GL10.GL_VENDOR);
			glRenderInfo[1] = gl10.glGetString(GL10.GL_RENDERER);
			glRenderInfo[2] = gl10.glGetString(GL10.GL_VERSION);
			nativeApp.initializeGL();
			if (callback != null)
				callback.onInit();

			// Resetting here keeps the time spent on GL init out of the first frame's step.
			last = System.nanoTime();
		}

		@Override
		public void onSurfaceChanged(GL10 gl10, int width, int height) {
			nativeApp.resize(width, height);
		}

		@Override
		public boolean onDrawFrame(GL10 gl10) {
			long now = System.nanoTime();
			long diff = now - last;
			last = now;
			// Nanoseconds to seconds; for example, 16,666,667 ns gives about 0.0167.
			float dt = diff / 1000000000.0f;
			nativeApp.simulate(dt);
			return nativeApp.render();
		}

		@Override
		public void onError(Throwable e) {
			if (callback != null)
				callback.onError(e);
		}
	}

	int pinchState = 0; // 0=none, 1=begin, 2=update, 3=end
	long last;
	private Callback callback;
	private NativeApp nativeApp;
	private String[] glRenderInfo;
	boolean isMultiTouching;
	/**
	 * Current spread divided by the spread when the second finger went down; 200 px at first and
	 * 300 px now gives 1.5.
	 */
	float pinchValue;
	float touchX1, touchX2;
	float touchY1, touchY2;

	public NativeGlView(NativeApp app, Context context) {
		super(context);

		nativeApp = app;
		last = System.nanoTime();

		setRenderer(new Renderer());
	}

	/**
	 * Restarts the frame clock so the next step does not include a paused interval.
	 */
	public void resumeTime() {
		last = System.nanoTime();
	}

	@Override
	public void requestStop() {
		super.requestStop();
		nativeApp = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (nativeApp == null)
			return super.onKeyDown(keyCode, event);
		// The native side gets the key first; the superclass sees it only if native returns false.
		return (nativeApp.onKeyDown(keyCode) || super
				.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (nativeApp == null)
			return super.onKeyUp(keyCode, event);
		return (nativeApp.onKeyUp(keyCode) || super.onKeyUp(keyCode, event));
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (nativeApp == null)
			return super.onTouchEvent(event);

		int action = event.getAction();
		// Milliseconds since the gesture's first finger went down.
		final long time = event.getEventTime() - event.getDownTime();
		final int maskedAction = action & MotionEvent.ACTION_MASK;
		// Picks the pointer that caused the action, so down and up events report that finger's
		// position.
		final int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

		final float x = event.getX(index);
		final float y = event.getY(index);

		int touchAction;

		switch (maskedAction) {
		// This case falls through, so a second finger down is also reported as touchAction 0.
		case MotionEvent.ACTION_POINTER_1_DOWN: {
			isMultiTouching = true;
			pinchState = 1;
			touchX1 = event.getX(0);
			touchX2 = event.getX(1);
			pinchValue = 1.0f;
		}
		case MotionEvent.ACTION_DOWN:
			touchAction = 0;
			break;
		// This case falls through, so lifting a second finger is also reported as touchAction 1.
		case MotionEvent.ACTION_POINTER_1_UP:
			pinchState = 3;
			isMultiTouching = false;
		case MotionEvent.ACTION_UP:
			touchAction = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			touchAction = 2;
			break;
		// Any other action, such as a cancel, is reported as a down.
		default:
			touchAction = 0;
			break;
		}

		if (isMultiTouching && maskedAction == MotionEvent.ACTION_MOVE) {
			float d1 = Math.abs(touchX2 - touchX1);
			float d2 = Math.abs(event.getX(1) - event.getX(0));
			// If both fingers started at the same x, d1 is 0 and the float division gives infinity
			// or NaN.
			pinchValue = (d2 / d1);
		}

		if (pinchState > 0)
			onPinch(pinchState, pinchValue);

		// States 1 and 3 are each reported once, then move on to 2 and 0.
		if (pinchState == 1)
			pinchState = 2;
		if (pinchState == 3)
			pinchState = 0;

		queueEvent(new Runnable() {

			@Override
			public void run() {
				// Flips y, so that on an 800-pixel-high view a touch at y 100 reaches native code
				// as 700.
				nativeApp.onTouch(touchAction, time, x, getHeight() - y);
			}

		});
		return true;
	}

	/**
	 * Empty hook: state is 1, 2 or 3 as in pinchState, and amount is the spread ratio.
	 */
	public void onPinch(int state, float amount) {
	}

	public void setCallbackHandler(Callback c) {
		callback = c;
	}

	/**
	 * Null until the GL context has been created.
	 */
	public String[] getRenderInfo() {
		return glRenderInfo;
	}

}
