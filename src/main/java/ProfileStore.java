/*
 * Keeps profileCount (five) player profile slots in memory and stores each one as a 79-byte record
 * in the "profileRec" record store, with record ID slot + 1. The constructor loads the store once.
 * An empty store is first filled with blank records. Each stored record is then read into
 * recordBuffer and unpacked into the per-slot arrays, and any slot without a record is reset in
 * memory. Saving runs the other way: packRecord flattens a slot into recordBuffer, and saveRecord
 * or saveRecords writes it over an existing record, so the records must already exist. The store
 * is opened and closed around every load or save; the getters and setters only touch the in-memory
 * arrays.
 */
import javax.microedition.rms.RecordStore;

final class ProfileStore {
    /**
     * Sets the length of every per-slot array when an instance is created, and the number of
     * records that loadRecords creates and saveRecords writes.
     */
    public static byte profileCount = 5;
    public static final byte[] opponentColors = { 4, 2, 3, 0, 1 };
    public static String[] colorKeys = { "BLUE", "MANGETA", "GREEN", "RED", "GREEN" };
    public static String[] colorNames = { "Blue", "Maroon", "LGreen", "Red", "SkyBlue" };
    public static String[] avatarNames = { "AVATAR 1", "AVATAR 2", "AVATAR 3", "AVATAR 4","AVATAR 5" };
    public static final byte avatarCount = (byte) avatarNames.length;
    /**
     * Per-slot arrays are indexed by slot 0 to profileCount - 1. These four fields are stored in
     * record bytes 0 to 4, 5, 6 and 7.
     */
    public String[] slotNames = new String[profileCount];
    public byte[] slotColors = new byte[profileCount];
    public byte[] slotAvatars = new byte[profileCount];
    public byte[] slotScores = new byte[profileCount];
    /**
     * Scratch buffer shared by packRecord, readRecord and the unpack methods. loadRecords replaces
     * it with the array each getRecord returns, so its contents belong to whichever slot was
     * packed or read last.
     */
    byte[] recordBuffer = new byte[79];
    /**
     * Eleven columns per slot, matching the 0 to 10 range that setGameStatsIndex produces. The
     * win, loss and draw values of one column sit side by side in the record; for example column 0
     * is at bytes 8, 9 and 10.
     */
    public byte[][] winCounts = new byte[profileCount][11];
    public byte[][] lossCounts = new byte[profileCount][11];
    public byte[][] drawCounts = new byte[profileCount][11];
    /**
     * Only columns 0, 1, 2, 4, 5, 6, 9 and 10 are unpacked from the record. resetSlotData skips
     * columns 3, 7 and 8, so those keep their earlier values.
     */
    public byte[][] statsD = new byte[profileCount][11];
    /**
     * All 24 entries are stored in record bytes 47 to 70.
     */
    public byte[][] statsE = new byte[profileCount][24];
    /**
     * Stored in record bytes 39 to 43.
     */
    public byte[][] situationWins = new byte[profileCount][5];
    /**
     * Only statsG[0] (byte 22) and statsH[1] (byte 23) are persisted. Their other entries are
     * zeroed on reset but never written to the record.
     */
    public byte[][] statsG = new byte[profileCount][7];
    public byte[][] statsH = new byte[profileCount][3];
    /**
     * Opened at the start of each load or save and set back to null once it is closed.
     */
    public static RecordStore recordStore = null;
    /**
     * loadRecords does nothing while this is true.
     */
    private static boolean loaded = false;
    /**
     * setGameStatsIndex and setSituationIndex set these two fields. Any combination those methods
     * do not match leaves the previous value.
     */
    public byte gameStatsIndex;
    public byte situationIndex;
    /**
     * Load errors are caught inside loadRecords. If opening the store fails, no slot is reset, so
     * names stay null and all counts stay zero.
     */
    public ProfileStore() {
        try {
            loadRecords();
        } catch (Exception ex) {
        }
    }

