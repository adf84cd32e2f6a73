package com.ElvaRex.gui;

import QuareTix.JAgamecanvas;

import com.ElvaRex.tools.ImageTiles;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <b>MainMenu Class</b><br>
 * The main menu and the pause menu of the game, drawn over a background image.<p>
 * UP and DOWN move the choice, FIRE takes it.
 */
public class mainmenu 
{
	private static final String[] main_items = {"New game", "Continue", "Exit"};
	private static final String[] pause_items = {"Resume", "Main menu", "Exit"};

	private JAgamecanvas canvas;
	private String gfxpath;
	/**
	 * The background image
	 */
	private Image back;
	/**
	 * The items shown, main or pause menu, and the one chosen
	 */
	private String[] items;
	private int choice;
	private Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public mainmenu(JAgamecanvas canvas, String gfxpath, String res, String img, String extra)
	{
		this.canvas = canvas;
		this.gfxpath = gfxpath;
		restart(img, extra);
	}

	/** Shows the main menu over the image img */
	public void restart(String img, String extra) {
		back = ImageTiles.createImage(gfxpath + img, false);
		items = main_items;
		choice = 0;
	}

	/** Shows the pause menu */
	public void pausemenu() {
		items = pause_items;
		choice = 0;
	}

	/**
	 * Draws the menu w by h pixels, centred on the screen as the play area is
	 */
	public void paint(Graphics g, int w, int h) {
		int x = (canvas.getWidth() - w) / 2;
		int y = (canvas.getHeight() - h) / 2;
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		g.drawImage(back, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		g.setFont(itemFont);
		int lineH = itemFont.getHeight() + 4;
		int top = y + h - (items.length * lineH) - lineH;
		for (int i = 0; i < items.length; i++) {
			// the chosen item sits on a rounded box
			if (i == choice) {
				g.setColor(0xff6600);
				g.fillRoundRect(x + 30, top + i * lineH, w - 60, lineH, 14, 10);
			}
			g.setColor(0xffffff);
			g.drawString(items[i], x + w / 2, top + i * lineH + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * keyCode is 0 when no key is down
	 */
	public void userinput(int keyCode, int gameAction) {
		if (keyCode == 0) return;
		if (gameAction == Canvas.UP) choice = (choice + items.length - 1) % items.length;
		else if (gameAction == Canvas.DOWN) choice = (choice + 1) % items.length;
		else if (gameAction == Canvas.FIRE) select();
	}

	private void select() {
		if (items == main_items) {
			if (choice == 0) canvas.startNewGame(false);
			else if (choice == 1) canvas.startNewGame(true);
			else canvas.quitGame();
		} else {
			if (choice == 0) canvas.pause(false);
			else if (choice == 1) canvas.exitGame();
			else canvas.quitGame();
		}
	}
}
