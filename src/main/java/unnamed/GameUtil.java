/*
 * Static helpers for a game. When the class loads it reads localized lines from a resource and
 * builds menu, key and shop label tables by indexing into them. It reads binary tables and images
 * from resources, and it saves and loads byte arrays and UTF string lists in per-name record
 * stores. It also draws three animated weather overlays, which keep their particle state in static
 * arrays created on the first draw call and advanced on each later call, so each draw method
 * advances one frame per call. All text lookups depend on strings being filled before any other
 * static field is built.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUtil extends Painter {
	/**
	 * Lines of /language.txt in file order; the static initializer and getString index into it by
	 * line number.
	 */
	public static String[] strings;
	public static String[] menuLabels;// 메뉴 이름
	public static final String[][] keyMap;// 키 이름
	public static final String[][] shopItems;// 상점 아이템 이름
	public static final String[] keyNames;// 힌트 텍스트
	/**
	 * Shared by randomInt and so by every overlay.
	 */
	public static Random random = new Random();// 랜덤 객체
	/* 날씨 */
	public static Image[] uiImages = new Image[3];
	/**
	 * Snow density stage, 0 to 2, derived from snowTimer on each drawSnow call.
	 */
	public static byte uiPhase = 0;
	/**
	 * Counts drawSnow calls; it wraps from 65535 back to 180, which keeps the phase at 2 after the
	 * first 120 frames.
	 */
	public static int snowTimer;
	public static Snowflake[] snowflakes = null;
	/**
	 * One row per drop: x, y, current line length, fall speed per frame in pixels.
	 */
	public static int[][] rainDrops;
	/**
	 * Same layout as rainDrops, for the second, grey rain layer.
	 */
	public static int[][] rainStreaks;
	/**
	 * One row per ring: x, y and an index into ringSizes.
	 */
	public static int[][] rings;
	/**
	 * Width and height of the ring outline for each of the three growth stages.
	 */
	public static int[][] ringSizes;

	static {
		// Must run first, since every label array below reads from strings by index.
		GameUtil.loadLanguage("/language.txt");

		short[] usableCategories = new short[] { 1, 3, 0, '6', 2 };
		short[] materialCategories = new short[] { 0, '3', '8', '7', '6', '5', 1, 2, 3, '9' };
		String[] allMenuLabels = new String[] { strings[208], strings[209],
				strings[210], strings[211],
				strings[212], strings[213],
				strings[214], strings[215],
				strings[216], strings[217],
				strings[218], strings[219] };
		GameUtil.menuLabels = new String[] { strings[204], strings[205],
				strings[206], strings[207] };
		short[] statIds = new short[] { '\b', '\t', '\n', 11, '\f', '\r', 14 };
		short[] skillIds = new short[] { '\"', '#', '$' };
		// Each row holds two numeric strings followed by two localized texts.
		keyMap = new String[][] {
				new String[] { "50", "173", strings[254], strings[255] },
				new String[] { "51", "171", strings[256], strings[257] },
				new String[] { "52", "177", strings[249], strings[258] },
				new String[] { "53", "179", strings[252], strings[259] },
				new String[] { "54", "175", strings[241], strings[260] },
				new String[] { "55", "172", strings[245], strings[261] },
				new String[] { "56", "191", strings[243], strings[262] },
				new String[] { "57", "176", strings[244], strings[123] },
				new String[] { "58", "190", strings[263], strings[264] },
				new String[] { "59", "186", strings[248], strings[265] },
				new String[] { "60", "187", strings[253], strings[266] },
				new String[] { "61", "188", strings[250], strings[267] },
				new String[] { "62", "189", strings[251], strings[268] },
				new String[] { "63", "194", strings[247], strings[269] },
				new String[] { "64", "182", strings[270], strings[271] },
				new String[] { "65", "174", strings[272], strings[273] },
				new String[] { "66", "190", strings[274], strings[274] },
				new String[] { "67", "192", strings[275], strings[276] },
				new String[] { "68", "179", strings[277], strings[278] },
				new String[] { "69", "184", strings[279], strings[280] } };
		// Each entry is a colon-joined record: potion entries have six fields and the others four,
		// and the last row fills eight slots with -1 fields.
		shopItems = new String[][] {
				new String[] { "3:po_hppotion1B:223:" + strings[239]
						+ ":po_hppotion1B:2",
						"3:po_mppotion1B:224:" + strings[240]
								+ ":po_mppotion1B:2",
						"2:54:175:" + strings[241], "2:50:173:" + strings[242],
						"2:56:191:" + strings[243], "2:57:176:" + strings[244],
						"2:55:172:" + strings[245], "2:69:184:" + strings[246] },
				new String[] { "2:63:194:" + strings[247],
						"2:59:186:" + strings[248], "2:52:177:" + strings[249],
						"2:61:187:" + strings[250], "2:56:191:" + strings[243],
						"2:62:188:" + strings[251], "2:53:179:" + strings[252],
						"2:60:187:" + strings[253] },
				new String[] { "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
						"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
						"-1:-1:-1:-1", "-1:-1:-1:-1" } };
		keyNames = new String[] { strings[220], strings[221], strings[222],
				strings[223], strings[224], strings[225], strings[226],
				strings[227], strings[228], strings[229], strings[230],
				strings[231], strings[232], strings[233], strings[234],
				strings[235], strings[236], strings[237], strings[238] };
		short[] extraIds = new short[] { 37, 38, 39, 40, 41, 42, 43, 44, 45,
				46, 47, 48, 49 };
		// Needed before drawRings, which reads the stage sizes by rings[i][2].
		ringSizes = new int[][] { { 4, 3 }, { 9, 5 }, { 12, 7 } };
	}

	private static void loadLanguage(String filename) {
		// The resource path is resolved from the classpath root through the String class.
		DataInputStream inputStream = new DataInputStream("".getClass()
				.getResourceAsStream(filename));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			int nextByte;
			// Reads byte by byte into memory so the whole file can be decoded at once as UTF-8.
			while ((nextByte = inputStream.read()) != -1) {
				outputStream.write(nextByte);
			}
			byte[] fileData = outputStream.toByteArray();
			String fileString = new String(fileData, "UTF-8");
			// Lines are split on newline only; see splitString for how each line is cut.
			GameUtil.strings = splitString(fileString, '\n');
			outputStream.flush();
			outputStream.close();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Util.readTxt() error " + e);
		}
	}

	/**
	 * Returns null if the image cannot be read, so callers must check before drawing.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(openResource(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * No range check; an index beyond the language file throws ArrayIndexOutOfBoundsException.
	 */
	public static final String getString(int i) {
		return GameUtil.strings[i];
	}

	/**
	 * Reads a text resource whose bytes are stored bitwise inverted and returns the decoded
	 * characters.
	 */
	public static String readEncodedText(String path) {
		StringBuffer buffer = new StringBuffer();
		InputStream inputStream = openResource(path);
		try {
			// The first four bytes are a header and are skipped.
			for (int i = 0; i < 4; i++)
				inputStream.read();

			int ch;
			// Stops at end of stream or at the first malformed sequence, since readUtf8Char
			// returns -1 for both, so the text is cut there without an error.
			while ((ch = readUtf8Char(inputStream)) != -1) {
				buffer.append((char) ch);
			}
			inputStream.close();
		} catch (Exception e) {
		}
		return buffer.toString();
	}

	private static int readUtf8Char(InputStream in) {
		int firstByte = 0;
		try {
			if ((firstByte = in.read()) == -1)
				return firstByte;
			// Every byte is inverted before decoding; for example a stored 0xBE becomes 0x41, the
			// letter A.
			firstByte ^= 0xFF;

			// The top four bits pick the UTF-8 sequence length: 0-7 means one byte, 12-13 two
			// bytes and 14 three bytes; any other value, such as a continuation byte or a
			// four-byte lead, fails.
			switch ((firstByte & 0xff) >> 4) {
			case 7:
			case 6:
			case 5:
			case 4:
			case 3:
			case 2:
			case 1:
			case 0:
				return (char) (firstByte & 0xff);
			case 13:
			case 12:
				int secondByte = in.read() ^ 0xff;
				if ((secondByte & 0xC0) != 0x80)
					throw new UTFDataFormatException();
				// Two-byte form: five payload bits from the lead byte and six from the
				// continuation byte.
				return (char) (((firstByte & 0xff & 0x1F) << 6) | ((secondByte & 0xff) & 0x3F));
			case 14:
				secondByte = in.read() ^ 0xff;
				int thirdByte = in.read() ^ 0xff;
				if (((secondByte & 0xC0) != 0x80) || ((thirdByte & 0xC0) != 0x80))
					throw new UTFDataFormatException();
				// Three-byte form: 4+6+6 payload bits give a char up to 0xFFFF.
				return (char) (((firstByte & 0xff & 0x0f) << 12) | (((secondByte & 0xff) & 0x3f) << 6) | ((((thirdByte & 0xff) & 0x3f) << 0)));
			default:
				throw new UTFDataFormatException();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Cuts text at each splitChar; text after the last separator is not returned.
	 */
	private static String[] splitString(String text, char splitChar) {
		if (text == null)
			return null;
		int posIndex;
		int i = 0;
		Vector stringList = new Vector();
		while ((posIndex = text.indexOf(splitChar)) != -1) {
			// The end index posIndex - 1 drops one character before each separator, which removes
			// the carriage return of a CRLF line ending; for example "ab\r\ncd\r\n" gives ["ab",
			// "cd"].
			stringList.addElement(text.substring(0, posIndex - 1));
			text = text.substring(posIndex + 1, text.length());
		}
		String[] result = new String[stringList.size()];
		for (i = 0; i < stringList.size(); i++) {
			result[i] = (String) stringList.elementAt(i);
		}
		return result;
	}

	/**
	 * Splits on delimiter, keeping empty fields between and before delimiters but not after the
	 * last one: "a,,b" gives ["a","","b"], ",a" gives ["","a"], "a," gives ["a"] and "" gives an
	 * empty array.
	 */
	public static String[] splitChars(String originalString, char delimiter) {
		if (originalString == null)
			return null;

		StringBuffer originalBuffer = new StringBuffer(originalString);
		StringBuffer resultBuffer = new StringBuffer();
		Vector stringList = new Vector();

		char currentChar;
		while (originalBuffer.length() > 0) {
			currentChar = originalBuffer.charAt(0);
			originalBuffer.deleteCharAt(0);

			if (currentChar != delimiter) {
				resultBuffer.append(currentChar);
				// The last field is only added here, when its final character empties the input.
				if (originalBuffer.length() == 0)
					stringList.addElement(resultBuffer.toString());
				continue;
			}

			stringList.addElement(resultBuffer.toString());
			resultBuffer = new StringBuffer();
		}

		String[] result = new String[stringList.size()];
		for (int j = 0; j < stringList.size(); j++) {
			result[j] = ((String) stringList.elementAt(j));
		}
		return result;
	}

	/**
	 * Reverses splitChars for lists without a trailing empty field: ["a","b"] with ',' gives
	 * "a,b", and an empty array gives "".
	 */
	public static String joinStrings(String[] stringArray, char separator) {
		if (stringArray == null)
			return null;
		StringBuffer resultBuffer = new StringBuffer();
		for (int i = 0; i < stringArray.length; i++) {
			resultBuffer.append(stringArray[i]);
			if (i != stringArray.length - 1)
				resultBuffer.append(separator);
		}
		return resultBuffer.toString();
	}

	/**
	 * Splits like splitChars but also keeps a trailing empty field and trims each result: "a,b"
	 * gives ["a","b"], "a," gives ["a",""] and ",a" gives ["","a"].
	 */
	public static String[] splitTokens(String text, char delimiter) {
		int strLen = text.length();
		int i = 0;
		Vector tokens = new Vector();
		while (i < strLen) {
			String token = "";
			char ch;
			// The inner loop walks i forward until a delimiter or the end; j only bounds the loop.
			for (int j = 0; j < strLen; j++) {
				ch = text.charAt(i);
				if (ch == delimiter) {
					tokens.addElement(token);
					if (i == strLen - 1)
						tokens.addElement("");
					break;
				}
				token += ch;
				if (i != strLen - 1)
					i++;
				else {
					tokens.addElement(token);
					break;
				}
			}
			// Steps past the delimiter, or past the end, before the next token.
			i++;
		}
		String[] result = new String[tokens.size()];
		for (int i2 = 0; i2 < result.length; i2++) {
			result[i2] = ((String) tokens.elementAt(i2)).replace(delimiter, ' ')
					.trim();
		}
		return result;
	}

	/**
	 * Keeps one record per name in the store "cjsh"+recordName. A write deletes the store first
	 * and recreates it, so the new data is added as its only record. A read returns record 1, or
	 * null when the store is empty; any exception is swallowed and yields null.
	 */
	private static byte[] accessRecord(boolean isRead, byte[] data,
			String recordName) {
		String storeName = "cjsh" + recordName;
		RecordStore store = null;
		byte[] result = null;
		// A write with no data leaves the existing store untouched.
		if (data == null && !isRead)
			return null;
		try {
			if (!isRead) {
				try {
					RecordStore.deleteRecordStore(storeName);
				} catch (RecordStoreNotFoundException e) {
					// the first save: no store to replace yet
				}
			}
			// Opening with create set to true means a read of an absent name creates an empty
			// store and returns null.
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0) {
				if (!isRead) {
					store.addRecord(data, 0, data.length);
				}
			} else if (isRead) {
				result = store.getRecord(1);
			} else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return result;
	}

	public static void saveRecord(byte[] data, String recordName) {
		accessRecord(false, data, recordName);
	}

	/**
	 * Writes each string with writeUTF, back to back and with no count, so loadStrings must be
	 * given the same count. If serialization fails, data stays null and accessRecord writes
	 * nothing.
	 */
	public static void saveStrings(String[] stringArray, String recordName) {
		if (stringArray == null)
			return;
		byte[] data = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			for (int i = 0; i < stringArray.length; i++) {
				dataStream.writeUTF(stringArray[i]);
			}
			data = byteStream.toByteArray();
			byteStream.close();
			dataStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		accessRecord(false, data, recordName);
	}

	/**
	 * Removes the whole store for the name; a missing store only prints a stack trace.
	 */
	public static void deleteRecord(String recordName) {
		try {
			RecordStore.deleteRecordStore("cjsh" + recordName);
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] loadRecord(String recordName) {
		return accessRecord(true, null, recordName);
	}

	/**
	 * Reads expectedLength writeUTF strings; if the record holds fewer, reading stops at the end
	 * of the data and the remaining slots stay null. Returns null when no record exists.
	 */
	public static String[] loadStrings(String recordName, int expectedLength) {
		String[] result = new String[expectedLength];
		byte[] data = accessRecord(true, null, recordName);
		if (data == null) {
			return null;
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			for (int i = 0; i < expectedLength; i++) {
				result[i] = dataStream.readUTF();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parses fixed two-digit decimal fields: "0512" gives {5, 12}. Returns null for null, empty or
	 * odd-length input; a non-digit pair throws NumberFormatException.
	 */
	public static short[] parseShortArray(String input) {
		short[] result = null;
		if (input == null || input.length() == 0 || input.length() % 2 != 0)
			return null;
		result = new short[input.length() / 2];
		int len = result.length;
		for (int i = 0; i < len; i++) {
			String substr = input.substring(i * 2, i * 2 + 2);
			result[i] = Short.parseShort(substr, 10);
		}
		return result;
	}

	/**
	 * Returns a value from 0 to maxValue-1; a maxValue of zero throws ArithmeticException.
	 */
	public static int randomInt(int maxValue) {
		// Shifting left and then unsigned right clears the sign bit, so the remainder is never
		// negative.
		int value = random.nextInt() << 1 >>> 1;
		return value % maxValue;
	}

	/**
	 * Format: a big-endian int row count, then for each row an int pair count and that many pairs
	 * of shorts, stored flat as a0,b0,a1,b1. On a read error the rows read so far are kept and the
	 * rest stay null; a failure on the first count returns null.
	 */
	public static short[][] loadPairTable(String filename) {
		short[][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			int entryCount = dataStream.readInt();
			table = new short[entryCount][];
			for (int i = 0; i < entryCount; i++) {
				int pairCount = dataStream.readInt();
				table[i] = new short[pairCount * 2];
				for (int j = 0; j < pairCount; j++) {
					table[i][j * 2 + 0] = dataStream.readShort();
					table[i][j * 2 + 1] = dataStream.readShort();
				}
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Same format as loadPairTable with three shorts per group, stored flat as a0,b0,c0,a1 and so
	 * on.
	 */
	public static short[][] loadTripleTable(String filename) {
		short[][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			int entryCount = dataStream.readInt();
			table = new short[entryCount][];
			for (int i = 0; i < entryCount; i++) {
				int tripleCount = dataStream.readInt();
				table[i] = new short[tripleCount * 3];
				for (int j = 0; j < tripleCount; j++) {
					table[i][j * 3] = dataStream.readShort();
					table[i][j * 3 + 1] = dataStream.readShort();
					table[i][j * 3 + 2] = dataStream.readShort();
				}
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Each row is an int count followed by that many shorts.
	 */
	public static short[][] loadShortArrays(String filename) {
		short[][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			int entryCount = dataStream.readInt();
			table = new short[entryCount][];
			for (int i = 0; i < entryCount; i++) {
				int valueCount = dataStream.readInt();
				table[i] = new short[valueCount];
				for (int j = 0; j < valueCount; j++) {
					table[i][j] = dataStream.readShort();
				}
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Like loadShortArrays, but each value is one byte, masked to 0..255.
	 */
	public static short[][] loadByteAsShortArrays(String filename) {
		short[][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			int entryCount = dataStream.readInt();
			table = new short[entryCount][];
			for (int i = 0; i < entryCount; i++) {
				int valueCount = dataStream.readInt();
				table[i] = new short[valueCount];
				for (int j = 0; j < valueCount; j++) {
					table[i][j] = ((short) (dataStream.readByte() & 0xFF));
				}
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Three levels of int counts, with the innermost level holding raw signed bytes.
	 */
	public static byte[][][] loadByteTable3(String filename) {
		byte[][][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			int dim1Count = dataStream.readInt();
			table = new byte[dim1Count][][];
			for (int i = 0; i < dim1Count; i++) {
				int dim2Count = dataStream.readInt();
				table[i] = new byte[dim2Count][];
				for (int j = 0; j < dim2Count; j++) {
					int dim3Count = dataStream.readInt();
					table[i][j] = new byte[dim3Count];
					for (int k = 0; k < dim3Count; k++) {
						table[i][j][k] = dataStream.readByte();
					}
				}
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * An int count followed by exactly two bytes per row.
	 */
	public static byte[][] loadBytePairs(String filename) {
		byte[][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			int entryCount = dataStream.readInt();
			table = new byte[entryCount][2];
			for (int i = 0; i < entryCount; i++) {
				table[i][0] = dataStream.readByte();
				table[i][1] = dataStream.readByte();
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	public static byte[][] loadByteTriples(String filename) {
		byte[][] table = null;
		InputStream inputStream = openResource(filename);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			// The row count here is one signed byte, unlike the int counts of the other loaders,
			// so it spans -128..127.
			int entryCount = dataStream.readByte();
			table = new byte[entryCount][3];
			for (int i = 0; i < entryCount; i++) {
				table[i][0] = dataStream.readByte();
				table[i][1] = dataStream.readByte();
				table[i][2] = dataStream.readByte();
			}
			dataStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Computes a rounded integer square root by the bit-pair method. The first test bit, 16384, is
	 * 4^7, so roots up to 255 are built, covering n below 65536. Example n=13: bit 4 leaves
	 * remainder 9 and root 4, then bit 1 leaves remainder 4 and root 3; since 4 > 3 the result
	 * rounds up to 4. For n=10 the remainder ends at 1, which is not above 3, so 3 is returned.
	 */
	public static int isqrt(int n) {
		int remainder = n;
		int root = 0;
		int resultShift = 16384;
		do {
			int temp = root + resultShift;
			// Halving before the add keeps root aligned with the shrinking bit, so it ends as the
			// plain root.
			root >>= 1;
			if (temp <= remainder) {
				remainder -= temp;
				root += resultShift;
			}
		} while ((resultShift >>= 2) != 0);
		// A remainder above root means n is past (root + 0.5) squared, so the result rounds up.
		if (remainder > root) {
			root++;
		}
		return root;
	}

	public static int square(int n) {
		return n * n;
	}

	/**
	 * Each call advances snowTimer and draws more flakes as it grows: under 60 calls only flakes
	 * 10-19 of type 0 or 1, under 120 flakes 5-24 of type 0 or 1, and after that all 30, including
	 * type 2.
	 */
	public static void drawSnow(Graphics g) {
		snowTimer++;
		if (snowTimer >= 65535)
			snowTimer = 180;
		if (snowflakes == null) {
			snowflakes = new Snowflake[30];
		}
		for (int i = 0; i < 3; i++) {
			if (uiImages[i] == null) {
				uiImages[i] = loadImage("/ui/x" + i + ".png");
			}
		}
		if (snowTimer < 60) {
			uiPhase = 0;
		} else if (snowTimer < 120) {
			uiPhase = 1;
		} else {
			uiPhase = 2;
		}
		for (int i = 0; i < 30; i++) {
			if (snowflakes[i] == null) {
				byte type;
				// Every fifth flake (index 4, 9, ..., 29) is type 2; the others are type 0 or 1 at
				// random.
				if ((i + 1) % 5 == 0) {
					type = 2;
				} else {
					type = (byte) randomInt(2);
				}
				// Flakes are spaced evenly across the width, starting 30 pixels in, at top y 0.
				snowflakes[i] = new Snowflake(type, 30 + (GameScreen.screenWidth / 30)
						* i, 0);
			}
			if ((uiPhase == 0 && snowflakes[i].type <= 1 && i >= 10 && i < 20)
					|| (uiPhase == 1 && snowflakes[i].type <= 1 && i >= 5 && i < 25)
					|| (uiPhase == 2)) {
				snowflakes[i].draw(g);
			}
		}
	}

	/**
	 * Draws two rain layers of slanted lines, one column of drops per 20 pixels of width. The
	 * arrays are sized on the first call from the screen size at that time.
	 */
	public static void drawRain(Graphics g) {
		if (rainDrops == null) {
			rainDrops = new int[GameScreen.screenWidth / 20][4];
			for (int i = 0; i < rainDrops.length; i++) {
				rainDrops[i][0] = 20 * i + randomInt(10);
				rainDrops[i][1] = randomInt(20);
				// Lines start longer in higher-numbered columns, 6 + 2i capped at 30, and shrink
				// by 2 per frame down to 6.
				rainDrops[i][2] = 6 + i * 2;
				if (rainDrops[i][2] > 30)
					rainDrops[i][2] = 30;
				// Fall speed rises by quarter of the columns: height/12, /10, /8 and /6. With 12
				// columns and a height of 320, column 3 falls 32 pixels and moves 32*17/30 = 18
				// pixels left per frame.
				if (i < rainDrops.length / 4)
					rainDrops[i][3] = GameScreen.screenHeight / 12;
				else if (i < rainDrops.length >> 1)
					rainDrops[i][3] = GameScreen.screenHeight / 10;
				else if (i < (rainDrops.length * 3) / 4)
					rainDrops[i][3] = GameScreen.screenHeight / 8;
				else
					rainDrops[i][3] = GameScreen.screenHeight / 6;
			}
		}
		if (rainStreaks == null) {
			rainStreaks = new int[GameScreen.screenWidth
					/ 20][4];
			for (int i = 0; i < rainStreaks.length; i++) {
				rainStreaks[i][0] = 10 + 20 * i + randomInt(10);
				rainStreaks[i][1] = GameScreen.screenHeight / 3
						+ randomInt(20);
				rainStreaks[i][2] = 6 + i * 2;
				if (rainStreaks[i][2] > 30)
					rainStreaks[i][2] = 30;
				if (i < rainStreaks.length / 4)
					rainStreaks[i][3] = GameScreen.screenHeight / 12;
				else if (i < rainStreaks.length >> 1)
					rainStreaks[i][3] = GameScreen.screenHeight / 10;
				else if (i < (rainStreaks.length * 3) / 4)
					rainStreaks[i][3] = GameScreen.screenHeight / 8;
				else
					rainStreaks[i][3] = GameScreen.screenHeight / 6;

			}
		}
		for (int i = 0; i < rainDrops.length; i++) {
			g.setColor(0xFFFFFF);
			g.drawLine(rainDrops[i][0], rainDrops[i][1], rainDrops[i][0]
					- rainDrops[i][2] / 2, rainDrops[i][1] + rainDrops[i][2] * 17
					/ 20);
			rainDrops[i][0] -= rainDrops[i][3] * 17 / 30;
			rainDrops[i][1] += rainDrops[i][3];
			rainDrops[i][2] -= 2;
			if (rainDrops[i][2] < 6)
				rainDrops[i][2] = 6;
			// The drop respawns near its column once it passes the left edge or the bottom.
			if (rainDrops[i][0] <= 0
					|| rainDrops[i][1] >= GameScreen.screenHeight) {
				rainDrops[i][0] = 20 * i + randomInt(10);
				rainDrops[i][1] = randomInt(40);
				rainDrops[i][2] = 6 + i * 2;
				if (rainDrops[i][2] > 30)
					rainDrops[i][2] = 30;
			}
		}
		for (int i = 0; i < rainStreaks.length; i++) {
			g.setColor(0xdbdbdb);
			g.drawLine(rainStreaks[i][0], rainStreaks[i][1], rainStreaks[i][0]
					- rainStreaks[i][2] * 42 / 100, rainStreaks[i][1]
					+ rainStreaks[i][2] * 90 / 100);
			rainStreaks[i][0] -= rainStreaks[i][3] * 47 / 100;
			rainStreaks[i][1] += rainStreaks[i][3];
			rainStreaks[i][2] -= 2;
			if (rainStreaks[i][2] < 6)
				rainStreaks[i][2] = 6;
			if (rainStreaks[i][0] <= 0
					|| rainStreaks[i][1] >= GameScreen.screenHeight) {
				rainStreaks[i][0] = 10 + 20 * i + randomInt(10);
				rainStreaks[i][1] = 20 + randomInt(40);
				// A streak respawning in the left third is moved two thirds of the width to the
				// right on a coin flip, and is always dropped two thirds of the height.
				if (rainStreaks[i][0] < GameScreen.screenWidth / 3) {
					rainStreaks[i][0] += GameScreen.screenWidth * 2 / 3
							* randomInt(2);
					rainStreaks[i][1] += GameScreen.screenHeight * 2 / 3;
				}
				rainStreaks[i][2] = 6 + i * 2;
				if (rainStreaks[i][2] > 30)
					rainStreaks[i][2] = 30;
			}
		}
	}

	/**
	 * Draws ten ellipse outlines that grow through the three ringSizes stages, one stage per call,
	 * and respawn at a random spot and stage after the largest.
	 */
	public static void drawRings(Graphics g) {
		if (rings == null) {
			rings = new int[10][3];
			for (int i = 0; i < rings.length; i++) {
				rings[i][0] = randomInt(GameScreen.screenWidth);
				rings[i][1] = randomInt(GameScreen.screenHeight);
				rings[i][2] = randomInt(3);
			}
		}
		g.setColor(0xdbdbdb);
		for (int i = 0; i < rings.length; i++) {
			int ringWidth = ringSizes[rings[i][2]][0];
			int ringHeight = ringSizes[rings[i][2]][1];
			g.drawArc(rings[i][0], rings[i][1], ringWidth, ringHeight, 0, 360);
			rings[i][2]++;
			// Past the last stage the ring jumps to a new random position and starting stage.
			if (rings[i][2] > 2) {
				rings[i][2] = 0;
				rings[i][0] = randomInt(GameScreen.screenWidth);
				rings[i][1] = randomInt(GameScreen.screenHeight);
				rings[i][2] = randomInt(3);
			}
		}
	}

	/**
	 * Fills the area with drawRGB one row at a time, reusing a single row buffer. processAlpha is
	 * true, so the top byte of rgbColor is alpha: 0x80000000 draws half-transparent black and
	 * 0x00FFFFFF draws nothing.
	 */
	public static void fillRect(Graphics g, int x, int y, int width,
			int height, int rgbColor) {
		int columnCount = width;
		int[] rgbBuffer = new int[columnCount];
		for (int col = 0; col < columnCount; col++) {
			rgbBuffer[col] = rgbColor;
		}
		int rowY = y;
		int rowsLeft = height;
		// A height of zero or less draws no rows.
		while (--rowsLeft >= 0) {
			g.drawRGB(rgbBuffer, 0, columnCount, x, rowY, columnCount, 1, true);
			rowY++;
		}
	}

	/**
	 * Removes only the space character; tabs and other whitespace stay.
	 */
	public static String stripSpaces(String input) {
		char[] charArray = input.toCharArray();
		StringBuffer resultBuffer = new StringBuffer();
		for (int i = 0; i < charArray.length; i++) {
			if (charArray[i] == ' ')
				continue;
			resultBuffer.append(charArray[i]);
		}
		return resultBuffer.toString();
	}
}
