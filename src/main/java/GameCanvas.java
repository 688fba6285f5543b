/*
 * Runs the menu side of a racing game as a state machine keyed on the shared static
 * TitansOfTheTrack.state. keyPressed and handleSelect change that state, and paint draws the
 * screen for it; some paint cases also move the state on or switch the display to another canvas.
 * Race results come back through the track canvas's score, minutes and seconds, which paint splits
 * into digit images, files into the six-slot scores table and persists through saveScores.
 * loadImages has to run before any menu screen is painted, because those cases draw the images it
 * loads, and it frees the track canvas images first.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
	/**
	 * Parent MIDlet: supplies screen size, fonts, the MIDI player, the sound flag and the other
	 * canvases this one hands the display to.
	 */
	TitansOfTheTrack midlet;
	/**
	 * Highest level index the player may race: level selection draws a lock over any level above
	 * it, and saveScores writes it into the saved string.
	 */
	int pastLevel;
	private int pageCount;
	private String saveString;
	private Image logoImage;
	private Image introImage;
	private Image selectedButton;
	Image menuBackground;
	private Image normalButton;
	private Image soundImage;
	/**
	 * Eleven images: indices 0 to 9 are used as the glyph for that digit value, and index 10 is
	 * drawn between minutes and seconds on the scorecard.
	 */
	private Image digitImages[]; // numbers
	private Image scorecardText;	
	private Image lockImage;
	private Image timeText;
	private Image scoreText;
	private Image arrowLeftImages[];
	private Image arrowRightImages[];
	private Image levelImages[];
	private Image playerImages[];
	Image downArrow;
	Image upArrow;
	/**
	 * 1-based page of the current text screen. Keys move it freely, drawPage clamps it into
	 * 1..pageCount, and handleSelect resets it to 0 so each text screen opens on page 1.
	 */
	private int pageIndex;
	/**
	 * Shared by the logo progress bar, where it is the bar width growing 10 per paint, and the
	 * level-arrow blink, where it counts paints since the last flip.
	 */
	private int animCounter;
	/**
	 * Score digits worked out in the scorecard case.
	 */
	private int thous;
	private int hundred;
	private int tens;
	private int ones;	
	/**
	 * Set when the submit question is answered with the left soft key. The score-entry case starts
	 * the network submitter only when it is true, and clears it afterwards.
	 */
	private boolean submitChosen;	
	/**
	 * 0 or 1; picks which of the two left and right arrow images is drawn on level selection.
	 */
	private int arrowAnimFrame;	
	/**
	 * Player names kept parallel to scores: saveScores swaps each name with its score, so the name
	 * at index i stays with the score at i.
	 */
	String rank[] = {"A","B","C","D","E","F"};
	/**
	 * Six slots sorted highest first. The top-score screen lists only the first five, and each
	 * finished race writes its score into the last slot before sorting.
	 */
	int scores[] = new int[6];
	/**
	 * Entries 0 and 2 are relabelled at run time: entry 0 reads Continue after a race returns to
	 * the pause menu, and entry 2 shows the current sound choice. handleSelect tests these texts
	 * to decide what to do.
	 */
	private String menuItems[] =  {"Start Game","Instructions","Sound On","Top Score","Global Scorecard","About","Exit"} ;
	private String levels[] =  {"Level 1","Level 2","Level 3"} ;
	private String pauseList[] =  {"Continue","New Game","Main Menu","Exit"} ;
	private String pageLines[];
	private int menuIndex;
	/**
	 * Selected entry of pauseList, separate from the main menu selection.
	 */
	private int pmenuIndex;
	/**
	 * 0 while menu screens draw; set to 2 when the track canvas takes over and 3 when the
	 * high-score canvas does. The top-score list is drawn only while it is 0.
	 */
	int subState;	
	private int level;
	/**
	 * Y of the first menu button. Button i sits at menuTop + i*menuItemHeight, so with 32 and 18
	 * the seventh entry starts at y 140.
	 */
	int menuTop 		= 32;
	private int menuItemHeight = 18;
	private int textOffset 		= 1;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Height of the black soft-key bar along the bottom; soft-key labels are drawn at screenHeight
	 * - fH.
	 */
	int fH = 15;
	int hMargin 	= 5;
	/**
	 * Selected portrait in the 2x2 grid: 0 and 1 form the top row, 2 and 3 the bottom row.
	 */
	private int playerIndex;
	private int swapScore;
	private int swapCount;
	
    /**
     * The constructor
     * Loads simple images like logo & intro
     */
    
	public GameCanvas(TitansOfTheTrack parentGame) 
	{
		Calendar.getInstance();
		midlet = parentGame;
		screenWidth = parentGame.screenWidth;
		screenHeight = parentGame.screenHeight;
		// Only the images for the first screens load here. A failure is printed, and the field
		// that failed and any after it stay null.
		try 
		{   			
			introImage = Image.createImage("/intro.png");
			soundImage = Image.createImage("/sound.png");
			logoImage =  Image.createImage("/fugulogo.png");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
    }
    
	/**
	* Clear the image buffers to optimize the memory
	*/
	
	public final void clearImages()
	{
		introImage = null;
		selectedButton = null;
		normalButton = null;
		soundImage = null;
		menuBackground = null;
		digitImages = null;
		scorecardText = null;
		timeText = null;
		scoreText = null;
		arrowLeftImages = null;
		arrowRightImages = null;
		levelImages = null;
		lockImage = null;
		playerImages = null;
		downArrow = null;
		upArrow = null;	  
		// System.gc only asks for a collection; the released images can be freed once nothing else
		// refers to them.
		System.gc();
	}
	
	/**
	* Release the race images and load the menu images into image buffers
	*/
	
	private void loadImages()
	{
		// Drops every race image the track canvas holds before loading the menu set, so the two
		// sets are not held at once. If trackCanvas is null, the NullPointerException is caught by
		// this first handler and menu loading still runs.
		TrackCanvas trackObj = midlet.trackCanvas;
        try 
		{									
				trackObj.resultBoxes = null;
				trackObj.positionDot = null;
				trackObj.checkpointImage = null;
				trackObj.topPanel = null;
				trackObj.energyBar = null;
				trackObj.speedBar = null;
				trackObj.arrowImage = null;
				trackObj.bottomPanel = null;
				trackObj.runnerImages = null; 
				
				trackObj.backdrop = null;
				trackObj.groundTile = null;
				trackObj.hillTile = null;
				trackObj.skyTile = null;
				trackObj.hillStrip = null;
				trackObj.crowdImages = null;
				trackObj.fenceImages = null;
				trackObj.bushImage = null;
				trackObj.treeImages = null;
				trackObj.cloudBackA = null;
				trackObj.cloudImages = null;
				trackObj.rockImages = null;
				trackObj.cloudStripA = null;
				trackObj.cloudStripB = null;
				trackObj.cloudBackB = null;
				trackObj.hillImages = null;
				trackObj.signImage = null;
				trackObj.signStrip = null;
				trackObj.crowdImages = null;
				trackObj.bridgeImage = null;
				trackObj.postImages = null;
				trackObj.brandImage = null;
								
				System.gc();
        }
        catch(Exception e)
        {
        	System.out.println("Error in image loading"+e);
        }	        
        // All menu images load in one try block, so a failure stops at that file and leaves the
        // later fields null or their arrays partly filled.
        try
        {
        	menuBackground = Image.createImage("/menu.png");   
			selectedButton	= Image.createImage("/btn1.png");	
			normalButton = Image.createImage("/btn0.png");	
			lockImage = Image.createImage("/lock.png");
			scorecardText =  Image.createImage("/txtscorecard.png");
			timeText =  Image.createImage("/txttime.png");
			scoreText =  Image.createImage("/txtscore.png");
			downArrow = Image.createImage("/arrow.png");
			upArrow = Image.createImage("/arrow1.png");
			arrowLeftImages = new Image[2];
			arrowRightImages = new Image[2];
			levelImages = new Image[3];
			playerImages = new Image[4];
			
			// Portrait i loads /man(i+1)0.png, so index 0 is /man10.png and index 3 is /man40.png.
			for(int i = 0; i < playerImages.length; i++)
					playerImages[i] = Image.createImage("/man" + (i + 1) + "0.png");

			Image.createImage("/wheel0.png");

			for(int i = 0; i < arrowLeftImages.length; i++)
			{
				arrowLeftImages[i] = Image.createImage("/arr_l"+i+".png");
				arrowRightImages[i] = Image.createImage("/arr_r"+i+".png");
			}

			for(int i = 0; i < levelImages.length; i++)
				levelImages[i] = Image.createImage("/s_"+(i+1)+".png");

			digitImages = new Image[11];

			for(int i = 0; i < digitImages.length; i++)
				digitImages[i] = Image.createImage("/s"+i+".png"); 
			        	
        }
	    catch(Exception e)
        {
	    	e.printStackTrace();
        }
	}
	
	/**
	* Handle showing of CANVAS
	*/
	
	public final void showNotify()
	{
		
	}
	
	/**
	* Stop the Midi playback when the canvas is hidden while sound is on
	*/
	
	public final void hideNotify()
	{
		// Stops the music only when sound is on (soundOff 0), and ignores exceptions from the
		// player. The menu cases of paint start it again on their next paint.
		if(midlet.soundOff == 0)
		{
				try
				{
					midlet.midiPlayer.stop();
				}
				catch(Exception e)
				{}
		}
	}  

	public final void paint(Graphics g) 
	{	
		System.out.println("midlet.a="+TitansOfTheTrack.state);
		// Each case draws one screen for the current state. Several also advance the state or hand
		// the display to another canvas, so a single paint can both draw and move the machine on.
		switch(TitansOfTheTrack.state)
		{
			case 0: // logo with progress bar
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage,screenWidth / 2, screenHeight / 2,Graphics.HCENTER|Graphics.VCENTER);
				g.setColor(255,255,255);
				g.fillRect((screenWidth / 2) - 60,screenHeight-10,120,5);
				g.setColor(255,0,0);
				// The bar grows 10 pixels per paint. On the twelfth paint it fills its 120-pixel
				// frame, and the logo gives way to the sound question.
				animCounter+= 10;
				g.fillRect((screenWidth / 2) - 60,screenHeight-10,animCounter,5);
				g.setColor(0,0,0);
				g.drawRect((screenWidth / 2) - 60,screenHeight-10,120,5);
				
				if(animCounter >=120)
				{
					// Cleared because the level-arrow blink reuses this counter.
					animCounter = 0;
					TitansOfTheTrack.state = 101;
				}
			break;
		
			case 101: // sound question
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, 320);
				g.drawImage(soundImage,screenWidth / 2, screenHeight / 2,Graphics.HCENTER|Graphics.VCENTER);
				g.setColor(0,0,0);
				g.fillRect(0, screenHeight-fH, screenWidth, fH);
			 	// Yes(*) goes through handleSelect to the intro with music left on, while No(#)
			 	// turns sound off in keyPressed first.
			 	midlet.fontRegular.drawString(g, "Yes(*)", hMargin,
			    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
			 	midlet.fontRegular.drawString(g, "No(#)", screenWidth-hMargin,
			    		screenHeight-fH, Graphics.TOP|Graphics.RIGHT);
			
			break;
			
			case 1: // intro
					// Starting the player on every paint of a menu screen resumes the music after
					// hideNotify stopped it. MMAPI start returns at once on a player that is
					// already started, and any exception is ignored.
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}
					g.drawImage(introImage, screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);			
			 		midlet.fontRegular.drawString(g, "Press 5/joystick", screenWidth / 2,
			    		screenHeight-fH, Graphics.TOP|Graphics.HCENTER);
			break;
	
			case 2: // main menu
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}					
					// If the intro image is still held, it is released and this paint draws
					// nothing; the menu shows on the next paint.
					if(introImage!=null)
					{
						introImage = null;
						System.gc();
						return;
					}		
					g.drawImage(menuBackground, screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
					for(int i=0;i<menuItems.length;i++)						
					{
						// The highlighted entry uses the selected button and the regular font, the
						// others the normal button and the bold font.
						if (i != menuIndex)
	            		{
							g.drawImage(normalButton,screenWidth / 2, (i*menuItemHeight)+menuTop,
								Graphics.TOP|Graphics.HCENTER);
		        			midlet.fontBold.drawString(g, menuItems[i], screenWidth / 2,(i*menuItemHeight) + menuTop + textOffset,
				    		Graphics.TOP|Graphics.HCENTER);	
				    	}
		        		else
		        		{
		        			g.drawImage(selectedButton,screenWidth / 2, (i*menuItemHeight)+menuTop,
								Graphics.TOP|Graphics.HCENTER);
		        			midlet.fontRegular.drawString(g, menuItems[i], screenWidth / 2,(i*menuItemHeight) + menuTop + textOffset,
				    		Graphics.TOP|Graphics.HCENTER);
		        		}														
					}					
			break;
			
			case 9: // scorecard after a race
					g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
					g.drawImage(selectedButton, screenWidth / 2, menuTop, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(scorecardText, screenWidth / 2, menuTop + textOffset, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(timeText, screenWidth / 2, 50, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(scoreText, screenWidth / 2, 88, Graphics.TOP|Graphics.HCENTER);
					// split the race time into single digits
					midlet.trackCanvas.minuteTens = midlet.trackCanvas.minutes / 10;
					midlet.trackCanvas.minuteOnes = midlet.trackCanvas.minutes % 10;
					midlet.trackCanvas.secondTens = midlet.trackCanvas.seconds / 10;
					midlet.trackCanvas.secondOnes = midlet.trackCanvas.seconds % 10;
					// Each digit value indexes digitImages directly, so minutes and seconds must
					// each be below 100; for example 3:47 splits into 0,3 and 4,7. Minute digits
					// are right-aligned to the left of the separator, second digits left-aligned
					// to its right.
					g.drawImage(digitImages[midlet.trackCanvas.minuteTens], screenWidth / 2 - digitImages[10].getWidth() / 2 - 22, 68,
							Graphics.TOP|Graphics.RIGHT);
					g.drawImage(digitImages[midlet.trackCanvas.minuteOnes], screenWidth / 2 - digitImages[10].getWidth() / 2, 68,
							Graphics.TOP|Graphics.RIGHT);
					g.drawImage(digitImages[10], screenWidth / 2, 71, Graphics.TOP|Graphics.LEFT);
					g.drawImage(digitImages[midlet.trackCanvas.secondTens], screenWidth / 2 + digitImages[10].getWidth() / 2 + 5, 68,
							Graphics.TOP|Graphics.LEFT);
					g.drawImage(digitImages[midlet.trackCanvas.secondOnes], screenWidth / 2 + digitImages[10].getWidth() / 2 + 27, 68,
							Graphics.TOP|Graphics.LEFT);
					// split the score into single digits
					thous = midlet.trackCanvas.score / 1000;
					// Worked example: score 2745 gives thous 2, hundred (2745-2000)/100 = 7, tens
					// (745-700)/10 = 4 and ones 5. thous indexes digitImages too, so the score
					// must stay within 0..9999.
					hundred = (midlet.trackCanvas.score - thous * 1000) / 100;
					tens = (midlet.trackCanvas.score - thous * 1000 - hundred * 100) / 10;
					ones = midlet.trackCanvas.score - thous * 1000 - hundred * 100 - tens * 10;
					g.drawImage(digitImages[thous], screenWidth / 2 - 22, 106, Graphics.TOP|Graphics.RIGHT);
					g.drawImage(digitImages[hundred], screenWidth / 2, 106, Graphics.TOP|Graphics.RIGHT);
					g.drawImage(digitImages[tens], screenWidth / 2, 106, Graphics.TOP|Graphics.LEFT);
					g.drawImage(digitImages[ones], screenWidth / 2 + 22, 106, Graphics.TOP|Graphics.LEFT);
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	// Menu(*) runs handleSelect, which moves from here to the submit question
				 	// (state 10). PlayAgain(#) starts a new race through state 7778.
				 	midlet.fontRegular.drawString(g, "Menu(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
				 	midlet.fontRegular.drawString(g, "PlayAgain(#)", screenWidth-hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.RIGHT);
			break;
			
			case 21: // instructions
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}
					// The text is rebuilt on every paint; its 14 lines span three pages of six.
					pageLines = new String[]{"Press key LEFT/4 ","and key RIGHT/6 ","alternatively to ",
							"increase speed. ","Keep an eye on ","the energy meter, ","so that it does ","not get over before ","you complete the ",
							"race. To win the ","game, you need a ","good balance between ","speed and preserving ","your energy."};

					g.drawImage(menuBackground,screenWidth / 2, 0,Graphics.TOP|Graphics.HCENTER);
					g.drawImage(selectedButton, screenWidth / 2, menuTop, Graphics.TOP|Graphics.HCENTER);
					midlet.fontRegular.drawString(g, menuItems[1], screenWidth / 2,
							menuTop + textOffset, Graphics.TOP|Graphics.HCENTER);								
					// Text starts at y 50, below the title button.
					drawPage(g, pageLines, (90-40),6,12);
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Back(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
			break;
			
			case 23: // top scores
			if(subState == 0)
			{
						if(midlet.soundOff == 0)
						{
							try
							{
								midlet.midiPlayer.start();							
							}	
							catch(Exception e)
							{}
						}
						g.drawImage(menuBackground,screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
						g.drawImage(selectedButton, screenWidth / 2, menuTop, Graphics.TOP|Graphics.HCENTER);
						midlet.fontRegular.drawString(g, menuItems[3], screenWidth / 2,
								menuTop + textOffset, Graphics.TOP|Graphics.HCENTER);		
							
						midlet.fontBold.drawString(g,"Top 5",30,50,Graphics.TOP|Graphics.LEFT);
						midlet.fontBold.drawString(g,"Score",screenWidth / 2,50,Graphics.TOP|Graphics.LEFT);						
						
						// The loop stops one short of the array, so the sixth slot is never
						// listed. Each row sits 15 pixels lower, with a rule drawn along its top.
						for(int i = 0;i < scores.length-1;i++)
						{
							g.setColor(0, 0, 0);
							midlet.fontBold.drawString(g,""+(i+1),30,50+((i+1)*15),Graphics.TOP|Graphics.LEFT);
							midlet.fontBold.drawString(g,""+scores[i],screenWidth / 2,50+((i+1)*15),Graphics.TOP|Graphics.LEFT);
							g.drawLine(10, 50+((i+1)*15), screenWidth-10, 50+((i+1)*15));
						}					
			}
					// The soft-key bar is drawn whatever subState holds.
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Back(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
			break;
			case 24: // global scorecard notice
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();							
						}	
						catch(Exception e)
						{}
					}
					// Five lines fit on one page, so drawPage draws no page arrows.
					pageLines = new String[]{"Retrieval of Global ","Scorecard will depend ","on carrier networks ","and handset ","compatibility"};
					g.drawImage(menuBackground,screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(selectedButton, screenWidth / 2, menuTop, Graphics.TOP|Graphics.HCENTER);
					midlet.fontRegular.drawString(g, menuItems[4], screenWidth / 2,
							menuTop + textOffset, Graphics.TOP|Graphics.HCENTER);										
					drawPage(g, pageLines, 50,6,12);
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Back(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
					// Continue(#) is handled in keyPressed, which hands the display to the
					// high-score canvas.
					midlet.fontRegular.drawString(g, "Continue(#)", midlet.screenWidth-hMargin,
				    		midlet.screenHeight-fH, Graphics.TOP|Graphics.RIGHT);
			break;
	
			case 25: // about
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}
					// Eleven lines give two pages of text.
					pageLines = new String[]{"Did you know that ","Fugu is a fatal ","delicacy? Now ","experience the same ","heart pounding but ","yet deliciously ","prepared menu of ",
							"games @www.","gamezone.example. ","What are you waiting ","for? Get Hooked!"};
					g.drawImage(menuBackground,screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(selectedButton, screenWidth / 2, menuTop, Graphics.TOP|Graphics.HCENTER);
					midlet.fontRegular.drawString(g, menuItems[5], screenWidth / 2,
							menuTop + textOffset, Graphics.TOP|Graphics.HCENTER);										
					drawPage(g, pageLines, 50,6,12);
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Back(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
			break;	
	
			case 10: // ask to submit the score
					// Shown after the scorecard. The left soft key opens the score form to enter a
					// name; the right one returns to the menu without submitting.
					pageLines = new String[]{"Submit your score ","to compete with ","gamers all round ","the globe. (This ",
							"feature will depend ","on carrier networks ","and handset ","compatibility.)"};
					g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);					
					drawPage(g, pageLines,menuTop+10,6,12);	
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Yes(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
				 	midlet.fontRegular.drawString(g, "No(#)", screenWidth-hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.RIGHT);
			break;
	
			case 26: // exit
					if(midlet.soundOff == 0)
					{
						// The player is closed only when sound is on; the MIDlet is then torn down
						// and nothing is drawn.
						midlet.midiPlayer.close();
					}
					midlet.destroyApp(false);
					midlet.notifyDestroyed();
			break;
	
			case 100: // pause menu
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}		    	
					g.drawImage(menuBackground, screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
					for(int i=0;i<pauseList.length;i++)						
					{
						// Same layout rule as the main menu, applied to the pause entries.
						if (i != pmenuIndex)
		        		{
							g.drawImage(normalButton,screenWidth / 2, (i*menuItemHeight)+menuTop,
									Graphics.TOP|Graphics.HCENTER);
		        			midlet.fontBold.drawString(g, pauseList[i], screenWidth / 2,(i*menuItemHeight) + menuTop + textOffset,
					    		Graphics.TOP|Graphics.HCENTER);	
		        		}
		        		else
		        		{
		        			g.drawImage(selectedButton,screenWidth / 2, (i*menuItemHeight)+menuTop,
									Graphics.TOP|Graphics.HCENTER);
		        			midlet.fontRegular.drawString(g, pauseList[i], screenWidth / 2,(i*menuItemHeight) + menuTop + textOffset,
					    		Graphics.TOP|Graphics.HCENTER);
		        		}				
					}	
			break;
			
			case 20: // player selection
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}		    	
					g.drawImage(menuBackground, screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
					midlet.fontBold.drawString(g, "Choos your player", screenWidth / 2,(menuTop+textOffset+5), Graphics.TOP|Graphics.HCENTER);
					// Portraits form a 2x2 grid 15 pixels either side of centre. The top row's
					// bottom edges sit at mid-height+10 and the bottom row's tops at
					// mid-height+25, matching the 0 1 / 2 3 layout of playerIndex.
					g.drawImage(playerImages[0], (screenWidth / 2)-15, (screenHeight / 2)+10,Graphics.BOTTOM|Graphics.RIGHT);
					g.drawImage(playerImages[1], screenWidth / 2+15, (screenHeight / 2)+10,Graphics.BOTTOM|Graphics.LEFT);
					g.drawImage(playerImages[2], (screenWidth / 2)-15, (screenHeight / 2)+25,Graphics.TOP|Graphics.RIGHT);
					g.drawImage(playerImages[3], screenWidth / 2+15, (screenHeight / 2)+25,Graphics.TOP|Graphics.LEFT);	
					
					// Every highlight takes its size from the first portrait. The x and y given
					// are close to that slot's top-left corner, and drawHighlight grows the box
					// outward from there.
					switch(playerIndex)
					{
						case 0:
							drawHighlight(g,playerImages[0],((screenWidth / 2)-14-playerImages[0].getWidth()),(screenHeight/2)-playerImages[0].getHeight()+10,3);
						break;
						case 1:
							drawHighlight(g,playerImages[0],(screenWidth / 2+14),(screenHeight/2)-playerImages[0].getHeight()+10,3);
						break;
						case 2:
							drawHighlight(g,playerImages[0],((screenWidth / 2)-14-playerImages[0].getWidth()),(screenHeight/2)+25,3);
						break;
						case 3:
							drawHighlight(g,playerImages[0],(screenWidth / 2+14),(screenHeight/2)+25,3);
						break;
						
					}	
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Back(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
				 	midlet.fontRegular.drawString(g, "Next(#)", screenWidth-hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.RIGHT);
			break;
			
			case 30: // level selection
					if(midlet.soundOff == 0)
					{
						try
						{
							midlet.midiPlayer.start();
						}
						catch(Exception e)
						{}
					}
		    	
					g.drawImage(menuBackground, screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
					midlet.fontBold.drawString(g, "Where do you want ", screenWidth / 2,(menuTop+textOffset+5),Graphics.TOP|Graphics.HCENTER);
					midlet.fontBold.drawString(g, "to race?", screenWidth / 2,(menuTop+textOffset+5+11), Graphics.TOP|Graphics.HCENTER);
					// level indexes levelImages directly, so it must stay within 0..2. RIGHT wraps
					// it inside that range, and LEFT from 0 jumps to pastLevel.
					g.drawImage(levelImages[level], screenWidth / 2, 60,
							Graphics.TOP|Graphics.HCENTER);					
					// Levels above pastLevel get the lock overlay and cannot be started.
					if(level > pastLevel)
					{							
						g.drawImage(lockImage, screenWidth / 2, 60+(levelImages[0].getHeight()/2),
								Graphics.VCENTER|Graphics.HCENTER);
					}
					// Arrows sit 5 pixels outside the level image's edges, vertically centred on
					// it; the size of image 0 is used for every level.
					g.drawImage(arrowLeftImages[arrowAnimFrame], ((screenWidth / 2) - levelImages[0].getWidth() / 2) - 5, 60 + (levelImages[0].getHeight()/2),
							Graphics.VCENTER|Graphics.RIGHT);
					g.drawImage(arrowRightImages[arrowAnimFrame],( screenWidth / 2 + levelImages[0].getWidth() / 2) + 5, 60 + (levelImages[0].getHeight() / 2),
							Graphics.VCENTER|Graphics.LEFT);
					// blink the side arrows every ten frames
					if(animCounter < 10)
						animCounter++;
					else
					{
						// handleSelect sets animCounter to 1 on entry, so the first flip also
						// comes on the tenth paint.
						animCounter = 1;
						if(arrowAnimFrame == 0)
							arrowAnimFrame = 1;
						else
							arrowAnimFrame = 0;
					}
					g.setColor(0,0,0);
					g.fillRect(0, screenHeight-fH, screenWidth, fH);
				 	midlet.fontRegular.drawString(g, "Back(*)", hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.LEFT);
				 	midlet.fontRegular.drawString(g, "Next(#)", screenWidth-hMargin,
				    		screenHeight-fH, Graphics.TOP|Graphics.RIGHT);
			break;
	
			case 15: // back from the race into the pause menu
					// Shows the loading screen and swaps race images for menu images. Entry 0 is
					// relabelled Continue so the main menu can also resume the race, and the
					// display returns to midlet.mainCanvas, whose next paint shows the pause menu.
					drawLoading(g);
					loadImages(); 
					
					menuItems[0] = "Continue";
					pmenuIndex = 0;
					TitansOfTheTrack.state = 100;
					subState = 0;
					midlet.display.setCurrent(midlet.mainCanvas);
			break;
	
			case 16: // back from the race into the main menu
					drawLoading(g);
					loadImages(); 
					// Entry 0 goes back to Start Game, since there is no race left to resume.
					menuItems[0] = "Start Game";
					menuIndex = 0;
					TitansOfTheTrack.state = 2;
					subState = 0;
					midlet.display.setCurrent(midlet.mainCanvas);
			break;
			
			case 7778: // start a new race
					drawLoading(g);
					// The score is zeroed before the track canvas takes over; this paint draws
					// only the loading screen.
					midlet.trackCanvas.score = 0;
					midlet.trackCanvas.state = 19;
					subState = 2;
					midlet.display.setCurrent(midlet.trackCanvas);
			break;
			
			case 7780: // resume the race
					// Resuming keeps the score as it is, and this paint draws nothing.
					midlet.trackCanvas.state = 17;
					subState = 2;
					midlet.display.setCurrent(midlet.trackCanvas);
			break;
			
			case 17: // race finished, store the score
		    		drawLoading(g);
		    		// The new score replaces the sixth slot, the lowest after the last sort, and
		    		// saveScores sorts it into place and persists the table. For example,
		    		// {900,700,500,300,100,50} with 600 becomes {900,700,600,500,300,100}.
		    		scores[5] = midlet.trackCanvas.score;
		    		saveScores();
		    		loadImages();
		    		menuItems[0] = "Start Game";							    	
		    		subState = 0;
		    		TitansOfTheTrack.state = 9;
		    		midlet.display.setCurrent(midlet.mainCanvas);
			break;
			
			case 11112: // reload the menu images
	                // Releases all menu images, the intro included, then reloads the menu set.
	                // Nothing is drawn, and the menu appears on the next paint.
	                clearImages();
	                loadImages();
	                TitansOfTheTrack.state = 2;
			break;
			
			case 18: // submit the score entered in the score form
					drawLoading(g);
		    		// name the race's score, stored in state 17: the last entry that holds it
		    		int entry = scores.length - 1;
		    		// Scanning from the end matters on ties. saveScores swaps only on a strictly
		    		// lower score, so a new 600 never passes an older 600 and is the last match:
		    		// with {800,600,300,...} it lands at index 2, and that is where the scan
		    		// stops. The loop relies on case 17 having stored this score.
		    		while(scores[entry] != midlet.trackCanvas.score)
		    			entry--;
		    		// the save string separates its fields with these marks: none may stand in the name
		    		String marks = "@/*~^()!#%&$", name = midlet.scoreForm.submittedName;
		    		// Each separator character is replaced by an underscore, so a name typed as
		    		// A#B is stored as A_B.
		    		for(int i = 0; i < marks.length(); i++)
		    			name = name.replace(marks.charAt(i), '_');
		    		// The name goes with the race's score, and saveScores persists the table
		    		// again, now with this name in it.
		    		rank[entry] = name;		    		
		    		saveScores();
		    		// Only the left soft key on the submit question sets submitChosen. The
		    		// submitter runs on its own thread, so paint returns without waiting for it.
		    		if(submitChosen == true)
		    		{
		    			TitansOfTheTrack.state = 2; 	
					    ScoreSubmitter submitter = new ScoreSubmitter(midlet);
					    submitter.score = midlet.trackCanvas.score;
					    submitter.name = midlet.scoreForm.submittedName;
					    Thread t = new Thread(submitter);
					    t.start();					
		    		}
		    		submitChosen = false;
			break;
		}

	}
	
	/**
	 * Draws three nested orange rectangles, starting 3 pixels outside the image and growing one
	 * pixel per side each pass. Example: a 20x30 image at (50,40) gets boxes from (47,37) 26x36
	 * out to (45,35) 30x40.
	 */
	private static void drawHighlight(Graphics g, Image image, int x, int y, int thickness)
	{
		g.setColor(255,196,10);
		for(int k = 0; k < 3; k++)
		{
			g.drawRect(x - 3 - k ,y - 3 - k ,image.getWidth() + 6 + (k << 1), image.getHeight() + 6 + (k << 1));		
		}
	}
	
	/**
	 * Sorts scores highest first with their names, then writes the whole table plus the unlocked
	 * level through SaveStore as one string.
	 */
	public final void saveScores()
	{
		    int pass;
		    
		    // bubble sort, highest score first
		    for (pass = 0; pass < scores.length; pass++) {
		    	// A pass with no swaps means the table is already in order, so the loop exits
		    	// early.
		    	swapCount = 0;
		      for (int i = 0; i < (scores.length - pass - 1); i++)
		      {	
		        // Only a strictly lower score is swapped, so equal scores keep their order.
		        if (scores[i] <scores[i + 1]) {
		          swapScore = scores[i];
		    	  scores[i] = scores[i+1];
		    	  scores[i+1] = swapScore;
		    	  // the name moves with its score
		    	  String swapName = rank[i];
		    	  rank[i] = rank[i+1];
		    	  rank[i+1] = swapName;
		          swapCount++;
		        }

		      }

		      if (swapCount == 0)
		        break;

		    }
		    
		    // Each name and score is joined by a different character from the set that case 18
		    // strips from names, from name0@score0/name1*score1~ through name5&score5. Each field
		    // boundary therefore has its own marker.
		    saveString = rank[0]+"@"+scores[0]+"/"+rank[1]+"*"+scores[1]+"~"+rank[2]+"^"+scores[2]+"("+rank[3]+")"+scores[3]+
		    		"!"+rank[4]+"#"+scores[4]+"%"+rank[5]+"&"+scores[5];
		    // The level suffix is also kept in midlet.savedData; for example, pastLevel 1 appends
		    // $::::::lv1.
		    midlet.savedData = "::::::lv"+pastLevel;
			saveString += "$"+midlet.savedData;
		    //Save the string to persistent memory.
		    SaveStore.saveData(saveString);	
	}

	/**
	* Handle keypresses on CANVAS
	*/

	public final void keyPressed(int i) 
	{	
		// Game actions (FIRE and the four directions) are handled first. Any other key falls to
		// the default branch, which checks raw key codes for the two soft keys.
		switch(this.getGameAction(i))
		{
			case Canvas.FIRE:				
					handleSelect();				
			break;	
			case Canvas.LEFT:
				if(TitansOfTheTrack.state == 30)
				{						
					// LEFT from level 0 jumps to pastLevel, the highest unlocked level, while
					// RIGHT wraps from the last level back to 0. With pastLevel 1, LEFT from 0
					// gives 1 and RIGHT from 2 gives 0. RIGHT can reach locked levels, which draw
					// with a lock and cannot be started.
					level = (level <= 0) ? level + pastLevel : level - 1;
				}
				else if(TitansOfTheTrack.state == 20)
				{						
					// Left and right swap columns in the 2x2 grid: 0 with 1, 2 with 3.
					switch(playerIndex)
					{
						case 0:
							playerIndex = 1;
							break;
						case 1:
							playerIndex = 0;
							break;
						case 2:
							playerIndex = 3;
							break;							
						case 3:
							playerIndex = 2;
							break;
					}	
				}
			break;
			case Canvas.RIGHT:
				if(TitansOfTheTrack.state == 30)
				{						
					level = (level >= levels.length-1) ? 0 : level + 1;
				}
				else if(TitansOfTheTrack.state == 20)
				{						
					switch(playerIndex)
					{
						case 0:
							playerIndex = 1;
							break;
						case 1:
							playerIndex = 0;
							break;
						case 2:
							playerIndex = 3;
							break;							
						case 3:
							playerIndex = 2;
							break;
					}	
				}
			break;
			case Canvas.UP:
				if(TitansOfTheTrack.state == 2)	
				{
					// UP from the first entry wraps to the last.
					menuIndex = (menuIndex <= 0) ? menuIndex + (menuItems.length - 1) : menuIndex - 1;				
				}
				else if(TitansOfTheTrack.state == 100)
				{						
					pmenuIndex = (pmenuIndex <= 0) ? pmenuIndex + (pauseList.length - 1) : pmenuIndex - 1;
				}
				else if(TitansOfTheTrack.state == 20)
				{						
					// Up and down swap rows: 0 with 2, 1 with 3.
					switch(playerIndex)
					{
						case 0:
							playerIndex = 2;
							break;
						case 1:
							playerIndex = 3;
							break;
						case 2:
							playerIndex = 0;
							break;							
						case 3:
							playerIndex = 1;
							break;
					}	
				}
				else if(TitansOfTheTrack.state == 24 || TitansOfTheTrack.state == 25
						|| TitansOfTheTrack.state == 21 || TitansOfTheTrack.state == 10)	
				{							
					// This may drop to 0 or below; drawPage clamps it back to 1 on the next paint.
					pageIndex--;
				}
			break;
			case Canvas.DOWN:
				if(TitansOfTheTrack.state == 2)	
				{
					menuIndex = (menuIndex >= (menuItems.length - 1)) ? 0 : menuIndex + 1;
				}
				else if(TitansOfTheTrack.state == 100)
				{						
					pmenuIndex = (pmenuIndex >= (pauseList.length - 1)) ? 0 : pmenuIndex + 1;
				}
				else if(TitansOfTheTrack.state == 20)
				{						
					switch(playerIndex)
					{
						case 0:
							playerIndex = 2;
							break;
						case 1:
							playerIndex = 3;
							break;
						case 2:
							playerIndex = 0;
							break;							
						case 3:
							playerIndex = 1;
							break;
					}	
				}
				else if(TitansOfTheTrack.state == 24 || TitansOfTheTrack.state == 25
						|| TitansOfTheTrack.state == 21 || TitansOfTheTrack.state == 10)	
				{						
					// This may pass the page count; drawPage clamps it back on the next paint.
					pageIndex++;
				}															
			break;			
			default:
			// These codes are taken as the left soft key, the one labelled (*) on screen. On the
			// level, player and submit screens it steps back or opens the score form; on every
			// other screen it acts as select.
			if((i == -21)||(i == '*')||(i == 21)||(i== -6))
			{	
				if(TitansOfTheTrack.state == 10 || TitansOfTheTrack.state == 20 || TitansOfTheTrack.state == 30)
				{
					if(TitansOfTheTrack.state == 30)
					{
						playerIndex = 0;
						TitansOfTheTrack.state = 20;
					}
					else if(TitansOfTheTrack.state == 20)
					{
						menuIndex = 0;
						TitansOfTheTrack.state = 2;
					}
					else if(TitansOfTheTrack.state == 10)
					{
						submitChosen = true;
						// Only shows the score form. The score-entry case (state 18) later checks
						// submitChosen to decide whether to submit.
						midlet.display.setCurrent(midlet.scoreForm);
					}
				}
				else
					handleSelect();
			}
			
			// These codes are taken as the right soft key, labelled (#) on screen.
			if((i == -22)||(i == '#')||(i == 22) || (i== -7))
			{	
					if(TitansOfTheTrack.state == 101)
					{	
							// No to the sound question: sound is switched off before the intro.
							menuItems[2] = "Sound Off";
			            	midlet.soundOff = 1;            	
							TitansOfTheTrack.state = 1;
					}
					else if(TitansOfTheTrack.state == 9)
					{	
						TitansOfTheTrack.state = 7778;
					}
					else if(TitansOfTheTrack.state == 10)
					{						
						TitansOfTheTrack.state = 2;
						submitChosen = false;
					}
					else if(TitansOfTheTrack.state == 20)
					{
						midlet.trackCanvas.playerIndex = playerIndex;
						level = 0;
						TitansOfTheTrack.state = 30;
					}
					else if(TitansOfTheTrack.state == 30)
					{
						System.out.println("plevel="+level);
						System.out.println("pastlevel="+pastLevel);
						// A locked level is ignored, so the screen stays as it is.
						if(level <= pastLevel)
						{
							midlet.trackCanvas.level = level;
							TitansOfTheTrack.state = 7778;
						}
					}
					else if(TitansOfTheTrack.state == 24)
					{	
						menuIndex = 0;
						TitansOfTheTrack.state = 2;		
						// State is set to the main menu before handing over to the high-score
						// canvas, so that is where this canvas resumes.
						midlet.highScoreCanvas.loadCounter = 1;
						subState = 3;
						midlet.display.setCurrent(midlet.highScoreCanvas);
					}
			}
			break;
		}
	}
	
	/**
	* Handle the select key on the current screen
	*/
	
	private void handleSelect()
	{
		// Text-only screens (top score, instructions, global scorecard, about, submit question)
		// all return to the main menu in the final else. Every other state has its own move.
		if(TitansOfTheTrack.state != 23 && TitansOfTheTrack.state != 21 && TitansOfTheTrack.state != 24
				&& TitansOfTheTrack.state != 25 && TitansOfTheTrack.state != 10)
		{
			if(TitansOfTheTrack.state == 9)
			{
				// From the scorecard, select moves to the submit question.
				TitansOfTheTrack.state = 10;
			}
			else if(TitansOfTheTrack.state == 1)
			{
				// From the intro, select goes to the image reload state, which then enters the
				// main menu.
				TitansOfTheTrack.state = 11112;
			}
			else if(TitansOfTheTrack.state == 101)
			{
				TitansOfTheTrack.state = 1;
			}
			else if(TitansOfTheTrack.state == 2)
			{
				if(menuIndex == 0)
				{
					// Entry 0 starts a new game at player selection, or, when labelled Continue
					// after leaving a race, resumes that race through 7780.
					if(menuItems[0].equals("Start Game") && menuIndex ==0)
					{
						// Resets the arrow blink and the player choice, so selection starts from a
						// known state.
						arrowAnimFrame = 0;
						animCounter = 1;							
						playerIndex = 0;
						TitansOfTheTrack.state = 20;
					}
					else if(menuItems[0].equals("Continue") && menuIndex ==0)	
					{											
						TitansOfTheTrack.state = 7780;
					}
				}
				else if(menuIndex == 2)
				{
					// Toggles the label, the soundOff flag (0 on, 1 off) and the player together,
					// so the menu text and the flag change in step.
					if(menuItems[2].equals("Sound On"))
					{
            			menuItems[2] = "Sound Off";
            			midlet.soundOff = 1;
            			try
	            		{
							midlet.midiPlayer.stop();
	            		}
	            		catch(Exception e)
	            		{}
            		}
            		else if(menuItems[2].equals("Sound Off"))
					{
            			menuItems[2] = "Sound On";	
            			midlet.soundOff = 0;
            			try
	            		{
							midlet.midiPlayer.start();
	            		}
	            		catch(Exception e)
	            		{}
            		}
				}
				else
				{
					// the remaining menu entries map to screens 21 to 26
					TitansOfTheTrack.state = menuIndex + 20;
				}
			}
			else if(TitansOfTheTrack.state == 100)
			{
				// Pause entry 0 resumes the race, 1 starts over at player selection, 2 goes to the
				// main menu and 3 exits through state 26.
				switch(pmenuIndex)
				{
					case 0:
						TitansOfTheTrack.state = 7780;
					break;
					case 1:
						arrowAnimFrame = 0;
						animCounter = 1;
						playerIndex = 0;
						TitansOfTheTrack.state = 20;
						midlet.display.setCurrent(midlet.mainCanvas);
					break;
					case 2:
						menuIndex = 0;
						TitansOfTheTrack.state = 2;
						midlet.display.setCurrent(midlet.mainCanvas);
					break;
					case 3:
						TitansOfTheTrack.state = 26;
					break;
				}
			}
			else if(TitansOfTheTrack.state == 20)
			{
				midlet.trackCanvas.playerIndex = playerIndex;
				level = 0;
				TitansOfTheTrack.state = 30;
			}
			else if(TitansOfTheTrack.state == 30)
			{
				System.out.println("plevel="+level);
				System.out.println("pastlevel="+pastLevel);
				if(level <= pastLevel)
				{
					midlet.trackCanvas.level = level;
					TitansOfTheTrack.state = 7778;
				}
			}
		}
		else
		{
			menuIndex = 0;
			TitansOfTheTrack.state = 2;
		}
		// Cleared on every select, so the next text screen opens at page 1 once drawPage clamps 0
		// up.
		pageIndex = 0;
	}

	private void drawLoading(Graphics g)
	{
		g.setColor(0,0,0);
		g.fillRect(0,0,screenWidth,screenHeight);
		midlet.fontRegular.drawString(g, "Loading...", screenWidth / 2,
	    		screenHeight / 2, Graphics.TOP|Graphics.HCENTER);
	}
	
	/**
	* Draw one page of six text lines with the page arrows
	*/
	
	private void drawPage(Graphics g,String lines[] ,int y,int maxline,int lineGap)
	{
		// Pages hold six lines. 14 lines give 14/6 = 2 plus one for the remainder, so 3 pages; 12
		// lines give exactly 2.
		if(lines.length % 6 == 0)
		{
			pageCount = (lines.length / 6);			
		}
		else
		{
			pageCount = (lines.length / 6)+1;
		}
		
		// The clamp writes back to the field, so out-of-range key presses are undone here.
		if(pageIndex < 1)
			pageIndex = 1;	
		if(pageIndex > pageCount)
			pageIndex = pageCount;
		
		for(int i = (6*pageIndex) - 6;i < (6*pageIndex);i++)
		{
			midlet.fontBold.drawString(g,lines[i],screenWidth / 2,(y + ((i-(6*pageIndex) + 6)*12)),Graphics.TOP|Graphics.HCENTER);
			
			// stop after the last line
			if(i == lines.length -1)
				i = 100;
		}		
		
		
		// Page 1 of several shows only the down arrow, the last page only the up arrow raised by
		// the down arrow's height, and middle pages show both; a single page shows neither.
		if((pageIndex == 1) && (pageCount != 1))
		{
			g.drawImage(downArrow,  screenWidth / 2, screenHeight-fH, Graphics.BOTTOM|Graphics.HCENTER);
		}
		else if((pageIndex == pageCount) && (pageCount != 1))
		{
			g.drawImage(upArrow,  screenWidth / 2, (screenHeight - downArrow.getHeight())-fH, Graphics.BOTTOM|Graphics.HCENTER);
		}
		else if(pageCount > 1)
		{
			g.drawImage(downArrow,  screenWidth / 2, screenHeight-fH, Graphics.BOTTOM|Graphics.HCENTER);
			g.drawImage(upArrow,  screenWidth / 2, (screenHeight - downArrow.getHeight())-fH, Graphics.BOTTOM|Graphics.HCENTER);
		}
	}
}
