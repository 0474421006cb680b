import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (80): the sound setting (82) and the choice of rocker (88) and guitar (90). */
public class OptionsTest {

    private static boolean sound() {
        return ((Boolean) Emu.get(Emu.gameClass("Assets"), "soundEnabled")).booleanValue();
    }

    private static Object flag(int i) {
        return ((Object[]) Emu.get(Emu.gameClass("Flags"), "flags"))[i];
    }

    @Test
    public void soundIsSwitchedAndTheRockerAndGuitarChosenAreKept() {
        Emu.start();
        Ui.toMainMenu("No");
        Ui.choose("Options");
        assertEquals("[Options][Sound][Rocker and guitar]", Ui.texts());

        // The sound screen opens on the current setting.
        Ui.choose("Sound");
        assertEquals("Off", Ui.selected());
        Ui.choose("On");
        assertTrue(sound());
        assertTrue(Ui.texts(), Ui.texts().contains("[Sound is On]"));
        Ui.choose("Off");
        assertFalse(sound());
        assertEquals("Off", Ui.selected());
        assertTrue(Ui.texts(), Ui.texts().contains("[Sound is Off]"));

        Ui.key(-8);
        Ui.choose("Rocker and guitar");
        assertEquals(88, Emu.screen());
        assertEquals("Axel", Emu.get(Ui.screen(), "footerText"));
        Ui.key(-4);
        assertEquals("Judy", Emu.get(Ui.screen(), "footerText"));
        Ui.key(-5);
        assertEquals(90, Emu.screen());
        Ui.key(-4);
        Ui.key(-5);
        assertEquals(80, Emu.screen());
        assertEquals(1, ((Integer) flag(4)).intValue());
        assertEquals(1, ((Integer) flag(2)).intValue());

        // Chosen once, the rocker and guitar are not asked again on Play; the song shows the
        // sheet of that guitar (judy_1).
        Ui.key(-8);
        Ui.choose("Play");
        assertEquals(160, Emu.screen());
        Ui.choose("Easy");
        Ui.key(-5);
        Songs.scene();
        Emu.await("the second guitar shows", () -> Emu.pixel(60, 48) == 0xC04040);
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
