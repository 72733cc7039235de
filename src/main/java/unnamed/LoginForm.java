/*
 * Builds a form whose contents depend on the static mode: a login form with name, password and
 * phone choices (1), an opponent name (2 and 3), or server address and port only (4). The OK
 * command runs the mode's action on a new thread: mode 1 validates input and calls the network
 * login, modes 2 and 3 store the opponent and change screen mode, and mode 4 stores the server
 * settings and rebuilds the invite menu. Field references are static, so the static save, load and
 * getter methods always work on the fields built most recently. Persistent values live in the
 * record store "user.db" as records 1 to 5 (name, password, server, port, opponent), which
 * openStore seeds on first use; each save or load opens the store and closes it again after a
 * successful access.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LoginForm extends Form implements CommandListener {

	/**
	 * Selects both the form layout and the OK action (1 login, 2 and 3 opponent, 4 server
	 * settings); the constructor overwrites it, and the OK thread reads it when it runs.
	 */
	public static int mode = 1;
	/**
	 * Null while closed: openStore opens it on demand and closeStore resets it to null, so it
	 * stays open only for the span of one save or load.
	 */
	private static RecordStore recordStore = null;
	public static GameController controller;
	private static TextField nameField;
	private static TextField passwordField;
	private static TextField serverField;
	private static TextField portField;
	private static TextField opponentField;
	private static ChoiceGroup typeGroup;
	public static ChoiceGroup phoneGroup;
	public static TextField modelField;
	private Command okCommand;
	private Command backCommand;
	
	/**
	 * Replaces the static nameField with a new empty one, at most 8 characters, on a form of its
	 * own; NickCommandListener later reads this same field through getNameField.
	 */
	public static void showNickForm() {
		Form nickForm = new Form(Localizer.get("enter_nick"));
		nameField = new TextField(Localizer.get("u_name"), "", 8, TextField.URL);
		
		nickForm.append(nameField);
		
		Command cancelCommand = new Command(Localizer.get("cancel"), Command.CANCEL, 1);
		Command okCommand = new Command("OK", Command.OK, 1); 
		
		nickForm.addCommand(okCommand);
		nickForm.addCommand(cancelCommand);
		nickForm.setCommandListener(new NickCommandListener(cancelCommand, okCommand));
		GameController.getDisplay().setCurrent(nickForm);
	}
	
	/**
	 * An action outside 1 to 4 builds no fields, but OK and Back are still added.
	 */
	public LoginForm(GameController controller, int action, String title) {
		super(title);
		LoginForm.controller = controller;
		mode = action;
		switch(mode) {
			case 1:
				buildLoginForm();
				break;
			case 2:
			case 3:
				buildOpponentForm();
				break;
			case 4:
				// Mode 4 builds the server and port fields and also appends them, so they are
				// visible only in this mode.
				buildServerFields(true);
				break;
		}
		
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command( Localizer.get("back"), Command.BACK, 2 );
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}
		
	private void buildLoginForm() {
		
		try {
			this.append( Localizer.get("login_text") );
			// Name and password are prefilled from records 1 and 2; loadRecord gives "" on any
			// failure, so a fresh install shows empty fields.
			nameField = new TextField(Localizer.get("u_name"), loadRecord(1), 8, TextField.URL);
			passwordField = new TextField(Localizer.get("pswd"), loadRecord(2), 10, TextField.PASSWORD);
			// Single-item multiple choice: when item 0 is checked, submitLogin sends login type 7
			// with phone data instead of type 6.
			typeGroup = new ChoiceGroup(null, Choice.MULTIPLE);
			typeGroup.append( Localizer.get("reg_new_u") , null);
			phoneGroup = new ChoiceGroup(Localizer.get("phone"), Choice.EXCLUSIVE);
			phoneGroup.append("LG", null);
			phoneGroup.append("Motorola", null);
			phoneGroup.append("Nokia", null);
			phoneGroup.append("Siemens", null);
			phoneGroup.append("Sony Ericsson", null);
			phoneGroup.append("Samsung", null);
			modelField = new TextField(Localizer.get("model"), "", 7, TextField.ANY);
			
			this.append(nameField);
			this.append(passwordField);
			this.append(typeGroup);
			this.append(phoneGroup);
			this.append(modelField);
			
			// The server and port fields are created here but not appended, so they stay hidden in
			// login mode while submitLogin and saveLoginRecords still read them.
			buildServerFields(false);
		}
		catch (Exception e) {
			
			// Any failure while building is only logged, and the form keeps whatever items were
			// appended before it.
			MessageBox.appendLog("CreateLoginForm failed - " + e.toString());
		}
		
	}
	
	private void buildOpponentForm() {
		
		this.append( Localizer.get("opp_desc") );
		opponentField = new TextField(Localizer.get("opponent"), "", 8, TextField.URL);
		
		this.append(opponentField);
		
	}
	
	private void buildServerFields(boolean addToForm) {
			
		// Both values are prefilled from records 3 and 4, which openStore seeds from the "server"
		// and "port" app properties.
		serverField = new TextField(Localizer.get("serverA"), loadRecord(3), 64, TextField.URL);
		portField = new TextField(Localizer.get("port"), loadRecord(4), 5, TextField.DECIMAL);
		
		if(addToForm) {
			this.append(serverField);
			this.append(portField);
		}
	}
	
	/**
	 * Runs on the OK worker thread, and each MessageBox blocks it until the user confirms. The
	 * checks run in order: empty name or password, empty server or port (defaulted, not rejected),
	 * invalid name, and then the "net" app property, which must equal "net" before a login is
	 * sent.
	 */
	public final void submitLogin() {
		
		if (nameField.size() == 0 || passwordField.size() == 0) {
			new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badlogin"));
			return;
		}
		
		// If either field is empty, both are overwritten with the app properties, so a server and
		// port entered as a pair are never mixed with the defaults.
		if (serverField.size() == 0 || portField.size() == 0) {
			serverField.setString(controller.midlet.getAppProperty("server"));
			portField.setString(controller.midlet.getAppProperty("port"));
		}
		
		if (!isValidName(nameField.getString())) {
			new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badname"));
			return;
		}
		
		try {
			
			String netProtocol = ((MIDlet) GameController.getInstance().midlet).getAppProperty("net");
			
			// A missing property or any other value shows the licence error and puts this form
			// back on screen.
			if (netProtocol != null && netProtocol.equals("net")) {
				
				String serverAddress = "socket://" + serverField.getString() + ":" + portField.getString();
				
				// Login type 7 (register) sends the phone maker and model; type 6 sends null for
				// both.
				if (typeGroup.isSelected(0)) {
					((NetConnection) controller.connection).login(7, serverAddress, nameField.getString(), passwordField.getString(), selectedPhone(), phoneModel());
				}
				else {
					((NetConnection) controller.connection).login(6, serverAddress, nameField.getString(), passwordField.getString(), null, null);
				}
					
			}
			else {
				new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("licence"));
				GameController.show(this);
			}
		} catch (IOException e) {

			MessageBox.appendLog(e.toString());
			GameController.show(this);
		}
	}
	
	/**
	 * An empty model field makes both this method and phoneModel fall back to the fixed pair
	 * "Siemens" and "C65", ignoring the maker chosen in the list.
	 */
	private static String selectedPhone() {
		if(modelField.getString().length() == 0) {
			return "Siemens";
		}
		else {
			return phoneGroup.getString(phoneGroup.getSelectedIndex());
		}
	}
	
	private static String phoneModel() {
		if(modelField.getString().length() == 0) {
			return "C65";
		}
		else {
			return modelField.getString();
		}
	}
	
	/**
	 * Returns "" both when no opponent field exists yet and when it is empty, so callers never
	 * receive null.
	 */
	public static String getOpponent() {
		
		if (opponentField == null) {
			return "";
		}
		else if (opponentField.size() > 0) {
			return opponentField.getString();
		}
		else {
			return "";
		}
		
	}

	/**
	 * Creates the field off screen if it is missing, so MainMenu can set an opponent picked from a
	 * player list without the opponent form ever being built.
	 */
	public static void setOpponent(String s) {
		if(opponentField == null)
			opponentField = new TextField(Localizer.get("opponent"), s, 8, TextField.URL);
		else
			opponentField.setString(s);
	}
	
	/**
	 * Overwrites records 1 to 4 with the encoded name, password, server and port. The ids match
	 * the order of the addRecord calls in openStore, because the store numbers records from 1 in
	 * insertion order. Exceptions propagate to the caller.
	 */
	public static void saveLoginRecords() throws RecordStoreException, IOException {
		
		openStore();
		
		if (recordStore.getNumRecords() > 0) {
		
			//user name
			byte[] nameBytes = Codec.encode(nameField.getString());
			recordStore.setRecord(1, nameBytes, 0, nameBytes.length);
			
			//password
			byte[] pswdBytes = Codec.encode(passwordField.getString());
			recordStore.setRecord(2, pswdBytes, 0, pswdBytes.length);
			
			//default server
			byte[] serverBytes = Codec.encode(serverField.getString());
			recordStore.setRecord(3, serverBytes, 0, serverBytes.length);
			
			//default port
			byte[] portBytes = Codec.encode(portField.getString());
			recordStore.setRecord(4, portBytes, 0, portBytes.length);
			
		}
		
		closeStore();
	}
	
