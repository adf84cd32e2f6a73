/*
 * Loads images from a packed archive made of records, each an 8-byte little-endian header (name
 * length, image length), then the name, then the image bytes, and caches decoded images in a
 * shared Hashtable keyed by JAmain.GFX plus the record name. setClass and copyPAK2ram must run
 * before createImage or LoadImageFromRAMPAK, which scan the in-memory copy through the shared
 * PAKposition and EOF cursor. LoadImageFromPAK streams the resource at PAK_PATH instead. When no
 * record matches, both loaders fall back to Image.createImage(path). forcedShake and icRemove
 * release cached images.
 */
package com.ElvaRex.tools;

import QuareTix.JAmain;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ImageTiles {

	public static String PAK_PATH = "";
	static Class theClass = null;
	static Hashtable imagecache = null;
	static StringBuffer imgstrb = new StringBuffer();
	static boolean EOF = false;
	static byte[] imagesPAK = null;
	static int PAKsize = 0;
	static int PAKposition = 0;

	/**
	 * carica le immagini dalla lista hash/file esterno
	 */

	public static final Image createImage(String path, boolean cr) {
		Image res = null;
		if (imagecache == null) {
			imagecache = new Hashtable();
		}
		try {
			if (imagecache.containsKey(path)) {
				res = (Image) imagecache.get(path);
			} else {
				// A cache miss scans the in-memory archive, and cr decides whether the decoded
				// image is cached.
				res = LoadImageFromRAMPAK(path, cr, false);
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory while decoding gives null instead of propagating the error.
			res = null;
		}
		return res;
	}

	public static void forcedShake() {
		if (imagecache != null) {
			imagecache.clear();
			imagecache = null;
		}
		JAmain.Systemgc();
	}

	public static void icRemove(String elem) {
		if (imagecache != null) {
			imagecache.remove(elem);
		}
		JAmain.Systemgc();
	}

	public static final Image getImageFromRes(String path) {
		if(imagecache == null){
			return null;
		} else if (imagecache.containsKey(path)) {
			return (Image) imagecache.get(path);
		}
		return null;
	}

	public static void setClass(Class myC) {
		theClass = myC;
	}

	public static Image LoadImageFromPAK(String path, boolean cp, boolean load) {
		if (imagecache == null) {
			imagecache = new Hashtable();
		}
		InputStream isp = null;
		try {
			isp = theClass.getResourceAsStream(PAK_PATH);
			int ofret = 0;
			byte[] buf = new byte[128];
			int strlen = 0;
			int imglen = 0;
			while ((ofret >= 0) && (isp.read(buf, 0, 8) != -1)) {

				strlen = ImageTiles.asIntOtherEndian(buf, 0);
				imglen = ImageTiles.asIntOtherEndian(buf, 4);
				ofret = isp.read(buf, 0, strlen);
				String nomeimg = new String(buf, 0, strlen);
				nomeimg = JAmain.GFX + nomeimg;
				// With load set, every record is decoded and, if cp, cached, and scanning goes on
				// to the end of the stream instead of returning early.
				if (nomeimg.compareTo(path) == 0 || load) {
					byte[] imgbuf = new byte[imglen];
					int nimg = 0;
					do {
						// A single read may return fewer bytes than asked, so reading repeats
						// until imglen bytes arrive or the stream ends.
						ofret = isp.read(imgbuf, nimg, imglen - nimg);
						nimg = nimg + ofret;
					} while ((ofret != -1) && (nimg < imglen));
					Image image = Image.createImage(imgbuf, 0, imglen);
					if (cp) {

						imagecache.put(nomeimg, image);

					}

					if (!load) {
						try {
							isp.close();
						} catch (Exception e) {
						}
						return image;
					}

				} else {
					// skip may pass fewer bytes than asked, so it is called until the image is passed
					long left = imglen;
					while (left > 0 && (ofret = (int) isp.skip(left)) > 0) {
						left -= ofret;
					}
				}
			}

		} catch (Exception e2) {

			e2.printStackTrace();
		}
		try {
			isp.close();
		} catch (Exception e) {
		}

		try {

			// Reached when no record matched or a load pass finished, so the path is tried as a
			// standalone resource, giving null if that fails.
			return Image.createImage(path);

		} catch (Exception e) {
			return null;
		}
	}

	public static void copyPAK2ram(String file) {
		InputStream is;
		PAKsize = 0;
		int ofret = 0;
		try {
			is = theClass.getResourceAsStream(file);
			// The resource length is not known beforehand, so a first pass counts the bytes one at
			// a time to size imagesPAK before a second stream fills it.
			while ((ofret = is.read()) != -1)
				PAKsize++;
			is.close();
			is = null;

			JAmain.Systemgc();
			int nimg = 0;
			imagesPAK = new byte[PAKsize];
			is = theClass.getResourceAsStream(file);
			do {
				ofret = is.read(imagesPAK, nimg, PAKsize - nimg);
				nimg = nimg + ofret;
			} while ((ofret != -1) && (nimg < PAKsize));
			is.close();
			is = null;
			JAmain.Systemgc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void destroyRAMPAK() {
		PAKsize = 0;
		PAKposition = 0;
		imagesPAK = null;
		EOF = false;
		JAmain.Systemgc();
	}

	public static void resetPAKposition() {
		PAKposition = 0;
		EOF = false;
	}

	static void skipPAKbytes(int nbytes) {
		// A step that would reach or pass the end sets EOF without moving, so the record loop
		// stops: with PAKsize 100 and PAKposition 92, skipping 8 gives 100 >= 100 and sets EOF.
		if (PAKposition + nbytes >= PAKsize) {
			EOF = true;
		} else
			PAKposition += nbytes;
	}

	static byte[] JAread(int start, int end) {
		byte[] res = null;

		int nbytes = end - start;
		// Unlike skipPAKbytes, this uses >, so a read may end exactly at PAKsize.
		if (PAKposition + nbytes > PAKsize) {
			EOF = true;
		} else {
			res = new byte[nbytes];
			for (int i = 0; i < nbytes; i++) {
				res[i] = imagesPAK[PAKposition + i + start];
			}
			PAKposition += nbytes;
		}
		return res;

	}

	public static Image LoadImageFromRAMPAK(String path, boolean cp, boolean load) {
		Image image = null;
		if (imagecache == null) {
			imagecache = new Hashtable();
		}
		try {
			resetPAKposition();
			int strlen = 0;
			int imglen = 0;
			while (!EOF) {
				// Both header fields are read at the current position before skipPAKbytes(8) moves
				// past them.
				strlen = ImageTiles
						.asIntOtherEndian(imagesPAK, PAKposition + 0);
				imglen = ImageTiles
						.asIntOtherEndian(imagesPAK, PAKposition + 4);
				skipPAKbytes(8);
				imgstrb.setLength(0);
				for (int i = 0; i < strlen; i++) {
					imgstrb.append((char) imagesPAK[PAKposition + i]);
				}
				skipPAKbytes(strlen);
				String nomeimg = imgstrb.toString();
				nomeimg = JAmain.GFX + nomeimg;
				if (nomeimg.compareTo(path) == 0 || load) {
					// The image is decoded straight from the archive bytes at PAKposition. With
					// load set, the first record is returned and always cached.
					image = Image.createImage(imagesPAK, PAKposition, imglen);
					if (cp || load) {
						imagecache.put(nomeimg, image);
					}
					return image;
				} else {
					skipPAKbytes(imglen);
				}
			}
		} catch (Exception e2) {
			
			e2.printStackTrace();
		}

		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			image = null;
		}
		return image;
	}

	public static int asIntOtherEndian(byte a[], int index) {
		// Reads the four bytes of a as a little endian int
		// Bytes 0x10, 0x02, 0, 0 give 16 + 2*256 = 528. ubyteTOint keeps negative bytes from
		// sign-extending.
		return ubyteTOint(a[index++]) + (ubyteTOint(a[index++]) << 8)
				+ (ubyteTOint(a[index++]) << 16)
				+ (ubyteTOint(a[index]) << 24);
	}

	public static int ubyteTOint(byte ubyte) {
		int out = ubyte;
		// A byte such as -1 becomes 255, so values run from 0 to 255.
		if (out < 0)
			out += 256;
		return out;
	}


}
