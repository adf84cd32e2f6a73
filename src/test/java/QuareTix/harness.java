package QuareTix;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import com.ElvaRex.custom.entity;
import com.ElvaRex.custom.protagonist;
import com.ElvaRex.gui.messagebox;
import com.ElvaRex.tools.Utils;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM through MicroEmulator's Headless host, so the tests see the
 * game's own static state, presses keys as the device does and polls the game against a deadline.
 */
public class harness {
	// the device's key codes
	public static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
	public static final int POUND = Canvas.KEY_POUND, NUM5 = Canvas.KEY_NUM5;

	public interface cond {
		boolean ok() throws Exception;
	}

	public static JAgamecanvas canvas;

	/** Starts the MIDlet once and waits for the first paint to make the main menu */
	public static JAgamecanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "QuareTix.JAmain"});
			waitFor("the main menu", () -> JAmain.display != null && JAmain.display.getCurrent() instanceof JAgamecanvas
					&& ((JAgamecanvas) JAmain.display.getCurrent()).menu != null);
			canvas = (JAgamecanvas) JAmain.display.getCurrent();
		}
		return canvas;
	}

	public static void waitFor(String what, cond c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.ok()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Holds a key for ms milliseconds; the events reach the canvas on the display's event thread */
	public static void hold(int key, long ms) throws Exception {
		JAmain.display.callSerially(() -> canvas.keyPressed(key));
		Thread.sleep(ms);
		JAmain.display.callSerially(() -> canvas.keyReleased(key));
		Thread.sleep(100);
	}

	public static void press(int key) throws Exception {
		hold(key, 150);
	}

	static Field field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) throws Exception {
		return (T) field(o, name).get(o);
	}

	/** Sets a field on the display's event thread, between two frames */
	public static void set(Object o, String name, Object v) throws Exception {
		Field f = field(o, name);
		serially(() -> f.set(o, v));
	}

	public interface action {
		void run() throws Exception;
	}

	/** Runs a on the display's event thread, between two frames, and waits for it */
	public static void serially(action a) throws Exception {
		Exception[] failed = {null};
		boolean[] done = {false};
		JAmain.display.callSerially(() -> {
			try {
				a.run();
			} catch (Exception e) {
				failed[0] = e;
			}
			done[0] = true;
		});
		waitFor("the event thread", () -> done[0]);
		if (failed[0] != null) throw failed[0];
	}

	public static protagonist player() throws Exception {
		return get(canvas, "mainsprite");
	}

	public static boolean loading() throws Exception {
		return get(canvas, "loading");
	}

	/** Takes a main menu item (0 New game, 1 Continue) and closes the level's welcome box */
	public static void play(int item) throws Exception {
		waitFor("the menu", () -> JAgamecanvas.menumode);
		for (int i = 0; i < item; i++) press(DOWN);
		press(FIRE);
		waitFor("the level", () -> !JAgamecanvas.menumode && !loading() && canvas.mb != null && player() != null);
		closeBox();
	}

	public static void closeBox() throws Exception {
		messagebox box = canvas.mb;
		while (canvas.mb == box && box != null) {
			press(FIRE);
		}
	}

	/** Puts the player with its feet on the floor row of cell (x, row) */
	public static void moveTo(int x, int row) throws Exception {
		protagonist p = player();
		serially(() -> p.setPosition(x * 20, row * 26 - p.getHeight() - 13));
		Thread.sleep(150);
	}

	/** Goes back to the main menu through the pause menu */
	public static void toMenu() throws Exception {
		if (JAgamecanvas.menumode && player() == null) return;
		if (!JAgamecanvas.menumode) press(POUND);
		waitFor("the pause menu", () -> JAgamecanvas.menumode);
		press(DOWN);
		press(FIRE);
		waitFor("the main menu", () -> JAgamecanvas.menumode && player() == null);
	}

	/** The live entity of a type, or null */
	public static entity entity(int type) {
		for (entity e : JAgamecanvas.rtEntity) {
			if (e != null && !e.garbage && e.type == type) return e;
		}
		return null;
	}

	/** Saves a record as a finished level does, so Continue starts from it */
	public static void save(String record) throws Exception {
		serially(() -> {
			Utils.OpenSG("JAOS2");
			Utils.savedata(record);
			Utils.CloseSG();
		});
	}
}
