import javax.microedition.rms.RecordStore;

/**
 * Class which creates, writes and reads the saved game detail data in the record
 * store. The record store is created with the name 'DETAIL_GAME'
 * The record will have the following 
 * 		1.  Main Screen Data 		: 7  Bytes
 * 		2.  Engine Variables Data   : 4  Bytes
 * 		3.  Color Variables Data	: 64 Bytes
 * 		4.  Character Variables Data: 64 Bytes 
 * 		5.  Time Variables Variables: 33 Bytes
 */

final class DetailStore
{
	/**
	 * Whole record of one saved game.
	 */
	public static byte	buffer[] = new byte[172];

	/**
	 * Copies the main screen data into the buffer.
	 * @param data . Main screen data
	 * @param length . Main screen data length
	 */
	public static final void setMainScreenData( byte[] data, int length )
	{
		// Only a warning: the copy below still takes exactly 7 bytes whatever length says, so a
		// shorter array makes arraycopy throw and extra bytes are ignored.
		if (length != 7)
		{
			System.out.println("SAVE GAME : Invalid Main Screen Variables data");
		}

		// Offsets follow the layout above: 0, 7, 11, 75, 139. Each is the previous offset plus its
		// length, and 139 + 33 = 172 fills the buffer.
		System.arraycopy(data, 0, buffer, 0, 7);

	}

	/**
	 * Copies the engine variables into the buffer.
	 * @param data . Engine data
	 * @param length . Engine data length
	 */
   public static final void setEngineData( byte[] data, int length )
	{
		if (length != 4)
		{
			System.out.println("SAVE GAME : Invalid Engine Variables data");
		}

		System.arraycopy(data, 0, buffer, 7, 4);
	}
 
   /**
    * Method is used for color variable settings
    * @param data .Colour data
    * @param length  . Colour data length
    */
	public static final void setColorData( byte[] data, int length )
	{
		if (length != 64)
		{
			System.out.println("SAVE GAME : Invalid Engine Color data");
		}

		System.arraycopy(data, 0, buffer, 11, 64);
	}

	 /**
	    * Method is used for character variable settings
    * @param data . Character data
    * @param length  . Character data length
	    */
	public static final void setCharacterData( byte[] data, int length )
	{
		if (length != 64)
		{
			System.out.println("SAVE GAME : Invalid Engine Charater data");
		}

		System.arraycopy(data, 0, buffer, 75, 64);
	}
	/**
	 * Copies the time data into the buffer.
	 * @param data Time data
	 * @param length Time data length
	 */
	
	public static final void setTimeData( byte[] data, int length )
	{
		if (length != 33)
		{
			System.out.println("SAVE GAME : Invalid Time data");
		}
		System.arraycopy(data, 0, buffer, 139, 33);

	}


	
	/**
	 * Writes the whole buffer as one record; a record id of 0 adds a new record.
	 * @param recordId. Record ID
	 * @return the id of the written record, or -1 if storing failed.
	 */
	public static final byte storeRecord( byte recordId )
	{
		RecordStore store = null;
		try
		{
			byte retVal = recordId;
			store = RecordStore.openRecordStore("DETAIL_GAME", true);

			// RMS record ids start at 1, so 0 is free to mean "add a new record".
			if (recordId == 0)
			{
				store.addRecord(buffer, 0, buffer.length);
				// The record count equals the new id only while no record of this store has been
				// deleted. The byte cast keeps only the low 8 bits.
				retVal = (byte) store.getNumRecords();
			}
			else
			{
				store.setRecord(recordId, buffer, 0, buffer.length);
			}
			store.closeRecordStore();
			return retVal;

		}
		catch (Exception ex)
		{
			close(store);
		}
		return -1;
	}

	/**
	 * Read the complete game data into the buffer
	 * @param recordId . Record Id
	 * @return the boolean value specifying whether the load is 
     * successful. 
	 */
	public static final boolean loadRecord( byte recordId )
	{
		RecordStore store = null;
		try
		{
			// The buffer is replaced by the array getRecord returns, so after a load its length is
			// the stored record's length rather than 172.
			buffer = (store = RecordStore.openRecordStore("DETAIL_GAME", true)).getRecord(recordId);
			store.closeRecordStore();
			return true;
		}
		catch (Exception ex)
		{
			close(store);
		}
		return false;
	}

	/**
	 * Closes the record store that a failed write or read left open.
	 * @param store . Record store, or null if it was not opened
	 */
	private static void close( RecordStore store )
	{
		try
		{
			// With a null store this throws NullPointerException, which the empty catch swallows.
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

    /**
     * Returns the main screen  data  
     * @param data byte array to store the data.
     */
	
	public static final void getMainScreenData( byte[] data )
	{
		System.arraycopy(buffer, 0, data, 0, 7);
	}

	 

	/**
	 * Copies the engine variables out of the buffer.
     * @param data byte array where the data will be stored
	 */
	
	public static final void getEngineData( byte[] data )
	{
		System.arraycopy(buffer, 7, data, 0, 4);
	}

	
    /**
     * Color data
     * @param data byte array where the data will be stored
     */
	public static final void getColorData( byte[] data )
	{
		System.arraycopy(buffer, 11, data, 0, 64);
	}

	/**
     * Character  data
     * @param data byte array where the data will be stored
     */	
	public static final void getCharacterData( byte[] data )
	{
		System.arraycopy(buffer, 75, data, 0, 64);
	}
	
    /**
     * Time data  
     * @param data byte array where the data will be stored
     */
	
	public static final void getTimeData( byte[] data )
	{
		System.arraycopy(buffer, 139, data, 0, 33);
	}

}
