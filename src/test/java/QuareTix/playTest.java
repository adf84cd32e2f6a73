/*
 * Drives whole play sessions in the emulated game: walking, spawning, pickups, fights, shops,
 * saves, trades, portals, game over, the ending and the error box. Before each test the fixture
 * returns to the main menu, so every test starts a new game or continues from a record that the
 * test itself saved. Each test presses keys through the harness and polls the game's static state
 * and the player's fields until a deadline. The tests run in name order, because the last one ends
 * the MIDlet and leaves nothing for a later test.
 */
package QuareTix;

import static QuareTix.harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ElvaRex.custom.entity;
import com.ElvaRex.custom.protagonist;
import com.ElvaRex.custom.weapon;
import com.ElvaRex.tools.Utils;

/** The play jobs, each from the main menu; the last one ends the MIDlet */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class playTest {
	@Before
	public void fromTheMenu() throws Exception {
		// toMenu returns at once when the main menu is already up with no player, so this costs
		// nothing on the first run.
		start();
		toMenu();
	}

	@Test
	public void a_walkingMovesThePlayerAndTheWallHoldsIt() throws Exception {
		play(0);
		protagonist p = player();
		// With cells 26 pixels high, the player stands on floor row 7 when its y is 7 * 26 - 13 -
		// height, the same formula moveTo uses.
		waitFor("the landing on the floor", () -> p.status == 0 && p.getY() == 7 * 26 - 13 - p.getHeight());
		int x = p.getX();
		hold(RIGHT, 500);
		assertTrue(p.getX() > x);
		press(UP);
		waitFor("the jump", () -> p.getY() < 7 * 26 - 13 - p.getHeight());
		waitFor("the landing", () -> p.status == 0 && p.getY() == 7 * 26 - 13 - p.getHeight());
		// the block of column 11 stops the player
		moveTo(8, 7);
		hold(RIGHT, 1500);
		// The block's left edge lies at 11 * 20 = 220, and the player is expected to stop at 205,
		// 15 pixels short of it, however long RIGHT is held.
		assertEquals(11 * 20 - 15, p.getX());
	}

	@Test
	public void b_entitiesSpawnWhenTheirCellComesIntoView() throws Exception {
		play(0);
		waitFor("the sign by the spawn", () -> entity(28) != null);
		// Entity 1 must not exist yet, because its cell is still out of view from the start.
		assertNull(entity(1));
		moveTo(20, 7);
		waitFor("the old lady", () -> entity(1) != null);
	}

	@Test
	public void c_aDocumentRaisesTheCount() throws Exception {
		play(0);
		protagonist p = player();
		moveTo(7, 7);
		// Walking right from cell 7 is expected to pick up a document, which raises the player's
		// objects from 0 to 1.
		hold(RIGHT, 600);
		waitFor("the document", () -> p.objects == 1);
	}

	@Test
	public void d_aHeadbuttCostsAnEnemyEnergyAndAFloppyKillsIt() throws Exception {
		play(0);
		protagonist p = player();
		moveTo(13, 7);
		waitFor("enemy 3", () -> entity(3) != null);
		entity e = entity(3);
		serially(() -> {
			p.setDirection(1);
			// The enemy is placed 14 pixels in front of the player, who faces right, so that FIRE
			// hits it.
			e.setPosition(p.getX() + 14, e.getY());
		});
		waitFor("the player standing", () -> p.status == 0);
		press(FIRE);
		waitFor("the hit", () -> e.energy < e.startEnergy);
		waitFor("the player standing", () -> p.status == 0);
		// The enemy is moved back to 30 pixels so that the NUM5 shot gets a distance to travel
		// before it hits.
		serially(() -> e.setPosition(p.getX() + 30, e.getY()));
		press(NUM5);
		waitFor("the kill", () -> e.energy == 0);
		// After the kill the test expects 4 floppies left, 50 points, and valpo showing those
		// points as the string "50".
		assertEquals(4, p.floppy);
		assertEquals(50, p.points);
		assertEquals("50", JAgamecanvas.valpo);
	}

	@Test
	public void da_aWeaponShootsWithItsOwnImage() throws Exception {
		play(0);
		weapon first = new weapon(Image.createImage(20, 10), 2, 0, 0, "");
		// A second weapon with a different image is built before the first one shoots, so the test
		// shows that building it leaves the first weapon still able to shoot.
		new weapon(Image.createImage(15, 15), 1, 0, 0, "");
		serially(() -> {
			// The shot and the release run on the event thread, between two frames, so they don't
			// race with the game loop.
			assertTrue(first.newShoot(0, 0, 4, 0));
			first.releaseAll();
		});
	}

	@Test
	public void e_theShopWithTheDocumentsLoadsTheNextLevelAndSaves() throws Exception {
		play(0);
		protagonist p = player();
		moveTo(26, 7);
		press(UP);
		waitFor("the shop", () -> (int) get(canvas, "insideShop") == 1 && canvas.mb != null);
		// With no documents the shop is expected to say it needs 2 of them, and closing the box
		// leaves the player on level 1.
		assertTrue(((String) get(canvas.mb, "daText")).startsWith("You need ^a:2 "));
		closeBox();
		waitFor("the floor again", () -> (int) get(canvas, "insideShop") == 0);
		assertEquals(1, JAgamecanvas.level);
		serially(() -> {
			// Setting the objects, gold and points on the event thread gives the second visit
			// exact values, which then show up in the saved record.
			p.objects = 2;
			p.setGold(7);
			p.setPoints(123);
		});
		press(UP);
		waitFor("the shop", () -> canvas.mb != null);
		assertTrue(((String) get(canvas.mb, "daText")).startsWith("Perfect"));
		closeBox();
		waitFor("level 2", () -> JAgamecanvas.level == 2 && !loading() && player() != null);
		Utils.OpenSG("JAOS2");
		// By the field order that loadSavedGame reads, this record holds level 2, energy 100, gold
		// 7, points 123, objects 2 and floppies 5.
		assertEquals("2;100;7;123;2;5;", Utils.loaddata());
		Utils.CloseSG();
	}

	@Test
	public void f_continueBringsTheSavedGameBack() throws Exception {
		// The record gives level 3, energy 60, gold 9, points 450, 1 object and 7 floppies, and
		// Continue must restore each of them.
		save("3;60;9;450;1;7;");
		play(1);
		protagonist p = player();
		assertEquals(3, JAgamecanvas.level);
		assertEquals(60, p.energy);
		assertEquals(9, p.gold);
		assertEquals(450, p.points);
		assertEquals(7, p.floppy);
	}

	@Test
	public void g_noEnergyShowsGameOverAndTheMenu() throws Exception {
		play(0);
		protagonist p = player();
		// Taking 100 energy from a new player is expected to leave none, so the game-over box
		// opens.
		serially(() -> p.subEnergy(100));
		waitFor("the box", () -> canvas.mb != null);
		assertEquals("^:GAME OVER", get(canvas.mb, "daText"));
		waitFor("the player's death", () -> p.dead);
		Thread.sleep(3000);
		// Three seconds after the death the game is still not in the menu, so the box stays up
		// before the menu returns on its own.
		assertFalse(JAgamecanvas.menumode);
		waitFor("the main menu", () -> JAgamecanvas.menumode && player() == null);
	}

	@Test
	public void h_theShopOfLevelEightShowsTheEnding() throws Exception {
		save("8;100;2;0;0;5;");
		play(1);
		protagonist p = player();
		assertEquals(8, JAgamecanvas.level);
		moveTo(41, 7);
		// Eight documents let the level 8 shop lead on to the ending text instead of the text that
		// asks for more.
		serially(() -> p.objects = 8);
		press(UP);
		waitFor("the shop", () -> canvas.mb != null);
		closeBox();
		waitFor("the ending", () -> get(canvas, "theEnd") != null && canvas.mb != null);
		assertTrue(((String) get(canvas.mb, "daText")).startsWith("^b:Congratulation!"));
		// held over a few frames, the key that leaves the ending is not taken by the menu too
		hold(FIRE, 400);
		waitFor("the main menu", () -> JAgamecanvas.menumode && player() == null);
		Thread.sleep(300);
		// 300 ms later the game is still in menu mode, so the FIRE held from the ending did not
		// also take "New game".
		assertTrue(JAgamecanvas.menumode);
	}

	@Test
	public void i_savedRecordsAreParsed() throws Exception {
		// loadSavedGame is private, so it is called by reflection on a record store that the test
		// opened itself.
		Method load = JAgamecanvas.class.getDeclaredMethod("loadSavedGame");
		load.setAccessible(true);
		save("5;80;12;450;2;6;");
		Utils.OpenSG("JAOS2");
		assertTrue((Boolean) load.invoke(canvas));
		assertEquals(5, JAgamecanvas.level);
		// The private fields read the record fields in order: level 5, energy 80, gold 12, points
		// 450, objects 2, floppies 6.
		assertEquals(80, (int) get(canvas, "ohp"));
		assertEquals(12, (int) get(canvas, "ogold"));
		assertEquals(450, (int) get(canvas, "opoi"));
		assertEquals(2, (int) get(canvas, "obj"));
		assertEquals(6, (int) get(canvas, "disk"));
		Utils.savedata("nothing");
		// A record with no semicolon-separated numbers makes loadSavedGame return false instead of
		// throwing.
		assertFalse((Boolean) load.invoke(canvas));
		Utils.CloseSG();
	}

	@Test
	public void j_anEnergyPointTradesFiveGoldForTenEnergyOnce() throws Exception {
		save("4;50;20;0;0;5;");
		play(1);
		protagonist p = player();
		moveTo(28, 7);
		// isUponEnergy 2 marks the energy point at cell 28; UP starts the trade, and status 10
		// lasts while it runs.
		waitFor("the energy point", () -> p.isUponEnergy == 2);
		press(UP);
		waitFor("the trade", () -> p.status == 10);
		waitFor("the end of the trade", () -> p.status != 10);
		assertEquals(60, p.energy);
		// From the saved 50 energy and 20 gold, one trade gives 60 energy and 15 gold, with "+10"
		// shown in valpo.
		assertEquals(15, p.gold);
		assertEquals("+10", JAgamecanvas.valpo);
	}

	@Test
	public void k_aNextLevelPortalLoadsTheNextLevel() throws Exception {
		play(0);
		protagonist p = player();
		// An extra entity row is added on the event thread, and the test expects it to make a
		// portal that the player meets at cell (4, 7).
		serially(() -> JAgamecanvas.entityTab.addElement(new short[] {127, 4, 7, -1, 60, 78}));
		moveTo(4, 7);
		waitFor("the portal", () -> p.isUponEnergy == 1);
		press(UP);
		waitFor("level 2", () -> JAgamecanvas.level == 2 && !loading() && player() != null);
	}

	@Test
	public void z_anErrorInAFrameShowsTheBoxAndFireQuits() throws Exception {
		play(0);
		MIDlet midlet = canvas.midlet;
		set(canvas, "bar", null);
		waitFor("the error box", () -> JAgamecanvas.errorMode && canvas.mb != null);
		assertTrue(JAgamecanvas.errorText.startsWith("GAE::java.lang.NullPointerException"));
		press(FIRE);
		waitFor("the MIDlet's end", () -> get(midlet, "destroyed"));
	}
}
