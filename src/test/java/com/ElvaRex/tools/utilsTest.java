package com.ElvaRex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

import QuareTix.harness;

public class utilsTest {
	@BeforeClass
	public static void device() throws Exception {
		harness.start();
	}

	static void layer(ByteArrayOutputStream out, String sig, int... wh_cells) {
		out.write(sig.getBytes(), 0, sig.length());
		for (int b : wh_cells) out.write(b);
	}

	@Test
	public void getTileMapReadsTheLayersInOrderAndSearchesAgainFromTheTop() {
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		layer(pak, "Map0B!", 2, 2, 0, 0xFF, 3, 127);
		layer(pak, "Map0M!", 1, 1, 0x80);
		layer(pak, "Map0E!", 2, 1, 0xFE, 0x81);
		Utils.levelsPAK = pak.toByteArray();
		Utils.LEVsize = Utils.levelsPAK.length;
		Utils.resetLEVposition();

		byte[][] b = Utils.getTileMap(null, "Map0", 0);
		// row by row, each stored tile shifted up by one, 0xFF empty, 127 wraps to -128 and becomes 18
		assertEquals(1, b[0][0]);
		assertEquals(0, b[1][0]);
		assertEquals(4, b[0][1]);
		assertEquals(18, b[1][1]);
		// -128 + 1 = -127 becomes 24
		assertEquals(24, Utils.getTileMap(null, "Map0", 1)[0][0]);
		byte[][] e = Utils.getTileMap(null, "Map0", 2);
		// the entity layer is kept raw
		assertEquals(-2, e[0][0]);
		assertEquals(24, e[1][0]);
		// behind the position now: found again from the top
		assertEquals(1, Utils.getTileMap(null, "Map0", 0)[0][0]);
		assertEquals(0, Utils.getTileMap(null, "Map9", 0).length);
	}

	@Test
	public void collisionTestStandsTheFeetHalfACellAboveTheFloorAndStopsAtWalls() {
		TiledLayer m = new TiledLayer(4, 4, Image.createImage(640, 26), 20, 26);
		for (int x = 0; x < 4; x++) m.setCell(x, 3, Utils.UP);
		for (int y = 0; y < 3; y++) m.setCell(2, y, Utils.LEFT | Utils.RIGHT);
		Sprite s = new Sprite(Image.createImage(20, 40));
		int standing = 3 * 26 - 13 - 40;
		// the returned bits: 4 on the floor, 8 against a wall on the right

		s.setPosition(0, standing + 5);
		assertEquals(4, Utils.CollisionTest(m, s, 13, false, false));
		assertEquals(standing, s.getY());
		// a jump goes up through the floor flags
		s.setPosition(0, standing + 5);
		Utils.CollisionTest(m, s, 13, true, false);
		assertEquals(standing + 5, s.getY());
		// the wall's left side pushes back a sprite whose right edge entered it
		s.setPosition(28, standing);
		assertEquals(8 | 4, Utils.CollisionTest(m, s, 13, false, false));
		assertEquals(25, s.getX());
	}

	@Test
	public void boxesIntersectWhenTheirEdgesTouch() {
		assertTrue(Utils.intersecate(0, 0, 10, 10, 10, 10, 5, 5));
		assertFalse(Utils.intersecate(0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse(Utils.intersecate(0, 0, 10, 10, 0, 11, 5, 5));
	}
}
