/*
 * Runs a worm game on a MIDP canvas as a state machine of numbered screens. A background thread
 * calls repaint at a rate set by the current screen, and paint hands each frame to one handler per
 * screen; the handler counts its own frames in stateTick and switches screens through setScreen.
 * Key presses arrive through keyPressed and are mapped to digit characters. They are either queued
 * as turns for the game step or left in lastKey for menu-style screens to consume. The game step
 * moves the worm one cell per paint on the shared LevelBoard, keeps the head centred by scrolling
 * between two off-screen frame images, and draws the status bar. Progress is written to the
 * SaveStore between screens and rebuilt from it when a level in progress is loaded again.
 */
package unnamed;

import com.talvara.mobi.TurboWorm;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game logic runs inside paint through the screen handlers and inside the key callbacks; run()
 * itself only calls repaint.
 */
public final class GameCanvas extends Canvas implements Runnable{
	
	/**
	 * Toggled by a pause-screen code; when set, paint draws the free heap size in the top-left
	 * corner over every screen.
	 */
	private boolean showMemory = false;
	
    private TurboWorm midlet;
    private SaveStore store;
    /**
     * Loop flag for run(); the thread keeps scheduling repaints while it is true.
     */
    private boolean running = true;
    
    /**
     * Static but assigned in the constructor, so each new canvas replaces the shared instances;
     * the static helpers checkExtraLives and buildWallTile read them directly.
     */
    private static WormState state;
    private static LevelBoard board;
    private static LevelConfig snake;
    
    //Highscore buffer for this session
    private int hiScore = 0;
    
    //Keypress input buffer
    private static Vector keyQueue;
    /**
     * Most recent mapped key, or -1 when none is pending. Menu-style screens read it once per
     * frame and reset it to -1 after acting, and several screens clear it during a wait period so
     * that early presses are ignored.
     */
    private int lastKey;
    
    //Temporary messages to display on the bottom/top of the screen
    private int bottomMessageTimer = 0;
    /**
     * The timers count frames: setting one to 16 shows its text for 15 frames, because
     * drawMessages caps it at 15 before the first draw.
     */
    private String bottomMessage = "";
    private int topMessageTimer = 0;
    private String topMessage = "";
    //Texts shown on the bonus screen
    private String bonusText = "";
    /**
     * Remembers whether the bonus screen granted a life on its first frame, since checkExtraLives
     * reports that only once and the text is redrawn on every later frame.
     */
    private boolean extraLifeShown = false;
    
    //Stuff for double-buffering to reduce flicker
    private static Image[] frames;
    /**
     * Two off-screen images the size of the visible board, recreated by the menu when a game
     * starts with a different zoom or status bar placement. frameIndex names the one shown on
     * screen, and otherFrameIndex names the previous one, which serves as the scroll source.
     */
    private static Graphics[] frameGraphics;
    /**
     * Swapped after each incremental game step, so the two images take turns as the drawing
     * target.
     */
    private int frameIndex = 0;
    private int otherFrameIndex = 1;
    /**
     * Twenty sprites cut from the tileset for the current zoom; drawTile reaches them through its
     * type-to-sprite mapping.
     */
    private static Image[] tileSprites;
    /**
     * Eight 7x7 direction indicator frames for the status bar, indexed by staticIndex; allocated
     * in the constructor before loadStaticSprites fills them.
     */
    private static Image[] staticFrames;
    private static Image levelIcon; //Icon drawn for LEVEL
    private static Image livesIcon; //Icon drawn for LIVES
    private static Image blankTile; //Tile drawn over the removed tail
    private static Image wallTile; //Tile to use for walls
    private static Image edgeTile; //Border used when going off screen
    private static Image gateTile; //Tile for type 3 cells
    
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Repaint rate in frames per second for every screen except the game, which uses the stored
     * speed; 25 gives a 40 ms interval.
     */
    private int fps = 25;
    /**
     * setScreen sets it to -1 and paint adds one before dispatching, so each handler sees 0 on its
     * first frame; handlers step it back to repeat a frame.
     */
    private int stateTick = 0;//Counter for frames within a single state
    private boolean redrawBoard = true; //Force board redraw
    private boolean redrawHud = true; //Force statusbar redraw
    /**
     * Starts at -1 so the first value from getDirection differs and forces a HUD redraw; after
     * that it indexes staticFrames.
     */
    private int staticIndex = -1; //Flag to trigger new statusbar icon
    /**
     * sizeNames and sizeTiles are parallel arrays indexed by the stored zoom 0 to 3. sizeTiles
     * gives the cell size in pixels and selects the tileset file, so zoom 2 means 7-pixel cells.
     */
    private static final String[] sizeNames = { "Tiny", "Small", "Normal", "Large" };
    private static final int[] sizeTiles = { 3, 5, 7, 9 };
    private int cachedZoom = -1; //Flag to know if buffers need recreation
    /**
     * Level build progress: animStep counts the wall segments still to add, animTotal holds the
     * starting count and animX the next progress bar column to paint. An animStep of -1 means the
     * board has not been set up yet.
     */
    private int animStep = -1;
    private int animTotal = -1;
    private int animX = -1;
    private int barWidth = -1;
    /**
     * Menu cursor: selectedRow is the highlighted visible row and scrollOffset the index of the
     * first visible item, so the chosen item is scrollOffset + selectedRow.
     */
    private int selectedRow;
    private int scrollOffset;
    private String[] menuItems;
    /**
     * Set when menu or pause text changes, so that the next frame repaints the background before
     * drawing text over it.
     */
    private boolean menuDirty = true;
    private String[] creditLines;
    private static final String[] statBarOptions = { "Right", "Bottom" };
    /**
     * Status bar placement the frame buffers were built for; compared with the store together with
     * cachedZoom.
     */
    private boolean cachedStatBar = false;
    
    
    /**
     * Current screen: 1 game, 2 pause, 3 life lost, 4 level build, 5 level bonus, 6 get ready, 7
     * final score, 8 main menu, 9 saved-data error, 10 splash. paint dispatches on this value.
     */
    private int screen = 8;
    /**
     * Decimal text built from key presses on the pause screen; drawPauseScreen reads it as a
     * number to toggle debug options.
     */
    private String cheatBuffer = "";
    /**
     * When set, a lost round costs no life and the round is saved on frame 4 instead of frame 9.
     */
    private static boolean invincible = false;
    private static boolean hardMode = false;
    /**
     * Set when a level finishes building; the next game step draws the whole board and then
     * switches to the get-ready screen.
     */
    private static boolean levelCleared = false;
    /**
     * Indexes of the rows in menuItems, compared with scrollOffset + selectedRow when a key is
     * pressed.
     */
    private static int MENU_NEW_GAME = 0;
    private static int MENU_CONTINUE = 1;
    private static int MENU_EXIT = 2;
    private static int MENU_CONTROL = 3;
    private static int MENU_Y_SWAP = 4;
    private static int MENU_SPEED = 5;
    private static int MENU_UNUSED = 600;
    private static int MENU_ZOOM = 6;
    private static int MENU_STATBAR = 7;
    /**
     * True while Exit is the pause-screen selection; reset to false each time the pause screen
     * opens.
     */
    private static boolean pauseOnContinue = false;
    

    /**
     * Asks the runtime to collect garbage; called around large image allocations and level
     * teardown to lower peak memory use.
     */
    private static void collectGarbage(){
        Runtime.getRuntime().gc();
    }
    