    /**
     * Must run before any save, because saveRecord and saveRecords only overwrite records that
     * already exist.
     */
    private void loadRecords() throws Exception {
        if (!loaded) {
            try {
                recordStore = RecordStore.openRecordStore("profileRec", true);
                int existingRecords = recordStore.getNumRecords();
                int index = 0;
                // On first run this writes profileCount blank records (IDs 1 to 5), each packed by
                // resetSlotData. existingRecords stays 0, so the read loop below is skipped and
                // the fill loop resets every slot in memory.
                if (existingRecords == 0) {
                    for (int i = 0; i < profileCount; i++) {
                        try {
                            // Called once for each blank record created. Its failures are printed
                            // and do not stop record creation.
                            SaveGame.ensureStore();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        resetSlotData(i);
                        recordStore.addRecord(recordBuffer, 0, 79);
                    }
                }

                // Relies on RecordStore assigning IDs from 1 in order of creation. Each getRecord
                // returns a new array, which becomes recordBuffer before readRecord unpacks it.
                for (index = 0; index < existingRecords; index++) {
                    recordBuffer = recordStore.getRecord(index + 1);
                    readRecord(index);
                }

                // Slots past the stored count get placeholder data in memory only, with no record
                // added. For example, if three records exist, slots 3 and 4 are reset here.
                for (; index < profileCount; index++) {
                    resetSlotData(index);
                }
                recordStore.getNumRecords();
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception ex) {
                System.out.println("Exception in opening profiling records"+ex);
            }
        }
    }

    /**
     * The order matters: resetSlotData clears memory first so that saveRecord writes blank data.
     * After that, the slot's four saved-game entries 0 to 3 are cleared.
     */
    public final void resetSlot(int index) {
        resetSlotData(index);
        saveRecord(index);
        clearSavedGames(index);
    }

    public final void clearSavedGames(int index) {
        SaveGame.clearEntry(index, (byte) 0);
        SaveGame.clearEntry(index, (byte) 1);
        SaveGame.clearEntry(index, (byte) 2);
        SaveGame.clearEntry(index, (byte) 3);
    }

    /**
     * Packs and writes each slot in turn over records 1 to profileCount. Any exception, such as an
     * unknown record ID, is printed and stops the remaining writes.
     */
    public final void saveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("profileRec", true);
            for (int i = 0; i < profileCount; i++) {
                packRecord(i);
                recordStore.setRecord(i + 1, recordBuffer, 0, 79);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
            System.out.println("saveRecords"+ex);
        }
    }

    /**
     * Works like saveRecords for a single slot, writing record ID index + 1.
     */
    public final void saveRecord(int index) {
        try {
            recordStore = RecordStore.openRecordStore("profileRec", true);
            packRecord(index);
            recordStore.setRecord(index + 1, recordBuffer, 0, 79);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
            System.out.println("saveRecords1"+ex);
        }
    }

    /**
     * packRecord calls this first so that the buffer starts zero-filled even if packing stops part
     * way.
     */
    private final void clearBuffer() {
        for (byte k = 0; k < 79; k++) {
            recordBuffer[k] = 0;
        }
    }

    /**
     * Reverses packRecord. Bytes 0 to 4 become the name through the platform default encoding, and
     * bytes 5 to 7 become colour, avatar and score. The unpack calls read the other bytes at the
     * offsets packRecord writes.
     */
    public final void readRecord(int index) {
        try {
            slotNames[index] = new String(recordBuffer, 0, 5);
            slotColors[index] = recordBuffer[5];
            slotAvatars[index] = recordBuffer[6];
            slotScores[index] = recordBuffer[7];
            unpackStatsDToH(index);
            unpackWinCounts(index);
            unpackLossCounts(index);
            unpackDrawCounts(index);
            return;
        } catch (Exception ex) {
            System.out.println("stoaredlevel=");
        }
    }

    /**
     * Win counts are read from the first byte of each column group. The cursor steps mostly by 4,
     * with steps of 3, 5, 8 and 27 where other fields sit in between, giving offsets 8, 12, 16,
     * 19, 24, 28, 32, 36, 44, 71 and 75.
     */
    public final void unpackWinCounts(int index) {
        byte t = 8;
        winCounts[index][0] = recordBuffer[t];
        t += 4;
        winCounts[index][1] = recordBuffer[t];
        t += 4;
        winCounts[index][2] = recordBuffer[t];
        t += 3;
        winCounts[index][3] = recordBuffer[t];
        t += 5;
        winCounts[index][4] = recordBuffer[t];
        t += 4;
        winCounts[index][5] = recordBuffer[t];
        t += 4;
        winCounts[index][6] = recordBuffer[t];
        t += 4;
        winCounts[index][7] = recordBuffer[t];
        t += 8;
        winCounts[index][8] = recordBuffer[t];
        t += 27;
        winCounts[index][9] = recordBuffer[t];
        t += 4;
        winCounts[index][10] = recordBuffer[t];
    }

