/*
 * A form that collects the player's name and email before a score is sent, pre-filled from the
 * saved data string. The constructor splits game.savedData on "::" and uses the first two pieces
 * as name and email. commandAction either moves the game to state 18 with the entered values or
 * returns to the menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class SubmitScoreForm
    extends Form
    implements CommandListener
{
	// parent game class
    private TitansOfTheTrack game;

    // commands
    private Command okCommand;
    private Command cancelCommand;

    // text fields
    private TextField nameField;
    private TextField emailField;
    
    // submitted name
    String submittedName;

    private String storedData;
    /**
     * Holds each piece of savedData that ends in "::". The saved default gives three empty pieces,
     * and text after the last separator is dropped.
     */
    private String[] savedFields=new String[4];

    SubmitScoreForm(TitansOfTheTrack parentGame) {
        super("Submit Your Score");
        game = parentGame;

        // add commands
        okCommand = new Command("OK",Command.SCREEN,1);
        cancelCommand = new Command("Cancel",Command.CANCEL,1);

        // add controls
        nameField = new TextField("*Your name:","",15,TextField.ANY);
        emailField = new TextField("*Email:", "",30,TextField.ANY);

        //load fields with previously saved values
        if(game.savedData!=null && !game.savedData.equals("")){
			//add entries
			storedData=game.savedData;
			int index=0;
			while(storedData.indexOf("::")!=-1){
				savedFields[index]=storedData.substring(0,storedData.indexOf("::"));
				storedData=storedData.substring(storedData.indexOf("::")+2);
				
				index++;
			}
			
			//also add to game info
			game.playerName=savedFields[0];
			game.playerEmail=savedFields[1];
			
			// set the fields
			nameField.setString(savedFields[0]);
			emailField.setString(savedFields[1]);	
		}

        // add the commands
        addCommand(okCommand);
        addCommand(cancelCommand);

        // add the items in the form
        append(nameField);
        append(emailField);

        // attach a listener
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
         if (command == okCommand) {
			// Both fields must be non-empty. The name goes to submittedName rather than
			// game.playerName, while the email replaces game.playerEmail.
			if( (nameField.getString().length() != 0) && (emailField.getString().length() !=0) ){
				 submittedName=nameField.getString();
				 game.playerEmail=emailField.getString();
				 TitansOfTheTrack.state=18;
				 game.display.setCurrent(game.mainCanvas);
			}else{
				Alert alert=new Alert("");
				alert.setString("Please fill the fields marked with '*'");
				alert.setType(AlertType.INFO);
				// With no timeout the alert stays until dismissed, and the display then returns to
				// this form.
				alert.setTimeout(Alert.FOREVER);
				game.display.setCurrent(alert);
			}
		 }else if(command == cancelCommand){
		 	// Cancel leaves the game's name and email as they were and returns to state 2.
		 	TitansOfTheTrack.state=2;
			game.display.setCurrent(game.mainCanvas);
		 }
    }
}
