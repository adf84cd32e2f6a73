package com.ElvaRex.custom.media.MMAPITH;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects of the game, one file for each effect in the sounds folder,
 * played through the Mobile Media API.<p>
 * A phone that can't play the format gives no player; the game then goes on
 * silently, as it does when playing fails.
 */
public class gamesounds {

	private String path;
	/** file extension of the sound files */
	private String format;
	/** content type the player is asked for */
	private String type;
	private Player player;

	public gamesounds(String path) {
		this.path = path;
	}

	/**
	 * Sets the format of the sound files (their extension) and the
	 * content type of the players: "amr" gives name.amr played as audio/amr
	 */
	public void initSounds(String format, String type) {
		this.format = format;
		this.type = "audio/" + type;
	}

	public void capocciata() { play("capocciata"); }
	public void dischi() { play("dischi"); }
	public void hey() { play("hey"); }
	public void coins() { play("coins"); }
	public void puntine() { play("puntine"); }
	public void bonus() { play("bonus"); }
	public void yahoo() { play("yahoo"); }
	public void cry() { play("cry"); }
	public void karate() { play("karate"); }
	public void bird() { play("bird"); }

	private void play(String name) {
		start(getClass().getResourceAsStream(path + name + "." + format));
	}

	/**
	 * Only one effect sounds at a time: the one before is closed
	 */
	void start(InputStream is) {
		try {
			if (player != null) player.close();
			player = Manager.createPlayer(is, type);
			if (player != null) player.start();
		} catch (Exception e) {
			player = null;
		}
	}
}
