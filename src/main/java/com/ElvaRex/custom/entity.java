/*
 * Represents map actors as animated sprites: enemies, moving platforms, fixtures and pickups, with
 * behaviour chosen by the integer type and faction fields. A constructor or reinit sets the image,
 * collision layer, map size and type, then init resets all runtime state, sets the starting
 * animation and energy, lazily builds the explosion sprite that every instance shares, and gives
 * some types a weapon. Each game tick the caller passes the view rectangle and the protagonist to
 * update. update hides off-view entities, runs the branch for the faction (platform motion,
 * fixture effects, pickup collection), or for faction 0 runs the enemy logic, then advances the
 * animation and resolves tile collisions. subEnergy scales damage by level and, for faction 0,
 * starts the death animation and credits points to the player remembered by the last update.
 */
package com.ElvaRex.custom;

import QuareTix.JAgamecanvas;
import QuareTix.JAmain;

import com.ElvaRex.custom.media.MMAPITH.gamesounds;
import com.ElvaRex.tools.ImageTiles;
import com.ElvaRex.tools.Utils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class entity extends Sprite {
	/**
	 * STILL_ID through HITTED_ID (0..7) index the eight sequences in each row of animlist; the
	 * higher ids are compared against the protagonist's status.
	 */
	public static final int STILL_ID	= 0;
	public static final int WALK_ID		= 1;
	public static final int JUMP_ID		= 2;
	public static final int FALL_ID		= 3;
	public static final int DEATH_ID	= 4;
	public static final int FIRE_ID		= 5;
	public static final int FIREB_ID	= 6;
	public static final int HITTED_ID	= 7;
	public static final int CATCH_ID	= 8;
	public static final int DOWN_ID		= 9;
	public static final int KNOCK_ID	= 10;
	public static final int STILL2_ID	= 11;
	public static final int WALK2_ID	= 12;
	public static final int JUMP2_ID	= 13;
	public static final int FALL2_ID	= 14;
	
	/**
	 * setGarbage keeps visibility as the inverse of this flag.
	 */
	public boolean garbage;
	public Random randNum;
	/**
	 * -1 means no animation is running; update resets status to -1 at the end of each sequence,
	 * and the enemy logic picks a new action only then or during a hit.
	 */
	public int status, oldstatus;
	/**
	 * update branches on this: 0 runs the enemy logic, 1 and 4 carry the player, 3 is a fixture, 6
	 * is only shown or hidden, 7 is a pickup.
	 */
	public int faction;
	public boolean dead;
	public int speed;
	/**
	 * Number of ticks between frame steps; with speed 4 it is 2, so framecounter goes 0, 1, 2 and
	 * the frame advances on every third update.
	 */
	public int nextframe;
	public int framecounter;
	public TiledLayer layer, tileslayer;
	
	/**
	 * vel is the current fall step. platVelY is the vertical step of a faction 1 entity and flips
	 * sign when it reaches a turning cell. platVelX is added to the carried player's x.
	 */
	public int energy, vel=0, direction=0, platVelX=0, platVelY=0;
	public int type=-1;
	public int blinkframes;
	public boolean blinking;
	
	/**
	 * sourceY is the rest height that a faction 4 entity rises back to. targetX and targetY store
	 * the player's position when an attack starts; type 10 closes in on targetX.
	 */
	public int sourceX, sourceY;
	public int targetX, targetY;
	
	/**
	 * Map size in cells; Move multiplies these by the layer's cell size to clamp positions.
	 */
	public int Rows, Columns, rtSlot;
	public int spawnX, spawnY;
	
	public weapon gunshot;
	
	/**
	 * resKEY holds the hash of the resource name passed to a constructor or reinit.
	 */
	public int resKEY=0, startEnergy=0;
	/**
	 * Vertical offset that FireB passes to newShoot.
	 */
	public int wstartY;
	
	public gamesounds gs;
	
	/**
	 * Static, so every entity uses this single explosion sprite; a dying entity repositions it
	 * only when it is not already visible.
	 */
	public static Sprite fuoco;
	private boolean isNeeded;
	/**
	 * Divisor for the level-based damage reduction in subEnergy.
	 */
	private int scalefactor=27;
	
	/**
	 * Stored by each update call; subEnergy uses it to award points and skips that while it is
	 * still null.
	 */
	private protagonist player;
	private int dir=-1;
	
	private static final int ID_VPLATFORM 	= 1;
	private static final int ID_HPLATFORM 	= 2;
	private static final int ID_DPLATFORM 	= 3;
	private static final int ID_LPLATFORM 	= 4;
	private static final int ID_SHOP	 	= 5;
	private static final int ID_SIGN	 	= 6;
	private static final int ID_POWERUP		= 7;
		
	/**
	 * Vertical steps for type 40's hop; they sum to zero (-12-6+0+0+6+12), so each cycle ends at
	 * the starting height.
	 */
	private int[] jumping		= {-12,-6,0,0,6,12};
	private int[] fluttuaX		= {-4,-2,-1,0,1,2,4,2,1,0,-1,-2};
	
	// ENTITY ENERGY
	public static int[] entEnergy = {10,10,5,15,5,10,10,15,20,50,50,75,75};
	
	// ENTITY DAMAGE
	private int[] entPower = {1,2,0,3,5,3,2,5,2,4,0,0,0};
	
	// ENTITY POINTS
	private int[] entPOINTS = {300,300,50,100,75,100,25,100,150,500,250,250,350};
	
	/**
	 * Indexed as [type-1][status]; each of the 13 rows holds eight frame sequences, one for each
	 * status from 0 to 7, and the values are frame indices into the sprite's image strip.
	 */
	private static final int[][][] animlist = {
		// ( FERMO, CAMMINA, SALTO, CADUTA , MORTO  )
		{ { 0,1,0,1,0,1 }, { 2,3,4,3 }, {2} , {7}	, { 7,7,7,7,7,7,7,7 }, { 5,6,5,6 }, {5,6,5,6}, {7,7}},
		
		{ {1}, { 0,1,2,1 }, {5} , {5}	, { 5,5,5,5,5,5 }, { 3,4 }, {1}, {5,5}},
		{ { 1,1,1 }, { 0,1 }	, {0} , {0}	, { 2,2,2,3,3,3 }, { 0 }, {0} , {0,0} },
		{ {0,0,0}, {0,1,0,1}, { 0 } , {0}, { 4,4,4,4,4,4 }, {2,2,3}, {2,3}, {4,4}},
		{ {0,0,0}, {0,1,2,3,4}, { 0 } , {0}, { 5,5,5,5,5,5 }, {0}, {0}, {5,5}},
		{ {0,1}, {3,2,3,4}, { 6 } , {0}, { 5,5,5,5,5,5 }, {6}, {0}, {5,5}},
		{ {0,0,0}, {1,2,3,2}, { 0 } , {0}, { 4,4,4,4,4,4 }, {0}, {0}, {4,4}},
		{ {0}, {0,3}, {0}, {0}, {0},{1},{2}, {0,0} },
		{ {2}, {0}, {0}, {0}, {0},{0,1,0,1,0,1,0,1,0,1,0,1}, {0,1,0,1,0,1,0,1,0,1,0,1}, {0,0} },
		{ {0,0}, {5,6}, {0}, {0}, {4,4,4,4,4,4}, {2,1,2,3},{0}, {4,4}},
		{ {0,1,2,1}, {0}, {0}, {0}, {5,5,5,5,5,5}, {1,2,3,2},{0}, {4,4}},
		{ {0}, {0,1}, {0}, {0}, {3,4,3,3,3,4}, {1,2}, {0}, {2,2}},
		{ {0}, {0,1}, {0}, {0}, {3,3,3,3,3,3}, {0,1} , {0}, {2,2} }
	};
	
	int[] fs = null;
	String res;
	int frs;
	/**
	 * Number of frames in the explosion image strip; init divides the strip width by it.
	 */
	int numExplosions = 5;
	int[] fuocoFrames = { 0,0,0,1,2,3 };
	/**
	 * Set by Move when it clamps the entity at the map's bottom edge; update then deducts energy+1
	 * and clears it.
	 */
	public boolean rendezvous=false;
	
	/**
	 * Pickup kinds handled by POcollidesWith; a faction 7 entity uses type-14, so type 14 is kind
	 * 0 and type 19 is kind 5.
	 */
	public static final int CIAMBELLA = 0;
	public static final int CIOCCOLATO = 1;
	public static final int DISCONERO = 2;
	public static final int DISCOROSSO = 3;
	public static final int DISCOBLU = 4;
	public static final int MONETA = 5;
	public static final int SACCO = 6;
	public static final int TIMBROROSSO = 7;
	public static final int TIMBROBLU = 8;
	public static final int STATISTICA1 = 9;
	public static final int STATISTICA2 = 10;
	public static final int PLICO1 = 11;
	public static final int PLICO2 = 12;
	public static final int PLICO3 = 13;
	
	/**
	 * dropped makes types 35, 39 and 40 choose their direction only once. cframe steps through
	 * either jumping or fluttuaX.
	 */
	int platV_lastHit=-1;
	boolean dropped=false;
	int cframe=0;
	
	/**
	 * Uses the whole image as a single frame.
	 */
	public entity(Image image){
		super(image, image.getWidth(), image.getHeight());
	}
	
	/**
	 * Frames lie side by side, so frame width is image width divided by numFrames.
	 */
	public entity(Image image, int numFrames){
		super(image, image.getWidth()/numFrames, image.getHeight());
	}
	
	/**
	 * Reuses an existing instance. The image changes only when img is non-null, and the rest
	 * matches the full constructor; res must be non-null because its hashCode is taken.
	 */
	public void reinit(String res, Image img, int frames, int[] fs,TiledLayer tl, int Columns, int Rows, LayerManager lmanager, int type) {
		if (img != null) super.setImage(img, img.getWidth()/frames, img.getHeight());
		
		this.resKEY = res.hashCode();
		layer = tl;
		this.Columns = Columns;
		this.Rows = Rows;
		this.type = type;
		// init replaces this sequence through setAnim for types below 14, so fs stays in effect
		// only for higher types.
		super.setFrameSequence(fs);
		
		init();
	}
	
	public entity(String res, Image img, int frames, int[] fs,TiledLayer tl, int Columns, int Rows, LayerManager lmanager, int type) {
		super(img, img.getWidth()/frames, img.getHeight());
		this.resKEY = res.hashCode();
		layer = tl;
		this.Columns = Columns;
		this.Rows = Rows;
		this.type = type;
		super.setFrameSequence(fs);
		
		init();
	}
	
	/**
	 * Copies the sprite through Sprite's copy constructor and shares resKEY and the collision
	 * layer with ne; tileslayer is not carried over.
	 */
	public entity(entity ne,int[] fs,int Columns, int Rows, int type) {
		super(ne.getSprite());
		resKEY = ne.resKEY;
		layer = ne.layer;
		
		this.Columns = Columns;
		this.Rows = Rows;
		this.type = type;
		
		super.setFrameSequence(fs);
		
		init();
	}
	
	/**
	 * layer is the collision map used by Move, getCollisionFromPosition and Utils.CollisionTest;
	 * tileslayer serves getTileFromPosition.
	 */
	public void setLayers(TiledLayer l, TiledLayer t) {
		layer 		= l;
		tileslayer	= t;
	}
	
	public void init() {
		setGarbage(false);
		dead 	= false;
		status 	= oldstatus = -1;
		speed 	= 4;
		nextframe = 8 / speed;
		framecounter = 0;
		vel = 0;
		if(randNum==null) randNum = new Random();
		// The generator is reseeded from the clock on every init, including reinit.
		randNum.setSeed(System.currentTimeMillis());
		faction = 0;
		
		rtSlot 	= -1;
		spawnX  = -1;
		spawnY  = -1;
		sourceX	= 0;
		sourceY	= 0;
		targetX	= 0;
		targetY = 0;
		
		// A negative direction leaves the image untransformed, and setDirection mirrors it only
		// for positive values.
		direction = -1;
		platV_lastHit = -1;
		dropped = false;
		setDirection(direction);
		
		// status was just set to -1, so these calls apply; type 5 replaces the still animation
		// with walking.
		if (type < PLICO3+1)	setAnim(STILL_ID,true);
		if (type == 5)		setAnim(WALK_ID,true);
		
		// reference pixel will be set to the sprite's center
		super.defineReferencePixel( getWidth() / 2, getHeight() / 2 );
		// The collision box is the middle half in each axis: a 32x32 sprite gets x=8, y=8, w=16,
		// h=16.
		super.defineCollisionRectangle(super.getWidth()/4,super.getHeight()/4,super.getWidth()/2,super.getHeight()/2);
		
		// Loaded once for all instances and hidden until an entity dies.
		if(fuoco==null) {
			Image m = ImageTiles.createImage(JAmain.GFX+"mn.png",JAmain.cacheit);
			fuoco = new Sprite(m,m.getWidth()/numExplosions,m.getHeight());
			m=null;
			fuoco.setFrameSequence(fuocoFrames);
			fuoco.setVisible(false);
		}
		
		// Types 11-13 and 38 get a weapon; it is created only when none exists, so it survives
		// reinit.
		if (
			(type > 10 && type < 14) ||
			type == 38
		) {
			
			// wnumF packs the frame width and height as width*100+height, so 1624 gives 16 and 24.
			if(gunshot==null) {
				// SPARO
				gunshot = new weapon(
					JAmain.GFX+"a.png",
					JAgamecanvas.numWeapons, 
					JAgamecanvas.wnumF/100, 
					JAgamecanvas.wnumF%100
				);
				chooseWeapon( 0 );
			}
		}
		
		// Types 1 to 13 read entEnergy[type-1], so type 4 starts with 15; every other type starts
		// with 100. startEnergy keeps the value.
		if (type <= 13) energy = entEnergy[type-1];
		else energy = 100;
		
		startEnergy = energy;
	}
	
	public void setWeapon(String res, int iw, int fw, int fh) {
		gunshot = new weapon(res,iw,fw,fh);
	}
	
	public void chooseWeapon(int wnum) {
		gunshot.setWeapon(wnum);
	}
	
	public void chooseWeapon(int wnum, int[] wfs) {
		gunshot.setWeapon(wnum,wfs);
	}
	
	/**
	 * Works out the muzzle point from the facing and the shot's direction; returns true only when
	 * the entity is alive and the weapon accepts the shot.
	 */
	public boolean newShoot(int _vx, int _vy, int offY) {
		int x = getX();
		int y = getY();
		
		// With x=100 and width 32, a shot to the right starts at 116 and a shot to the left at 92.
		if (_vx > 0) x += getWidth() / 2;
		else if (_vx < 0) x -= getWidth()/4;
		
		// A purely vertical shot is centred horizontally on the sprite and starts at mid-height.
		if (_vy != 0 && _vx==0) {
			x += (getWidth() / 2) - (gunshot.fw / 2);
			y += getHeight() / 2;
		}
			
		if(!dead && gunshot.newShoot(x,y+offY, _vx, _vy)) return true;
		
		return false;
	}
	
	/**
	 * Returns false when this entity has no weapon.
	 */
	public boolean GUNcollidesWith(Sprite spr) {
		if(gunshot!=null) {
			return gunshot.collidesWith(spr);
		} else return false;
	}
	
	public void updateFire2LM() {
		JAgamecanvas.lmanager.insert(fuoco, 1);
	}
	
	public Sprite getSprite() {
		return this;
	}
	
	/**
	 * Clamps the new position into the map, keeping a 4 px margin at the right and bottom edges:
	 * with 20 columns of 16 px and width 24, x is capped at 320-28=292.
	 */
	public void Move(int _vx, int _vy) {
		int next_x = getX() + _vx;
		int next_y = getY() + _vy;
		
		if ( next_x < 0 ) {
			next_x = 0;
		} else if ( next_x + super.getWidth() + 4> Columns * layer.getCellWidth() ) {
			next_x = (Columns * layer.getCellWidth()) - (super.getWidth() + 4);
		}

		// Only the bottom clamp sets rendezvous; the top clamp does not.
		if ( next_y < 0 ) {
			next_y = 0;
		} else if ( next_y + super.getHeight() + 4> Rows * layer.getCellHeight() ) {
			next_y = (Rows * layer.getCellHeight()) - (super.getHeight() + 4);
			rendezvous=true;
		}
		
		super.setPosition(next_x, next_y);
	}
	
	public void setAnim(int next_status) {
		setAnim(next_status, false);
	}

	/**
	 * When an animation is running and force is false, the request is dropped and only oldstatus
	 * is overwritten, so unforced requests take effect only while status is -1. Otherwise the
	 * sequence restarts at frame 0.
	 */
	public void setAnim(int next_status, boolean force) {
		if (status != -1 && !force) {
			oldstatus = status;
		} else {
			status = next_status;
			super.setFrameSequence(animlist[type-1][status]);
			framecounter=0;
			super.setFrame(0);
		}
	}

	/**
	 * The bonus sound plays on every call. Kinds 0..13 apply an effect, hide the sprite and return
	 * true; update then marks the entity dead. Any other kind returns false.
	 */
	public boolean POcollidesWith(protagonist p,int classid) {
		if(gs!=null)  gs.bonus();
		
		isNeeded=false;
		//ecco la logica del raccogliere bonus
		switch (classid) {
			case CIAMBELLA:
				p.setEnergy(p.energy+5);
				isNeeded=true;
			break;
			case CIOCCOLATO:
			
				p.setEnergy(p.energy+10);
				isNeeded=true;
			break;
			case DISCONERO:
				p.floppy+=3;
				isNeeded=true;
			break;
			case DISCOROSSO:
				p.floppy+=5;
				isNeeded=true;
			break;
			case DISCOBLU:
				p.floppy+=10;
				isNeeded=true;
			break;
			// Math.abs of nextInt()%3 is 0..2, so a coin gives 1 to 3 gold; the sack below gives 5
			// to 9.
			case 5:p.setGold(p.gold+(Math.abs(randNum.nextInt()%3) + 1));isNeeded=true;break;
			case 6:p.setGold(p.gold+(Math.abs(randNum.nextInt()%5) + 5));isNeeded=true;break;
		}
		
		//obj
		if(classid>=7 && classid<=13) {
			// Kinds 7 to 13 count toward the level's collected objects.
			p.objects++;
			isNeeded=true;
		}
		
		// The sound plays only when the count equals the level's target exactly; needobj is
		// indexed by level-1.
		if(p.objects==JAgamecanvas.needobj[JAgamecanvas.level-1]) {
			if(gs!=null)   gs.yahoo();
		}

		if(isNeeded) {
			super.setVisible(false);
			return true;
		}
		
		return false;
	}
	
	public int getTileFromPosition(int x, int y) {
		return tileslayer.getCell(x / tileslayer.getCellWidth(), y / tileslayer.getCellHeight());
	}
	
	public int getCollisionFromPosition(int x, int y) {
		return layer.getCell(x / layer.getCellWidth(), y / layer.getCellHeight());
	}
	
	/**
	 * Scans entityTab from its last entry; each entry is {value, column, row}. Returns the value
	 * of the first match found, or 0 when no entry matches the cell.
	 */
	public int getEntityFromPosition(int x, int y) {
		int col	= x / layer.getCellWidth();
		int row	= y / layer.getCellHeight();
		
		for(int j=JAgamecanvas.entityTab.size()-1;j>=0;j--) {
			short[] ifo = (short[])JAgamecanvas.entityTab.elementAt(j);
			if(ifo[1]==(short)col && ifo[2]==(short)row) return ifo[0];
		}
		
		return 0;
	}
	
	public void setDirection(int _dir) {
		if (_dir > 0) {
			super.setTransform(TRANS_MIRROR);
		} else {
			super.setTransform(TRANS_NONE);
		}
		
		direction = _dir;
	}
	
	/**
	 * Toggles visibility once per call while blinkframes is 0 or more, so setBlink's 20 gives 21
	 * toggles before the sprite is left visible.
	 */
	public void handleBlink() {
		if(blinking) {
			if(blinkframes>=0) {
				blinkframes--;
				super.setVisible(!super.isVisible());
			} else {
				blinking=false;
				super.setVisible(true);
			}
		}
	}
		
	/**
	 * Returns true only when the entity is outside the view and was hidden; every other path
	 * returns false.
	 */
	public boolean update(Graphics g, int x, int y, int w, int h, protagonist p) {
		player=p;
		
		boolean isFalling=false,isJumping=false;
		
		int cHeight	= layer.getCellHeight();
		
		// platform entity:
		if(faction==1) {
			y-=h;
			// For faction 1 the view is stretched by h above and below (y-h, height 3h), so these
			// entities keep running up to one screen height off view.
			h+=h+h;
		}
		if (Utils.intersecate(getX(), getY(), getWidth(), getHeight(), x, y, w, h)==false) {
			super.setVisible(false);
			return true;
		}
					
		if(faction==6) { return false;}
		
		int px = p.getRefPixelX(),
			py = p.getRefPixelY(), 
			ex = getRefPixelX(), 
			ey = getRefPixelY(), 
			distX = (Math.abs(px - ex)), 
			distY = (Math.abs(py - ey));
		
		// Pickups only test contact with the player and step their frame on every update.
		if(faction==7) {
			int v = type-14;
			if(super.collidesWith(p, false)) {
				if(POcollidesWith(p, v )) {
					energy =0;
					dead=true;
				}
			}
			super.nextFrame();
			return false;
		}
		
		boolean isUponEntity=false;
	
		if(faction>0) {
			// The player stands on a faction 1 entity when it is not jumping, overlaps at pixel
			// level and its centre is above the entity's centre.
			if(faction==1 && p.status!=JUMP_ID && super.collidesWith(p,false) && py < ey) {
				isUponEntity=true;
			}
			
			if(isUponEntity && faction!=3) p.isUponEntity=true;
			
			if(faction!=3 && faction!=4) {
				// Moves by platVelY; ex and ey were taken before this move. When the centre cell
				// maps to -1 in entityTab, the step flips and Move goes twice the new step: with
				// platVelY 2 the net move is -2.
				Move(0,platVelY);
				if(getEntityFromPosition(ex, ey)==-1) {
					platVelY=-platVelY;
					Move(0,(2*platVelY));
				}
				// Places the player's bottom a third of the entity's height plus 1 below its top:
				// with height 18, 7 px below.
				if(isUponEntity) p.setPosition(p.getX()+platVelX, getY()-p.getHeight()+
				(getHeight()/3)+1);
			} else if(faction==4){
				if(isUponEntity) {
					Move(0,3);
					p.setPosition(p.getX()+platVelX, getY()-p.getHeight()+(getHeight()/3)+1);	
				} else {
					if(getY()>sourceY) Move(0,-1);
				}
			} else if(faction==3) {
				
				// Types 36, 38, 42 and 43 do no contact damage; 42 and 43 set the player's
				// isUponEnergy to 1 or 2 when the centres are within 3 px and the sprites overlap.
				// The other fixture types cost 10 energy on contact unless the player is blinking,
				// and type 35 dies on contact.
				if(type==36 || type==43 || type==42 || type==38) {
					if(Math.abs(ex-px)<=3){
						if(collidesWith(p,false)) {
							if(type==42) p.isUponEnergy=1;
							else if(type==43) p.isUponEnergy=2;
						}
					}
				} else {
					if(collidesWith(p,false) && p.blinking==false) {
						// A player with lilliput set skips the hit animation but still loses
						// energy.
						if(p.lilliput==false) p.setAnim(HITTED_ID,true);
						p.subEnergy(10);
						if(type==35) {
							energy=0;
							dead=true;
						}
					}
				}
					
				// While the player is in status 10 the fixture does nothing else. On the player's
				// last frame, type 42 switches to frame 1 and type 43 trades 5 gold for 10 energy,
				// once: the frame lasts two updates and framecounter is 0 only on the first.
				if(p.status==KNOCK_ID) {
				
					if(p.getFrame()==p.getFrameSequenceLength()-1) {
						if(type==42 && p.isUponEnergy==1) {
							super.setFrame(1);
						} else if(type==43 && p.isUponEnergy==2 && p.gold>4 && p.framecounter==0) {
							p.setEnergy(p.energy+10);
							p.setGold(p.gold-5);
							JAgamecanvas.valpo 	= "+10";
							JAgamecanvas.valposX= getRefPixelX();
							JAgamecanvas.valposY= getRefPixelY();
							JAgamecanvas.valpo_count  = 0;
						}
					}
					return false;
				}
				
				if(type==38) {
					// Math.abs of nextInt()%20 is 10 for both +10 and -10, about one update in
					// twenty.
					if(Math.abs(randNum.nextInt()%20)==10) {
						chooseWeapon( 13 );
						newShoot(0,8,0);
					}
					
					if(gunshot!=null) {
						gunshot.update(g);
						if(GUNcollidesWith(p))  {
							if(p.blinking==false) {
								if(p.lilliput==false) p.setAnim(HITTED_ID,true);
								p.subEnergy(5);
							}
						}
					}
				}
				
				// Types 35 and 39 face the player once on their first update, then move 6 px per
				// update.
				if(type==35 || type==39){
					if (dropped==false) {
						if(px<ex) { setDirection(-1); } else { setDirection(1); }
						dropped=true;
					}
					Move(6*direction,0);
				}
				
				if (type==40) {
					if (dropped==false) {
						if(px<ex) setDirection(-1);else setDirection(1);
						dropped=true;
					}
					Move(6*direction,jumping[cframe]);
					cframe++; if(cframe>=jumping.length)cframe=0;
				}
				// Type 42's frame changes only through the status-10 handling above.
				if(type!=42) {
					if(framecounter>=nextframe) {
						framecounter=0;
						if(super.getFrame()>=super.getFrameSequenceLength()-1)
								super.setFrame(0);
						else super.nextFrame();
					} else framecounter++;
				}
				return false;
			}
			return false;
		}
		
		// The player is on this enemy when they overlap and the player's bottom is above the
		// enemy's centre; the player is snapped onto the enemy's top.
		if(super.collidesWith(p,false) && (p.getY()+p.getHeight())<ey) {
				isUponEntity=true;
				p.setPosition(p.getX(),super.getY()-p.getHeight());
		} 
		
		if(isUponEntity) p.isUponEntity=true;
		
		// Falling speeds up by 1 px per update, capped at cell height minus 2 (14 for 16 px
		// cells), so no fall step reaches a full cell.
		if (status == FALL_ID) { Move(0, vel); vel++;
		if(vel > cHeight-2)  vel=cHeight-2; }
		
		if(rendezvous==true) { subEnergy(energy+1); rendezvous=false; }
	
		// The enemy logic is skipped while dying or hit, or once the player is dead.
		if(status!=DEATH_ID && status!=HITTED_ID && p.dead==false) {
			boolean hcollision = false, vcollision = false;
			
			// Centres within half the summed widths means the boxes overlap: widths 24 and 32
			// allow distX up to 28.
			if (distX <= (p.getWidth() >> 1) + (super.getWidth() >> 1))
				hcollision = true;
			if (distY <= (p.getHeight() >> 1) + (super.getHeight() >> 1))
				vcollision = true;
			
			boolean dirface_pl=false;
			// True when the entity faces the player: facing left with the player on the left, or
			// facing right with the player on the right.
			if( (ex>px && direction<0) || (ex<px && direction>0) ) dirface_pl=true;
			
			boolean side_collision = false;
				
			// Side reach is twice the overlap distance: the full summed widths, 56 in the example
			// above.
			if (distX <= p.getWidth() + super.getWidth() && vcollision)
				side_collision = true;
			
			int hit = Math.abs(randNum.nextInt()%10);
			int chance = Math.abs(randNum.nextInt()%30);
			
			// && binds tighter than ||, so this is true either for a player attack (player facing
			// the entity or standing on it, boxes overlapping, player in FIRE_ID or FIREB_ID on
			// its last frame) or whenever the player stands on a non-jumping entity.
			if(status!=HITTED_ID && 
				((p.direction<0 && px>ex) || (p.direction>0 && px<ex) || isUponEntity) && 
				(
					(hcollision && vcollision) &&
					( p.status==FIRE_ID ||p.status==FIREB_ID) && 
					p.getFrame()==p.getFrameSequenceLength()-1
				) || (isUponEntity && status != JUMP_ID)												
			) {
				// 8 of the 10 hit values start the hit animation; damage is dealt either way.
				if(hit!=4 && hit!=6) setAnim(HITTED_ID, true);
				if(isUponEntity) subEnergy(1);
				else {
					if(!isUponEntity) {
						if(p.status==FIRE_ID) subEnergy(3);
						if(p.status==FIREB_ID) subEnergy(1);
					}
				}
				// Tells the player to show the hit effect centred on this entity.
				p.lampit = true;
				p.lampX = (getRefPixelX()-fuoco.getWidth()/2);
				p.lampY = (getRefPixelY()-fuoco.getHeight()/2);
			}
			
			if(type>=1 && type<=13)  {
				if( hcollision && vcollision ) {
					// The player takes entPower damage when the boxes overlap and the entity is
					// attacking, or when a type 5, 7 or 8 entity touches the player. The entity
					// must face the player, type 3 never deals this damage, and a player already
					// hit or blinking is spared.
					if (
						(
							status==FIRE_ID || 
							status==FIREB_ID ||
							(
								(
									((type)==5) || 
									((type)==7) || 
									((type)==8) 
								) &&
								super.collidesWith(p, false)
							)
						) && (type)!=3 && 
						dirface_pl &&
						p.status!=HITTED_ID && 
						p.blinking==false
					) {
						int power = entPower[type-1];
						if(p.lilliput==false) p.setAnim(HITTED_ID,true);
						p.subEnergy(power);
						
						// GESTIONE POTERI
						if(type==2) {
							p.lilliput=true;
							p.lilliTime = System.currentTimeMillis();
							if(gs!=null)  gs.cry();
						}
						
						if(type==7) {
							protagonist.slowMotion=true;
							p.slowint=3;
							protagonist.slowTime = System.currentTimeMillis();
						}
						
					 } 
				}
				// Type 3 sets the player's freez flag and time on contact unless the player stands
				// on it.
				if((type)==3 && super.collidesWith(p, false) && isUponEntity==false) {
					p.freez 	= true;
					p.freezTime = System.currentTimeMillis();
				}
				
				// A new action is picked when idle, or during a hit when chance<10, one in three.
				if(status==-1 || (status==HITTED_ID && chance<10)) {
					
					// Attack when hit is 5 or more, the player is within side reach and faced.
					// Otherwise chance<=4 (5 in 30) stands still, else hit==5 turns around, else
					// the entity walks, except types 9 and 11, which only attack.
					if (
						((type)!=5) &&
						(
							hit>=5 && 
							side_collision && 
							dirface_pl
						)
					) {
						if( (type)==8 ) {
							if(Math.abs(randNum.nextInt()%2)==1) setAnim(FIRE_ID,true);
							else setAnim(FIREB_ID, true);
						} else setAnim(FIRE_ID,true);
						targetX = p.getX();
						targetY = p.getY();
						
						if( (type==4) || (type==6) ) if(gs!=null)  gs.karate();
				
					} else if (chance <= 4 && (type)!=5) {
						setAnim(STILL_ID,true);
					} else if(hit==5 ) {
						setDirection( -direction );
					} else if ((type)!=9 && (type)!=11) {
						setAnim(WALK_ID, true);
					}
				}
				
				// Type 5 walks 5 px, type 8 drifts 1-2 px across and -2..1 px vertically, and the
				// others walk 1 px.
				if ( status==WALK_ID ) {
					if((type)==5)  
						Move(5*direction,0);
					else {
						if((type)==8) 
						Move((Math.abs(randNum.nextInt()%2)+1)*direction,Math.abs(randNum.nextInt()%4)-2);
						else Move(1*direction,0);
					}
				}
				
				// A type 9 attack pushes the facing, vertically overlapping player 2 px.
				if(status==FIRE_ID && dirface_pl==true && vcollision==true && ((type)==9)) {
					p.Move(2*direction,0);
				} else if(status==FIRE_ID && (type)==10) {
					// Type 10 closes an eighth of the gap to targetX each update: with dif 80 it
					// moves -10, with dif -80 it moves +10.
					int dif=ex-targetX;
					Move(-(dif>>3),-0);
				} 
						
				// The projectile or effect fires once per attack: on the second-to-last frame, and
				// only while framecounter is 0, which is true for one of that frame's three
				// updates.
				if(status == FIRE_ID && (type==1 || type==11 || type==12 || type==13) 
				&& super.getFrame()==super.getFrameSequenceLength()-2 && framecounter==0) {
					
					if((type)==1) {
						p.rendezvous=true;
						JAgamecanvas.gohome=true;
					} else if((type)==11) {
						int PGpleca[]={12,11};
						gunshot.setWeapon(PGpleca[0],PGpleca);
						newShoot(6*direction, 0, 10);
					} else if((type)==13) {
						int PREMI[]={5,6,7,8};
						gunshot.setWeapon(PREMI[0],PREMI);
						newShoot((Math.abs(randNum.nextInt()%6)+2)*direction,-(Math.abs(randNum.nextInt()%4)+2), 0);
					} else {
						int daticatastrali[] = {9,10};
						gunshot.setWeapon(daticatastrali[0],daticatastrali);
						newShoot(6*direction, 0, 22);
					}
				}
			} // FINE CATTIVI
		}

		// These flags tell Utils.CollisionTest whether the entity is falling.
		if (status == JUMP_ID)  isJumping = true;
		else if (status == FALL_ID) isFalling = true;
		
		// At the end of a sequence status returns to -1; if it was the death sequence, the entity
		// is marked dead and the explosion is hidden and removed from the layer manager.
		if (framecounter >= nextframe) {
			framecounter = 0;
			if (super.getFrame() >= super.getFrameSequenceLength() - 1) {
				if ( status == DEATH_ID ) {
					fuoco.setVisible(false);
					dead = true;
					JAgamecanvas.lmanager.remove(fuoco);
				}
				status=-1;
			} else{
				// During death the explosion is centred on the entity when it first appears.
				if ( status == DEATH_ID && fuoco!=null ) {
					if(!fuoco.isVisible()){
						fuoco.setFrame(0);
						fuoco.setPosition(super.getRefPixelX() - (fuoco.getWidth()/2), super.getRefPixelY() - (fuoco.getHeight()/2));
					}
					fuoco.setVisible(true);
				}
				super.nextFrame();
			}
		} else { framecounter++; }
		
		// The explosion plays its frames once and holds the last. It drifts up 4 px per update of a
		// dying entity and wobbles by fluttuaX, whose values sum to zero.
		if(fuoco.isVisible() && status == DEATH_ID) {
			if(fuoco.getFrame()!=fuoco.getFrameSequenceLength()-1)fuoco.nextFrame();
			fuoco.move(fluttuaX[cframe], -4);
			cframe++;
			if(cframe>=fluttuaX.length) cframe=0;
		}
		
		int cDist		= cHeight / 2;
		// collision bits: LEFT, DOWN = bottom, RIGHT
		int direction 	= Utils.CollisionTest(layer, this,cDist,false,isFalling);
		
		// Landing on ground stops the fall speed.
		if ((direction & Utils.DOWN) > 0) vel = 0;
		
		if (!isJumping && !isFalling) {
			// A living entity on the ground turns right when no collision tile lies half a cell
			// below its left foot while facing left, at the map's left edge, or when blocked on
			// the left; the next test mirrors this with a 2 px right margin.
			if ( (energy > 0) && (
					(
						(getCollisionFromPosition( getX(), getY() + getHeight() + 1 + cDist) == 0 && this.direction < 0)
					) 
						|| super.getX()<=0 || (direction & Utils.LEFT) > 0 ) 
			) {
				setDirection(1);
			} else if ( (energy > 0) && (
				(
					(getCollisionFromPosition( getX() + getWidth(), getY() + getHeight() + 1 + cDist) == 0
					&& this.direction > 0)
				) 
					|| (super.getX() + super.getWidth()+2 >= Columns * layer.getCellWidth())  || (direction & Utils.RIGHT) > 0) 
			) {
				setDirection(-1);
			}
		}
		
		// Unforced, so falling starts only when no other animation is running.
		if ((direction & Utils.DOWN) == 0 && status != JUMP_ID)
			setAnim(FALL_ID);

		handleBlink();
		if(gunshot!=null)gunshot.update(g);
		
		return false;
	}
	
	/**
	 * Reduces the deduction by (level-1)*deduction/27 in integer math: at level 4 a deduction of
	 * 10 removes 9.
	 */
	public void subEnergy(int deduction) {
		// Ignored while dying, so points are awarded only once.
		if(status==DEATH_ID)return;
		
		int calculation = ((JAgamecanvas.level-1)*deduction)/scalefactor;
		
		energy -= (deduction-calculation);
		if (energy <= 0) {
			energy = 0;
			// Only faction 0 gets the death animation, sound and points; other factions just stop
			// at 0 energy.
			if(faction==0) {
				setAnim(DEATH_ID,true);
				if(gs!=null)  gs.bird();
				if(player!=null) {
					player.setPoints(player.points + entPOINTS[type-1] );
					JAgamecanvas.valpo = ""+entPOINTS[type-1];
					JAgamecanvas.valposX = getRefPixelX();
					JAgamecanvas.valposY = getY();
					JAgamecanvas.valpo_count  = 0;
				}
			}
		}
	}
	
	public void setBlink() {
		blinkframes=20;
		blinking=true;
	}
	
	/**
	 * Shoots horizontally at speed 12 in the facing direction, offset by wstartY.
	 */
	public void FireB() {
		newShoot(direction*12,0,wstartY);
	}
	
	public void setGarbage(boolean state) {
		garbage=state;
		setVisible(!state);
	}
	
	public void setSounds(gamesounds g) {
		gs=g;
	}
}