    /**
     * Uses the same steps as unpackWinCounts but starts one byte later, giving offsets 9, 13, 17,
     * 20, 25, 29, 33, 37, 45, 72 and 76.
     */
    public final void unpackLossCounts(int index) {
        byte t = 9;
        lossCounts[index][0] = recordBuffer[t];
        t += 4;
        lossCounts[index][1] = recordBuffer[t];
        t += 4;
        lossCounts[index][2] = recordBuffer[t];
        t += 3;
        lossCounts[index][3] = recordBuffer[t];
        t += 5;
        lossCounts[index][4] = recordBuffer[t];
        t += 4;
        lossCounts[index][5] = recordBuffer[t];
        t += 4;
        lossCounts[index][6] = recordBuffer[t];
        t += 4;
        lossCounts[index][7] = recordBuffer[t];
        t += 8;
        lossCounts[index][8] = recordBuffer[t];
        t += 27;
        lossCounts[index][9] = recordBuffer[t];
        t += 4;
        lossCounts[index][10] = recordBuffer[t];
    }

    /**
     * Uses the same steps again, starting at 10, giving offsets 10, 14, 18, 21, 26, 30, 34, 38,
     * 46, 73 and 77.
     */
    public final void unpackDrawCounts(int index) {
        byte t = 10;
        drawCounts[index][0] = recordBuffer[t];
        t += 4;
        drawCounts[index][1] = recordBuffer[t];
        t += 4;
        drawCounts[index][2] = recordBuffer[t];
        t += 3;
        drawCounts[index][3] = recordBuffer[t];
        t += 5;
        drawCounts[index][4] = recordBuffer[t];
        t += 4;
        drawCounts[index][5] = recordBuffer[t];
        t += 4;
        drawCounts[index][6] = recordBuffer[t];
        t += 4;
        drawCounts[index][7] = recordBuffer[t];
        t += 8;
        drawCounts[index][8] = recordBuffer[t];
        t += 27;
        drawCounts[index][9] = recordBuffer[t];
        t += 4;
        drawCounts[index][10] = recordBuffer[t];
    }

    /**
     * Reads all the other fields: statsD at 11, 15, 19, 27, 31, 35, 74 and 78, statsG[0] at 22,
     * statsH[1] at 23, statsE at 47 to 70 and situationWins at 39 to 43. The cursor t never goes
     * past 78, so it stays within byte range.
     */
    public final void unpackStatsDToH(int index) {
        byte t = 11;
        statsD[index][0] = recordBuffer[t];
        t += 4;
        statsD[index][1] = recordBuffer[t];
        t += 4;
        statsD[index][2] = recordBuffer[t];
        t += 3;
        statsG[index][0] = recordBuffer[t];
        t++;
        statsH[index][1] = recordBuffer[t];
        t += 4;
        statsD[index][4] = recordBuffer[t];
        t += 4;
        statsD[index][5] = recordBuffer[t];
        t += 4;
        statsD[index][6] = recordBuffer[t];
        // 35 + 12 = 47, the first statsE byte.
        t += 12;
        statsE[index][0] = recordBuffer[t];
        t++;
        statsE[index][1] = recordBuffer[t];
        t++;
        statsE[index][2] = recordBuffer[t];
        t++;
        statsE[index][3] = recordBuffer[t];
        t++;
        statsE[index][4] = recordBuffer[t];
        t++;
        statsE[index][5] = recordBuffer[t];
        t++;
        statsE[index][6] = recordBuffer[t];
        t++;
        statsE[index][7] = recordBuffer[t];
        t++;
        statsE[index][8] = recordBuffer[t];
        t++;
        statsE[index][9] = recordBuffer[t];
        t++;
        statsE[index][10] = recordBuffer[t];
        t++;
        statsE[index][11] = recordBuffer[t];
        t++;
        statsE[index][12] = recordBuffer[t];
        t++;
        statsE[index][13] = recordBuffer[t];
        t++;
        statsE[index][14] = recordBuffer[t];
        t++;
        statsE[index][15] = recordBuffer[t];
        t++;
        statsE[index][16] = recordBuffer[t];
        t++;
        statsE[index][17] = recordBuffer[t];
        t++;
        statsE[index][18] = recordBuffer[t];
        t++;
        statsE[index][19] = recordBuffer[t];
        t++;
        statsE[index][20] = recordBuffer[t];
        t++;
        statsE[index][21] = recordBuffer[t];
        t++;
        statsE[index][22] = recordBuffer[t];
        t++;
        statsE[index][23] = recordBuffer[t];
        // situationWins lies before statsE in the record
        t -= 31;
        // t is 70 - 31 = 39 here, the first situationWins byte.
        situationWins[index][0] = recordBuffer[t];
        t++;
        situationWins[index][1] = recordBuffer[t];
        t++;
        situationWins[index][2] = recordBuffer[t];
        t++;
        situationWins[index][3] = recordBuffer[t];
        t++;
        situationWins[index][4] = recordBuffer[t];
        // 43 + 31 = 74, the statsD column 9 byte that follows statsE.
        t += 31;
        statsD[index][9] = recordBuffer[t];
        t += 4;
        statsD[index][10] = recordBuffer[t];
    }

