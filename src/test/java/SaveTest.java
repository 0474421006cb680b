import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Progress in the record store (file RMS): language, first-time choices and scores come back on the next starts. */
public class SaveTest {

    @Test
    public void restoresProgressOnTheNextStarts() {
        Emu.wipeFileRms();
        Emu.startFileRms();
        Emu.awaitScreen(6);
        Emu.key(-2);
        Emu.key(-5);
        Ui.answerSound("Non");

        // Second start: French is back, and Play still begins with the character and guitar
        // choices, which were never made.
        Emu.restart();
        Emu.awaitScreen(6);
        assertEquals(1, Emu.get(Emu.gameClass("GameCanvas"), "languageIndex"));
        Emu.key(-2);
        Emu.key(-5);
        Ui.answerSound("Non");
        Emu.key(-2);
        Emu.key(-5);
        Emu.awaitScreen(87);
        Emu.key(-4);
        Emu.await("the second character shows", () -> flag(4) == 1);
        Emu.key(-5);
        Emu.awaitScreen(89);
        Emu.key(-4);
        Emu.await("the second guitar shows", () -> flag(2) == 1);
        Emu.key(-5);
        Emu.awaitScreen(160);
        Emu.key(-5);
        Emu.awaitScreen(161);
        Emu.key(-5);
        Object scene = Songs.scene();
        Songs.play(scene, Songs.GUITAR, "hhhhhhhhhhhhhhh");
        Emu.awaitScreen(164);
        int score = (Integer) Emu.get(scene, "notes.score");
        Emu.key(-5);
        Emu.awaitScreen(161);
        Emu.destroy();
        assertEquals(0, Emu.runJvm(SaveTest.class, 60000, "" + score));
    }

    /** The character (flag 4) or guitar (flag 2) page. */
    static int flag(int slot) {
        return (Integer) ((Object[]) Emu.get(Emu.gameClass("Flags"), "flags"))[slot];
    }

    /** The third start, in a JVM of its own: args[0] is the score played. */
    public static void main(String[] args) {
        int code = 1;
        try {
            Emu.startFileRms();
            Emu.awaitScreen(6);
            assertEquals(1, Emu.get(Emu.gameClass("GameCanvas"), "languageIndex"));
            assertEquals(1, flag(4));
            assertEquals(1, flag(2));
            Emu.key(-2);
            Emu.key(-5);
            Ui.answerSound("Non");
            Emu.key(-2);
            Emu.key(-5);
            // The choices are made: Play goes straight to the difficulty.
            Emu.awaitScreen(160);
            Emu.key(-5);
            Emu.awaitScreen(161);
            assertEquals("[Morceaux][Score total: " + args[0] + "][The Garage][Warm Up][Guitare " + args[0]
                    + "]{5}[Batterie 0][First Riff][Guitare 0][Batterie 0]", Ui.texts());
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
