/*
 * Runs a full-screen game canvas: a frame loop scheduled through Display.callSerially calls the
 * subclass's updateFrame and paintFrame, and a small state field switches between running,
 * suspended and resuming. Key and pointer events are turned into action bit masks. They are queued
 * and merged into per-frame key state at the start of each run call. A static sound manager is
 * paused and resumed together with the game. Localized text comes from fixed tables and from a
 * per-language resource that loadBabble reads, so loadBabble must run before readWord is asked for
 * ids of 17 or more.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply drawing (paintFrame), per-frame logic (updateFrame with elapsed milliseconds)
 * and the pointer hooks. They read actions through consumePressed, isHeld, consumeTapIn and
 * isPointerInside.
 */
public abstract class GameScreen2 extends Canvas implements Runnable{
	public MIDlet midlet;
	public static int screenWidth = 240;
	public static int screenHeight = 400;
	/**
	 * State -1 before the first frame, 0 while running, 1 while suspended (paint shows the
	 * suspended message and the loop stops rescheduling itself), and 2 for one frame while
	 * resuming. Only a state of 0 or less runs updateFrame.
	 */
	int state;
	/**
	 * Time of the last resume. About one second later the run loop resumes sound and sets this
	 * back to zero.
	 */
	private long holdStartMillis;
	private long touchStartMillis;
	 private int frameMillis = 50;
	 private long lastFrameMillis = 0L;
	 public static boolean quitRequested = false;
	 public static SoundManager soundManager = new SoundManager();
	 private static SoundBank soundBank = new SoundBank();
	 private boolean firstPaint = true;
	 private boolean needsHideRedraw = true;
	 private boolean isLandscape = false;
	 boolean landscapeWarningDismissed = false;
	 /**
	  * currentKeys is the action mask held as of this frame. newKeys holds the bits that went down
	  * this frame, derived in run.
	  */
	 public int currentKeys = 0;
	 public int newKeys = 0;
	 /**
	  * Events only add bits to these two queues; run folds them into currentKeys once per frame
	  * and then clears them.
	  */
	 private int queuedPressed = 0;
	 private int queuedReleased = 0;
	 private int previousKeys = 0;
	 /**
	  * pressedActions stays set until consumePressed takes it. heldActions is cleared on release.
	  */
	 public int pressedActions = 0;
	 public int heldActions = 0;
	 int primaryWordId = 0;
	 int secondaryWordId = 0;
	 private int savedPrimaryWordId;
	 private int savedSecondaryWordId;
	 private int pausedPrimaryWordId;
	 private int pausedSecondaryWordId;
	 String primaryLabel;
	 String secondaryLabel;
	 int primaryScroll;
	 int secondaryScroll;
	 public static int pointerActions = 0;
	 int pointerX;
	 int pointerY;
	 private int pointerDownX;
	 private int pointerDownY;
	 private int dragDeltaX;
	 private int dragDeltaY;
	 int totalDragX;
	 int totalDragY;
	 /**
	  * Added to every pointer y; set to 56 only when the platform string contains JAVASDK.
	  */
	 private int pointerYOffset = 0;
	 boolean soundActive = false;
	 private boolean soundPaused = false;
	 private boolean soundNeedsRestart = false;
	 boolean soundPendingStop = false;
	 private boolean soundLooping = false;
	 private int pendingSoundId;
	 private int pendingSoundDelay = -1;
	 public static String appName = null;
	 public static String versionText = null;
	 private static String spareText = null;
	 
	 private static int keyLeftSoft  = -6;
	 private static int keyRightSoft = -7;
	 private static int keyBack      = -8;
	 private static int keyCancel    = -8;
	 private static int keyUp = -1;
	 private static int keyDown = -2;
	 private static int keyLeft = -3;
	 private static int keyRight = -4;
	 private static int keyFire = -5;
	 public static boolean keyPadMode = false;
	 /**
	  * A negative watchdogMillis turns the watchdog off. Otherwise the game suspends when no
	  * portrait paint has refreshed watchdogStart for that many milliseconds.
	  */
	 private static int watchdogMillis = -1;
	 private static long watchdogStart = -1L;
	 public static int midiDelay = 0;
	 public static boolean slowKeypress = false;
	 private static boolean useGameActions = false;
	 public static boolean showMenuOption = false;
	 public static boolean showExitOption = false;
	 
	 public static boolean isDemo = false;
	 public static boolean hasBuyUrl = false;
	 private static String languageCode;
	 private static String buyUrl;
	 public static String buyLabel;
	 public static boolean syncWarningEnabled = false;
	 private static boolean landscapeWarningEnabled = false;
	 public static boolean soundEnabled = true;
	 public static boolean vibrationEnabled = true;
	 private static boolean volumeEnabled = true;
	 private int keyOne = 0;
	 private int keyTwo = 0;
	 private int keyThree = 0;
	 private int keyFour = 0;
	 private int keyFive = 0;
	 private int keySix = 0;
	 private int keySeven = 0;
	 private int keyEight = 0;
	 private int keyNine = 0;
	 private int keyZero = 0;
	 private int keyPound = 0;
	 private int keyStar = 0;
	 public boolean[] languageAvailable;
	 private boolean serialFlag = false;
	 
