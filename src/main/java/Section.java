/**
 * Represents one chord of up to four lanes at startTick and packs its state into two ints:
 * stateBits carries alpha, layer, the lanes currently held and the lanes ever pressed, while
 * frameBits carries a frame index and the lanes the constructor marked as required. press updates
 * the held and pressed lanes, and matches and isHit compare them with the required ones, with
 * Assets.multiKeyPress choosing between needing any lane and needing all of them. tailLength is
 * the longest of the four lane values, and hasTail reports whether it exceeds 150.
 */
public final class Section
{
    public static final int[] laneColors = {0x0000FF00, 0x00FF0000, 0x00FFFF00, 0x000000FF, 0x0000EAF8};

    public static final int MASK_LAYER  = 0x00FF0000;
    public static final int MASK_ALPHA  = 0xFF000000;
    public static final int MASK_FRAME  = 0x0000FF00;
    public static final int MASK_ENABLE = 0x000000FF;

    public final int startTick;
    public final int tailLength;
    
    private int stateBits; // bits 24-31: alpha, 16-23: layer, 8-15: mask, 0-7: enabled
    private int frameBits; // bits 8 and up: frame, 0-7: required

    public int minTime = 0;
    public int maxTime = 0;
    
    public static Sprite[] starSprites = null;

    public final int getType() { return (stateBits & MASK_LAYER) >>> 16; }

    public final void setLayer(int layer) {
        stateBits &= ~MASK_LAYER;
        stateBits |= layer << 16;
    }

    /**
     * The shift is signed, so the alpha 0xFF set by the constructor reads back as -1.
     */
    public final int pickNote() { return (stateBits & MASK_ALPHA) >> 24; }

    public final void setAlpha(int alpha) {
        stateBits &= ~MASK_ALPHA;
        stateBits |= alpha << 24;
    }

    private int getRequired() { return (frameBits & MASK_ENABLE) >>> 0; }

    private void setRequired(int mask) {
        frameBits &= ~MASK_ENABLE;
        frameBits |= mask << 0;
    }

    private int getEnabled() { return (stateBits & MASK_ENABLE) >>> 0; }

    private void setEnabled(int mask) {
        stateBits &= ~MASK_ENABLE;
        stateBits |= mask << 0;
    }

    private int getMask() { return (stateBits & MASK_FRAME) >>> 8; }

    private void setMask(int mask) {
        stateBits &= ~MASK_FRAME;
        stateBits |= mask << 8;
    }

    public final int getIndex() { return frameBits >>> 8; }

    private void setFrame(int frame) {
        frameBits &= MASK_ENABLE;
        frameBits |= frame << 8;
    }

    public final boolean hasTail() {
        return tailLength > 150;
    }

    public Section(int frame, int startTick, byte bits, int lane0, int lane1, int lane2, int lane3) {
        setLayer(0);
        setAlpha(0xFF);
        setFrame(frame);
        setLayer(bits);
        this.startTick = startTick;

        // Lane values 0, 200, 0 and 120 give tailLength 200, so hasTail is true, and required
        // lanes 0b1010.
        int firstPairLongest = lane0;
        if(lane1 > lane0) firstPairLongest = lane1;

        int secondPairLongest = lane2;
        if(lane3 > lane2) secondPairLongest = lane3;

        int longest = firstPairLongest;
        if(secondPairLongest > longest) longest = secondPairLongest;
        this.tailLength = longest;

        // Bits 0 to 3 record which of lane0 to lane3 are positive. For example lane0 = 3, lane3 = 5
        // gives req = 0b1001 = 9.
        int req = 0;

        if(lane0 > 0) {
            req = 1;
        }

        if(lane1 > 0) {
            req |= 2;
        }

        if(lane2 > 0) {
            req |= 4;
        }

        if(lane3 > 0) {
            req |= 8;
        }

        setRequired(req & MASK_ENABLE);
    }

    public final int weight() {
        // Counts the required lanes: required 9 (0b1001) gives 2.
        int required = getRequired();
        return 
            ((required >>> 0) & 1) + 
            ((required >>> 1) & 1) +
            ((required >>> 2) & 1) +
            ((required >>> 3) & 1);
    }
    
    public final boolean hasNote(int i) {
        int required = getRequired();

        // In single-key play only the lowest required lane reports a note: for required 0b0110,
        // hasNote(1) is true and hasNote(2) is false.
        if(!Assets.multiKeyPress) {
            // Fail if any lower bit is also required
            for(int j = 0; j < i; j++) {
                if(0 != ((required >>> j) & 0x01)) {
                    return false;
                }
            }
        }

        // Now test if this bit is required
        return 0 != ((required >>> i) & 0x01) ? true : false;
    }

    public final void press(int bit, boolean on) {
        if(-1 == bit) return;

        // Pressing sets the lane in both the held mask and the sticky enabled mask; releasing
        // clears only the held mask, so enabled remembers every lane pressed since construction.
        if(on) {
            setEnabled(getEnabled() | (1 << bit));
            setMask(getMask() | (1 << bit));
        } else {
            setMask(getMask() & ~(1 << bit));
        }
    }

    public final boolean matches() {
        int required = getRequired();
        int on = getEnabled();
        
        // In single-key play any required lane ever pressed is enough; otherwise every required
        // lane must have been pressed, and extra lanes are allowed.
        if(!Assets.multiKeyPress) {
            return (0 != (required & on));
        }
        
        return (required == (required & on));
    }

    public final boolean isHit() {
        if(!matches()) {
            return false;
        }
        
        int required = getRequired();
        int mask = getMask();

        // Unlike matches, this checks the lanes held now: single-key play needs any required lane
        // held, while multi-key play needs the held lanes to equal the required ones exactly, so
        // required 9 with held 9 is a hit and held 11 is not.
        if(!Assets.multiKeyPress) {
            // At least one required bit is set
            return (0 != (required & mask));
        }
        
        // All required bits must be set
        return (matches() && required == mask);
    }
    
}
