import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Buy (96), MIXT (97) and the exit screen's buy button from HO-BuySetup, HO-URL-en and
 * MIXT-URL-en: choosing one ends the game with platformRequest of its URL. The upsell (98) needs
 * the demo switch, which nothing sets.
 */
public class BuyTest {
    private static final String STORE = "http://store.example/buy";
    private static final String MIXT = "http://mixt.example/music";
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static {
        // The emulator reports platformRequest as an info message.
        Message.addListener((level, title, text, e) -> requests.add(text.replace("MIDlet requests that the device handle the following URL: ", "")));
    }

    /** Selects on the current screen and waits for the MIDlet's end and its platformRequest. */
    private static String selectAndAwaitRequest(int key) {
        requests.clear();
        Emu.press(key);
        Ui.awaitEnd();
        Emu.await("a platformRequest", () -> !requests.isEmpty());
        return requests.get(0);
    }

    @Test
    public void mixtAndBuyItemsOpenTheirUrls() {
        Emu.start("HO-BuySetup", "Menu,Exit", "HO-URL-en", STORE, "MIXT-URL-en", MIXT);
        Ui.toMainMenu("Yes");
        assertEquals("[][Play][Get music][Picks][Options][Help][About][Buy the game][Exit]", Ui.texts());
        Ui.choose("Get music");
        assertEquals(97, Emu.screen());
        assertEquals(MIXT, selectAndAwaitRequest(-5));

        Emu.start("HO-BuySetup", "Menu,Exit", "HO-URL-en", STORE, "MIXT-URL-en", MIXT);
        Ui.toMainMenu("Yes");
        Ui.choose("Help");
        Ui.choose("Menus");
        assertTrue(Ui.texts().contains("Get music: leave the game to get more music."));
        assertTrue(Ui.texts().contains("Buy the game: buy the full game."));
        Ui.key(-8);
        Ui.key(-8);
        Ui.choose("Buy the game");
        assertEquals(96, Emu.screen());
        assertEquals(STORE, selectAndAwaitRequest(-5));
    }

    @Test
    public void exitOnlySetupPutsTheBuyButtonOnTheExitScreen() {
        Emu.start("HO-BuySetup", "exit", "HO-URL-en", STORE, "HO-Label-en", "Full game for \\u00a31 today");
        Ui.toMainMenu("Yes");
        assertFalse(Ui.texts().contains("[Full game"));
        Ui.choose("Exit");
        Ui.key(-5);
        assertEquals(2, Emu.screen());
        assertEquals("Full game for \u00a31 today", Emu.get(Ui.screen(), "topText"));
        assertEquals(STORE, selectAndAwaitRequest(-7)); // the soft key that GameCanvas turns into back
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