    /**
     * Chooses the first screen, creates the shared game objects, cuts the status bar sprites and
     * only then starts the repaint thread, because run() triggers paint, which needs every field
     * set here.
     */
    public GameCanvas( TurboWorm midlet, SaveStore store ){
    	// Progress bar width, 20 pixels short of the screen edge on each side; a 176-pixel screen
    	// gives 136.
    	barWidth = getWidth()-40;
    	this.midlet = midlet;
    	this.store = store;
        Display.getDisplay( midlet );
        
        
        // Credit lines the main menu cycles through, one every 25 frames; the second line reads
        // the MIDlet-Version application property.
        creditLines = new String[]{
        		"Wormsmith's Turbo Worm",
        		"Version "+midlet.getAppProperty("MIDlet-Version"),
        		"for MIDP 1.0",
        		"",
        		"Written by:",
        		"Wormsmith",
        		"",
        		"Consultant & QA:",
        		"Quiet Heron",
        		"",
        		"Author's mailbox:",
        		"info@wormsmith.example",
        		"",
        		"Author's latest CD:",
        		"cdbaby.com/cd/Wormsmith",
        		"",
        		"(C) Wormsmith 2007",
        		"(C) Wormsmith 2007",
        		"(C) Wormsmith 2007",
        		""
        };
        
        
        // MIDlet status -1, -2 or -5 opens the saved-data error screen first; any other status
        // starts at the splash screen.
        if(midlet.status == -1 || midlet.status == -2 || midlet.status == -5){
        	setScreen(9); //Data fail screen
        } else {
        	setScreen(10); //Splash screen
        }
        
        //Init state variables
        state = new WormState();
		// The board is sized to the canvas here; drawLevelScreen sets the size again before each
		// level is built.
		board = new LevelBoard( store );
		board.setPanelSize( getWidth(), getHeight() );
		snake = new LevelConfig();
        
        // Must exist before loadStaticSprites runs, because that method draws into these eight
        // images.
        staticFrames = new Image[]{
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 ),
                Image.createImage( 7, 7 )
        };
        
        
        loadStaticSprites();
        
        
        //Setup the Renderer & start it
		new Thread( this ).start();

    }
    
    /**
     * The queue is created once with room for ten entries and emptied on later calls; handleKey
     * never queues more than ten keys.
     */
    private static void resetKeyQueue(){    
        if( keyQueue==null ){
            keyQueue = new Vector(10); //Key Queue size = 10
        }else{
            keyQueue.removeAllElements();
        }
    }
    
    /**
     * Marks the first frame of the new screen: paint raises stateTick to 0 before calling the new
     * screen's handler.
     */
    private final void setScreen(int newScreen){    
    	screen = newScreen;
    	stateTick = -1;
    }
    
    /**
     * Draws stripes into the back frame and blits it to the screen at the board origin. Because
     * the stripes go into frames[frameIndex] itself, callers set redrawBoard so the game step
     * rebuilds a clean frame afterwards.
     */
    private void drawBoard( Graphics target ){
    	//Draw diagonal stripes over the back frame
    	frameGraphics[frameIndex].setColor( 0 );
    	// Each black line runs down-right at 45 degrees from (i, 0) to (i + h, h). Starting i at
    	// -usedHeight lets lines that begin left of the image still cover the lower-left corner,
    	// and the step of 2 darkens every second diagonal.
    	for(int i = -board.usedHeight; i < board.usedWidth; i+=2){
    		frameGraphics[frameIndex].drawLine( i , 0, i + board.usedHeight, board.usedHeight);
        } 
    	
	    //Copy the striped frame to the target
		target.drawImage( frames[frameIndex], board.originX, board.originY, Graphics.TOP|Graphics.LEFT );
    }
    
    /**
     * Counts frames for the current screen, runs that screen's handler, then draws the optional
     * memory overlay on top.
     */
    public final void paint( Graphics target ){    
    	// The game screen does not use stateTick, so the counter is not advanced while screen is
    	// 1.
    	if(screen != 1){stateTick++;} //Counter for frames within a single state
    	
        if(screen == 1){
            updateGame( target );
        } else if(screen == 2){
        	drawPauseScreen( target );
        } else if(screen == 6){
        	drawReadyScreen( target );
        } else if(screen == 3){
            drawRoundStart( target );
        } else if(screen == 4){
            drawLevelScreen( target );
        } else if(screen == 5){
            drawBonusScreen( target );
        } else if(screen == 7){
            drawHiScoreScreen( target );
        } else if(screen == 8){
            drawMainMenu( target );
        } else if(screen == 9){
            drawDataErrorScreen( target );
        } else if(screen == 10){
            drawSplashScreen( target );
        }
        
        // The black box is sized for the text "Mem: 88888888", so it covers the previous reading
        // before the new one is drawn.
        if(showMemory){
            target.setFont(Utils.getSmallFont());
            target.setColor(0);
            target.fillRect(0,0,Utils.getSmallFont().stringWidth("Mem: 88888888"),Utils.getSmallFont().getHeight());
            target.setColor(255*256*256+255*256+255);
            target.drawString("Mem: "+Runtime.getRuntime().freeMemory(),0,0,Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * Pause screen: shows the striped board under PAUSED with a Continue/Exit choice, and checks
     * the key-built cheat buffer on each frame. Navigation keys are read from lastKey, while
     * handleKey also appends every key to cheatBuffer.
     */
    private final void drawPauseScreen( Graphics target ){

    	// Misc vars
    	//------------
    	
    	if(stateTick == 0){
    		// On the first frame the background is forced to draw and any key pressed before the
    		// pause is discarded.
    		menuDirty = true;
    		lastKey = -1;
    		pauseOnContinue = false;
    		cheatBuffer = "";
    	}
    	
		// Rendering
		//-----------
		
		// Not all parts need to be redrawn all the time. Changes happen on a
		// huge scale when a new state is entered, but otherwise only the text
		// changes - only this needs to be redrawn.
		//
		if(stateTick == 0 || menuDirty){
			
			// Redraw the level frame and stripe it
			target.drawImage( frames[frameIndex], board.originX, board.originY, Graphics.TOP|Graphics.LEFT );
			drawBoard( target );
			// drawBoard has striped the back frame, so the game step must repaint the whole frame
			// when play resumes.
			redrawBoard = true;
			
			// Reset screen dirty flag
			menuDirty = false;
		}
		
		// Text
		//------
		
		// Get a blinking color
		int ms = (int)(System.currentTimeMillis() % 1000);
		// Blinks with a one-second period: dark green in the second half of each second and pale
		// yellow in the first half.
		int color = (ms > 500? 153*256 : 0xFFFFDD);
		
		//Bold font, "PAUSED" at center top, "continue" & "exit" at center bottom
		target.setFont(Utils.getBoldFont());
		int midX = board.usedWidth/2;
		// Text starts two bold lines above the centre. Each string is drawn first in dark blue one
		// pixel down-right as a shadow, then in its colour.
		int y = (board.usedHeight/2)-(2*Utils.getBoldFont().getHeight());
		target.setColor(0x222288);
		target.drawString("PAUSED",midX+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);
		target.setColor(color);
		target.drawString("PAUSED",midX,y,Graphics.HCENTER|Graphics.BOTTOM);
		//Continue
		y+=(2*Utils.getBoldFont().getHeight());
		target.setColor(0x222288);
		target.drawString("Continue",midX+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);
		// When pauseOnContinue is true, Continue is drawn dim green and Exit blinks, so a true
		// value means Exit is selected.
		target.setColor((pauseOnContinue?102*256:color));
		target.drawString("Continue",midX,y,Graphics.HCENTER|Graphics.BOTTOM);
		//Exit
		y+=(Utils.getBoldFont().getHeight());
		target.setColor(0x222288);
		target.drawString("Exit",midX+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);
		target.setColor((pauseOnContinue?color:102*256));
		target.drawString("Exit",midX,y,Graphics.HCENTER|Graphics.BOTTOM);

		// Test input
		if(lastKey != -1){
			// Any key forces a background redraw on the next frame, which erases the previous
			// highlight.
			menuDirty = true;
		}    	
		
		// Up and down both toggle, because there are only two choices.
		if(lastKey == '8' || lastKey == '2'){
			pauseOnContinue = !pauseOnContinue;
		}
		if(lastKey == '4' || lastKey == '6' || lastKey == '5'){
			// For Exit, the game is written to the store while screen is still 2, which saveGame
			// requires, and only then does the menu take over.
			if(pauseOnContinue){
				saveGame(); //Save and exit
				setScreen(8); //Back to main menu
				return;
			}
			// Resuming clears the buffer, so digits typed during this pause cannot combine with
			// later ones.
			cheatBuffer = ""; //Reset cheat buffer
			setScreen(1); //Continue game
		}
		if(lastKey != -1){
			lastKey = -1;
		}
		
        //Cheat codes
        if(cheatBuffer.indexOf("-")==-1 && cheatBuffer.length() > 5 && cheatBuffer.length() < 13){
            // The guard above admits 6 to 12 characters with no minus sign, which fits in a long;
            // negative key codes would add a '-' and are skipped. Each key added key-47 as text,
            // so '0' contributed "1" and '9' contributed "10".
            long cheatVal = Long.parseLong(cheatBuffer);
            Utils.log("Cheatstring: "+cheatBuffer+" code: "+cheatVal);
            if(cheatVal == 33333333L){
                showMemory = !showMemory; //Show Memory
                cheatBuffer = ""; 
            } else if(cheatVal == 224481081042L){
                invincible = !invincible;
                cheatBuffer = ""; 
            } else if(cheatVal == 828228484410L){
                // Zero bonus ticks make the bonus screen show no bonus for the skipped level.
                state.bonusTicks = 0;
                setScreen(5); //Bonus level
                cheatBuffer = ""; 
            } else if(cheatBuffer.startsWith("2488421024") && cheatBuffer.length() == 12){
                // Level select uses the last two digits: with tens digit t and units digit u, the
                // level becomes 10t + u - 12. For example, t=3 and u=5 give 23, and the bonus
                // screen then advances it to 24.
                state.setLevel(((int)(cheatVal%100-cheatVal%10-10+(cheatVal%10-1)))-1);
                state.bonusTicks = 0;
                setScreen(5);
                cheatBuffer = ""; 
            } 
        }
        
        // Fading messages are drawn last so they sit over the pause text.
        drawMessages( target );
    }
    
    /**
     * Get-ready screen: repaints the last game frame with a blinking white caption outlined in
     * black, then returns to play on frame 22.
     */
    private final void drawReadyScreen( Graphics target ){   	
    	target.drawImage( frames[frameIndex], board.originX, board.originY, Graphics.TOP|Graphics.LEFT );
        redrawBoard = true;

    	// The caption shows for four frames and is hidden for four; on hidden frames the board
    	// image drawn above covers it.
    	if( stateTick%8 < 4 ){
	        target.setFont(Utils.getBoldFont());
	        int x = board.usedWidth/2;
	        int y = (board.usedHeight/2);

	        // Shadow text
	        target.setColor(0);
	        target.drawString("GET READY",x,y+1,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString("GET READY",x,y-1,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString("GET READY",x+1,y,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString("GET READY",x-1,y,Graphics.HCENTER|Graphics.BOTTOM);
	        // Main text
	        target.setColor(255*256*256+255*256+255);
	        target.drawString("GET READY",x,y,Graphics.HCENTER|Graphics.BOTTOM);
        }

    	if( stateTick == 22 ){
    		setScreen(1);
        }
    	
    }
    
    /**
     * Level screen: over several frames it saves progress, shows a caption, builds or restores the
     * level while filling a progress bar, waits for a key and starts the game. Frame 2 is repeated
     * by stepping stateTick back, once for setup and then once per wall segment, so each paint
     * does a small slice of the work.
     */
    private final void drawLevelScreen( Graphics target ){ 	
    	// Misc vars
    	//------------
    	
        boolean error = false;

        if(stateTick == 0){
        	
        	//Save relevant game info before the new level is generated
            store.setLevel(state.level);
            store.setSavedScore(state.score);
            store.setLives(state.lives); 
        	
			// Clear the screen
			target.setColor(0);
			// Frame 0 clears the whole screen, not just the board area, because this caption is
			// centred on the full canvas.
			target.fillRect(0, 0, getWidth(), getHeight());
        	
            // Draw caption
            int x = getWidth()/2;
            int y = getHeight()/2;
            y-=Utils.getBoldFont().getHeight();
            target.setColor(255*256*256+255*256+255);
            target.setFont(Utils.getBoldFont());
            if( store.isLevelInProgress() ){
            	target.drawString("RESTORING",x,y,Graphics.HCENTER|Graphics.BOTTOM);
            } else {
            	target.drawString("GENERATING",x,y,Graphics.HCENTER|Graphics.BOTTOM);
            }	            
            y+=Utils.getBoldFont().getHeight();
            // Levels 201 to 254 are shown as XXX instead of their number.
            String levelName = (state.level >= 201 && state.level <=254?"XXX":String.valueOf(state.level));
            target.drawString("LEVEL "+levelName,x,y,Graphics.HCENTER|Graphics.BOTTOM);

        } else if(stateTick == 1){
            // Draw progress bar outline
            int x = getWidth()/2;
            int y = getHeight()/2;
            target.setColor(255*256*256+255*256+255);
            y+=Utils.getBoldFont().getHeight();
        	y+=5;
        	// A restored level draws no bar, because its walls are loaded in one pass rather than
        	// segment by segment.
        	if( !store.isLevelInProgress() ){
        		target.drawRect(x-barWidth/2-1,y,barWidth+2,6);
        	}
            
            //Reset animation data
            animStep = -1;
            animTotal = -1;
            // Both frame buffers are blanked so nothing from the previous level remains in either
            // one.
            frameGraphics[0].setColor(0);
            frameGraphics[0].fillRect(0, 0, board.usedWidth, board.usedHeight);
            frameGraphics[1].setColor(0);
            frameGraphics[1].fillRect(0, 0, board.usedWidth, board.usedHeight); 
        } else if(stateTick == 2){
            try{
                if(animStep==-1){
                    // Turns queued during the previous level are dropped so they do not steer the
                    // new worm.
                    resetKeyQueue(); //Prepare key queue.
            		// Initialize the board
            		//----------------------
            		board.setPanelSize( getWidth(), getHeight() );
            		board.setCellSize( sizeTiles[store.getZoom()], store.isStatBarBottom() );                	
            		// buildLevel returns a step count, which is halved and capped at 350 to set
            		// how many addWallSegment calls follow, one per frame; 900 gives 450 and then
            		// 350, and 240 gives 120.
            		animStep = board.buildLevel( state.level );
            		
            		//Animation speed for level generation
                    animStep /= 2; if(animStep > 350){ animStep = 350; }
                    animTotal = animStep;
                    // Progress bar painting starts at the bar's left edge.
                    animX = getWidth()/2-barWidth/2;
            		
            		// Get the worm from the savegame if such exists. If not, generate it.
            		//---------------------------------------------------------------------
            		if( store.isLevelInProgress() && store.getWormLength()>=6 && store.getMarkCount()>=5 ){
            			// Tail
                		int pointer = store.getByte(1670);
                		// The worm is rebuilt from the saved tail position and a list of direction
                		// marks when the save holds at least 5 marks and a length of at least 6.
                		// The first mark is the tail's pointer and picks the tail sprite: 3 gives
                		// 10, 1 gives 12, 4 gives 11, and any other value gives 13.
                		int tile;
                		if( pointer==3 ){
                			tile = 10;
                		}else if( pointer==1 ){
                			tile = 12;
                		}else if( pointer==4 ){
                			tile = 11;
                		}else{
                			tile = 13;
                		}
                		int x = store.getTailX();
                		int y = store.getTailY();
                		PackedPoint end = new PackedPoint( x, y, tile, pointer );
                		snake.endPos = end.copy();
                		board.setCell( end );
                		
                		// Body
                		for( int i=1; i<store.getMarkCount(); i++ ){
                			// Steps one cell along the previous pointer: 3 moves down, 1 up, 4
                			// left, and any other value right, the same direction codes the game
                			// step uses.
                			if( pointer==3 ){
                				y++;
                			}else if( pointer==1 ){
                				y--;
                			}else if( pointer==4 ){
                				x--;
                			}else{
                				x++;
                			}
                			// previous is the direction into this cell, and pointer, read from
                			// mark i, is the direction out of it.
                			int previous = pointer;
                			pointer = store.getByte(1670+i);
                			int body;
                			// The body sprite depends on the entering and leaving directions:
                			// straight runs give 5 (vertical) or 4 (horizontal), and turns give a
                			// corner from 6 to 9. This is the same mapping updateGame uses when a
                			// head becomes body; for example, 3 then 2 gives 6.
                			if( previous==3 ){
                				if( pointer==2 ){ body = 6; } else if( pointer==4 ){ body = 9; } else { body = 5; }
                			}else if( previous==1 ){
                				if( pointer==2 ){ body = 7; } else if( pointer==4 ){ body = 8; } else { body = 5; }
                			}else if( previous==4 ){
                				if( pointer==1 ){ body = 6; } else if( pointer==3 ){ body = 7; } else { body = 4; }
                			}else{
                				if( pointer==1 ){ body = 9; } else if( pointer==3 ){ body = 8; } else { body = 4; }
                			}
                			PackedPoint s0 = new PackedPoint( x, y, body, pointer );
                			board.setCell( s0 );
                		}
                		
                		// Head
                		if( pointer==3 ){
                			y++;
                		}else if( pointer==1 ){
                			y--;
                		}else if( pointer==4 ){
                			x--;
                		}else{
                			x++;
                		}
                		int headTile;
                		int headPointer;
                		// The head sprite and pointer come from the saved head direction, not from
                		// the last mark: 3 gives sprite 16, 1 gives 14, 4 gives 17, and any other
                		// value gives 15 with pointer 2.
                		if( store.getHeadDirection()==3 ){
                			headTile = 16;
                			headPointer = 3;
                		}else if( store.getHeadDirection()==1 ){
                			headTile = 14;
                			headPointer = 1;
                		}else if( store.getHeadDirection()==4 ){
                			headTile = 17;
                			headPointer = 4;
                		}else{
                			headTile = 15;
                			headPointer = 2;
                		}
                		PackedPoint head = new PackedPoint( x, y, headTile, headPointer );
                		board.setCell( head );
                		// startPos is the head and endPos the tail; the game step moves the first
                		// and trims the second.
                		snake.startPos = head.copy();
                		snake.direction = store.getHeadDirection();
                		snake.growth = store.getGrowth();
                		snake.length = store.getWormLength();
            		} else {
            			// With no usable worm in the save, the default worm is placed and its
            			// direction, growth and length are written to the store.
            			snake.applyDefaults();
            			board.setCell( snake.startPos );
            			board.setCell( snake.endPos );
            			store.setHeadDirection( snake.direction );
            			store.setGrowth( snake.growth );
            			store.setWormLength( snake.length );
            		}
            		
            		// Restore the saved prizes
            		if( store.isLevelInProgress() ){
            			// Saved prizes are loaded after startPrizes is called with the head. Java
            			// evaluates arguments left to right, so the first index++ reads x and the
            			// second reads y for each stored pair from offset 1630.
            			board.startPrizes( snake.startPos );
            			int index = 1630;
            			for( int i=0; i<store.getPrizeCount(); i++ ){
            				board.placePrize( store.getByte(index++), store.getByte(index++) );
            			}
            			board.findNearestPrize( snake.startPos );
            		}
            		// Stepping back undoes paint's increment, so the next paint runs frame 2 again
            		// with animStep now set.
            		stateTick--; //Repeat this frame once more
                } else if(animStep != 0){
                	// A restored level loads all saved walls and cleared cells in this single pass
                	// and leaves stateTick alone, so the next paint moves on to frame 3.
                	if( store.isLevelInProgress() ){
                		//Restore the saved walls
	                	int i = 30;
	                	// Each saved segment takes four bytes from offset 30: the first pair is
	                	// filled as a line with the flag true, and the next pair with the flag
	                	// false.
	                	for( int j=0; j<store.getSegmentCount(); j++ ){
	                		board.fillLine( store.getByte(i++), store.getByte(i++), 5, true );
		                	board.fillLine( store.getByte(i++), store.getByte(i++), 5, false );
                		}
	                	
	                	//Remove the cells that were cleared before saving
                		i = 1430;
                		PackedPoint cell = null;
	                	for( int j=0; j<store.getKnockoutCount(); j++, i+=2 ){
		                	// Knocked-out cells are stored as x,y byte pairs from offset 1430.
		                	// Only cells that exist and are not worm types 4 to 17 are reset, so
		                	// this pass cannot erase the worm placed above.
		                	if( (cell = board.getCell( store.getByte(i), store.getByte(i+1) )) != null && ( cell.getType() < 4 || cell.getType() > 17 ) ){
		                		board.resetCell( store.getByte(i), store.getByte(i+1) );
		                	}
                		}
                	} else {
                    	//Generate one step per call
                        board.addWallSegment();
                        // One segment is added per paint and stateTick is stepped back until the
                        // count reaches zero, so the bar fills as the walls are built.
                        animStep--;
                        stateTick--; //Repeat this frame once more
                        int x = getWidth()/2;
                        int y = getHeight()/2;
                        target.setColor(255*256*256);
                        y+=Utils.getBoldFont().getHeight();
                        y+=5;
                        // Bar end for the steps done so far: with barWidth 136, animTotal 350 and
                        // 175 steps left, toX is 68 pixels right of the bar's left edge.
                        int toX = x-barWidth/2+(((animTotal-animStep)*barWidth)/animTotal);
                        // animX keeps its value between frames, so only the columns added since
                        // the last frame are drawn.
                        for( ; animX<=toX; animX++){
                        	target.drawLine(animX, y+1, animX, y+5);
                        }
                	}
                } else {
                    // Finish the new level
                    //----------------------
                    if( ! store.isLevelInProgress() ){
	                    // Runs after the last wall segment. For a generated level it lays out the
	                    // board between copies of the head and tail positions, then sets the bonus
	                    // timer from the board.
	                    board.generateLayout(
	                    		snake.startPos.copy(),
	                    		snake.endPos.copy() );
	                    
	                    collectGarbage();
	                    board.findNearestPrize( snake.startPos ); //Nearest prize to the head
	                    state.bonusTicks = board.getBonusTicks(); 
                    }

		            // Build the wall tile in the level's colours
                    buildWallTile( board.cellSize );
                    // The wall sprite is recoloured for this level just above; both flags make the
                    // first game step draw everything.
                    redrawBoard = true;
		            redrawHud = true;
                }
            }catch( OutOfMemoryError oome ){
            	// Running out of memory anywhere in frame 2 is reported below, and the build
            	// restarts at level 1.
            	error = true;
            }
    	} else if(stateTick == 3){
            int x = getWidth()/2;
            int y = getHeight()/2;
            target.setColor(255*256*256+255*256+255);
            target.setFont(Utils.getBoldFont());
            target.drawString("PRESS ANY KEY",x,y+Utils.getBoldFont().getHeight(),Graphics.HCENTER|Graphics.BOTTOM);            
            // Keys pressed during the build are cleared so the prompt needs a fresh press.
            lastKey = -1;
        } else if(stateTick == 4){
        	
        	// Holds on frame 4 until a key arrives, by stepping stateTick back on each paint.
        	if(lastKey == -1){
        		stateTick--;
        		return;
        	} else {
        		lastKey = -1;
        	}
        	
        } else if(stateTick == 5){
            target.setColor(0);
            target.fillRect(0, 0, getWidth(), getHeight()); 
			// Marks the level as in progress, so loading it again restores it rather than
			// generating it; levelCleared makes the first game step hand over to the get-ready
			// screen.
			store.setLevelInProgress( true );
        	levelCleared = true;
			setScreen(1);//Start game

        }
        
        //Error handling:
		if(error){
    		// Collects garbage before drawing the error text, so the retry at level 1 starts with
    		// the failed build's memory released.
    		Runtime.getRuntime().gc(); //Release memory for later use
            target.setColor(0);
            target.fillRect(0, 0, getWidth(), getHeight()); 	
            
            int x = getWidth()/2;
            int y = 0;
            target.setColor(255*256*256+255*256+255);
            target.setFont(Utils.getDefaultFont());
            target.drawString("Not enough memory for level "+state.level,x,y,Graphics.HCENTER|Graphics.TOP);     
            y+= Utils.getDefaultFont().getHeight();
            target.drawString("Back to level 1.",x,y,Graphics.HCENTER|Graphics.TOP);            
            y+= Utils.getDefaultFont().getHeight();
            target.drawString("Sorry!",x,y,Graphics.HCENTER|Graphics.TOP);
            state.setLevel(1);
            // Setting 0 instead of -1 makes the next paint resume at frame 1 and skip frame 0, so
            // the error text is not cleared; level 1 is then built from scratch.
            stateTick = 0;        	
    	}
 
    }
    
    /**
     * Bonus screen after a finished level: advances the level, clears the board and the store,
     * adds the remaining bonus ticks to the score, awards extra lives and saves. It then shows the
     * result until a key is pressed after a short wait.
     */
    private final void drawBonusScreen( Graphics target ){ 	
    	// Misc vars
    	//------------
    	
        if(stateTick == 0){
        	
        	store.setLevelInProgress(false);
			// The level rises before the store is cleared and rewritten below, so the save points
			// at the next level.
			state.setLevel( state.level+1 );
			board.clear();
			collectGarbage();
			
	        // Clears the store; level, score and lives are written again a few lines below, before
	        // frame 1 saves.
	        store.clearAll(); // Clear savegame endpoints etc. 
			
			// Stripes whatever the back frame still shows of the finished level, to use as the
			// backdrop.
			drawBoard( target ); //Stripe the level frame
		    
		    // Create bonus info
		    //----------------------------------
			if(state.bonusTicks > 0){
				// Leftover bonus ticks become points one for one; with none left, the "Too slow"
				// text is shown instead.
				state.addScore( state.bonusTicks );
				bonusText = ""+state.bonusTicks;
			} else {
				bonusText = "";
			}
			
			//Draw score flash at bottom
			showScoreFlash( state.score );
			
			//Check for extra lives
			extraLifeShown = checkExtraLives();

			//Save progress and draw the HUD
	        store.setLevel(state.level);
	        store.setSavedScore(state.score);     
	        store.setLives(state.lives);   		    
		    // Values are only set in the store here; the write to storage happens on frame 1.
		    drawHud( target );
			
        }
    	
        if(stateTick == 1){
        	store.save();
        }
        
        // Keys pressed in the first 10 frames are dropped; after that, any key leaves for the
        // level screen.
        if(stateTick < 10){
        	lastKey = -1; //Wait period
        }
    	
    	// Text is redrawn on every frame: white when stateTick%12 is above 6 and green otherwise,
    	// with a dark blue shadow one pixel down-right.
    	if( lastKey == -1 ){
	   		//Center bonus text on board
	        int x = board.usedWidth/2;
	        int lineHeight = Utils.getBoldFont().getHeight();
	        int y = (board.usedHeight/2)-(2*lineHeight);
	        target.setFont(Utils.getBoldFont());
	        
	        //Calculate blinking color
	        int h = (stateTick%12 > 6? 255*256*256+255*256+255 : 255*256);
	
		    //Draw bonus and score
		    if(bonusText.length()>0){
		    	// Line 1: "BONUS"
		        // Shadows
		        target.setColor(0x88);
		        target.drawString("Bonus:",x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
		        target.setColor(h);
		        target.drawString("Bonus:",x,y,Graphics.HCENTER|Graphics.BOTTOM);        
		        y+=lineHeight;
		        // Line 2: bonus points
		        // Shadows
		        target.setColor(0x88);
		        target.drawString(bonusText,x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
		        target.setColor(h);
		        target.drawString(bonusText,x,y,Graphics.HCENTER|Graphics.BOTTOM);
		    } else {
		    	// Line 1: "Too slow;"
		        // Shadows
		        target.setColor(0x88);
		        target.drawString("Too slow;",x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
		        target.setColor(h);
		        target.drawString("Too slow;",x,y,Graphics.HCENTER|Graphics.BOTTOM);        
		        y+=lineHeight;
		        // Line 2: "No bonus"
		        // Shadows
		        target.setColor(0x88);
		        target.drawString("No bonus",x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
		        target.setColor(h);
		        target.drawString("No bonus",x,y,Graphics.HCENTER|Graphics.BOTTOM);
		    };
	        y+=lineHeight;
	        // Line 3: "Score:"
	        // Shadows
	        target.setColor(0x88);
	        target.drawString("Score:",x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
	        target.setColor(h);
	        target.drawString("Score:",x,y,Graphics.HCENTER|Graphics.BOTTOM);        
	        y+=lineHeight;
	        // Line 4: Current score
	        String scoreVal = ""+state.score;
	        // Shadows
	        target.setColor(0x88);
	        target.drawString(scoreVal,x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
	        target.setColor(h);
	        target.drawString(scoreVal,x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        y+=lineHeight;    
	        // Line 5: "Extra life" (if applicable)
	        if(extraLifeShown){
		        // Shadows
		        target.setColor(0x88);
		        target.drawString("Extra life",x+1,y+1,Graphics.HCENTER|Graphics.BOTTOM);		        
		        target.setColor(h);
		        target.drawString("Extra life",x,y,Graphics.HCENTER|Graphics.BOTTOM);        
	        }
    	} else {
    		// A key after the wait starts building the next level.
    		setScreen(4);
    	}
     
    }
    
    /**
     * Final score screen after the last life: ends the saved game, records a new high score, and
     * flashes when the old record was beaten.
     */
    private final void drawHiScoreScreen( Graphics target ){ 	
    	// Misc vars
    	//------------
    	
        if(stateTick == 0){

			store.setLevelInProgress(false);

            //Reset the saved level
            store.setLevel(1);
            
            //Save new HiScore
            hiScore = store.getHiScore();
	        // hiScore keeps the old record read just above, so the comparisons below still detect
	        // a beaten record after the store is updated.
	        if( state.score > store.getHiScore() ){
	            store.setHiScore(state.score);
	        }     
        }

        // The storage write happens one frame after the values are set, as on the other screens.
        if(stateTick == 1){
        	store.save();
        }

        if(state.score > hiScore){
        	// A new record flashes with a 14-frame period: frames where stateTick%14 is above 7
        	// show white on red and the rest show red on white, and the whole screen is refilled
        	// on each frame.
        	if(stateTick%14 > 7){
		        //Text flasher
		        target.setColor(255*256*256);
		        target.fillRect(0,0,getWidth(),getHeight());
		        target.setColor(255*256*256+255*256+255);
	        } else {
		        target.setColor(255*256*256+255*256+255);
		        target.fillRect(0,0,getWidth(),getHeight());
		        target.setColor(255*256*256);
	        }
        } else if( stateTick == 0 ){
	        target.setColor(0);
	        target.fillRect(0,0,getWidth(),getHeight());
	        target.setColor(255*256*256+255*256+255);
        }
        
		// Without a new record, the text is drawn once over black on frame 0 and left in place.
		if(stateTick == 0 || state.score > hiScore){

	        int x = getWidth()/2;
	        int h = Utils.getBoldFont().getHeight();
	        int y = (board.usedHeight/2)-(2*h);
	        
	        //"Score: xxx"
	        target.setFont(Utils.getBoldFont());
	        target.drawString("Score:",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        y+=h;
	        target.drawString(state.score+"",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        //"Hi score: xxx"
	        y+=h;
	        if(state.score <= hiScore){
	        	target.drawString("Hi score:",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        	y+=h;
	        	target.drawString(store.getHiScore()+"",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        } else {
	        	target.drawString("New",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        	y+=h;
	        	target.drawString("Hi Score!!!",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        }
	        
		}
        
        // Keys are ignored for the first 25 frames; after that any key returns to the main menu.
        if(stateTick < 25){
        	lastKey = -1; //Wait period
        }
    	if( lastKey != -1) {
    		lastKey = -1;
    		setScreen(8); //Main menu
    	}
    	
    }

    /**
     * Splash screen: shows the splash image centred, adds the version line on frame 10, and from
     * frame 11 on any key opens the main menu.
     */
    private final void drawSplashScreen( Graphics target ){ 	
    	// Misc vars
    	//------------
    	
        if(stateTick == 0){
        	// Render
            target.setColor(0);
            target.fillRect(0, 0, getWidth(), getHeight()); 
            Image splash;
			try {
				// A missing or unreadable splash resource ends with a RuntimeException.
				splash = Image.createImage("/com/talvara/mobi/splash.png");
			} catch (IOException ioe) {
				throw new RuntimeException("Error loading Splash Pic! Please contact author.");
			}	
			int x = (getWidth()-splash.getWidth())/2;
			int y = (getHeight()-splash.getHeight())/2;
			// Only y is clamped, which keeps the top of a too-tall image on screen; x can still be
			// negative for a wide image.
			if(y < 0){y = 0;}
            target.drawImage(splash, x, y, Graphics.LEFT | Graphics.TOP);
            // Reset input
            lastKey = -1;
        }
    	
        // The version text is outlined by drawing it in black one pixel off in four directions
        // before the white copy.
        if(stateTick == 10){
	        String version = midlet.getAppProperty("MIDlet-Version");
	        version += " / ";        
	        String s = version+"MIDP 1.0";
	        int x = getWidth()/2;
	        int y = getHeight()-3;
	        
	        //Shadow
	        target.setFont(Utils.getSmallFont());
	        target.setColor(0);
	        target.drawString(s,x,y-1,Graphics.HCENTER|Graphics.BOTTOM);	        
	        target.drawString(s,x-1,y,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString(s,x+1,y,Graphics.HCENTER|Graphics.BOTTOM);	        
	        target.drawString(s,x,y+1,Graphics.HCENTER|Graphics.BOTTOM);
	        //Main text
	        target.setColor(255*256*256+255*256+255);
	        target.drawString(s,x,y,Graphics.HCENTER|Graphics.BOTTOM);
	        
	        // Reset button
	        lastKey = -1;

        }


        // Presses before frame 11 are discarded, because frames 0 and 10 reset lastKey.
        if(stateTick > 10){
        	if( lastKey != -1 ){
            	// Proceed to game
        		lastKey = -1;
            	setScreen(8); //Start menu screen
            }
        }
    	
    }

    /**
     * Round start after the worm died: takes a life, saves the round, blinks the board and shows
     * GET READY or GAME OVER. On frame 20 it either ends the game or rebuilds the worm at its
     * default position.
     */
    private final void drawRoundStart( Graphics target ){ 
    	
        if(stateTick == 0){
        	
	        // Lose a life
        	if(!invincible){
        		state.lives = state.lives-1;	
        	}
	        // The stored body marks are cleared, and the prizes, level, score and lives for this
	        // round are stored.
	        store.clearMarks(); // reset save game movement history

	        savePrizes();
	        
	        store.setLevel(state.level);
	        store.setSavedScore(state.score);     
	        store.setLives(state.lives);

        }

        if(stateTick < 8){
        	// Frames 0 to 7 alternate between the last board image on odd frames and black on even
        	// frames, giving four blinks.
        	if( stateTick%2 == 1 ){
        		target.drawImage( frames[frameIndex], board.originX, board.originY, Graphics.TOP|Graphics.LEFT );
        	}else{
		    	target.setColor( 0 );
		    	target.fillRect( board.originX, board.originY, board.usedWidth, board.usedHeight );
			}
        }else if( stateTick == 8 ){
	    	drawBoard( target );
		
	        int x = board.usedWidth/2;
	        int y = (board.usedHeight/2);
	        target.setFont(Utils.getBoldFont());
	        // Lives below zero means the game is over; zero lives still allows one more round.
	        String msg = (state.lives < 0 ? "GAME OVER" : "GET READY");
	        //Shadows
	        target.setColor(0);
	        target.drawString(msg,x+1,y,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString(msg,x-1,y,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString(msg,x,y-1,Graphics.HCENTER|Graphics.BOTTOM);
	        target.drawString(msg,x,y+1,Graphics.HCENTER|Graphics.BOTTOM);	
	        //Main text
	        target.setColor(255*256*256+255*256+255);
	        target.drawString(msg,x,y,Graphics.HCENTER|Graphics.BOTTOM);
       	}
        // The save is written on frame 4 when invincible and on frame 9 otherwise.
        if(stateTick == (invincible ? 4 : 9)){
            store.save();
        }
       	if(stateTick == 20){
       		if(state.lives<0){
       			setScreen(7);
       		}else{
	       		// Reset the worm etc. for the new attempt
	       		//-----------------------------------------
		       	int n = snake.length+snake.growth;
		        // Clears the old worm's cells from the board before the default worm is placed.
		        board.removeWorm( snake.startPos, snake.endPos );
		        snake.applyDefaults();
		        store.setHeadDirection( snake.direction );
		        store.setGrowth( snake.growth );
		        store.setWormLength( snake.length );
		        snake.growth = n-2;
		        board.setCell( snake.startPos );
		        board.setCell( snake.endPos );
		        board.findNearestPrize( snake.startPos ); //Nearest prize to the head
		        // Drops turns queued during the blink, so the new worm starts in its default
		        // direction.
		        resetKeyQueue(); //Clear keyboard input.
		        
		        setScreen(1); //Continue game
		        redrawBoard = true;
		        redrawHud = true;
       		}
       		// Fading messages are drawn only on this final frame.
       		drawMessages( target );
       	}
    	
    }
    

    /**
     * Main menu: draws the scrolling item list with a pulsing highlight, cycles the credit lines
     * and acts on keys. Up and down move the cursor; left lowers a setting, and any other key
     * raises or toggles it or starts the chosen action.
     */
    private final void drawMainMenu( Graphics target ){ 	
    	// Misc vars
    	//------------

    	if(stateTick == 0){
    		lastKey = -1;
			// The cursor starts on Continue when the store has a game to continue, and on New game
			// otherwise.
			selectedRow = (store.canContinue()?1:0);
			scrollOffset = 0;
    		menuDirty = true;
    	}

		// Menu items
		//------------

		if(menuDirty){
			// Items are rebuilt only when the menu is dirty, so their text reflects the store
			// after the last change.
			menuItems = null;
	    	menuItems = new String[]{
/*0*/	    		"New game",
/*1*/	    		"Continue",
/*2*/	    		"Exit",
/*3*/	    		"Cntrl: "+(store.isTurnControl() ? "TURN" : "DIR"),
/*4*/	    		"Y swap: "+(store.isYSwap() ? "ON" : "OFF"),
/*5*/	    		"Speed: "+store.getSpeed(),
/*6*/	    		"Zoom: "+sizeNames[store.getZoom()],
/*7*/	    		"StatBar: "+statBarOptions[store.isStatBarBottom()?1:0],
	    	};
	    	
    	}

		// Rendering (menu)
		//------------------
		
		// Not all parts need to be redrawn all the time. Changes happen on a
		// huge scale when a new state is entered, but otherwise only the text
		// changes - only this needs to be redrawn.
		//
		if(stateTick == 0 || menuDirty){
			target.setColor(0);
			target.fillRect( 0, 0, getWidth(), getHeight() );			
		}
		
		// Reset screen dirty flag
		menuDirty = false;
		
		Font font = Utils.getBoldFont();
		// maxRow is the index of the last visible row: the height minus two small-font lines,
		// divided by the bold line height, minus 2, capped at the last item. A 160-pixel screen
		// with 12- and 16-pixel fonts gives 136/16 = 8, minus 2 = 6, so rows 0 to 6 show and the
		// eighth item scrolls.
		int maxRow = (getHeight()-Utils.getSmallFont().getHeight()*2)/font.getHeight()-2; //Visible rows
		if(maxRow >= menuItems.length){ maxRow = menuItems.length-1; }
		
		// Menu items
		//------------
		
		int x = getWidth()/2;
		
		int row = font.getHeight();
		target.setFont(font);
		int stripeWidth = font.getHeight();
		int shade;
		
		// Highlight of the selected row
		for(int i = 0; i < row/2+2; i++){
			// cycle folds stateTick%30 into a triangle that rises from 0 to 15 and falls back, so
			// the highlight pulses over 30 frames.
			int cycle = stateTick%30;
			if(cycle>15){cycle=30-cycle;}
			// The blue level rises by (128/stripeWidth)*2 per line toward the row's middle, plus
			// the pulse; with 16-pixel lines, i=0 at the peak gives 16 + 120 = 136. Values over
			// 255 are clamped, since a larger packed colour would spill into green.
			shade = ((128/stripeWidth)*2)*(i+1) + (cycle*8);
			if(shade>255){shade=255;};
			target.setColor(shade);
			// Lines are drawn inward from the top and bottom edges of the selected row, forming a
			// band that brightens toward its middle.
			target.drawLine( 0, stripeWidth/2 + (selectedRow)*row + i, getWidth(), stripeWidth/2 + (selectedRow)*row + i);
			target.drawLine( 0, stripeWidth/2 + (selectedRow+1)*row -i+1, getWidth(), stripeWidth/2 + (selectedRow+1)*row -i+1);
		}
		
		//Scroll indicators
		if(maxRow<menuItems.length){
			// Arrows are small triangles drawn line by line: one at the top when items are
			// scrolled above, and one below the last visible row when more items follow.
			for(int i = 0; i < row/2-4; i++){
				int cycle = stateTick%30;
				if(cycle>15){cycle=30-cycle;}
				shade = 128+(cycle*8);
				if(shade > 255){shade=255;};
				target.setColor(shade);
				if(scrollOffset>0){
					target.drawLine( getWidth()/2-i, 2+i, getWidth()/2+i+1, 2+i);
				}
				if(scrollOffset+maxRow < menuItems.length-1){
					target.drawLine( getWidth()/2-i, (maxRow+2)*row-i, getWidth()/2+i+1, (maxRow+2)*row-i);
				}
			}
		}
		
		// Item baselines start one and a half rows down, because strings are anchored at their
		// bottom.
		int y = row + row/2;		
		
		//Draw menu items
		target.setColor( 255*256*256+255*256+255 );
		for(int i=0; i<=maxRow; i++){			
			target.drawString(menuItems[scrollOffset+i],x,y,Graphics.HCENTER|Graphics.BOTTOM);
			y+=row;
		}
        
		// Credits
		//---------
        
		y = getHeight()-Utils.getSmallFont().getHeight();
		target.setColor( 255*256 );
        target.setFont(Utils.getSmallFont());
        target.drawString( "www.wormsmith.example", x, y, Graphics.HCENTER|Graphics.TOP );

		y -= Utils.getSmallFont().getHeight();		
		// Each credit line shows for 25 frames. On the 25th frame the dirty flag makes the next
		// frame clear the screen, so the new line is not drawn over the old one.
		int index = (stateTick/25); index %= creditLines.length;
		if(stateTick%25 == 24){ //Switch to next credit line
			menuDirty = true;
		}
        target.drawString( creditLines[index], x, y, Graphics.HCENTER|Graphics.TOP );
       	
		// Respond to user input
		//-----------------------

		//Trigger dirty flag
		if(lastKey != -1){
			menuDirty = true;
		}
		
		if(lastKey == '2'){
			//Moving up
			if(selectedRow > 0 || scrollOffset>0){
				// Moving up first moves the cursor and scrolls only once the cursor is on the top
				// visible row; moving down mirrors this with maxRow and the last item.
				if(selectedRow > 0){
					selectedRow--;
				} else {
					scrollOffset--;
				}
			}
		} else if(lastKey == '8'){
			//Moving down
			if(selectedRow < maxRow || scrollOffset<menuItems.length-maxRow-1){
				if(selectedRow < maxRow){
					selectedRow++;
				} else {
					scrollOffset++;
				}
			}
		} else if(lastKey != -1){
			//Range modifiers: left decreases, other keys increase
			int decrease = (lastKey == '4'?1:0);
			int item = scrollOffset+selectedRow;
			if(item == MENU_NEW_GAME || item == MENU_CONTINUE){ // New game/continue
				// Continue needs both the Continue row and a saved game; choosing Continue with
				// nothing saved starts a new game.
				if(item != MENU_NEW_GAME && store.canContinue()){ //Continue
					// Retrieve saved game
					store.setSpeed( store.getSavedSpeed() );
					store.setZoom( store.getSavedZoom() );
		        	state.setLevel( store.getLevel() );
		            state.score = store.getSavedScore();
		            state.lives = store.getLives();		
		            state.bonusTicks = store.getBonusTicks();					            
		        	// The next life threshold is the next multiple of 1000 above the score: 2350
		        	// gives 3000, and exactly 2000 also gives 3000.
		        	int length = ((state.score/1000)+1)*1000;
		            state.nextLifeScore = length;
				} else { //New game
					// A new game clears the store and starts at level 1 with 7 lives and the first
					// extra life at 1000 points.
					store.clearAll();
			        state.setLevel(1);	
			        state.lives = 7;
			        state.nextLifeScore = 1000;
			        state.score = 0;
				}
	            // The current speed and zoom are stored as the game's settings, and Continue reads
	            // them back, so a saved game keeps the values it started with.
	            store.setSavedSpeed( store.getSpeed() );
	            store.setSavedZoom( store.getZoom() );
				board.setCellSize( sizeTiles[store.getZoom()], store.isStatBarBottom() );
	            
	            // Render buffers if needed
	            if(cachedZoom != store.getZoom() || cachedStatBar != store.isStatBarBottom()){
	            	// Frame buffers and sprites depend on cell size and status bar placement, so
	            	// they are rebuilt only when either differs from what they were built for. The
	            	// old images are released and garbage collected before the new ones are
	            	// allocated, to lower peak memory.
	            	frameGraphics = null;
	            	frames = null;
	                collectGarbage();
	                frames = new Image[]{
	                        Image.createImage( board.usedWidth, board.usedHeight ),
	                        Image.createImage( board.usedWidth, board.usedHeight )
	                };
	                frameGraphics = new Graphics[]{
	                        frames[0].getGraphics(),
	                        frames[1].getGraphics()
	                };
					buildSprites( sizeTiles[store.getZoom()] );
					cachedZoom = store.getZoom();
					cachedStatBar = store.isStatBarBottom();
		            collectGarbage();
	            }
				// New and continued games both go through the level screen, which generates or
				// restores the board.
				setScreen(4); //Start game
				
			} else if(item == MENU_EXIT){ // Program exit
				
				midlet.exit();
				
			} else if(item==MENU_CONTROL){//Control mode
	            store.setTurnControl(!store.isTurnControl());

			} else if(item==MENU_Y_SWAP){ //Y axes inverted
	            store.setYSwap(!store.isYSwap());

			} else if(item==MENU_SPEED){ //Master speed
	            if(decrease != 0){
            		// Speed is kept between 3 and 8. It is the repaint rate of the game screen in
            		// run(), so 5 moves the worm every 200 ms.
            		if(store.getSpeed()>3){store.setSpeed(store.getSpeed()-1);}
				}	 
	            if(decrease == 0){
            		if(store.getSpeed()<8){store.setSpeed(store.getSpeed()+1);}
				}
	            
			} else if(item==MENU_UNUSED){ //Music
	            store.setMusic(!store.isMusic());
	            
			} else if(item==MENU_ZOOM){ //Zoom
	            if(decrease != 0){
            		// Zoom is kept between 0 and 3, the valid indexes of sizeNames and sizeTiles.
            		if(store.getZoom()>0){store.setZoom(store.getZoom()-1);}
				}	 
	            if(decrease == 0){
            		if(store.getZoom()<3){store.setZoom(store.getZoom()+1);}
				}
	            
			} else if(item==MENU_STATBAR){ //Status bar position
	            store.setStatBarBottom(!store.isStatBarBottom());
	            
			}
		}
   		
       	// Consumes the key so that it acts only once.
       	if(lastKey != -1){
       		lastKey = -1;
       	}
    	
    }        
    
    /**
     * Data error screen shown at start-up: explains that a version update or a checksum failure
     * lost saved data, then waits 25 frames before any key leads to the main menu.
     */
    private final void drawDataErrorScreen( Graphics target ){
    	// Misc vars
    	//------------
    	
        if(stateTick == 0){
        	// Render
            target.setColor(0);
            target.fillRect(0, 0, getWidth(), getHeight()); 
            target.setColor(255*256*256+255*256+255);
            int x = getWidth()/2;
            int y = Utils.getDefaultFont().getHeight();
            // Status -2 reports a version update; any other status reaching this screen reports a
            // checksum error.
            if(midlet.status == -2){
	            //Report version update
	            target.setFont(Utils.getDefaultFont());
	            target.drawString("Version update!",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	            y+= Utils.getDefaultFont().getHeight();
                y+= Utils.getDefaultFont().getHeight();	            
	            target.drawString("Any saved level",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	            y+= Utils.getDefaultFont().getHeight();
	            target.drawString("was lost.",x,y,Graphics.HCENTER|Graphics.BOTTOM);
            } else {	            
	            //Report deleted data
	            target.setFont(Utils.getDefaultFont());
	            target.drawString("Checksum Error",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	            y+= Utils.getDefaultFont().getHeight();
                y+= Utils.getDefaultFont().getHeight();
	            target.drawString("All saved data",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	            y+= Utils.getDefaultFont().getHeight();
	            target.drawString("was lost.",x,y,Graphics.HCENTER|Graphics.BOTTOM);
	            y+= Utils.getDefaultFont().getHeight();
	            target.drawString("Sorry! :((",x,y+Utils.getDefaultFont().getHeight(),Graphics.HCENTER|Graphics.BOTTOM);
            }
        }
    	
        if(stateTick < 25){
        	lastKey = -1; //Wait period
        }
    	if( lastKey != -1) {
    		lastKey = -1;
    		setScreen(8); //Main menu
    	}
    	
    }
    
    /**
     * Awards a life for each 1000-point threshold the score has passed and moves the threshold on.
     * The loop handles several thresholds at once: a score of 2100 with the threshold at 1000
     * gives two lives and leaves the threshold at 3000. Returns whether any life was given.
     */
    private static boolean checkExtraLives(){  
    	//Check to give extra life
    	boolean extraLifeShown = false;
        while(state.score >= state.nextLifeScore){
        	state.nextLifeScore = state.nextLifeScore + 1000;
            state.lives++;
            extraLifeShown = true; 
        }    
		return extraLifeShown;
    }
       
    /**
     * One game step, run once per paint on screen 1: trims or grows the tail, applies one queued
     * turn, moves the head, and handles collisions and prizes. It then draws the change into the
     * double buffer and onto the screen. Dying or finishing the level switches screens and returns
     * before drawing, and any exception ends the application with its message.
     */
    private final void updateGame( Graphics target ){
        try{
        	
        	//Variables used
        	//--------------
        	PackedPoint head;
        	PackedPoint oldHead;
        	int oldPointer;
        	int action;
        	PackedPoint newHead;
        	PackedPoint nextCell;
        	PackedPoint tail;                
        	// Non-null only when the tail moved this step; the incremental redraw then blanks the
        	// cell it left.
        	PackedPoint oldTail = null; //Tile to erase after the tail moved
        	
        	//Check to give extra life
        	if(checkExtraLives()){
        		showTopMessage("Extra life!!");
        		redrawHud = true;
        	}
        	
        	//Stop growing once the worm has reached its maximum length
        	if(snake.length >= 195){
        		// Growth is dropped to zero once length reaches 195, so growth adds no more cells
        		// beyond that length.
        		snake.growth = 0;
        	}
        	
            //Lengthen the worm if growth remains
            if(snake.growth==0){
            	// Chop of the tail
                //------------------              
                tail = snake.endPos;                
                if(tail == null){ throw new RuntimeException("(Wormsmith)Null: Tail"); }
                
            	// Keep a copy of the old tail so it can be erased from the frame
                oldTail = tail.copy();
                
                // Delete the old tail and turn the next part into the new tail
                int pointer = tail.getPointer();
                // When the tail moves, its cell is cleared before the head's target is checked, so
                // the head may enter the cell the tail just left.
                board.resetCell( tail.getX(), tail.getY() );
                PackedPoint p2 = null;
                // The tail's pointer names the neighbour toward the head: 4 left, 2 right, 1 up, 3
                // down.
                if(pointer == 4){ p2 = board.getCell( tail.getX()-1, tail.getY()   ); } //Fetch reference to next bit
                if(pointer == 2){ p2 = board.getCell( tail.getX()+1, tail.getY()   ); }
                if(pointer == 1){ p2 = board.getCell( tail.getX(),   tail.getY()-1 ); }
                if(pointer == 3){ p2 = board.getCell( tail.getX(),   tail.getY()+1 ); }
                if(p2 == null){ throw new RuntimeException("(Wormsmith)Null: TailNew"); }
                // That neighbour becomes the new tail and takes the tail sprite that faces along
                // its own pointer.
                pointer = p2.getPointer();
                if(pointer == 4){ p2.setType(11); }
                if(pointer == 2){ p2.setType(13); }
                if(pointer == 1){ p2.setType(12); }
                if(pointer == 3){ p2.setType(10); }
                board.setCell( p2 );

                tail = p2;
                snake.endPos = tail;
                                
            }else{
                // While growth remains the tail stays put, so the worm is one cell longer after
                // this step.
                snake.growth--;
                snake.length++;
            }
            
            // If any activity on the keyboard
            //---------------------------------
            action = snake.direction;
            // Only one queued key is used per step, so a quick double turn takes two steps.
            if(keyQueue.size()>0){
                
            	// Get event
            	int key = ((Integer)keyQueue.elementAt(0)).intValue();
                keyQueue.removeElementAt(0);
                
                // Process event
                if(store.isTurnControl()){ //Turn control scheme
                    // Turn control: '4' (52) turns counter-clockwise and '6' (54) clockwise
                    // through 1 up, 2 right, 3 down, 4 left, wrapping at both ends; up and down
                    // keys change nothing.
                    if(key==52){ action--; }
                    if(key==54){ action++; }
	                if(action<1){action=4;}
	                if(action>4){action=1;}
                } else { //Direction control scheme
                    // Direction control: while moving up or down, only left and right are
                    // accepted, and while moving sideways only up and down, so the worm cannot
                    // reverse into itself. Y swap exchanges the meanings of '2' and '8'.
                    if(action%2==1){
                        if(key==52){ action=4; }
                        if(key==54){ action=2; }
                    } else {
                        if(key==50){ if(store.isYSwap()){ action=3; } else { action=1; } }
                        if(key==56){ if(store.isYSwap()){ action=1; } else { action=3; } }
                    }
                }
            }
            snake.direction = action;
            
            // Find the next cell to move into
            //---------------------------------            
		    head = snake.startPos;
            if( head == null ){ throw new RuntimeException("(Wormsmith)Null: getHead"); }
    		int hX = head.getX();
    		int hY = head.getY();
            // hX, hY is the cell ahead in the chosen direction.
            if(action==4){ hX--; }
            if(action==2){ hX++; }
            if(action==1){ hY--; }
            if(action==3){ hY++; }
            
            //If you leave the board... Then die!
            //-------------------------------------
            if(hX<0 || hY<0 || hX>=board.columns || hY>=board.rows){
                // Leaving the board costs a life through the round start screen, and the worm is
                // not moved.
                setScreen(3);
                return;
            }
            
            //Move head and the pointer with it. Change sprites to match.
            //-------------------------------------------------------------
            oldHead = board.getCellAt(head);
            if(oldHead == null){ throw new RuntimeException("(Wormsmith)Null: oldHead"); }
            // oldPointer is the direction the worm entered the old head with; it is needed to pick
            // the corner sprite.
            oldPointer = oldHead.getPointer();
            // The old head now points at the new head, which links the body for later tail trims.
            oldHead.setPointer(action);
            // The new head takes a sprite facing the move: 17 left, 15 right, 14 up, 16 down.
            newHead = new PackedPoint( hX, hY, oldHead.getType(), oldHead.getPointer() );
            if(action==4){ newHead.setType(17); }
            if(action==2){ newHead.setType(15); }
            if(action==1){ newHead.setType(14); }
            if(action==3){ newHead.setType(16); }
            
            //Turn previous cell into a body section
            if(action==4){ if(oldPointer==4){ oldHead.setType(4); }; if(oldPointer==2){ oldHead.setType(4); }; if(oldPointer==1){ oldHead.setType(8); }; if(oldPointer==3){ oldHead.setType(9); }; };
            // The old head becomes body: continuing straight gives 4 or 5, and a turn gives the
            // corner chosen by the old and new directions; for example, oldPointer 3 then action 2
            // gives 6.
            if(action==2){ if(oldPointer==4){ oldHead.setType(4); }; if(oldPointer==2){ oldHead.setType(4); }; if(oldPointer==1){ oldHead.setType(7); }; if(oldPointer==3){ oldHead.setType(6); }; };
            if(action==1){ if(oldPointer==3){ oldHead.setType(5); }; if(oldPointer==1){ oldHead.setType(5); }; if(oldPointer==4){ oldHead.setType(6); }; if(oldPointer==2){ oldHead.setType(9); }; };
            if(action==3){ if(oldPointer==1){ oldHead.setType(5); }; if(oldPointer==3){ oldHead.setType(5); }; if(oldPointer==4){ oldHead.setType(7); }; if(oldPointer==2){ oldHead.setType(8); }; };
            board.setCell( oldHead );
            
            //Check what the new head runs into
            nextCell = board.getCell( newHead.getX(), newHead.getY() );
            // Types 1 to 3 and 4 to 13 end the round and type 18 is a prize; an empty cell or any
            // other type is entered.
            if(nextCell!=null){
	            if(nextCell.getType() == 1 || nextCell.getType() == 2 || nextCell.getType() == 3){
	                // Hitting a block removes it and records the cell as a knockout, so a restored
	                // level has it cleared too.
	                board.resetCell( newHead.getX(), newHead.getY() );
		    		//Save hit position
	                store.addKnockout( newHead.getX(), newHead.getY() );
					setScreen(3); 
					return;
				} else if(nextCell.getType() >= 4 && nextCell.getType() <= 13){
	                setScreen(3);
					return;
				} else if(nextCell.getType() == 18){ //Prize
					// A prize gives 25 points and 6 cells of growth; taking the last prize ends
					// the level.
					redrawHud = true;
					//Increase score
					state.addScore(25);
					showScoreFlash(state.score);
					//Remove coin
					board.removePrize( nextCell );
					if(hardMode){
						setScreen(5);
						return;
					} else if(board.getPrizeCount()==0){
						setScreen(5);
 						return;
					} else {
						snake.growth +=6;
					}
				}
            }
            //Draw on map 
            board.setCell( newHead );
            snake.startPos = newHead;
            
            //Find the prize nearest to the new head
            board.findNearestPrize( snake.startPos );
       	
            //Count down the bonus timer
            state.tickBonus();
            
	        //Draw changes to the back frame
            //--------------------------------
            if(redrawBoard){
	            // Full redraw: clears the back frame and draws every visible cell, offset so the
	            // head sits at centerColumn, centerRow. Cells outside the board come back null,
	            // and drawTile paints them as border or edge.
	            redrawBoard = false; //Reset screen dirty flag
	        	//Draw everything
	        	frameGraphics[frameIndex].setColor( 0 );
	        	frameGraphics[frameIndex].fillRect( 0, 0, board.usedWidth, board.usedHeight );
		        int cellOffsX = snake.startPos.getX()-board.centerColumn;
		        int cellOffsY = snake.startPos.getY()-board.centerRow;
		        for(int i = 0; i < board.visibleColumns; i++){
		            for(int j = 0; j < board.visibleRows; j++){
		            	drawTile( board.getCell( cellOffsX+i, cellOffsY+j ), i, j, cellOffsX+i, cellOffsY+j );
		            }
		        } 
            } else {
            	
            	//Swap frame buffers
            	int temp = otherFrameIndex;
            	// Incremental step: the previous frame becomes the copy source, and the other
            	// buffer is drawn into.
            	otherFrameIndex = frameIndex;
            	frameIndex = temp;
            	
            	//Scroll the previous frame and draw the newly revealed row or column
            	if(action == 4){ //Slide left and get new column
    	            frameGraphics[frameIndex].setColor( 0 );
    	            frameGraphics[frameIndex].fillRect( 0, 0, board.cellSize, board.usedHeight );
    		        int cellOffsX = snake.startPos.getX()-board.centerColumn;
    		        int cellOffsY = snake.startPos.getY()-board.centerRow;
    				// After a left move the view shifts by one cell, so the old frame is copied
    				// one cell to the right and the new column 0 is drawn.
    				frameGraphics[frameIndex].drawImage( frames[otherFrameIndex], board.cellSize, 0, Graphics.TOP|Graphics.LEFT );
    				for( int i=0, j=0; j<board.visibleRows; j++ ){
    					drawTile( board.getCell( cellOffsX+i, cellOffsY+j ), i, j, cellOffsX+i, cellOffsY+j );
	    			}
	    		}
    			if(action == 2){ //Slide right and get new column
    	            frameGraphics[frameIndex].setColor( 0 );
    	            frameGraphics[frameIndex].fillRect( board.usedWidth-board.cellSize, 0, board.usedWidth, board.usedHeight );
    		        int cellOffsX = snake.startPos.getX()-board.centerColumn;
    		        int cellOffsY = snake.startPos.getY()-board.centerRow;
    				// After a right move the old frame is copied one cell to the left and the last
    				// column is filled.
    				frameGraphics[frameIndex].drawImage( frames[otherFrameIndex], -board.cellSize, 0, Graphics.TOP|Graphics.LEFT );
    				for( int i=board.visibleColumns-1, j=0; j<board.visibleRows; j++ ){
    					drawTile( board.getCell( cellOffsX+i, cellOffsY+j ), i, j, cellOffsX+i, cellOffsY+j );
	    			}
	    		}
    			if(action == 1){ //Slide down and fill the top row
    	            frameGraphics[frameIndex].setColor( 0 );
    	            frameGraphics[frameIndex].fillRect( 0, 0, board.usedWidth, board.cellSize );
    		        int cellOffsX = snake.startPos.getX()-board.centerColumn;
    		        int cellOffsY = snake.startPos.getY()-board.centerRow;
    				// After an up move the old frame is copied one cell down and the top row is
    				// filled; the down branch below mirrors this with the bottom row.
    				frameGraphics[frameIndex].drawImage( frames[otherFrameIndex], 0, board.cellSize, Graphics.TOP|Graphics.LEFT );
    				for( int i=0, j=0; i<board.visibleColumns; i++ ){
    					drawTile( board.getCell( cellOffsX+i, cellOffsY+j ), i, j, cellOffsX+i, cellOffsY+j );
	    			}
	    		}
	    		if(action == 3){ //Slide up and fill the bottom row
    	            frameGraphics[frameIndex].setColor( 0 );
    	            frameGraphics[frameIndex].fillRect( 0, board.usedHeight-board.cellSize, board.usedWidth, board.usedHeight );
    		        int cellOffsX = snake.startPos.getX()-board.centerColumn;
    		        int cellOffsY = snake.startPos.getY()-board.centerRow;
    				frameGraphics[frameIndex].drawImage( frames[otherFrameIndex], 0, -board.cellSize, Graphics.TOP|Graphics.LEFT );
    				for( int i=0, j=board.visibleRows-1; i<board.visibleColumns; i++ ){
						drawTile( board.getCell( cellOffsX+i, cellOffsY+j ), i, j, cellOffsX+i, cellOffsY+j );
					}
    			}
                
                
                //Erase old tail and draw the new one
                if( oldTail!=null ){
		            // Screen cell = grid cell - head + centre. The old tail is drawn as type 19,
		            // the blank tile, because a null cell inside the board would draw nothing.
		            int tailX = oldTail.getX()-snake.startPos.getX()+board.centerColumn;
		            int tailY = oldTail.getY()-snake.startPos.getY()+board.centerRow; 
		            oldTail.setType(19);
		            drawTile( oldTail, tailX, tailY, oldTail.getX(), oldTail.getY() );		
	                // The new tail's sprite changed, so it is redrawn too.
	                int endX = snake.endPos.getX()-snake.startPos.getX()+board.centerColumn;
		            int endY = snake.endPos.getY()-snake.startPos.getY()+board.centerRow; 
	                drawTile( snake.endPos, endX, endY, snake.endPos.getX(), snake.endPos.getY() );
                }
                
                //Redraw old and new head
	            int oldX = oldHead.getX()-snake.startPos.getX()+board.centerColumn;
	            int oldY = oldHead.getY()-snake.startPos.getY()+board.centerRow; 
            	drawTile( oldHead, oldX, oldY, oldHead.getX(), oldHead.getY() );			            
	            int newX = board.centerColumn;
	            int newY = board.centerRow; 
            	drawTile( snake.startPos, newX, newY, snake.startPos.getX(), snake.startPos.getY() );
	            
            }
	        
            //Draw level frame on screen
            target.drawImage( frames[frameIndex], board.originX, board.originY, Graphics.TOP|Graphics.LEFT );
	        
	        //Draw messages and HUD direction indicator
	        drawMessages( target );
	        // The direction indicator comes from the board relative to the head; a change forces
	        // the HUD to redraw with the new icon.
	        int keyIndex = board.getDirection( snake.startPos );
	        if(keyIndex!=staticIndex){
	        	redrawHud = true;
	        	staticIndex = keyIndex;
	        }
	        if(redrawHud){
	        	drawHud( target ); //Redraw HUD if needed
	        }
	        
	        // First step after a level build: the board has just been drawn in full, so the
	        // get-ready screen can show it.
	        if(levelCleared){
	        	levelCleared = false;
				setScreen(6);
				return;
	        }
        }catch( Exception e ){
            // Exceptions, including the null checks above, store their message in the MIDlet and
            // end the application.
            midlet.errorMessage = e.getMessage();
            midlet.exit();
        }
    }
    
    /**
     * Draws the top and bottom messages while their timers run, taking one frame off each timer
     * per call.
     */
    private final void drawMessages( Graphics target ){
        //If any bottom/upper messages, show them fading out
        if(topMessageTimer > 0){
            if(topMessageTimer > 15){ topMessageTimer = 15; }
            // The grey level is timer*17, so 15 gives white (255) and 1 gives 17, fading toward
            // black as the timer runs out; the same level goes into red, green and blue.
            int grey = (topMessageTimer)+(topMessageTimer*16);
            int color = (grey*256*256)+(grey*256)+grey;
	        target.setFont(Utils.getDefaultFont());
	        target.setColor(color);
	        target.drawString(topMessage,board.originX,board.originY,Graphics.TOP|Graphics.LEFT);
        	topMessageTimer--;
        }
        if(bottomMessageTimer > 0){
            if(bottomMessageTimer > 15){ bottomMessageTimer = 15; }
            int grey = (bottomMessageTimer)+(bottomMessageTimer*16);
            int color = (grey*256*256)+(grey*256)+grey;
	        target.setFont(Utils.getDefaultFont());
	        target.setColor(color);
	        // The bottom message sits one default-font line above the board's lower edge.
	        target.drawString(bottomMessage,board.originX,board.originY+board.usedHeight-Utils.getDefaultFont().getHeight(),Graphics.TOP|Graphics.LEFT);
        	bottomMessageTimer--;
        }   
    }
    
    /**
     * Draws the status bar in the board's HUD rectangle: a bevelled grey box, then prize count,
     * direction icon and lives. These are stacked vertically in the side layout, or placed in a
     * row with the score in the bottom layout.
     */
    private final void drawHud( Graphics target ){   

    	//Draw the status bar border
    	//---------------------------
        target.setColor((68*256*256)+(68*256)+68);
        target.fillRect(board.hudX,board.hudY, board.hudWidth, board.hudHeight);
    	// Lighter top and left edges and darker right and bottom edges give the box a raised look.
    	target.setColor((102*256*256)+(102*256)+102);
    	target.drawLine(board.hudX, board.hudY, board.hudX, board.hudY+board.hudHeight);
    	target.drawLine(board.hudX, board.hudY, board.hudX+board.hudWidth, board.hudY);
    	target.setColor((34*256*256)+(34*256)+34);
    	target.drawLine(board.hudX+board.hudWidth-1, board.hudY, board.hudX+board.hudWidth-1, board.hudY+board.hudHeight);
    	target.drawLine(board.hudX, board.hudY+board.hudHeight-1, board.hudX+board.hudWidth, board.hudY+board.hudHeight-1);
        
        if(!store.isStatBarBottom()){ 
        	// Side version
        	//--------------
            
            //Draw content
            int x = board.hudX+(board.hudWidth/2);
            int y = board.hudY+2;
            target.setFont( Utils.getSmallFont() );
            target.setColor( 255*256*256+255*256+255 );
            // Draw remaining prize count
	        target.drawImage( levelIcon, x, y, Graphics.HCENTER|Graphics.TOP );
	        y+= levelIcon.getHeight() + 2;
	        target.drawString( board.getPrizeCount()+"", x, y, Graphics.HCENTER|Graphics.TOP );
	        // Draw direction indicator
	        y+= Utils.getDefaultFont().getHeight() + 2;
	        // Needs staticIndex to be a valid index into staticFrames; the game step sets it from
	        // getDirection.
	        target.drawImage( staticFrames[staticIndex], x, y, Graphics.HCENTER|Graphics.TOP );        
	        // Draw status bar LIVES info
	        y+= 2*staticFrames[staticIndex].getHeight();
	        target.drawImage( livesIcon, x, y, Graphics.HCENTER|Graphics.TOP );
	        y+= livesIcon.getHeight() + 2;
	        target.drawString( state.lives+"", x, y, Graphics.HCENTER|Graphics.TOP );
	        
        } else {
        	// Bottom version
        	//----------------
            
            //Draw content
            int x = board.hudX+2;
	        // Icons are centred on y, while text uses level_y, the top edge at which a small-font
	        // line sits vertically centred in the bar.
	        int y =  board.hudY+(board.hudHeight/2); int level_y =  board.hudY+((board.hudHeight-Utils.getSmallFont().getHeight())/2);
            target.setFont( Utils.getSmallFont() );
            target.setColor( 255*256*256+255*256+255 );
            // Draw remaining prize count
	        target.drawImage( levelIcon, x, y, Graphics.LEFT|Graphics.VCENTER );
	        x+= levelIcon.getWidth() + 2;
	        target.drawString( board.getPrizeCount()+"", x, level_y, Graphics.LEFT|Graphics.TOP );
	        // Draw direction indicator
	        x+= Utils.getSmallFont().stringWidth("888");
	        // The gap after the prize count is the width of "888" in the small font; the lives
	        // icon then sits two icon widths further on.
	        target.drawImage( staticFrames[staticIndex], x, y, Graphics.LEFT|Graphics.VCENTER );
	        // Draw status bar LIVES info
	        x+= 2*staticFrames[staticIndex].getWidth();
	        target.drawImage( livesIcon, x, y, Graphics.LEFT|Graphics.VCENTER );
	        x+= livesIcon.getWidth() + 2;
	        target.drawString( state.lives+"", x, level_y, Graphics.LEFT|Graphics.TOP );
	        // Draw score
	        x+= Utils.getSmallFont().stringWidth("888");
	        target.drawString( state.score+"", x, level_y, Graphics.LEFT|Graphics.TOP );

        }
    }

    /**
     * With the side status bar the score is not on screen, so it is flashed as a bottom message;
     * the bottom status bar shows the score, so it only needs a redraw.
     */
    private final void showScoreFlash(int amount){
    	//Set score flash band
    	if(!store.isStatBarBottom()){
	        bottomMessageTimer = 16;
	        bottomMessage = ""+amount;
	        return;
    	}
		redrawHud = true; //Score is in statusbar
    }

    /**
     * Shows a message at the top of the board for 15 frames.
     */
    private final void showTopMessage(String s){ //Temporary banner for HUD
    	topMessageTimer = 16;
    	topMessage = s;
    } 
    
    /**
     * Draws one cell into the back frame at visible position (cellX, cellY). gridX and gridY are
     * its board coordinates and are used only when the cell is null, to paint the area around the
     * board.
     */
    private final void drawTile( PackedPoint s, int cellX, int cellY, int gridX, int gridY ){
        if(s != null){
            // Types 19, 1, 2 and 3 draw blankTile, wallTile, edgeTile and gateTile respectively.
            if(s.getType()==19){ frameGraphics[frameIndex].drawImage( blankTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
            if(s.getType()==1){ frameGraphics[frameIndex].drawImage( wallTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
            if(s.getType()==2){ frameGraphics[frameIndex].drawImage( edgeTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
            if(s.getType()==3){ frameGraphics[frameIndex].drawImage( gateTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
            // The prize uses sprite 3 when state.special is set, and sprite 2 otherwise.
            if(s.getType()==18){ frameGraphics[frameIndex].drawImage( tileSprites[state.special?3:2], cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
            if(s.getType()>=4 && s.getType()<=17){
	    		int sprite = -1;
	    		// Maps worm types to tileset positions: 4 and 5 to sprites 0 and 1; corners 6 to 9
	    		// to 6, 7, 4 and 5; 10 to 13 to 12 to 15; and 14 to 17 to 8 to 11.
	    		switch(s.getType()){
		    		case 4: sprite = 0; break;
		    		case 5: sprite = 1; break;
		    		case 6: sprite = 6; break;
		    		case 7: sprite = 7; break;
		    		case 8: sprite = 4; break;
		    		case 9: sprite = 5; break;
		    		case 10: sprite = 12; break;
		    		case 11: sprite = 13; break;
		    		case 12: sprite = 14; break;
		    		case 13: sprite = 15; break;
		    		case 14: sprite = 8; break;
		    		case 15: sprite = 9; break;
		    		case 16: sprite = 10; break;
		    		case 17: sprite = 11; break;
		    		default: break;
	    		};
	            frameGraphics[frameIndex].drawImage( tileSprites[sprite], cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT );
	            return;
            }
        }else{
        //(cellX,cellY) = local coord within the visible frame
	        if( (gridX == -1 || gridX == board.columns) && (gridY >= 0 && gridY <= board.rows) ){ 
	        	// Columns -1 and columns, for rows 0 to rows, get the wall tile, and the row test
	        	// below adds rows -1 and rows including their corners. Cells farther out get the
	        	// edge tile; null cells inside the board draw nothing.
	        	frameGraphics[frameIndex].drawImage( wallTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); }; 
            if( (gridY == -1 || gridY == board.rows) && (gridX >= -1 && gridX <= board.columns+1) ){ 
            	frameGraphics[frameIndex].drawImage( wallTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
            if( (gridX < -1 || gridX > board.columns) || (gridY < -1 || gridY > board.rows) ){     
            	frameGraphics[frameIndex].drawImage( edgeTile, cellX * board.cellSize, cellY * board.cellSize, Graphics.TOP|Graphics.LEFT ); };
        } 
    }
    
    /**
     * Builds the sprites for one cell size: twenty images cut from the tileset file, plus the
     * blank, edge, gate and wall tiles. The file name uses the stored zoom, so the caller must
     * pass sizeTiles for that same zoom, as the menu does.
     */
    private final void buildSprites( int blockSize ){
    	// The old sprites are dropped and collected before the new set is allocated.
    	if( tileSprites != null ){  //Blank it 
    		tileSprites = null;
    		collectGarbage();
    	}

		tileSprites = new Image[]{
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    Image.createImage( blockSize, blockSize ),
			    
		};
		
		//Build blank tile
		Image blank = Image.createImage( blockSize, blockSize );
		Graphics g = blank.getGraphics();
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, blockSize, blockSize );
		// Image.createImage(Image) returns an immutable copy, and the mutable draft is left for
		// collection.
		blankTile = Image.createImage( blank ); //Immutable conversion
		
		//Build edge tile
		Image edge = Image.createImage( blockSize, blockSize );
		g = edge.getGraphics();
		g.setColor( 0x666600 );
		g.fillRect( 0, 0, blockSize, blockSize );
		g.setColor( 0x000000 );
		// Dark pixels are added only where the tile is large enough to hold them; a 3-pixel tile
		// gets only (1,1).
		if(blockSize >= 2){ g.drawLine(1, 1, 1, 1); }
		if(blockSize >= 4){ g.drawLine(3, 4, 3, 4); }
		if(blockSize >= 6){ g.drawLine(6, 3, 6, 3); g.drawLine(4, 6, 4, 6); }
		edgeTile = Image.createImage( edge ); //Immutable conversion

		//Build gate tile
		Image gate = Image.createImage( blockSize, blockSize );
		g = gate.getGraphics();
		g.setColor( 0x000055 );
		g.fillRect( 0, 0, blockSize, blockSize );
		g.setColor( 0x5555 );
		if(blockSize >= 2){ g.drawLine(1, 1, 1, 1); }
		if(blockSize >= 4){ g.drawLine(3, 4, 3, 4); }
		if(blockSize >= 6){ g.drawLine(6, 3, 6, 3); g.drawLine(4, 6, 4, 6); }
		gateTile = Image.createImage( gate ); //Immutable conversion		

		//Build wall tile
		buildWallTile( blockSize );

		//Fetch tileset's image file
		Image image = null;
		int spriteIndex = 0;		
		try {
			image = Image.createImage("/com/talvara/mobi/"+sizeTiles[store.getZoom()]+"x"+sizeTiles[store.getZoom()]+".png");
		} catch (IOException ioe) {
			throw new RuntimeException("Error loading dynamic sprites! Please contact author.");
		}
		//Get the different sprites
		for( int i=0; i<4; i++){
			for( int j=0; j<5; j++){
				// The sheet is a grid four sprites wide and five high: index i + 4j takes column
				// i, row j, so index 6 is column 2, row 1. The whole sheet is drawn shifted by
				// (-i*blockSize, -j*blockSize), and the small target image clips it to that one
				// cell.
				spriteIndex = i + (j*4);
				g = tileSprites[spriteIndex].getGraphics();
				g.drawImage(
					image,
					0-(i*blockSize),
					0-(j*blockSize),
					Graphics.LEFT | Graphics.TOP
				);
			}
		}
		
    }
    
	/**
	 * Cuts the 7-pixel status bar images from one strip: direction frames from the first eight
	 * cells, the lives icon from the ninth and the level icon from the tenth.
	 */
	private static void loadStaticSprites(){
		Image image = null;
		try {
			image = Image.createImage("/com/talvara/mobi/static7x7.png");
		} catch (IOException ioe) {
			throw new RuntimeException("Error loading static sprites! Please contact author.");
		}
		//Get the different sprites
		Graphics g;
		// Cell i starts at x = 7i, so the strip is drawn at -7i.
		for( int i=0; i<8; i++){
			g = staticFrames[i].getGraphics();
			g.drawImage(
				image,
				-i*7,
				0,
				Graphics.LEFT | Graphics.TOP
			);
		}
		
		//Also cut out the level/lives icons
		Image levelTemp = Image.createImage( 7, 7 );
		g = levelTemp.getGraphics();
		g.drawImage(
				image,
				-9*7,
				0,
				Graphics.LEFT | Graphics.TOP
		);
		// Both icons are converted to immutable images; the eight direction frames stay mutable.
		levelIcon = Image.createImage( levelTemp );
		Image livesTemp = Image.createImage( 7, 7 );
		g = livesTemp.getGraphics();
		g.drawImage(
				image,
				-8*7,
				0,
				Graphics.LEFT | Graphics.TOP
		);
		livesIcon = Image.createImage( livesTemp );
		
		
	}

	/**
	 * Builds the wall tile for the current level: a base fill, then nested L-shaped lines from the
	 * top-left corner inward, coloured by the level and by a fade across the lines. blockSize must
	 * be at least 3, which sizeTiles provides, because the fade divides by blockSize-2.
	 */
	private static void buildWallTile( int blockSize ){
		
		//Build wall tile background, coloured by level
		Image wall = Image.createImage( blockSize, blockSize );
		Graphics g = wall.getGraphics();
		g.setColor( 0x999933 );
		g.fillRect( 0, 0, blockSize, blockSize );
		int alpha = 0;
		for( int i=0; i<blockSize-1; i++ ){
			alpha = 255-(i * (255/(blockSize-2)));
			int inv = 255-alpha;
			int c;
			// Palettes repeat every 21 levels. Cases 18 to 20 and the default case (levels 21, 42
			// and so on) alternate colours by line parity instead of fading.
			switch(state.level%21){
				case 1: c = (alpha)*256*256; break;
				case 2: c = (alpha); break;
				case 3: c = (alpha)*256*256 + (alpha)*256; break;
				case 4: c = (alpha)*256 + (alpha); break;
				case 5: c = (alpha)*256*256 + (alpha); break;
				case 6: c = (alpha)*256*256 + (alpha)*256 + (alpha); break;
				case 7: c = (inv)*256*256 + (inv)*256 + (inv); break;
				case 8: c = (alpha)*256*256 + (alpha)*256 + (inv); break;
				case 9: c = (alpha)*256*256 + (inv); break;
				case 10: c = (inv)*256*256 + (alpha)*256 + (inv); break;
				case 11: c = (inv)*256*256 + (inv)*256 + (alpha); break;
				case 12: c = (255)*256*256 + (alpha)*256 + (inv); break;
				case 13: c = (inv)*256*256 + (255*256) + (255); break;
				case 14: c = (255)*256*256 + (inv)*256 + (255); break;
				case 15: c = (inv)*256*256; break;
				case 16: c = (inv)*256 + (inv); break;
				case 17: c = (255*256*256) + (255*256) + (alpha); break;
				case 18: c = (i%2)*255*256*256 + ((1+i)%2)*255; break;
				case 19: c = (i%2)*255*256*256 + (i%2)*255*256; break;
				case 20: c = (i%2)*255*256*256 + (255*256) + ((i%2)*255); break;
				default: c = (i%2)*255*256*256 + (i%2)*255*256 + ((1+i)%2)*255; break;
			}
			g.setColor( c );
			// Each pass draws a horizontal and a vertical line from (i, i) to blockSize-2, so the
			// last row and column keep the base fill.
			g.drawLine(i, i, blockSize-2, i);
			g.drawLine(i, i, i, blockSize-2);
		}
		// The finished tile is stored as an immutable copy in the shared wallTile, which drawTile
		// uses for type 1 cells and for the ring around the board.
		wallTile = Image.createImage( wall );
		
	}   
    
    /**
     * Schedules repaints: on the game screen the interval is 1000/speed ms, elsewhere it is
     * 1000/fps ms, and the loop sleeps between checks.
     */
    public final void run(){    
        while(running){
            long now = System.currentTimeMillis();
            int speed = ((screen==1)?store.getSpeed():fps);
            if(now-lastFrameTime >= (1000/speed)){
                lastFrameTime = System.currentTimeMillis();
                repaint();
            }
            // duration is now minus a later clock reading, so it is zero or negative and each pass
            // sleeps at least 20 ms.
            long duration = now-System.currentTimeMillis();
            if(duration < 20){
                try{
                    Thread.sleep(20-duration);
                }catch(InterruptedException ie){}
            }
        }
    }

    /**
     * Translates game actions into the digit keys the screens test for, so arrow keys and the
     * number pad act the same; any other key passes on as its raw key code.
     */
    public final void keyPressed( int keyCode ){    
        int key = keyCode;
        if(getGameAction(keyCode)==Canvas.UP){ key = '2'; }
        if(getGameAction(keyCode)==Canvas.DOWN){ key = '8'; }
        if(getGameAction(keyCode)==Canvas.LEFT){ key = '4'; }
        if(getGameAction(keyCode)==Canvas.RIGHT){ key = '6'; }
        if(getGameAction(keyCode)==Canvas.FIRE){ key = '5'; }
        handleKey(key);
    }

    private final void handleKey( int key ){    
        // Every key is recorded in lastKey, whatever the screen.
        lastKey = key;
        if(screen==1){ //Game screen
            // Fire pauses the game with an empty cheat buffer; direction keys are queued for
            // updateGame.
            if(key=='5'){setScreen(2); cheatBuffer="";} //Pause
	        if(key=='2' || key=='4' || key=='6' || key=='8'){    
	            // At most ten turns wait in the queue; further presses are dropped.
	            if(keyQueue.size()<10){ keyQueue.addElement( new Integer(key) ); }
	            return;
	        }
		} else if(screen == 2){ //Pause screen
			// Appends key-47 as decimal text: '0' adds "1", '5' adds "6" and '9' adds "10".
			cheatBuffer = cheatBuffer+(key-47);
			// Keeps the buffer from growing without limit; drawPauseScreen reacts only to 6 to 12
			// characters.
			if(cheatBuffer.length() > 50){ cheatBuffer = ""; }
        }
        
    }

    /**
     * Writes the running game to the store: counters and worm settings, then the body as direction
     * marks from the tail, then the prizes. Returns without writing unless the game, pause or
     * get-ready screen is showing.
     */
    public final void saveGame(){
    	
    	if(screen != 1 && screen != 2 && screen != 6){ return; } //Only save while a game is in progress

    	// Store basic game state
    	//------------------------
    	
    	store.setLevel(state.level);
    	store.setSavedScore(state.score);
    	store.setLives(state.lives);
    	store.setBonusTicks(state.bonusTicks);
    	
    	store.setGrowth(snake.growth);
    	store.setWormLength(snake.length);
    	store.setHeadDirection(snake.direction);

    	// drawLevelScreen rebuilds the body by walking the same pointers forward from the saved
    	// tail.
    	store.clearMarks();// Save the worm body from tail to head

    	PackedPoint head = snake.startPos;
    	PackedPoint s0 = null;
    	PackedPoint s = snake.endPos;
    	
    	store.setTailX(s.getX());
    	store.setTailY(s.getY());
        
        // Follows each cell's pointer from the tail until comparePosition with the head returns 0,
        // adding one mark per cell. The head itself gets no mark, and more than 200 steps throws.
        for( int j=200; j!=0; j-- ){
	
        	int h = s.getPointer();

            if( h==1 ){
	        		s0 = board.getCell( s.getX(), s.getY()-1 );
            }
        	if( h==3 ){
	        		s0 = board.getCell( s.getX(), s.getY()+1 );
            }
        	if( h==4 ){
	        		s0 = board.getCell( s.getX()-1, s.getY() );
            }
        	if( h==2 ){
	        		s0 = board.getCell( s.getX()+1, s.getY() );
            }

            store.addMark(h); 

            if( s0.comparePosition( head )==0 ){
            	savePrizes();
        		return;
            }
           
        	s = s0;
        }
        throw new RuntimeException("Snake overflow on persistance saving");
    }

    private final void savePrizes(){
    	// Store the recorded board positions
        store.clearPrizes();  	
        
        int[] x = board.getPrizeArray();
        for( int i=0; i<x.length; i+=2 ){
        	store.addPrize( x[i], x[i+1] );
        }

    }

}
