/*
 * Runs a tile-based platform game inside a 176x208 area centered on the screen. The thread started
 * in the constructor calls flushGraphics about every 50 ms. paint then draws the menu, loading
 * bar, shop, ending or error screen, or a game frame that reads keys, moves the player and view,
 * updates live entities in statusManager and spawns new ones in timeline. initlevel builds a level
 * through setEnv, setLayer and setPlayer from three maps, the last of which fills entityTab. Live
 * entities occupy rtEntity slots and lmanager, removeEntity writes their state back to entityTab,
 * and level changes queue in changeLev and run between frames.
 */
package QuareTix;

import com.ElvaRex.custom.entity;
import com.ElvaRex.custom.media.MMAPITH.gamesounds;
import com.ElvaRex.custom.protagonist;
import com.ElvaRex.gui.mainmenu;
import com.ElvaRex.gui.messagebox;
import com.ElvaRex.tools.ImageTiles;
import com.ElvaRex.tools.Utils;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public class JAgamecanvas extends GameCanvas implements Runnable {
    /**
     * Keeps run looping; once quitGame clears it, run drops the level state and calls
     * notifyDestroyed on the midlet.
     */
    private static boolean running;
    private Thread gameThread;
    private Graphics buffg;
    private long loopStartTime;
    private long loopEndTime;
    private long lastTime = 0;
    private long curFPS;
    public static final int fFPS = 20;
    public static int FPS = 20;
    /**
     * Prefix of every image path; images load as gfxpath + name + ".png".
     */
    private static String gfxpath;
    /**
     * Resource root; sounds load from res + "sounds/", and the menu also receives it.
     */
    private static String res;
    /**
     * One-based level number; welcome_text, needobj and levobj are read at level - 1, and the map
     * name is "Map" + (level - 1), so level 1 reads "Map0".
     */
    public static int level;
    /**
     * When true, paint returns at once and run spins without drawing.
     */
    private static boolean paused;
    private static int width_screen;
    private static int height_screen;
    /**
     * Base layer, drawn from the compacted tile atlas that setLayer builds; its cells also drive
     * the wave animation in timeline.
     */
    private TiledLayer lay1;
    /**
     * Auxiliary layer; paint hides it while the layer stack is drawn, and the player and entities
     * receive it through setLayers.
     */
    private TiledLayer lay2;
    /**
     * Shared layer stack, index 0 drawn on top. The player is inserted at 0, entities are inserted
     * around it, and lay1 then lay2 sit at the bottom because setEnv appends them to an emptied
     * stack.
     */
    public static LayerManager lmanager;
    private protagonist mainsprite;
    /**
     * Top-left corner of the view window in map pixels, recomputed every frame from the player's
     * position and clamped to the map.
     */
    private int layXpos;
    private int layYpos;
    /**
     * Translation that centers the 176x208 area; on a 240x320 screen offsetX is (240 - 176) / 2 =
     * 32 and offsetY is (320 - 208) / 2 = 56.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Working image slot: it holds the tile sheet, then the atlas for lay1, the blank image for
     * lay2 and briefly the player sheet; setEnv and setPlayer set it to null after each use.
     */
    private Image block;
    /**
     * Value passed as sizeX when spawning enemy types 1 to 13, read at index type - 1 alongside
     * enemies_text.
     */
    private static final int[] enemies_sizes = {
        8, 6, 4, 5, 6, 7, 5, 4, 3, 7, 6, 5, 4
    };
    /**
     * Enemy image names; type n loads gfxpath + enemies_text[n - 1] + ".png", so type 10 loads
     * "b1.png".
     */
    private static final String[] enemies_text = {
        "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "b1", "b2", "b3", "b4"
    };
    private static final String suffix = ".png";
    private Runtime runtime;
    /**
     * Arrays passed as dimensions for hazard types 34 to 40, read at type - 34; type 38 gets {4,
     * 4, 5, 5}.
     */
    private static final int[][] deadlyframes = {
        {0}, {1}, {2}, {3}, {4, 4, 5, 5}, {6, 6, 7, 7}, {8}
    };
    /**
     * Arrays passed as dimensions for types 42 and 43, read at type - 42; portal cells spawn type
     * 42 and so get {0, 1}.
     */
    private static final int[][] deadly2frames = {
        {0, 1}, {2}
    };
    /**
     * Column and row counts of the map last passed to setLayer; paint clamps the view with them
     * and every spawned entity receives them.
     */
    private static int mapCol;
    private static int mapRows;
    private boolean ContinueGame;
    /**
     * Pixel position of the player's spawn cell, found in setPlayer; it keeps the previous level's
     * value if a map has no -2 cell.
     */
    public static int[] rendezvous = {0, 0};
    /**
     * Last key pressed, polled by userinput once per frame; keyReleased and consumed actions reset
     * it to 0.
     */
    int keyCode;
    /**
     * True while a level is built; keyPressed drops keys, statusManager and timeline do nothing,
     * and paint draws the loading bar instead of the game.
     */
    private boolean loading = false;
    /**
     * Live entity slots. A null slot is empty; an entity flagged garbage has left the layer stack
     * but keeps its image and can be reinitialised by activateEntity.
     */
    public static entity[] rtEntity;
    /**
     * Pending level change, 1 forward or -1 back. run applies it after the current frame and
     * changeLevel resets it to 0; timeline spawns nothing while it is nonzero.
     */
    byte changeLev = 0;
    /**
     * Third map of the level, indexed [column][row]. Every nonzero cell becomes an entityTab row;
     * -2 marks the player spawn and -3 marks a door that random teleporting skips.
     */
    public static byte[][] entityMap;
    int numSigns = 4;
    private static int numFrames = 18;
    private static int numDeadly = 9;
    private static int numDeadly2 = 3;
    private static final int numPowerups = 17;
    /**
     * Arrays passed as dimensions for power-up types 14 to 27, read at type - 14; type 19 gets {5,
     * 6, 7, 8}.
     */
    private static final int[][] bonusDef = {
        {0}, {1}, {2}, {3}, {4}, {5, 6, 7, 8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}
    };
    /**
     * Type of the entityTab row timeline is handling; getEntity sets it for a portal whose entity
     * is already live, otherwise timeline copies getEntity's result into it.
     */
    private static int portale;
    /**
     * Countdown for the wave tiles: timeline swaps them when it reaches 0 and resets it to 3, so
     * they change once every fourth frame.
     */
    int animated_delay = 3;
    private Random randNum;
    /**
     * A non-empty value makes paint open a message box with this text; when the box finishes the
     * text is cleared, and a player with no energy is sent back to the menu.
     */
    public static String endlevelMessage = "";
    long lastFPS = 0;
    long contFPS = 0;
    public static final Font lowFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * errorCode is set to a new value at each stage of loading and of a frame, so the error screen
     * shows the last stage reached; errorMode switches paint to handleError.
     */
    public static String errorText = "";
    public static int errorCode = -1;
    public static boolean errorMode = false;
    /**
     * 1 while the shop screen is open; paint sets it from the value mainsprite.update returns, and
     * handleShopKeys sets it back to 0.
     */
    private int insideShop = 0;
    private static Image shopA = null;
    private static Image shopB = null;
    private int shopPos = 1;
    /**
     * Index of the player in lmanager, refreshed before each timeline row because every insertion
     * ahead of the player moves it down by one.
     */
    public static int PlayerLMIndex = -1;
    long theFPS = 0;
    int accufps = 0;
    /**
     * Frame length in milliseconds, 1000 / 20 = 50, fixed when the class loads, so later changes
     * to FPS do not alter it.
     */
    private static final int loopDelay = 1000 / FPS;
    gamesounds sounds;
    /**
     * While true, paint draws the menu and userinput hands every key to it.
     */
    static boolean menumode = false;
    JAmain midlet = null;
    Image bar = null;
    int loadbar = 0;
    boolean changedlg = false;
    static InputStream mapStream = null;
    /**
     * Set by getFreeSlot: true when the returned slot holds a retired entity loaded from the same
     * image, so activateEntity reinitialises it without loading the image again.
     */
    static boolean sametype;
    mainmenu menu = null;
    int mbstyle = messagebox.MB_ROUNDED | messagebox.MB_BUTTONMODE | messagebox.MB_BOXSHADOW;
    messagebox mb = null;
    Image iPO = null;
    /**
     * After setLayer these hold the compacted indices of the tiles that were SHOP_ID and WATER_ID
     * in the original sheet; if the tile is unused they keep vect.length cast to a byte.
     */
    public static int shop_id = 69;
    int SHOP_ID = 69;
    public static int water_id = 59;
    int WATER_ID = 56;
    /**
     * Compacted indices of the four wave tiles and two hazard tiles, matched by their original
     * indices WAVES0 to WAVES3, DEADLY0 and DEADLY1; unused tiles keep vect.length.
     */
    public static byte waves0 = 0;
    public static byte waves1 = 0;
    public static byte waves2 = 0;
    public static byte waves3 = 0;
    public static byte deadly0 = 0;
    public static byte deadly1 = 0;
    public static byte WAVES0 = 37;
    public static byte WAVES1 = 44;
    public static byte WAVES2 = 38;
    public static byte WAVES3 = 43;
    public static byte DEADLY0 = 45;
    public static byte DEADLY1 = 48;
    /**
     * Doors holds triples (flag, column, row) with room for 10. Flag 0 doors can teleport the
     * player to another door; flag 1 doors, set from -3 cells of the entity map, always open the
     * shop.
     */
    int numDoors = 0;
    int[] Doors = null;
    /**
     * short[2] cell positions of wave tiles collected by setLayer; timeline swaps the lay1 tile at
     * each.
     */
    private Vector animated;
    /**
     * When true, setPlayer restores ohp, ogold, opoi, obj and disk, which come either from the
     * saved record or from the player of the previous level.
     */
    boolean updatedata = false;
    int ohp = 0;
    int ogold = 0;
    int opoi = 0;
    int obj = 0;
    int disk = 0;
    /**
     * Atlas image while setLayer is building it.
     */
    Image nBlock = null;
    /**
     * Size of the play area; every screen is drawn inside it after translating by offsetX and
     * offsetY.
     */
    private static final short screenW = 176;
    private static final short screenH = 208;
    /**
     * Size of the view window on the map, 180 by 182 pixels.
     */
    private static final short width_layer = 180;
    private static final short height_layer = 182;
    /**
     * Tile size in pixels; map cell (c, r) has its top-left corner at (c * 20, r * 26).
     */
    private static final int cW = 20;
    private static final int cH = 26;
    /**
     * Index into offices for each level: levels 1 and 2 give "STATISTICS", levels 7 and 8 give
     * "LEGAL".
     */
    int[] levobj = {0, 0, 1, 1, 2, 2, 3, 3};
    /**
     * Objects the player must hold, exactly, at the shop to leave the level, read at level - 1.
     */
    public static int[] needobj = {2, 2, 4, 4, 6, 6, 8, 8};
    private String[] welcome_text = {"^b:Welcome to ^c:Statistics ^c:Department. " + "Collect the reports you need for task ^b:F1R3d and forward them to the manager. " + "Be careful, there’s an old lady in charge there. " + "She’s a maniac of punctuality and can send you back to your cubicle.", "This is the second level at ^c:Statistics. " + "You will need 2 more reports for your task. " + "Kill the crazy manager, he could slow down your ambitions.", "Here you are: ^c:Research ^c:and ^c:Development. Everything is an important project here… Keep an eye on the delivery boy, he runs like a crazy with his rollerblades! ", "You need 4 more documents from the ^c:project ^c:managers. " + "Collect them quickly, a fire alarm can make your efforts a waste of time.", "^c:Human ^c:Resources: collect the CVs and give them to the head-hunters. They will find the right people for the project… Hurry!", "People selected will have interviews with the HR managers… You better be careful, " + "every little object can be lethal for your carrier… and for your health!", "You are about to complete your task… Only the sharks of the ^c:Legal ^c:Department are on the way to your fame. " + "Collect the contracts you will find up and down this office.", "Everything is collected and ready for task ^c:F1R3d. Put all the papers together and have a look at the fans… " + "The big Boss in near!"};
    private String tEndGame = "^b:Congratulation! Incredible, against any expectations, you have been ^c:promoted!";
    String[] offices = {"STATISTICS", "PROJECTS", "HUMAN RESOURCES", "LEGAL"};
    /**
     * '$' is replaced by one character of the remaining count; with needobj at most 8 the count
     * fits one digit.
     */
    String shop_bad = "You need ^a:$ ^b:more objects to go to the next level!|^:^c:Good ^c:Luck!";
    String shop_ok = "Perfect, you can leave this floor|^:^c:Well ^c:Done!";
    String goHomeText = "Ehi you ^b:lazy! Go back to your ^b:cubicle!";
    int layerOffsetX = 0;
    int layerOffsetY = 0;
    /**
     * Image strip of five frames; paint shows the last one at the player's lampX, lampY when
     * lampit is set.
     */
    Image lampo = null;
    public static int numWeapons = 14;
    int[] wFrames = {
        0, 1, 2, 3, 4
    };
    int numF = 0;
    /**
     * Frame info is packed as C * 100 + R and split with / 100 and % 100, so 304 would give 3 and
     * 4; wnumF and the other numF fields are all 0 here.
     */
    public static int wnumF = 0;
    int d1numF = 0;
    int d2numF = 0;
    int cnumF = 0;
    int onumF = 0;
    /**
     * Packed frame info per enemy type, read at type - 1 and split like wnumF.
     */
    int[] enumF = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * One short[6] per nonzero entity-map cell: type, column, row, status, width, height. Status
     * -1 means spawnable with default energy, 0 means skipped, and a positive value is the energy
     * to spawn with; width and height start at three cells and take the entity's size after its
     * first spawn.
     */
    public static Vector entityTab;
    /**
     * For each faction 0 to 7, the lmanager index of the last layer of the same class as the
     * entity being placed, or -1.
     */
    int[] poslay = null;
    int totalDead = 0;
    /**
     * HUD coordinates relative to the bar image: the energy rectangle's x, y, width and height at
     * 0 to 3, then x, y pairs for objects (4, 5), gold (6, 7), floppies (8, 9) and points (10,
     * 11).
     */
    int[] tabel = {48, 9, 38, 29, 40, 29, 131, 19, 159, 19, 140, 29};
    /**
     * Floating text drawn by PointsZone at map position valposX, valposY; it rises valpo_count
     * pixels, 2 more each frame, and is cleared when the count reaches 20.
     */
    public static int valposX = 0;
    public static int valposY = 0;
    public static String valpo = "";
    public static int valpo_count = 0;
    /**
     * Switches paint to the ending screen; handleShopKeys sets it once the level-8 requirement is
     * met.
     */
    boolean showend = false;
    Image theEnd = null;
    int numExplosions = 5;
    /**
     * When set, paint opens a box with goHomeText and clears the flag.
     */
    public static boolean gohome = false;
    /**
     * Builds the canvas in menu mode at level 1 with all level state empty, loads the HUD images
     * and fonts and starts the game thread.
     */
    public JAgamecanvas(JAmain midlet, String gfxpath, String res) {
        // false leaves key events to keyPressed and keyReleased, which fill keyCode.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        runtime = Runtime.getRuntime();
        JAgamecanvas.gfxpath = gfxpath;
        JAgamecanvas.res = res;
        width_screen = getWidth();
        // The height never goes below screenH, so offsetY is never negative; the width is taken as
        // it is.
        if (getHeight() > screenH) {
            height_screen = getHeight();
        } else {
            height_screen = screenH;
        }
        offsetX = (width_screen - screenW) / 2;
        offsetY = (height_screen - screenH) / 2;
        layerOffsetY = 0;
        buffg = getGraphics();
        running = true;
        paused = false;
        rtEntity = new entity[15];
        lmanager = new LayerManager();
        for (int i = 0; i < rtEntity.length; i++) {
            rtEntity[i] = null;
        }
        gameThread = new Thread(this);
        gameThread.start();
        // Sounds exist only when JAmain.mmapienabled is set; otherwise sounds stays null and every
        // sound call checks for it.
        if (JAmain.mmapienabled) {
            sounds = new gamesounds(res + "sounds/");
            sounds.initSounds("amr", "amr");
        }
        // menu is set to null below, so paint builds it on its first menu-mode frame.
        menumode = true;
        JAmain.Systemgc();
        Utils.initFonts(gfxpath + "numeri" + suffix);
        bar = ImageTiles.createImage(gfxpath + "bar" + suffix, false);
        lampo = ImageTiles.createImage(gfxpath + "mn" + suffix, false);
        randNum = new Random();
        randNum.setSeed((System.currentTimeMillis() * System.currentTimeMillis()) / (System.currentTimeMillis() + System.currentTimeMillis()));
        changedlg = false;
        Utils.resetLEVposition();
        ImageTiles.resetPAKposition();
        changeLev = 0;
        endlevelMessage = "";
        level = 1;
        block = null;
        iPO = null;
        shopA = null;
        shopB = null;
        menu = null;
        mb = null;
        lay1 = null;
        lay2 = null;
        entityMap = null;
        mainsprite = null;
        errorMode = false;
        JAmain.Systemgc();
    }

    /**
     * Starts a game from the menu, optionally resuming the saved record; level is set to 1 first
     * and loadSavedGame may replace it along with the carried stats.
     */
    public void initGame(boolean resume) {
        level = 1;
        loading = false;
        updatedata = false;
        if (resume) {
            ContinueGame = resume;
            // The save store is opened only around the read.
            Utils.OpenSG("JAOS2");
            updatedata = loadSavedGame();
            Utils.CloseSG();
        }

        menumode = false;
        loadbar = 0;
        // loading is set before flushGraphics, so the first frame shows an empty loading bar and
        // keys are ignored until the level is built.
        loading = true;
        flushGraphics();
        initlevel(level, false);
        loading = false;
        JAmain.Systemgc();
    }

    /**
     * Parses the record initlevel writes, "level;energy;gold;points;objects;floppies;". For
     * "3;80;12;450;2;5;" it sets level 3, ohp 80, ogold 12, opoi 450, obj 2 and disk 5. A null
     * record or one without ';' returns false, and a non-numeric field makes Integer.parseInt
     * throw NumberFormatException to the caller.
     */
    private boolean loadSavedGame() {
        String saved = Utils.loaddata();
        if (saved != null) {
            int start = 0, end = saved.indexOf(";");
            if (end != -1) {
                level = Integer.parseInt(saved.substring(start, end));
            } else {
                return false;
            }
            start = end + 1;
            end = saved.indexOf(";", start);
            if (end != -1) {
                ohp = Integer.parseInt(saved.substring(start, end));
            }
            start = end + 1;
            end = saved.indexOf(";", start);
            if (end != -1) {
                ogold = Integer.parseInt(saved.substring(start, end));
            }
            start = end + 1;
            end = saved.indexOf(";", start);
            if (end != -1) {
                opoi = Integer.parseInt(saved.substring(start, end));
            }

            start = end + 1;
            end = saved.indexOf(";", start);
            if (end != -1) {
                obj = Integer.parseInt(saved.substring(start, end));
            }

            start = end + 1;
            end = saved.indexOf(";", start);
            if (end != -1) {
                disk = Integer.parseInt(saved.substring(start, end));
            }
            start = end + 1;

            return true;
        }
        return false;
    }

    /**
     * When the canvas leaves the screen while the game runs, the pause menu opens.
     */
    public void hideNotify() {
        if (running == true) {
            pause(true);
        }
    }

    /**
     * Rewrites every cell equal to a as b; the map is indexed [column][row], as everywhere in this
     * class.
     */
    private void updateTileArray(byte a, byte b, byte[][] array) {
        int col = array.length;
        int rows = array[0].length;
        for (int c = 0; c < col; c++) {
            for (int r = 0; r < rows; r++) {
                if (array[c][r] == a) {
                    array[c][r] = b;
                }
            }
        }
    }

    /**
     * Builds lay1 (n == 1) or lay2 from a [column][row] map with w by h cells. For lay1 it first
     * copies only the tiles the map uses into a new atlas and renumbers the map to match; for both
     * layers it records shop doors and wave cells.
     */
    private void setLayer(int n, byte[][] map, int w, int h) {

        mapCol = map.length;
        mapRows = map[0].length;
        // Door and wave lists are reset only with the base layer, so matching cells of the
        // auxiliary layer add to the lists the base layer filled.
        if (n == 1) {
            numDoors = 0;
            if (Doors == null) {
                Doors = new int[30];
            }
            if (animated == null) {
                animated = new Vector(24, 10);
            } else {
                animated.removeAllElements();
                animated.trimToSize();
            }

        }
        if (n == 1) {
            // The sheet is cut into cW by cH tiles numbered from 1 row by row: tile t sits at
            // column (t - 1) % blocksCols, row (t - 1) / blocksCols.
            int blocksRows = block.getHeight() / cH;
            int blocksCols = block.getWidth() / cW;
            int max = blocksRows * blocksCols;
            int[] vect = new int[max];
            for (int i = 0; i < max; i++) {
                vect[i] = 0;
            }
            int usedTiles = 0;
            for (int x = 0; x < mapCol; x++) {
                for (int y = 0; y < mapRows; y++) {
                    // Empty cells (0) are counted as tile 1, so tile 1 always stays in the atlas;
                    // a value above max or below 0 indexes outside vect and throws.
                    int indx = map[x][y];
                    if (indx == 0) {
                        indx++;
                    }
                    vect[indx - 1]++;
                }
            }
            for (int i = 0; i < max; i++) {
                if (vect[i] != 0) {
                    usedTiles++;
                }
            }
            // Pick an atlas L tiles wide (at least 2) and H tiles high that holds the usedTiles tiles
            // and is close to square. For usedTiles = 10: L = H = 3, then H grows to 4; L is odd, so L becomes 2
            // and H 5, and 2*5 = 10 fits.
            int H = 0, L = 0;
            for (L = 0; (L * L) <= usedTiles; L++) {
                H = L;
            }
            L = Math.max(H, 2);
            while ((L * H) < usedTiles) {
                H++;
            }
            while (L > 250 || (L & 1) > 0) {
                L--;
                H++;
            }
            while ((L * H) < usedTiles) {
                H++;
            }

            // The atlas measures cW*L by cH*H pixels; usedTiles = 10 gives 40 by 130.
            nBlock = Image.createImage(cW * L, H * cH);
            Graphics g = nBlock.getGraphics();
            int k = 0;
            // Defaults for special tiles the map never uses.
            waves0 = (byte) vect.length;
            waves1 = (byte) vect.length;
            waves2 = (byte) vect.length;
            waves3 = (byte) vect.length;
            deadly0 = (byte) vect.length;
            deadly1 = (byte) vect.length;
            shop_id = (byte) vect.length;
            water_id = (byte) vect.length;
            // Used tiles are copied in ascending order to atlas slots 0, 1, 2 and renumbered from
            // i + 1 to k + 1. Since k never exceeds i, every new index is below all old indices
            // still to come, so updateTileArray never merges a renumbered cell with a later tile.
            for (int i = 0; i < max; i++) {

                if (vect[i] != 0) {
                    byte oldIndx = (byte) (i + 1);
                    byte newIndx = (byte) (k + 1);
                    int GR = k % L;
                    int GC = k / L;
                    int ORIGGR = i % blocksCols;
                    int ORIGGC = i / blocksCols;
                    // The clip limits drawing to one atlas slot and the whole sheet is shifted so
                    // the source tile lands in it. With blocksCols 4, tile i = 9 is at (1, 2); for
                    // slot k = 3 with L = 2, that is (1, 1), the sheet is drawn at (0, -26), so
                    // sheet pixel (20, 52) lands at (20, 26).
                    g.setClip(GR * cW, GC * cH, cW, cH);
                    g.drawImage(block, (GR - ORIGGR) * cW, (GC - ORIGGC) * cH, Graphics.TOP | Graphics.LEFT);
                    updateTileArray(oldIndx, newIndx, map);
                    // Special tiles are matched by their original index, and the fields keep the
                    // new one for timeline and for any other reader of these static fields.
                    if (oldIndx == WAVES0) {
                        waves0 = newIndx;
                    } else if (oldIndx == WAVES1) {
                        waves1 = newIndx;
                    } else if (oldIndx == WAVES2) {
                        waves2 = newIndx;
                    } else if (oldIndx == WAVES3) {
                        waves3 = newIndx;
                    } else if (oldIndx == DEADLY0) {
                        deadly0 = newIndx;
                    } else if (oldIndx == DEADLY1) {
                        deadly1 = newIndx;
                    } else if (oldIndx == SHOP_ID) {
                        shop_id = newIndx;
                    } else if (oldIndx == WATER_ID) {
                        water_id = newIndx;
                    }
                    k++;
                }
            }
            // lay1 is built on the atlas instead of the full sheet.
            block = nBlock;
            nBlock = null;
            JAmain.Systemgc();
        }
        Image img = null;
        // For n == 2, block is the 640 by 26 image created in setEnv.
        TiledLayer lay = new TiledLayer(mapCol, mapRows, block, w, h);
        int y = 0;

        for (int i = 0; i < map.length; i++) {
            for (; y < map[0].length; y++) {
                byte b = map[i][y];
                // Negative cell values are stored as 0, an empty cell.
                if (b < 0 || b > 127) {
                    b = 0;
                }
                lay.setCell(i, y, b);

                //searching for shops and animated tiles
                if (b == shop_id) {
                    // Each cell holding the shop tile becomes a door triple with flag 0; Doors has
                    // room for 10 of them.
                    Doors[(numDoors * 3) + 0] = 0;
                    Doors[(numDoors * 3) + 1] = i;
                    Doors[(numDoors * 3) + 2] = y;
                    numDoors++;
                }

                // Wave cells are listed so timeline can swap their tiles.
                if (b == waves0 || b == waves1 || b == waves2 || b == waves3) {
                    short[] points = new short[2];
                    points[0] = (short) i;
                    points[1] = (short) y;
                    animated.addElement(points);
                    points = null;
                }

            }
            // The inner loop has no initialiser, so y is reset here for the next column.
            y = 0;
        }
        if (n == 1) {
            lay1 = lay;
        } else {
            lay2 = lay;
        }

    }

    /**
     * Passes the key to the shop box; FIRE closes the shop unless mb.getStatus() returns true. mb
     * exists here because paint runs handleShopPaint, which creates it, before userinput.
     */
    private void handleShopKeys(int ga) {
        if (mb != null) {
            mb.userinput(ga);
        }
        if (ga == Canvas.FIRE) {
            if (mb.getStatus()) {
                return;
            }
            mb = null;
            shopA = null;
            shopB = null;
            iPO = null;
            JAmain.Systemgc();
            insideShop = 0;
            // Leaving with exactly the needed number of objects queues the next level; on level 8
            // it shows the ending instead.
            if (mainsprite.objects == needobj[level - 1]) {
                if (level != 8) {
                    changeLev = 1;
                } else {
                    showend = true;
                }
            }
        }
    }

    /**
     * Only the latest key is kept and keyReleased clears it, so a key acts only on frames painted
     * while it is held.
     */
    protected void keyPressed(int keyCode) {
        // the user can't push a button in the loading phase
        if (loading) {
            return;
        }
        this.keyCode = keyCode;
        super.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.keyCode = 0;
    }

    /**
     * Reads keyCode once per frame and passes it, in this priority, to the menu, the pause check,
     * the shop, an open message box or the player. While the player is attacking, knocked back,
     * hit or out of energy the key is dropped.
     */
    private void userinput() {
        errorCode = 200071;

        if (!loading) {
            if (mainsprite != null) {
                if (mainsprite.status == entity.FIRE_ID) {
                    keyCode = 0;
                    return;
                } else if (mainsprite.status == entity.FIREB_ID) {
                    keyCode = 0;
                    return;
                }
                if (mainsprite.status == entity.KNOCK_ID || mainsprite.isHitted() || mainsprite.energy <= 0) {
                    keyCode = 0;
                    return;
                }
            }
            // getGameAction throws for a code that is not a key, and the catch leaves ga and m at
            // 0. m gets one bit per game action, so FIRE (8) gives 256.
            int ga = 0;
            int m = 0;
            if (keyCode != 0) {
                try {
                    ga = getGameAction(keyCode);
                    m = 1 << ga;
                } catch (Exception e) {
                }
            }

            if (menumode) {
                menu.userinput(keyCode, ga);
                keyCode = 0;
                return;
            }

            // Pause keys are compared without sign: '#', 7 unless it maps to DOWN, and 22.
            int kC = Math.abs(keyCode);
            if (kC == Canvas.KEY_POUND
                    || (kC == 7 && ga != Canvas.DOWN)
                    || (kC == 22)) {
                pause(true);
                return;
            }
            if (insideShop == 1) {
                handleShopKeys(ga);
                keyCode = 0;
                return;
            }
            if (mb != null) {
                mb.userinput(ga);
                keyCode = 0;
                return;
            }
            // Keys 1 and 3 start a jump when the player is neither jumping nor falling; the walk
            // step below then moves the player left or right in the same frame.
            if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
                if (mainsprite.status != entity.JUMP_ID) {
                    if (mainsprite.status != entity.JUMP2_ID) {
                        if (mainsprite.status != entity.FALL_ID) {
                            if (mainsprite.status != entity.FALL2_ID) {
                                if (mainsprite.status != entity.JUMP_ID) {
                                    if (mainsprite.status != entity.JUMP2_ID) {
                                        mainsprite.status = -1; //special opcode
                                        mainsprite.Jump();
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // FIRE always headbutts, and only from standing still while lilliput is false.
            if ((m & (1 << Canvas.FIRE)) != 0) {
                if (mainsprite.status == entity.STILL_ID && !mainsprite.lilliput) {
                    mainsprite.setAnim(entity.FIRE_ID, true);
                    //play sound here
                    if (sounds != null) {
                        sounds.capocciata();
                    }
                    return;
                }
            }
            // m & 9 tests bits 0 and 3: a key whose game action is 0, or game action 3. Such a key
            // fires a floppy while any remain and headbutts otherwise.
            if ((m & 9) != 0) {
                if (mainsprite.status == entity.STILL_ID && !mainsprite.lilliput) {
                    if (mainsprite.floppy > 0) {//shoot a floppy
                        mainsprite.setAnim(entity.FIREB_ID, true);
                    } else {//headbutt
                        mainsprite.setAnim(entity.FIRE_ID, true);
                    }
                    //play sound here
                    if (sounds != null) {
                        if (mainsprite.floppy > 0) {
                            sounds.dischi();
                        } else {
                            sounds.capocciata();
                        }
                    }
                    return;
                }

            }

            // Walking takes priority; otherwise UP jumps, DOWN crouches, and with neither a
            // grounded, upright player returns to still.
            if ((m & (1 << Canvas.LEFT)) != 0 || keyCode == Canvas.KEY_NUM1) {
                mainsprite.Walk(-1);
            } else if ((m & (1 << Canvas.RIGHT)) != 0 || keyCode == Canvas.KEY_NUM3) {
                mainsprite.Walk(1);
            } else {
                if ((m & (1 << Canvas.UP)) != 0) {
                    if (mainsprite.status != entity.JUMP_ID) {
                        if (mainsprite.status != entity.JUMP2_ID) {
                            if (mainsprite.status != entity.FALL2_ID) {
                                if (mainsprite.status != entity.FALL_ID) {
                                    if (mainsprite.status != entity.JUMP_ID) {
                                        mainsprite.status = -1;
                                    }
                                    mainsprite.Jump();
                                    return;
                                }
                            }
                        }
                    }
                }
                if ((m & (1 << Canvas.DOWN)) != 0) {
                    if (mainsprite.status != entity.JUMP_ID) {
                        if (mainsprite.status != entity.JUMP2_ID) {
                            if (mainsprite.status != entity.FALL2_ID) {
                                if (mainsprite.status != entity.FALL_ID && !mainsprite.isDown()) {
                                    if (mainsprite.status != entity.DOWN_ID) {
                                        mainsprite.status = -1;
                                    }
                                    mainsprite.Down();
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached with no key or an unhandled one; the player is left alone in the air or
                // while crouched.
                if (mainsprite.status != entity.JUMP_ID) {
                    if (mainsprite.status != entity.JUMP2_ID) {
                        if (mainsprite.status != entity.FALL_ID) {
                            if (mainsprite.status != entity.FALL2_ID && !mainsprite.isDown()) {
                                if (mainsprite.status != entity.STILL_ID && mainsprite.status != entity.STILL2_ID) {
                                    mainsprite.status = -1;
                                }
                                mainsprite.Still();
                            }
                        }
                    }
                }
            }
        } else {
            // Keys pressed during loading are discarded.
            keyCode = 0;
        }

    }

    /**
     * Stops the run loop; run then releases the level and destroys the midlet.
     */
    public void quitGame() {
        running = false;
        paused = false;
        menumode = false;
        errorMode = false;
    }

    /**
     * Tears down the level and returns to the main menu; menu must exist, which paint ensures on
     * the first menu-mode frame.
     */
    public void exitGame() {
        for (int i = 0; i < rtEntity.length; i++) {
            rtEntity[i] = null;
        }
        ImageTiles.forcedShake();
        mainsprite = null;

        if (lmanager != null) {
            while (lmanager.getSize() > 0) {
                lmanager.remove(lmanager.getLayerAt(0));
            }
        }
        lay1 = null;
        lay2 = null;
        entityMap = null;
        mainsprite = null;
        changedlg = false;
        mb = null;
        endlevelMessage = "";
        Utils.resetLEVposition();
        ImageTiles.resetPAKposition();
        JAmain.Systemgc();
        changeLev = 0;
        menu.restart("int" + suffix, null);
        menumode = true;
        errorMode = false;
    }

    /**
     * With true, opens the pause menu if the game is running and not paused; with false, leaves
     * menu mode.
     */
    public void pause(boolean MB) {
        if (MB && !paused && running == true) {
            menu.pausemenu();
            menumode = true;
        }
        if (!MB) {
            menumode = false;
        }
    }

    /**
     * Runs on the game thread between frames: moves the level counter by one and builds that level
     * while loading blocks input and updates.
     */
    private void changeLevel(int dir) {
        loading = true;
        if (dir > 0) {
            level++;
        } else {
            level--;
        }
        initlevel(level, false);
        loading = false;
        // Cleared only after the build, so timeline spawns nothing until the new level is
        // complete.
        changeLev = 0;
    }

    /**
     * Saves the current player's stats, frees the old level, loads the new one and opens its
     * welcome box; livell is the level being entered. Any exception turns on the error screen
     * instead of leaving a half-built level running.
     */
    private void initlevel(int livell, boolean restart) {
        errorCode = 10001;
        try {

            for (int i = 0; i < rtEntity.length; i++) {
                rtEntity[i] = null;

            }
            // The save is written only when a player exists, so it records the level being
            // entered: leaving level 2 with 80 energy, 12 gold, 450 points, 2 objects and 5
            // floppies writes "3;80;12;450;2;5;". setPlayer restores these values through
            // updatedata.
            if (mainsprite != null) {
                ohp = mainsprite.energy;
                ogold = mainsprite.gold;
                opoi = mainsprite.points;
                obj = mainsprite.objects;
                disk = mainsprite.floppy;
                String str = String.valueOf(livell) + ";" + String.valueOf(ohp) + ";" + String.valueOf(ogold) + ";" + String.valueOf(opoi) + ";" + String.valueOf(obj) + ";" + String.valueOf(disk) + ";";
                Utils.OpenSG("JAOS2");
                Utils.savedata(str);
                Utils.CloseSG();
                updatedata = true;
            }

            ImageTiles.forcedShake();
            mainsprite = null;
            // Each loadbar value followed by flushGraphics advances the loading bar, which paint
            // draws because loading is true.
            loadbar = 5;
            flushGraphics();
            layXpos = 0;
            layYpos = 0;

            if (lmanager != null) {
                while (lmanager.getSize() > 0) {
                    lmanager.remove(lmanager.getLayerAt(0));
                }
            }
            lay1 = null;
            lay2 = null;
            entityMap = null;
            JAmain.Systemgc();
            block = ImageTiles.createImage(gfxpath + "l1" + suffix, JAmain.cacheit);
            JAmain.Systemgc();

            loadbar = 10;
            flushGraphics();
            setEnv();
            changedlg = false;
            mb = null;
            // Every welcome_text entry is non-empty, so each level opens with its box, placed two
            // font heights below the top.
            if (welcome_text[livell - 1] != "") {
                int boxH = 104;
                Font symbolFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                mb = new messagebox(welcome_text[livell - 1], 0, symbolFont.getHeight() << 1, width_layer - 8, boxH, 4, 6, symbolFont, mbstyle);
            }
            totalDead = 0;
            JAmain.Systemgc();
            loadbar = 100;
            flushGraphics();
            entityMap = null;
            entity.fuoco = null;
        } catch (Exception e) {
            mb = null;
            errorText = "GAE:" + e;
            errorMode = true;
        }
    }

    /**
     * Creates and places the player. initlevel clears mainsprite first, so the starting values
     * below are set each level and then replaced by the carried values when updatedata is true.
     */
    private void setPlayer() {
        errorCode = 10002;
        if (mainsprite == null) {
            block = ImageTiles.createImage(gfxpath + 1 + suffix, JAmain.cacheit);
            mainsprite = new protagonist(block, numFrames);
            block = null;
            mainsprite.setSounds(sounds);
            // wnumF is split into wnumF / 100 and wnumF % 100, like the enemy frame values.
            mainsprite.setWeapon(gfxpath + "a" + suffix, numWeapons, (wnumF / 100), (wnumF % 100));
            mainsprite.chooseWeapon(0, wFrames);
            mainsprite.wstartY = 0;
            mainsprite.setEnergy(100);//START ENERGY
            mainsprite.setGold(2);//START MONEY
            mainsprite.floppy = 5;//STARTING FLOPPY DISK
        }
        mainsprite.setAnim(entity.STILL_ID);
        mainsprite.defineReferencePixel(mainsprite.getWidth() / 2, mainsprite.getHeight() / 2);

        // The collision rectangle covers the middle half of the width and the full height.
        mainsprite.defineCollisionRectangle(mainsprite.getWidth() / 4, 0, mainsprite.getWidth() / 2, mainsprite.getHeight());
        if ((mainsprite.getX() + mainsprite.getWidth()) >= (mapCol * cW)) {
            mainsprite.setPosition(mainsprite.getX() - mainsprite.getWidth(), mainsprite.getY());
        }
        if (mainsprite.getX() < 0) {
            mainsprite.setPosition(0, mainsprite.getY());
        }
        mainsprite.setLayers(lay2, lay1);
        mainsprite.setLayerSize(entityMap.length, entityMap[0].length);
        mainsprite.setLayerManager(lmanager);
        // Inserting at 0 puts the player above every other layer.
        lmanager.insert(mainsprite, 0);
        if (updatedata) {
            mainsprite.setEnergy(ohp);//START ENERGY
            mainsprite.setGold(ogold);//START MONEY
            mainsprite.setPoints(opoi);
            mainsprite.objects = obj;
            mainsprite.floppy = disk;
        }
        //spawn point
        for (int x = 0; x < entityMap.length; x++) {
            // The spawn is the cell holding -2, cleared once read. break leaves only the row loop,
            // so with several such cells the one in the highest column wins.
            for (int y = 0; y < entityMap[0].length; y++) {
                if (entityMap[x][y] == -2) {
                    rendezvous[0] = (x * cW);
                    rendezvous[1] = (y * cH);
                    entityMap[x][y] = 0;
                    break;
                }
            }
        }
        loadbar = 95;
        flushGraphics();
        // The player's bottom ends 13 pixels (half a cell) above the spawn cell's top: row 5 gives
        // y 130, and a 40-pixel sprite goes to y 130 - 40 - 13 = 77.
        mainsprite.setPosition(rendezvous[0], rendezvous[1] - mainsprite.getHeight() - lay1.getCellHeight() / 2);

        mainsprite.setDirection(1);
        // pR recovers the spawn row from the feet, (77 + 40 + 13) / 26 = 5; a 29 beside the spawn
        // in that row turns the player to face left. Column 0 is not checked on the left side.
        int pC = mainsprite.getX() / cW;
        int pR = (mainsprite.getY() + mainsprite.getHeight() + lay1.getCellHeight() / 2) / cH;
        if ((pC - 1) > 0 && entityMap[pC - 1][pR] == 29 || (pC + 1) < entityMap.length && entityMap[pC + 1][pR] == 29) {
            mainsprite.setDirection(-1);
        }
        // The object count restarts at 0 each level, after the carried stats were applied.
        mainsprite.objects = 0;
    }

    /**
     * Acts only on the last frame of the knock animation while isUponEnergy is 1. Type 127 queues
     * the next level and 126 the previous one; any other type moves the player to the last
     * entityTab row whose type is one above or below, so 44 leads to a 45 row, standing as at
     * spawn.
     */
    private void handlePortals(int indx, int x, int y) {
        if (mainsprite.status == entity.KNOCK_ID
                && mainsprite.getFrame() == (mainsprite.getFrameSequenceLength() - 1)
                && mainsprite.isUponEnergy == 1) {
            if (indx == 127) {
                changeLev = 1;
            } else if (indx == 126) {
                changeLev = -1;
            } else {
                for (int fg = (entityTab.size() - 1); fg >= 0; fg--) {
                    short[] indici = (short[]) entityTab.elementAt(fg);
                    if (indici[0] == (indx + 1) || indici[0] == (indx - 1)) {
                        mainsprite.setPosition(indici[1] * cW, (indici[2] * cH) - mainsprite.getHeight() - lay1.getCellHeight() / 2);
                        mainsprite.inerzia = 0;
                        mainsprite.setAnim(entity.STILL_ID, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Loads the three maps named "Map" + (level - 1): map 0 into lay1, map 1 into lay2 and map 2
     * as the entity map. The door list must already exist when the entity map is read, because -3
     * cells flag doors.
     */
    private void setEnv() {
        String map_txt = "Map" + (level - 1);
        loadbar = 18;
        flushGraphics();
        errorCode = 10003;
        //------------ base layer
        loadbar = 19;
        flushGraphics();
        setLayer(1, Utils.getTileMap(mapStream, map_txt, 0), cW, cH);
        block = null;

        //------------ auxiliary layer
        errorCode = 10004;
        JAmain.Systemgc();
        loadbar = 20;
        flushGraphics();
        try {
            // A 640 by 26 image gives the auxiliary layer one row of 32 tiles. If creation fails
            // block stays null, the TiledLayer constructor throws, and initlevel shows the error
            // screen.
            block = Image.createImage(640, cH);
        } catch (Exception e) {
        }
        loadbar = 25;
        flushGraphics();
        setLayer(2, Utils.getTileMap(mapStream, map_txt, 1), cW, cH);
        block = null;
        JAmain.Systemgc();

        //------------- entity layer
        loadbar = 40;
        flushGraphics();
        if (entityTab == null) {
            entityTab = new Vector(50, 10);
        } else {
            entityTab.removeAllElements();
            entityTab.trimToSize();
        }
        entityMap = Utils.getTileMap(mapStream, map_txt, 2);
        short[] indici;
        int x = 0, y = 0;
        for (x = 0; x < entityMap.length; x++) {
            for (y = 0; y < entityMap[0].length; y++) {
                if (entityMap[x][y] == -3) {
                    for (int i = 0; i < numDoors; i++) {
                        if (Doors[(i * 3) + 1] == x && Doors[(i * 3) + 2] == y) {
                            Doors[(i * 3)] = 1;
                        }
                    }
                }
                // Each nonzero cell, including the -2 and -3 markers, becomes a row with status -1
                // and a 60 by 78 box (three cells each way) until its first spawn stores the real
                // size.
                if (entityMap[x][y] != 0) {
                    indici = new short[6];
                    indici[0] = (short) entityMap[x][y];
                    indici[1] = (short) x;
                    indici[2] = (short) y;
                    indici[3] = (short) -1;//status
                    indici[4] = (short) cW * 3;
                    indici[5] = (short) cH * 3;
                    entityTab.addElement(indici);
                    indici = null;
                }
            }
        }

        JAmain.Systemgc();

        JAmain.Systemgc();
        loadbar = 50;
        flushGraphics();
        // Both layers sit at the map origin; appending puts them below everything inserted later,
        // and the view window is 180 by 182.
        lay1.setPosition(0, 0);
        lay2.setPosition(0, 0);
        lmanager.append(lay1);
        lmanager.append(lay2);
        lmanager.setViewWindow(0, 0, width_layer, height_layer);
        JAmain.Systemgc();
        loadbar = 65;
        flushGraphics();
        setPlayer();
        JAmain.Systemgc();
    }

    /**
     * Index of the player in lmanager, or -1 when it is not there.
     */
    private int getPlayerLayer() {
        for (int a = 0; a < lmanager.getSize(); a++) {
            if (lmanager.getLayerAt(a) == mainsprite) {
                return (a);
            }
        }
        return (-1);
    }

    /**
     * Fills poslay with, for each faction 0 to 7, the highest index of a layer whose class equals
     * that of rtEntity[indx]; factions with no such layer stay -1.
     */
    private void getFactionLayer(int indx) {
        if (poslay == null) {
            poslay = new int[8];
        }
        for (int f = 0; f < 8; f++) {
            poslay[f] = -1;
        }
        for (int i = 0; i < lmanager.getSize(); i++) {
            if (lmanager.getLayerAt(i).getClass().equals(rtEntity[indx].getClass())) {
                poslay[((entity) lmanager.getLayerAt(i)).faction] = i;
            }
        }
    }

    /**
     * Prefers a retired slot with the same resKEY (sametype stays true), then the last retired
     * slot, then the last empty one, and returns -1 when all 15 are live. resKEY is compared with
     * the hashCode of the resource path.
     */
    private int getFreeSlot(int indx, int resKEY) {
        int slot1 = -1;
        int slot2 = -1;
        sametype = true;
        for (int i = 0; i < rtEntity.length; i++) {
            if (rtEntity[i] != null) {
                if (rtEntity[i].garbage) {
                    if (resKEY == rtEntity[i].resKEY) {
                        return i;
                    }
                    slot2 = i;
                }
            } else {
                slot1 = i;
            }
        }
        sametype = false;
        return (slot2 != -1 ? slot2 : slot1);
    }

    /**
     * Spawns or reuses an entity of type indx at cell (x, y) and returns its width and height, or
     * null on failure. Types 1 to 13 are enemies (faction 0), 14 to 27 power-ups (7), 28 to 33
     * signs (6), 34 to 40 hazards from d1 (3), 41 a platform (1), and 42 to 43 hazards from d2
     * (3).
     */
    private int[] activateEntity(int indx, int x, int y, int energy) {
        int[] stats = null;
        int FramesC = 0;
        int FramesR = 0;
        errorCode = 20005;
        int slot = -1;
        try {

            int origIndx = indx;
            if (indx <= 0) {
                return null;
            }
            String res = null;
            int sizeX = 0;
            int[] dimensions = null;
            int faction = 0;
            int platVelX = 0;
            int platVelY = 0;
            if (indx <= 13) {
                indx--;
                res = gfxpath + enemies_text[indx] + suffix;
                sizeX = enemies_sizes[indx];
                dimensions = null;
                FramesC = (enumF[indx] / 100);
                FramesR = (enumF[indx] % 100);
            } else if (indx <= 27) {
                // Type 19 becomes index 5 and gets bonusDef[5] = {5, 6, 7, 8}.
                indx -= 14;
                res = gfxpath + "obj" + suffix;
                sizeX = numPowerups;
                dimensions = bonusDef[indx];
                faction = 7;
                FramesC = (onumF / 100);
                FramesR = (onumF % 100);
            } else if (indx <= 33) {
                indx -= 28;
                res = gfxpath + "c" + suffix;
                sizeX = numSigns;
                dimensions = new int[]{indx};
                faction = 6;
                FramesC = (cnumF / 100);
                FramesR = (cnumF % 100);
            } else if (indx <= 40) {
                indx -= 34;
                sizeX = numDeadly;
                res = gfxpath + "d1" + suffix;
                dimensions = deadlyframes[indx];
                faction = 3;
                FramesC = (d1numF / 100);
                FramesR = (d1numF % 100);
            } else if (indx <= 41) {
                int[] val = {
                    0
                };
                indx -= 41;
                res = gfxpath + "plat" + suffix;
                sizeX = 1;
                dimensions = val;
                faction = 1;
                FramesC = 0;
                FramesR = 0;
                // The platform starts with a vertical speed of -3.
                platVelY = -3;
            } else if (indx <= 43) {
                indx -= 42;
                sizeX = numDeadly2;
                res = gfxpath + "d2" + suffix;
                dimensions = deadly2frames[indx];
                faction = 3;
                FramesC = (d2numF / 100);
                FramesR = (d2numF % 100);
            }

            // With every slot busy, slot is -1, rtEntity[slot] below throws, the catch returns
            // null and the row stays pending for a later frame. Types above 43 leave res null and
            // fail at hashCode in the same way; timeline passes 42 for portal cells instead.
            slot = getFreeSlot(origIndx, res.hashCode());
            int origSlot = -1;
            if (slot != -1) {
                // An empty slot gets a new entity with its image loaded; a retired slot with the
                // same image is reinitialised with null for the image, and one with another image
                // loads its own.
                if (rtEntity[slot] == null && origSlot == -1) {
                    rtEntity[slot] = new entity(res, ImageTiles.createImage(res, JAmain.cacheit), sizeX, dimensions, lay2, mapCol, mapRows, lmanager, origIndx);
                    rtEntity[slot].setSounds(sounds);
                } else {
                    if (sametype) {
                        rtEntity[slot].reinit(res, null, sizeX, dimensions, lay2, mapCol, mapRows, lmanager, origIndx);
                    } else {
                        if (origSlot != -1) {
                            rtEntity[slot] = new entity(rtEntity[origSlot], dimensions, mapCol, mapRows, origIndx);
                        } else {
                            rtEntity[slot].reinit(res, ImageTiles.createImage(res, JAmain.cacheit), sizeX, dimensions, lay2, mapCol, mapRows, lmanager, origIndx);
                        }
                    }
                    rtEntity[slot].setSounds(sounds);
                }
                rtEntity[slot].rtSlot = slot;
                int posX = x * cW;
                int posY = y * cH;

                if (faction == 3 && (origIndx == 34 || origIndx == 38)) {//these hazards keep the cell position
                } else {
                    // Other entities stand like the player, their bottom 13 pixels above the top
                    // of their cell.
                    posY -= (rtEntity[slot].getHeight() + lay1.getCellHeight() / 2);
                }
                rtEntity[slot].setPosition(posX, posY);
                rtEntity[slot].setLayers(lay2, lay1);
                rtEntity[slot].faction = faction;
                rtEntity[slot].spawnX = x;
                rtEntity[slot].spawnY = y;
                rtEntity[slot].sourceX = posX;
                rtEntity[slot].sourceY = posY;
                rtEntity[slot].platVelX = platVelX;
                rtEntity[slot].platVelY = platVelY;
                // A positive status from entityTab restores the energy stored by removeEntity; -1
                // keeps the entity's own.
                if (energy >= 0) {
                    rtEntity[slot].energy = energy;
                }
                // Layer order by faction: enemies just behind the player, platforms and power-ups
                // just behind the last enemy or else the player, hazards in front of the last
                // faction-5 layer or else just above lay1 and lay2, faction 5 just above those two
                // layers, and signs in front of the player.
                getFactionLayer(slot);
                if (faction == 0) {//enemies
                    lmanager.insert(rtEntity[slot], (PlayerLMIndex + 1));
                    rtEntity[slot].updateFire2LM();
                } else if (faction == 1) {//PIATTAFORMA
                    if (poslay[0] != -1) {
                        lmanager.insert(rtEntity[slot], poslay[0] + 1);
                    } else {
                        lmanager.insert(rtEntity[slot], (PlayerLMIndex + 1));
                    }
                } else if (faction == 3) {//PERICOLO
                    if (poslay[5] == -1) {
                        lmanager.insert(rtEntity[slot], (lmanager.getSize() - 2));
                    } else {
                        lmanager.insert(rtEntity[slot], poslay[5]);
                    }
                } else if (faction == 5) {//PROIETTILE
                    lmanager.insert(rtEntity[slot], (lmanager.getSize() - 2));
                } else if (faction == 6) {//PERSONAL LAYER
                    lmanager.insert(rtEntity[slot], PlayerLMIndex);
                } else if (faction == 7) {//POWER UP oggetti
                    if (poslay[0] != -1) {
                        lmanager.insert(rtEntity[slot], poslay[0] + 1);
                    } else {
                        lmanager.insert(rtEntity[slot], (PlayerLMIndex + 1));
                    }
                }
            }
            // The size goes back to timeline, which stores it in the entityTab row.
            stats = new int[2];
            stats[0] = rtEntity[slot].getWidth();
            stats[1] = rtEntity[slot].getHeight();
            // enemy shout when it spawns near the player's height
            if (origIndx < 14) {
                if (sounds != null) {
                    // The shout plays only when the two sprites overlap vertically: the distance
                    // between their centres is below half the sum of their heights.
                    if (Math.abs(mainsprite.getRefPixelY() - rtEntity[slot].getRefPixelY()) < (mainsprite.getHeight() / 2 + rtEntity[slot].getHeight() / 2)) {
                        sounds.hey();
                    }
                }
            }
        } catch (Exception e) {
            // A failed spawn leaves its slot empty.
            if (slot != -1) {
                rtEntity[slot] = null;
            }
            stats = null;
        }
        return stats;
    }

    /**
     * Returns -1 when a live entity spawned from this cell exists, so a cell never spawns twice.
     * For a portal type (above 43) it still sets portale, letting timeline run handlePortals while
     * the portal's entity is live. Types above 127 pass through unchanged.
     */
    private int getEntity(int indx, int x, int y) {
        if (indx > 127) {
            return indx;
        }
        for (int i = 0; i < rtEntity.length; i++) {
            if ((rtEntity[i] != null) && !rtEntity[i].garbage) {
                if (rtEntity[i].spawnX == x && rtEntity[i].spawnY == y) {
                    if (indx > 43) {
                        portale = indx;
                    }
                    return -1;
                }
            }
        }
        return indx;
    }

    /**
     * Each frame walks entityTab from the end, spawning rows whose box reaches the view and whose
     * cell has no live entity, then swaps wave tiles. Does nothing while loading or while a level
     * change is pending.
     */
    private void timeline(int liv) {
        errorCode = 20004;// timeline ------------------------------
        if (!loading && changeLev == 0) {
            int ENDY;
            for (int i = entityTab.size() - 1; i >= 0; i--) {
                PlayerLMIndex = getPlayerLayer();
                short[] indici = (short[]) entityTab.elementAt(i);
                short n = indici[0];
                short x = indici[1];
                short y = indici[2];
                short status = indici[3];
                short w = indici[4];
                short h = indici[5];
                // An enemy row at status 0 goes back to -1 when the player is more than 180 pixels
                // across or 182 down from its cell, so a removed enemy returns once the player has
                // moved away: for an enemy at column 20 (x 400), when the player's x is below 220
                // or above 580.
                if (n <= 13) {
                    if ((Math.abs(mainsprite.getX() - x * cW) > width_layer || Math.abs(mainsprite.getY() - y * cH) > height_layer) && status == 0) {
                        status = -1;
                        indici[3] = status;
                    }
                }
                if (status == 0) {
                    continue;
                }
                // ENDY is the top of the row's box, h + 13 above the cell top, matching where
                // activateEntity puts the sprite; row 6 with the default 78 gives 156 - 91 = 65.
                // Types 34 and 38 sit on the cell.
                ENDY = (y * cH) - (h + 13);
                if (n == 34 || n == 38) {
                    ENDY = y * cH;
                }
                int yspace = 0;
                // Rows of type 41 or -1 are tested against a window one view height taller above
                // and below, so they spawn from farther away vertically.
                if (n == 41 || n == -1) {
                    yspace = height_layer;
                }
                if (!Utils.intersecate(x * cW, ENDY, w, h, layXpos, layYpos - yspace, width_layer, (height_layer + (yspace << 1)))) {
                    continue;
                }
                int[] tmp = null;
                // portale is reset for each row; getEntity sets it only for a live portal,
                // otherwise it takes the returned type, which is -1 when the cell's entity is
                // live.
                portale = -1;
                int indxret = getEntity(n, x, y);
                if (portale == -1) {
                    portale = indxret;
                }
                // Types 44 to 127 are portals: handlePortals runs every frame the cell is in view,
                // and a type-42 entity is spawned there the first time. Lower positive types spawn
                // as themselves.
                if (portale > 0 && portale <= 127) {
                    if (portale > 43) {
                        handlePortals(portale, x, y);
                        if (indxret != -1) {
                            tmp = activateEntity(42, x, y, status);
                        }
                    } else {
                        tmp = activateEntity(indxret, x, y, status);
                    }
                }
                // The stored box is replaced only when both width and height differ; the same
                // array goes back at the same index.
                if (tmp != null && (tmp[0] != w && tmp[1] != h)) {
                    indici[4] = (short) tmp[0];
                    indici[5] = (short) tmp[1];
                    entityTab.insertElementAt(indici, i);
                    entityTab.removeElementAt(i + 1);
                    entityTab.trimToSize();
                }
            }
            if (animated_delay <= 0) {
                // Swaps waves0 with waves1 and waves2 with waves3; other tiles at the listed cells
                // are left alone.
                for (int fg = animated.size(); fg > 0; fg--) {
                    short[] indici = (short[]) animated.elementAt(fg - 1);
                    byte rd = (byte) lay1.getCell(indici[0], indici[1]);
                    if (rd == waves0) {
                        rd = waves1;
                    } else if (rd == waves1) {
                        rd = waves0;
                    } else if (rd == waves2) {
                        rd = waves3;
                    } else if (rd == waves3) {
                        rd = waves2;
                    } else {
                        continue;
                    }
                    lay1.setCell(indici[0], indici[1], rd);
                }
            }
            if (animated_delay <= 0) {
                animated_delay = 3;
            } else {
                animated_delay--;
            }
        }
    }

    /**
     * Rewrites every entityTab row spawned at cell (ex, ey) to sit at (dx, dy) with status
     * nstatus, so the entity returns where it left with that energy, or is skipped while the
     * status is 0. An enemy from (12, 4) retired at (15, 4) with 30 energy reappears at (15, 4)
     * with 30.
     */
    void removeEntity(int dx, int dy, int nstatus, int ex, int ey) {
        for (int i = (entityTab.size() - 1); i >= 0; i--) {
            short[] indici = (short[]) entityTab.elementAt(i);
            if (indici[1] == (short) ex && indici[2] == (short) ey) {
                indici[1] = (short) dx;
                indici[2] = (short) dy;
                indici[3] = (short) nstatus;
                entityTab.insertElementAt(indici, i);
                entityTab.removeElementAt(i + 1);
                entityTab.trimToSize();
            }
            indici = null;
        }
    }

    /**
     * For each live entity: updates it, resolves shots between it and the player, and retires it
     * when it is dead or its update returns true, recording its state in entityTab.
     */
    private void statusManager(Graphics g) {
        if (loading) {
            return;
        }
        errorCode = 20006;// statusManager ------------------------------
        //check for gun collisions
        int xC = 0;
        int yC = 0;
        for (int i = 0; i < rtEntity.length; i++) {
            //update
            if (rtEntity[i] != null && (!rtEntity[i].garbage)) {
                boolean mainSpriteFire = false;
                // Entities freeze while a message box is shown.
                if (mb == null) {
                    mainSpriteFire = rtEntity[i].update(g, layXpos, layYpos, width_layer, height_layer, mainsprite);
                }
                //collidesWith check
                if (rtEntity[i].faction == 0) {
                    // A player shot takes gunshot.power from the enemy and starts its hit
                    // animation; if the enemy is already at 0 energy, the rest of this frame's
                    // handling for it is skipped.
                    if (mainsprite.GUNcollidesWith(rtEntity[i])) {
                        if (rtEntity[i].energy <= 0) {
                            continue;
                        }
                        rtEntity[i].status = -1;
                        rtEntity[i].setAnim(entity.HITTED_ID);
                        rtEntity[i].subEnergy(mainsprite.gunshot.power);

                    }
                    // The enemy's shot hits the player only when update returned false.
                    if (!mainSpriteFire && rtEntity[i].GUNcollidesWith(mainsprite)) {
                        mainsprite.status = -1;
                        mainsprite.Hitted();
                        mainsprite.subEnergy(rtEntity[i].gunshot.power);
                    }
                }
                if ((rtEntity[i].energy <= 0 && rtEntity[i].dead) || mainSpriteFire) {

                    // A dead entity's row moves to the cell under its feet with status 0; an enemy
                    // returns there once timeline's distance rule resets it, other types stay
                    // skipped.
                    if (rtEntity[i].dead) {
                        xC = rtEntity[i].getRefPixelX() / cW;
                        yC = (rtEntity[i].getY() + rtEntity[i].getHeight() + lay1.getCellHeight() / 2) / cH;
                        removeEntity(xC, yC, 0, rtEntity[i].spawnX, rtEntity[i].spawnY);
                    } else if (rtEntity[i].type < 44 && rtEntity[i].type != 42) {
                        if (rtEntity[i].energy <= 0 || rtEntity[i].type == 35 || rtEntity[i].type == 39 || rtEntity[i].type == 40) {
                            removeEntity(rtEntity[i].spawnX, rtEntity[i].spawnY, 0, rtEntity[i].spawnX, rtEntity[i].spawnY);
                        } else {
                            xC = rtEntity[i].getX() / cW;
                            if (rtEntity[i].type == 34 || rtEntity[i].type == 38) {//hazards placed on the cell
                                yC = rtEntity[i].getY() / cH;
                            } else {
                                yC = (rtEntity[i].getY() + rtEntity[i].getHeight() + lay1.getCellHeight() / 2) / cH;
                            }
                            if (rtEntity[i].type == 41) {
                                removeEntity(rtEntity[i].spawnX, rtEntity[i].spawnY, rtEntity[i].energy, rtEntity[i].spawnX, rtEntity[i].spawnY);
                            } else {
                                removeEntity(xC, yC, rtEntity[i].energy, rtEntity[i].spawnX, rtEntity[i].spawnY);
                            }

                        }
                    }
                    // Enemies free their slot; other types stay as garbage so getFreeSlot can
                    // reuse their loaded image.
                    lmanager.remove(rtEntity[i]);
                    if (rtEntity[i].gunshot != null) {
                        rtEntity[i].gunshot.releaseAll();
                    }
                    if (rtEntity[i].type <= 13) {
                        rtEntity[i] = null;
                    } else {
                        rtEntity[i].setGarbage(true);
                    }
                }
            }
        }
        errorCode = 200060;// statusManager fine ------------------------------
    }

    /**
     * Draws the shop: background, the office title, one frame of the d2 image, the two shop images
     * and a box saying whether the level can be left. The images load on first use and
     * handleShopKeys releases them.
     */
    private void handleShopPaint(Graphics g) {
        if (shopA == null) {
            shopA = ImageTiles.createImage(gfxpath + "sshop" + suffix, JAmain.cacheit);
            shopB = ImageTiles.createImage(gfxpath + "gshop" + suffix, JAmain.cacheit);
            iPO = ImageTiles.createImage(gfxpath + "d2" + suffix, JAmain.cacheit);
        }
        g.setColor(0x0000cc);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00CCFF);
        g.fillRect(0, 5, 98, shopB.getHeight() + 4);
        g.setColor(0xffffff);
        g.drawRect(0, 5, 98, shopB.getHeight() + 4);
        g.drawRect(1, 6, 96, shopB.getHeight() - 2 + 4);
        g.setColor(0x888888);//base menu
        g.fillRect(0, screenH - 40, screenW, 40);
        // The d2 strip is three frames wide; clipping one frame's width and shifting the image two
        // frames left shows the third.
        int falldelta = iPO.getWidth() / 3;
        g.setClip(screenW - (falldelta + 5), screenH - iPO.getHeight() - 10, falldelta, iPO.getHeight());
        g.drawImage(iPO, (screenW - (falldelta + 5)) - falldelta - falldelta, screenH - iPO.getHeight() - 10, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(shopB, 2, 8, Graphics.LEFT | Graphics.TOP);
        g.drawImage(shopA, (screenW / 2) - (shopA.getWidth() / 2), screenH - shopA.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
        shopPos = 1;
        Font symbolFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        g.setFont(symbolFont);
        // The title follows the level through levobj; level 5 gives "HUMAN RESOURCES".
        String sT = offices[levobj[level - 1]];
        int W = symbolFont.stringWidth(sT);
        int X = (screenW / 2) - (W / 2);
        int Y = 10;
        g.setColor(0xff0000);
        g.fillRect(X, Y, (screenW - X), 3);
        g.fillRect(0, Y + 3 + symbolFont.getHeight(), X + W, 3);
        g.setColor(0x000000);
        // The black copy, offset by (1, 2), acts as a shadow under the white title.
        g.drawString(sT, X + 1, Y + 5 - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(sT, X, Y + 2, Graphics.TOP | Graphics.LEFT);
        int boxW = (screenW / 2);
        int boxH = 69;
        String strt = "";
        if (mainsprite.objects == needobj[level - 1]) {
            strt = shop_ok;
        } else {
            // Level 3 needs 4; holding 1, '$' becomes '3'.
            strt = shop_bad.replace('$', String.valueOf(needobj[level - 1] - mainsprite.objects).charAt(0));
        }
        // The box is built once per visit and reused every frame until handleShopKeys clears it.
        if (mb == null) {
            mb = new messagebox(strt, (screenW / 2) - (boxW / 2), (screenH / 2) - (boxH / 2) - (boxH / 4), boxW, boxH, 4, 2, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), messagebox.MB_ROUNDED | messagebox.MB_MAXIMIZED | messagebox.MB_BUTTONMODE);
        }
        mb.paint(g);
    }

    public void startNewGame(boolean ContinueGame) {
        initGame(ContinueGame);
    }

    /**
     * Draws the HUD bar at the bottom of the play area with energy, objects, floppies, gold and
     * points, then the floating score text.
     */
    void PointsZone(Graphics g) {
        errorCode = 200041;// PointsZone ------------------------------ 
        int refX = 0;
        int refY = screenH - bar.getHeight();
        g.setColor(0xff0000);
        g.fillRect(tabel[0] + refX, tabel[1] + refY, tabel[2], tabel[3]);
        g.setColor(0xffff00);
        // The yellow fill scales with energy out of 100: 50 energy in the 29-pixel rectangle fills
        // 14 pixels.
        g.fillRect(tabel[0] + refX, tabel[1] + refY, tabel[2], tabel[3] * mainsprite.energy / 100);
        g.drawImage(bar, refX, refY, Graphics.LEFT | Graphics.TOP);
        Utils.drawString(g, String.valueOf(mainsprite.objects), tabel[4] + refX, tabel[5] + refY);
        Utils.drawString(g, String.valueOf(mainsprite.floppy), tabel[8] + refX, tabel[9] + refY);
        Utils.drawString(g, String.valueOf(mainsprite.gold), tabel[6] + refX, tabel[7] + refY);
        Utils.drawString(g, String.valueOf(mainsprite.points), tabel[10] + refX, tabel[11] + refY);
        g.setClip(0, 0, screenW, screenH);
        // Black copies one pixel up-left and down-right outline the text; it rises 2 pixels per
        // frame and is cleared after 10 frames.
        if (valpo != "") {
            g.setColor(0x000000);
            g.drawString(valpo, valposX - layXpos - 1, valposY - layYpos - valpo_count - 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(valpo, valposX - layXpos + 1, valposY - layYpos - valpo_count + 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffff00);
            g.drawString(valpo, valposX - layXpos, valposY - layYpos - valpo_count, Graphics.LEFT | Graphics.TOP);
            valpo_count += 2;
            if (valpo_count >= 20) {
                valpo = "";
            }
        }
    }

    /**
     * Error screen: memory in use at the top left, then a box with errorText, errorCode and a
     * Retry button. The first call only builds the box, and when its paint returns true the game
     * quits.
     */
    private void handleError(Graphics g) {

        g.translate(offsetX, offsetY);
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(runtime.totalMemory() - runtime.freeMemory()), 2, 2, Graphics.LEFT | Graphics.TOP);
        String s = errorText + ": " + String.valueOf(errorCode) + "|^c:Retry";
        if (errorText != "" && mb == null) {
            Font symbolFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            mb = new messagebox(s, 0, 0, screenW, screenH, 4, 2, symbolFont, 0);
        } else if (mb != null) {
            if (keyCode != 0) {
                // Keys reach the box here because userinput is not called in error mode.
                mb.userinput(getGameAction(keyCode));
            }
            if (mb.paint(g)) {
                mb = null;
                quitGame();
            }
        }
        g.translate(-offsetX, -offsetY);
    }

    /**
     * Per-frame dispatcher, called through flushGraphics from run. Priority: paused, error, menu,
     * loading, shop, game, ending. The game branch draws the layer stack into the GameCanvas
     * buffer and copies it with super.paint before the HUD and boxes are drawn straight onto g.
     */
    public void paint(Graphics g) {
        if (paused) {
            return;
        }
        if (errorMode) {
            handleError(g);
            return;
        }

        try {
            if (paused) {
                return;
            }

            // The off-screen buffer is cleared to black every frame.
            buffg.setColor(0);
            buffg.fillRect(0, 0, getWidth(), getHeight());
            if (menumode) {
                errorCode = 20001; // main menu------------------------------

                // The first menu-mode frame only creates the menu.
                if (menu == null) {
                    menu = new mainmenu(this, gfxpath, res, "int" + suffix, null);
                } else {
                    menu.paint(g, screenW, screenH); //on screen
                }
                userinput();
                return;
            }
            // From here on drawing uses play-area coordinates.
            g.translate(offsetX, offsetY);
            g.setClip(0, 0, screenW, screenH);

            if (loading) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Bar width follows loadbar: 65 gives 172 * 65 / 100 = 111 pixels.
                int W = 172 * loadbar / 100;
                g.setColor(0x888888);
                g.fillRect(3, 99 + 1, 172, 10);
                g.setColor(0xffffff);

                g.setColor(0xff6600);
                g.fillRect(2, 99, W, 10);
                g.translate(-offsetX, -offsetY);
                return;
            }
            if (insideShop == 1) {
                errorCode = 20003; // shop------------------------------
                // In the shop every live entity is released and its slot emptied; entityTab rows
                // keep their status, so the entities respawn from them after the shop closes.
                for (int i = 0; i < rtEntity.length; i++) {
                    if (rtEntity[i] != null) {
                        if (rtEntity[i].gunshot != null) {
                            rtEntity[i].gunshot.releaseAll();
                        }
                        lmanager.remove(rtEntity[i]);
                        rtEntity[i] = null;
                    }
                }
                handleShopPaint(g);
                userinput();
                g.setClip(0, 0, screenW, screenH);
                g.translate(-offsetX, -offsetY);
                return;
            }
            if (!showend) {
                userinput();
                // The player moves only while no box is open, except while dying; its update
                // returns 1 when a shop should open.
                if (mb == null || mainsprite.energy <= 0) {
                    insideShop = mainsprite.update(buffg, layXpos, layYpos);
                    if (insideShop == 1) {
                        int pC = mainsprite.getRefPixelX() / cW;
                        int pR = mainsprite.getY() / cH;
                        // With several doors, standing in a flag-0 door sends the player to a
                        // random door, possibly the same one, feet near three cells below its top,
                        // and the shop stays closed; a flag-1 door, or a level with one door,
                        // opens the shop.
                        if (numDoors > 1) {
                            for (int i = 0; i < numDoors; i++) {
                                if (Doors[(i * 3) + 0] == 0 && Doors[(i * 3) + 1] == pC && Doors[(i * 3) + 2] == pR) {
                                    int indx = Math.abs(randNum.nextInt() % numDoors);
                                    mainsprite.setPosition(Doors[(indx * 3) + 1] * cW, (Doors[(indx * 3) + 2] * cH) + (cH * 3) - mainsprite.getHeight() - lay1.getCellHeight() / 2);
                                    insideShop = 0;
                                }
                            }
                        }
                    }
                }
                // The view centres the player and is clamped to the map: a 20 by 40 sprite at
                // (300, 200) gives posX 80, posY 71 and a view at (220, 129) before clamping.
                int posX = (width_layer / 2) - (mainsprite.getWidth() >> 1);
                int posY = (height_layer / 2) - (mainsprite.getHeight() >> 1);
                layXpos = mainsprite.getX() - posX;
                layYpos = mainsprite.getY() - posY;
                if (layXpos < 0) {
                    layXpos = 0;
                }
                if (layYpos < 0) {
                    layYpos = 0;
                }
                if ((layXpos + width_layer) > (mapCol * lay2.getCellWidth())) {
                    layXpos = mapCol * lay2.getCellWidth() - width_layer;
                }
                if ((layYpos + height_layer) > (mapRows * lay2.getCellHeight())) {
                    layYpos = mapRows * lay2.getCellHeight() - height_layer;
                }
                // Entities retire before timeline runs, so timeline sees the rows they updated
                // this frame.
                statusManager(g);
                timeline(level);
                // lay2 is hidden only while the stack is drawn, so it never appears on screen; it
                // is visible again for the rest of the frame.
                lay2.setVisible(false);
                lmanager.setViewWindow(layXpos, layYpos, width_layer, height_layer);
                buffg.translate(layerOffsetX, layerOffsetY);
                buffg.setClip(0, 0, width_layer, height_layer);
                lmanager.paint(buffg, 0, 0);
                buffg.translate(-layerOffsetX, -layerOffsetY);
                lay2.setVisible(true);
                //Lmanager Paint------------ 
                super.paint(g);

                // Bubble above the player over an energy point or shop: '?' on blue normally, '!'
                // on red when gold is short (under 5 with isUponEnergy 2, none with uponShop 2).
                // The character flashes with odd and even milliseconds.
                if (mainsprite.isUponEnergy != 0 || mainsprite.uponShop > 0) {
                    char chr = '?';
                    int cY = 0x00ccff;
                    int cD = 0xff0000;
                    if ((mainsprite.isUponEnergy == 2 && mainsprite.gold < 5) || (mainsprite.uponShop == 2 && mainsprite.gold <= 0)) {
                        chr = '!';
                        cY = 0xff0000;
                        cD = 0x000000;
                    }
                    Font symbolFont = Font.getDefaultFont();
                    g.setFont(symbolFont);
                    int chrWidth = symbolFont.charWidth(chr);
                    int chrHeight = symbolFont.getHeight();
                    g.setColor(cY);
                    g.fillArc((mainsprite.getX() + mainsprite.getWidth() / 2) - layXpos - (chrHeight / 2), (mainsprite.getY() - chrHeight + 0) - layYpos, chrHeight, chrHeight, 0, 360);
                    if ((System.currentTimeMillis() & 1) > 0) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(cD);
                    }
                    g.drawChar(chr, (mainsprite.getX() + mainsprite.getWidth() / 2) - layXpos - (chrWidth / 2), (mainsprite.getY() - chrHeight + 0) - layYpos, Graphics.TOP | Graphics.LEFT);
                    symbolFont = null;
                }
                //Lampeggio
                int numLCYCles = 4;
                // lsx is one frame of the five-frame strip; shifting by four frames shows the
                // last, drawn once per request since lampit is cleared.
                int lsx = (lampo.getWidth() / 5);
                if (lampo != null && mainsprite.lampit) {
                    g.setClip(mainsprite.lampX - layXpos, mainsprite.lampY - layYpos, lsx, lampo.getHeight());
                    g.drawImage(lampo, (mainsprite.lampX - layXpos) - (lsx * numLCYCles), mainsprite.lampY - layYpos, Graphics.TOP | Graphics.LEFT);
                    mainsprite.lampit = false;
                }
                g.setClip(0, 0, screenW, screenH);
                PointsZone(g);
                g.setClip(0, 0, screenW, screenH);
                // Enemies at status 7 get a health bar half their width above them: a 40-wide
                // enemy at 15 of 30 energy fills 20 * 15 / 30 = 10 pixels.
                for (int i = 0; i < rtEntity.length; i++) {
                    if (rtEntity[i] != null && rtEntity[i].isVisible()) {
                        if (rtEntity[i].faction == 0) {//Nemici
                            int iS = rtEntity[i].status;
                            if (iS == 7) {
                                g.setColor(0xff0000);
                                g.fillRect(rtEntity[i].getX() - layXpos + rtEntity[i].getWidth() / 4, rtEntity[i].getY() - 6 - layYpos, rtEntity[i].getWidth() / 2, 2);
                                g.setColor(0xffff00);
                                g.fillRect(rtEntity[i].getX() - layXpos + rtEntity[i].getWidth() / 4, rtEntity[i].getY() - 6 - layYpos, rtEntity[i].getWidth() / 2 * rtEntity[i].energy / rtEntity[i].startEnergy, 2);
                                g.setColor(0xffffff);
                                g.drawRect(rtEntity[i].getX() - layXpos + rtEntity[i].getWidth() / 4 - 1, rtEntity[i].getY() - 6 - layYpos - 1, rtEntity[i].getWidth() / 2 + 1, 2 + 1);
                            }
                        }
                    }
                }
                // Box height 52 halves to 26 for a dead player or go-home, then grows by 13 for
                // go-home to 39. A dead player's box closes by itself after setTimeout(4).
                if ((endlevelMessage != "" || gohome) && mb == null) {
                    int boxH = 52;
                    if (mainsprite.energy <= 0 || gohome) {
                        boxH = boxH >> 1;
                        mainsprite.setDirection(1);
                    }
                    if (gohome) {
                        endlevelMessage = goHomeText;
                        gohome = false;
                        boxH += 13;
                    }
                    Font symbolFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    mb = new messagebox(endlevelMessage, 0, 52, width_layer - 8, boxH, 4, 2, symbolFont, mbstyle);
                    if (mainsprite.energy <= 0) {
                        mb.setTimeout(4);
                    }
                }
                if (mb != null) {
                    // This local showend holds the box's result and leaves the field unchanged;
                    // while the box is open a living player is held still.
                    boolean showend = mb.paint(g);
                    if (mainsprite.energy > 0) {
                        mainsprite.inerzia = 0;
                        mainsprite.setAnim(entity.STILL_ID, true);
                    }
                    if (showend) {
                        mb = null;
                        if (endlevelMessage != "") {
                            endlevelMessage = "";
                            if (mainsprite.energy <= 0) {
                                // A finished message for a dead player returns to the main menu.
                                exitGame();
                            }
                        }
                    }
                }
                g.translate(-offsetX, -offsetY);
            } else {
                //final
                g.setColor(0x000099);
                g.fillRect(0, 0, screenW, screenH);
                // The first ending frame frees the level layers before loading the ending image.
                if (theEnd == null) {
                    lay1 = null;
                    lay2 = null;
                    entityMap = null;
                    JAmain.Systemgc();
                    theEnd = ImageTiles.createImage(gfxpath + "end" + suffix, JAmain.cacheit);
                }
                int finX = (screenW - theEnd.getWidth()) / 2;
                int finY = screenH - theEnd.getHeight();
                g.drawImage(theEnd, finX, finY, Graphics.LEFT | Graphics.TOP);
                boolean closetb = false;
                if (mb == null) {
                    Font symbolFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    mb = new messagebox(tEndGame, 0, 0, screenW, screenH >> 1, 10, 10, symbolFont, messagebox.MB_NOBOX | messagebox.MB_BUTTONMODE);
                    mb.setBoxColors(0, 0x99ff00, 0xffccff, 0, 0xffffffff, 0);
                } else {
                    closetb = mb.paint(g);
                    if (keyCode != 0) {
                        mb.userinput(getGameAction(keyCode));
                    }
                }
                // Needs the box finished and FIRE held on the same frame. The key is used up here,
                // so the menu does not take it as its own.
                if (closetb && keyCode != 0 && (getGameAction(keyCode) == FIRE)) {
                    showend = false;
                    theEnd = null;
                    keyCode = 0;
                    exitGame();
                }
                g.setClip(0, 0, screenW, screenH);
                g.translate(-offsetX, -offsetY);
            }
        } catch (Exception e) {
            // Any exception switches to the error screen, with memory in use appended to the text.
            JAmain.Systemgc();
            mb = null;
            errorMode = true;
            errorText = "GAE::" + e.toString() + "|" + String.valueOf(runtime.totalMemory() - runtime.freeMemory());
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
        }
    }

    /**
     * Replaces GameCanvas.flushGraphics: requests a repaint and waits until paint returns, so
     * every frame, loading steps included, is drawn by paint.
     */
    public void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    /**
     * Game loop: draw one frame, yield until 50 ms have passed since it began, then run any queued
     * level change. When running turns false it drops the level state and destroys the midlet.
     */
    public void run() {
        while (running) {
            if (!paused) {
                loopStartTime = System.currentTimeMillis();
                Thread.yield();
                flushGraphics();
                // Busy-waits with yields to the end of the 50 ms frame; a frame that took longer
                // starts the next one at once.
                while ((System.currentTimeMillis() - loopStartTime) < loopDelay) {
                    Thread.yield();
                }
                if (changeLev != 0) {
                    changeLevel(changeLev);
                }
            }
        }
        rtEntity = null;
        lay1 = null;
        lay2 = null;
        lmanager = null;
        buffg = null;
        entityMap = null;
        mainsprite = null;
        gameThread = null;
        JAmain.Systemgc();
        midlet.notifyDestroyed();
    }
}
