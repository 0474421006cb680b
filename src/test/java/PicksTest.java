import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Picks (67) and a pick's page (68): locked until earned, then shown as won. */
public class PicksTest {

    /** The frame of the pick image next to each of the eight picks (12 is the locked image). */
    private static List<Integer> pickFrames() {
        List<Integer> frames = new ArrayList<Integer>();
        for (Object item : (Vector<?>) Emu.get(Ui.screen(), "items")) {
            Object c = Emu.get(item, "content");
            if (c != null && c.getClass().getName().equals("Chooser")) {
                frames.add((Integer) Emu.get(c, "sprite.frameIndex"));
            }
        }
        return frames;
    }

    /** Plays the song on Hard guitar and ends it at once with the dev score cheat (#, 9, #). */
    private static void playOnHard(String song) {
        Ui.choose("Play");
        while (Emu.screen() == 87 || Emu.screen() == 89) {
            Ui.key(-5); // the first rocker and guitar
        }
        Ui.choose("Hard");
        Vector<?> items = (Vector<?>) Emu.get(Ui.screen(), "items");
        int title = 0;
        while (!song.equals(Ui.text(Emu.get(items.get(title), "content")))) {
            title++;
        }
        while (((Integer) Emu.get(Ui.screen(), "selectedIndex")).intValue() <= title) {
            Ui.key(-2); // to the song's first row, guitar
        }
        Ui.key(-5);
        Emu.await("the song is loaded", () -> Emu.get(Emu.gameClass("Menu"), "overlay") != null);
        Ui.key(35);
        Ui.key(57);
        Ui.key(35);
        Emu.await("the song ends", () -> Emu.screen() == 164 || Emu.screen() == 165);
    }

    @Test
    public void picksAreLockedUntilWonThenShown() {
        Emu.start("Enable-Debug", "true");
        Ui.toMainMenu("No");
        Ui.choose("Picks");
        assertEquals(Arrays.asList(12, 12, 12, 12, 12, 12, 12, 12), pickFrames());
        Ui.choose("Garage pick");
        assertEquals(68, Emu.screen());
        assertTrue(Ui.texts(), Ui.texts().contains("[Play every song of the first venue on Hard with 3 stars or more.]"));
        assertFalse(Ui.texts().contains("[You have won this pick.]"));
        Ui.key(-8);
        Ui.key(-8);

        // Both songs of the first venue on Hard win the Garage pick (pick 1).
        playOnHard("Warm Up");
        Ui.key(-5);
        Ui.key(-8);
        playOnHard("First Riff");
        assertEquals("[New pick!][You won a new pick.][The Garage pick is now in the Picks menu.]", Ui.texts());
        Ui.key(-5);
        Ui.key(-5);
        Ui.key(-8);

        Ui.choose("Picks");
        assertEquals(Arrays.asList(12, 1, 12, 12, 12, 12, 12, 12), pickFrames());
        Ui.choose("Garage pick");
        assertTrue(Ui.texts(), Ui.texts().contains("[You have won this pick.]"));
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