    /**
     * Sets the slot to the placeholder name "-----", which getSlotName reports as empty, and zeros
     * its counts. It then packs the slot so recordBuffer is ready for addRecord or setRecord. It
     * never writes to the store itself.
     */
    private void resetSlotData(int index) {
        try {
            slotNames[index] = "-----";
            slotColors[index] = 0;
            slotAvatars[index] = 0;
            slotScores[index] = 0;
            for (int k = 0; k < 11; k++) {
                winCounts[index][k] = 0;
                lossCounts[index][k] = 0;
                drawCounts[index][k] = 0;
                if ((k == 3) || (k == 8) || (k == 7)) {
                    continue;
                }
                statsD[index][k] = 0;
            }
            for (int k = 0; k < 24; k++) {
                statsE[index][k] = 0;
            }
            for (int k = 0; k < 5; k++) {
                situationWins[index][k] = 0;
            }
            for (int k = 0; k < 7; k++) {
                statsG[index][k] = 0;
            }
            for (int k = 0; k < 3; k++) {
                statsH[index][k] = 0;
            }
        } catch (Exception ex) {
            System.out.println("Exception for testing..." + ex);
        }
        packRecord(index);
    }

    // Serializes one slot into the 79-byte record buffer
    public final void packRecord(int index) {
        try{
        clearBuffer();
        // Copies exactly five bytes of the name's default encoding. A longer name is cut to five
        // bytes. A shorter one makes arraycopy throw, so the catch runs and the buffer stays
        // zero-filled.
        System.arraycopy(slotNames[index].getBytes(), 0, recordBuffer, 0, 5);
        recordBuffer[5] = slotColors[index];
        recordBuffer[6] = slotAvatars[index];
        recordBuffer[7] = slotScores[index];
        // From here each column is a group of win, loss, draw and statsD bytes, for example column
        // 1 at bytes 12 to 15. Single fields are placed after the groups for columns 3, 7 and 8,
        // at the offsets the unpack methods read.
        recordBuffer[8] = winCounts[index][0];
        recordBuffer[9] = lossCounts[index][0];
        recordBuffer[10] = drawCounts[index][0];
        recordBuffer[11] = statsD[index][0];
        recordBuffer[12] = winCounts[index][1];
        recordBuffer[13] = lossCounts[index][1];
        recordBuffer[14] = drawCounts[index][1];
        recordBuffer[15] = statsD[index][1];
        recordBuffer[16] = winCounts[index][2];
        recordBuffer[17] = lossCounts[index][2];
        recordBuffer[18] = drawCounts[index][2];
        recordBuffer[19] = statsD[index][2];
        recordBuffer[19] = winCounts[index][3];
        recordBuffer[20] = lossCounts[index][3];
        recordBuffer[21] = drawCounts[index][3];
        // statsG[0] and statsH[1] take bytes 22 and 23, between the column 3 and column 4 groups.
        recordBuffer[22] = statsG[index][0];
        recordBuffer[23] = statsH[index][1];
        recordBuffer[24] = winCounts[index][4];
        recordBuffer[25] = lossCounts[index][4];
        recordBuffer[26] = drawCounts[index][4];
        recordBuffer[27] = statsD[index][4];
        recordBuffer[28] = winCounts[index][5];
        recordBuffer[29] = lossCounts[index][5];
        recordBuffer[30] = drawCounts[index][5];
        recordBuffer[31] = statsD[index][5];
        recordBuffer[32] = winCounts[index][6];
        recordBuffer[33] = lossCounts[index][6];
        recordBuffer[34] = drawCounts[index][6];
        recordBuffer[35] = statsD[index][6];
        recordBuffer[36] = winCounts[index][7];
        recordBuffer[37] = lossCounts[index][7];
        recordBuffer[38] = drawCounts[index][7];
        // situationWins takes bytes 39 to 43, after the win, loss and draw bytes of column 7.
        recordBuffer[39] = situationWins[index][0];
        recordBuffer[40] = situationWins[index][1];
        recordBuffer[41] = situationWins[index][2];
        recordBuffer[42] = situationWins[index][3];
        recordBuffer[43] = situationWins[index][4];
        recordBuffer[44] = winCounts[index][8];
        recordBuffer[45] = lossCounts[index][8];
        recordBuffer[46] = drawCounts[index][8];
        recordBuffer[47] = statsE[index][0];
        recordBuffer[48] = statsE[index][1];
        recordBuffer[49] = statsE[index][2];
        recordBuffer[50] = statsE[index][3];
        recordBuffer[51] = statsE[index][4];
        recordBuffer[52] = statsE[index][5];
        recordBuffer[53] = statsE[index][6];
        recordBuffer[54] = statsE[index][7];
        recordBuffer[55] = statsE[index][8];
        recordBuffer[56] = statsE[index][9];
        recordBuffer[57] = statsE[index][10];
        recordBuffer[58] = statsE[index][11];
        recordBuffer[59] = statsE[index][12];
        recordBuffer[60] = statsE[index][13];
        recordBuffer[61] = statsE[index][14];
        recordBuffer[62] = statsE[index][15];
        recordBuffer[63] = statsE[index][16];
        recordBuffer[64] = statsE[index][17];
        recordBuffer[65] = statsE[index][18];
        recordBuffer[66] = statsE[index][19];
        recordBuffer[67] = statsE[index][20];
        recordBuffer[68] = statsE[index][21];
        recordBuffer[69] = statsE[index][22];
        recordBuffer[70] = statsE[index][23];
        recordBuffer[71] = winCounts[index][9];
        recordBuffer[72] = lossCounts[index][9];
        recordBuffer[73] = drawCounts[index][9];
        recordBuffer[74] = statsD[index][9];
        recordBuffer[75] = winCounts[index][10];
        recordBuffer[76] = lossCounts[index][10];
        recordBuffer[77] = drawCounts[index][10];
        recordBuffer[78] = statsD[index][10];
        } catch (Exception ex) {
            System.out.println("////name=" + slotNames[index]+"level="+slotScores[index]);
        }
    }

