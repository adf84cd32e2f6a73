/*
 * Tests ImageTiles: looking up images in the graphics pack by name, caching, and reading
 * little-endian lengths from byte arrays.
 */
package com.ElvaRex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import QuareTix.JAmain;
import QuareTix.harness;

public class imageTilesTest {
	@BeforeClass
	public static void device() throws Exception {
		harness.start();
	}

	@Test
	public void imagesAreFoundInThePackByName() {
		assertNotNull(ImageTiles.LoadImageFromRAMPAK(JAmain.GFX + "end.png", false, false));
		// LoadImageFromRAMPAK with these flags finds end.png, but it leaves nothing that
		// getImageFromRes can return.
		assertNull(ImageTiles.getImageFromRes(JAmain.GFX + "end.png"));
		assertSame(ImageTiles.createImage(JAmain.GFX + "l1.png", true), ImageTiles.getImageFromRes(JAmain.GFX + "l1.png"));
		assertNull(ImageTiles.createImage(JAmain.GFX + "none.png", true));
		// A name missing from the pack, or a path that differs from the one under GFX, gives null
		// instead of an image.
		assertNull(ImageTiles.createImage("/QuareTix/res/gfx/176/l1.png", true));
	}

	@Test
	public void lengthsAreReadLittleEndianWithoutSignExtension() {
		// 0x10 plus 0x02 * 256 gives 528; at offset 1, 0xff plus 0x80 * 256 gives 0x80ff, so 0xff
		// is not sign-extended to -1.
		assertEquals(528, ImageTiles.asIntOtherEndian(new byte[] {0x10, 0x02, 0, 0}, 0));
		assertEquals(0x80ff, ImageTiles.asIntOtherEndian(new byte[] {9, (byte) 0xff, (byte) 0x80, 0, 0}, 1));
	}
}
