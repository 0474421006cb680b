import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The same song with the lane set to drums: the d chart, played with the drum keys and the kick. */
public class DrumsTest {

    @Test
    public void playsTheDrumChartToTheResults() {
        Emu.start();
        Ui.toMainMenu("No");
        Ui.toSongList();
        Emu.key(-2);
        Emu.key(-5);

        // Warm Up's easy drum chart: 15 notes over four lanes, every fourth one on the kick.
        Object scene = Songs.scene();
        assertEquals(1, Emu.get(scene, "drumMode"));
        assertEquals(8, (Integer) Emu.get(((Object[]) Emu.get(scene, "sections"))[3], "frameBits") & 0xFF);
        String plan = "hhhhhhhhhhhhhhh";
        Songs.play(scene, Songs.DRUMS, plan);
        Emu.awaitScreen(164);
        int tail = (Integer) Emu.get(scene, "notes.score") - Songs.score(plan);
        assertTrue("tail paid " + tail, tail > 100 && tail <= 150);
        int score = Songs.score(plan) + tail;
        assertEquals("[Song complete][Warm Up][Score:][" + score + "][Notes hit:][100%][Best streak:][15]{5}[]", Ui.texts());

        Emu.key(-5);
        Emu.awaitScreen(161);
        assertEquals("[Songs][Total score: " + score + "][The Garage][Warm Up][Guitar 0][Drums " + score
                + "]{5}[First Riff][Guitar 0][Drums 0]", Ui.texts());
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
