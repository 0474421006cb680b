import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Play, first time: character, guitar, difficulty, song list, a song played by keys, results, song list, the last song selected. */
public class PlayTest {

    /** The song (its index in the venue) of the selected row of the song list. */
    private static int selectedSong() {
        Object row = ((Vector<?>) Emu.get(Ui.screen(), "items")).get((Integer) Emu.get(Ui.screen(), "selectedIndex"));
        return (Integer) Emu.get(row, "action.child.child.row");
    }

    @Test
    public void playsASongToTheResultsAndListsTheNewBest() {
        Emu.start();
        Ui.toMainMenu("No");
        Ui.toSongList();
        assertEquals("[Songs][Total score: 0][The Garage][Warm Up][Guitar 0][Drums 0]", Ui.texts());
        Emu.key(-5);

        // Warm Up, easy: 15 notes a second apart, star phrases over notes 2-4 and 7-9, a last
        // note with a 1500 ms tail. Note 5 is let pass; star power is fired after note 9.
        Object scene = Songs.scene();
        String plan = "hhhhh-hhhshhhhh";
        Songs.play(scene, Songs.GUITAR, plan);
        Emu.awaitScreen(164);
        int tail = (Integer) Emu.get(scene, "notes.score") - Songs.score(plan);
        // The tail pays 1 a 20 ms held at the multiplier (2 with star power): 150 if held from
        // the line to its end.
        assertTrue("tail paid " + tail, tail > 100 && tail <= 150);
        int score = Songs.score(plan) + tail;
        // 14 of 15 notes: 93%, four stars.
        assertEquals("[Song complete][Warm Up][Score:][" + score + "][Notes hit:][93%][Best streak:][9]{4}[]", Ui.texts());

        Emu.key(-5);
        Emu.awaitScreen(161);
        // The best score is listed, and the section's encore is open now that its song is played.
        assertEquals("[Songs][Total score: " + score + "][The Garage][Warm Up][Guitar " + score
                + "]{4}[Drums 0][First Riff][Guitar 0][Drums 0]", Ui.texts());

        // The second song, played (and left by the pause menu), is on its guitar row when the
        // list opens again.
        Ui.key(-2);
        Ui.key(-2);
        assertEquals(1, selectedSong());
        Ui.key(-5);
        Songs.scene();
        Ui.key(-8);
        Emu.awaitScreen(242);
        Ui.key(-2);
        Ui.key(-5);
        Emu.awaitScreen(3);
        Ui.choose("Play");
        Ui.choose("Easy");
        assertEquals(1, selectedSong());
        assertTrue(Ui.selected(), Ui.selected().contains("Guitar"));
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
