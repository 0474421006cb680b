import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class OptionFlags {

    public static final Object ON = "on";
    public static final Object OFF = "off";

    /**
     * Fifteen slots; readFlags and writeFlags rely on this length.
     */
    private static Object[] flags = new Object[11 + 4];

    static {
        // Names are listed for slots 6 onward but are not stored anywhere.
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
        setFlagOff(6);
        setFlagOff(7);
        setFlagOff(8);
        setFlagOff(9);
        setFlagOff(10);
        setFlagOff(12);
        setFlagOn(14);
    }

    /**
     * Compares by value, so only ON counts; null or any other object reads as off.
     */
    public static boolean isFlagOn(int flag) {
        return ON.equals(flags[flag]);
    }

    private static void setFlagOn(int flag) {
        flags[flag] = ON;
    }

    private static void setFlagOff(int flag) {
        flags[flag] = OFF;
    }

    public static void setFlag(int key, Object value) {
        flags[key] = value;
    }

    public static Object getFlag(int key) {
        return flags[key];
    }

    public static void clearFlag(int key) {
        flags[key] = null;
    }

    /**
     * Writes 15 booleans in slot order; readFlags must read the same count and order.
     */
    public static void writeFlags(DataOutputStream dos) {
        try {
            for (int i = 0; i < 15;) {
                dos.writeBoolean(isFlagOn(i++));
            }
        } catch (Exception e) {
        }
    }

    /**
     * A stream that ends early leaves the rest of the flags as they were; any stored non-switch
     * value is replaced by ON or OFF.
     */
    public static void readFlags(DataInputStream dis) {
        try {
            for (int i = 0; i < 15;) {
                if (dis.readBoolean()) {
                    setFlagOn(i++);
                } else {
                    setFlagOff(i++);
                }
            }
        } catch (Exception e) {
        }
    }
}
