package com.ElvaRex.tools;

import QuareTix.JAmain;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

/**
 * Utility Class
 * with collision detection and savegame
 */
public abstract class Utils
{

	/**
	 * variabili per SaveGame
	 */
	public static String resource;
	public static RecordStore savedgame;


	/**
	 * metodi per la gestione del savegame
	 */
	public static void OpenSG(String resource)
	{
		Utils.resource = resource;
		try
		{
			savedgame = RecordStore.openRecordStore(resource, true);
		}catch (Exception e){e.printStackTrace();}
	}

	public static void CloseSG()
	{
		try
		{
			savedgame.closeRecordStore();
		}catch (Exception e){e.printStackTrace();}
	}

	public static void savedata( String saved )
	{
		byte[] sG = saved.getBytes();
		try
		{
			// Only one record is kept. Once any record exists, the id just below the next free id
			// is overwritten. An empty store gets its first record.
			int numrec = savedgame.getNextRecordID();
			if((numrec-1)>0)
			{
				savedgame.setRecord(numrec-1, sG, 0, sG.length);
			}
			else
			{
				savedgame.addRecord( sG, 0, sG.length );
			}
			numrec = savedgame.getNumRecords();

		}catch (Exception e){e.printStackTrace();}
	}

	public static String loaddata( )
	{
		String output = null;
		byte[] buffer = null;
		try
		{
			int numrec = savedgame.getNextRecordID();
			// Returns null when the store has never held a record or when reading fails.
			if((numrec-1)>0)
			{
				buffer = savedgame.getRecord(numrec-1);
			}
		}catch (Exception e){e.printStackTrace();}
		if(buffer!=null)
		{
			output = new String(buffer);
		}
		return(output);
	}


	/**
	 * metodi utilty per il calcolo delle collisioni
	 */

	public static boolean intersecate(int tx,int ty,int tw,int th,int bx1,int by1,int bw1,int bh1)
	{
		//Retorna true si existe intersecion

		if (tx>bx1+bw1) return(false);
		// The comparisons are strict, so boxes whose edges only touch count as intersecting.
		if (bx1>tx+tw) return(false);
		if (ty>by1+bh1) return(false);
		if (by1>ty+th) return(false);

		return(true);
	}

	public static int calcDirection(int ax, int ay, int bx, int by)
	{
		int dir = 0; // 0 su 1 destra 2 giu 3 sinistra
		int cost1 = 1;
		int cost2 = 2;
		int cost3 = 3;

		int dx =  (bx-ax);
		int dy =  (by-ay);

		// Avoids dividing by zero for a purely horizontal offset. Tet is an integer ratio: dx=3,
		// dy=5 gives 0, so the vertical direction wins unless |dx| >= |dy|. On an axis several
		// quadrant blocks match and the last one decides.
		if(dy==0) dy++;
		int Tet = Math.abs(dx/dy);

		//primo quadrito
		if ((dx>=0 && dy>=0) ) // 0 - 90
		{
			if ( Tet>=1 ) dir=cost1;
			else dir=cost2;
		}

		if ((dx>=0 && dy<=0) ) // 270 - 360
		{
			if ( Tet>=1 ) dir=cost1;
			else dir=0;
		}

		if ((dx<=0 && dy<=0) ) // 180 - 270
		{
			if ( Tet>=1 ) dir=cost3;
			else dir=0;
		}
		if ((dx<=0 && dy>=0) ) // 90 - 180
		{
			if ( Tet>=1 ) dir=cost3;
			else dir=cost2;
		}
		return(dir);
	}


	static TiledLayer lay = null;
	static boolean jumping = false;

	public static final byte UP			= 1,
							 LEFT		= 2,
							 DOWN		= 4,
							 RIGHT		= 8,
							 SLOPELEFT  = 16,
							 SLOPERIGHT = 32;

	/**
	 * The box shared by checkH and checkV is set in CollisionTest. It is inset by a quarter of the
	 * width on each side, so x=10 and width=16 give 14 to 22. Its bottom is extended by probe.
	 */
	static int cYStart, cYEnd,
			   cXStart, cXEnd,
			   cw, ch;

	public static int checkV(Sprite sprite)
	{
		int dir = 0;
		int coly = cYEnd / ch;
		int colyu = cYStart / ch;
		int colx = 0;
		int lim = 0;
		int deltay=0;

		for(colx=cXStart; colx<cXEnd; colx++)
		{
			lim = colx/cw;
			// Cells are tested as bit flags. An UP cell under the bottom row pushes the sprite up
			// by its overlap: ch=8 and cYEnd=35 move it up 3. This is skipped while jumping.
			if(jumping==false && (lay.getCell(lim,coly)&UP)>0 )
			{
				deltay += -(cYEnd%ch);
				dir = DOWN;
			}

			if ( (lay.getCell(lim,colyu)&DOWN)>0 )
			{
				deltay += ch-(cYStart%ch);
				dir = UP;
			}
			if( deltay != 0 )
			{
				sprite.move(0,deltay);
				cYStart+=deltay;
				cYEnd+=deltay;
				// Stops at the first column that needs a correction and shifts the box, so the
				// other check sees the corrected position.
				break;
			}
		}
		return(dir);
	}

