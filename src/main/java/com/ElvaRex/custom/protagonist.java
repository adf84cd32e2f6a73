/*
 * Drives the player sprite one tick at a time. update runs once per frame. It handles the timed
 * states (shrunk, frozen, slow motion), death and teleport, then moves the sprite by an inertia
 * index that grows while walking. It also advances the animation, tests tile collisions to switch
 * between falling and landing, applies damaging tiles, draws the bullets and reports when a shop
 * is entered. Actions such as Walk and Jump only request animations through setAnim, which ignores
 * a request while another sequence is playing unless it is forced or status is -1.
 */
package com.ElvaRex.custom;

import QuareTix.JAgamecanvas;

import com.ElvaRex.tools.Utils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class protagonist extends entity {
	
	/*
	 * 0- still
	 * 1- move
	 * 2- move-jump
	 * 3- move-falling
	 * 4- dead
	 * 5- Jump-falling
	 * 6- Shoot
	 * 7- Hitted
	 * 8- MoveHitted
	 * 9- Down
	 * 10-InsideShop  
	 * 11-lilliput
	 * 12-lilliput move
	 * 13-lilliput jump
	 * 14-lilliput fall
	 */
	private static final int[][] animlist=new int[][]{
												{4,4,4,5,5,5},
												{0,0,4,1,1,4},
												{6,6,6,6,6,6,6},
												{6},
												{16,16,16,16,16,16,16,16},
												{11,12},
												{13,14},
												{15},
												{11},
												{17},
												{2,2,2,3,3,3,3},
												{7},
												{7,8,8,7,9,9},
												{10,10,10,10,10,10,10},
												{7}
												};
	/**
	 * Horizontal pixels per tick, indexed by inerzia, which Walk raises by one per call up to 8.
	 * Indices 0-2 give 0, 3-5 give 1, 6-7 give 2 and 8 gives 3, so walking speeds up gradually.
	 */
	private static final int[] pMove =new int[]{0,0,0,1,1,1,2,2,3};
	/**
	 * Vertical step during a jump, indexed by the current animation frame; negative values move
	 * up.
	 */
	private static final int[] JumpTable=new int[]{-14,-9,-6,-3,-1,0,0};
	/**
	 * Horizontal step during a jump, indexed by inerzia like pMove, so a running jump carries
	 * further, up to 5 px per tick.
	 */
	private static final int[] pJumpMove=new int[]{0,0,1,2,2,3,3,4,5};
	private static final int[] pRimba=new int[]{-3,-2,-1,0,1,2,3};
	private static final int[] mjtable=new int[]{-8,-5,-3,-1,0,0,1,3,5,8};
	private int mjcount=0;
	
	public int points;
	public int gold;
	public int objects;
	public int floppy;
	public boolean isUponEntity;
	public int isUponEnergy;
	public int uponShop;
	public static int inerzia;
	public static boolean slowMotion;
	public boolean insideShop;
	public static int rtShop=-1;
	public static int uponTile=-1;
	public int slowint=0;
	public static long slowTime=0;
	public static int throwdir=-1;
	public static boolean megajump=false;
	public boolean lilliput=false;
	long lilliTime=0;
	public boolean freez=false;
	long freezTime=0;
	public boolean lampit=false;
	public int lampX=0;
	public int lampY=0;
	
	public protagonist(Image source) {
		super(source);
		init();
	}
	
	public protagonist(Image image,int resourceid){
		super(image,resourceid);
		init();
	}

	public void init() {
		dead=false;
		status=-1;
		oldstatus=-1;
		speed=1;
		nextframe=speed;
		framecounter=0;
		vel=0;
		isUponEntity=false;
		inerzia=0;
		uponShop=0;
		wstartY=0;
		if(randNum==null)randNum=new Random();
		randNum.setSeed(System.currentTimeMillis());
		energy=99;
		direction=1;//right
	}

	public void setLayerManager(LayerManager lm) {
	}

	public void setLayerSize(int wc, int hc) {
		Columns = wc;
		Rows = hc;
	}

	public void setAnim(int seq) {
		setAnim(seq,false);
	}

	/**
	 * While a sequence plays (status is not -1), an unforced request only stores the current
	 * status in oldstatus and leaves the animation unchanged.
	 */
	public void setAnim(int seq,boolean force) {
		if(status!=-1 && !force)oldstatus=status;
		else{
			status = seq;
			setFrameSequence(animlist[seq]);
			framecounter=0;
		}
	}
	
	public void Still() {
		if(!lilliput)
			setAnim(STILL_ID);//default(with oldstatus=-1)
		else
			setAnim(STILL2_ID);
	}
	
	public void Down() {
		setAnim(DOWN_ID);
	}
	
	/**
	 * Turning mirrors the sprite and resets inerzia, so acceleration starts again from 0 after
	 * each change of direction.
	 */
	public void setDirection(int dir){
		if(direction != dir){
			if(dir>0)setTransform(Sprite.TRANS_NONE);
			else setTransform(Sprite.TRANS_MIRROR);//mirror_vert
		direction=dir;
		inerzia=0;
		}
	}
	
	public void Walk(int dir) {
		if(status==DOWN_ID)return;
		setDirection(dir);
		// Resetting status lets setAnim accept the walk and cut short any other sequence, while
		// walking, jumping and falling carry on.
		if(status!=WALK_ID && status!=WALK2_ID
			&& status!=JUMP_ID && status!=JUMP2_ID
			&& status!=FALL_ID && status!=FALL2_ID)status=-1;//altrimenti il fottuto algoritmo dell'oldsetAnim fa casino
		if(!lilliput)
			setAnim(WALK_ID);
		else setAnim(WALK2_ID);
        inerzia++;
        if(inerzia>pMove.length-1)inerzia=pMove.length-1;
	}
	
	public void Jump() {
		// Over a shop tile, a water tile with gold, an energy spot of type 1, or one of type 2
		// with more than 4 gold, the jump becomes a forced knock animation, which update finishes.
		// The coin sound plays only when the knock starts.
		if( (uponShop==1)||(uponShop==2&&gold>0)||(isUponEnergy==1)||(isUponEnergy==2&&gold>4) ){
			inerzia=0;
			if(status!=KNOCK_ID)if(gs!=null)if(isUponEnergy==2||uponShop==2)gs.coins();//play inside shop sound
			setAnim(KNOCK_ID,true);
		}else if(!lilliput)setAnim(JUMP_ID);
			else setAnim(JUMP2_ID);
	}

	public void Hitted(){
		if(!lilliput)setAnim(HITTED_ID);
	}
	
	public boolean isDown(){
		if(status==DOWN_ID||status==CATCH_ID)return true;
		else return false;
	}
	
	public boolean isHitted(){
		if(status==HITTED_ID)return true;
		else return false;
	}
	
	public void setEnergy(int energy){
		this.energy=energy;
		if(this.energy>100)this.energy=100;
	}
	
	/**
	 * At zero or below, energy is clamped to 0 and death is forced; otherwise the player blinks,
	 * and damage from deadly1 tiles is skipped while blinking.
	 */
	public void subEnergy(int sub){
		energy-=sub;
		if(energy<=0){
			energy=0;
			setAnim(DEATH_ID,true);
			JAgamecanvas.endlevelMessage="^:GAME OVER";
		}
		else{
			setBlink();
			if(gs!=null)gs.puntine();
		}
	}
	
	public void setGold(int gold){
		this.gold=gold;
		if(this.gold>999)this.gold=999;
		else if(this.gold<0)this.gold=0;
	}
	
	public void setPoints(int points){
		this.points=points;
	}
	
	/**
	 * Returns 0 on most ticks. On the tick a knock animation ends, it returns uponShop for the
	 * tile at the sprite's top: 1 for a shop, 2 for water and -1 otherwise.
	 */
	public int update(Graphics g, int speedX,int speedY) {
		if(lilliput)
			if(System.currentTimeMillis()-lilliTime>10000)
				lilliput=false;
		//se congelato return
		if(freez){
			// Freezing lasts 1000 ms from freezTime. Meanwhile the player is held still unless
			// already jumping or falling, so a jump in progress completes.
			if(System.currentTimeMillis()-freezTime>1000)freez=false;
			else {
				if(status!=JUMP_ID && status!=FALL_ID
					&& status!=JUMP2_ID && status!=FALL2_ID){
					
					return 0;
				}
			}
		}
			
		//se non ha energia return
		if(energy<=0){
			// The dead animation is forced once; its next frame tick sets dead.
			if(status!=DEATH_ID)setAnim(DEATH_ID,true);
			else if(framecounter>=nextframe)dead=true;
			else framecounter++;
			return 0;
		}
		//se deve tornare a casa
		if(rendezvous){
			// Places the sprite so its bottom sits half a cell above the rendezvous point, then
			// skips the rest of the tick.
			setPosition(JAgamecanvas.rendezvous[0],
				JAgamecanvas.rendezvous[1]-getHeight()-(layer.getCellHeight()>>1));
			rendezvous=false;
			return 0;
		}
		if(slowMotion){
			// In slow motion only one tick in four runs, because slowint is set to 3 and the next
			// three ticks return early. Slow motion ends 5000 ms after slowTime.
			if(slowint>0){
				slowint--;
				return 0;
			}
			slowint=3;
			if(System.currentTimeMillis()-slowTime>5000)slowMotion=false;
		}

		//stop inerzia1
		if(status!=WALK_ID && status!=WALK2_ID
			&& status!=JUMP_ID && status!=JUMP2_ID
			&& status!=FALL_ID && status!=HITTED_ID){
				// In every other status inerzia decays by one per tick down to 0, so the player
				// slides to a stop.
				inerzia--;
				if(inerzia<0)inerzia=0;
		}
		//movimenta
		if(status!=JUMP_ID && status!=JUMP2_ID){
			int dy=0;
			if(status==FALL_ID || status==FALL2_ID){
				dy=vel;
				// Fall speed grows by 1 px per tick, capped at cell height minus 3, so with 16 px
				// cells the fastest fall is 13 px per tick.
				vel++;if(vel>layer.getCellHeight()-3)vel=layer.getCellHeight()-3;
			}
			Move(direction*pMove[inerzia],dy);
		}else {
			speedY=JumpTable[getFrame()];
            if(direction<0)Move(-pJumpMove[inerzia],speedY);
            else Move(pJumpMove[inerzia],speedY);
		}

boolean isjump=(status==JUMP_ID||status==JUMP2_ID)?true:false;
boolean isfall=(status==FALL_ID)?true:false;
		// With nextframe at 1, as init sets it, the counter alternates between 0 and 1, so a frame
		// changes every second tick. On the last frame status returns to -1, and the next setAnim
		// call can start a new sequence.
		if(framecounter>=nextframe) {
			framecounter = 0;
			if(status==DEATH_ID)dead=true;
			if(getFrame()>=getFrameSequenceLength()-1) {
				// A finished knock marks the shop as entered. On water with gold it trades 1 gold
				// for 2 energy and shows a floating +2 at the player.
				if(status==KNOCK_ID){
					insideShop=true;
					if(uponShop==2&&gold>0){
						setEnergy(energy+2);
						setGold(gold-1);
						JAgamecanvas.valpo="+2";
						JAgamecanvas.valposX=getRefPixelX();
						JAgamecanvas.valposY=getRefPixelY();
						JAgamecanvas.valpo_count=0;
					}
				}
				status = -1; // default status
			}else{
				nextFrame();
			}
		}else{
			framecounter++;
		}
int FlagCollision=0;
		FlagCollision|=Utils.CollisionTest(layer,this,layer.getCellHeight()>>1,isjump,isfall);
		if(isUponEntity)FlagCollision|=Utils.DOWN;
		// Bit DOWN means the player is standing on a tile or an entity, so fall speed starts again
		// from 0.
		if((FlagCollision&Utils.DOWN)>0)vel=0;
		// Fires once, on the tick the firing sequence reaches its last frame, and uses one floppy,
		// never going below 0.
		if(status==FIREB_ID){
			if(getFrame()==getFrameSequenceLength()-1){
				if(framecounter==0){
					FireB();
					floppy--;
					if(floppy<0)floppy=0;
				}
			}
		}
		
		int footTile=getTileFromPosition(getRefPixelX(),getY()+getHeight()-(layer.getCellHeight()>>1));
		// deadly1 and the next id cost 5 to 9 energy, because the absolute remainder of a random
		// int by 5 is 0 to 4.
		if(!blinking && (footTile==JAgamecanvas.deadly1||footTile==(JAgamecanvas.deadly1+1))) {
			//collisione con oggetto danno
			Hitted();
			subEnergy(Math.abs(randNum.nextInt()%5)+5);
		}
		else if(footTile==JAgamecanvas.deadly0||footTile==(JAgamecanvas.deadly0+1)||footTile==(JAgamecanvas.deadly0+2)) {
			//collisione con oggetto danno
			if(!lilliput)setAnim(CATCH_ID,true);//trick-down
			else setAnim(STILL2_ID);
			// A trip tile (deadly0 to deadly0+2) has forced the catch pose, or stillness when
			// shrunk, and pushes the player 4 px in its facing direction.
			Move(4*direction,0);
			if(inerzia>pMove.length-1)inerzia=pMove.length-1;
		}

		handleBlink();

		// While hit, falling, landing, bullets and shop detection are all skipped for this tick.
		if(isHitted())return 0;

		if(!((FlagCollision&Utils.DOWN)>0)) {
			//se non sta toccando qualcosa (collisione=caduta)
			if(status!=FALL_ID && status!=JUMP_ID
				&& status!=JUMP2_ID && status!=FALL2_ID)status=-1;
			if(!lilliput)setAnim(FALL_ID);
			else setAnim(FALL2_ID);
		}else{
			//se è appena atterrato
			if(!lilliput
				&& status!=DOWN_ID
				&& (oldstatus==FALL_ID || oldstatus==FALL2_ID)){
				// Each falling tick's setAnim call stores the fall in oldstatus, so seeing it here
				// means the player has just touched ground. Clearing it keeps the landing pose
				// from repeating.
				oldstatus=-1;
				
				setAnim(DOWN_ID,true);//trick-down;
			}
		}
        gunshot.update(g);
        // These contact flags last one tick and count only if other code sets them again before
        // the next update.
        isUponEntity=false;
        isUponEnergy=0;
        uponTile=getTileFromPosition(getRefPixelX(),getY());
        if(uponTile==JAgamecanvas.shop_id)uponShop=1;
        else if(uponTile==JAgamecanvas.water_id)uponShop=2;
		else uponShop=-1;
		
		if(insideShop){
			insideShop=false;
			int toreturn=uponShop;
			uponShop=-1;
			return toreturn;
		}
		
		return 0;
	}

}
