import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The language screen (6) and the language choice (action 80); HO-LangList narrows the choice. */
public class LanguageTest {

    @Test
    public void theLanguageChosenAtTheStartSwitchesEveryText() {
        Emu.start();
        Ui.skipSplash();
        assertEquals(6, Emu.screen());
        assertEquals(Arrays.asList("English", "Fran?ais"), Ui.texts());
        Ui.choose("Fran?ais");
        Emu.awaitScreen(5);
        assertEquals(Arrays.asList("Activer le son ?", "Oui", "Non"), Ui.texts());
        Ui.choose("Oui");
        Emu.awaitScreen(3);
        assertEquals(Arrays.asList("", "Jouer", "M?diators", "Options", "Aide", "? propos", "Quitter"), Ui.texts());
        Ui.choose("Aide");
        Ui.choose("Les menus");
        assertTrue(Ui.texts().toString(), Ui.texts().get(2).startsWith("Jouer : choisissez un rockeur"));
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }

    @Test
    public void langListNarrowsTheChoice() {
        // One code: that language, without the screen.
        Emu.start("HO-LangList", "fr");
        Ui.skipSplash();
        assertEquals(5, Emu.screen());
        assertEquals("Activer le son ?", Ui.texts().get(0));

        // Otherwise only the listed codes are offered.
        Emu.restart("HO-LangList", "en,de");
        Ui.skipSplash();
        assertEquals(6, Emu.screen());
        assertEquals(Arrays.asList("English"), Ui.texts());
    }
}
