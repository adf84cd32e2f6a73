/*
 * Starts the emulated game once through the harness and checks that the game canvas is on screen
 * and in menu mode.
 */
package QuareTix;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class launchTest {
	@Test
	public void startShowsTheCanvasAndItsFirstPaintMakesTheMenu() throws Exception {
		JAgamecanvas c = harness.start();
		assertSame(c, JAmain.display.getCurrent());
		assertTrue(JAgamecanvas.menumode);
	}
}
