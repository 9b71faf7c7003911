/*
 * Defines what AudioSystem calls on a loaded sound. Properties are numbered, so setPropertyi and
 * setPropertyf each serve every property through one method.
 */
package se.valranor.jni;

/**
 * A sound that the engine plays through AudioSystem by id.
 */
public abstract class SoundResource {
	/** Int property: non-zero loops the sound. */
	public static final int PROPERTY_LOOPING = 0;
	/** Float property: volume from 0 to 1. */
	public static final int PROPERTY_VOLUME = 1;

	/** A new playable copy over the same data, or null when the file must be loaded again. */
	public abstract SoundResource cloneSound();

	public abstract void play();

	public abstract void stop();

	public abstract void pause();

	/** Other property numbers are ignored. */
	public abstract void setPropertyi(int property, int value);

	/** Other property numbers are ignored. */
	public abstract void setPropertyf(int property, float value);
}
