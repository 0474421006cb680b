import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Persistent game progress: which entries have been completed,
 * with what levels and times.
 */
public final class SaveData {

	public String title = "";
	public long timestamp = 0;
	public int level = 0;
	public int score = 0;
	public static boolean dirty = false;

	private boolean[] flagBits = new boolean[8];
	public int flagMask = 0;

	/**
	 * Per-entry data. Stored as int[6]: 3 difficulties x 2 gameplay modes.
	 *
	 * Encoding of each cell:
	 *   Upper 4 bits: level
	 *   Lower 28 bits: time
	 */
	private final Hashtable records = new Hashtable();

	/** Accumulated time gained by improved records. */
	private long elapsed = 0;

	/**
	 * Accumulated time gained by improved records in flagged lists.
	 */
	public long bonusTotal = 0;

	private static String keyOf(MenuEntry setting) {
		if (null == setting) {
			return null;
		}
		return setting.fileName;
	}

	private static int indexOf(int difficulty, int gameplay) {
		return 3 * gameplay + difficulty;
	}

	/**
	 * Returns the stored level for a given {@code MenuEntry}, difficulty and gameplay mode.
	 *
	 * @param menuEntry
	 * @param difficulty
	 * @param gameplay
	 * @return The stored level, or 0 if no record exists.
	 */
	public final int stars(MenuEntry menuEntry, int difficulty, int gameplay) {
		String key = null;
		if (null == (key = keyOf(menuEntry))) {
			return 0;
		}
		int[] settingRecord = null;
		if (null == (settingRecord = (int[])records.get(key))) {
			return 0;
		}

        // Each record holds six cells, indexed as 3 * gameplay + difficulty, so difficulty 0..2
        // and gameplay 0..1 map to cells 0..5. This method does no range check, unlike getValue.
        int level = getHighField(settingRecord, difficulty, gameplay);

		return level;
	}

	private int getHighField(int[] settingRecord, int difficulty, int gameplay) {
        // The level is the top 4 bits of the cell, so 0..15. The unsigned shift avoids sign
        // extension when the level is 8 or more, which sets the int's sign bit.
        return settingRecord[indexOf(difficulty, gameplay)] >>> 28 & 0x0f;
    }
	
	private void setHighField(int[] settingRecord, int difficulty, int gameplay, int level) {
        int index = indexOf(difficulty, gameplay);
        settingRecord[index] &= 0x0fffffff;
        // Only the low 4 bits of level survive the mask, so a level of 16 would be stored as 0.
        // The time bits are kept because of the clearing on the line above.
        settingRecord[index] |= (0x0f << 28) & (level << 28);
    }
	
	private int getLowField(int[] settingRecord, int difficulty, int gameplay) {
        // The time is the low 28 bits, so at most 0x0fffffff. The shift by 0 is a no-op.
        return settingRecord[indexOf(difficulty, gameplay)] >>> 0 & 0x0fffffff;
    }
	
	private void setLowField(int[] settingRecord, int difficulty, int gameplay, int timer) {
        int index = indexOf(difficulty, gameplay);
        settingRecord[index] &= 0xf0000000;
        // A time wider than 28 bits is truncated here instead of spilling into the level bits.
        settingRecord[index] |= (0x0fffffff << 0) & (timer << 0);
    }

	/**
	 * Lazy initialization of records
	 *
	 * @param menuEntry
	 */
	public final void ensureRecord(MenuEntry menuEntry) {

		String key = keyOf(menuEntry);

		// lazy initialization
		if (null == records.get(key)) {
			// 2 gameplay modes x 3 difficulties for each menuEntry
			int[] buffer = new int[6];
			records.put(key, buffer);
		}
	}

