public final class ScoreKeeper
{
    public final void addLevel(int multiplier, int i) {
        int b = this.level;
        // The level stays within 0 to 100. The time-weighted sum is updated only when the clamped
        // value actually changes.
        this.level = Platform.clamp(this.level + multiplier, 0, 100);
        if(b != this.level) {
            updateLevel(i);
        }
    }

    public final void onHit(int i) {
        this.hitCount++;
        this.streak++;
        this.missStreak = 0;

        if(this.streak > this.maxStreak) this.maxStreak = this.streak;

        int b = this.rank;
        this.rank = computeRank();
        if(b != this.rank) updateRank(i);

        updateIndicator();
    }

    public final void setMultiplier(int multiplier, int i) {
        this.multiplier = multiplier;

        int b = this.rank;
        this.rank = computeRank();
        if(b != this.rank) updateRank(i);

        updateIndicator();
    }

    /**
     * Sets this.rank as a side effect, so callers must save the old rank before calling. With
     * multiplier 2 and streak 25, the rank is 3 × 2 = 6.
     */
    private int computeRank() {
        if(this.streak > 29) { // 30 +
            this.rank = 4 * multiplier;
        } else if(this.streak > 19) { // 20-29
            this.rank = 3 * multiplier;
        } else if(this.streak > 9) { // 10-19
            this.rank = 2 * multiplier;
        } else { // < 10
            this.rank = 1 * multiplier;
        }

        return this.rank;
    }

    public final void onMiss(int i) {
        this.missStreak++;
        this.streak = 0;

        if(this.missStreak > this.maxMissStreak) this.maxMissStreak = this.missStreak;

        int b = this.rank;
        this.rank = 1 * multiplier;
        if(b != this.rank) updateRank(i);

        updateIndicator();
    }
    /**
     * The argument is a time stamp, not a rank. The elapsed span since the last change is weighted
     * by the current rank, so rankSum accumulates rank × time.
     */
    public final void updateRank(int newRank) {
        if(this.rank > this.maxRank) this.maxRank = this.rank;

        this.rankDelta = newRank - this.lastRankTime;
        this.lastRankTime = newRank;
        this.rankSum += this.rank * this.rankDelta;
    }

    public final void updateLevel(int i) {
        if(this.level > this.peakLevel) this.peakLevel = this.level;

        // Same time weighting as rankSum: the level is multiplied by the ticks since the last
        // change.
        this.levelDelta = i - this.lastLevel;
        this.lastLevel = i;
        this.levelSum += this.level * this.levelDelta;
    }

    public final void updateIndicator() {
        if(null == this.indicator) return;

        int frame = 0;

        if(multiplier == 1) {
            // With multiplier 1 the rank runs 1 to 4, giving frames 0 to 3. Other products map to
            // frames 4 to 7.
            frame = rank - 1;
        } else {
            switch(rank) {
            case 4: // 1x4, 2x2
                frame = 5;
                break;
            case 6: // 2x3, 3x2
                frame = 6;
                break;
            case 8: // 2x4, 4x2
                frame = 7;
                break;
            default:
                frame = 4;
            }
        }

        this.indicator.frameIndex = frame;
    }

    public ScoreKeeper() {
        int i;
        for(i = 0; i < this.slots.length; i++) {
            this.slots[i] = -1;
        }
        this.indicator = null;
        this.secondIndicator = null;
        this.counterA = 0;
        this.counterB = 0;
        this.counterC = 0;
        this.counterD = 0;
        this.counterE = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.counterF = 0;
        this.counterG = 0;
        this.counterH = 0;
        this.counterI = 0;
        this.cachedValue = 0;
        this.cachedText = "0";
    }

    public final int getPoints() {
        // Returns the percentage of hitCount against total; a zero total returns 0 and avoids
        // dividing by zero.
        if(this.total == 0 || this.hitCount < 0) return 0;
        return Platform.percent(this.hitCount, this.total);
    }


    public final int getIndicatorValue() {
        if(this.locked) {
            return 5;
        } else if(this.value == 0 || this.total == 0 || this.hitCount < 0) {
            return 0;
        } else {
            int percent = getPoints();
            return indicatorFor(percent);
        }
    }

    private static int indicatorFor(int percent) {
        if(GameCanvas.cheatEnabled) return 5;
        // Boundaries: 90% or below gives 3, 91 to 96 gives 4, above that 5.
        if(percent <= 90) return 3;
        if(percent <= 96) return 4;
        return 5;
    }

    public final String toString() {
        // The text is rebuilt only when value changes. The initial cachedValue of 0 matches the
        // preset text "0".
        if(this.cachedValue != this.value) {
            this.cachedValue = this.value;
            this.cachedText = String.valueOf(this.value);
        }

        return this.cachedText;
    }

    public final void draw(DrawContext gh) {
        gh.reset();
        gh.setColor(0x00000000);
        // Three one-pixel-apart vertical rectangles: black, white, black.
        gh.fillRect(this.rightX + 1, this.topY, this.leftX + 1, this.bottomY);
        gh.setColor(0x00FFFFFF);
        gh.fillRect(this.rightX, this.topY, this.leftX, this.bottomY);
        gh.setColor(0x00000000);
        gh.fillRect(this.rightX - 1, this.topY, this.leftX - 1, this.bottomY);
    }

    public final void layout(int index) {
        this.leftX = this.baseX + 21 + (index - 3) * 5;
        this.rightX = this.baseX + 21 + (index - 3) * 2;
        int a = index - 3;
        // Absolute value of index - 3. Index 3 is the centre slot, and the distance from it sets
        // the vertical offset.
        int raw = a * (a > 0 ? 1 : -1);
        this.topY = this.baseY + 12 + (raw + 1) / 2;
        // For index 5, raw = 2, so topY = baseY + 13 and bottomY = topY - 6.
        this.bottomY = this.topY - (9 - raw * 3 / 2);
    }

    public int value = 0;
    public boolean locked = false;

    public int level = 50;
    private int peakLevel = 50;

    private int levelSum = 0;
    private int levelDelta = 0;
    private int lastLevel = 0;
    public int multiplier = 1;
    public int bonus = 0;
    public int hits = 0;
    public int misses = 0;
    public int total = 0;
    private int hitCount = 0;
    public int streak = 0;
    public int maxStreak = 0;
    public int missStreak = 0;
    private int maxMissStreak = 0;
    public int rank = 1;
    private int maxRank = 1;
    private int rankSum;
    private int rankDelta = 0;
    private int lastRankTime = 0;

    public int[] slots = new int[2];;
    public Sprite indicator;
    public Sprite secondIndicator;
    public int counterA;
    public int counterB;
    public int counterC;
    public int counterD;
    public int counterE;
    public int baseX;
    public int baseY;
    public int counterF;
    public int counterG;
    public int counterH;
    public int counterI;

    public int leftX;
    public int rightX;
    public int bottomY;
    public int topY;

    private int cachedValue;
    private String cachedText;

}
