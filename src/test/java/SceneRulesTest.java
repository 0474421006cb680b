import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a song rests on, through the running MIDlet's own GameScene built from a chart made
 * here: the chart parser and its errors, hit judging, and the score rules.
 */
public class SceneRulesTest {
    static Object input;

    @BeforeClass
    public static void startWithSoundOff() {
        Emu.start();
        Ui.toMainMenu("No");
    }

    /** Calls a public constructor (target is a game class name) or method (on an object) by its argument count. */
    static Object call(Object target, String name, Object... args) {
        try {
            if (target instanceof String) {
                for (Constructor<?> c : Emu.gameClass((String) target).getConstructors()) {
                    if (c.getParameterCount() == args.length) {
                        return MethodHandles.publicLookup().unreflectConstructor(c).invokeWithArguments(args);
                    }
                }
            }
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return MethodHandles.publicLookup().unreflect(m).bindTo(target).invokeWithArguments(args);
                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        throw new IllegalArgumentException(name);
    }

    static void varint(ByteArrayOutputStream out, int v) {
        for (int shift = 28; shift > 0; shift -= 7) {
            if (v >> shift != 0) {
                out.write(0x80 | v >> shift & 0x7F);
            }
        }
        out.write(v & 0x7F);
    }

    /** A chart: each event is time, type, payload values (times in ms, absolute here). */
    static byte[] chart(int[]... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[4], 0, 4);
        varint(out, 0);
        varint(out, events.length);
        int last = 0;
        for (int[] e : events) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            for (int i = 2; i < e.length; i++) {
                varint(payload, e[i]);
            }
            varint(out, e[1]);
            varint(out, e[0] - last);
            varint(out, payload.size());
            out.write(payload.toByteArray(), 0, payload.size());
            last = e[0];
        }
        return out.toByteArray();
    }

    /** A chart of notes, each {time, lane values...}: the section count first, the end 500 ms after the last note. */
    static byte[] song(int[]... notes) {
        int[][] events = new int[notes.length + 2][];
        events[0] = new int[] {0, 1, notes.length};
        for (int i = 0; i < notes.length; i++) {
            events[i + 1] = new int[] {notes[i][0], 2, 0, 0, 0, 0};
            System.arraycopy(notes[i], 1, events[i + 1], 2, notes[i].length - 1);
        }
        events[notes.length + 1] = new int[] {notes[notes.length - 1][0] + 500, 0};
        return chart(events);
    }

    /** count notes step ms apart from step on, on lanes 0, 1, 2 in turn. */
    static byte[] song(int count, int step) {
        int[][] notes = new int[count][];
        for (int i = 0; i < count; i++) {
            notes[i] = new int[] {step * (i + 1), i % 3 == 0 ? 1 : 0, i % 3 == 1 ? 1 : 0, i % 3 == 2 ? 1 : 0};
        }
        return song(notes);
    }

    /** A song scene of the chart data, guitar (drumMode 0) or drums (1), with its music started. */
    static Object scene(byte[] data, int drumMode) {
        Object list = call("TrackList", null);
        call(list, "load", new ByteArrayInputStream("a|S\nT,A,t,22\n".getBytes()), call("SaveData", null));
        Object scene = call("GameScene", null, Emu.get(Emu.current(), "offscreen"), Emu.get(Emu.gameClass("GameCanvas"), "gameFont"),
                list, new ByteArrayInputStream(data), null, null, false, drumMode, 0, 0, 0, 0, 0, null, call("Clock", null));
        call(scene, "playerUpdate", null, "started", null);
        input = call("Input", null, -7, -6, -8, -5, 0, 0);
        return scene;
    }

    /**
     * At time t: key events, then one update; returns the kind of action the update gives, or 0.
     * keys: a key's character (F: fire) presses it, ^ and the character releases it.
     */
    static int at(Object scene, int t, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            boolean release = keys.charAt(i) == '^';
            char key = keys.charAt(release ? ++i : i);
            call(input, "handle", key == 'F' ? -5 : (int) key, 0, t, !release);
        }
        try {
            Field f = Emu.gameClass("Clock").getField("elapsed");
            f.set(Emu.get(scene, "clock"), t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Object action = call(scene, "update", input);
        return action == null ? 0 : (Integer) Emu.get(action, "kind");
    }

    static int get(Object scene, String path) {
        return (Integer) Emu.get(scene, path);
    }

    /** Score, streak, multiplier, rock meter and notes hit. */
    static String state(Object s) {
        return get(s, "notes.score") + " x" + get(s, "notes.streak") + " *" + get(s, "notes.rank") + " rock " + get(s, "notes.level") + " hit "
                + get(s, "notes.hitCount");
    }

    static String note(Object section) {
        return Emu.get(section, "startTick") + " " + Emu.get(section, "minTime") + "-" + Emu.get(section, "maxTime") + " phrase "
                + call(section, "getType") + "/" + call(section, "pickNote") + " tail " + call(section, "hasTail");
    }

    @Test
    public void parsesAChart() {
        // Beat groups (3, 4) and an unknown type (7, skipped by its size) between the notes; a
        // star phrase (10) of 300 ms over the notes at 2000 and 2200.
        Object s = scene(chart(new int[] {0, 1, 4}, new int[] {0, 3, 1}, new int[] {0, 4, 500}, new int[] {500, 7, 3, 4},
                new int[] {1000, 2, 1, 0, 0, 0}, new int[] {1300, 2, 0, 1, 0, 0}, new int[] {2000, 10, 300, 5},
                new int[] {2000, 2, 0, 0, 1, 0}, new int[] {2200, 2, 0, 400, 1, 0}, new int[] {3000, 0}), 0);
        Object[] notes = (Object[]) Emu.get(s, "sections");
        assertEquals(4, get(s, "notes.noteCount"));
        // Windows of 250 ms each side, split in the middle where neighbours overlap.
        assertEquals("1000 750-1150 phrase 0/-1 tail false", note(notes[0]));
        assertEquals("1300 1150-1550 phrase 0/-1 tail false", note(notes[1]));
        assertEquals("2000 1750-2100 phrase 1/5 tail false", note(notes[2]));
        assertEquals("2200 2100-2450 phrase 1/5 tail true", note(notes[3]));
        assertEquals(2, call(notes[3], "weight"));
        // The song ends at the last event's time plus its delta once more.
        assertEquals(3800, get(s, "endTick"));
        assertEquals(null, Emu.get(s, "errorText"));
    }

    @Test
    public void reportsABrokenChart() {
        byte[][] broken = {
            {0, 0, 0, 0, 0, 3, 1, 0, 1, 2}, // ends inside its second event
            chart(new int[] {1000, 2, 1, 0, 0, 0}, new int[] {1000, 1, 1}), // a note before the section count
            song(new int[] {1000, 1}), // and the same with a number over 28 bits for its second number
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 0, 0, (byte) 0x81, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0}, 0, 9);
        out.write(broken[2], 5, broken[2].length - 5);
        broken[2] = out.toByteArray();
        for (byte[] data : broken) {
            Object s = scene(data, 0);
            assertEquals("FAILED TO LOAD NOTES", Emu.get(s, "errorText"));
            assertEquals("the run still ends", 17, at(s, 10000, ""));
        }
    }

    @Test
    public void buildsWithoutArtAndTakesStarTouches() throws Exception {
        // Without the first art set the track starts half way down the screen.
        File art = new File("target/classes/v1-0t.png"), hidden = new File("target/classes/v1-0t.off");
        assertTrue(art.renameTo(hidden));
        Object s;
        try {
            s = scene(song(1, 500), 0);
            call(s, "paint", Emu.get(Emu.current(), "offscreen"));
        } finally {
            hidden.renameTo(art);
        }
        assertEquals(get(Emu.current(), "offscreen.height") / 2, get(s, "trackTop"));
        // With the pedal flag (11) set, a touch on the star meter gives '*'.
        Class<?> flags = Emu.gameClass("Flags");
        flags.getMethod("enable", int.class).invoke(null, 11);
        try {
            s = scene(song(1, 500), 0);
        } finally {
            flags.getMethod("unset", int.class).invoke(null, 11);
        }
        assertEquals(42, call(s, "handleTouch", get(s, "notes.rockX") + 1, get(s, "notes.rockY") + 1));
    }

    @Test
    public void timesTheClockAndSprites() throws Exception {
        // A clock started after a pause scales its first frame, 500 ms long, to half speed.
        Object clock = call("Clock", null);
        long t = System.currentTimeMillis();
        call(clock, "tick", t);
        call(clock, "start");
        call(clock, "tick", t + 500);
        int scale = (Integer) Emu.get(Emu.gameClass("Clock"), "speedScale");
        call(clock, "pause");
        assertEquals(32768, scale, 8000);
        // Without a speed scale, a sprite of delay 1000 ms drawn twice at once moves one frame.
        Object sheet = call("SpriteSheet", null, "flames");
        call(sheet, "defineGrid", 4, 1, -1, -1, -1, -1, 1);
        Object sprite = call("Sprite", null, sheet, 60, 10, 1000);
        sprite.getClass().getField("frameIndex").setInt(sprite, 0);
        call(sprite, "animate", Emu.get(Emu.current(), "offscreen"));
        call(sprite, "animate", Emu.get(Emu.current(), "offscreen"));
        assertEquals(1, get(sprite, "frameIndex"));
        // A sprite on screen (x 28 to 92) is not flagged off screen.
        call(sprite, "applyOffset");
        assertEquals(false, call(sprite, "hasStatus", 1));
    }

    @Test
    public void judgesKeysAgainstTheNotes() {
        // Lane 0 at 1000, lane 1 at 2000, lane 2 at 3000, lanes 0 and 1 at 4000, lane 0 at 5000.
        Object s = scene(song(new int[] {1000, 1}, new int[] {2000, 0, 1}, new int[] {3000, 0, 0, 1}, new int[] {4000, 1, 1},
                new int[] {5000, 1}), 0);
        at(s, 1250, "4^4");
        assertEquals("hit at the window's end", "100 x1 *1 rock 51 hit 1", state(s));
        at(s, 1750, "0^08^8");
        assertEquals("0 is no guitar key; 8 is lane 1", "200 x2 *1 rock 52 hit 2", state(s));
        at(s, 1800, "5^5");
        assertEquals("a note hit twice", "200 x0 *1 rock 47 hit 2", state(s));
        at(s, 3000, "2^2");
        assertEquals("the wrong lane", "200 x0 *1 rock 42 hit 2", state(s));
        at(s, 3300, "9^9");
        assertEquals("the note at 3000 passed; no note at 3300", "200 x0 *1 rock 32 hit 2", state(s));
        at(s, 3900, "7");
        assertEquals("one key of two", "200 x0 *1 rock 32 hit 2", state(s));
        at(s, 3950, "2^7^2");
        assertEquals("both keys: a chord pays for two", "400 x1 *1 rock 33 hit 3", state(s));

        // Drums: 7, 8, 9 and 0 play the kick, lane 3.
        s = scene(song(new int[] {1000, 0, 0, 0, 1}, new int[] {2000, 0, 0, 0, 1}, new int[] {3000, 1}), 1);
        at(s, 1000, "0^0");
        at(s, 2000, "7^7");
        at(s, 3000, "4^4");
        assertEquals("300 x3 *1 rock 53 hit 3", state(s));
    }

    @Test
    public void scoresStreaksStarPowerAndTails() {
        // Star phrases over the notes at 1000-1500 and 2500-3000; tails of 1000 at 4000 and 6000,
        // a value of 150 (no tail) at 7500.
        Object s = scene(chart(new int[] {0, 1, 10}, new int[] {500, 2, 1, 0, 0, 0}, new int[] {1000, 10, 501, 1},
                new int[] {1000, 2, 0, 1, 0, 0}, new int[] {1500, 2, 0, 0, 1, 0}, new int[] {2000, 2, 1, 0, 0, 0},
                new int[] {2500, 10, 501, 2}, new int[] {2500, 2, 0, 1, 0, 0}, new int[] {3000, 2, 0, 0, 1, 0},
                new int[] {3500, 2, 1, 0, 0, 0}, new int[] {4000, 2, 0, 1000, 0, 0}, new int[] {6000, 2, 0, 0, 1000, 0},
                new int[] {7500, 2, 150, 0, 0, 0}, new int[] {8000, 0}), 0);
        at(s, 500, "1^1");
        at(s, 1000, "2^2");
        at(s, 1500, "3^3");
        assertEquals("a whole phrase fills the star meter by 30", 30, get(s, "notes.meterValue"));
        at(s, 2000, "1^1");
        at(s, 2500, "2^2");
        at(s, 3000, "3^3");
        assertEquals(60, get(s, "notes.meterValue"));
        at(s, 3200, "F");
        at(s, 3250, "^F");
        assertEquals("star power doubles", "600 x6 *2 rock 56 hit 6", state(s));
        at(s, 3500, "1^1");
        at(s, 4000, "2");
        at(s, 4500, "");
        at(s, 5100, "");
        at(s, 5200, "^2");
        assertEquals("a tail held to its end pays 1000 / 20 times 2", "1100 x8 *2 rock 58 hit 8", state(s));
        at(s, 6000, "3");
        at(s, 6400, "^3");
        assertEquals("released after 400 ms", "1340 x9 *2 rock 59 hit 9", state(s));
        at(s, 7500, "1");
        at(s, 7900, "^1");
        assertEquals("the tenth note in a row pays twice more", "1740 x10 *4 rock 60 hit 10", state(s));
        assertEquals(0, at(s, 8499, ""));
        assertEquals("the song ends", 17, at(s, 8500, ""));
    }

    /** Hits note i (from 1) of song(count, 500) at its time. */
    static void hit(Object s, int i) {
        char key = "123".charAt((i - 1) % 3);
        at(s, 500 * i, key + "^" + key);
    }

    @Test
    public void ratesTheSong() {
        // Up to 90% of the notes hit gives three stars, up to 96% four, more five.
        Object s = scene(song(11, 500), 0);
        for (int i = 1; i <= 10; i++) {
            hit(s, i);
        }
        at(s, 6000, "");
        assertEquals(90, call(Emu.get(s, "notes"), "percent"));
        assertEquals(3, call(Emu.get(s, "notes"), "starCount"));
        s = scene(song(12, 500), 0);
        for (int i = 1; i <= 11; i++) {
            hit(s, i);
        }
        at(s, 6500, "");
        assertEquals(91, call(Emu.get(s, "notes"), "percent"));
        assertEquals(4, call(Emu.get(s, "notes"), "starCount"));

        // Eleven notes missed after a hit empty the rock meter: the score is lost, the song ends.
        s = scene(song(12, 500), 0);
        at(s, 500, "1^1");
        assertEquals(0, at(s, 6300, ""));
        assertEquals("0 x0 *1 rock 0 hit 1", state(s));
        assertEquals(0, call(Emu.get(s, "notes"), "starCount"));
        assertEquals(17, at(s, 6320, ""));
    }
}
