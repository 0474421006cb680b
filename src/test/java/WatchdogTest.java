import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import org.junit.Test;

/** The watchdog (HO-WATCHDOG): after a stall of the whole device longer than its timeout the song is paused. */
public class WatchdogTest {

    /** Stops this JVM (the emulator and the game) for ms milliseconds, as a device stall would. */
    private static void stallDevice(long ms) throws Exception {
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        new ProcessBuilder("sh", "-c", "kill -STOP " + pid + "; sleep " + ms / 1000.0 + "; kill -CONT " + pid)
                .start().waitFor();
    }

    @Test
    public void aStallLongerThanTheTimeoutPausesTheSong() throws Exception {
        Emu.start("HO-WATCHDOG", "2000");
        Ui.toMainMenu("No");
        Ui.toSongList();
        Ui.key(-5);
        Emu.await("the song runs", () -> Emu.get(Emu.gameClass("Menu"), "overlay") != null);
        Emu.sleep(1500);
        assertEquals(163, Emu.screen());
        stallDevice(1000);
        Emu.sleep(500);
        assertEquals("a stall under the timeout", 163, Emu.screen());
        stallDevice(3000);
        Emu.awaitScreen(242);
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
