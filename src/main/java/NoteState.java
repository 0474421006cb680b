/**
 * Tracks one performance's scoring state. addHit, breakStreak and setMultiplier update the streak
 * counters, recompute rank as a streak tier of 1 to 4 times multiplier, close the current rank
 * span when the rank changes and then pick the multiplier sprite frame; adjustRock moves a level
 * clamped to 0..100 in the same way. Each change passes a time stamp, and updateRank and
 * updateLevel add the value held since the previous stamp times the elapsed ticks, so both sums
 * are time-weighted. The remaining fields are screen positions for the meter, needle and score,
 * which setNeedleValue and drawNeedle use.
 */
public final class NoteState
{
    /**
     * Only a real change closes the level span, so clamped no-ops add nothing: at level 98 a delta
     * of +5 gives 100, and a second +5 leaves it at 100 without calling updateLevel.
     */
    public final void adjustRock(int delta, int time) {
        int oldLevel = this.level;
        this.level = Platform.clamp(this.level + delta, 0, 100);
        if(oldLevel != this.level) {
            updateLevel(time);
        }
    }

    public final void addHit(int time) {
        this.hitCount++;
        this.streak++;
        this.missStreak = 0;

        if(this.streak > this.maxStreak) this.maxStreak = this.streak;

        int oldRank = this.rank;
        // computeRank also writes this.rank itself, which is why the old value is saved first; a
        // streak of 20 at multiplier 2 gives rank 6.
        this.rank = computeRank();
        if(oldRank != this.rank) updateRank(time);

        updateMultiplier();
    }

    public final void setMultiplier(int multiplier, int time) {
        this.multiplier = multiplier;

        int oldRank = this.rank;
        this.rank = computeRank();
        if(oldRank != this.rank) updateRank(time);

        updateMultiplier();
    }

    /**
     * Assigns this.rank as a side effect besides returning it; the tier factor is scaled by
     * multiplier, so multiplier 3 with a streak of 12 gives 6.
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

    public final void breakStreak(int time) {
        this.missStreak++;
        this.streak = 0;

        if(this.missStreak > this.maxMissStreak) this.maxMissStreak = this.missStreak;

        int oldRank = this.rank;
        // A miss drops to the lowest tier, leaving rank equal to multiplier.
        this.rank = 1 * multiplier;
        if(oldRank != this.rank) updateRank(time);

        updateMultiplier();
    }
    /**
     * The argument is a time stamp. The elapsed span since the last change is weighted
     * by the rank held during it, so rankSum accumulates rank × time.
     */
    public final void updateRank(int time) {
        if(this.rank > this.maxRank) this.maxRank = this.rank;

        this.rankDelta = time - this.lastRankTime;
        this.lastRankTime = time;
        // With heldRank 2, a previous stamp of 1000 and time 1500, rankSum grows by 1000; the new
        // rank then becomes the held one for the next span.
        this.rankSum += this.heldRank * this.rankDelta;
        this.heldRank = this.rank;
    }

    public final void updateLevel(int time) {
        if(this.level > this.peakLevel) this.peakLevel = this.level;

        // Same time weighting as rankSum: the level held since the last change is multiplied by
        // the ticks since then.
        this.levelDelta = time - this.lastLevelTime;
        this.lastLevelTime = time;
        this.levelSum += this.heldLevel * this.levelDelta;
        this.heldLevel = this.level;
    }

