package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Handles persistent game settings.
 */
public final class SettingsStore {
	private static final byte[] defaults = { (byte)'T', (byte)'F', (byte)3 };
	private static byte[] cache = null;
	private static RecordStore store = null;
	
	private static void openStore() throws RecordStoreException {
		if(store == null)
			store = RecordStore.openRecordStore("Settings", true);
		// An empty store gets four records in a fixed order: vibra 'T' as id 1, level 3 as id 2,
		// flip 'F' as id 3, locale as id 4. The getters rely on these ids.
		if(store.getNumRecords()==0) {
			store.addRecord(defaults,0,1);
	        store.addRecord(defaults,2,1);
	        store.addRecord(defaults,1,1);
	        cache = localeBytes();
	        store.addRecord(cache, 0, cache.length);
		}
	}

	private static void closeStore() throws RecordStoreException {
		if(store!=null) {
			store.closeRecordStore();
			store = null;
		}
	}

	private static byte[] localeBytes() {
		String locale = System.getProperty("microedition.locale");
		if ( locale != null )
			locale = locale.substring(0,2);
		else	// ISO 639-1 code for English lang.
			locale = "en";
		return locale.getBytes();
	}

	public static boolean isVibraOn() {
		try {
			// A setting is on when its byte equals 'T'. Errors read as off.
			return getValue(1)==defaults[0];
		} catch(Exception _x) { /* ignore */ }
		return false;
	}

	public static boolean isFlipOn() {
		try {
			return getValue(3)==defaults[0];
		} catch(Exception _x) { /* ignore */ }
		return false;
	}
	
	public static int getLevel() {
		try {
			return getValue(2);
		} catch(Exception _x) { /* ignore */ }
		// Defaults to 0.
		return 0x00;
	}

	public static String getLanguage() {
		String lang = "en";
		try {
			openStore();
			byte[] bytes = store.getRecord(4);
			// Default to "en" when the record is null or empty.
			if(bytes!=null && bytes.length>0)
				lang = new String(bytes);
			closeStore();
		} catch(RecordStoreException _rs) { /* ignore */ }
		  catch(Exception _x) { /* ignore; fallback to English */ }
		  catch(Throwable _t) { /* ignore; fallback to English */ }
		return lang;
	}

	// Keeps sound on at the stored level, or at the default level 3 when none is stored.
	public static void enableSound() {
		int level = getLevel();
		setLevel(level != 0 ? level : 3);
	}

	public static void setVibraOn(boolean value) {
		try {
			setValue(1, value, 1);
		} catch(Exception _rs) { }
	}
	
	public static void setFlipOn(boolean value) {
		try {
			setValue(3, value,1);
		} catch(Exception _rs) { }
	}
	
	public static void setLevel(int level) {
		try {
			setValue(2, false, level);
		} catch(Exception _rs) { }
	}
	
	public static void setLanguage(String lang) {
		try {
			openStore();
			byte[] bytes = lang.getBytes();
			store.setRecord(4, bytes, 0, bytes.length);
			closeStore();
		} catch(RecordStoreException _rs) { }
		  catch(Exception _x) { }
	}

	private static void setValue(int index, boolean value, int level) throws RecordStoreException {
		openStore();
		switch(index) {
			case 1: case 3: {
				if(value)
					store.setRecord(index, defaults,0,1);
				else
					store.setRecord(index, defaults,1,1);
			} break;
			case 2: {
				// The level is stored by changing the shared defaults array, so later first-time
				// store creation uses this level. The cast keeps only the low 8 bits.
				defaults[2] = (byte)level;
				store.setRecord(index, defaults,2,1);
			} break;
			default: {
				closeStore();
				throw new IllegalArgumentException("SettingsStore.setValue invalid id: " + index );
			}
		}
		closeStore();
	}

	private static int getValue(int index) throws RecordStoreException {
		openStore();
		// A missing record or one not exactly 1 byte long reads as 1.
		byte value = 0x01;
		switch(index) {
			case 1: case 2: case 3: {
				byte[] data = store.getRecord(index);
				// The store stays open if getRecord throws; the next openStore reuses it.
				if(data!=null && data.length==1)
					value = data[0];
				closeStore();
			} break;
			default: {
				closeStore();
				throw new IllegalArgumentException("SettingsStore.getValue invalid id: " + index );
			}
		}
		return value;
	}

}
