/*
 * Tests two debug paths through the emulator's key input and reflective field reads. With
 * Enable-Debug set, key 35 toggles cheatMode, and key 42 paints coloured marker squares. A fixed
 * seven-key sequence sets the canvas's static cheatEnabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dev keys (Enable-Debug) and the cheat key sequence. */
public class DevModeTest {

    /**
     * Reads the cheatMode field of the running game object through Emu.get and unboxes it.
     */
    private static boolean cheatMode() {
        return ((Boolean) Emu.get(Emu.current(), "cheatMode")).booleanValue();
    }

    /**
     * Returns selectedIndex of the current screen; the value -1 shows that no item is selected.
     */
    private static int selection() {
        return ((Integer) Emu.get(Ui.screen(), "selectedIndex")).intValue();
    }

    @Test
    public void devKeysWorkOnlyWithEnableDebug() {
        Emu.start("Enable-Debug", "true");
        Ui.toMainMenu("Yes");
        Ui.key(35);
        assertTrue(cheatMode());
        // In cheat mode the arrows move the debug offset, not the selection.
        Ui.key(-2);
        assertEquals(-1, selection());
        // A single press of key -2 in cheat mode sets debugOffset to -100.
        assertEquals(-100, ((Integer) Emu.get(Emu.gameClass("Assets"), "debugOffset")).intValue());
        Ui.key(42);
        // Two frames are awaited so the squares are painted before their pixels are read.
        Emu.awaitFrames(2);
        assertEquals("cheat mode square", 0x00FFFF, Emu.pixel(4, 4));
        assertEquals("flag 6 square", 0xFF00FF, Emu.pixel(4, 19));
        Ui.key(35);
        assertFalse(cheatMode());
        Ui.key(-2);
        assertTrue(selection() >= 0);

        // After the restart, key 35 no longer turns cheat mode on.
        Emu.restart();
        Ui.toMainMenu("Yes");
        Ui.key(35);
        assertFalse(cheatMode());
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }

    @Test
    public void theKeySequenceSetsTheCheat() {
        Emu.start();
        Ui.toMainMenu("Yes");
        Class<?> canvas = Emu.gameClass("GameCanvas");
        // This sequence differs from the next one only in its last key, so cheatEnabled must stay
        // false here.
        for (int code : new int[] {54, 51, 53, 49, 57, 54, 50}) { // a wrong last key
            Ui.key(code);
        }
        assertFalse((Boolean) Emu.get(canvas, "cheatEnabled"));
        for (int code : new int[] {54, 51, 53, 49, 57, 54, 55}) {
            Ui.key(code);
        }
        assertTrue((Boolean) Emu.get(canvas, "cheatEnabled"));
    }
}
