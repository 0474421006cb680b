import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: the confirmation (4), the exit screen (2) and its timeout, the save, the end of the MIDlet. */
public class ExitTest {

    /** Whether the top rows of the last frame hold any pixel other than the background's. */
    private static boolean headingShows() {
        int background = Emu.pixel(64, 80);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 128; x++) {
                if (Emu.pixel(x, y) != background) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theExitScreenTimesOutSavesAndEndsTheMidlet() {
        Emu.wipeFileRms();
        Emu.startFileRms();
        Ui.toMainMenu("Yes");
        // Without buy or MIXT properties the menu offers neither (nor the upsell).
        assertEquals("[][Play][Picks][Options][Help][About][Exit]", Ui.texts());
        Ui.choose("Options");
        Ui.choose("Rocker and guitar");
        Ui.key(-4);
        Ui.key(-5);
        Ui.key(-5);
        Ui.key(-8);

        Ui.choose("Exit");
        assertEquals("[Exit][Do you really want to quit?]", Ui.texts());
        Ui.key(-5);
        assertEquals(2, Emu.screen());
        assertTrue(Ui.texts(), Ui.texts().startsWith("[Thanks for playing!]"));
        assertNull("no buy button", Emu.get(Ui.screen(), "topText"));
        Emu.sleep(100);
        assertTrue("the heading shows on the exit screen's background", headingShows());
        long shown = System.currentTimeMillis();
        Emu.sleep(1500);
        assertFalse(Ui.destroyed());
        Ui.awaitEnd();
        assertTrue(System.currentTimeMillis() - shown >= 2500);

        // The next start has the rocker chosen before the exit.
        Emu.startFileRms();
        Ui.toMainMenu("Yes");
        Ui.choose("Options");
        Ui.choose("Rocker and guitar");
        assertEquals("Judy", Emu.get(Ui.screen(), "footerText"));
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
