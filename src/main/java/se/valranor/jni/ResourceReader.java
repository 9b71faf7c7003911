/*
 * Keeps no state; its constructor does nothing with the Context.
 */
package se.valranor.jni;

import android.content.Context;

/**
 * The handle on the app's assets that is handed to the engine when it is created.
 */
public class ResourceReader {
	public ResourceReader(Context context) {
	}
}
