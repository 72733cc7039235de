/*
 * Manages three kinds of messages: pending incoming ones held in memory, and history and saved
 * messages each kept in its own record store of at most ten entries. A screen instance lists one
 * kind, chosen by mode 1, 2 or 3, and opening an item shows it in MessageViewForm. The static mode
 * and chosenIndex are what deleteCurrent later acts on. Store work follows one order: readIndex
 * opens the store and loads its index, records are changed, writeIndex stores the index, and
 * closeStore closes the store.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MessageListScreen extends CustomList implements CommandListener {
	/**
	 * 1 pending, 2 history, 3 saved. Set by each constructor and read by openItem, deleteCurrent
	 * and MessageViewForm.finish.
	 */
	public static int mode = 0;
	public static int pendingCount = 0;
	public static int savedCount = 0;
	public static int historyCount = 0;
	/**
	 * Flat list of triples (address, title, body); pendingCount counts triples, not elements.
	 */
	public static Vector pending = null;
	/**
	 * Index of the item last opened, which deleteCurrent removes.
	 */
	private static int chosenIndex = 0;
	private static RecordStore savedStore = null;
	private static RecordStore historyStore = null;
	/**
	 * Slot order for the saved store. The first savedCount entries are live messages, oldest
	 * first; the rest are free slots.
	 */
	private static Vector savedIndexes = null;
	private static Vector historyIndexes = null;
	public static Displayable previous = null;
	private GameController app;
	private Command backCommand = new Command(Localizer.get("back"), Command.BACK, 1);
	private Command selectCommand = new Command(Localizer.get("select"), Command.SCREEN, 2);

	/**
	 * A mode other than 1 to 3 leaves the list empty.
	 */
	public MessageListScreen(GameController controller, Displayable previousScreen, int listMode) {
	super(Localizer.get("msgs"));
	mode = listMode;
	this.app = controller;
	previous = previousScreen;
	switch(listMode) {
	case 1:
		this.addPendingItems();
		break;
	case 2:
		this.addHistoryItems();
		break;
	case 3:
		this.addSavedItems();
	}

	super.setTopOffset(20);
	super.setScrollPos(-1);
	super.attachCommand(backCommand);
	super.attachCommand(selectCommand);
	}

	/**
	 * Called during startup to set the history and saved counts without reading messages. On a
	 * store error the counts keep their previous values.
	 */
	public static void open() {
		try {
			historyIndexes = new Vector();
			savedIndexes = new Vector();
			// An existing pending queue is kept, so messages already queued survive the reload.
			if (pending == null) {
				pending = new Vector();
			}
			historyCount = readIndex(2, historyIndexes);
			Assets.loadStep = 57;
			closeStore(2);
			Assets.loadStep = 60;
			savedCount = readIndex(3, savedIndexes);
			Assets.loadStep = 77;
			closeStore(3);
		} catch (RecordStoreException ex) {
		}
	}

	private void addPendingItems() {
	for(int i = 0; i < pendingCount; ++i) {
		super.appendItem(pendingAddress(i).toUpperCase());
	}

	}

	private void addSavedItems() {
	Vector titles = loadMessages(3);

	for(int i = 0; i < titles.size(); ++i) {
		super.appendItem(((String)titles.elementAt(i)).toUpperCase());
	}

	}

	private void addHistoryItems() {
	Vector titles = loadMessages(2);

	for(int i = 0; i < titles.size(); ++i) {
		super.appendItem(((String)titles.elementAt(i)).toUpperCase());
	}

	}

	/**
	 * Triple i starts at element 3i; for example, item 2 uses elements 6, 7 and 8.
	 */
	private static String pendingAddress(int index) {
	return (String)pending.elementAt(index * 3);
	}

	private static String pendingTitle(int index) {
	return (String)pending.elementAt(index * 3 + 1);
	}

	private static String pendingBody(int index) {
	return (String)pending.elementAt(index * 3 + 2);
	}

	public static void addPending(String address, String title, String body) {
	pending.addElement(address);
	pending.addElement(title);
	pending.addElement(body);
	pendingCount++;
	}

	/**
	 * Removing at the same position three times works because each removal shifts the following
	 * elements down. Once the queue is empty, both overlays are cleared.
	 */
	private static void removePending(int index) {
	for(int i = 0; i < 3; ++i) {
		pending.removeElementAt(index * 3);
	}

	--pendingCount;
	if (pendingCount == 0) {
		BoardCanvas.clearOverlay();
		GameCanvas.clearOverlay();
	}

	}

	/**
	 * A pending message is taken off the queue and out of the list as soon as it is opened, so it
	 * shows only once. Its strings are passed to the form before removal. For history and saved
	 * items, the list text becomes the title and the body is read from the store.
	 */
	private void openItem(int index) {
		MessageViewForm form = null;
		chosenIndex = index;
		switch (mode) {
			case 1:
		 		form = new MessageViewForm(app, this, pendingAddress(index), pendingTitle(index), pendingBody(index));
		 		removePending(index);
		 		this.removeItem(index);
		 		break;
			case 2:
		 		form = new MessageViewForm(app, this, this.getItemText(index), "", loadMessageText(2, index));
		 		break;
			case 3:
		 		form = new MessageViewForm(app, this, this.getItemText(index), "", loadMessageText(3, index));
		}

		GameController.show(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
	if (command == selectCommand || command == List.SELECT_COMMAND) {
		openItem(this.selectedIndex);
	} else {
		this.app.showMenu();
	}
	}

	/**
	 * Reads the title record 2 × slot for each of the first count slots in index order; for
	 * example, slot 3 is record 6. A store error returns whatever titles were read so far.
	 */
	private static Vector loadMessages(int type) {
	Vector indexes = new Vector();
	Vector titles = new Vector();

	try {
		int count = readIndex(type, indexes);
		RecordStore store = null;
		switch(type) {
		case 2:
		 store = historyStore;
		 break;
		case 3:
		 store = savedStore;
		}

		for(int i = 0; i < count; ++i) {
		byte[] record = store.getRecord(2 * ((Byte)indexes.elementAt(i)).byteValue());
		titles.addElement(new String(record));
		}
		closeStore(type);
	} catch (RecordStoreException e) {
	}

	return titles;
	}

	/**
	 * The body sits in record 2 × slot + 1. A body that cannot be decoded comes back as the
	 * broken-message placeholder, and a store error gives an empty string.
	 */
	private static String loadMessageText(int type, int index) {
	String text = "";
	Vector indexes = new Vector();

	try {
		readIndex(type, indexes);
		byte slot = ((Byte)indexes.elementAt(index)).byteValue();
		RecordStore store = null;
		switch(type) {
		case 2:
		 store = historyStore;
		 break;
		case 3:
		 store = savedStore;
		}

		byte[] record = store.getRecord(2 * slot + 1);
		closeStore(type);

		try {
		text = Codec.decode(record);
		} catch (IOException e) {
		text = "[Broken message]";
		}
	} catch (RecordStoreException e) {
	}

	return text;
	}

	/**
	 * When the list is full, the oldest entry is dropped first and its slot is reused. For
	 * example, with count 10 and slots [4,7,…], slot 4 moves to the end and the count falls to 9.
	 * Incrementing back to 10 then picks position 9, which is slot 4, so the oldest title and body
	 * are overwritten.
	 */
	public static void saveHistory(String title, String body) throws RecordStoreException {
	historyCount = readIndex(2, historyIndexes);
	// While the main menu is in state 7, its entry 2 is re-enabled because the list is about to
	// hold a message.
	if (MainMenu.menuState == 7) {
		GameController.getInstance().gameMenu.unhighlight(2);
	}

	if (historyCount == 10) {
		removeIndexEntry(2, historyIndexes, 0);
	}

	++historyCount;
	byte slot = ((Byte)historyIndexes.elementAt(historyCount - 1)).byteValue();
	byte[] titleBytes = title.getBytes();
	historyStore.setRecord(2 * slot, titleBytes, 0, titleBytes.length);

	byte[] bodyBytes;
	try {
		bodyBytes = Codec.encode(body);
	} catch (IOException e) {
		bodyBytes = "[Broken message]".getBytes();
	}

	historyStore.setRecord(2 * slot + 1, bodyBytes, 0, bodyBytes.length);
	// The index is written before the store closes, so the new count and slot order persist
	// together.
	writeIndex(2, historyIndexes, historyCount);
	closeStore(2);
	}

	/**
	 * Same scheme as saveHistory, applied to the saved store and menu entry 3.
	 */
	public static void saveSaved(String title, String body) throws RecordStoreException {
	savedCount = readIndex(3, savedIndexes);
	if (MainMenu.menuState == 7) {
		GameController.getInstance().gameMenu.unhighlight(3);
	}

	if (savedCount == 10) {
		removeIndexEntry(3, savedIndexes, 0);
	}

	++savedCount;
	byte slot = ((Byte)savedIndexes.elementAt(savedCount - 1)).byteValue();
	byte[] titleBytes = title.getBytes();
	savedStore.setRecord(2 * slot, titleBytes, 0, titleBytes.length);

	byte[] bodyBytes;
	try {
		bodyBytes = Codec.encode(body);
	} catch (IOException e) {
		bodyBytes = "[Broken message]".getBytes();
	}

	savedStore.setRecord(2 * slot + 1, bodyBytes, 0, bodyBytes.length);
	writeIndex(3, savedIndexes, savedCount);
	closeStore(3);
	}

	/**
	 * Mode 1 does nothing here because a pending message already left the queue when it was
	 * opened. Store errors are ignored.
	 */
	public static void deleteCurrent() {
		try {
			switch (mode) {
			case 2:
				deleteFromHistory(chosenIndex);
				break;
			case 3:
				deleteFromSaved(chosenIndex);
			}
		} catch (RecordStoreException e) {
		}

	}

	/**
	 * Only the index changes: the slot is moved to the free end and the count drops, while the old
	 * records stay until the slot is reused.
	 */
	private static void deleteFromHistory(int index) throws RecordStoreException {
	historyCount = readIndex(2, historyIndexes);
	removeIndexEntry(2, historyIndexes, index);
	// Count is read after removal, so the menu entry is locked once the list is empty.
	if (historyCount == 0 && MainMenu.menuState == 7) {
		GameController.getInstance().gameMenu.highlight(2);
	}

	writeIndex(2, historyIndexes, historyCount);
	closeStore(2);
	}

	private static void deleteFromSaved(int index) throws RecordStoreException {
	savedCount = readIndex(3, savedIndexes);
	removeIndexEntry(3, savedIndexes, index);
	if (savedCount == 0 && MainMenu.menuState == 7) {
		GameController.getInstance().gameMenu.highlight(3);
	}

	writeIndex(3, savedIndexes, savedCount);
	closeStore(3);
	}

	/**
	 * Record 1 is rewritten as the count followed by the first ten slot numbers, so indexes must
	 * hold at least ten elements. Write errors are ignored.
	 */
	private static void writeIndex(int type, Vector indexes, int count) {
	RecordStore store = null;
	switch(type) {
	case 2:
		store = historyStore;
		break;
	case 3:
		store = savedStore;
	}

	byte[] record;
	(record = new byte[11])[0] = (byte)count;

	for(int i = 0; i < 10; ++i) {
		record[i + 1] = ((Byte)indexes.elementAt(i)).byteValue();
	}

	try {
		store.setRecord(1, record, 0, record.length);
	} catch (RecordStoreException e) {
	}

	}

	/**
	 * The removed slot is appended at the end, so the vector stays ten long and later entries
	 * shift up one position. The matching static count is decremented.
	 */
	private static void removeIndexEntry(int type, Vector indexes, int index) {
	byte slot = ((Byte)indexes.elementAt(index)).byteValue();
	indexes.removeElementAt(index);
	indexes.addElement(new Byte(slot));
	switch(type) {
	case 2:
		--historyCount;
		break;
	case 3:
		--savedCount;
	}

	}

	// Record 1 holds the message count followed by ten slot numbers;
	// slot n keeps its title in record 2n and its body in record 2n + 1.
	private static int readIndex(int type, Vector indexes) throws RecordStoreException {
	// Opens, and creates if needed, the store for the type and keeps it in the static field so
	// that later helpers and closeStore use the same handle.
	RecordStore store = null;
	switch(type) {
	case 2:
		store = historyStore = RecordStore.openRecordStore("historymsgs.db", true);
		break;
	case 3:
		store = savedStore = RecordStore.openRecordStore("savedmsgs.db", true);
	}

	// A new store gets the header as record 1 (count 0, slots 1 to 10) and then twenty empty
	// records with ids 2 to 21. Slot 1 thus maps to records 2 and 3, and slot 10 to records 20 and
	// 21.
	if (store.getNumRecords() == 0) {
		byte[] header;
		(header = new byte[11])[0] = 0;

		for(byte slot = 1; slot <= 10; ++slot) {
		header[slot] = slot;
		}

		store.addRecord(header, 0, header.length);

		for(byte slot = 1; slot <= 10; ++slot) {
		store.addRecord(null, 0, 0);
		store.addRecord(null, 0, 0);
		}
	}

	byte[] record = store.getRecord(1);
	// Returns the count from the header; the vector is refilled with all ten slot numbers,
	// whatever that count is.
	byte count = record[0];
	indexes.removeAllElements();

	for(int i = 1; i < record.length; ++i) {
		indexes.addElement(new Byte(record[i]));
	}

	return count;
	}

	/**
	 * Closes the handle that readIndex last opened for the type. A type never opened has a null
	 * handle and is skipped.
	 */
	private static void closeStore(int type) throws RecordStoreException {
	RecordStore store = null;
	switch(type) {
	case 2:
		store = historyStore;
		break;
	case 3:
		store = savedStore;
	}

	if (store != null) {
		store.closeRecordStore();
	}

	}
}
