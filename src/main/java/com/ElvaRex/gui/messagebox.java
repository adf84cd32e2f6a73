package com.ElvaRex.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <b>MessageBox Class</b><br>
 * A class that implements a twisted messageBox class<p>
 * The messageBox is like an alert but can have more text and custom styles.<br>
 * After you construct the object you just call the paint method until 
 * it returns a true value that should be stop paint it.<br>
 * If you want to close the messagebox before if was closed by the user (with 
 * the fire button) you could call the Close() method to cause the end of the animation
 * of the messagebox.
 */
public class messagebox 
{
	/**
	 * The top left position of the thext box
	 */
	public int boxLeft,boxTop;
	/**
	 * The width and height of the text box
	 * is including the border area.
	 */
	public int boxW,boxH;
	/**
	 * The current onscreen animation width and height
	 * of the textbox.
	 */
	private int cW,cH;
	/**
	 * The whole text box text that is dawn in message box
	 * separated with "|" for new line
	 */
	private String daText;
	/**
	 * The border width between the box edge 
	 * and the text
	 */
	private int borderH,borderV;
	/**
	 * the number of words in the box text
	 */
	private int numWords;
	/**
	 * The number of total lines for the text
	 */
	private int numLines;
	/**
	 * The number of lines that can fit for a page
	 */
	private int maxlines;
	/**
	 * The number of pages that this text has
	 */
	private int numpages;
	/**
	 * The current page is used to get the this text
	 * by multiply by numlines...
	 */
	private int curPage;
	/**
	 * A flag to hide the messagebox
	 * when int is closed
	 */
	private boolean hide;

	/**
	 * The on/off status of the box
	 * @see getStatus()
	 */
	public boolean in_out;
	/**
	 * The outer and inner border colors of the rectangle box
	 */
	private int outcolor,incolor;
	/**
	 * The inside box color
	 */
	private int backcolor;
	private int shadcolor;
	private int textcolor;
	private int textshadow;
	/**
	 * What font to use to write the text
	 */
	private Font boxFont;
	/**
	 * The arc width and height for the rounded style
	 * The default arc value is 14 wide and 10 height
	 */
	private int arcW,arcH;
	/**
	 * The style that this messagebox is created
	 */
	private int style;
	/**
	 * To draw one empty line between the rows
	 */
	private boolean interline;
	/**
	 * Uses vertical scroll bar
	 */
	private boolean scroll;
	/**
	 * Shadows for text
	 */
	private boolean shadows;
	/**
	 * Displays a behind shadow for the box rectangle
	 */
	private boolean boxshadow;
	/**
	 * Rounded edges for the rectangle box
	 */
	private boolean rounded;
	/**
	 * Text and box offset for shadowing.
	 */
	private int boxshadow_dist,textshadow_dist;

	/**
	 * The rows of the messagebox.
	 * <p>One row max chars = max width of the box
	 */
	private Vector rows;
	/**
	 * Words of the above text.
	 */
	Vector words = new Vector();

	/* timer stuff variables */
	private long startTime;
	private long timer;
	private boolean buttonmode;
	/** The box is maximazed when shows no need to animate it */
	private boolean maximized;
	/** The box is shown only the text no box is drawn */
	private boolean nobox;

	/**
	 * This style is when you need a maximized box
	 * When you set the maximize style the animation 
	 * is disable<br>
	 * No extra code needed
	 */
	public static final int MB_MAXIMIZED = 1024;
	/** Only the text is drawn, without the box */
	public static final int MB_NOBOX = 2048;
	/**
	 * An empty line is added after each row
	 */
	public static final int MB_INTERLINE = 32768;
	/**
	 * The text scrolls line by line and a scroll bar is drawn
	 */
	public static final int MB_SCROLL = 16384;
	public static final int MB_SHADOWS = 8192;
	public static final int MB_ROUNDED = 4096;

	/**
	 * If more text follows, animated dots are shown at the end of the page
	 * and the fire key goes to the next page, closing the box after the last one<p>
	 * Do not use the scroll style with the button mode.
	 */
	public static final int MB_BUTTONMODE = 512;
	/** To Show a shadow for the Text Box */
	public static final int MB_BOXSHADOW = 256;

	int curDotNum = 0; 

