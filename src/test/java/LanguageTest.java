import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language screen (6) and the language choice (action 80); HO-LangList narrows the choice. */
public class LanguageTest {

    @Test
    public void theLanguageChosenAtTheStartSwitchesEveryText() {
        Emu.start();
        Ui.skipSplash();
        assertEquals(6, Emu.screen());
        assertEquals("[English][Fran?ais]", Ui.texts());
        Ui.choose("Fran?ais");
        Emu.awaitScreen(5);
        assertEquals("[Activer le son ?][Oui][Non]", Ui.texts());
        Ui.choose("Oui");
        Emu.awaitScreen(3);
        assertEquals("[][Jouer][M?diators][Options][Aide][? propos][Quitter]", Ui.texts());
        Ui.choose("Aide");
        Ui.choose("Les menus");
        assertTrue(Ui.texts(), Ui.texts().contains("][Jouer : choisissez un rockeur"));
        // Accented letters measure as their plain letters when a line is cut to a width.
        Object font = Emu.get(Emu.gameClass("GameCanvas"), "gameFont");
        assertEquals(SceneRulesTest.call(font, "charsFitWidth", "eeeeeeeeee", 20),
                SceneRulesTest.call(font, "charsFitWidth", "\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", 20));
        SceneRulesTest.call(font, "charWidth", 0xFF);
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }

    @Test
    public void langListNarrowsTheChoice() {
        // One code: that language, without the screen.
        Emu.start("HO-LangList", "fr");
        Ui.skipSplash();
        assertEquals(5, Emu.screen());
        assertTrue(Ui.texts(), Ui.texts().startsWith("[Activer le son ?]"));

        // Otherwise only the listed codes are offered.
        Emu.restart("HO-LangList", "en,de");
        Ui.skipSplash();
        assertEquals(6, Emu.screen());
        assertEquals("[English]", Ui.texts());
    }
}
