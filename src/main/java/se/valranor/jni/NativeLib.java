/*
 * Forwards every NativeApp call to a private native method. It passes the pointer given at
 * construction as the first argument and holds nativeLock for the whole native call, return value
 * included.
 */
package se.valranor.jni;

/**
 * Base of a native engine instance. Every public method passes the instance pointer while holding
 * nativeLock, so calls from different threads never overlap.
 */
public class NativeLib implements NativeApp {
	/**
	 * Protected so that subclasses can guard their own native calls with the same lock, which
	 * keeps those calls from overlapping with these.
	 */
	protected final Object nativeLock = new Object();
	/**
	 * Set only by the constructor; releaseInternals frees what it points at but leaves the value
	 * as it was.
	 */
	private long nativeInstancePointer;

	public NativeLib(long nativeInstancePointer) {
		this.nativeInstancePointer = nativeInstancePointer;
	}

	public long getNativeInstancePointer() {
		return nativeInstancePointer;
	}

	/**
	 * Each native takes the instance pointer first, then the arguments of the public method of the
	 * same name.
	 */
	private native void initializeGL(long instance);
	private native void resize(long instance, int width, int height);
	private native void simulate(long instance, float dt);
	private native boolean render(long instance);
	private native boolean onKeyDown(long instance, int keyCode);
	private native boolean onKeyUp(long instance, int keyCode);
	private native void onTouch(long instance, int action, long time, float x, float y);
	private native void releaseInternals(long instance);

	@Override
	public void initializeGL() {
		synchronized (nativeLock) {
			initializeGL(getNativeInstancePointer());
		}
	}

	@Override
	public void resize(int width, int height) {
		synchronized (nativeLock) {
			resize(getNativeInstancePointer(), width, height);
		}
	}

	@Override
	public void simulate(float dt) {
		synchronized (nativeLock) {
			simulate(getNativeInstancePointer(), dt);
		}
	}

	@Override
	public boolean render() {
		synchronized (nativeLock) {
			return render(getNativeInstancePointer());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode) {
		synchronized (nativeLock) {
			return onKeyDown(getNativeInstancePointer(), keyCode);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode) {
		synchronized (nativeLock) {
			return onKeyUp(getNativeInstancePointer(), keyCode);
		}
	}

	@Override
	public void onTouch(int action, long time, float x, float y) {
		synchronized (nativeLock) {
			onTouch(getNativeInstancePointer(), action, time, x, y);
		}
	}

	/** Frees the engine's native data; the instance is not used afterwards. */
	public void releaseInternals() {
		synchronized (nativeLock) {
			releaseInternals(getNativeInstancePointer());
		}
	}
}