	/**
	 * MessageBox constructor<br>
	 * using the passed parameters creates a visible messageBox<br>
	 * use setVisibility() to hide or show the text box
	 */
	public messagebox(String daText,int boxLeft,int boxTop,int boxW,int boxH,int hPad,int vPad,Font boxFont,int style)
	{
		boxshadow_dist=4;
		textshadow_dist=2;
		rows = new Vector();
		this.boxFont = boxFont;
		this.boxLeft = boxLeft;
		this.boxTop = boxTop;
		cW = cH = 0;
		this.boxW = boxW;
		this.boxH = boxH;
		this.daText = daText;
		// The extra 3 leaves room for the outer and inner border rectangles.
		borderH = hPad+3;//border for the border rect + text padding
		borderV = vPad+3;
		curPage = 0;

		//do default and check style params
		arcW = 14;
		arcH = 10;
		interline = false;
		scroll = false;
		shadows = false;
		boxshadow = false;
		rounded = false;
		buttonmode = false;
		maximized = false;
		nobox = false;
		this.style = style;

		// Style flags are tested bit by bit, so styles combine with |.
		if((style & MB_INTERLINE) > 0) interline = true;
		if((style & MB_SCROLL) > 0) scroll = true;
		if((style & MB_SHADOWS) > 0) shadows = true;
		if((style & MB_ROUNDED) > 0) rounded = true;
		if((style & MB_BOXSHADOW) > 0) boxshadow = true;
		if((style & MB_BUTTONMODE) > 0) buttonmode = true;
		if((style & MB_MAXIMIZED) > 0) maximized = true;
		if((style & MB_NOBOX) > 0) nobox = true;

		// A maximized box starts at full size, so paint skips the opening animation.
		if(maximized) { cW = this.boxW;	cH = this.boxH; }
		//calculate page numbers
		maxlines = (this.boxH-(borderV*2)) / this.boxFont.getHeight();
		// At least one line per page, even when the font is taller than the inner box, so the
		// division below never divides by zero.
		if(maxlines == 0) maxlines++;
		rows.setSize(0);
		compose(daText);
		if(!scroll) {
			// Rounds up: 10 lines at 4 per page give 2 full pages plus 1 partial page, so 3.
			numpages = numLines / maxlines;
			if(numLines % maxlines > 0) numpages++;
		}
		else { //for the scroll style we have one line offset for the pages to start
			// In scroll mode each page starts one row later. For example, 10 lines and 4 per page
			// give 7 pages, and the last one shows rows 6 to 9.
			numpages = numLines+1 - maxlines;
			if(numpages <= 0) numpages = 1;
		}
		textcolor = 0xffffffff; //white
		textshadow = 0x0;
		shadcolor = 0x444444;
		backcolor = 0xff6600;
		incolor = 0x0;
		outcolor = 0x0;
		in_out = true; //by default visible
		hide = false;
		timer = 0;
		startTime = 0;
	}

	/** Returns true while the box is shown, false once it is closing or closed */
	public boolean getStatus() {
		return in_out;
	}
	/**
	 * Used as a call back by the key listener for 
	 * button mode
	 * @see messagebox#MB_BUTTONMODE
	 */
	public void nextPage() {
		curPage++;
		// Clamps to the last page. In button mode, going past the last page closes the box
		// instead.
		if(curPage >= numpages) {
			curPage = numpages-1;
			if( buttonmode) Close();//close on end of text
		}
	}
	public void prevPage() {
		curPage--;
		if(curPage <= 0) curPage = 0;
	}

	/*
	 * Shows or hides the messagebox; showing it again
	 * clears the hidden flag so paint draws it again
	 */
	public void setVisibility(boolean in_out) {
		this.in_out = in_out;
		// Hiding only starts the closing animation; paint sets hide once it has finished.
		if(this.in_out) hide = false;
	}

