/*
 * Keeps fifteen global switches in a static array, each holding ON, OFF, null or any object stored
 * by set. It saves or restores them as a row of booleans through data streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Flags {

    public static final Object ON = "on";
    public static final Object OFF = "off";

    /**
     * Fifteen slots; read and write rely on this length.
     */
    private static Object[] flags = new Object[11 + 4];

    static {
        String[] values = new String[]{null, null, null, null, null, null,
            "game.bizarro.mode",
            "game.show.3D",
            "game.3D.use.mascot",
            "runtime.show.mem",
            "music.force.qcp",
            null,
            "debug.show.load.text",
            "debug.pp",
        };

        //Default flag settings
        unset(6);
        unset(7);
        unset(8);
        unset(9);
        unset(10);
        unset(12);
        // Slot 14 alone starts on; slots never listed stay null, which isSet treats as off.
        enable(14);
    }

    public static boolean isSet(int flag) {
        // Only the ON object counts; OFF, null and any other stored value read as false.
        return ON.equals(flags[flag]);
    }

    public static void enable(int flag) {
        flags[flag] = ON;
    }

    public static void unset(int flag) {
        flags[flag] = OFF;
    }

    public static void set(int key, Object value) {
        flags[key] = value;
    }

    public static Object get(int key) {
        return flags[key];
    }

    public static void clear(int key) {
        flags[key] = null;
    }

    /**
     * Writes 15 booleans in slot order; read must read the same count and order.
     */
    public static void write(DataOutputStream dos) {
        try {
            for (int i = 0; i < 15;) {
                dos.writeBoolean(isSet(i++));
            }
        } catch (Exception e) {
        }
    }

    /**
     * An exception such as a stream ending early stops the loop and leaves the remaining slots as
     * they were. Each slot read becomes ON or OFF, so values stored with set do not survive a
     * write and read.
     */
    public static void read(DataInputStream dis) {
        try {
            for (int i = 0; i < 15;) {
                if (dis.readBoolean()) {
                    enable(i++);
                } else {
                    unset(i++);
                }
            }
        } catch (Exception e) {
        }
    }
}
