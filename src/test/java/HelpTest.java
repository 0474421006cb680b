/*
 * Drives the game from a fresh start through the Help menu's three pages and the About page,
 * comparing the texts each screen shows. It starts with chosen name, version and vendor
 * properties, so the About text can be matched exactly, and ends by requiring that no emulator
 * error was logged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (121) and its pages, and About, on the info screen (86). */
public class HelpTest {

    @Test
    public void helpPagesAndAboutShowTheirTexts() {
        Emu.start("MIDlet-Name", "Realio Test", "MIDlet-Version", "2.3.4", "MIDlet-Vendor", "Some Vendor");
        Ui.toMainMenu("Yes");
        Ui.choose("Help");
        assertEquals("[Help][How to play][Picks][Menus]", Ui.texts());

        Ui.choose("How to play");
        assertEquals(86, Emu.screen());
        assertTrue(Ui.texts(), Ui.texts().startsWith("[How to play][][Notes fall down three lanes."));
        Ui.key(-8);
        Ui.choose("Picks");
        assertTrue(Ui.texts(), Ui.texts().contains("There are 8 picks to win."));
        Ui.key(-8);
        Ui.choose("Menus");
        // Without buy or MIXT properties the guide names neither.
        assertTrue(Ui.texts(), Ui.texts().contains("Exit: leave the game."));
        assertFalse(Ui.texts(), Ui.texts().contains("Get music") || Ui.texts().contains("More songs") || Ui.texts().contains("Buy"));
        // Two backs: the first leaves the Menus page, the second leaves the Help list for the main
        // menu, where About is chosen.
        Ui.key(-8);
        Ui.key(-8);

        Ui.choose("About");
        assertEquals(86, Emu.screen());
        assertTrue(Ui.texts(), Ui.texts().startsWith("[About][][Realio Test Version: 2.3.4 Vendor: Some Vendor Have fun!"));
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
