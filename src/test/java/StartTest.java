import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator and runs from the splash to the main menu. */
public class StartTest {

    @Test
    public void startsOnTheCanvasAndReachesTheMainMenu() {
        Emu.start();
        assertEquals("GameCanvas", Emu.current().getClass().getName());
        assertEquals(1, Emu.screen());
        Ui.toMainMenu("Yes");
        Emu.awaitFrames(1);
        assertEquals(0, ((Integer) Emu.get(Emu.gameClass("GameCanvas"), "languageIndex")).intValue());
        assertTrue("sound on", ((Boolean) Emu.get(Emu.gameClass("Assets"), "soundEnabled")).booleanValue());
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
