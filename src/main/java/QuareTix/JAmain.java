/*
 * Starts the game once: it points the tile and level loaders at the graphics pack under the
 * resource path, checks whether the media API exists, loads both packs into memory and shows a new
 * game canvas built with the same paths. Static fields let other code reach the MIDlet and its
 * display.
 */
package QuareTix;

import com.ElvaRex.tools.ImageTiles;
import com.ElvaRex.tools.Utils;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JAmain extends MIDlet {
	public static JAmain me;
	public static Display display;
	public static boolean mmapienabled;
	boolean started=false;
	public static final String RES="/JAgame4/res/";
	public static final String GFX=RES+"gfx/176/";
	public static boolean cacheit=true;

public void startApp() {
	// startApp can be called again after a pause, so this flag keeps the resources and the canvas
	// from being built twice.
	if(started)return;
	started=true;
  me=this;
	display=Display.getDisplay(this);
	//inizializzo le risorse
	ImageTiles.PAK_PATH=GFX+"OUT.PAK";
	ImageTiles.setClass(getClass());
	Utils.setClass(getClass());
	try {
		// Class.forName throws if the media Player class is absent, and the catch then turns sound
		// support off.
		Class.forName("javax.microedition.media.Player");
		mmapienabled=true;
	} catch (Exception e) {
		mmapienabled=false;
	}
	Systemgc();
	//copio le immagini richieste nella ram
	ImageTiles.copyPAK2ram(GFX+"OUT.PAK");
	//immagini del livello
	Utils.copyLEV2ram(GFX+"LEV.PAK");

	JAgamecanvas jgc=new JAgamecanvas(this,GFX,RES);
	display.setCurrent(jgc);
}

public void pauseApp() {

}

public void destroyApp(boolean unconditional) {
	started=false;
	display.setCurrent(null);
	display=null;
	me=null;
	notifyDestroyed();
}

public static void Systemgc(){
	System.gc();
	try{
		Thread.sleep(25);
	}catch(Exception e){}
}

}
