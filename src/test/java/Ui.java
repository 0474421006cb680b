import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Drives the game's menu screens as a player does (arrow keys and select) and reads what they show.
 */
final class Ui {
    private Ui() {
    }

    /** The game's current screen (a Menu). */
    static Object screen() {
        return Emu.get(Emu.current(), "currentScreen");
    }

    /**
     * A text line of a screen. Laid-out lines hold the font's codes: ASCII stays, line breaks and
     * other control codes read as a space, characters past ASCII as '?'.
     */
    static String text(Object content) {
        if (!(content instanceof byte[])) {
            return content instanceof String ? (String) content : null;
        }
        byte[] b = (byte[]) content;
        StringBuilder s = new StringBuilder();
        for (int i = 4; i < b.length; i++) {
            s.append(b[i] < 0 ? '?' : b[i] < 32 ? ' ' : (char) b[i]);
        }
        return s.toString();
    }

    /** The texts of the current screen's items, each in brackets with its spaces squeezed, and rows of stars as {count}. */
    static String texts() {
        StringBuilder b = new StringBuilder();
        for (Object item : (Vector<?>) Emu.get(screen(), "items")) {
            Object c = Emu.get(item, "content");
            String t = text(c);
            if (t != null) {
                b.append('[').append(t.replaceAll("\\s+", " ").trim()).append(']');
            } else if (c != null && c.getClass().getName().equals("Chooser") && Emu.get(c, "primaryFrames") != null) {
                b.append('{').append(Emu.get(c, "count")).append('}');
            }
        }
        return b.toString();
    }

    /** The text of the selected line, or null. */
    static String selected() {
        Vector<?> items = (Vector<?>) Emu.get(screen(), "items");
        int i = ((Integer) Emu.get(screen(), "selectedIndex")).intValue();
        return i < 0 || i >= items.size() ? null : text(Emu.get(items.get(i), "content"));
    }

    /** Presses and releases a key, then waits until the game has handled the actions it queued. */
    static void key(int code) {
        Emu.key(code);
        Emu.sleep(40);
        Emu.await("the game's action queue is handled", () -> Emu.get(Emu.current(), "messageQueueHead") == null);
        Emu.sleep(40);
    }

    /** Moves the selection down, else up, to the line showing label, and selects it. */
    static void choose(String label) {
        for (int n = 0; n < 16 && !label.equals(selected()); n++) {
            key(-2);
        }
        for (int n = 0; n < 16 && !label.equals(selected()); n++) {
            key(-1);
        }
        if (!label.equals(selected())) {
            throw new AssertionError("no line " + label + " on screen " + Emu.screen() + ": " + texts());
        }
        key(-5);
    }

    /** Skips the splash screens with select; returns at the first screen after them. */
    static void skipSplash() {
        Emu.awaitScreen(1);
        while (Emu.screen() == 1 || Emu.screen() == -1) {
            key(-5);
        }
    }

    /** From a fresh start: past the splash, the first language, the given answer to the sound question. */
    static void toMainMenu(String soundAnswer) {
        skipSplash();
        Emu.awaitScreen(6);
        key(-5);
        answerSound(soundAnswer);
    }

    /** From the language screen's choice on: the given answer to the sound question, up to the main menu. */
    static void answerSound(String answer) {
        Emu.awaitScreen(5);
        choose(answer);
        Emu.awaitScreen(3);
    }

    /** From the main menu of a first start: Play, the first rocker and guitar, Easy, up to the song list. */
    static void toSongList() {
        choose("Play");
        key(-5);
        key(-5);
        choose("Easy");
        Emu.awaitScreen(161);
    }

    /** Whether the MIDlet has called notifyDestroyed. */
    static boolean destroyed() {
        return ((Boolean) Emu.get(Emu.midlet(), "destroyed")).booleanValue();
    }

    /** Waits until the MIDlet has ended and the emulator has put its launcher in its place. */
    static void awaitEnd() {
        Emu.await("the MIDlet is destroyed", Ui::destroyed);
        Emu.await("the emulator's launcher follows", () -> MIDletBridge.getCurrentMIDlet() != Emu.midlet());
    }
}
