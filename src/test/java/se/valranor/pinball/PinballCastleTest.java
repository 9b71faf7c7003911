/*
 * Runs the game activity through its whole startup and checks what the Engine it created received.
 * It expects the Castle scene, the menu and game graphics names, no game logic and a data length
 * equal to the bundled mp3's size. The GL view must be the content's first child, and resume the
 * last call.
 */
package se.valranor.pinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class PinballCastleTest {
	@Test
	public void startCreatesTheCastleEngineShowsItsViewAndResumes() {
		PinballCastle activity = Robolectric.buildActivity(PinballCastle.class).setup().get();

		Engine engine = Engine.current;
		assertEquals("Castle", engine.scene);
		assertEquals("graphics_menu", engine.menuGraphics);
		assertEquals("graphics-android", engine.gameGraphics);
		assertNull(engine.gameLogic);
		assertEquals(new File("src/main/assets/pinballdata.mp3").length(), engine.dataLength);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.pinball.pinballView, content.getChildAt(0));
		assertEquals("resume", engine.received.get(engine.received.size() - 1));
	}
}