	 /**
	  * The whole language resource, which must fit in memory. babbleStream reads over it from the
	  * start for each lookup.
	  */
	 private static byte[] babbleData;
	 /**
	  * Index into languageCodes; loadBabble sets it and strips the partial-match flag.
	  */
	 static byte languageIndex = 0;
	 private static DataInputStream babbleStream;
	 public static final String[] languageCodes = new String[]{
		   "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"
	 };
	 /**
	  * Words 0 to 8 come straight from this array, so readWord(7) gives "v" and readWord(8) gives
	  * " (Demo)".
	  */
	 private static String[] fixedStrings = { 
		 "(c) 2008", 
		 "Bluefield Studio", 
		 "www.bluefield.example", 
		 "/GuitarHero", 
		 "(c) 2007 Redcrest Publishing, Inc.  Redcrest and Guitar Hero are registered trademarks of Redcrest Publishing, Inc.  All rights reserved.\nCovered by one or more of the following patents: U.S. Patent Nos. 5,739,457, 6,018,121, 6,369,313 and 6,835,887.\nAll Maplewood marks, logos, trade dress, guitar models, controller shapes and related rights provided pursuant to exclusive license from Maplewood Instruments Corp.  All rights reserved.\nTM & (c) 2007-2008 Bluefield Studio, Inc. All rights reserved.\n\nDeveloped by Bluefield Studio, Inc.", 
		 "\nDesign:\nAlex Marsh\nBen Corry\n\nAssistant Design:\nCarl Dunning\nDan Ellery\n\nLead Programmer:\nEvan Foster\n\nProgrammers:\nFrank Gale\nGary Holt\nHenry Irwin\nIan Jarvis\n\nLead Artist:\nJack Keller\n\nArtist:\nKarl Lowe\n \nMusic:\nLiam Moss\n \nMusic Supervisor:\nMia Nolan\n \nProducers:\nNick Oakes\nOwen Pryce\n\nProduct Manager:\nPat Quinn\n\nQA Manager:\nQuentin Reeve\n\nQA Lead:\nRay Stone\nSam Tully\n\nQA:\nTom Upton\nUma Vance\nVic Wade\nWill Yates", 
		 "\nwww.bluefield.example\n\nhelp@bluefield.example", 
		 "v", " (Demo)" };
	 
	 /**
	  * Words 9 to 16 map to rows 0 to 7 here, with languageIndex picking the column. For example,
	  * word 11 with languageIndex 1 gives "Partie arrêtée".
	  */
	 private static String[][] wordTable = {
		{ "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" }, // 0
	    { "LOADING", "CHARGEMENT", "LÄDT", "CARICAMENTO", "CARGANDO" }, // 1
	    { "Game Suspended", "Partie arrêtée", "Spiel unterbr.", "Partita sospesa", "Juego suspendido" }, // 2
	    { "Press Any Key", "Appuyer sur une touche", "Taste drücken", "Premi un tasto", "Pulsa una tecla" }, // 3
	    { "To Continue", "pour continuer", "Fortsetzen", "per continuare", "para continuar" }, // 4
	    { "Tap Screen", "Toucher l'écran", "Berühr Bildschirm", "Tocca lo schermo", "Toca la pantalla" }, // 5
	    { "SELECT", "SÉLECT.", "WÄHLEN", "SELEZ.", "ELEGIR" }, // 6
	    { "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR" } // 7
	  };
	 
