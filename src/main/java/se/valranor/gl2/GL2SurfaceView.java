/*
 * Wraps the app's Renderer in a GLSurfaceView.Renderer, so each GL-thread callback first checks
 * the stopped flag and passes any throw to onError on that same thread. requestStop only silences
 * the callbacks; the GL thread itself keeps running.
 */
package se.valranor.gl2;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView with an OpenGL ES 2 context. A throw in a renderer callback goes to
 * Renderer.onError instead of ending the GL thread, and requestStop ends all further callbacks.
 */
public class GL2SurfaceView extends GLSurfaceView {
	public interface Renderer {
		void onContextCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		boolean onDrawFrame(GL10 gl);

		void onError(Throwable t);
	}

	/**
	 * volatile because requestStop writes it on one thread and the GL thread reads it.
	 */
	private volatile boolean stopped;

	public GL2SurfaceView(Context context) {
		super(context);
		// Must come before setRenderer, which fixes the context version for the GL thread.
		setEGLContextClientVersion(2);
	}

	public void setRenderer(final Renderer renderer) {
		super.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				try {
					if (!stopped)
						renderer.onContextCreated(gl, config);
				} catch (Throwable t) {
					renderer.onError(t);
				}
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				try {
					if (!stopped)
						renderer.onSurfaceChanged(gl, width, height);
				} catch (Throwable t) {
					renderer.onError(t);
				}
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				try {
					if (!stopped)
						renderer.onDrawFrame(gl);
				} catch (Throwable t) {
					renderer.onError(t);
				}
			}
		});
	}

	public void requestStop() {
		stopped = true;
	}
}
