/**
 * Tracks keys in two ways. handle records each press or release in a five-slot down table and
 * appends it to an eight-entry event queue. Callers drain the queue with hasNext, the next readers
 * and advance. isStarPressed and isFirePressed poll the down table and report a key once, when it
 * goes up after being seen down. mapKey separately turns digit keys into lanes.
 */
public final class Input {

    public final int rightSoftKey;
    public final int leftSoftKey;
    public final int backKey;
    public final int fireKey;

    /**
     * keyDown is the live state per slot from toKeyIndex; keyLatched marks a slot that checkEdge
     * saw down and is waiting to see released.
     */
    private final boolean[] keyDown = new boolean[5];
    private final boolean[] keyLatched = new boolean[5];

    /**
     * Parallel arrays forming a queue of events, oldest in slot 0.
     */
    private final int[] eventKeys = new int[8];
    private final boolean[] eventPressed = new boolean[8];
    private final int[] eventTimes = new int[8];
    private int eventCount = 0;

    /**
     * When the queue is full the oldest event is dropped first, so the newest eight are kept.
     */
    private void pushEvent(int i_key, int i_time, boolean i_pressed) {
    if (eventCount >= 8) {
            advance();//discard oldest key event
    }
    eventKeys[eventCount] = i_key;
    eventPressed[eventCount] = i_pressed;
    eventTimes[eventCount] = i_time;
    eventCount++;
}

    /**
     * Shifts each later entry down one place; on an empty queue nothing changes.
     */
    public final void advance() {//removes the oldest event
    for (int i = 0; i < eventCount - 1; i++) {
            eventKeys[i] = eventKeys[i + 1];
            eventPressed[i] = eventPressed[i + 1];
            eventTimes[i] = eventTimes[i + 1];
    }
    if (eventCount > 0) {
            eventCount--;
    }
}

    public final boolean hasNext() {
        if (eventCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads slot 0 whatever the count; check hasNext first or old data is returned.
     */
    public final int nextKey() {
        return eventKeys[0];
    }

    public final boolean nextIsPressed() {
        return eventPressed[0];
    }

    public final int nextTime() {
        return eventTimes[0];
    }

    public final void reset() {
        eventCount = 0;
    }

    /**
     * The left and right keys are accepted but not kept; star is matched by its literal code in
     * toKeyIndex.
     */
    public Input(int leftSoftKey, int rightSoftKey, int backKey, int fireKey, int leftKey, int rightKey) {
        this.rightSoftKey = rightSoftKey;
        this.leftSoftKey = leftSoftKey;
        this.backKey = backKey;
        this.fireKey = fireKey;
    }

    public final void handle(int keyCode, int state, int timeStamp, boolean isPressed) {
        int index = toKeyIndex(keyCode);
        keyDown[index] = isPressed;
        pushEvent(keyCode, timeStamp, isPressed);
    }

    // Maps a digit key to its lane for key mode 0 or 1; -1 when unmapped
    public static int mapKey(int keyMode, int keyCode) {
        switch (keyMode) {
            case 0: {
                switch (keyCode) {
                    case '1':
                    case '4':
                    case '7':
                        return 0;
                    case '2':
                    case '5':
                    case '8':
                        return 1;
                    case '3':
                    case '6':
                    case '9':
                        return 2;
                    default:
                        return -1;
                }
            }
            case 1: {
                switch (keyCode) {
                    case '1':
                    case '4':
                        return 0;
                    case '2':
                    case '5':
                        return 1;
                    case '3':
                    case '6':
                        return 2;
                    case '7':
                    case '9':
                    case '8':
                    case '0':
                        return 3;
                    default:
                        return -1;
                }
            }
            default:
                return -1;
        }
    }

    /**
     * Any key not matched falls into slot 0, so unrelated keys share that slot, the left soft key
     * included.
     */
    private int toKeyIndex(int keyCode) {
        if (keyCode == '*') {
            return 2;
        } else if (keyCode == backKey) {
            return 3;
        } else if (keyCode == rightSoftKey) {
            return 4;
        } else if (keyCode == fireKey) {
            return 1;
        }
        return 0;
    }

    public final boolean isStarPressed() {
        return checkEdge(2);
    }

    public final boolean isFirePressed() {
        return checkEdge(1);
    }

    // Reports a key once, on its release after a press
    private boolean checkEdge(int slot) {
        if ((slot < 0) || (slot >= 5)) {
            return false;
        }

        // The first poll that sees the key down latches it and returns false; the next poll that
        // sees it up returns true once. A press and release that both fall between two polls is
        // never reported.
        if (!keyLatched[slot]) {
            if (keyDown[slot]) {
                keyLatched[slot] = true;
            }
        } else if (!keyDown[slot]) {
            keyLatched[slot] = false;
            return true;
        }

        return false;
    }
}
