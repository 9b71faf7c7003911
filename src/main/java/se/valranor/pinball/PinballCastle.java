/*
 * Sets the pinball activity's config for the "Castle" scene: its display name, leaderboard names
 * and menu graphics, with no extra game logic.
 */
package se.valranor.pinball;

import java.io.IOException;

import se.valranor.pinball.common.PinballActivity;

public class PinballCastle extends PinballActivity {
	@Override
    public void setupPinballConfig(PinballGameConfig cfg) throws IOException {
		cfg.displayName = "Crazy Castle";
		cfg.toplistCategory = "crazycastle";
		cfg.toplistName = "android";
		cfg.scene = "Castle";
		cfg.menuGraphics = "graphics_menu";
		cfg.gameLogicExtra = null;
	}
}
