/*
 * Checks TrackList.load on text in the form of /local.txt: "a|" lines open a section, and comma
 * lines give title, artist, file and duration, with an optional encore word. Other lines are
 * skipped, a bad duration ends the load, and a later load adds to the sections already read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The song list parser (TrackList.load, the form of /local.txt), without the emulator. */
public class SongListTest {

    static TrackList load(TrackList list, String text) {
        list.load(new ByteArrayInputStream(text.getBytes()), new SaveData());
        return list;
    }

    static String song(TrackList list, int section, int song) {
        MenuEntry e = list.getEntry(section, song);
        return e.title + "|" + e.artist + "|" + e.fileName + "|" + e.duration + (e.locked ? "|encore" : "");
    }

    @Test
    public void readsSectionsAndSongs() {
        // Tracing the input: "Before" comes before any section and is dropped. Spaces, the \r and
        // the NUL before First Riff are trimmed. "short,line,x" has three fields, "b|not|one" is
        // no section, and the empty line is skipped.
        TrackList list = load(new TrackList(), "Before,Any,before,9\n a|The Garage \r\nWarm Up, The Band ,warmup,22\n\0"
                + "First Riff,Blank,firstriff,30,encore\nOther,Blank,other,31,bonus\nshort,line,x\nb|not|one\n\na|The Club\nNight,X,night,40\n");
        assertEquals(2, list.groupCount());
        assertEquals("The Garage", list.sectionName(0));
        assertEquals(3, list.countEntries(0));
        assertEquals("Warm Up|The Band|warmup|22", song(list, 0, 0));
        assertEquals("First Riff|Blank|firstriff|30|encore", song(list, 0, 1));
        assertEquals("only the word encore", "Other|Blank|other|31", song(list, 0, 2));
        assertEquals("The Club", list.sectionName(1));
        assertEquals("Night|X|night|40", song(list, 1, 0));
        assertTrue(list.isFlagged(0) && list.isFlagged(1));
    }

    @Test
    public void stopsAtABadDurationAndAppendsALaterLoad() {
        // "2x" is no number, so B, C and the section Two that follows are never read.
        TrackList list = load(new TrackList(), "a|One\nA,X,a,22\nB,X,b,2x\nC,X,c,3\na|Two\nD,X,d,4\n");
        assertEquals(1, list.groupCount());
        assertEquals(1, list.countEntries(0));
        assertEquals(null, list.getEntry(0, 1));

        // An empty load changes nothing.
        load(list, "");
        load(list, "a|Two\nD,X,d,4\na|Three\na|Four\nE,X,e,5\n");
        // Two, Three (with no songs), and Four are added after One.
        assertEquals(4, list.groupCount());
        assertEquals("Two", list.sectionName(1));
        assertEquals("E|X|e|5", song(list, 3, 0));
        // Only the first three sections are kept in the progress rules.
        assertTrue(list.isFlagged(2));
        assertFalse(list.isFlagged(3));
    }
}
