/*
 * Checks the progress rules of SaveData against a small TrackList loaded from text, then writes
 * SaveData and Flags through Data streams and reads them back. JUnit makes a new instance for each
 * test, so each test starts with its own empty save and list. Flags is only called through static
 * methods, so the tests set and unset its bits around the write and read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

/** The progress rules and the save record's parts (SaveData, Flags), without the emulator. */
public class SaveRecordTest {
    final SaveData save = new SaveData();
    final TrackList list = new TrackList();
    {
        // Section One holds A and B, with B marked encore, and section Two holds C. Loading also
        // ties the list to this save.
        list.load(new ByteArrayInputStream("a|One\nA,X,a,22\nB,X,b,22,encore\na|Two\nC,X,c,22\n".getBytes()), save);
    }

    /** Stores a result of the song at section, index: score, stars, difficulty, lane (0 guitar, 1 drums). */
    void store(int section, int index, int score, int stars, int difficulty, int lane) {
        // Puts the arguments into the order SaveData.store takes: section, then difficulty, then
        // lane.
        save.store(list, list.getEntry(section, index), score, stars, 10, section, difficulty, lane);
    }

    @Test
    public void keepsTheBestResultOfEachDifficultyAndLane() {
        MenuEntry a = list.getEntry(0, 0);
        store(0, 0, 1000, 3, 0, 0);
        store(0, 0, 800, 5, 0, 0);
        store(0, 0, 5000, 2, 0, 0);
        store(0, 0, 0, 5, 0, 0);
        // Tracing the four results: 1000 with three stars is kept, 800 is lower, 5000 has two
        // stars, and 0 has no score.
        assertEquals("the best score; under three stars or no score is not kept", 1000, save.getValue(a, 0, 0));
        // Stars are kept apart from the score: five stars from a later result count, though the
        // best score stays 1000.
        assertEquals(5, save.stars(a, 0, 0));
        store(0, 0, 700, 4, 0, 1);
        assertEquals(700, save.getValue(a, 0, 1));
        assertEquals(0, save.getValue(a, 1, 0));
        // 1000 on guitar plus 700 on drums, the best of each lane.
        assertEquals(1700, save.bonusTotal);
    }

    @Test
    public void opensTheNextSectionAndGivesPicks() {
        assertFalse(save.isComplete(list, 0, 0));
        store(0, 0, 1000, 3, 0, 1);
        assertTrue("the encore is not needed", save.isComplete(list, 0, 0));
        // A complete section does not open the next one; section Two opens only once B, the
        // encore, is played too.
        assertFalse(save.isUnlocked(list, 0, 1));
        store(0, 1, 1000, 3, 0, 0);
        assertTrue(save.isUnlocked(list, 0, 1));
        assertFalse("per difficulty", save.isUnlocked(list, 1, 1));

        // Every song of the first section played on hard gives pick 1, once.
        store(0, 0, 1000, 3, 2, 0);
        // With B not yet played on hard, no pick is given.
        assertEquals(0, save.flagMask);
        store(0, 1, 1000, 3, 2, 0);
        // Bit 1 set, value 2, is pick 1.
        assertEquals(2, save.flagMask);
        assertTrue(save.hasPick(1));
        store(0, 1, 2000, 3, 2, 0);
        // Beating a score already played on hard leaves the mask at 0 this time.
        assertEquals(0, save.flagMask);
    }

    @Test
    public void writesAndReadsTheRecord() throws IOException {
        store(0, 0, 1000, 3, 2, 0);
        store(0, 1, 1200, 4, 2, 1);
        Flags.enable(6);
        Flags.unset(7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Flags.write(out);
        // Flags are changed after writing, so the asserts below show what read restored.
        save.write(out, false);
        Flags.unset(6);
        Flags.enable(7);

        SaveData read = new SaveData();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Flags.read(in);
        read.read(in, false);
        assertTrue(Flags.isSet(6));
        assertFalse(Flags.isSet(7));
        assertEquals(1200, read.getValue(list.getEntry(0, 1), 2, 1));
        assertEquals(4, read.stars(list.getEntry(0, 1), 2, 1));
        assertEquals(3, read.stars(list.getEntry(0, 0), 2, 0));
        assertTrue(read.hasPick(1));
        // 1000 plus 1200, the two best scores.
        assertEquals(2200, read.bonusTotal);

        // The scores' part of the record cut short (its last 5 bytes) is refused.
        byte[] cut = bytes.toByteArray();
        try {
            // The slice starts at byte 15 and ends 5 bytes before the end; read must throw
            // EOFException rather than return a partial record.
            new SaveData().read(new DataInputStream(new ByteArrayInputStream(cut, 15, cut.length - 20)), false);
            fail("read a cut record");
        } catch (EOFException e) {
            // expected
        }
    }

    @Test
    public void keepsTheRecordsOfALongSongList() throws IOException {
        StringBuilder songs = new StringBuilder("a|Many\n");
        for (int i = 0; i < 130; i++) {
            songs.append("S,X,s").append(i).append(",22\n");
        }
        TrackList many = new TrackList();
        SaveData big = new SaveData();
        many.load(new ByteArrayInputStream(songs.toString().getBytes()), big);
        // Index 129 lies past 127, the largest value a signed byte holds.
        big.store(many, many.getEntry(0, 129), 900, 3, 10, 0, 0, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        big.write(new DataOutputStream(bytes), false);
        SaveData read = new SaveData();
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
        assertEquals(900, read.getValue(many.getEntry(0, 129), 0, 0));
    }
}