    /**
     * Maps the arguments to a column from 0 to 10. Mode 0 with levels 1 to 3 gives 0 to 2, and
     * mode 4 gives 3. Mode 1 with sub-mode 0 and levels 1 to 3 gives 4 to 6, while sub-modes 1 and
     * 2 give 7 and 8. Mode 2 with sub-modes 0 and 1 gives 9 and 10. For example, mode 1, sub-mode
     * 0, level 2 gives 5. Mode 0 ignores subMode.
     */
    public final void setGameStatsIndex(byte mode, byte level, byte subMode) {
        if (mode == 0) {
            if (level == 1) {
                gameStatsIndex = 0;
            } else if (level == 2) {
                gameStatsIndex = 1;
            } else if (level == 3) {
                gameStatsIndex = 2;
            }
        } else if (mode == 1) {
            if (subMode == 0) {
                if (level == 1) {
                    gameStatsIndex = 4;
                } else if (level == 2) {
                    gameStatsIndex = 5;
                } else if (level == 3) {
                    gameStatsIndex = 6;
                }
            } else if (subMode == 1) {
                gameStatsIndex = 7;
            } else if (subMode == 2) {
                gameStatsIndex = 8;
            }
        } else if (mode == 2) {
            if (subMode == 0) {
                gameStatsIndex = 9;
            } else if (subMode == 1) {
                gameStatsIndex = 10;
            }
        } else if (mode == 4) {
            gameStatsIndex = 3;
        }
    }

