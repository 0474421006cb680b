import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sound on, on this host: the emulator lists no music type (README), so the menus run with their
 * sound effects but a song does not start; it stays on its loading screen.
 */
public class SoundTest {

    @Test
    public void withSoundOnTheMenusRunButASongDoesNotStart() {
        Emu.start();
        Ui.toMainMenu("Yes");
        assertTrue(((Boolean) Emu.get(Emu.gameClass("Assets"), "soundEnabled")).booleanValue());
        Ui.choose("Help");
        Ui.choose("How to play");
        Ui.key(-8);
        Ui.key(-8);

        Ui.toSongList();
        Ui.key(-5);
        Emu.awaitScreen(163);
        Emu.sleep(1000);
        Ui.key(-8);
        assertEquals(163, Emu.screen());
        assertNull(Emu.get(Emu.gameClass("Menu"), "overlay"));
        assertTrue(((Boolean) Emu.get(Emu.gameClass("GameCanvas"), "busy")).booleanValue());
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
