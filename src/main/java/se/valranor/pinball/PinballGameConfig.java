/*
 * Plain holder for the names a pinball activity's setup fills in.
 */
package se.valranor.pinball;

public class PinballGameConfig {
	public String toplistCategory;
	public String toplistName;
	public String displayName;
	public String scene;
	public String menuGraphics;
	public String gameLogicExtra;
}