    /**
     * Mode 1 with sub-mode 1 or 2 copies index unchanged. Mode 4 gives 1 when index is 2 or 11 and
     * 0 otherwise; for example, index 5 gives 0. Any other mode leaves the field as it was.
     */
    public final void setSituationIndex(byte mode, byte level, byte subMode, byte index) {
        if (mode == 1) {
            if (subMode == 1) {
                situationIndex = (byte) (0 + index);
            } else if (subMode == 2) {
                situationIndex = (byte) (0 + index);
            }
        } else if (mode == 4) {
            if (index == 2 || index == 11) {
                situationIndex = 1;
            } else {
                situationIndex = 0;
            }
        }
    }

    /**
     * Returns null for the placeholder that resetSlotData writes, so callers can tell an empty
     * slot from a named one.
     */
    public final String getSlotName(int index) {
        if (slotNames[index].equals("-----")) {
            return null;
        }
        return slotNames[index];
    }

    /**
     * Stored in memory only; packRecord later keeps just its first five bytes.
     */
    public final void setSlotName(String value, int index) {
        slotNames[index] = new String(value);
    }

    public final byte getSlotColor(int index) {
        return slotColors[index];
    }

    public final void setSlotColor(byte value, int index) {
        slotColors[index] = value;
    }

    /**
     * Reads colorKeys. The static getArmyColorName reads colorNames with the same kind of index.
     */
    public final String getColorName(int index) {
        return colorKeys[index];
    }

    public final byte getSlotAvatar(int index) {
        return slotAvatars[index];
    }

    public final void setSlotAvatar(byte avatar, int index) {
        slotAvatars[index] = avatar;
    }

    public static final String getArmyColorName(byte index) {
        return colorNames[index];
    }

    /**
     * In these accessors index is the column and slot is the profile row, the reverse of the array
     * order [slot][index]. Changes stay in memory until saveRecord or saveRecords writes them.
     */
    public final void setWins(byte value, int index, int slot) {
        winCounts[slot][index] = value;
    }

    public final byte getWins(int index, int slot) {
        return winCounts[slot][index];
    }

    public final void setLosses(byte value, int index, int slot) {
        lossCounts[slot][index] = value;
    }

    public final byte getLosses(int index, int slot) {
        return lossCounts[slot][index];
    }

    public final void setDraws(byte value, int index, int slot) {
        drawCounts[slot][index] = value;
    }

    public final byte getDraws(int index, int slot) {
        return drawCounts[slot][index];
    }

    public final void setStatsD(byte value, int index, int slot) {
        statsD[slot][index] = value;
    }

    public final void setStatsE(byte value, int index, int slot) {
        statsE[slot][index] = value;
    }

    public final void setSituationWins(byte value, int index, int slot) {
        situationWins[slot][index] = value;
    }

    public final byte getStatsD(int index, int slot) {
        return statsD[slot][index];
    }

    public final byte getSituationWins(int index, int slot) {
        return situationWins[slot][index];
    }

    /**
     * These four methods pass their arguments straight to SaveGame.
     */
    public final String getModeName(int index, int slot) {
        return SaveGame.getModeName(index, slot);
    }

    public final String getLevelName(int index, int slot) {
        return SaveGame.getLevelName(index, slot);
    }

    public final String getDateText(int index, int slot) {
        return SaveGame.getDateText(index, slot);
    }

    public final String getTimeText(int index, int slot) {
        return SaveGame.getTimeText(index, slot);
    }
}
