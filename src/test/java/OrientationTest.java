/*
 * Checks that a game started with an orientation-only property shows a warning on a black screen
 * while the emulated display has the wrong shape, and draws normally again once turned back. The
 * display is resized directly on the emulator's resizable device, then the canvas is told its size
 * changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The orientation warnings (HO-PORTRAIT-ONLY, HO-LANDSCAPE-ONLY) on sizeChanged, with the
 * emulator's resizable device turned as its window would turn it.
 */
public class OrientationTest {

    /**
     * Sets the device's display rectangle and reports the change to the canvas, then waits for the
     * event queue to drain and for one more frame, so that pixel reads see the redrawn screen.
     */
    private static void turn(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        Emu.display().sizeChanged();
        Emu.sync();
        Emu.awaitFrames(1);
    }

    private static boolean warningShown() {
        return ((Boolean) Emu.get(Emu.gameClass("GameCanvas"), "sizeWarningShown")).booleanValue();
    }

    @Test
    public void theWrongOrientationShowsOnlyTheWarning() {
        Emu.launch(Arrays.asList("--device", "org/microemu/device/resizable/device.xml"), "HO-PORTRAIT-ONLY", "true");
        Ui.toMainMenu("Yes");
        // Read before the turn and compared after turning back, to show that the menu is redrawn
        // as it was.
        int menuPixel = Emu.pixel(64, 20);
        turn(220, 176);
        assertTrue(warningShown());
        assertEquals("Please return to Portrait mode.", Emu.get(Emu.gameClass("GameCanvas"), "sizeWarning"));
        assertEquals("the warning's black screen", 0, Emu.pixel(64, 20));
        turn(176, 220);
        assertFalse(warningShown());
        assertEquals(menuPixel, Emu.pixel(64, 20));

        // Started upright, a landscape-only game shows its warning at once, and waits behind it.
        Emu.restart("HO-LANDSCAPE-ONLY", "true");
        Emu.await("the warning shows", OrientationTest::warningShown);
        assertEquals("Please return to\nLandscape mode.", Emu.get(Emu.gameClass("GameCanvas"), "sizeWarning"));
        turn(220, 176);
        assertFalse(warningShown());
        Ui.toMainMenu("Yes");
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
