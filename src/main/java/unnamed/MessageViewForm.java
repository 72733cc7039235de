/*
 * Provides two forms: one for reading a message, with answer, OK, save and delete commands, and
 * one for writing a message, with a recipient field, a body field and send and cancel commands.
 * The static address and text hold the message last shown, and the command handlers use them to
 * archive or reply. finish decides which screen comes next from the link state, the screen that
 * opened the form, and the counts left in MessageListScreen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class MessageViewForm extends Form implements CommandListener {
	/**
	 * Static, so they outlive the form instance and also feed the reply form.
	 */
	public static String address = "";
	public static String text = "";
	private GameController app;
	public Displayable previous;
	private Command answerCommand = null;
	private Command saveCommand = null;
	private Command deleteCommand = null;
	private Command okCommand = null;
	private Command sendCommand = null;
	private Command cancelCommand = null;
	public TextField toField;
	public TextField bodyField;

	public MessageViewForm(GameController controller, Displayable previousScreen, String from, String subtitle, String body) {
	super(from + "  " + subtitle);
	address = from;
	text = body;
	this.app = controller;
	this.previous = previousScreen;

	// If the body cannot be appended, a localized error line is shown instead.
	try {
		super.append(body);
	} catch (Exception e) {
		super.append(Localizer.get("err_add_msg"));
	}

	this.answerCommand = new Command(Localizer.get("answer"), Command.SCREEN, 1);
	this.okCommand = new Command("OK", Command.BACK, 2);
	this.saveCommand = new Command(Localizer.get("save"), Command.SCREEN, 3);
	this.deleteCommand = new Command(Localizer.get("del"), Command.SCREEN, 4);
	// Answer is hidden only on a Bluetooth link (type 7) in chat state 1.
	if (this.app.connection.linkType() != 7 || ChatConnection.state != 1) {
		super.addCommand(this.answerCommand);
	}

	super.addCommand(this.okCommand);
	super.addCommand(this.saveCommand);
	super.addCommand(this.deleteCommand);
	super.setCommandListener(this);
	}

	public MessageViewForm(GameController controller, Displayable previousScreen, String recipient) {
	super(Localizer.get("msg"));
	this.app = controller;
	this.previous = previousScreen;
	// The recipient field takes at most 10 characters, with URL input and lower case.
	this.toField = new TextField(Localizer.get("to"), recipient.toLowerCase(), 10, TextField.URL);
	super.append(this.toField);
	this.bodyField = new TextField(null, null, 300, TextField.ANY);
	super.append(this.bodyField);
	this.sendCommand = new Command(Localizer.get("send"), Command.SCREEN, 1);
	this.cancelCommand = new Command(Localizer.get("cancel"), Command.CANCEL, 2);
	super.addCommand(this.sendCommand);
	super.addCommand(this.cancelCommand);
	super.setCommandListener(this);
	}

	/**
	 * With a Bluetooth link in chat state 1 and no messages of any kind left, it goes to the join
	 * menu. Otherwise it returns to the main menu's message menu, or to the same list kind if that
	 * list still has entries.
	 */
	public final void finish() {
	if (this.app.connection.linkType() == 7 && ChatConnection.state == 1) {
		if (MessageListScreen.historyCount == 0 && MessageListScreen.savedCount == 0 && MessageListScreen.pendingCount == 0) {
			this.app.gameMenu.buildJoinMenu();
			this.app.showMenu();
			return;
		}
	}

	if (this.previous instanceof MainMenu) {
		this.app.gameMenu.buildMessageMenu(MainMenu.currentDisplayable);
		this.app.showMenu();
	} else {
		switch(MessageListScreen.mode) {
		case 1:
		 if (MessageListScreen.pendingCount > 0) {
			this.app.showMessageList(MessageListScreen.previous, 1);
		 } else {
			this.app.gameMenu.buildMessageMenu(MainMenu.currentDisplayable);
			this.app.showMenu();
		 }
		 break;
		case 2:
		 if (MessageListScreen.historyCount > 0) {
			this.app.showMessageList(MessageListScreen.previous, 2);
			break;
		 }

		 this.app.gameMenu.buildMessageMenu(MainMenu.currentDisplayable);
		 this.app.showMenu();
		 break;
		case 3:
		 if (MessageListScreen.savedCount > 0) {
			this.app.showMessageList(MessageListScreen.previous, 3);
		 } else {
			this.app.gameMenu.buildMessageMenu(MainMenu.currentDisplayable);
			this.app.showMenu();
		 }
		}

	}
	}

	/**
	 * Sends and then calls finish on a new thread, so the command callback returns without waiting
	 * for the send.
	 */
	public final void sendMessage() {
	(new Thread() {
		public final void run() {
		app.connection.sendText(toField.getString(), System.currentTimeMillis(), bodyField.getString());
		MessageViewForm.this.finish();
		}
	}).start();
	}

	/**
	 * Only a pending message (mode 1) is copied to history, so reading history or saved items does
	 * not add duplicates.
	 */
	private static void saveReceived() {
	try {
		if (MessageListScreen.mode == 1) {
		MessageListScreen.saveHistory(address, text);
		}
	} catch (RecordStoreException e) {
		MessageBox.appendLog(e.toString());
	}
	}

	public final void commandAction(Command command, Displayable displayable) {
	if (command == this.answerCommand) {
		// The received message is archived before the reply form opens, addressed to its sender.
		saveReceived();
		this.app.showMessageForm(this.previous, address);
	} else {
		if (command == this.saveCommand) {
		try {
			// Saving skips the history copy, so a pending message saved here does not go into
			// history as well.
			MessageListScreen.saveSaved(address, text);
		} catch (RecordStoreException e) {
			MessageBox.appendLog(e.toString());
		}

		this.finish();
		return;
		}

		if (command == this.okCommand) {
		saveReceived();
		this.finish();
		} else if (command == this.deleteCommand) {
		MessageListScreen.deleteCurrent();
		this.finish();
		} else if (command == this.sendCommand) {
		// Both fields must be non-empty; otherwise an error box appears from its own thread.
		if (this.toField.size() > 0 && this.bodyField.size() > 0) {
			this.app.connect();
		} else {
			(new Thread() {
			public final void run() {
				new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badmsg"));
			}
			}).start();
		}
		} else if (command == this.cancelCommand) {
		this.finish();
		}
	}

	}
}
