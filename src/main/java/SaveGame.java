import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * Class which handles the reading, writing, deleting of saved game's summary
 * data to the record store.
 */

final class SaveGame
{

	public static String		lastText	= "";
	public static String		modeNames[]	= null, levelNames[] = null;

	public static byte			recordBuffer[]	= new byte[16], headerBytes[] = new byte[16];
	public static RecordStore	store			= null;

	/**
     * Initializes the mode and category names
     */
	public static final void initNames( )
	{
		modeNames = new String[4];
		levelNames = new String[3];

		modeNames[0] = "CLASSIC";
		modeNames[2] = "SITUATION";
		modeNames[3] = "PUZZLE";
		modeNames[1] = "SPEED CHESS";

		levelNames[0] = TextRenderer.getString(41);
		levelNames[1] = TextRenderer.getString(42);
		levelNames[2] = TextRenderer.getString(43);

	}

	/**
     * Opens the RMS record store and creates the records if necessary.
     */

	public static final void ensureStore( )
	{
		try
		{

			openStore();
			int noRecords = store.getNumRecords();
			if (noRecords == 0)
			{
				// Four 16 byte summary records per profile, all marked empty. In a new store RMS
				// numbers them 1 up to the count.
				int count = ProfileStore.profileCount * 4;
				for (int i = 0; i < count; i++)
				{
					clearRecord(i);
					store.addRecord(recordBuffer, 0, 16);
				}
			}
			closeStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
     * Opens the RMS record store.
     */
	public static final void openStore( )
	{
		try
		{
			// Closing first keeps opens from piling up, since RMS needs one close per open.
			if (store != null)
				closeStore();
			store = RecordStore.openRecordStore("SAVED_GAMES", true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
     * Closes the RMS record store.
     */
	public static final void closeStore( )
	{
		try
		{
			// When store is null this throws, and the exception is only printed.
			store.closeRecordStore();
			store = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
     * Reads the record data from the RMS based on specified profile and slot  
     * indices and stores it in a byte array.
     * @param profile profile  
     * @param slot slot
     * @return a boolean value which indicates whether a filled
     * record was loaded.
     */
	public static final boolean loadRecord( int profile, int slot )
	{
		try
		{

			if (levelNames == null)
				initNames();
			// With 0-based indices the id is profile * 4 + slot + 1, so profile 1, slot 2 reads
			// record 7. saveEntry and clearEntry use the same formula.
			profile++;
			slot++;
			openStore();
			// recordBuffer is replaced by the returned array.
			recordBuffer = store.getRecord(profile * 4 + slot - 4);
			closeStore();

			// A first byte of -1 marks an empty summary.
			if (recordBuffer[0] != -1)
				return true;
			else
				return false;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
     * Resets the record buffer to an empty record.
     * @param recordIndex unused
     */

	public static final void clearRecord( int recordIndex )
	{

		// Only bytes 0 to 11 are reset, and bytes 12 to 15 keep their last values. recordIndex is
		// not read.
		recordBuffer[0] = -1;
		recordBuffer[1] = 0;
		for (byte i = 0; i < 10; i++)
		{
			recordBuffer[2 + i] = 0;
		}
	}

	/**
     * Returns the string name of the mode for specified profile and slot.
     * @param profile profile index
     * @param slot slot index
     */
	public static final String getModeName( int profile, int slot )
	{
		// The mode byte indexes modeNames directly, so it must be 0 to 3 as written by
		// setModeIndex.
		if (loadRecord(profile, slot))
			return modeNames[recordBuffer[0]];
		return "-----";
	}

	/**
     * Returns a string name of the category  for specified profile and slot.
     * @param profile profile index
     * @param slot slot index
     */
	public static final String getLevelName( int profile, int slot )
	{
		if (loadRecord(profile, slot))
			return levelNames[recordBuffer[1]];
		return "";
	}

	/**
     * Returns the mode index for specified profile and slot.
     * @param profile profile index
     * @param slot slot index
     * @return mode index for specified profile and slot.
     */
	public static final byte getModeIndex( int profile, int slot )
	{
		if (loadRecord(profile, slot))
			return recordBuffer[0];
		return -1;
	}

	/**
     * Returns the category index for specified profile and slot
     * @param profile profile index
     * @param slot slot index
     * @return level index  for specified profile and slot.
     */
	public static final byte getLevelIndex( int profile, int slot )
	{
		if (loadRecord(profile, slot))
			return recordBuffer[1];
		return -1;
	}

	/**
     * Returns a string value of date of last written record for specified profile and slot
     * @param profile profile index
     * @param slot slot index
     * @return Date string.
     */
	public static final String getDateText( int profile, int slot )
	{

		if (loadRecord(profile, slot))
		{
			// Shows the stored digits as DD/MM/YY.
			lastText = (char) recordBuffer[2] + "" + (char) recordBuffer[3] + "/" + (char) recordBuffer[4] + ""
					+ (char) recordBuffer[5] + "/" + (char) recordBuffer[6] + "" + (char) recordBuffer[7] + "";
			return lastText;

		}
		return "";
	}

	/**
     * Returns a string value of time of last written record for specified profile and slot.
     * @param profile profile index
     * @param slot slot index
     * @return Time string.
     */
	public static final String getTimeText( int profile, int slot )
	{
		if (loadRecord(profile, slot))
		{
			lastText = (char) recordBuffer[8] + "" + (char) recordBuffer[9] + ":" + (char) recordBuffer[10] + ""
					+ (char) recordBuffer[11] + "";
			return lastText;
		}

		return "";
	}

	/**
     * Sets the mode index in the header bytes. This byte array data will be then 
     * written into the record store against specified profile and slot 
     * @param mode mode value.
     * @param subMode sub-mode value.
     */
	public static final void setModeIndex( int mode, int subMode )
	{
		// Mode 0 becomes 0, and mode 1 with subMode 0, 1, 2 becomes 1, 2, 3. Other modes write -1,
		// the empty marker. Mode 1 with any other subMode leaves the byte unchanged.
		if (mode == 0)
		{
			headerBytes[0] = 0;
		}
		else if (mode == 1)
		{
			switch (subMode)
			{
				case 0 : {
					headerBytes[0] = 1;
				}
					break;

				case 1 : {
					headerBytes[0] = 2;
				}
					break;

				case 2 : {
					headerBytes[0] = 3;
				}
					break;
			}
		}
		else
		{
			headerBytes[0] = -1;
		}
	}

	/**
     * Sets the category index in the header bytes. This byte array data will be then 
     * written into the record store against specified profile and slot 
     * @param level category value.
     */
	public static final void setLevelIndex( int level )
	{
		// Levels 1 to 3 become 0 to 2; any other value leaves byte 1 unchanged.
		if (level == 1)
		{
			headerBytes[1] = 0;
		}
		if (level == 2)
		{
			headerBytes[1] = 1;
		}
		if (level == 3)
		{
			headerBytes[1] = 2;
		}
	}

	/**
     * Writes a record into the RMS for specified profile and slot 
     * @param profile profile index.
     * @param slot slot index.
     * @return a boolean value which indicates whether the saving was 
     * successful.
     */

	public static final boolean saveEntry( int profile, byte slot )
	{
		try
		{
			String dayText, monthText, yearText, hourText, minuteText;
			Calendar c = Calendar.getInstance();
			// Bytes 2 to 11 hold ASCII digits in the order DDMMYYHHMM. Single digits get a leading
			// zero, so day 5 is stored as '0', '5'.
			if (c.get(Calendar.DAY_OF_MONTH) <= 9)
			{
				dayText = "0" + c.get(Calendar.DAY_OF_MONTH);
			}
			else
			{
				dayText = c.get(Calendar.DAY_OF_MONTH) + "";
			}
			headerBytes[2] = (byte) dayText.charAt(0);
			headerBytes[3] = (byte) dayText.charAt(1);
			if (c.get(Calendar.MONTH) + 1 <= 9)
			{
				monthText = "0" + (c.get(Calendar.MONTH) + 1);
			}
			else
			{
				monthText = (c.get(Calendar.MONTH) + 1) + "";
			}

			headerBytes[4] = (byte) monthText.charAt(0);
			headerBytes[5] = (byte) monthText.charAt(1);
			yearText = c.get(Calendar.YEAR) + "";
			// Keeps the last two characters of the year text, which needs a year of at least four
			// digits.
			headerBytes[6] = (byte) yearText.charAt(2);
			headerBytes[7] = (byte) yearText.charAt(3);

			if (c.get(Calendar.HOUR_OF_DAY) <= 9)
			{
				hourText = "0" + c.get(Calendar.HOUR_OF_DAY);
			}
			else
			{
				hourText = c.get(Calendar.HOUR_OF_DAY) + "";
			}
			headerBytes[8] = (byte) hourText.charAt(0);
			headerBytes[9] = (byte) hourText.charAt(1);

			if (c.get(Calendar.MINUTE) <= 9)
			{
				minuteText = "0" + c.get(Calendar.MINUTE);
			}
			else
			{
				minuteText = c.get(Calendar.MINUTE) + "";
			}
			headerBytes[10] = (byte) minuteText.charAt(0);
			headerBytes[11] = (byte) minuteText.charAt(1);

			byte recordId = 0;
			// Bytes 12 to 15 hold the DETAIL_GAME id for each slot. An existing id is reused only
			// when the summary is not empty; otherwise 0 asks DetailStore to add a new record.
			if (loadRecord(profile, slot))
			{
				if (recordBuffer[12 + slot] != 0)
				{
					recordId = recordBuffer[12 + slot];
				}
			}
			byte dbindex = DetailStore.storeRecord(recordId);
			// The summary is written only after the detail record was stored, so a failed detail
			// write leaves the summary as it was.
			if (dbindex != -1)
			{
				headerBytes[12 + slot] = dbindex;
				openStore();
				store.setRecord(profile * 4 + slot + 1, headerBytes, 0, 16);
				closeStore();
				return true;
			}
			return false;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
     * Returns the real record index in the book details  record store.
     * @param profile profile index.
     * @param slot slot index. 
     * @return real record index in the book details  record store.
     */
	public static final byte getEntryValue( int profile, int slot )
	{
		if (loadRecord(profile, slot))
		{
			return recordBuffer[12 + slot];
		}

		return -1;
	}


 /**
     * Marks the summary record of the specified profile and slot as empty.
     * @param profile profile index.
     * @param slot slot index. 
     * @return a boolean value which indicates whether the 
     * clearing was successful. 
     */
	public static final boolean clearEntry( int profile, byte slot )
	{
		try
		{
			// Only the empty marker is set. The detail record in DETAIL_GAME stays in place, and
			// the other header bytes are written as they are.
			headerBytes[0] = -1;
			openStore();
			store.setRecord(profile * 4 + slot + 1, headerBytes, 0, 16);
			closeStore();
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}

	}
}
