/*
 * Uses one list screen, rebuilt in place for each menu level; the static menuState records the
 * level shown (1 main, 3 game, 4 new or load, 5 join, 6 invite, 7 messages, 8 continue, 9 and 10
 * player lists). Each build method clears the items, appends localized labels, calls highlight on
 * items that depend on state, runs setupMenu and attaches new Back or Exit and Select commands.
 * commandAction dispatches by comparing the selected label with localized strings, except in
 * player lists, where it goes by position; handleBack maps menuState to the parent level. Most
 * actions hand off to GameController through screen modes, connect targets or one-byte connection
 * commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends CustomList implements CommandListener {

	private GameController controller;
	private Command exitCommand;
	private Command backCommand;
	private Command selectCommand;
	/**
	 * Screen that opened the message menu; handleBack reads it in state 7 to decide whether to
	 * resume the game.
	 */
	public static Displayable currentDisplayable = null;
	/**
	 * Read by handleBack and by the settings branch, so each build method must set it before its
	 * items are used.
	 */
	public static int menuState = 1;
	
	public MainMenu(GameController controller) {
		super(null);
		this.controller = controller;
		buildMainMenu();
	}
	
	public final void buildMainMenu() {
		menuState = 1;
		this.clearItems();
		
		this.appendItem( Localizer.get("checkers") );
		this.appendItem( Localizer.get("corners") );
		this.appendItem( Localizer.get("settings") );
		this.appendItem( Localizer.get("recommend") );
		this.appendItem( Localizer.get("about") );
		
		setupMenu(20);
		
		exitCommand = new Command( Localizer.get("exit"), Command.EXIT, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(exitCommand);
		this.attachCommand(selectCommand);
	}
	
	public final void buildGameMenu() {
		
		// Entering the game menu disconnects a connection whose status is 2; the nested ifs keep
		// getStatus from being called on a null connection.
		if(controller.connection != null)
			if(controller.connection.getStatus() == 2)
				controller.connection.disconnect();
		
		menuState = 3;
		
		this.clearItems();
		
		this.appendItem( Localizer.get("single_game") );
		this.appendItem( Localizer.get("mult_game") );
		this.appendItem( Localizer.get("bt") );
		// Index 2 is the Bluetooth item just appended; it is marked only when
		// GameController.btAvailable is false.
		if(!GameController.btAvailable)
			this.highlight(2);
		this.appendItem( Localizer.get("hot_seat") );
		this.appendItem( Localizer.get("instructions") );
		
		setupMenu(20);
		
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}

	private void buildNewGameMenu() {
		
		menuState = 4;
		
		this.clearItems();
		
		this.appendItem( Localizer.get("new") );
		this.appendItem( Localizer.get("load_game") );

		setupMenu(40);
		
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}
	
	public final void buildJoinMenu() {
		
		menuState = 5;

		this.clearItems();
		
		this.appendItem( Localizer.get("create_game") );
		this.appendItem( Localizer.get("join_game") );
		this.appendItem( Localizer.get("msgs") );
		// The messages item is marked only when the chat state is 1 and all three message counts
		// are zero.
		if (ChatConnection.state == 1) {
			if (MessageListScreen.historyCount == 0 && MessageListScreen.savedCount == 0 && MessageListScreen.pendingCount == 0)
				this.highlight(2);
		}
		
		setupMenu(30);

		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}
	
	public final void buildInviteMenu() {
		
		menuState = 6;
		
		this.clearItems();
		
		this.appendItem( Localizer.get("new") );
		this.appendItem( Localizer.get("invited_game") );
		this.appendItem( Localizer.get("saved_game") );
		this.appendItem( Localizer.get("msgs") );
		this.appendItem( Localizer.get("settings") );
		
		setupMenu(20);
		
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}
	
	/**
	 * Stores from for handleBack. Write is marked when the link type is 7 and the chat state is 1;
	 * read, history and archive are each marked when their count is zero.
	 */
	public final void buildMessageMenu(Displayable from) {
		
		menuState = 7;
		currentDisplayable = from;
		
		this.clearItems();

		this.appendItem( Localizer.get("write") );
		if ( controller.connection.linkType() == 7 && ChatConnection.state == 1 )
			this.highlight(0);
		this.appendItem( Localizer.get("read") );
		if (MessageListScreen.pendingCount == 0)
			this.highlight(1);
		this.appendItem( Localizer.get("msg_his") );
		if (MessageListScreen.historyCount == 0)
			this.highlight(2);
		this.appendItem( Localizer.get("msg_arch") );
		if (MessageListScreen.savedCount == 0)
			this.highlight(3);
		
		setupMenu(25);
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}
	
	public final void buildContinueMenu() {
		
		menuState = 8;
		
		this.clearItems();
		
		this.appendItem( Localizer.get("continue") );
		// Link type 4 offers adjourn instead of finish and is the only case that adds the complain
		// item.
		if(controller.connection.linkType() == 4) {
			this.appendItem( Localizer.get("adjourn") );
		}
		else {
			this.appendItem( Localizer.get("finish") );
		}
		// Screen modes 0 and 2 (single and hot seat, as set in commandAction) offer save_game,
		// mode 4 (network) offers messages, and other modes add neither.
		switch(GameController.screenMode) {
			case 0:
			case 2:
				this.appendItem( Localizer.get("save_game") );
				break;
			case 4:
				this.appendItem( Localizer.get("msgs") );
				break;
		}
		this.appendItem( Localizer.get("settings") );
		this.appendItem( Localizer.get("instructions") );
		if(controller.connection.linkType() == 4) {
			this.appendItem( Localizer.get("complain") );	
			// Complain is left unhighlighted only when not logged in and an opponent name is set.
			if(!ChatConnection.loggedIn && ChatConnection.opponentName.length() != 0) {
				this.unhighlight(5);
			}
			else {
				this.highlight(5);
			}
		}
		
		setupMenu(20);
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
		// While a game runs, the select and back labels are also drawn on the board.
		if(GameController.running) {
			BoardCanvas.drawInfo(Localizer.get("select"), Localizer.get("back"));
		}
	}
	
	/**
	 * Player names come first and the two fixed actions last; commandAction relies on that order,
	 * treating the last item as enter name and the one before it as create game.
	 */
	public final void buildCreateGameMenu(String[] players) {
		
		menuState = 9;
		
		this.clearItems();
		
		if(players != null) {
			for(int i = 0; i < players.length; i++) {
				this.addItem(players[i]);
			}
		}
		
		this.appendItem( Localizer.get("create_game") );
		this.appendItem( Localizer.get("enter_name") );
		
		setupMenu(getMenuHeight());
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}
	
	/**
	 * Same layout as the create-game list, but with only one fixed action at the end.
	 */
	public final void buildEnterNameMenu(String[] players) {
		
		menuState = 10;
		
		this.clearItems();
		
		if(players != null) {
			for(int i = 0; i < players.length; i++) {
				this.addItem(players[i]);
			}
		}
		
		this.appendItem( Localizer.get("enter_name") );
		
		setupMenu(getMenuHeight());
		backCommand = new Command( Localizer.get("back"), Command.BACK, 1 );
		selectCommand = new Command( Localizer.get("select"), Command.SCREEN, 2 );
		
		this.attachCommand(backCommand);
		this.attachCommand(selectCommand);
	}
	
	/**
	 * Detaches the commands still held from the previous build, so it must run before the new
	 * commands are created. Every call also detaches exitCommand, which only buildMainMenu
	 * attaches again.
	 */
	private void setupMenu(int topOffset) {
		this.setTopOffset(topOffset);
		this.select(0, true);
		this.detachCommand(backCommand);
		this.detachCommand(exitCommand);
		this.detachCommand(selectCommand);
	}
	
	/**
	 * States 3 to 6 and 9 to 10 rebuild the parent level and then show the menu. State 8 resumes
	 * the game without showing it, and states with no parent, such as 1, just show the current
	 * menu again.
	 */
	private void handleBack() {
		switch (menuState) {
			case 3:
				buildMainMenu();
				break;
			case 4:
			case 5:
			case 6:
				buildGameMenu();
				break;
			case 7:
				// Opened from the board of a game still running, back returns straight to the game.
				if (currentDisplayable instanceof BoardCanvas && GameController.running) {
					GameController.resumeGame();
					return;
				} else if (GameController.running) {
					buildContinueMenu();
					break;
				} else {
					switch (GameController.screenMode) {
						case 4:
							buildInviteMenu();
							controller.showMenu();
							return;
						case 7:
							buildJoinMenu();
							controller.showMenu();
							return;
						default:
							controller.showMenu();
							return;
					}
				}
			case 8:
				GameController.resumeGame();
				return;
			case 9:
			case 10:
				buildInviteMenu();
				break;
			default:
				break;
		}
		controller.showMenu();
	}
	
	/**
	 * The top offset shrinks as items are added: 2 items give 40, 3 give 30, 4 give 25, and any
	 * other count gives 20. For example, a create-game list with one player has 3 items and gets
	 * 30.
	 */
	private int getMenuHeight() {
		int height;
		switch(this.size()) {
			case 2:
				height = 40;
				break;
			case 3:
				height = 30;
				break;
			case 4:
				height = 25;
				break;
			case 5:
			default:
				height = 20;
				break;
		}
		return height;
	}
	
	public final void commandAction(Command c, Displayable d) {
		
		// A selection comes either from the list's select command or from secondaryCommand; both
		// use selectedIndex.
		if (c == List.SELECT_COMMAND || c == secondaryCommand) {
		
			String label = this.getItemText(selectedIndex);
			
			// player lists: the fixed action items follow the player names
			if(menuState == 9 || menuState == 10) {
				// For example, in state 9 with players A and B, the items are A, B, create and
				// enter name (size 4): index 3 shows join game, index 2 shows create game, and
				// index 0 or 1 sets that opponent and switches to screen mode 5.
				int selected = selectedIndex;
				int realSize = this.size();
				if(selected == realSize - 1) {
					controller.showJoinGame();
					return;
				}
				else if(menuState == 9) {
					if(selected == realSize - 2) {
						controller.showCreateGame();
						return;
					}
					else {
						LoginForm.setOpponent(label);
					}
					controller.setScreenMode(5);
					return;
				}
				else if(menuState == 10) {
					// State 10 drops the first character of the label before using it as the
					// opponent, so "xBOB" becomes "BOB".
					LoginForm.setOpponent(label.substring(1, label.length()));
					controller.setScreenMode(6);
					return;
				}
			}
			
			//MAIN MENU
			if (label.equals(Localizer.get("corners"))) {
				GameController.gameType = 2;
				buildGameMenu();
				controller.showMenu();
			}
			else if (label.equals(Localizer.get("checkers"))) {
				GameController.gameType = 1;
				buildGameMenu();
				controller.showMenu();
			}
			//GAME MENU
			else if (label.equals(Localizer.get("mult_game"))) {
				GameController.screenMode = 4;
				controller.onMenuAction(4);
			}
			//JOIN MENU
			else if (label.equals(Localizer.get("create_game"))) {
				controller.setScreenMode(7);
			}
			else if (label.equals(Localizer.get("join_game"))) {
				byte[] cmd = new byte[] { 10 };
				
				controller.connection.execute(cmd);
			}
			else if (label.equals(Localizer.get("invited_game"))) {
				// inviteMode is set before connecting and is read later by LoginForm in mode 3 to
				// choose between the invited and saved game paths.
				NetConnection.inviteMode = 1;
				GameController.connectTarget = 2;
				controller.connect();
			}
			else if (label.equals(Localizer.get("saved_game"))) {
				NetConnection.inviteMode = 2;
				GameController.connectTarget = 3;
				controller.connect();
			}
			else if( label.equals(Localizer.get("msgs")) ) {
				buildMessageMenu(this);
				controller.showMenu();
			}
			else if(label.equals(Localizer.get("write"))) {
				controller.showMessageForm(this, ChatConnection.opponentName);
			}
			else if(label.equals(Localizer.get("read"))) {
				controller.showMessageList(this, 1);
			}
			else if(label.equals(Localizer.get("msg_his"))) {
				controller.showMessageList(this, 2);
			}
			else if(label.equals(Localizer.get("msg_arch"))) {
				controller.showMessageList(this, 3);
			}
			else if (label.equals(Localizer.get("continue"))) {
				GameController.resumeGame();
			}
			else if(label.equals(Localizer.get("finish")) || label.equals(Localizer.get("adjourn"))) {
				ConfirmScreen scr = new ConfirmScreen(2, controller);
				scr.startAnimation();
				GameController.show(scr);
				scr.serviceRepaints();
			}
			else if (label.equals(Localizer.get("single_game"))) {
				GameController.screenMode = 0;
				// When a saved game exists, the new-or-load menu is offered first; otherwise a new
				// game starts at once.
				if (CheckersAi.hasSavedGame()) {
					buildNewGameMenu();
					controller.showMenu();
				}
				else {
					controller.setScreenMode(0);
				}
			}
			else if (label.equals(Localizer.get("hot_seat"))) {
				GameController.screenMode = 2;
				if (CheckersAi.hasSavedGame()) {
					buildNewGameMenu();
					controller.showMenu();
				}
				else {
					controller.setScreenMode(2);
				}
			}
			else if (label.equals(Localizer.get("bt"))) {
				GameController.screenMode = 7;
				// Bluetooth play uses the name in record 1, in upper case; if it is empty, the
				// nick form asks for one, and its OK continues with onMenuAction(7).
				ChatConnection.nickname = LoginForm.loadRecord(1).toUpperCase();
				if(ChatConnection.nickname.length() == 0) {
					LoginForm.showNickForm();
				}
				else {
					controller.onMenuAction(7);
				}				
			}
			else if (label.equals(Localizer.get("new"))) {
				// Single and hot-seat games start locally; network mode connects with inviteMode 0
				// and target 1.
				switch(GameController.screenMode) {
					case 0:
						controller.setScreenMode(0);
						break;
					case 2:
						controller.setScreenMode(2);
						break;
					case 4:
						NetConnection.inviteMode = 0;
						GameController.connectTarget = 1;
						controller.connect();
						break;
				}
			}
			else if (label.equals(Localizer.get("load_game"))) {
				// Loading maps single play to screen mode 1 and hot seat to 3; other modes do
				// nothing.
				switch(GameController.screenMode) {
					case 0:
						controller.setScreenMode(1);
						break;
					case 2:
						controller.setScreenMode(3);
						break;
				}
			}
			else if (label.equals(Localizer.get("save_game"))) {
				byte[] cmd = new byte[] { 7 };
				
				controller.connection.execute(cmd);		
			}
			else if (label.equals(Localizer.get("settings"))) {
				// Settings chosen in the invite menu open the network settings; in every other
				// menu they open the general settings.
				switch (menuState) {
					case 6:
						controller.showNetSettings();
						break;
					default:
						controller.showSettings();
						break;
				}	
			}
			else if (label.equals(Localizer.get("instructions"))) {
				controller.showInstructions();
			}
			else if (label.equals(Localizer.get("about"))) {
				controller.showAbout();
			}
			else if (label.equals(Localizer.get("complain"))) {
				controller.sendComplaint();
			}
			else if (label.equals(Localizer.get("recommend"))) {
				// showWaitForm runs on its own thread so the command callback returns at once.
				Thread t = new Thread() {
					public void run() {
						controller.showWaitForm(2);
					}
				};
				t.start();
			}
		}
		else if (c == exitCommand) {
			// Exit asks for confirmation through ConfirmScreen type 1, while finish and adjourn
			// use type 2.
			ConfirmScreen scr = new ConfirmScreen(1, controller);
			scr.startAnimation();
			GameController.show(scr);
			scr.serviceRepaints();
		}
		else if (c == backCommand) {
			handleBack();
		}
	}
	
}
