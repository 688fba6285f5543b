/*
 * The MIDlet that builds every screen and restores six rank and score pairs, plus the rest of the
 * save string, from the record store. It also loads the fonts and intro music and starts a 100 ms
 * timer that drives repainting. Other classes reach shared state through this object: the display,
 * canvases, fonts, player details and the static state number that selects what the game is doing.
 * All setup happens in the constructor, while startApp and pauseApp do nothing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class TitansOfTheTrack extends MIDlet
{
	Display display;               // display
    GameCanvas mainCanvas;         // main canvas
    TrackCanvas trackCanvas;       // race canvas
    private GameTimerTask gameTimerTask;
    private Timer timer;
    BitmapFont fontRegular;
    BitmapFont fontBold;

    // score submission
    SubmitScoreForm scoreForm;

    // high score
    public HighScoreCanvas highScoreCanvas;

    String playerName = "";
    String playerEmail = "";

    // game states
    public static int state;

    // screen attributes
    public int screenWidth;
    public int screenHeight;

    String savedData;
    int soundOff = 0;     // 1 while the sound is off

    public Player midiPlayer;
    private InputStream introStream;

    public TitansOfTheTrack()
    {
        // initialize saved data
        savedData="::::::";

        // screen presets
        screenWidth = 128;
        // A fixed size that the screens use for all clearing and clipping.
        screenHeight = 160;

        // get the display
        display =  Display.getDisplay(this);

        // get the canvases
        mainCanvas = new GameCanvas(this);
        trackCanvas =new TrackCanvas(this);

        // use full screen
        trackCanvas.setFullScreenMode(true);
        mainCanvas.setFullScreenMode(true);

        // create gameTimer task
        gameTimerTask=new GameTimerTask(this);

        // load scores from save state
        GameCanvas canvas=mainCanvas;
        // The markers @ / * ~ ^ ( ) ! # % & $ take turns ending a rank and ending a score. For
        // example, the default save gives ranks A to F, all with score 0.
        String tmpData=SaveStore.loadData();
        // A missing marker or a non-numeric score throws. Pairs parsed before that point keep
        // their new values.
        try{
			 canvas.rank[0]=tmpData.substring(0,tmpData.indexOf('@'));
			 canvas.scores[0]=Integer.parseInt(tmpData.substring(tmpData.indexOf('@') + 1,tmpData.indexOf('/')));
			 canvas.rank[1]=tmpData.substring(tmpData.indexOf('/') + 1,tmpData.indexOf('*'));
			 canvas.scores[1]=Integer.parseInt(tmpData.substring(tmpData.indexOf('*') + 1,tmpData.indexOf('~')));
			 canvas.rank[2]=tmpData.substring(tmpData.indexOf('~') + 1,tmpData.indexOf('^'));
			 canvas.scores[2]=Integer.parseInt(tmpData.substring(tmpData.indexOf('^') + 1,tmpData.indexOf('(')));
			 canvas.rank[3]=tmpData.substring(tmpData.indexOf('(') + 1,tmpData.indexOf(')'));
			 canvas.scores[3]=Integer.parseInt(tmpData.substring(tmpData.indexOf(')') + 1,tmpData.indexOf('!')));
			 canvas.rank[4]=tmpData.substring(tmpData.indexOf('!') + 1,tmpData.indexOf('#'));
			 canvas.scores[4]=Integer.parseInt(tmpData.substring(tmpData.indexOf('#') + 1,tmpData.indexOf('%')));
			 canvas.rank[5]=tmpData.substring(tmpData.indexOf('%') + 1,tmpData.indexOf('&'));

                // Without '$', the sixth score runs to the end of the string.
                if(tmpData.indexOf( "$")!= -1){
	                canvas.scores[5]=Integer.parseInt(tmpData.substring(tmpData.indexOf('&') + 1,tmpData.indexOf('$')));
	                savedData=tmpData.substring(tmpData.indexOf('$')+1,tmpData.length());
                }
                else{
	              canvas.scores[5]=Integer.parseInt(tmpData.substring(tmpData.indexOf('&') + 1,tmpData.length()));
                }

			 // The last character is the level, so it is cut from savedData. The default gives
			 // "::::::lv" and pastLevel 0, and only a single-digit level fits. This must finish
			 // before the score form is built, because that form reads savedData.
			 savedData=tmpData.substring(tmpData.indexOf('$') + 1,tmpData.length()-1);

			 canvas.pastLevel=Integer.parseInt(tmpData.substring(tmpData.length()-1));
		}        
        catch (Exception e){
            e.printStackTrace();
        }

        // create other forms
        scoreForm = new SubmitScoreForm(this);

        // create high scores canvas
        highScoreCanvas = new HighScoreCanvas(this);

        // load the intro midi and the fonts
        try {
			// The player and both fonts share one try, so a failure creating or realizing the
			// player leaves both fonts unloaded.
			introStream = this.getClass().getResourceAsStream("/intro.mid");
			midiPlayer = Manager.createPlayer(introStream, "audio/midi");
			midiPlayer.realize();
            fontRegular = BitmapFont.load("/12.fnt",12);
            fontBold = BitmapFont.load("/12b.fnt",12);
		} catch (IOException ioe) {
			System.out.println(new StringBuffer().append(ioe).toString());
		}
		catch(MediaException me){
		    me.printStackTrace();
		}

        // schedule the task
        timer = new Timer();
        // The first tick runs immediately and then every 100 ms. The high score download also
        // blocks this timer thread.
        timer.schedule(gameTimerTask,0,100);

        // set the display
        display.setCurrent(mainCanvas);
    }

    protected void startApp()
    {

    }

    protected void pauseApp()
    {
    }

    /**
     * Cancels the timer so no more ticks run, and releases the MIDI player if one was created.
     */
    protected void destroyApp(boolean unconditional)
    {
    	if(mainCanvas!=null)
    		mainCanvas=null;
    	
    	if(trackCanvas!=null)
    		trackCanvas=null;

    	// stop the game timer and release the music
    	timer.cancel();
    	if(midiPlayer!=null)
    		midiPlayer.close();
    }
}
