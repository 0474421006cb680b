import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving a song: back, the soft key, the host's pauseApp and hideNotify open the pause menu; restart, main menu. */
public class PauseTest {

    @Test
    public void pausesAndRestartsTheSong() {
        Emu.start();
        Ui.toMainMenu("No");
        Ui.toSongList();
        Emu.key(-5);
        Object first = Songs.scene();
        Songs.play(first, Songs.GUITAR, "h");
        Emu.await("the first note scores", () -> (Integer) Emu.get(first, "notes.score") == 100);

        // Back opens the pause menu; restart plays the song again from its start.
        Emu.key(-8);
        Emu.awaitScreen(242);
        Emu.key(-5);
        Object again = Songs.scene();
        assertNotSame(first, again);
        Songs.play(again, Songs.GUITAR, "h");
        Emu.await("the first note scores again", () -> (Integer) Emu.get(again, "notes.score") == 100);

        // The soft key (-7, back) and the host's pauseApp do the same.
        Emu.key(-7);
        Emu.awaitScreen(242);
        Emu.key(-5);
        Object third = Songs.scene();
        Emu.await("the song runs", () -> Songs.now(third) > 0);
        MIDletBridge.getMIDletAccess(Emu.midlet()).pauseApp();
        Emu.awaitScreen(242);

        // Another screen hiding the canvas (hideNotify) pauses too; main menu leaves.
        Emu.key(-5);
        Object fourth = Songs.scene();
        Emu.await("the song runs", () -> Songs.now(fourth) > 0);
        Displayable canvas = Emu.current();
        Emu.display().setCurrent(new Form("call"));
        Emu.await("the pause menu opens", () -> (Integer) Emu.get(canvas, "currentScreen.type") == 242);
        Emu.display().setCurrent(canvas);
        Emu.await("the canvas shows", () -> Emu.current() == canvas);
        Emu.key(-2);
        Emu.key(-5);
        Emu.awaitScreen(3);
        assertEquals(null, Emu.get(Emu.gameClass("Menu"), "overlay"));
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