	/**
	 * Removes the special chars ("^" codes and "|") from the string;
	 * with keepALL only the "|" chars are removed
	 */
	private String clearString(String text,boolean keepALL) {
		StringBuffer cleared = new StringBuffer();
		for(int i=0;i<text.length();i++) {
			//illegal characters, "^a", "^b" etc and "|"
			if(text.charAt(i)=='^' && !keepALL) {
				// A "^" must not be the last char of the text, since charAt(i+1) would then throw
				// StringIndexOutOfBoundsException.
				if(text.charAt(i+1) == ':')
					i++;
				else i += 2;
				continue;	
			}
			if(text.charAt(i) == '|') continue;
			cleared.append(text.charAt(i));
		}
		return cleared.toString();

	}
	//separate the string some little before the srt startIndex ignoring now
		//code chars. Interate from the beggining but count only the 
	//chars that are going to be presented each time check the ignored
	//columns add the i index...
		private void trimTosize(String text,int startingIndex)
		{
			int i,rows=startingIndex,wid=0;
			StringBuffer piece = new StringBuffer();

			Font f = boxFont;
			int tch = f.charWidth('.')*3;//ladakos sto telos
			int maxwidtha = boxW - (borderH*2) - tch;

			for(i=0;i<text.length();i++) {
				if(text.charAt(i)=='^') { //ignore +2 chars
					while(text.charAt(i) != ':') { //separate into newline
						piece.append(text.charAt(i));			
						i++;
					}
				}
				else {
					wid += f.charWidth(text.charAt(i));
					piece.append(text.charAt(i));
				}
				if(wid >= maxwidtha) {
					if(startingIndex == rows)
						words.setElementAt(piece.toString(),rows); //oti kai na er8ei...
					else words.insertElementAt(piece.toString(),rows);
					rows++;
				}

			}

		}

	/**
	 * This function composes the rows of the text.<br>
	 * The text is split into words at every space and after
	 * every "|"; then word by word the words are added to the
	 * current row until the next word would make it pass the
	 * box width, which starts a new row.<br>
	 * A word ending with "|" always ends the row.
	 */
	private void compose(String text)
	{
		Font f = boxFont;
		//move each word on vector
		int spaceIndex,i=0,k;
		words.setSize(0);
		spaceIndex = 0;
		while(spaceIndex != -1) {
			String word;
			spaceIndex = text.indexOf(" ",i);
			// Each word keeps its trailing space, so the measured widths include the gaps between
			// words.
			if(spaceIndex != -1) word = text.substring(i,spaceIndex+1);
			else word = text.substring(i);//last word 
			//check for newline inside the word
			k = 0;
			int rowi=0;
			while(rowi!=-1) {
				// The text is also split after every "|", so a "|" is always the last char of its
				// word.
				rowi = word.indexOf("|",k);
				//new line is new line index
				if(rowi != -1) words.addElement(word.substring(k,rowi+1));
				else  words.addElement(word.substring(k));
				k = rowi+1;
			}
			i = spaceIndex+1;	
		}
		numWords = words.size();
		String line,visibleLine;
		line = "";
		visibleLine = "";
		int maxwidth = boxW - (borderH*2);
		for(i=0;i<words.size();i++)
		{
			String word = (String)words.elementAt(i);
			// cstar keeps the "^" codes for paint to interpret, while wstar drops them so only
			// visible chars are measured. Both drop "|".
			String cstar = clearString(word,true); //the chars that must shown
			String wstar = clearString(word,false);

			// Wraps before the word that would reach the inner width. A single word wider than the
			// box still gets a row of its own.
			if(visibleLine.length() > 0 && f.stringWidth(visibleLine) + f.stringWidth(wstar) >= maxwidth )
			{
				rows.addElement(line);
				if(interline) rows.addElement("");
				line = "";
				visibleLine = "";
			}
			line += cstar;
			visibleLine += wstar;

			// A word ending in "|" closes the row even when more would fit.
			if(word.indexOf("|",0) != -1) {
				rows.addElement(line);
				if(interline) rows.addElement("");
				line = "";
				visibleLine = "";
				continue;
			}
		}
		if(line.length() > 0) rows.addElement(line);//last line

		numLines = rows.size();
	}

	/**
	 * For setting the box colors
	 */
	public void setBoxColors(int outcolor,int incolor,int backcolor,int shadcolor,int textcolor,int textshadow) 
	{
		this.shadcolor = shadcolor;
		this.backcolor = backcolor;
		this.incolor = incolor;
		this.outcolor = outcolor;
		this.textcolor = textcolor;
		this.textshadow = textshadow;
	}