	/**
	 * Only save the result if the level is at least 3 and the time is positive;
	 * the stored level and time are only raised, never lowered.
	 *
	 * @param achievementList
	 * @param menuEntry
	 * @param level
	 * @param gameplay
	 */
	public final void store(
		TrackList achievementList,
		MenuEntry menuEntry,
		
		int time,
		int level,
		int moves,
		
		int achievementListId,
		int difficulty,
		int gameplay
	) {

		// The dirty flag is set even when the result is rejected below, and flagMask is reset on
		// every call.
		dirty = true;

        flagMask = 0;
        if (level < 3) {
            return;
        }
        if (time < 1) {
            return;
        }

        if (null == menuEntry) {
            return;
        }
        String key = keyOf(menuEntry);
        if (null == key) {
            return;
        }

        ensureRecord(menuEntry);
        int[] settingRecord = (int[])records.get(key);
        // After the time comparison, diff holds the previous stored time, so elapsedDiff is only
        // the gain. For example, a stored time of 100 and a new time of 250 add 150.
        int diff = 0;
        int elapsedDiff = 0;

        // Save the highest level
        if ((diff = getHighField(settingRecord, difficulty, gameplay)) < level) {
            setHighField(settingRecord, difficulty, gameplay, level);
        }

        // save the longest time
        if ((diff = getLowField(settingRecord, difficulty, gameplay)) < time) {
            setLowField(settingRecord, difficulty, gameplay, time);
            elapsedDiff = time - diff;
        }
        elapsed += elapsedDiff;
        // The flag checks and aggregates below only run for a flagged list. elapsed has already
        // been updated for unflagged lists.
        if (achievementList.isFlagged(achievementListId)) {
            bonusTotal += elapsedDiff;
        }

        if (!achievementList.isFlagged(achievementListId)) {
        	return;
        }

        if (time > 150000) {
            setFlag(10);
        }

        if (moves > 300) {
            setFlag(9);
        }

        int piecesTotal = 0;
        int fruitTotal = 0;

        int piecesTotal2 = 0;
        int fruitTotal2 = 0;
        int flagTotal2 = 0;

        // This counts stored entries with any nonzero time in any cell. The count spans all of
        // records, not only entries of flagged lists.
        Enumeration boxes = records.keys();
        while (boxes.hasMoreElements()) {
            Object k = boxes.nextElement();
            int[] boxRecord = (int[])records.get(k);

            if (null == boxRecord) {
                continue;
            }

            // any time stored?
            boolean hasPiece = false;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 2; ++j) {
                	int bestTime = getLowField(boxRecord, i, j);
                    if (bestTime > 0) {
                    	hasPiece = true;
                    	break;
                    }
                }
                if (hasPiece) {
                	break;
                }
            }