	public static int checkH(Sprite sprite)
	{
		int dir = 0;
		int colu = cXStart / cw;
		int cold = cXEnd / cw;
		int colx = 0;
		int lim = 0;
		int deltax=0;

		for(colx=cYStart; colx<cYEnd; colx++)
		{
			lim = colx/ch;
			if ( (lay.getCell(cold,lim)&LEFT)>0 )
			{
				deltax += -(cXEnd%cw);
				dir = RIGHT;
			}
			if ( (lay.getCell(colu,lim)&RIGHT)>0 )
			{
				deltax += cw-(cXStart%cw);
				dir = LEFT;
			}
			if( deltax != 0 )
			{
				sprite.move(deltax,0);
				cXStart+=deltax;
				cXEnd+=deltax;
				break;
			}
		}
		return(dir);
	}

	public static int CollisionTest(TiledLayer l,Sprite sprite,int probe,boolean jumpin,boolean drop) //ritorna dove si blocca
	{
		lay = l;
		jumping=jumpin;

		int ret=0;

		cw = lay.getCellWidth();
		ch = lay.getCellHeight();

	   cXStart = sprite.getX()+(sprite.getWidth() >>2);
	   cXEnd = (sprite.getX()+sprite.getWidth())-(sprite.getWidth() >>2);

	   cYStart = sprite.getY() ;
	   cYEnd = sprite.getY()+sprite.getHeight()+probe;

		// On the ground, horizontal is resolved first; when jumping or dropping, vertical goes
		// first. The returned codes DOWN, UP, RIGHT and LEFT are ORed together.
		if(drop==false && jumpin==false)
		{
			ret = ret|checkH(sprite);
			ret = ret|checkV(sprite);
		}
		else
		{
			ret = ret|checkV(sprite);
			ret = ret|checkH(sprite);
		}

		return (ret);
	}


	/**
	 * caricamento livelli mediante PAK
	 */

	static int LEVsize = 0;
	static byte[] levelsPAK = null;
	static int LEVposition = 0;
	static boolean EOF = false;
	static Class theClass = null;
	public static void setClass(Class myC) {theClass = myC;}

	public static void resetLEVposition() {LEVposition = 0;EOF = false;}

	public static void copyLEV2ram(String file)
	{
		InputStream is;
		LEVsize = 0;
		int ofret = 0;
			try
			{
				is = theClass.getResourceAsStream(file);
				while ((ofret = is.read())!=-1) LEVsize++;
				is.close();
				is=null;

				JAmain.Systemgc();
				int nimg =0;
				levelsPAK = new byte[LEVsize];
				is = theClass.getResourceAsStream(file);
				do
				{
					ofret = is.read(levelsPAK,nimg,LEVsize-nimg);
					nimg = nimg + ofret;
				}while( (ofret!=-1) && (nimg < LEVsize)) ;
				is.close();
				is=null;
				JAmain.Systemgc();
			}catch (Exception e){e.printStackTrace();}
	}

    static byte[] JAread(int start, int end)
	{
        byte[] res = null;

        int nbytes = end-start;
        if (LEVposition + nbytes > LEVsize)
		{
            EOF = true;
        }
		else
		{
			res = new byte[nbytes];
            for(int i = 0; i < nbytes; i++)
			{
                res[i] = levelsPAK[LEVposition + i + start];
            }
            LEVposition += nbytes;
        }
        return res;
    }

    static void skipLEVbytes(int nbytes)
	{
        if (LEVposition + nbytes >= LEVsize)
		{
            EOF = true;
        }
		else LEVposition += nbytes;
    }

    static char[] ltag = {'B', 'M', 'E'};