    public final void updateMultiplier() {
        if(null == this.multiplierSprite) return;

        int frame = 0;

        // At multiplier 1, ranks 1 to 4 map to frames 0 to 3; otherwise products 4, 6 and 8 pick
        // frames 5 to 7, and any other product, such as rank 2 after a miss at multiplier 2, shows
        // frame 4.
        if(multiplier == 1) {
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

        this.multiplierSprite.frameIndex = frame;
    }

    public NoteState() {
        int i;
        for(i = 0; i < this.slotStates.length; i++) {
            this.slotStates[i] = -1;
        }
        this.multiplierSprite = null;
        this.needleSprite = null;
        this.ampX = 0;
        this.ampY = 0;
        this.lightY = 0;
        this.lightStep = 0;
        this.lightStartX = 0;
        this.rockX = 0;
        this.rockY = 0;
        this.meterX = 0;
        this.meterY = 0;
        this.scoreX = 0;
        this.scoreY = 0;
        this.cachedValue = 0;
        this.cachedText = "0";
    }

    public final int percent() {
        // Returns the percentage of hitCount against noteCount; a zero noteCount returns 0 and
        // avoids dividing by zero.
        if(this.noteCount == 0 || this.hitCount < 0) return 0;
        return Platform.percent(this.hitCount, this.noteCount);
    }


    /**
     * A locked state always shows 5; otherwise a nonzero score rated by indicatorFor never shows
     * fewer than 3, and for example 93 percent gives 4.
     */
    public final int starCount() {
        if(this.locked) {
            return 5;
        } else if(this.score == 0 || this.noteCount == 0 || this.hitCount < 0) {
            return 0;
        } else {
            return indicatorFor(percent());
        }
    }

    private static int indicatorFor(int percent) {
        // GameCanvas.cheatEnabled forces the maximum regardless of percent.
        if(GameCanvas.cheatEnabled) return 5;
        if(percent <= 90) return 3;
        if(percent <= 96) return 4;
        return 5;
    }

    public final String toString() {
        // The text is rebuilt only when score changes. The initial cachedValue of 0 matches the
        // preset text "0".
        if(this.cachedValue != this.score) {
            this.cachedValue = this.score;
            this.cachedText = String.valueOf(this.score);
        }

        return this.cachedText;
    }

    public final void drawNeedle(DrawContext gh) {
        gh.resetClip();
        gh.setColor(0x00000000);
        // Three lines one pixel apart: black, white, black.
        gh.drawLine(this.baseX + 1, this.baseY, this.tipX + 1, this.tipY);
        gh.setColor(0x00FFFFFF);
        gh.drawLine(this.baseX, this.baseY, this.tipX, this.tipY);
        gh.setColor(0x00000000);
        gh.drawLine(this.baseX - 1, this.baseY, this.tipX - 1, this.tipY);
    }

    public final void setNeedleValue(int index) {
        // Index 3 is the centre: tip and base both sit at rockX + 21, baseY is rockY + 12 and tipY
        // is 9 above it. Each step away moves the tip 5 pixels and the base 2, so the needle
        // leans, and its length of 9 - distance * 3 / 2 shrinks to 8 at one step and 6 at two.
        this.tipX = this.rockX + 21 + (index - 3) * 5;
        this.baseX = this.rockX + 21 + (index - 3) * 2;
        int offset = index - 3;
        int distance = offset * (offset > 0 ? 1 : -1);
        this.baseY = this.rockY + 12 + (distance + 1) / 2;
        // For index 5, distance = 2, so baseY = rockY + 13 and tipY = baseY - 6.
        this.tipY = this.baseY - (9 - distance * 3 / 2);
    }

    public int score = 0;
    public boolean locked = false;

    /**
     * The level starts mid-range at 50, matching heldLevel and peakLevel, so the first span is
     * weighted at 50.
     */
    public int level = 50;
    private int peakLevel = 50;

    private int levelSum = 0;
    private int levelDelta = 0;
    private int lastLevelTime = 0;
    private int heldLevel = 50;
    public int multiplier = 1;
    public int meterValue = 0;
    public int completedChains = 0;
    public int starPowerCount = 0;
    public int noteCount = 0;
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
    private int heldRank = 1;

    public int[] slotStates = new int[2];
    public Sprite multiplierSprite;
    public Sprite needleSprite;
    public int ampX;
    public int ampY;
    public int lightY;
    public int lightStep;
    public int lightStartX;
    public int rockX;
    public int rockY;
    public int meterX;
    public int meterY;
    public int scoreX;
    public int scoreY;

    public int tipX;
    public int baseX;
    public int tipY;
    public int baseY;

    private int cachedValue;
    private String cachedText;

}
