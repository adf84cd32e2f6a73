/*
 * Keeps the live bullets of one weapon as sprites inserted into the game's layer manager just
 * above the player, with a parallel vector of short[5] motion records. Index i in both vectors is
 * the same bullet, and removeBullet drops both together. newShoot creates a bullet, update draws
 * and moves each bullet once per tick and removes it when its step count runs out, and
 * collidesWith removes the first bullet that hits a sprite.
 */
package com.ElvaRex.custom;

import QuareTix.JAgamecanvas;
import QuareTix.JAmain;

import com.ElvaRex.tools.ImageTiles;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class weapon{
	public int power;
	private int actualWeapon;
	private Vector firelist,vDirection;
	public static Image wimg=null;
	public int fw,fh;
	int fxs=0,fys=0;
	private int[] FrameSeq;//optional
	private int frames;
	int tcol=0,trow=0;
	private String sRes=null;
	int vel=0;

	private Image weapons;

	public weapon(Image weapon){
		this(weapon,1,0,0,"");
	}

	public weapon(String resource, int fr,int tc, int tr) {
		this(ImageTiles.createImage(resource, JAmain.cacheit), fr,tc,tr,"");
		frames=fr;
		sRes=resource;
	}

	public weapon(Image weapon, int fr,int tc, int tr,String res) {
		actualWeapon=0;
		power=5;
		// With no grid the image is one row of fr frames, so a 64x16 image with fr=4 gives 16x16
		// frames; otherwise it splits into tc columns and tr rows.
		if(tc==0 && tr==0){
			fh=weapon.getHeight();
			fw=weapon.getWidth()/fr;
		}else{
			fw=weapon.getWidth()/tc;
			fh=weapon.getHeight()/tr;
		}
		weapons=weapon;
		firelist=new Vector();
		vDirection=new Vector();
		frames=fr;
		tcol=tc;
		trow=tr;
		sRes=res;
	}
	
	public void setWeapon(int wid){
		actualWeapon=wid;
	}
	
	public void setWeapon(int wid,int[] frameseq){
		actualWeapon=wid;
		FrameSeq=frameseq;
	}
	
	public int getWeapon(){
		return actualWeapon;
	}

	/**
	 * vx and vy must not both be 0, since the step count divides 100 by the larger one; when the
	 * two are equal in size, vy is used.
	 */
	public boolean newShoot(int x, int y, int vx, int vy){
		Sprite f=new Sprite(weapons,fw,fh);
		// A set frame sequence animates the bullet; otherwise the bullet shows the single frame
		// numbered by the current weapon id.
		if(FrameSeq!=null)f.setFrameSequence(FrameSeq);
		else f.setFrame(actualWeapon);

		JAgamecanvas.lmanager.insert(f,JAgamecanvas.PlayerLMIndex+1);
		f.defineReferencePixel(f.getWidth()>>1,f.getHeight()>>1);
		// Collisions use a full-height strip a quarter of the frame wide, starting a quarter of
		// the way in.
		f.defineCollisionRectangle(f.getWidth()>>2,0,f.getWidth()>>2,f.getHeight());
		firelist.addElement(f);

		// [0] and [1] are the per-tick step and [2] is the number of steps left. [2] is 100
		// divided by the larger component, so vx=8 gives 12 steps. [3] is a downward speed that
		// starts at 0, and [4] is 1 for a diagonal shot.
		short[] vect=new short[5];
		vect[0]=(short)vx;
		vect[1]=(short)vy;
		if(Math.abs(vect[0])>Math.abs(vect[1]))vect[2]=(short)Math.abs(100/vect[0]);
		else vect[2]=(short)Math.abs(100/vect[1]);
		if(vx!=0&&vy!=0)vect[4]=1;
		vDirection.addElement(vect);

		((Sprite)firelist.lastElement()).setPosition(x,y);
		return true;
	}

	/**
	 * Checks rectangles only and removes at most one bullet per call, the first hit in list order.
	 */
	public boolean collidesWith(Sprite other) {
		int siz=firelist.size();
		for(int i=0;i<siz;i++) {
			if (((Sprite)firelist.elementAt(i)).collidesWith(other, false)) {
				removeBullet(i);
				return true;
			}
		}
		return false;
	}

	private void removeBullet(int elm) {
		JAgamecanvas.lmanager.remove((Sprite)firelist.elementAt(elm));
		firelist.removeElementAt(elm);
		vDirection.removeElementAt(elm);
		firelist.trimToSize();
		vDirection.trimToSize();
	}

	/**
	 * Also empties the motion records, so both vectors stay the same length.
	 */
	public void releaseAll(){
		while(firelist.size()>0){
			JAgamecanvas.lmanager.remove((Sprite)firelist.lastElement());
			firelist.removeElement(firelist.lastElement());
		}
		vDirection.removeAllElements();
	}

	public void update(Graphics g){
        for(int i=0;i<firelist.size();i++) {
			//se ha frames
			if(FrameSeq!=null)((Sprite)firelist.elementAt(i)).nextFrame();
			// Bullets moving right are drawn mirrored.
			if(((short[])vDirection.elementAt(i))[0]>0)((Sprite)firelist.elementAt(i)).setTransform(Sprite.TRANS_MIRROR);
			else ((Sprite)firelist.elementAt(i)).setTransform(Sprite.TRANS_NONE);
			((Sprite)firelist.elementAt(i)).paint(g);
			// A bullet moves for [2] ticks and is painted before each move, then removed on the
			// following tick, so vx=8 travels 96 px in 12 steps.
			if(((short[])vDirection.elementAt(i))[2]>0){
				((Sprite)firelist.elementAt(i)).move(((short[])vDirection.elementAt(i))[0],((short[])vDirection.elementAt(i))[1]);
		            ((short[])vDirection.elementAt(i))[2]--;
				// For a diagonal shot [3] grows by 1 each tick, so the bullet drops along an arc.
				if(((short[])vDirection.elementAt(i))[4]==1){
					((Sprite)firelist.elementAt(i)).move(0,((short[])vDirection.elementAt(i))[3]);
					((short[])vDirection.elementAt(i))[3]++;
				}
			}
			else {
				removeBullet(i);
				break;//array ridimensionato e scompattato, il prossimo elemento al posto di
				//quello appena eliminato sarebbe non aggiornato
			}
		}
	}
}
