import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for random numbers, record storage, the help text and the packed level files.
 */
public final class GameData {
	
	// ============================================================================================
	// VARIABLES
	// ============================================================================================
	
	private static Random rng = new Random();
	
	/**
	 * Sine table with 91 entries, one per degree from 0 to 90, scaled by 1000; index 30 holds 500.
	 */
	private static final short[] CURVE;
	
	// ============================================================================================
	// METHODS
	// ============================================================================================

	/**
	 * Generate a random integer from 0 up to max, inclusive.
	 */
	public static int randomUpTo(int max) {
		// A range of zero has only one result, so no number is drawn.
		if (max == 0) {
			return max;
		}
		// The remainder by max + 1 keeps the result within 0..max; for max 5 it is one of 0 to 5.
		return Math.abs(rng.nextInt() % (max + 1));
	}
	
	public static void saveRecord(int offset, byte[] data) {
		RecordStore r = null;
		try {
			
			if ((r = RecordStore.openRecordStore("RAW", true)) != null) {
				// An offset of -1 always appends a new record; any other offset overwrites only
				// when the store holds at least that many records.
				if (offset != -1 && r.getNumRecords() >= offset) {
					r.setRecord(offset, data, 0, data.length);
				} else {
					r.addRecord(data, 0, data.length);
				}
			}
			
		} catch (Exception e) {
			// On failure nothing is stored; the trace is printed and the caller is not told.
			e.printStackTrace();
		
		} finally {
			if (r != null) {
				try { r.closeRecordStore(); } catch (Exception e) { }
			}
		}
	}
	
	public static byte[] loadRecord(int offset) {
		byte[] data = null;
		RecordStore r = null;
		try {
			
			if ((r = RecordStore.openRecordStore("RAW", true)) != null) {
				// Returns null when the store holds fewer records than the offset, and also on any
				// exception.
				if (r.getNumRecords() >= offset) {
					data = r.getRecord(offset);
				}
			}
		} catch (Exception e) {
		  
		} finally {
			if (r != null) {
				try { r.closeRecordStore(); } catch (Exception e) { }
			}
		}		
		return data;
	}
	
	private static void loadHelpText() {
		String helptext = "";
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		byte[] temp = new byte[1024];
		
		// load help file
		InputStream i = null;

		try {
			if ((i = GameEngine.instance.getClass().getResourceAsStream("/help.txt")) != null) {
				int l;
				while ((l = i.read(temp)) > 0) {
					o.write(temp, 0, l);
				}
				temp = bo.toByteArray();
				
				// The whole resource is buffered first so multi-byte UTF-8 sequences are never
				// split across reads.
				helptext = new String(temp, "UTF-8");
				i.close();
			}
			o.close();
			bo.close();
		} catch (Exception e) {
			// ignored, the help text stays empty
		}
		
		// info is split by '^' character
		helptext = helptext.trim();
		int index;
		for (index = 0; index < helptext.length(); ++index) {
			// This matches only at the first '^', so the footer gets the text before it and the
			// button text everything after; with no '^' both fields stay unchanged.
			if (index == helptext.indexOf((char)94)) {
				GameEngine.footerText = helptext.substring(0, index);
				GameEngine.buttonText = helptext.substring(index + 1, helptext.length());
			}
		}
	}
	
	/**
	 * Load the level resource file header and string arrays.
	 * @param levelNumber The level number.
	 */
	public static void loadLevelHeader(int levelNumber) {
		DataInputStream i = null;
		try {
			i = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/l" + levelNumber));
			GameEngine.subtitleText = i.readUTF();
			// The app version is appended to the subtitle after a '|' separator.
			GameEngine.subtitleText += "|" +  ((MIDlet)Main.instance).getAppProperty("MIDlet-Version");
			GameEngine.titleText = i.readUTF();
			// Loaded between the header strings and the arrays; it reads its own resource and
			// leaves this stream's position alone.
			loadHelpText();
			GameEngine.itemNames = readStringArray(i);
			GameEngine.labels = readStringArray(i);
			
			i.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Load a level message section into memory.
	 * @param levelNumber The level number.
	 * @param sectionNumber The section number.
	 */
	public static void loadLevelSection(int levelNumber, byte sectionNumber) {
		try {
			DataInputStream i = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/l" + levelNumber));
			
			// skip the two header strings
			i.skipBytes(i.readShort());
			i.skipBytes(i.readShort());
	
			// skip the first string array
			int index;
			int length = i.readShort();
			for (index = 0; index < length; ++index) {
				i.skipBytes(i.readShort());
			}
			i.skipBytes(2); // checksum
	
			// skip the second string array
			length = i.readShort();
			for (index = 0; index < length; ++index) {
				i.skipBytes(i.readShort());
			}
			i.skipBytes(2); // checksum
			
			// skip earlier message sections, then read the requested one
			for (byte section = 0; sectionNumber != section; ++section) {
				length = i.readShort();
				int iter2;
				for(iter2 = 0; iter2 < length; ++iter2) {
					i.skipBytes(i.readShort());
				}
				i.skipBytes(2); // checksum
			}
			GameEngine.messages = readStringArray(i);
			
			i.close();

		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Read a packed string array from the level file.
	 * @param i The input stream.
	 * @return The String array, or null if it could not be read or the checksum does not match.
	 */
	private static String[] readStringArray(DataInputStream i) {
		String[] strings = null;
		try {
			short length;
			short checksum;
			// A negative count throws here, and null is returned.
			strings = new String[length = i.readShort()];
			
			int iter;
			short sum = 0;
			for (iter = 0; iter < length; ++iter) {
				strings[iter] = i.readUTF();
				if (strings[iter].length() > 0) {
					// The sum is a short and wraps on overflow; the stored checksum must equal the
					// wrapped value. Empty strings add nothing.
					sum += strings[iter].charAt(0);
				}
			}
			
			// checksum over the first character of each string
			if (sum != (checksum = i.readShort())) {
				strings = null;
			}
		} catch (Exception e) {
			// ignored, null is returned
		}
		return strings;
	}
	
	public static int getSine25(int goal) {
        // Always returns the sine of 25 degrees times 1000, which is 423.
        return CURVE[25];
    }
	
	public static int getSine65(int goal) {
        // Always returns the sine of 65 degrees times 1000, which is 906.
        return CURVE[65];
    }
	
	// ============================================================================================
	// STATIC INITIALIZATION
	// ============================================================================================
	
	static {
		CURVE = new short[] { // sine of 0 to 90 degrees, scaled by 1000
				   0,   17,   35,   52,   70,   87,  105,  122,
				 139,  156,  174,  191,  208,  225,  242,  259,
				 276,  292,  309,  326,  342,  358,  375,  391,
				 407,  423,  438,  454,  469,  485,  500,  515,
				 530,  545,  559,  574,  588,  602,  616,  629,
				 643,  656,  669,  682,  695,  707,  719,  731,
				 743,  755,  766,  777,  788,  799,  809,  819,
				 829,  839,  848,  857,  866,  875,  883,  891,
				 899,  906,  914,  921,  927,  934,  940,  946,
				 951,  956,  961,  966,  970,  974,  978,  982,
				 985,  988,  990,  993,  995,  996,  998,  999,
				 999, 1000, 1000
			};
	}
}