/**
 * Writes only records 3 and 4; mode 4 calls it after empty fields have been replaced with the app
 * property defaults.
 */
public static void saveServerRecords() throws RecordStoreException, IOException {
		
		openStore();
		
		if (recordStore.getNumRecords() > 0) {
			
			//default server
			byte[] serverBytes = Codec.encode(serverField.getString());
			recordStore.setRecord(3, serverBytes, 0, serverBytes.length);
			
			//default port
			byte[] portBytes = Codec.encode(portField.getString());
			recordStore.setRecord(4, portBytes, 0, portBytes.length);
			
		}
		
		closeStore();
		
	}

	/**
	 * Reached through saveName when NickCommandListener stores a nickname; only record 1 changes.
	 */
	private static void saveNameRecord() throws RecordStoreException, IOException {
		
		openStore();
		
		if (recordStore.getNumRecords() > 0) {
		
			//user name
			byte[] nameBytes = Codec.encode(nameField.getString());
			recordStore.setRecord(1, nameBytes, 0, nameBytes.length);
			
		}
		
		closeStore();
	}
	
	// Stores the given opponent name in record 5; an empty name clears it.
	public static void saveOpponentRecord(String name) {
		// Every exception is swallowed, so the caller gets no sign that the save failed.
		try {
			openStore();
			byte[] nameBytes = Codec.encode(name);
			recordStore.setRecord(5, nameBytes, 0, nameBytes.length);
			closeStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Requires opponentField to exist, as it does once the opponent form or setOpponent has
	 * created it.
	 */
	public static void saveOpponentRecord() throws RecordStoreException, IOException {
		
		openStore();
		if (recordStore.getNumRecords() > 0) {
		
			//opponent name
			byte[] nameBytes = Codec.encode(opponentField.getString());
			recordStore.setRecord(5, nameBytes, 0, nameBytes.length);
					
		}
		closeStore();
		
	}
	
	/**
	 * Returns the decoded text of the given record, or "" when the store has no records or any
	 * exception occurs, such as an id that does not exist.
	 */
	public static String loadRecord(int recordId) {
		
		String recordString = "";
		byte[] recordValue = null;
		
		try {
			openStore();
			
			if (recordStore.getNumRecords() != 0) {
				recordValue = recordStore.getRecord(recordId);
				recordString = Codec.decode(recordValue);
			}
			
			closeStore();
		} catch (RecordStoreException rse) {
			return "";
		} catch(Exception e ) { 
			return "";
		}
		
		return recordString;
	}

	/**
	 * Opens "user.db", creating it if absent. If the store is empty, adds five records in this
	 * order: blank name, blank password, server and port from the app properties, and blank
	 * opponent, giving ids 1 to 5.
	 */
	private static void openStore() throws RecordStoreException, IOException {
		
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore("user.db", true);
		}
		if (recordStore.getNumRecords() == 0) {
			
			byte[] blank = Codec.encode("");
			recordStore.addRecord(blank, 0, blank.length);
			recordStore.addRecord(blank, 0, blank.length);
			
			// If the property lookup throws NullPointerException, blank keeps the empty encoding,
			// so the record is still added and the later ids do not shift.
			try {
				blank = Codec.encode(GameController.getInstance().midlet.getAppProperty("server"));
			} catch (NullPointerException npe) {}
			recordStore.addRecord(blank, 0, blank.length);
			
			try {
				blank = Codec.encode(GameController.getInstance().midlet.getAppProperty("port")); 
			} catch (NullPointerException npe) {}
			recordStore.addRecord(blank, 0, blank.length);
			
			blank = Codec.encode("");
			recordStore.addRecord(blank, 0, blank.length);
		}
	}
	
	/**
	 * Clearing the reference makes the next openStore reopen the store rather than reuse a closed
	 * handle.
	 */
	private static void closeStore() throws RecordStoreException {
		
		if (recordStore != null) {
			recordStore.closeRecordStore();
			recordStore = null;
		}
		
	}

	/**
	 * Accepts only ASCII letters, digits and '-', and stops at the first other character: "Bob-7"
	 * is valid, while "a b" fails at index 1. The do-while reads charAt(0) before any length
	 * check, so callers must reject an empty string first.
	 */
	public static boolean isValidName(String nickName) {
		
		boolean ans = true;
		int i = 0;
		
		do {
			if (nickName.charAt(i) != '-' 
				&& ((nickName.charAt(i) < '0') || (nickName.charAt(i) > '9'))
				&& ((nickName.charAt(i) < 'A') || (nickName.charAt(i) > 'Z'))
				&& ((nickName.charAt(i) < 'a') || (nickName.charAt(i) > 'z')))
				ans = false;
			
			i++;
		} while(i < nickName.length() && ans);
		
		return ans;
	}

	/**
	 * The OK work runs on a new thread because the MessageBox and network calls block, and
	 * blocking the event thread would keep a message box's own OK from being delivered.
	 */
	public final void commandAction(Command c, Displayable d) {
		
		if (c == okCommand) {
			
			Thread t = new Thread() {
				public void run() {
					try {
						switch (mode) {
							case 1:
								submitLogin();
								break;
							case 2:
								// In mode 2 the opponent is optional: an empty field skips
								// validation and saving but still moves to screen mode 4.
								if (getOpponentField().size() > 0) {
									if (!isValidName(getOpponentField().getString())) {
										new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badname"));
										return;
									}
									try {
										saveOpponentRecord();	
									} catch (RecordStoreException rse) {
										
									} catch (IOException ioe) {
										
									}
								}
								controller.setScreenMode(4);
								break;
							case 3:
								// Mode 3 saves the opponent before the invite checks, so an empty
								// or invalid name is still stored.
								try {
									saveOpponentRecord();	
								} catch (RecordStoreException rse) {
									
								} catch (IOException ioe) {
									
								}
								// inviteMode 1 (invited game) goes to screen 5 with no opponent
								// needed; 2 (saved game) needs a valid opponent before screen 6;
								// any other value does nothing.
								switch(NetConnection.inviteMode) {
									case 1:
										controller.setScreenMode(5);
										break;
									case 2:
										if (getOpponentField().size() == 0) {
											new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badopp"));
											return;
										}
										if (!isValidName(getOpponentField().getString())) {
											new MessageBox(GameController.getDisplay(), Localizer.get("error"), Localizer.get("badname"));
											return;
										}
										controller.setScreenMode(6);
										break;
								}
								break;
							case 4:
								// Same default as in submitLogin: if either field is empty, both
								// take the app properties.
								if (getServerField().size() == 0 || getPortField().size() == 0) {
									getServerField().setString(controller.midlet.getAppProperty("server"));
									getPortField().setString(controller.midlet.getAppProperty("port"));
								}
								try {
									LoginForm.saveServerRecords();
								} catch (RecordStoreException rse) {
									
								} catch (IOException ioe) {
									
								}
								
								// The menu shows whatever was built last, so the invite menu is
								// rebuilt before it is shown.
								controller.gameMenu.buildInviteMenu();
								controller.showMenu();
								break;
						}
					} catch (Exception e) {}
				}
			};
			t.start();					
		}
		else if (c == backCommand) {
			controller.showMenu();
		}
	}

	public static TextField getNameField() {
		return nameField;
	}
	
	/**
	 * Public entry point for NickCommandListener to persist the nickname in record 1.
	 */
	public static void saveName() throws RecordStoreException, IOException {
		saveNameRecord();
	}

	public static TextField getOpponentField() {
		return opponentField;
	}

	public static TextField getServerField() {
		return serverField;
	}

	public static TextField getPortField() {
		return portField;
	}

}