	/** 
	 * Time out to wait to close this message box.
	 * This works even if the box is not in buttonmode
	 * @param tOut the time out time in seconds
	 */
	public void setTimeout(int tOut) {
		// Seconds are turned into milliseconds to compare with System.currentTimeMillis().
		timer = tOut*1000; //in milli to work properly with System.current...
		startTime = System.currentTimeMillis();
	}
	/** Needs to be called by the paint method 
	 *  to operate the timer can be called outside the
	 *  paint only if it is known that data is not lost
	 * */
	private void handleTimer() {
		if(timer <= 0) return;	
		if(System.currentTimeMillis()-startTime >= timer) {
			// Clearing the timer makes Close run once and lets userinput accept keys again.
			timer = 0; 
			Close(); //close the box
		}

	}
	/**
	 * This is the main function of the class, to be called on every repaint.<br>
	 * Animates the box open and closed, draws the rows of the current page
	 * with their color codes, and then the scroll bar or, in button mode,
	 * the dots that show more text follows.
	 */
	public boolean paint(Graphics g) //if true means that box is closed and not displayable
	{
		if(hide) return true;
		// Runs after the hide check, so a hidden box never times out.
		handleTimer(); //handle the timer
		Font f = boxFont;
		g.setFont(f);
		if(!nobox) { 
			if(boxshadow) { 
				g.setColor(shadcolor);	
				if(rounded)
					g.fillRoundRect(boxLeft+boxshadow_dist,boxTop+boxshadow_dist,cW,cH,arcW,arcH);
				else g.fillRect(boxLeft+boxshadow_dist,boxTop+boxshadow_dist,cW,cH);		
			}
			g.setColor(backcolor);//draw the box
			if(rounded) g.fillRoundRect( boxLeft,boxTop, cW, cH,arcW,arcH);
			else g.fillRect( boxLeft,boxTop, cW, cH);
			g.setColor(outcolor);
			//draw the outer box border
			if(rounded) g.drawRoundRect( boxLeft,boxTop, cW, cH,arcW,arcH);
			else g.drawRect( boxLeft,boxTop,cW,cH);
			g.setColor(incolor);
			//draw the inside border color
			if(rounded) g.drawRoundRect( boxLeft+1,boxTop+1, cW-2, cH-2,arcW,arcH);
			else g.drawRect( boxLeft+1,boxTop+1, cW-2, cH-2);
			// Each frame the box grows half of the remaining gap. For boxW 100 the width goes 0,
			// 50, 75, 87, 93, 96; the next branch then snaps it to full size. Text is drawn only
			// after that.
			if(in_out && (boxW-4) > cW && (boxH-4) > cH) {  //animation from area to area (does not keep image ratio)
				cW += (boxW - cW)/2;
				cH += (boxH - cH)/2;
				return false;
			}
			else if(in_out && (cW !=boxW) && (cH != boxH)) {
				cW = boxW;
				cH = boxH;//aligneto
				return false;
			}
		}
		//else fall throw
		if(!in_out && cW > 4 && cH > 4) {
			// Closing halves the size each frame until a side is 4 or less. With MB_NOBOX and no
			// MB_MAXIMIZED, cW stays 0, so the box hides at once.
			cW -= cW/2;
			cH -= cH/2;
			return false;
		}
		else if(!in_out ) {
			// From here on paint returns true at once, until setVisibility(true) clears hide.
			hide = true; //only hide
			return true;
		}

		String line;
		int k;
		int xoff=0;
		int linescale = (numLines > maxlines)? maxlines: numLines;
		int lineheight = f.getHeight();
		int pageBegin = 0;
		if(!scroll) pageBegin = curPage*maxlines;
		else pageBegin = curPage; //remove overlapping
		int alen=rows.size(); //active length
		// pageBegin is 1-based, hence the -1 when indexing rows. The loop also stops at the end of
		// rows, so the last page may be partial.
		pageBegin++;

		for(int i=0;i<linescale && ((i+pageBegin)-1) < alen;i++)
		{
			int offsetX=0;

			line = (String)rows.elementAt(pageBegin-1+i);//scroll line +
			// The colour restarts with every row, and each space sets it back to textcolor, so a
			// colour code only lasts until the end of its word.
			int tshadow = textshadow, fade = textcolor;
			xoff=0;//x offset to start display line text
			for(k=0;k<line.length();k++)
			{
				char curC = line.charAt(k);
				//last spaces or last comma above row end space
				if((k==line.length()-1 && curC == ' ') || (k==line.length()-2 && curC == ',')) break;
				else if(curC == ' ') //empty chars have the normal color
				{
					fade = textcolor;
				}
				else if(curC == '^') //color char
				{
					// A colour code is three chars, "^", the letter and one more char, all skipped
					// by k += 2 plus the loop step. The centre code "^:" is two chars, hence the
					// k-1 below. clearString skips the same counts, so measured widths match.
					curC = line.charAt(k+1);
					if(curC =='a') //black
						fade = 0x000000;
					else if(curC =='b') //light blue
						fade = 0x00CCFF;
					else if(curC =='c') //green
						fade = 0x66FF66;
					else if(curC ==':') { //go to center
						// Centres using the row width without codes. For example, boxW 120, text
						// width 60 and borderH 5 give ((120-60)>>1)-5 = 25, so the text starts at
						// boxLeft+30 and ends at boxLeft+90.
						String visible = clearString(line,false);
						offsetX = f.stringWidth(visible);
						offsetX = ((boxW - offsetX)>>1) - borderH;
						k = k-1; //the center code is one char shorter than a color code
					}
					k += 2;
					continue;//unknown color
				}
				if(shadows) { //black shadow is commin
					g.setColor(tshadow);
					g.drawChar(curC, boxLeft + borderH + textshadow_dist + xoff + offsetX, boxTop + borderV + (i * lineheight)+ textshadow_dist , Graphics.LEFT|Graphics.TOP);
				}
				g.setColor(fade);
				g.drawChar(curC, boxLeft + borderH  + xoff + offsetX, boxTop + borderV + (i * lineheight) , Graphics.LEFT|Graphics.TOP);
				xoff += f.charWidth(curC);
			}	
		}

		if(numpages > 1) { //draw the scrollbar
			if(!buttonmode) {
				g.setColor(0x888888);
				g.fillRect(boxLeft+boxW-borderH, boxTop+borderV,borderV/2, boxH - (borderV*2));
				// Thumb height is the track split evenly by page. For example, an 80-pixel track
				// with 3 pages gives a 26-pixel thumb at curPage*26.
				int pageSize = (boxH - (borderV*2))/numpages;
				g.setColor(0xcc8888);
				g.fillRect(boxLeft+boxW-borderH+1, boxTop+borderV+(curPage*pageSize)+1, (borderV/2)-2,pageSize);
			}
			else { //dots mode
				// Dots are drawn only while rows remain after this page. They go on the last line,
				// after the xoff of the last row drawn, and their number cycles 0..3 on each
				// paint.
				if(pageBegin-1+linescale < numLines) {
					//print dots in a scrollable way (1,2,3, and a blank char 2 more chars)
					int w = f.charWidth('.');
					for(int i=0;i < curDotNum;i++) {
						if(shadows) {
							g.setColor(textshadow);
							g.drawChar('.', boxLeft+ borderH + xoff + w*i + textshadow_dist, 
									boxTop + borderV + (lineheight * (linescale-1)) + textshadow_dist,Graphics.LEFT|Graphics.TOP); 
						}
						g.setColor(textcolor);
						g.drawChar('.', boxLeft+ borderH + xoff + w*i, boxTop + borderV + (lineheight * (linescale-1)),Graphics.LEFT|Graphics.TOP);
					}
					curDotNum++;
					if(curDotNum > 3) curDotNum=0;
				}
			}

		}

		return false;
	}

	/**
	 * To register the user input if the box.
	 * Current operations supported
	 * FIRE in button mode, otherwise UP, DOWN and FIRE
	 */
	public void userinput(int key)
	{
		// Keys are ignored while a timeout is running.
		if(timer > 0) return; //timer operations first and control later
		if( buttonmode) {
			if(key == Canvas.FIRE) nextPage();
		}
		else {//when no buttonmode keys change page
			if(key == Canvas.UP) prevPage();	
			else if(key == Canvas.DOWN) nextPage();
			else if(key == Canvas.FIRE) Close();
		}
	}

	/**
	 * Constructs/close the dismission animation for the textbox
	 */
	public void Close() {
		in_out = false;
	}


}
