/**
 * Holds and draws the button sprites of the note lanes: one note sprite per fret lane, and
 * optional drum strum sprites with two kick-drum end caps. It also keeps four effect pools (hit
 * flashes, drum light flashes, sustain blinks and popups) that start at -100, -100 until a hit
 * moves them above a lane. The load and set methods must run first; the later methods return early
 * when the arrays they check are null. press and setFrozen switch buttons between frames 0 and 1.
 * draw layers strums, caps, light flashes and notes, then the effects unless low graphics is on.
 */
public final class Lanes {

    private Sprite[] noteSprites = null;
    private Sprite[] strumSprites = null;
    public Sprite[] kickEnds = null;

    private Sprite[] hitFlashes = null;
    private int hitFlashOffset = 0;

    private Sprite[] lightFlashes = null;
    private int lightFlashOffset = 0;

    private Sprite[] blinkSprites = null;
    private int blinkOffset = 0;

    private Sprite[] popupSprites = null;
    private int popupOffset = 0;

    /**
     * Builds one sprite per lane up to the shorter of the two arrays; column 2 of each lane area
     * is the x position.
     */
    public final void loadButtons(String[] imgNames, int[][] laneAreas, int yPos, int columns, int rows) {
        if ((null == imgNames) || (null == laneAreas)) {
            return;
        }

        // Example: 5 lane areas and 3 names give 3 sprites.
        int length = laneAreas.length < (imgNames.length) ? laneAreas.length : imgNames.length;
        noteSprites = new Sprite[length];

        for (int i = 0; i < noteSprites.length; ++i) {
            noteSprites[i] = new Sprite(SpriteSheet.load(imgNames[i], columns, rows), laneAreas[i][2], yPos);
            // Frame 1 until play starts; then setFrozen(true) and a release show frame 0, a press
            // frame 1.
            noteSprites[i].frameIndex = 1;
        }
    }

    public final void loadDrumButtons(String[] imgNames, int[][] laneAreas, int yPos, int columns, int rows) {
        if ((null == imgNames) || (null == laneAreas)) {
            return;
        }

        int length = laneAreas.length < (imgNames.length) ? laneAreas.length : imgNames.length;
        strumSprites = new Sprite[length];

        for (int i = 0; i < strumSprites.length; ++i) {
            strumSprites[i] = new Sprite(SpriteSheet.load(imgNames[i], columns, rows), laneAreas[i][2], yPos);
            strumSprites[i].frameIndex = 1;
        }

        // Two end caps beside the outer strum sprites, from a two-column sheet. Example: first
        // strum at x 40 and 30 wide, sheet 20 wide and 16 high, yPos 200: left cap at 40 - 15 - 5
        // = 20, 205. The right cap uses the last strum's x with the first strum's width.
        SpriteSheet kick_ends = SpriteSheet.load("kick_drum_ends", 2, 1);
        if (kick_ends != null) {
            kickEnds = new Sprite[2];
            kickEnds[0] = new Sprite(kick_ends, ((strumSprites[0].posX) - (strumSprites[0].animation.getWidth() / 2)) - (kick_ends.getWidth() / 4), yPos + (kick_ends.getHeight()
                    / 4) + 1);
            kickEnds[0].frameIndex = 0;
            kickEnds[1] = new Sprite(kick_ends, ((strumSprites[strumSprites.length - 1].posX) + (strumSprites[0].animation.getWidth() / 2)) + (kick_ends.getWidth() / 4), yPos + (kick_ends.getHeight()
                    / 4) + 1);
            kickEnds[1].frameIndex = 1;
        }
    }

    public final void setFlames(SpriteSheet flashes, int number) {
        if (null == flashes) {
            return;
        }

        hitFlashes = new Sprite[number];

        for (int i = 0; i < hitFlashes.length; ++i) {
            hitFlashes[i] = new Sprite(flashes, -100, -100);
        }

        // Half the sheet height, so onHit places each flash that far above its note sprite; e.g. a
        // 24-high sheet lifts flashes 12 pixels.
        hitFlashOffset = flashes.getHeight() / 2;
    }

    public final void setDrumFlames(SpriteSheet flashes, int number) {
        if (null == flashes) {
            return;
        }
        lightFlashes = new Sprite[number];

        for (int i = 0; i < lightFlashes.length; ++i) {
            lightFlashes[i] = new Sprite(flashes, -100, -100);
        }

        // Full sheet height here, where the other pools use half.
        lightFlashOffset = flashes.getHeight();
    }

    public final void setSparks(SpriteSheet sprites, int number) {
        if (null == sprites) {
            return;
        }

        blinkSprites = new Sprite[number];

        for (int i = 0; i < blinkSprites.length; ++i) {
            blinkSprites[i] = new Sprite(sprites, -100, -100);
            blinkSprites[i].visible = false;
        }

        blinkOffset = sprites.getHeight() / 2;
    }

    public final void setLightning(SpriteSheet sprites, int number) {
        if (null == sprites) {
            return;
        }

        popupSprites = new Sprite[number];

        for (int i = 0; i < popupSprites.length; ++i) {
            popupSprites[i] = new Sprite(sprites, -100, -100);
        }

        popupOffset = sprites.getHeight() / 2;
    }

