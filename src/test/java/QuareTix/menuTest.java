/*
 * Walks one running MIDlet through the menus: a new game, pausing and resuming, then leaving
 * through Exit. The tests share the harness's static canvas and the game's state, so they depend
 * on running in name order, and each starts where the one before stopped.
 */
package QuareTix;

import static QuareTix.harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ElvaRex.custom.protagonist;

/** The menus, in the order a player meets them; the last one ends the MIDlet */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class menuTest {
	@Test
	public void a_newGameLoadsLevelOne() throws Exception {
		start();
		play(0);
		assertEquals(1, JAgamecanvas.level);
		assertFalse(JAgamecanvas.entityTab.isEmpty());
	}

	@Test
	public void b_poundPausesAndResumeGoesBack() throws Exception {
		protagonist p = player();
		// Waiting for status 0 lets the player land first, so a fall can't change x or y while the
		// game is paused.
		waitFor("the landing", () -> p.status == 0);
		int x = p.getX(), y = p.getY();
		press(POUND);
		assertTrue(JAgamecanvas.menumode);
		// Any frames still running in these 300 ms would move the player, so an unchanged x shows
		// the pause really stops play.
		Thread.sleep(300);
		assertEquals(x, p.getX());
		press(FIRE);
		waitFor("the game", () -> !JAgamecanvas.menumode);
		assertEquals(x, p.getX());
		assertEquals(y, p.getY());
		assertEquals(1, JAgamecanvas.level);
		// the canvas leaving the screen pauses too
		serially(() -> JAmain.display.setCurrent(new Form("away")));
		waitFor("the pause menu", () -> JAgamecanvas.menumode);
		serially(() -> JAmain.display.setCurrent(canvas));
		press(FIRE);
		waitFor("the game", () -> !JAgamecanvas.menumode);
	}

	@Test
	public void c_mainMenuThenExitDestroysTheMIDlet() throws Exception {
		MIDlet midlet = canvas.midlet;
		toMenu();
		// Two DOWN presses move the choice from "New game" to "Exit", the third main menu item.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The MIDlet's private "destroyed" field is read by reflection, because the MIDlet gives
		// no other sign that it has ended.
		waitFor("the MIDlet's end", () -> get(midlet, "destroyed"));
	}
}
