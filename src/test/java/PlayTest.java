import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play, first time: character, guitar, difficulty, song list, a song played by keys, results, song list. */
public class PlayTest {

    @Test
    public void playsASongToTheResultsAndListsTheNewBest() {
        Songs.toSongList();
        assertEquals("[Songs][Total score: 0][The Garage][Warm Up][Guitar 0][Drums 0]", Songs.texts());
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
        assertEquals("[Song complete][Warm Up][Score:][" + score + "][Notes hit:][93%][Best streak:][9]{4}[]", Songs.texts());

        Emu.key(-5);
        Emu.awaitScreen(161);
        // The best score is listed, and the section's encore is open now that its song is played.
        assertEquals("[Songs][Total score: " + score + "][The Garage][Warm Up][Guitar " + score
                + "]{4}[Drums 0][First Riff][Guitar 0][Drums 0]", Songs.texts());
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
