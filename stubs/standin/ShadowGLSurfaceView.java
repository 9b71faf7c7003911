/*
 * Call createContext first, since changeSize and drawFrame reuse its proxy GL, which answers only
 * glGetString.
 */
package standin;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GL renderer: no GL thread runs; the renderer and the queued events are kept,
 * and a run creates the context, changes the size, draws frames and runs the events itself.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private GLSurfaceView.Renderer renderer;
	private GL10 gl;
	private final List<Runnable> queued = new ArrayList<Runnable>();

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Only stored, unlike GLSurfaceView, which runs it on its rendering thread.
	 */
	@Implementation
	protected void queueEvent(Runnable r) {
		queued.add(r);
	}

	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onResume() {
	}

	/** Creates the context with a GL whose GL_RENDERER is rendererName. */
	public void createContext(final String rendererName) {
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("glGetString"))
						return null;
					int name = (Integer) args[0];
					return name == GL10.GL_RENDERER ? rendererName
							: name == GL10.GL_VENDOR ? "stand-in" : "OpenGL ES 2.0";
				});
		renderer.onSurfaceCreated(gl, null);
	}

	public void changeSize(int width, int height) {
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void drawFrame() {
		renderer.onDrawFrame(gl);
	}

	public void runQueuedEvents() {
		List<Runnable> events = new ArrayList<Runnable>(queued);
		queued.clear();
		for (Runnable r : events)
			r.run();
	}
}
