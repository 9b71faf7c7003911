/*
 * Unpacks an AssetFileDescriptor into plain public fields for the engine.
 */
package se.valranor.jni;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

/**
 * An asset's file descriptor with the offset and size of its bytes, for the engine to read.
 */
public class ResourceFile {
	public final FileDescriptor fd;
	public final long offset;
	public final long size;
	/** Held so that the descriptor is not closed by the garbage collector while the engine reads it. */
	private final AssetFileDescriptor afd;

	/**
	 * An asset's descriptor can cover a larger file, so a reader must seek to offset and read no
	 * more than size bytes.
	 */
	public ResourceFile(AssetFileDescriptor afd) {
		this.afd = afd;
		fd = afd.getFileDescriptor();
		offset = afd.getStartOffset();
		size = afd.getLength();
	}
}
