/*
 * Checks that each public no-argument sound method opens an existing file in the sounds folder
 * that starts with the "#!AMR\n" header.
 */
package com.ElvaRex.custom.media.MMAPITH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;

import QuareTix.JAmain;

public class soundsTest {
	@Test
	public void everyEffectOpensItsOwnAmrFile() throws Exception {
		String[] opened = {null};
		// The anonymous subclass replaces the package-private start, so each stream's first six
		// bytes are read and no Player is ever made.
		gamesounds sounds = new gamesounds(JAmain.RES + "sounds/") {
			void start(InputStream is) {
				try {
					assertNotNull(opened[0] + " has no file", is);
					byte[] head = new byte[6];
					is.read(head);
					assertEquals(opened[0], "#!AMR\n", new String(head, "ISO-8859-1"));
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
			}
		};
		sounds.initSounds("amr", "amr");
		int effects = 0;
		for (Method m : gamesounds.class.getDeclaredMethods()) {
			// initSounds takes two parameters, so only the effect methods count; exactly 10 are
			// expected.
			if (Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 0) {
				opened[0] = m.getName();
				m.invoke(sounds);
				effects++;
			}
		}
		assertEquals(10, effects);
	}
}
