package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final public class ReportListener implements CommandListener {

	final private Command connectCommand;
	final private TextField commentField;
	final private Command cancelCommand;
	final private GameController owner;
	
	public ReportListener(GameController c, Command sndCom, TextField com, Command canCom) {
		owner = c;
		connectCommand = sndCom;
		commentField = com;
		cancelCommand = canCom;
	} // end ReportListener
	
	/**
	 * Send builds and posts the report on a separate thread so the network write does not block
	 * the UI callback.
	 */
	final public void commandAction(Command cmd, Displayable displ) {
        if (cmd == connectCommand) {
            		
			Thread sender = new Thread() {
				
				public void run() {
					int[] scores = owner.game.getScores();
					
					int userPts;
					
					// Color 0 is white: index 1 of the checkers scores, index 0 of the corners
					// scores, as in sendComplaint.
					if(owner.myColor == 0) {
						userPts = scores[owner.gameType == 1 ? 1 : 0];
					} // end if
					else {
						userPts = scores[owner.gameType == 1 ? 0 : 1];
					} // end if else
					
					int enemyPts;
					if(owner.myColor == 0) {
						enemyPts = scores[owner.gameType == 1 ? 0 : 1];
					} // end if
					else {
						enemyPts = scores[owner.gameType == 1 ? 1 : 0];
					} // end if else
					
					String msgText = "Game: " + (owner.gameType == 1 ? "Checkers" : "Corners") + "\n" +
					"Opponent: " + ChatConnection.opponentName + "\n" + 
					"User points: " + userPts + "\n" +
					"Enemy points: " + enemyPts;
					
					// Append the user's comment if given
					if(commentField.getString().length() > 0) {
						msgText += "\nComment: " + commentField.getString();
					} //end if
					
			    	// send the complaint and show a confirmation message
					
					owner.connection.sendText("abuse", System.currentTimeMillis(), msgText);
					
					new MessageBox(GameController.getDisplay(), Localizer.get("msg"), Localizer.get("compl_mes"));
					owner.showScreen(owner.gameMenu);

	            } // end run
	            
			}; // end Thread
			
			sender.start();
		} // end if
		else if(cmd == cancelCommand) {
			// Cancel clicked, return to the game menu
			owner.showScreen(owner.gameMenu);
		} // end elseif
	
	} // end commandAction
	
} // end ReportListener