    /**
     * Moves the hit flash of each lane the section has a note in, for lanes present in both
     * arrays. A note in lane 3 moves every drum light flash over its strum sprite, which needs
     * setDrumFlames and loadDrumButtons to have run.
     */
    public final void onHit(Section section) {
        if ((hitFlashes == null) || (section == null) || (noteSprites == null)) {
            return;
        }

        int moveNum = hitFlashes.length < noteSprites.length ? hitFlashes.length : noteSprites.length;

        for (int i = 0; i < moveNum; ++i) {
            if (section.hasNote(i)) {
                Sprite orig = noteSprites[i];
                hitFlashes[i].moveTo(orig.posX, orig.posY - hitFlashOffset);
            }
        }

        if (section.hasNote(3)) {
            for (int i = 0; i < lightFlashes.length; ++i) {
                Sprite orig = strumSprites[i];
                lightFlashes[i].moveTo(orig.posX, orig.posY - lightFlashOffset);
            }
        }
    }

    /**
     * Shows the blink sprite over each held lane; endSustain hides them all again.
     */
    public final void onSustain(Section section) {
        if ((blinkSprites == null) || (section == null) || (noteSprites == null)) {
            return;
        }

        for (int i = 0; i < hitFlashes.length; ++i) {
            if (section.hasNote(i)) {
                blinkSprites[i].setPosition(noteSprites[i].posX, noteSprites[i].posY - blinkOffset);
                blinkSprites[i].visible = true;
            }
        }
    }

    public final void endSustain() {
        if (blinkSprites == null) {
            return;
        }

        for (int i = 0; i < blinkSprites.length; ++i) {
            blinkSprites[i].visible = false;
        }
    }

    public final void flash(int index) {
        if ((popupSprites == null) || (noteSprites == null)) {
            return;
        }

        if ((index < popupSprites.length) && (index < noteSprites.length)) {
            Sprite orig = noteSprites[index];
            popupSprites[index].moveTo(orig.posX, orig.posY - popupOffset);
        }
    }

    /**
     * Frets 0 to 2 drive one note sprite each. Fret 3 drives all strum sprites together, which use
     * the opposite frame for pressed.
     */
    public final void press(int fret, boolean active) {
        if ((0 <= fret) && (fret < 3) && (null != noteSprites) && (fret < noteSprites.length)) {
            noteSprites[fret].frameIndex = active ? 1 : 0;
        }

        if ((3 == fret) && (strumSprites != null)) {
            for (int i = 0; i < strumSprites.length; ++i) {
                strumSprites[i].frameIndex = active ? 0 : 1;
            }
        }
    }


    /**
     * Note and strum frames here are the reverse of those set by press.
     */
    public final void setFrozen(boolean active) {
        if (null != noteSprites) {
            for (int i = 0; i < noteSprites.length; ++i) {
                noteSprites[i].frameIndex = active ? 0 : 1;
            }
        }

        if (null != strumSprites) {
            for (int i = 0; i < strumSprites.length; ++i) {
                strumSprites[i].frameIndex = active ? 1 : 0;
            }
        }
    }

    /**
     * The touch box of a lane's button: the note sprite's first frame, drawn centred on the
     * sprite position.
     */
    public final int buttonX(int lane) {
        // No null or range checks, so loadButtons must have built this lane. Example: posX 60 and
        // a 32-wide frame give 44.
        return noteSprites[lane].posX - buttonWidth(lane) / 2;
    }

    public final int buttonY(int lane) {
        return noteSprites[lane].posY - buttonHeight(lane) / 2;
    }

    public final int buttonWidth(int lane) {
        return noteSprites[lane].animation.getFrameWidth(0, 0);
    }

    public final int buttonHeight(int lane) {
        return noteSprites[lane].animation.getFrameHeight(0, 0);
    }

    /**
     * The lowGfx early return skips hit flashes, blinks and popups but keeps drum light flashes,
     * since those are drawn before it.
     */
    public final void draw(DrawContext drawContext, boolean lowGfx) {
        if (null != strumSprites) {
            for (int i = 0; i < strumSprites.length; ++i) {
                strumSprites[i].draw(drawContext);
            }

            if (kickEnds != null) {
                for (int i = 0; i < kickEnds.length; ++i) {
                    kickEnds[i].draw(drawContext);
                }
            }
        }

        if (null != lightFlashes) {
            for (int i = 0; i < lightFlashes.length; ++i) {
           lightFlashes[i].animate(drawContext);
            }
        }

        if (null != noteSprites) {
            for (int i = 0; i < noteSprites.length; ++i) {
                noteSprites[i].draw(drawContext);
            }
        }

        if (lowGfx) {
            return; // no blinks, no dazzle
        }

        if (null != hitFlashes) {
            for (int i = 0; i < hitFlashes.length; ++i) {
                hitFlashes[i].animate(drawContext);
            }
        }

        if (null != blinkSprites) {
            for (int i = 0; i < blinkSprites.length; ++i) {
                blinkSprites[i].drawCentered(drawContext);
            }
        }

        if (null != popupSprites) {
            for (int i = 0; i < popupSprites.length; ++i) {
          popupSprites[i].animate(drawContext);
            }
        }
    }
}
