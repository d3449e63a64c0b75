/*
 * Loads and serves the game's static data and its saved records. loadResources reads /res/res.bin
 * once into parallel per-index arrays of kinds, widths, heights and decoded objects. Entries
 * flagged for on-demand loading are filled from their own /res/rN.bin the first time getResource
 * asks for them. loadLanguage fills texts from /res/text.lng, and getText, formatText and
 * truncateLine read or rewrite those strings. Saved data lives in one record store per slot,
 * cached in records and tracked by the loadedBits and dirtyBits masks, so loadRecord and
 * storeRecord work in memory and saveRecord writes back, with failures reported through
 * storeError.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameData
{
	static final int MBOOSTER_MAX_INSTANCES = 0;

	/**
	 * Stored as short but read back through a 0xFFFF mask by getWidth and getHeight, so sizes up
	 * to 65535 survive; for images this is the image size, for grids the column and row counts.
	 */
	private static short[] widths;

	private static short[] heights;

	// Per resource: low 6 bits are the kind, 0x40 marks an entry without data,
	// 0x80 marks data kept in its own file and loaded on demand
	private static byte[] types;

	/**
	 * Decoded object per index: an Image, or a byte[], short[] or int[] grid; null until loaded,
	 * and unload sets it back to null.
	 */
	private static Object[] resources;

	/**
	 * Sized to the resource count plus 16 spare slots.
	 */
	private static int resourceCapacity;
	static int totalResources;
	static int loadIndex;

	private static String[] languageCodes;

	public static String currentLanguage;

	public static int languageIndex;
	public static String[] texts;
	static String[] baseTexts;

	static String[] pendingTexts;

	static int pendingIndex;
	/**
	 * Output slots written by truncateLine, created with 24 entries on first use.
	 */
	static String[] displayLines;

	/**
	 * 0 for success, 1 when the record store is missing or empty, 2 when it is full, 3 for any
	 * other failure; each store read or write resets it first.
	 */
	private static int storeError;
	/**
	 * Slots are parallel arrays indexed like the bits of loadedBits and dirtyBits, so a slot index
	 * must stay below 32.
	 */
	static String[] recordNames;

	static byte[][] records;

	// A record queued to be saved by SaveManager.store
	static byte[] pendingRecord;

	/**
	 * Bit i is set once slot i holds the store's content or a value given to storeRecord;
	 * loadRecord skips the read while it is set.
	 */
	private static int loadedBits;

	/**
	 * Bit i is set when slot i differs from what was last saved; saveRecord clears it only after a
	 * successful write.
	 */
	static int dirtyBits;

	/**
	 * Shared four-int buffer in the layout setRect writes.
	 */
	public static final int[] rectScratch;

	static
	{
		totalResources = 0;
		loadIndex = 0;
		languageCodes = new String[]
		{ "EN", "FR", "IT", "DE", "ES" };
		pendingIndex = 0;
		storeError = 0;
		loadedBits = 0;
		dirtyBits = 0;
		rectScratch = new int[4];
	}

	/**
	 * Returns null before any language is loaded or for index -1; any other negative index is
	 * masked to its low byte, so -2 reads entry 254. In the alternate orientation resource 0 acts
	 * as a key/value table: a row whose first column equals the index redirects to the string
	 * named in its second column.
	 */
	public static final String getText(int index)
	{
		if (texts == null)
		{
			return null;
		} else if (index == -1)
		{
			return null;
		} else if (index < 0)
		{
			index &= 255;
		}

		int alternative;
		if (GameScreen.isAltOrientation() && isLoaded(0) && (alternative = lookupColumn(0, 0, index, 1)) >= 0)
		{
			index = alternative;
		}

		return texts[index];
	}

	/**
	 * Stores the text unchanged when it fits; otherwise reserves room for three dots, finds the
	 * first prefix length i whose width reaches the reduced limit, and keeps i - 1 characters plus
	 * "...". If the first five characters reach the limit, four are kept.
	 */
	public static final void truncateLine(String text, int index, int maxWidth, Font font)
	{
		if (displayLines == null)
		{
			displayLines = new String[24];
		}

		int textWidth;
		if ((textWidth = GlyphTable.stringWidth(font, text)) <= maxWidth)
		{
			displayLines[index] = text;
		} else
		{
			maxWidth -= GlyphTable.charWidth(font, '.') * 3;
			int textLength = text.length();
			int i;

			for (i = 0; i < textLength && GlyphTable.substringWidth(font, text, 0, i) < maxWidth; ++i)
			{
			}

			displayLines[index] = (new StringBuffer()).append(text.substring(0, i - 1)).append("...").toString();
		}
	}

	// Replaces %1..%9 markers with the given values
	private static int fillPlaceholders(StringBuffer buffer, String[] values)
	{
		int i;
		int processed;
		int placeholderValue;
		processed = 0;
		int valueCount;
		valueCount = values.length;

		// Stops once as many markers as there are values have been handled, so with one value only
		// the first marker is replaced even if it reads %2.
		for (i = 0; i < buffer.length() - 1 && processed < valueCount; ++i)
		{
			if (buffer.charAt(i) == 37 && Character.isDigit(buffer.charAt(i + 1)))
			{
				// Digit d selects values[d - 1]: "Score %1 of %2" with {"5", "9"} becomes "Score 5
				// of 9".
				placeholderValue = buffer.charAt(i + 1) - 48 - 1;
				// Both deletes use index i because the first one shifts the digit into that place.
				buffer.deleteCharAt(i);
				buffer.deleteCharAt(i);

				if (values[placeholderValue] != null)
				{
					buffer.insert(i, values[placeholderValue]);
				} else
				{
					// Nothing was inserted: the next pass looks at the character now at i.
					--i;
				}

				++processed;
			}
		}

		// The count includes markers whose value was null and which were only removed.
		return processed;
	}

	public static final void setText(int index, String value)
	{
		formatText(index, new String[]
		{ value });
	}

	public static final void setText(int index, String first, String second)
	{
		formatText(index, new String[]
		{ first, second });
	}

	/**
	 * Always starts from baseTexts, the unformatted copy, so a string can be formatted again with
	 * new values; only the first 45 strings have such a copy.
	 */
	public static final void formatText(int index, String[] values)
	{
		StringBuffer buffer;
		fillPlaceholders(buffer = new StringBuffer(baseTexts[index]), values);
		texts[index] = buffer.toString();
	}

	/**
	 * A count of zero or less leaves pendingTexts null; pendingIndex restarts at 0 either way.
	 */
	public static final void allocatePending(int count)
	{
		pendingIndex = 0;
		pendingTexts = count > 0 ? new String[count] : null;
	}

	/**
	 * The index picks from the fixed EN, FR, IT, DE, ES list.
	 */
	public static void selectLanguage(int index)
	{
		loadLanguage(languageCodes[index]);
	}

	/**
	 * Reloads only when the language changes. The header is a short, a byte, an unsigned language
	 * count and a string count. Each table entry is a two-byte code and a two-byte offset. A file
	 * with a single language is used whatever code is asked for; a code that a larger file lacks
	 * gets its first language.
	 */
	public static void loadLanguage(String desiredLanguage)
	{
		if (currentLanguage == null || !currentLanguage.equals(desiredLanguage))
		{
			texts = null;
			baseTexts = null;
			DataInputStream languageStream = openResource("/res/text.lng");
			boolean selectedFound = false;

			try
			{
				languageStream.readShort();
				languageStream.readByte();
				int languageCount = languageStream.readUnsignedByte();
				short stringCount = languageStream.readShort();
				int offset = 0;

				for (int index = 0; index < languageCount; ++index)
				{
					// The two code bytes in the file are skipped; matching compares the requested
					// code with languageCodes at the same position.
					languageStream.readByte();
					languageStream.readByte();
					// The first language is read too, and serves when the code asked for is absent.
					if (index != 0 && !desiredLanguage.equals(languageCodes[index]) && languageCount != 1)
					{
						languageStream.read();
						languageStream.read();
					} else
					{
						selectedFound = true;
						languageIndex = index;
						// The offset counts from the end of the table, where skipBytes starts;
						// masking reads it as unsigned, up to 65535.
						offset = languageStream.readShort() & '\uffff';
					}
				}

				if (selectedFound)
				{
					if (texts == null)
					{
						texts = new String[stringCount];
					}

					currentLanguage = desiredLanguage;
					languageStream.skipBytes(offset);

					for (int i = 0; i < stringCount; ++i)
					{
						texts[i] = languageStream.readUTF();
					}
				}
			} catch (Exception e)
			{
			} finally
			{
				closeQuietly(languageStream);
			}

			// Keeps an unformatted copy of the first 45 strings for formatText.
			baseTexts = new String[45];
			System.arraycopy(texts, 0, baseTexts, 0, 45);
		}
	}

	public static final int getType(int index)
	{
		// Strips the two flag bits, leaving a kind from 0 to 63.
		return types[index] & 63;
	}

	public static final byte[] getBytes(int index)
	{
		return (byte[]) getResource(index);
	}

	private static byte[] getBinary(int index)
	{
		return (byte[]) getResource(index);
	}

	public static final short[] getShorts(int index)
	{
		return (short[]) getResource(index);
	}

	public static final int[] getInts(int index)
	{
		return (int[]) getResource(index);
	}

	/**
	 * False for negative indexes, before loadResources has run, and for on-demand entries not yet
	 * read.
	 */
	public static final boolean isLoaded(int index)
	{
		return index >= 0 && resources != null && resources[index] != null;
	}

	/**
	 * An entry flagged 0x80 with no object yet is read from its own file, whose first byte is the
	 * type passed to readResource. Read errors are swallowed, so the result can still be null.
	 */
	public static final Object getResource(int index)
	{
		Object object;
		if ((object = resources[index]) == null && (types[index] & -128) != 0)
		{
			DataInputStream resourceStream = openResource(resourcePath(index, ".bin"));

			try
			{
				readResource(resourceStream, index, resourceStream.readByte());
			} catch (Exception e)
			{
			} finally
			{
				closeQuietly(resourceStream);
			}

			object = resources[index];
		}

		return object;
	}

	public static final String resourcePath(int index, String extension)
	{
		// Index 12 with ".bin" gives /res/r12.bin; entries without the 0x80 flag give null.
		return (types[index] & -128) != 0 ? (new StringBuffer()).append("/res/r").append(index).append(extension).toString() : null;
	}

	public static final void unload(int index)
	{
		resources[index] = null;
		// Dropping the reference lets a later getResource of an on-demand entry read its file
		// again.
		System.gc();
	}

	public static final int getWidth(int index)
	{
		return widths[index] & '\uffff';
	}

	public static final int getHeight(int index)
	{
		return heights[index] & '\uffff';
	}

	/**
	 * Progress steps are set to the resource count plus 119 and advance by one per entry. Any
	 * exception or out-of-memory error ends the loop and leaves later entries empty, yet the
	 * controls are still initialised afterwards.
	 */
	protected static final void loadResources()
	{
		DataInputStream resourceStream = openResource("/res/res.bin");

		try
		{
			// Each entry in res.bin is a type byte followed by that kind's data.
			types = new byte[resourceCapacity = (totalResources = resourceStream.readShort()) + 16];
			widths = new short[resourceCapacity];
			heights = new short[resourceCapacity];
			resources = new Object[resourceCapacity];
			ControlState.loadSteps = totalResources + 119;
			GameScreen.refresh();
			loadIndex = 0;

			for (int index = 0; index < totalResources; ++index)
			{
				byte type = resourceStream.readByte();
				readResource(resourceStream, loadIndex, type);
				ControlState.setLoadStep(++loadIndex);
			}
		} catch (OutOfMemoryError outOfMemoryError)
		{
		} catch (Exception e)
		{
		} finally
		{
			closeQuietly(resourceStream);
		}

		System.gc();
		ControlState.initControls();
	}

	/**
	 * An entry flagged 0x40 records its type only. One flagged 0x80 reads no data here, so its
	 * size stays 0 until getResource loads it. Otherwise kind 1 is an encoded image after an
	 * unsigned short length; kinds 2 and 9 are byte grids, 3 a short grid and 4 an int grid, each
	 * after an unsigned width and height. Kind 7 sets the control layout in GameScreen and
	 * ControlState and stores no object, so isLoaded stays false for it.
	 */
	private static final void readResource(DataInputStream input, int index, byte type) throws IOException
	{
		int width = 0;
		int height = 0;
		if ((type & 64) != 0)
		{
			types[index] = type;
		} else
		{
			if ((type & -128) == 0)
			{
				if (type == 1)
				{
					byte[] buffer = new byte[input.readUnsignedShort()];
					readFully(input, buffer);
					Image image = Image.createImage(buffer, 0, buffer.length);
					width = image.getWidth();
					height = image.getHeight();
					resources[index] = image;
				}

				if (type == 2 || type == 9)
				{
					width = input.readUnsignedShort();
					height = input.readUnsignedShort();
					byte[] pixels = new byte[width * height];
					readFully(input, pixels);
					resources[index] = pixels;
				}

				if (type == 3)
				{
					width = input.readUnsignedShort();
					height = input.readUnsignedShort();
					short[] values = new short[width * height];
					int shortLength = values.length;

					for (int i = 0; i < shortLength; ++i)
					{
						values[i] = input.readShort();
					}

					resources[index] = values;
				}

				if (type == 4)
				{
					width = input.readUnsignedShort();
					height = input.readUnsignedShort();
					int[] values = new int[width * height];
					readInts(input, values);
					resources[index] = values;
				}

				if (type == 7)
				{
					int softKeyCount;
					// Soft keys take four bytes each, control pairs two, panel headers six and
					// panel rows seven; panel and row counts are read as signed bytes.
					byte[][] softKeys = new byte[softKeyCount = input.readUnsignedByte()][4];

					int i;
					for (i = 0; i < softKeyCount; ++i)
					{
						readFully(input, softKeys[i]);
					}

					GameScreen.softKeys = softKeys;
					byte[] defaultStates = new byte[input.readUnsignedByte()];
					readFully(input, defaultStates);
					ControlState.defaultStates = defaultStates;
					int pairCount;
					byte[][] controlPairs = new byte[pairCount = input.readUnsignedByte()][2];

					for (i = 0; i < pairCount; ++i)
					{
						readFully(input, controlPairs[i]);
					}

					ControlState.controlPairs = controlPairs;
					byte panelCount;
					byte[][] panelHeaders = new byte[panelCount = input.readByte()][6];

					for (i = 0; i < panelCount; ++i)
					{
						readFully(input, panelHeaders[i]);
					}

					ControlState.panelHeaders = panelHeaders;
					byte[][][] panelRows = new byte[panelCount][][];

					for (i = 0; i < panelCount; ++i)
					{
						byte rowCount;
						rowCount = input.readByte();
						panelRows[i] = new byte[rowCount][7];

						for (int j = 0; j < rowCount; ++j)
						{
							readFully(input, panelRows[i][j]);
						}
					}

					ControlState.panelRows = panelRows;
				}
			}

			// When getResource loads an on-demand entry, types[index] already holds its flags, so
			// the plain type from the file does not replace them.
			if (types[index] == 0)
			{
				types[index] = type;
			}

			widths[index] = (short) width;
			heights[index] = (short) height;
		}
	}

	/**
	 * The high byte stays signed, so the result is a signed 16-bit value: bytes 0xFF, 0x10 give
	 * -240.
	 */
	public static final int readBigEndianShort(byte[] buffer, int offset)
	{
		return buffer[offset] << 8 | buffer[offset + 1] & 255;
	}

	/**
	 * Returns the number of bytes read, which is less than the buffer length if the stream ends
	 * first; a short read throws nothing.
	 */
	public static final int readFully(DataInputStream input, byte[] buffer) throws IOException
	{
		int required;
		int offset;
		required = buffer.length;
		offset = 0;

		int read;

		do
		{
			if ((read = input.read(buffer, offset, required - offset)) == -1)
			{
				break;
			}
		}
		while ((offset += read) < required);

		return offset;
	}

	/**
	 * Reads big-endian ints until the buffer is full; a stream that ends early makes readInt throw
	 * EOFException.
	 */
	private static void readInts(DataInputStream input, int[] buffer) throws IOException
	{
		int i;
		int length = buffer.length;

		for (i = 0; i < length; ++i)
		{
			buffer[i] = input.readInt();
		}

	}

	private static DataInputStream openResource(String path)
	{
		InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(path);
		return new DataInputStream(inputStream);
	}

	/**
	 * Grids are row-major, so with width 4, row 2 column 1 is element 9. The array is fetched
	 * before getWidth runs, so an on-demand entry is loaded before its width is read. Kind 2 bytes
	 * come back signed and kind 9 unsigned, so 0xC8 gives -56 or 200; any other kind gives 0.
	 */
	public static final int getPixel(int resource, int row, int column)
	{
		switch (getType(resource))
		{
			case 2:
				return getBytes(resource)[row * getWidth(resource) + column];
			case 3:
				return getShorts(resource)[row * getWidth(resource) + column];
			case 4:
				return getInts(resource)[row * getWidth(resource) + column];
			case 9:
				return getBinary(resource)[row * getWidth(resource) + column] & 255;
			default:
				return 0;
		}
	}

	/**
	 * Same kinds and signedness as getPixel, with a flat index instead of row and column.
	 */
	public static final int getSample(int resource, int index)
	{
		switch (getType(resource))
		{
			case 2:
				return getBytes(resource)[index];
			case 3:
				return getShorts(resource)[index];
			case 4:
				return getInts(resource)[index];
			case 9:
				return getBinary(resource)[index] & 255;
			default:
				return 0;
		}
	}

	// Returns the first row whose value in the given column matches, or -1
	public static final int indexOfValue(int resource, int column, int value)
	{
		int height = getHeight(resource);

		for (int i = 0; i < height; ++i)
		{
			if (value == getPixel(resource, i, column))
			{
				return i;
			}
		}

		return -1;
	}

	// Finds the first row whose key column matches and returns its value column, or -1
	public static final int lookupColumn(int resource, int keyColumn, int key, int valueColumn)
	{
		// A linear scan over every row; getText uses it on resource 0 to redirect string indexes.
		int height = getHeight(resource);

		for (int i = 0; i < height; ++i)
		{
			if (key == getPixel(resource, i, keyColumn))
			{
				return getPixel(resource, i, valueColumn);
			}
		}

		return -1;
	}

	public static final DataInputStream toDataStream(byte[] data)
	{
		ByteArrayInputStream arrayStream = new ByteArrayInputStream(data);
		return new DataInputStream(arrayStream);
	}

	public static final void closeQuietly(InputStream input)
	{
		try
		{
			input.close();
		} catch (Exception e)
		{
		}

	}

	public static final void closeQuietly(OutputStream output)
	{
		try
		{
			output.close();
		} catch (Exception e)
		{
		}

	}

	/**
	 * Returns the last store error and resets it to 0, so each error is reported once.
	 */
	public static final int takeError()
	{
		int error;
		error = storeError;
		storeError = 0;
		return error;
	}

	/**
	 * Reads the store only the first time; a failed read leaves the bit clear, so the next call
	 * tries again, and records[index] holds null meanwhile.
	 */
	public static final byte[] loadRecord(int index, boolean modified)
	{
		int bit = 1 << index;
		if ((loadedBits & bit) == 0)
		{
			records[index] = readRecordStore(recordNames[index]);
			if (storeError == 0)
			{
				loadedBits |= bit;
			}
		}

		return records[index];
	}

	/**
	 * Always uses slot 0, decoding its bytes as big-endian ints; trailing bytes beyond a multiple
	 * of four are ignored, so 10 bytes give 2 ints. The cached bytes are dropped afterwards, so
	 * the next call reads the store again.
	 */
	public static final int[] loadIntRecord(int index)
	{
		int[] values;
		values = null;
		byte[] recordData = loadRecord(0, false);
		if (storeError == 0)
		{
			DataInputStream dataStream = toDataStream(recordData);
			values = new int[recordData.length >> 2];

			try
			{
				readInts(dataStream, values);
			} catch (Exception e)
			{
			} finally
			{
				closeQuietly(dataStream);
			}

			records[0] = null;
			loadedBits &= ~1;
		}

		return values;
	}

	/**
	 * Marks the slot dirty only when the content changes: null to data, data to null, a new
	 * length, or any differing byte. The slot counts as loaded afterwards, so a later loadRecord
	 * returns this data rather than reading the store.
	 */
	public static final void storeRecord(int index, byte[] data)
	{
		int bit = 1 << index;
		boolean wasModified = records[index] == null && data != null;
		wasModified |= records[index] != null && data == null;
		wasModified |= records[index] != null && data != null && records[index].length != data.length;
		if (!wasModified && records[index] != null && data != null && records[index].length == data.length)
		{
			int length = data.length;

			for (int i = 0; i < length; ++i)
			{
				if (records[index][i] != data[i])
				{
					wasModified = true;
					break;
				}
			}
		}

		records[index] = data;
		if (wasModified)
		{
			dirtyBits |= bit;
		}

		loadedBits |= bit;
	}

	/**
	 * The index is not used; the ints always go to slot 0 as four big-endian bytes each.
	 */
	public static final void storeInts(int index, int[] values)
	{
		storeRecord(0, intsToBytes(values));
	}

	private static byte[] intsToBytes(int[] values)
	{
		int length = values.length;
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream(length << 2);
		DataOutputStream outputStream = new DataOutputStream(arrayStream);

		try
		{
			for (int i = 0; i < length; ++i)
			{
				outputStream.writeInt(values[i]);
			}
		} catch (Exception e)
		{
		} finally
		{
			closeQuietly(outputStream);
		}

		return arrayStream.toByteArray();
	}

	/**
	 * Writes only a slot that is both dirty and loaded. An empty store gets a new record;
	 * otherwise the first record the enumeration returns is overwritten. Null data writes nothing
	 * yet counts as success and clears the dirty bit, while a failed write leaves the bit set for
	 * a later call.
	 */
	public static final void saveRecord(int index)
	{
		if ((dirtyBits & loadedBits & 1 << index) != 0)
		{
			String recordName = recordNames[index];
			byte[] data = records[index];
			storeError = 0;
			RecordStore recordStore = null;
			if (data != null)
			{
				try
				{
					if ((recordStore = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0)
					{
						recordStore.addRecord(data, 0, data.length);
					} else
					{
						RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
						int recordId = enumeration.nextRecordId();
						enumeration.destroy();
						recordStore.setRecord(recordId, data, 0, data.length);
					}
				} catch (RecordStoreFullException recordStoreFullException)
				{
					storeError = 2;
				} catch (Exception e)
				{
					storeError = 3;
				} finally
				{
					if (recordStore != null)
					{
						try
						{
							recordStore.closeRecordStore();
						} catch (Exception e)
						{
						}
					}

				}
			}

			if (storeError == 0)
			{
				dirtyBits &= ~(1 << index);
			}
		}

	}

	/**
	 * Opens without creating, so a missing store reports error 1 instead of making an empty one;
	 * only record id 1 is read.
	 */
	private static final byte[] readRecordStore(String name)
	{
		storeError = 0;
		byte[] recordData = null;
		RecordStore recordStore = null;
		try
		{

			if ((recordStore = RecordStore.openRecordStore(name, false)).getNumRecords() == 0)
			{
				storeError = 1;
			} else
			{
				recordData = recordStore.getRecord(1);
			}
		} catch (RecordStoreNotFoundException recordStoreNotFoundException)
		{
			storeError = 1;
		} catch (RecordStoreFullException recordStoreFullException)
		{
			storeError = 2;
		} catch (Exception e)
		{
			storeError = 3;
		} finally
		{
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				} catch (Exception e)
				{
				}
			}

		}

		return recordData;
	}

	/**
	 * Deletes the whole store, ignoring failures, and clears the cached data and both bits so the
	 * next loadRecord reads afresh.
	 */
	public static final void deleteRecord(int index)
	{
		String storeName;
		if ((storeName = recordNames[index]) != null)
		{
			try
			{
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e)
			{
			}
		}

		records[index] = null;
		int bit = 1 << index;
		dirtyBits &= ~bit;
		loadedBits &= ~bit;
	}

	/**
	 * Stores left, top, right and bottom rather than a size: x 10, y 20, width 5, height 8 gives
	 * {10, 20, 15, 28}.
	 */
	public static final void setRect(int[] rect, int x, int y, int width, int height)
	{
		rect[0] = x;
		rect[2] = x + width;
		rect[1] = y;
		rect[3] = y + height;
	}
}
