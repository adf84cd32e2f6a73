/*
 * Tests messagebox paging, closing and timeouts by calling userinput and paint directly on an
 * off-screen Graphics. The device is started only so that fonts and images exist. paint returns
 * true once the box has finished closing, which can take several frames after the close key.
 */
package com.ElvaRex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import QuareTix.harness;

public class messageboxTest {
	static Font font;
	static Graphics g;

	@BeforeClass
	public static void device() throws Exception {
		harness.start();
		font = Font.getDefaultFont();
		g = Image.createImage(176, 208).getGraphics();
	}

	/** A box one line high: each of the four rows is a page */
	static messagebox box(int style) {
		// A height of one font line plus 10 pixels leaves room for a single row, so the four rows
		// split by "|" become four pages.
		return new messagebox("one|two|three|four", 0, 0, 100, font.getHeight() + 10, 2, 2, font, style | messagebox.MB_MAXIMIZED);
	}

	/** Paints until the box says it is closed, at most n frames */
	static boolean closesWithin(messagebox mb, int n) {
		// The loop stops at n frames, so a box that never closes fails the test instead of hanging
		// it.
		for (int i = 0; i < n; i++) {
			if (mb.paint(g)) return true;
		}
		return false;
	}

	@Test
	public void buttonModePagesWithFireAndClosesAfterTheLastPage() throws Exception {
		messagebox mb = box(messagebox.MB_BUTTONMODE);
		// another box leaves this one's style alone
		box(0);
		for (int i = 1; i < 4; i++) {
			mb.userinput(Canvas.FIRE);
			assertEquals(i, (int) harness.get(mb, "curPage"));
		}
		assertTrue(mb.getStatus());
		// On the last page paint still returns false, so the box stays open until FIRE is pressed
		// once more.
		assertFalse(mb.paint(g));
		mb.userinput(Canvas.FIRE);
		assertFalse(mb.getStatus());
		assertTrue(closesWithin(mb, 10));
	}

	@Test
	public void withoutButtonModeUpAndDownPageAndFireCloses() throws Exception {
		messagebox mb = box(0);
		mb.userinput(Canvas.DOWN);
		mb.userinput(Canvas.DOWN);
		mb.userinput(Canvas.UP);
		// DOWN, DOWN, UP goes from page 0 to 2 and back to 1, so without button mode the arrows
		// turn pages and FIRE closes the box.
		assertEquals(1, (int) harness.get(mb, "curPage"));
		mb.userinput(Canvas.FIRE);
		assertTrue(closesWithin(mb, 10));
	}

	@Test
	public void aTimeoutClosesTheBoxAndKeysWaitForIt() throws Exception {
		messagebox mb = box(messagebox.MB_BUTTONMODE);
		mb.setTimeout(1);
		mb.userinput(Canvas.FIRE);
		// While a timeout is set, FIRE leaves the page at 0, and three frames are not enough to
		// close the box.
		assertEquals(0, (int) harness.get(mb, "curPage"));
		assertFalse(closesWithin(mb, 3));
		// Sleeping 1100 ms goes past the timeout of 1, after which paint closes the box within 10
		// frames.
		Thread.sleep(1100);
		assertTrue(closesWithin(mb, 10));
	}
}