	private static byte[][] loadPAKLevelLayer(String sig, int c, boolean reset)
	{
		byte[][] lev = null;
		if(reset) resetLEVposition();
		try
		{
			int i = 0, j = 0;
			int pimg = 0;
			int crtag = 0;
			while ((!EOF))
			{
				// Matches sig byte by byte. A mismatch starts the match again, with that byte as its
				// first char when it fits. After sig come one byte of width and one of height, each 0
				// to 255, then w*h tiles row by row.
				if(levelsPAK[LEVposition] == (byte)sig.charAt(crtag))
				{					
					crtag++;
					if(crtag>=sig.length())
					{
						skipLEVbytes(1);
						int w = levelsPAK[LEVposition];
						if (w < 0) w += 256; // convert to +ve range
						skipLEVbytes(1);
						int h = levelsPAK[LEVposition];
						if (h < 0) h += 256; // convert to +ve range
						skipLEVbytes(1);

						lev = new byte[w][h];

						pimg=0;
						for ( j = 0; j < h ; j++ )
						{
							for ( i = 0; i < w; i++ )
							{
								byte tile = levelsPAK[LEVposition];
								skipLEVbytes(1);
								if (c == 1)
								{
									// With c == 1 every tile is shifted up by one, and byte values
									// that wrap to -128 or -127 are replaced by 18 or 24. For
									// example, 127 becomes -128 and then 18.
									if (tile == 255) tile++;
									lev[i][j] = (byte) (tile + 1);
								}
								else lev[i][j] = tile;
								if (lev[i][j] == -128) lev[i][j] = 18;
								else if(lev[i][j] == -127) lev[i][j] = 24;
							}
						}
						break;
					}
				}
				else crtag = (levelsPAK[LEVposition] == (byte)sig.charAt(0)) ? 1 : 0;
				skipLEVbytes(1);
				
			}
			// not found from the current position: search once more from the start
			if(lev==null) lev = reset ? new byte[0][0] : loadPAKLevelLayer(sig,c,true);
		}catch (Exception e){lev = new byte[0][0];e.printStackTrace();}
		return lev;
	}

    private static byte[][] loadLevelLayer(InputStream is, String sig, int c)
	{
        byte[][] lev;
        byte[] buf;  // temp byte buffer for use
        try
		{
			int i = 0, j = 0;

			// Locate and read in stream from given sig string
			buf = new byte[1];
			int mlen = 0;
			while (true)
			{
				is.read(buf, 0, 1);
				if (buf[0]== (byte)sig.charAt(mlen))
				{
					mlen++;
					if (mlen >= sig.length()) break;
				}
				else mlen = (buf[0] == (byte)sig.charAt(0)) ? 1 : 0;
			}

			int w = is.read();
			if (w < 0) w += 256; // convert to +ve range

			int h = is.read();
			if (h < 0) h += 256; // convert to +ve range

			lev = new byte[w][h];

			buf = new byte[1];
			for ( j = 0; j < h; j++ )
			{
				for ( i = 0; i < w; i++ )
				{
					is.read(buf, 0, 1);
					byte tile = buf[0];
					if (c == 1)
					{
						if (tile == 255) tile++;
						lev[i][j] = (byte) (tile + 1);
					}
					else lev[i][j] = tile;
					if (lev[i][j] == -128) lev[i][j] = 18;
					else if(lev[i][j] == -127) lev[i][j] = 24;
				}
			}
        }catch (Exception e){lev = new byte[0][0];}
        return lev;
    }

    public static byte[][] getTileMap(InputStream is, String fileIn, int cla)
	{
        int c = 1;
        if (cla == 2) c = 0; // enemy layer: tiles are kept unshifted

		// The signature is fileIn, then 'B', 'M' or 'E' chosen by cla, then "!", so cla must be 0
		// to 2. The search resumes from the last layer's position and rescans from the start once.
		return loadPAKLevelLayer(fileIn + ltag[cla] + "!", c, false);
    }





	/**
	 * gestione dei font.
	 */

	private static final int[] font_size = {6,5,5,5,5,5,5,6,5,6,6};
	private static int[]	   font_index;
	private static Image   numeri;

	public static void initFonts(String fonts)
	{
		// The font image is loaded once, but the offsets are rebuilt on each call.
		if(numeri==null) numeri = ImageTiles.createImage(fonts,false);
		int k=0;
		font_index = new int[font_size.length];
		font_index[0] = 0;
		for(k=1;k<font_size.length;k++)
		{
			// Each glyph starts where the previous one ends: 0, 6, 11, 16 and so on.
			font_index[k] = font_index[k-1]+font_size[k-1];
		}
	}

	public static void drawString(Graphics g,String str,int x,int y)
	{
		int k=0,
			xpos=0,
			xlen=0,
			xstar=0;
		int len = str.length();
		int h = numeri.getHeight();
		for(k=0;k<len;k++)
		{
			// Indexing by char minus '0' maps only '0' through ':' to the 11 glyphs. Any other
			// character throws.
			int val = str.charAt(k)-'0';
			xlen = font_size[val];
			xstar=font_index[val];
			g.setClip(x+xpos,y,xlen,h);
			// Clips to one glyph cell and shifts the strip left so that glyph lands at x+xpos.
			// The clip stays set after drawing.
			g.drawImage(numeri,x-(xstar-xpos),y,Graphics.TOP|Graphics.LEFT);
			xpos+=xlen;
		}
	}

}