            if (hasPiece) ++piecesTotal;
        }

        int boxCount = achievementList.groupCount();
        for (int i = 0; i < boxCount; ++i) {
        	// ignore disabled lists
            if (!achievementList.isFlagged(i)) {
                continue;
            }

            int settingsCount = achievementList.countEntries(i);
            boolean levelComplete = false;
            int levelCompleteTotal = 0;

            // fruitTotal2 counts every entry of every flagged list, including entries that have no
            // record. It is the target for flags 4 and 5.
            fruitTotal2 += settingsCount;

            for (int j = 0; j < settingsCount; ++j) {
                MenuEntry se = achievementList.getEntry(i, j);
                if (null == se) {
                    continue;
                }
                String ta = keyOf(se);
                if (null == ta) {
                	continue;
                }
                int[] tb = (int[])records.get(ta);
                if (null == tb) {
                	continue;
                }

                // track per entry stats
                boolean hasCheckered = false;
                boolean hasRound = false;
                boolean hasFruitExpert = false;

                // levelCompleteTotal grows once per entry played at a qualifying difficulty.
                boolean livelyGirl = false;
                for (int k = 0; k < 3; ++k) {
                    for (int l = 0; l < 2; ++l) {
                        int timer = getLowField(tb, k, l);
                        int level2 = getHighField(tb, k, l);
                        if (timer >= 1) {
                            if (0 == l) {
                                hasCheckered = true;
                            } else {
                                hasRound = true;
                            }

                            // difficulty 2 counts, difficulty 1 too on slow handsets
                            if ((2 == k) || (Assets.slowHandset && 1 == k)) {
                                livelyGirl = true;
                                if (level2 >= 5) {
                                    hasFruitExpert = true;
                                }
                            }
                        }
                    }
                }
                if (livelyGirl) {
                    ++levelCompleteTotal;
                }

                if (hasCheckered) {
                    ++piecesTotal2;
                }

                if (hasRound) {
                    ++fruitTotal;
                }

                if (hasFruitExpert) {
                    ++flagTotal2;
                }
            }

            // set level flag
            if (levelCompleteTotal >= settingsCount) {
                levelComplete = true;
            }

            switch (i) {
                case 0:
                    if (levelComplete) {
                        setFlag(1);
                    }
                    break;
                case 1:
                    if (levelComplete) {
                        setFlag(2);
                    }
                    break;
                case 2:
                    if (levelComplete) {
                        setFlag(3);
                    }
                    break;
            }
        }
        
        // aggregates
        if (piecesTotal >= 5) {
            setFlag(0);
        }

        // Flag 4 needs every entry of flagged lists to have a gameplay-1 time. Flag 5 needs every
        // entry to have a gameplay-0 time.
        if (fruitTotal >= fruitTotal2) setFlag(4);
        if (piecesTotal2 >= fruitTotal2) setFlag(5);
        if (flagTotal2 >= 5) setFlag(6);
        if (flagTotal2 >= 10) setFlag(7);
        if (flagTotal2 >= 15) setFlag(8);
    }
	
	private void setFlag(int flagNo) {
        if (flagNo >= 0 && flagNo < 8) {
            // flagBits guards against adding the same bit twice, so flagMask only gets each bit
            // once per call. Flags 9 and 10 fall outside 0..7 and are ignored.
            if (!flagBits[flagNo]) flagMask += 1 << flagNo;
            flagBits[flagNo] = true;
        }
    }

    public final boolean hasPick(int id) {
        if (id >= 0 && id < 8) {
            return flagBits[id];
        }
        return false;
    }

	/**
	 * Returns the time stored for the specified entry, difficulty and gameplay mode,
	 * or 0 if there is none.
	 *
	 * @param menuEntry
	 * @param difficulty
	 * @param gameplay
	 * @return
	 */

	public final int getValue(MenuEntry menuEntry, int difficulty, int gameplay) {

		if (null == menuEntry) {
			return 0;
		}
		// Out-of-range arguments return 0, the same as having no record, instead of indexing past
		// the six cells.
		if (gameplay < 0 || gameplay >= 2) {
			return 0;
		}
		if (difficulty < 0 || difficulty >= 3) {
			return 0;
		}

		String key = keyOf(menuEntry);

		if (null == key) {
			return 0;
		}

		int[] settingRecord = (int[])records.get(key);
		if (null == settingRecord) {
			return 0;
		}

		int timer = getLowField(settingRecord, difficulty, gameplay);

		return timer;
	}

	/**
	 * Used to determine if user can advance to the requested level:
	 * there is no previous level or every entry of the previous level has been completed.
	 *
	 * @param AchievementList
	 * @param difficulty
	 * @param level
	 * @return
	 */

	public final boolean isUnlocked(TrackList AchievementList, int difficulty, int level) {
		// When scrolling is enabled, every level counts as reachable.
		if (Assets.scrollEnabled) {
			return true;
		}

		if (level <= 0) {
			return true;
		}

		if (!AchievementList.isFlagged(level)) {
			return true; // don't care about disabled gamePlay selections
		}

		int previous = level - 1;

		final int boxEntries = AchievementList.countEntries(previous);

		// every entry of the previous level must have been played and completed
		for (int i = 0; i < boxEntries; ++i) {
			MenuEntry gd = AchievementList.getEntry(previous, i);
			boolean bFound = false;
			for (int j = 0; j < 2; ++j) {
				int levelValue = getValue(gd, difficulty, j);
				// A time of 1 does not count as completed; the stored time must be at least 2.
				if (levelValue > 1) {
					bFound = true;
				}
			}
			if (!bFound) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used to determine if all non-optional entries of the level have been completed.
	 *
	 * @param AchievementList
	 * @param difficulty
	 * @param level
	 * @return
	 */

	public final boolean isComplete(TrackList AchievementList, int difficulty, int level) {
		if (Assets.scrollEnabled) {
			return true;
		}

		if (!AchievementList.isFlagged(level)) {
			return true; // don't care about disabled levels
		}

		final int boxEntries = AchievementList.countEntries(level);
		for (int i = 0; i < boxEntries; ++i) {
			MenuEntry gd = AchievementList.getEntry(level, i);
			// gd is dereferenced without a null check, unlike in isUnlocked, where getValue
			// absorbs a null entry.
			if (gd.locked) {
				continue; // optional entries are not required for completion
			}
			boolean bFound = false;
			for (int j = 0; j < 2; ++j) {
				int levelValue = getValue(gd, difficulty, j);
				if (levelValue > 1) {
					bFound = true;
				}
			}
			if (!bFound) {
				return false;
			}
		}
		return true;
	}

	public final void write(DataOutputStream output, boolean saveBestOnly) throws IOException {
		// we just saved
		dirty = false;
		if (!saveBestOnly) {
			output.writeUTF(title);
			output.writeLong(timestamp);
			output.writeInt(level);
			output.writeInt(score);
			output.writeLong(elapsed);
		}
		output.writeLong(bonusTotal);

		// achievement flags
		byte achFlagCount = 8;
		output.writeByte(achFlagCount);
		for (int i = 0; i < achFlagCount; ++i) {
			byte flag = (byte)(hasPick(i) ? 1 : 0);
			output.writeByte(flag);
		}

		// The count is written as one byte, which read takes as unsigned: up to 255 records.
		byte slotCount = (byte)records.size();
		output.writeByte(slotCount);
		Enumeration slots = records.keys();
		while (slots.hasMoreElements()) {
			Object k = slots.nextElement();
			int[] slotRecord = (int[])records.get(k);
			output.writeUTF((String)k);
			byte boxCount = 3;
			output.writeByte(boxCount);
			for (int i = 0; i < 3; ++i) {
				byte box = (byte)i;
				output.writeByte(box);
				for (int j = 0; j < 2; ++j) {
					if (saveBestOnly) {
						// In best-only format, each cell stores only its time as a long. The level
						// bits are dropped, and read() restores only the time.
						output.writeLong(getLowField(slotRecord, i, j));
					} else {
						output.writeInt(slotRecord[indexOf(i, j)]);
					}
				}
			}
		}
	}

	public final void read(DataInputStream input, boolean loadBestOnly) throws IOException {
		dirty = false;
		// initialize achievements
		for (int i = 0; i < 8; ++i) {
			flagBits[i] = false;
		}
		// The header fields are kept when only best times are loaded. Stored flags become
		// flagBits, but flagMask is not rebuilt here.
		records.clear();
		if (!loadBestOnly) {
			title = input.readUTF();
			timestamp = input.readLong();
			level = input.readInt();
			score = input.readInt();
			elapsed = input.readLong();
		}
		bonusTotal = input.readLong();

		// achievement flags
		byte achFlagCount = input.readByte();
		// Extra flag bytes beyond 8 are not consumed, so a count above 8 would misalign the fields
		// that follow.
		if (achFlagCount > 8) {
			achFlagCount = (byte)8;
		}
		for (int i = 0; i < achFlagCount; ++i) {
			flagBits[i] = (1 == input.readByte());
		}

		// load individual stats
		int slotCount = input.readUnsignedByte();
		for (int i = 0; i < slotCount; ++i) {
			String k = input.readUTF();
			byte boxCount = input.readByte();

			int[] slotRecord = new int[6];
			records.put(k, slotRecord);
			for (int j = 0; j < boxCount; ++j) {
				byte box = input.readByte();
				for (int l = 0; l < 2; ++l) {
					if (loadBestOnly) {
						setLowField(slotRecord, box, l, (int)input.readLong());
					} else {
						// The box byte comes from the stream. A value outside 0..2 would index the
						// wrong cell or past the array.
						slotRecord[indexOf(box, l)] = input.readInt();
					}
				}
			}
		}
	}
}