	 public GameScreen2(MIDlet midlet)
	 {
	   // Full-screen mode is set before the size properties are read; HO-WIDTH and HO-HEIGHT
	   // override the 240 by 400 defaults when they parse as integers.
	   setFullScreenMode(true);
	   screenWidth = getIntProperty("HO-WIDTH", screenWidth);
	   screenHeight = getIntProperty("HO-HEIGHT", screenHeight);
	   landscapeWarningEnabled = getProperty("HO-LANDSCAPE-WARNING").equals("true");
	   soundManager.setSoundBank(soundBank);
	   this.midlet= midlet;
	   // -1 lets the first frames run updateFrame, while hideNotify, which only acts at state 0,
	   // cannot yet suspend.
	   this.state = -1;
	   quitRequested = false;
	   
	   String platform = System.getProperty("microedition.platform");
	   // Pointer coordinates are shifted down 56 pixels on this emulator platform; pointerPressed
	   // and pointerDragged add the offset.
	   if ((platform != null) && (platform.toUpperCase().indexOf("JAVASDK") >= 0)) {
	     pointerYOffset = 56;
	   }
	   // Seeds the frame clock so the first run call measures time from construction rather than
	   // from zero.
	   lastFrameMillis = System.currentTimeMillis();
	   resetKeys();
	 }
	 public void paint(Graphics g){
		 // A display wider than tall shows a rotate-to-portrait message and never reaches
		 // paintFrame.
		 if(getWidth() > getHeight()){
			 int width = getWidth();
			 int height = getHeight();
			 g.setColor(0);
			 g.setClip(0, 0, width, height);
			 g.fillRect(0, 0, width, height);

			 Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			 g.setColor(0xFFFFFF);
			 g.setFont(font);

			 int i = font.getHeight();
			 String langList = midlet.getAppProperty("HO-LangList");
			 // Starting y for a block of up to five lines centered on the screen. With a font
			 // height of 12 and a height of 400 it gives 200 - 24 - 6 = 170, so lines sit at 170
			 // through 218 and end at 230.
			 int j = (height >> 1) - (i << 1) - (i >> 1);
			 if (!landscapeWarningDismissed)
			 {
				 // With a language list, only listed languages get a line, stacked from j; without
				 // one, all five lines are drawn at fixed offsets.
				 if (langList != null)
				 {
					 if (langList.indexOf("en-") >= 0)
					 {
						 g.drawString("Please return to Portrait mode", width >> 1, j, Graphics.HCENTER | Graphics.TOP);
						 j += i;
					 }
					 if (langList.indexOf("fr-") >= 0)
					 {
						 g.drawString("Rorientez lcran sil vous plat", width >> 1, j, Graphics.HCENTER | Graphics.TOP);
						 j += i;
					 }
					 if (langList.indexOf("it-IT") >= 0)
					 {
						 g.drawString("Riposiziona Schermo", width >> 1, j, Graphics.HCENTER | Graphics.TOP);
						 j += i;
					 }
					 if (langList.indexOf("de-") >= 0)
					 {
						 g.drawString("Bitte richte Display neu aus", width >> 1, j, Graphics.HCENTER | Graphics.TOP);
						 j += i;
					 }
					 if (langList.indexOf("es-") >= 0) {
						 g.drawString("Reorienta la pantalla del mvil", width >> 1, j, Graphics.HCENTER | Graphics.TOP);
					 }
				 }
				 else
				 {
					 g.drawString("Please return to Portrait mode", width >> 1, (height >> 1) - (i << 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
					 g.drawString("Rorientez lcran sil vous plat", width >> 1, (height >> 1) - i - (i >> 1), Graphics.HCENTER | Graphics.TOP);
					 g.drawString("Riposiziona Schermo", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
					 g.drawString("Bitte richte Display neu aus", width >> 1, (height >> 1) + i - (i >> 1), Graphics.HCENTER | Graphics.TOP);
					 g.drawString("Reorienta la pantalla del mvil", width >> 1, (height >> 1) + (i << 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
				 }
			 }
			 else if (languageCode.compareTo("en-GB") == 0)
			 {
				 g.drawString("Please return to Portrait mode", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }
			 else if (languageCode.compareTo("fr-FR") == 0)
			 {
				 g.drawString("Rorientez lcran sil vous plat", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }
			 else if (languageCode.compareTo("de-DE") == 0)
			 {
				 g.drawString("Bitte richte Display neu aus", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }
			 else if (languageCode.compareTo("it-IT") == 0)
			 {
				 g.drawString("Riposiziona Schermo", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }
			 else if (languageCode.compareTo("es-ES") == 0)
			 {
				 g.drawString("Reorienta la pantalla del mvil", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }
			 else
			 {
				 g.drawString("Please return to Portrait mode", width >> 1, (height >> 1) - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }

			 // Suspends the game once per landscape period; needsHideRedraw is set again by the
			 // next portrait paint.
			 if (needsHideRedraw)
			 {
				 hideNotify();
				 needsHideRedraw = false;
			 }
			 return;
		 }
		 needsHideRedraw = true;

		 // Each portrait paint feeds the watchdog that run checks.
		 watchdogStart = System.currentTimeMillis();
		 if (firstPaint)
		 {
			 firstPaint = false;
		 }
		 if (state > 0)
		 {
			 if (state == 1)
			 {
				 g.setColor(0);
				 g.setClip(0, 0, screenWidth, screenHeight);
				 g.fillRect(0, 0, screenWidth, screenHeight);

				 Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				 g.setColor(0xFFFFFF);
				 g.setFont(font);

				 int i = font.getHeight();

				 // Word 11 maps to wordTable row 2, the game-suspended text.
				 g.drawString(readWord(11), screenWidth >> 1, (screenHeight >> 1) - i - (i >> 1), Graphics.HCENTER | Graphics.TOP);
			 }
		 }
		 else
		 {
			paintFrame(g);
		 }
	 }
	 
	 public abstract void paintFrame(Graphics g);
	 
	 protected void sizeChanged(int width, int height)
	 {
		 // Only records orientation; run and the input handlers read isLandscape when the
		 // landscape warning is on.
		 if (width > height) {
		   isLandscape = true;
		 } else {
		   isLandscape = false;
		 }
	 }
	 public void run(){
		 long currentMillis = System.currentTimeMillis();
		 // Elapsed time since the previous frame start, which is passed to updateFrame.
		 this.frameMillis = (int)(currentMillis - lastFrameMillis);
		 lastFrameMillis = currentMillis;
		 
		 this.previousKeys = this.currentKeys;

	     // Presses are applied before releases. A key pressed and released within one frame ends
	     // up cleared in currentKeys, but newKeys sees it only if it was already down. For
	     // example, previousKeys 0b0100, queuedPressed 0b0010 and queuedReleased 0b0100 give
	     // currentKeys 0b0010 and newKeys 0b0010.
	     this.currentKeys |= this.queuedPressed;
	     this.currentKeys &= ~this.queuedReleased;
	     // newKeys holds only the bits that went down this frame.
	     this.newKeys = (this.currentKeys & ~this.previousKeys);
	     this.queuedPressed = 0;
	     this.queuedReleased = 0;

		 
	     if ((landscapeWarningEnabled) && (isLandscape)) {
	       hideNotify();
	     }

	     // Fires only once per stall: watchdogStart becomes -1 until the next portrait paint. Any
	     // later calls to hideNotify do nothing outside state 0.
	     if ((watchdogMillis >= 0) && 
	       (System.currentTimeMillis() - watchdogStart >= watchdogMillis))
	     {
	       watchdogStart = -1L;
	       hideNotify();
	     }    

	     
	     if(this.state > 0){
	    	 // Finishing a resume: the frame where state goes from 2 to 0 skips updateFrame but
	    	 // still repaints and reschedules. The label ids saved by hideNotify are put back.
	    	 if(this.state == 2){ // If unpausing
	    		 this.state = 0;
	    		 this.holdStartMillis = System.currentTimeMillis();
	    		 this.touchStartMillis = 0L;
	    		 setLabels(pausedPrimaryWordId, pausedSecondaryWordId);
	    	 }
	    	 
	     }else{
	    	 // Sound is resumed only after the game has run for more than a second since resuming,
	    	 // and not while GameScreen3.screenState is 156.
	    	 if ((this.holdStartMillis != 0L) && (GameScreen3.screenState != 156) && (System.currentTimeMillis() - this.holdStartMillis > 1000L)){
	    		 resumeSound();
	    		 this.holdStartMillis = 0L;
	    	 }
	    	 
	    	 updateFrame(this.frameMillis);
	    	 
	    	 if(!isShown()){
	    		// We aren't visible
	    		hideNotify();
	    	 }
	     }

	     if (!quitRequested) {
	       repaint();
	       serviceRepaints();
	       try {
	         // Sleeps whatever is left of a 50 ms frame measured from this frame's start. If 1 ms
	         // or less is left, it only yields.
	         long sleepTime = 50L - (System.currentTimeMillis() - lastFrameMillis);
	         if (sleepTime > 1L) {
	           Thread.sleep(sleepTime);
	         }else{
	           Thread.yield();
	         }
	       }catch(Exception e){}
	      }

	      // On quit, sound is stopped and the MIDlet destroyed; no further frame is scheduled.
	      if (quitRequested){
	    	  if (soundEnabled) {
	    		  soundManager.stopAll();
	    	  }
	    	  midlet.notifyDestroyed();
	      }else{
	        // The loop continues only while running. A suspended game reschedules through
	        // resumeGame instead.
	        if (this.state <= 0){
	    	  Display.getDisplay(this.midlet).callSerially(this);
	        }
	      }
	 }
	 public abstract void updateFrame(int delta);
	 
	 protected void hideNotify(){
		 // Saves the label ids that were shown so run can restore them after resuming. Repeat
		 // calls while already suspended change nothing.
		 if ((this.state == 0) && (!quitRequested)){
	       pauseSound();
	       this.state = 1;
	       this.pausedPrimaryWordId = this.primaryWordId;
	       this.pausedSecondaryWordId = this.secondaryWordId;
		 }
	 }
	 private void resumeGame()
	 {
	   // Resuming needs the canvas to be visible; either way, all key state is cleared so the key
	   // that woke the game does not also act in it.
	   if ((this.state == 1) && (isShown()))
	   {
	     this.state = 2;
	     Display.getDisplay(this.midlet).callSerially(this);
	   }
	   resetKeys();
	 }

	 final void clearActions(){
	   this.pressedActions = 0;
	   this.heldActions = 0;
	 }

	 /**
	  * Returns true at most once per press: the bits are cleared whether or not they were set.
	  * With several bits in action, true means any of them.
	  */
	 final boolean consumePressed(int action){
	   boolean pressed = (this.pressedActions & action) != 0;

	   this.pressedActions &= ~action;
	   return pressed;
	 }

	 final boolean isHeld(int action)
	 {
	   if ((this.heldActions & action) != 0) {
	     return true;
	   }
	   return false;
	 }

	 final void resetKeys()
	 {
	   this.queuedReleased = 0;
	   this.queuedPressed = 0;
	   this.previousKeys = 0;
	   this.newKeys = 0;
	   this.currentKeys = 0;
	   this.heldActions = 0;
	   this.pressedActions = 0;
	 }
	 /**
	  * Maps a key code to one action bit, or 0 when the key is unmapped. Directions, fire, soft
	  * keys, back and cancel use bits 4096 through 2097152, and digits use 1 through 512.
	  */
	 private int mapKeyToAction(int cp){
		 int action = 0;

	     // In keypad mode, Z or z gives 1024 and X or x gives 2048, matching star and pound, while
	     // digit keys are ignored.
	     if (keyPadMode)
	     {
	       if ((cp != 90) && (cp != 122)){
	         if ((cp == 88) || (cp == 120)){
	           action = 2048;
	         }else{
	           action = 0;
	         }
	       }else{
	         action = 1024;
	       }
	       if (action != 0){
	         return action;
	       }
	       // Digits are ignored in key pad mode
	       if ((cp >= KEY_NUM0) && (cp <= KEY_NUM9)){
	         return 0;
	       }
	     }

	     if (cp == this.keyPound){
	       action = 2048;
	     }else if (cp == this.keyStar){
	       action = 1024;
	     }else if (cp == this.keyOne){
	       action = 2;
	     }else if (cp == this.keyTwo){
	       action = 4;
	     }else if (cp == this.keyThree){
	       action = 8;
	     }else if (cp == this.keyFour){
	       action = 16;
	     }else if (cp == this.keyFive){
	       action = 32;
	     }else if (cp == this.keySix){
	       action = 64;
	     }else if (cp == this.keySeven){
	       action = 128;
	     }else if (cp == this.keyEight){
	       action = 256;
	     }else if (cp == this.keyNine){
	       action = 512;
	     }else if (cp == this.keyZero){
	       // Zero returns at once so that later checks such as the game-action switch cannot
	       // override it.
	       return 1;
	     }

	     if (action != 0){
	       return action;
	     }

	     if (cp == keyLeftSoft){
	       action = 131072;
	     }else if (cp == keyRightSoft){
	       // keyBack and keyCancel both default to -8, so that code yields cancel (2097152) unless
	       // the properties set them apart.
	       action = 262144;
	     }else if (cp == keyCancel){
	       action = 2097152;
	     }else if (cp == keyBack){
	       action = 1048576;
	     }else if (cp == 2){
	       action = 4;
	     }else if (cp == 6){
	       action = 64;
	     }else if (cp == 8){
	       action = 256;
	     }else if (cp == 4){
	       action = 16;
	     }else if (cp == 5){
	       action = 32;
	     }

	     // With game actions on, a recognized game action replaces any soft-key value found above.
	     // Any other result keeps it, and the fire key adds 4096.
	     if (useGameActions)  {
	    	 switch(getGameAction(cp)) {
	    	 case UP: 
	              action = 8192;
	
	              break;
	    	 case DOWN: 
	              action = 32768;
	
	              break;
	    	 case FIRE: 
	              action = 4096;
	
	              break;
	    	 case LEFT: 
	              action = 65536;
	
	              break;
	    	 case RIGHT: 
	              action = 16384;
	
	              break;
	    	 case GAME_A: 
	              action = 131072;
	              break;
	    	 case GAME_B: 
	              action = 262144;
	              break;
	    	 case GAME_C: 
	              action = 524288;
	        
	    	 }

	       if (cp == this.keyFire)
	         action |= 4096;
	     }
	     else 
	     {
	       if (cp == this.keyUp)
	         action = 8192;
	       else if (cp == this.keyRight)
	         action = 16384;
	       else if (cp == this.keyDown)
	         action = 32768;
	       else if (cp == this.keyLeft)
	         action = 65536;
	       else if (cp == this.keyFire) {
	         action = 4096;
	       }
	     }
	     return action;
	 }
	 protected void keyPressed(int cp){
	   // While running, keys are ignored outright when the landscape warning applies or
	   // GameScreen3.screenState is 155 or 4 and below. In any other state a key resumes the game
	   // instead.
	   if (((this.state <= 0) && (
	     ((landscapeWarningEnabled) && (isLandscape)) || 
	     (GameScreen3.screenState == 155) || 
	     (GameScreen3.screenState <= 4)))) {
	     return;
	   }

	   if (this.state <= 0 && isShown())
	   {
	     int action = mapKeyToAction(cp);

	     // A press whose action is not already tracked clears all key state first, so only one
	     // action is active at a time. For example, holding up (8192) and then pressing fire
	     // (4096) drops up. An unmapped key (action 0) always clears everything.
	     if ((action & (this.queuedPressed | this.pressedActions | this.heldActions)) == 0) {
	       resetKeys();
	     }

	     queueAction(action);
	   }
	   else {
	     resumeGame();
	   }
	 }

	 private void queueAction(int action){
	   this.queuedPressed |= action;
	   this.pressedActions |= action;
	   this.heldActions |= action;
	 }

	 protected void keyReleased(int cp)
	 {
	   // Releases are handled in every state. A release whose action is not tracked also clears
	   // all key state before the release is queued.
	   int action = mapKeyToAction(cp);

	   if ((action & (this.queuedPressed | this.pressedActions | this.heldActions)) == 0) {
	     resetKeys();
	   }
	   this.queuedReleased |= action;
	   // pressedActions is left alone, so a press released before the game consumed it still
	   // counts once.
	   this.heldActions &= ~action;
	 }

	 public final void setLabels(int primaryLabelId, int secondaryLabelId){
		 if (this.primaryWordId != primaryLabelId)
	     {
		   // Label id 1 is shown as blank (id 0). Any other id n above 0 reads word n + 14, so 2
		   // gives wordTable row 7.
		   if(primaryLabelId == 1) {
			 setPrimaryWordId(0);
		   }else{
	         setPrimaryWordId(primaryLabelId);
		   }
	     }

	     if (this.secondaryWordId != secondaryLabelId)
	     {
	       this.secondaryWordId = secondaryLabelId;
	       if (this.secondaryWordId > 0)
	         this.secondaryLabel = readWord(this.secondaryWordId + 15 - 1);
	       else {
	         this.secondaryLabel = " ";
	       }
	       // Scroll positions restart whenever the text changes; an unchanged id leaves text and
	       // scroll as they are.
	       this.secondaryScroll = 0;
	     }
	   }

	   public final void setPrimaryWordId(int w_id)
	   {
	     this.primaryWordId = w_id;
	     if (this.primaryWordId > 0)
	       this.primaryLabel = readWord(this.primaryWordId + 15 - 1);
	     else {
	       this.primaryLabel = " ";
	     }
	     this.primaryScroll = 0;
	   }

	   public final void saveLabelIds()
	   {
	     this.savedPrimaryWordId = this.primaryWordId;
	     this.savedSecondaryWordId = this.secondaryWordId;
	   }

	   /**
	    * Pairs with saveLabelIds; setLabels only touches a label whose id actually differs.
	    */
	   public final void restoreLabelIds() {
	     setLabels(this.savedPrimaryWordId, this.savedSecondaryWordId);
	   }

	   protected abstract void onPress();

	   protected abstract void onDrag();

	   protected abstract void onRelease();

	   protected void pointerPressed(int x, int y)
	   {
	     if (((this.state <= 0) && (
	       ((landscapeWarningEnabled) && (isLandscape)) || 
	       (GameScreen3.screenState == 155) || 
	       (GameScreen3.screenState <= 4)))) {
	       return;
	     }

	     // The subclass's onPress runs before queuing, so it can set the static pointerActions for
	     // this touch. A nonzero mask that is not already tracked clears the other actions, as a
	     // key press does.
	     if ((this.state <= 0) && (isShown())){
	       this.pointerDownX = x;
	       this.pointerX = x;
	       this.pointerDownY = ( y + this.pointerYOffset);
	       this.pointerY = this.pointerDownY;
	       this.dragDeltaX = 0;
	       this.dragDeltaY = 0;
	       this.totalDragX = 0;
	       this.totalDragY = 0;
	       onPress();
	       if ((pointerActions != 0) && ((pointerActions & (this.queuedPressed | this.pressedActions | this.heldActions)) == 0)) {
	         resetKeys();
	       }
	       queueAction(pointerActions);
	     } else {
	       resumeGame();
	     }
	   }

	   protected void pointerDragged(int x, int y) {
		   // Deltas are measured from the previous pointer position. The press position is
		   // cleared, so consumeTapIn stops matching once a drag starts.
		   y += this.pointerYOffset;
		   if ((this.pointerX != -1) && (this.pointerY != -1))
		   {
		     this.dragDeltaX = (x - this.pointerX);
		     this.dragDeltaY = (y - this.pointerY);
		   }
		   this.pointerX = x;
		   this.pointerY = y;
		   this.pointerDownX = -1;
		   this.pointerDownY = -1;
		   this.totalDragX += this.dragDeltaX;
		   this.totalDragY += this.dragDeltaY;

		   onDrag();
	   }

	   protected void pointerReleased(int x, int y){
	     // Releases whatever actions the touch raised and resets all pointer fields to -1 or 0
	     // before onRelease runs.
	     this.queuedReleased |= pointerActions;
	     this.heldActions &= ~pointerActions;
	     pointerActions = 0;
	     this.pointerX = -1;
	     this.pointerY = -1;
	     this.pointerDownX = -1;
	     this.pointerDownY = -1;
	     this.dragDeltaX = 0;
	     this.dragDeltaY = 0;
	     this.totalDragX = 0;
	     this.totalDragY = 0;

	     onRelease();
	   }

	   final boolean consumeTapIn(int x1, int y1, int x2, int y2){
	     // Tests the press point against the half-open box [x1,x2) by [y1,y2), then clears it, so
	     // a tap matches one box only once.
	     if (this.pointerDownX < x1) return false;
	     if (this.pointerDownX >= x2) return false;
	     if (this.pointerDownY < y1) return false;
	     if (this.pointerDownY >= y2) return false;

	     this.pointerDownY = -1;
	     this.pointerDownX = -1;
	     return true;
	   }

	   final boolean isPointerInside(int x1, int y1, int x2, int y2)
	   {
	     // Tests the current pointer position against the same half-open box without consuming it.
	     // After a release the position is -1, so the test fails unless the box includes -1.
	     if (this.pointerX < x1) return false;
	     if (this.pointerX >= x2) return false;
	     if (this.pointerY < y1) return false;
	     if (this.pointerY >= y2) return false;

	     return true;
	   }



	   final void setSoundLoop(int delay) {
	     this.soundLooping = (delay > 0);
	   }

	   final void playSound(int sound_id) {
	     // A request is dropped while another sound is active. Callers that want to replace it
	     // clear soundActive first, as resumeSound does.
	     if (soundEnabled) if (this.soundActive) { return;
	       }else {
	    	   this.pendingSoundId = sound_id;
	           this.soundActive = true;
	           this.soundPaused = false;
	           this.soundNeedsRestart = false;
	           this.soundPendingStop = false;
	           this.soundLooping = false;
	           soundManager.play(sound_id, true);
	           this.pendingSoundDelay = -1;
	           }
	   }

	   /**
	    * With keep_active, the sound stays marked active and is flagged for restart, so the next
	    * resumeSound plays it again from the start.
	    */
	   final void stopSound(boolean keep_active){
	     if (soundEnabled) if (this.soundActive)
	       {
	    	 soundManager.stop();
	         if (!keep_active) {
	           this.soundActive = false;
	         }
	         this.soundPendingStop = true;
	         this.soundNeedsRestart = true;
	       }
	   }

	   final void pauseSound(){
	     if (soundEnabled) {
	       if ((this.soundActive) && (!this.soundPaused))
	       {
	    	 soundManager.pause();
	         this.soundPendingStop = true;
	         this.soundPaused = true;
	       }
	     }
	   }

	   final void resumeSound(){
		   if (soundEnabled){
			 if (this.soundActive){ 
			   // A stopped sound, or a paused one set to loop, is replayed from the start by
			   // clearing soundActive so playSound accepts it. Any other paused sound just
			   // continues.
			   if (this.soundNeedsRestart){
			     this.soundActive = false;
			     playSound(this.pendingSoundId);

			     return;
			   }

			   if (this.soundPaused) { 
			     if (this.soundLooping)
			     {
			       this.soundActive = false;
			       playSound(this.pendingSoundId);

			       return;
			     }

			     this.soundPaused = false;
			     soundManager.resume();
			   }
			 }
		   }
	   }

	   final void updateSound(int delta) {
	     // The manager is updated only when sound, volume and the active flag are all on and
	     // pendingSoundDelay is positive.
	     if ((soundEnabled) && (this.soundActive) && (volumeEnabled) && (this.pendingSoundDelay > 0)) {
	       soundManager.update();
	     }
	   }

	   private int getIntProperty(String name, int baseValue){
	   	   int valueInt = baseValue;
		   String value;
		   // Null, empty or unparseable values keep baseValue, and the text is trimmed first, so "
		   // -21 " gives -21.
		   if (((value = getProperty(name)) != null) && (!value.equals(""))){
		     try {
		       valueInt = Integer.parseInt(value.trim());
		     }
		     catch (NumberFormatException e){
		     }
		   }
		   return valueInt;
	   }
	   public final void loadProperties()
	   {
	     appName = getProperty("MIDlet-Name");

	     getProperty("MIDlet-Vendor");

	     // The screen size from the constructor is passed to Sprite before it initializes.
	     Sprite.setScreenSize(screenWidth, screenHeight);
	     Sprite.initialize();

	     keyLeftSoft = getIntProperty("HO-LSK", keyLeftSoft);
	     keyRightSoft = getIntProperty("HO-RSK", keyRightSoft);
	     keyBack = getIntProperty("HO-BACK", keyBack);
	     keyCancel = getIntProperty("HO-CANCEL", keyCancel);
	     keyUp = getIntProperty("HO-UP", keyUp);
	     keyDown = getIntProperty("HO-DOWN", keyDown);
	     keyLeft = getIntProperty("HO-LEFT", keyLeft);
	     keyRight = getIntProperty("HO-RIGHT", keyRight);
	     keyFire = getIntProperty("HO-FIRE", keyFire);
	     this.keyOne = getIntProperty("HO-ONE", KEY_NUM1);
	     this.keyTwo = getIntProperty("HO-TWO", KEY_NUM2);
	     this.keyThree = getIntProperty("HO-THREE", KEY_NUM3);
	     this.keyFour = getIntProperty("HO-FOUR", KEY_NUM4);
	     this.keyFive = getIntProperty("HO-FIVE", KEY_NUM5);
	     this.keySix = getIntProperty("HO-SIX", KEY_NUM6);
	     this.keySeven = getIntProperty("HO-SEVEN", KEY_NUM7);
	     this.keyEight = getIntProperty("HO-EIGHT", KEY_NUM8);
	     this.keyNine = getIntProperty("HO-NINE", KEY_NUM9);
	     this.keyZero = getIntProperty("HO-ZERO", KEY_NUM0);
	     this.keyPound = getIntProperty("HO-POUND", KEY_POUND);
	     this.keyStar = getIntProperty("HO-STAR", KEY_STAR);
	     slowKeypress = getProperty("HO-SLOW-KEYPRESS").equals("true");
	     useGameActions = getProperty("HO-GAME-ACTION").equals("true");
	     watchdogMillis = getIntProperty("HO-WATCHDOG", watchdogMillis);
	     // Sync warning defaults to on; only an exact "true" or "false" changes it.
	     syncWarningEnabled = true;
	     midiDelay = getIntProperty("HO-MIDI-DELAY", midiDelay);

	     String syncWarning = getProperty("HO-SYNC-WARNING");
	     if (syncWarning.equals("true")) syncWarningEnabled = true;
	     else if (syncWarning.equals("false")) { syncWarningEnabled = false; }

	     // Sound, vibration and volume stay on unless the property is exactly "false".
	     soundEnabled = !getProperty("HO-SOUND").equals("false");
	     vibrationEnabled = !getProperty("HO-VIBRATION").equals("false");
	     volumeEnabled = !getProperty("HO-VOLUME").equals("false");
	     
	     getProperty("HO-SERIAL").equals("true");
	   }

	 public final void loadDemoSettings(){
		 // Needs loadBabble to have run, since it reads words 7 and 8 and the current
		 // languageIndex.
		 versionText = new StringBuffer().append(readWord(7)).append(":").append(" ").append(getProperty("MIDlet-Version")).toString();
		 if(isDemo){
			 versionText = new StringBuffer().append(versionText).append(readWord(8)).toString();
		 }
		 
		 languageCode = languageCodes[languageIndex];

		 GameScreen2.isDemo = true;
		 // A matching HO-Demo value marks the full version
		 String url = getProperty("HO-Demo");
		 // Only the trimmed value's hash is compared; any other value, or none, keeps demo mode.
		 if ((url != null) && (url.trim().hashCode() == -304190596)) {
		   isDemo = false;
		 }

		 if (isDemo){
		   hasBuyUrl = hasBuyLink();
		   // The buy label prefers HO-Label-<language>, cut to 16 characters, and otherwise uses
		   // word 50 here or word 51 below.
		   buyLabel = getLabelText(50);
		 }

		 if (!isDemo)
		 {
			 if (hasBuyLink())
			 {
				 String menuOptions = midlet.getAppProperty("HO-BuySetup");
				 if (menuOptions != null)
				 {
					 // Matching is case-insensitive and by substring, so a value holding both
					 // words enables both options.
					 menuOptions = menuOptions.toLowerCase();
					 if (menuOptions.indexOf("menu") >= 0) {
						 showMenuOption = true;
					 }
					 if (menuOptions.indexOf("exit") >= 0) {
						 showExitOption = true;
					 }
				 }
			 	buyLabel = getLabelText(51);
			 }
		 }
	 }

	 private boolean hasBuyLink(){
		 // Also stores the per-language URL that openBuyUrl later passes to platformRequest.
		 buyUrl = getProperty(new StringBuffer().append("HO-URL-").append(languageCode).toString());
		 if (buyUrl.length() > 0) {
		   return true;
		 } 
		 return false;
	 }

	 private String getLabelText(int wordId){
	   String text = getProperty(new StringBuffer().append("HO-Label-").append(languageCode).toString());
	   if (text.length() > 0)
	   {
	     if (text.length() > 16) {
	       return text.substring(0, 16);
	     }
	     return text;
	   }

	   return readWord(wordId);
	 }
	 
	 public final boolean openBuyUrl()
	 {
		 boolean result = false;

		 if (soundEnabled)
		 {
			 // Sound is stopped before the platform request. A thrown exception leaves the result
			 // false.
			 soundManager.stopAll();
			 soundManager.stop();
		 }

		 try {
			 result = midlet.platformRequest(buyUrl);
		 }
		 catch (Exception e)
		 {
		 }

		 return result;
	 }
	 
	 public static String getProperty(String name) {
		 // Reads from the shared properties object that GuitarHero holds.
		 return GuitarHero.properties.getProperty(name);
	 }
	 
	 public static String getWord(int wordId)
	 {
		 return readWord(wordId);
	 }
	 
	 final int detectLanguage()
	 {
		 // Returns the index only when the HO-LangList property names exactly one known code.
		 // Otherwise it returns -1, marking the listed languages available or, if none are listed,
		 // all of them.
		 int numLanguages = languageCodes.length;

		 this.languageAvailable = new boolean[numLanguages];
		 int numSet = 0;
		 int langId = -1;

		 String langList = this.midlet.getAppProperty("HO-LangList");
		 if (langList != null)
		 {
			 for (int i = 0; i < numLanguages; i++)
			 {
				 if (langList.indexOf(languageCodes[i]) >= 0)
				 {
					 this.languageAvailable[i] = true;
					 langId = i;
					 numSet++;
				 }
			 }
		 }
		 if (numSet == 1)
		 {
			 return langId;
		 }
		 if (numSet == 0)
		 {
			 for (int i = 0; i < numLanguages; i++) {
			   this.languageAvailable[i] = true;
			 }
		 }
		 return -1;
	 }
	 /**
	  * Returns the exact index for a case-insensitive full-code match. Failing that, it matches on
	  * the first two letters with 0x8000 set, so "fr-CA" gives 0x8001. With no code at all, the
	  * result is -1.
	  */
	 private static int findLanguageIndex(String code)
	 {
		 int result = -1;

		 try
		 {
			 // A null code falls back to the device locale.
			 if (code == null) {
			   code = System.getProperty("microedition.locale");
			 }
		 } catch (Exception e) {
			 code = null;
		 }

		 if (code != null)
		 {
			 for (int i = 0; i < languageCodes.length; i++) {
			   if (languageCodes[i].toLowerCase().compareTo(code.toLowerCase()) == 0)
			   {
			     result = i;
			     break;
			   }
			 }
			 if (result == -1)
			 {
			   // Only the language part matches: flag it with 0x8000
			   for (int i = 0; i < languageCodes.length; i++) {
			     if (languageCodes[i].toLowerCase().substring(0, 2).compareTo(code.toLowerCase().substring(0, 2)) == 0) {
			       return 0x8000 | i;
			     }
			   }
			 }
		 }
		 return result;
	 }
	 public static void loadBabble(String path, String dir, int langId)
	 {
		 InputStream s = null;
		 try
		 {
			 if (langId < 0)
			 {
				 langId = findLanguageIndex(null);
				 if (langId == -1) {
					 langId = 0;
				 }
			 }
			 // Masking with 0x7FFF drops the partial-match flag, so 0x8001 becomes 1.
			 languageIndex = (byte)(langId & 0x7FFF);
			 // The resource name is path, a dot and the language code, and its first int gives the
			 // byte length of the data.
			 s = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(path).append(".").append(languageCodes[languageIndex]).toString());
			 DataInputStream dis = new DataInputStream(s);
			 int length = dis.readInt();

			 babbleData = new byte[length];
			 int n = 0;
			 while ((n += dis.read(babbleData, n, length - n)) < length);
		 }
		 catch (IOException e)
		 {
			 System.out.println(new StringBuffer().append("ERROR: Couldn't load babble file.").append(e).toString());
		 }
		 finally
		 {
			 try {
				 if (s != null) s.close();
			 }
			 catch (IOException e){
			 }
		 }

		 // Built after the finally block, so later readWord calls reset it to the start of the
		 // data.
		 babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
	 }
	 private static String readWord(int wordId)
	 {
		 try
		 {
			 if (wordId <= 8) {
				return fixedStrings[wordId];
			 }
			 if (wordId <= 16) {
			   return wordTable[(wordId - 9)][languageIndex];
			 }
			 // Word ids from 17 on index a table of 4-byte offsets. Word 18 reads the int at bytes
			 // 4 to 7, skips that many bytes beyond it plus 2 more, and then reads a UTF string.
			 wordId -= 17;
			 babbleStream.reset();
			 babbleStream.skip(wordId << 2);
			 
			 int p = babbleStream.readInt();
			 babbleStream.skip(p);
			 babbleStream.skip(2L);
			 return babbleStream.readUTF();
		 }
		 catch (IOException e)
		 {
		   // On a read failure, this prints the adjusted index and returns null.
		   System.out.println(new StringBuffer().append("Couldn't find word ").append(wordId).append(" ").append(e).toString());
		   return null;
		 }
	 }
}
