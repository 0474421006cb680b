import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Persistent game progress: which entries have been completed,
 * with what stars and scores.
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
	 *   Upper 4 bits: stars
	 *   Lower 28 bits: score
	 */
	private final Hashtable records = new Hashtable();

	/** Accumulated score gained by improved records. */
	private long scoreGained = 0;

	/**
	 * Accumulated score gained by improved records in flagged lists.
	 */
	public long bonusTotal = 0;

	private static String keyOf(MenuEntry entry) {
		if (null == entry) {
			return null;
		}
		return entry.fileName;
	}

	private static int indexOf(int difficulty, int gameplay) {
		return 3 * gameplay + difficulty;
	}

	/**
	 * Returns the stored star count for a given {@code MenuEntry}, difficulty and gameplay mode.
	 *
	 * @param menuEntry
	 * @param difficulty
	 * @param gameplay
	 * @return The stored star count, or 0 if no record exists.
	 */
	public final int stars(MenuEntry menuEntry, int difficulty, int gameplay) {
		String key = null;
		if (null == (key = keyOf(menuEntry))) {
			return 0;
		}
		int[] record = null;
		if (null == (record = (int[])records.get(key))) {
			return 0;
		}

        // Each record holds six cells, indexed as 3 * gameplay + difficulty, so difficulty 0..2
        // and gameplay 0..1 map to cells 0..5. This method does no range check, unlike getValue.
        return getHighField(record, difficulty, gameplay);
	}

	private int getHighField(int[] record, int difficulty, int gameplay) {
        // The star count is the top 4 bits of the cell, so 0..15. The unsigned shift avoids sign
        // extension when the star count is 8 or more, which sets the int's sign bit.
        return record[indexOf(difficulty, gameplay)] >>> 28 & 0x0f;
    }
	
	private void setHighField(int[] record, int difficulty, int gameplay, int stars) {
        int index = indexOf(difficulty, gameplay);
        record[index] &= 0x0fffffff;
        // Only the low 4 bits of stars survive the mask, so 16 stars would be stored as 0.
        // The score bits are kept because of the clearing on the line above.
        record[index] |= (0x0f << 28) & (stars << 28);
    }
	
	private int getLowField(int[] record, int difficulty, int gameplay) {
        // The score is the low 28 bits, so at most 0x0fffffff. The shift by 0 is a no-op.
        return record[indexOf(difficulty, gameplay)] >>> 0 & 0x0fffffff;
    }
	
	private void setLowField(int[] record, int difficulty, int gameplay, int score) {
        int index = indexOf(difficulty, gameplay);
        record[index] &= 0xf0000000;
        // A score wider than 28 bits is truncated here instead of spilling into the star bits.
        record[index] |= (0x0fffffff << 0) & (score << 0);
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
			records.put(key, new int[6]);
		}
	}

	/**
	 * Only save the result if the stars are at least 3 and the score is positive;
	 * the stored stars and score are only raised, never lowered.
	 *
	 * @param achievementList
	 * @param menuEntry
	 * @param stars
	 * @param gameplay
	 */
	public final void store(
		TrackList achievementList,
		MenuEntry menuEntry,
		
		int score,
		int stars,
		int maxStreak,
		
		int achievementListId,
		int difficulty,
		int gameplay
	) {

		// The dirty flag is set even when the result is rejected below, and flagMask is reset on
		// every call.
		dirty = true;

        flagMask = 0;
        if (stars < 3) {
            return;
        }
        if (score < 1) {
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
        int[] record = (int[])records.get(key);
        // After the score comparison, stored holds the previous stored score, so scoreDiff is only
        // the gain. For example, a stored score of 100 and a new score of 250 add 150.
        int stored = 0;
        int scoreDiff = 0;

        // Save the most stars
        if ((stored = getHighField(record, difficulty, gameplay)) < stars) {
            setHighField(record, difficulty, gameplay, stars);
        }

        // save the highest score
        if ((stored = getLowField(record, difficulty, gameplay)) < score) {
            setLowField(record, difficulty, gameplay, score);
            scoreDiff = score - stored;
        }
        scoreGained += scoreDiff;
        // The flag checks and aggregates below only run for a flagged list. scoreGained has already
        // been updated for unflagged lists.
        if (achievementList.isFlagged(achievementListId)) {
            bonusTotal += scoreDiff;
        }

        if (!achievementList.isFlagged(achievementListId)) {
        	return;
        }

        if (score > 150000) {
            setFlag(10);
        }

        if (maxStreak > 300) {
            setFlag(9);
        }

        int playedTotal = 0;
        int drumTotal = 0;

        int guitarTotal = 0;
        int entryTotal = 0;
        int fiveStarTotal = 0;

        // This counts stored entries with any nonzero score in any cell. The count spans all of
        // records, not only entries of flagged lists.
        Enumeration keys = records.keys();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            int[] storedRecord = (int[])records.get(k);

            if (null == storedRecord) {
                continue;
            }

            // any score stored?
            boolean played = false;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 2; ++j) {
                	int bestScore = getLowField(storedRecord, i, j);
                    if (bestScore > 0) {
                    	played = true;
                    	break;
                    }
                }
                if (played) {
                	break;
                }
            }

            if (played) ++playedTotal;
        }

        int listCount = achievementList.groupCount();
        for (int i = 0; i < listCount; ++i) {
        	// ignore disabled lists
            if (!achievementList.isFlagged(i)) {
                continue;
            }

            int entryCount = achievementList.countEntries(i);
            boolean levelComplete = false;
            int levelCompleteTotal = 0;

            // entryTotal counts every entry of every flagged list, including entries that have no
            // record. It is the target for flags 4 and 5.
            entryTotal += entryCount;

            for (int j = 0; j < entryCount; ++j) {
                MenuEntry entry = achievementList.getEntry(i, j);
                if (null == entry) {
                    continue;
                }
                String entryKey = keyOf(entry);
                if (null == entryKey) {
                	continue;
                }
                int[] entryRecord = (int[])records.get(entryKey);
                if (null == entryRecord) {
                	continue;
                }

                // track per entry stats
                boolean playedGuitar = false;
                boolean playedDrums = false;
                boolean fiveStarsOnHard = false;

                // levelCompleteTotal grows once per entry played at a qualifying difficulty.
                boolean playedOnHard = false;
                for (int k = 0; k < 3; ++k) {
                    for (int l = 0; l < 2; ++l) {
                        int storedScore = getLowField(entryRecord, k, l);
                        int storedStars = getHighField(entryRecord, k, l);
                        if (storedScore >= 1) {
                            if (0 == l) {
                                playedGuitar = true;
                            } else {
                                playedDrums = true;
                            }

                            // difficulty 2 counts, difficulty 1 too on slow handsets
                            if ((2 == k) || (Assets.slowHandset && 1 == k)) {
                                playedOnHard = true;
                                if (storedStars >= 5) {
                                    fiveStarsOnHard = true;
                                }
                            }
                        }
                    }
                }
                if (playedOnHard) {
                    ++levelCompleteTotal;
                }

                if (playedGuitar) {
                    ++guitarTotal;
                }

                if (playedDrums) {
                    ++drumTotal;
                }

                if (fiveStarsOnHard) {
                    ++fiveStarTotal;
                }
            }

            // set level flag
            if (levelCompleteTotal >= entryCount) {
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
        if (playedTotal >= 5) {
            setFlag(0);
        }

        // Flag 4 needs every entry of flagged lists to have a gameplay-1 score. Flag 5 needs every
        // entry to have a gameplay-0 score.
        if (drumTotal >= entryTotal) setFlag(4);
        if (guitarTotal >= entryTotal) setFlag(5);
        if (fiveStarTotal >= 5) setFlag(6);
        if (fiveStarTotal >= 10) setFlag(7);
        if (fiveStarTotal >= 15) setFlag(8);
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
	 * Returns the score stored for the specified entry, difficulty and gameplay mode,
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

		int[] record = (int[])records.get(key);
		if (null == record) {
			return 0;
		}

		return getLowField(record, difficulty, gameplay);
	}

	/**
	 * Used to determine if user can advance to the requested level:
	 * there is no previous level or every entry of the previous level has been completed.
	 *
	 * @param achievementList
	 * @param difficulty
	 * @param level
	 * @return
	 */

	public final boolean isUnlocked(TrackList achievementList, int difficulty, int level) {
		// When scrolling is enabled, every level counts as reachable.
		if (Assets.scrollEnabled) {
			return true;
		}

		if (level <= 0) {
			return true;
		}

		if (!achievementList.isFlagged(level)) {
			return true; // don't care about disabled gamePlay selections
		}

		int previous = level - 1;

		final int entryCount = achievementList.countEntries(previous);

		// every entry of the previous level must have been played and completed
		for (int i = 0; i < entryCount; ++i) {
			MenuEntry entry = achievementList.getEntry(previous, i);
			boolean bFound = false;
			for (int j = 0; j < 2; ++j) {
				int bestScore = getValue(entry, difficulty, j);
				// A score of 1 does not count as completed; the stored score must be at least 2.
				if (bestScore > 1) {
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
	 * @param achievementList
	 * @param difficulty
	 * @param level
	 * @return
	 */

	public final boolean isComplete(TrackList achievementList, int difficulty, int level) {
		if (Assets.scrollEnabled) {
			return true;
		}

		if (!achievementList.isFlagged(level)) {
			return true; // don't care about disabled levels
		}

		final int entryCount = achievementList.countEntries(level);
		for (int i = 0; i < entryCount; ++i) {
			MenuEntry entry = achievementList.getEntry(level, i);
			// entry is dereferenced without a null check, unlike in isUnlocked, where getValue
			// absorbs a null entry.
			if (entry.locked) {
				continue; // optional entries are not required for completion
			}
			boolean bFound = false;
			for (int j = 0; j < 2; ++j) {
				int bestScore = getValue(entry, difficulty, j);
				if (bestScore > 1) {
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
			output.writeLong(scoreGained);
		}
		output.writeLong(bonusTotal);

		// achievement flags
		byte achFlagCount = 8;
		output.writeByte(achFlagCount);
		for (int i = 0; i < achFlagCount; ++i) {
			output.writeByte(hasPick(i) ? 1 : 0);
		}

		// The count is written as one byte, which read takes as unsigned: up to 255 records.
		output.writeByte(records.size());
		Enumeration slots = records.keys();
		while (slots.hasMoreElements()) {
			Object k = slots.nextElement();
			int[] slotRecord = (int[])records.get(k);
			output.writeUTF((String)k);
			byte difficultyCount = 3;
			output.writeByte(difficultyCount);
			for (int i = 0; i < 3; ++i) {
				output.writeByte(i);
				for (int j = 0; j < 2; ++j) {
					if (saveBestOnly) {
						// In best-only format, each cell stores only its score as a long. The star
						// bits are dropped, and read() restores only the score.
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
		// The header fields are kept when only best scores are loaded. Stored flags become
		// flagBits, but flagMask is not rebuilt here.
		records.clear();
		if (!loadBestOnly) {
			title = input.readUTF();
			timestamp = input.readLong();
			level = input.readInt();
			score = input.readInt();
			scoreGained = input.readLong();
		}
		bonusTotal = input.readLong();

		// achievement flags
		byte achFlagCount = input.readByte();
		// Extra flag bytes beyond 8 are not consumed, so a count above 8 would misalign the fields
		// that follow.
		if (achFlagCount > 8) {
			achFlagCount = 8;
		}
		for (int i = 0; i < achFlagCount; ++i) {
			flagBits[i] = (1 == input.readByte());
		}

		// load individual stats
		int slotCount = input.readUnsignedByte();
		for (int i = 0; i < slotCount; ++i) {
			String k = input.readUTF();
			byte difficultyCount = input.readByte();

			int[] slotRecord = new int[6];
			records.put(k, slotRecord);
			for (int j = 0; j < difficultyCount; ++j) {
				byte difficulty = input.readByte();
				for (int l = 0; l < 2; ++l) {
					if (loadBestOnly) {
						setLowField(slotRecord, difficulty, l, (int)input.readLong());
					} else {
						// The difficulty byte comes from the stream. A value outside 0..2 would index
						// the wrong cell or past the array.
						slotRecord[indexOf(difficulty, l)] = input.readInt();
					}
				}
			}
		}
	}
}
