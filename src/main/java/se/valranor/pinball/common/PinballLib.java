/*
 * Java side of the native pinball engine, whose library is loaded when the class initializes.
 * Instances come from the native create, which takes the resource reader, audio system,
 * GameCallback, scene and logic names, and the game data file's descriptor, offset and length.
 * Each public wrapper holds nativeLock while it passes the instance pointer to a private native
 * overload, so calls from different threads never enter the engine at the same time. Messages go
 * in through writeMessage and come back through GameCallback.onMessage, but only for tags
 * registered with observeMessage.
 */
package se.valranor.pinball.common;

import java.io.FileDescriptor;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeLib;
import se.valranor.jni.ResourceReader;

public class PinballLib extends NativeLib {
    static {
        System.loadLibrary("nena_jni");
    }

    public PinballLib(long nativeInstancePointer) {
    	super(nativeInstancePointer);
    }
    
	// Gateway functions
	public native static void logMsg(String s);
	private native void observeMessage(long instance, String to);
	private native void updateOrientationTarget(long instance, float rad);
	private native void updateOrientationVector(long instance, float x, float y, float z);
	private native void suspend(long instance);
	private native void resume(long instance);
	private native void nudge(long instance, float nudgeX, float nudgeY);
	private native void writeMessageLongs(long instance, String to, long[] what);
	private native void writeMessageInts(long instance, String to, int[] what);
	public native static PinballLib create(ResourceReader resources,
										   AudioSystem audioSystem,
										   GameCallback callback,
										   String introScene,
										   String menuGraphics,
										   String gameGraphics,
										   String gameLogic,
										   FileDescriptor pinballUberFd,
										   long offset,
										   long length);

	public void writeMessage(String to, int[] what) {
		synchronized (nativeLock) {
			writeMessageInts(getNativeInstancePointer(), to, what); 
		}
	}

	/**
	 * The long-array form carries scores that do not fit in an int, such as the cached local
	 * toplist injected after view init.
	 */
	public void writeMessage(String to, long[] what) {
		synchronized (nativeLock) {
			writeMessageLongs(getNativeInstancePointer(), to, what); 
		}
	}

	/**
	 * Only tags registered here reach GameCallback.onMessage. Pinball registers its tags in the
	 * view's onInit.
	 */
	public void observeMessage(String to) {
		synchronized (nativeLock) {
			observeMessage(getNativeInstancePointer(), to); 
		}
	}

	public void updateOrientationTarget(float rad) {
		synchronized (nativeLock) {
			updateOrientationTarget(getNativeInstancePointer(), rad); 
		}
	}

	public void updateOrientationVector(float x, float y, float z) {
		synchronized (nativeLock) {
			updateOrientationVector(getNativeInstancePointer(), x, y, z); 
		}
	}

	public void suspend() {
		synchronized (nativeLock) {
			suspend(getNativeInstancePointer()); 
		}
	}

	public void resume() {
		synchronized (nativeLock) {
			resume(getNativeInstancePointer()); 
		}
	}

	public void nudge(float nudgeX, float nudgeY) {
		synchronized (nativeLock) {
			nudge(getNativeInstancePointer(), nudgeX, nudgeY); 
		}
	}
	
	/**
	 * Pinball's implementation posts the dialog work for settings, the toplist and score reports
	 * onto its view's thread with post.
	 */
	interface GameCallback {
		void onMessage(String to, int[] what);
		void showSettings();
		void showHighScoreList();
		void reportScore(long score);
		void launchMarket();
	}
}
