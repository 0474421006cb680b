/** Plays songs in the running MIDlet the way a player does: the lane keys, held for a note's tail. */
public final class Songs {
    /** Keys of each lane: guitar 1/4/7, 2/5/8, 3/6/9; drums 1/4, 2/5, 3/6 and the kick 7/8/9/0. */
    static final String[] GUITAR = {"147", "258", "369"};
    static final String[] DRUMS = {"14", "25", "36", "7890"};

    /** The running song (GameScene), once the song screen has loaded it. */
    static Object scene() {
        Emu.awaitScreen(163);
        Emu.await("the song is loaded", () -> Emu.get(Emu.gameClass("Menu"), "overlay") != null);
        return Emu.get(Emu.gameClass("Menu"), "overlay");
    }

    static int now(Object scene) {
        return (Integer) Emu.get(scene, "clock.elapsed");
    }

    /**
     * Plays the song's notes by plan, one letter a note: h hits it, s hits it and then fires star
     * power with the fire key, - lets it pass. A key goes down as its note reaches the line; a
     * note with a tail is held to the tail's end. Returns when the plan is done.
     */
    static void play(Object scene, String[] keys, String plan) {
        Object[] notes = (Object[]) Emu.get(scene, "sections");
        for (int i = 0; i < plan.length(); i++) {
            final int start = (Integer) Emu.get(notes[i], "startTick");
            Emu.await("note " + i + " reaches the line", 30000, () -> now(scene) >= start);
            if (plan.charAt(i) == '-') {
                continue;
            }
            int lanes = (Integer) Emu.get(notes[i], "frameBits") & 0xFF;
            int lane = Integer.numberOfTrailingZeros(lanes);
            int key = keys[lane].charAt(i / 4 % keys[lane].length());
            Emu.press(key);
            int tail = (Integer) Emu.get(notes[i], "tailLength");
            Emu.sleep(tail > 150 ? tail + 130 : 60);
            Emu.release(key);
            if (plan.charAt(i) == 's') {
                Emu.sleep(300);
                Emu.press(-5);
                Emu.sleep(100);
                Emu.release(-5);
            }
        }
    }

    /**
     * The score the plan's hits earn: 100 a note times the streak's multiplier (1 up to 9 notes,
     * 2 from 10, 3 from 20, 4 from 30), doubled by star power from the note after an s.
     */
    static int score(String plan) {
        int score = 0, streak = 0, star = 1;
        for (int i = 0; i < plan.length(); i++) {
            if (plan.charAt(i) == '-') {
                streak = 0;
                continue;
            }
            streak++;
            score += 100 * (1 + Math.min(streak / 10, 3)) * star;
            if (plan.charAt(i) == 's') {
                star = 2;
            }
        }
        return score;
    }
}
