/*
 * Holds a position, visibility and either an Image or a SpriteSheet with a current sequence and
 * frame, and steps the frame on a timer as it draws. Two clocks drive the timer: while
 * Clock.speedScale is nonzero, a frame is due once Clock.nowMillis passes nextFrameTime, spaced by
 * frameDelay times 16 scaled with Platform.fixedMul; otherwise updateTimers uses the system clock
 * with frameDelay as milliseconds. animate plays a sequence once and stops at its last frame,
 * while drawAt and drawCentered loop it. applyOffset moves the sprite and then sets status bit 1
 * when it lies outside the clip span.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int posX = 0;
    public int posY = 0;
    public SpriteSheet animation = null;
    public Image image = null;
    public int frameIndex = 0;
    public int sequenceIndex = 0;
    public long nextFrameTime = 0L;
    /**
     * Spacing between frame steps; -1 stops advanceTo from changing frames. setup picks 4 plus
     * Platform.random(2).
     */
    public int frameDelay = 0;
    public boolean visible = true;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Bit 1 is set by updateVisibility when the sprite is off the clip span, and bit 2 by
     * updateTimers once expireTime has passed; neither bit is cleared here.
     */
    private int statusFlags = 0;
    private int clipMinX;
    private int clipWidth;
    /**
     * 0 turns off the expiry check in updateTimers.
     */
    private long expireTime = 0L;
    private long lastTick = System.currentTimeMillis();
    /**
     * Set by each updateTimers call and read right after it to decide whether to step one frame.
     */
    private boolean frameDue = false;

    public Sprite() {
    }

    public Sprite(SpriteSheet animation) {
        this.setup(animation, 0, 0);
    }

    public Sprite(Image image, int posX, int posY) {
        this.image = image;
        this.posX = posX;
        this.posY = posY;
        this.visible = true;
    }

    public Sprite(SpriteSheet animation, int posX, int posY) {
        this.setup(animation, posX, posY);
    }

    public Sprite(SpriteSheet animation, int posX, int posY, int frameDelay) {
        this.setup(animation, posX, posY);
        this.frameDelay = frameDelay;
    }

    /**
     * Unlike setPosition, this also rewinds to frame 0 of the current sequence.
     */
    public final void moveTo(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        this.frameIndex = 0;
    }

    /**
     * Starts on sequence 0 at a random frame from Platform.random, bounded by the sequence's last
     * frame index, so sprites sharing a sheet need not animate in step. A nextFrameTime of 0 makes
     * the first step due as soon as the clock is above 0.
     */
    private void setup(SpriteSheet animation, int posX, int posY) {
        this.animation = animation;
        this.posX = posX;
        this.posY = posY;
        this.frameDelay = 4 + Platform.random(2);
        this.sequenceIndex = 0;
        this.nextFrameTime = 0L;
        this.frameIndex = Platform.random(animation.lastFrame(this.sequenceIndex));
        this.visible = true;
    }

    /**
     * Switching to a different sequence rewinds to frame 0 before the timer is checked. Returns
     * true whenever the resulting frame equals the sequence's last frame, and false with no
     * animation or a frameDelay of -1.
     */
    private boolean advanceTo(int sequenceIndex, boolean loop) {
        if (this.animation != null && this.frameDelay != -1) {
            if (this.sequenceIndex != sequenceIndex) {
                this.sequenceIndex = sequenceIndex;
                this.frameIndex = 0;
            }
            int lastFrame = this.animation.lastFrame(this.sequenceIndex);
            if (Clock.speedScale != 0) {
                if (Clock.nowMillis > this.nextFrameTime) {
                    // Example: a frameDelay of 5 gives 80, which is then scaled by speedScale
                    // through Platform.fixedMul.
                    this.nextFrameTime = Clock.nowMillis + Platform.fixedMul(this.frameDelay * 16, Clock.speedScale);
                    if (loop) {
                        // wrap cycles through the sequence, while clamp stops at the end. The
                        // sprite counts as finished when frameIndex equals the last frame.
                        this.frameIndex = Platform.wrap(this.frameIndex + 1, 0, lastFrame);
                    } else {
                        this.frameIndex = Platform.clamp(this.frameIndex + 1, 0, lastFrame);
                    }
                }
            } else {
                this.updateTimers();
                if (this.frameDue) {
                    if (loop) {
                        this.frameIndex = Platform.wrap(this.frameIndex + 1, 0, lastFrame);
                    } else {
                        this.frameIndex = Platform.clamp(this.frameIndex + 1, 0, lastFrame);
                    }
                }
            }
            if (this.frameIndex == lastFrame) {
                return true;
            }
        }
        return false;
    }

    private boolean advanceFrame(boolean loop) {
        return this.advanceTo(this.sequenceIndex, loop);
    }

    /**
     * Only the system-clock path calls this. After a due tick, the next frame is due frameDelay
     * milliseconds later, and lastTick records the time of the call.
     */
    private void updateTimers() {
        long currentTime = System.currentTimeMillis();
        this.frameDue = false;
        if (currentTime > this.nextFrameTime) {
            this.nextFrameTime = currentTime + this.frameDelay;
            this.frameDue = true;
        }
        if (this.expireTime != 0L && currentTime > this.expireTime) {
            this.statusFlags |= 2;
        }
        this.lastTick = currentTime;
    }

    /**
     * Plays the current sequence once, stepping at most one frame per call, and returns without
     * drawing once frameIndex equals the last frame. Unlike advanceTo, it ignores a frameDelay of
     * -1 and never wraps.
     */
    public final void animate(DrawContext graphicsContext) {
        if (this.animation != null && this.visible) {
            int lastFrame = this.animation.lastFrame(this.sequenceIndex); // Index of the sequence's last frame

            // If current frame is at the end of the sequence then return out
            if (this.frameIndex == lastFrame) {
                return;
            }

            // Timer to determine next frame of animation
            if (Clock.speedScale != 0) {
                // If next frame is due advance to it
                if (Clock.nowMillis > this.nextFrameTime) {
                    this.nextFrameTime = Clock.nowMillis + Platform.fixedMul(this.frameDelay * 16, Clock.speedScale);
                    this.frameIndex = Platform.clamp(this.frameIndex + 1, 0, lastFrame);
                }
            } else {
                this.updateTimers();
                if (this.frameDue) {
                    this.frameIndex = Platform.clamp(this.frameIndex + 1, 0, lastFrame);
                }
            }

            // Render animation
            this.animation.drawFrame(graphicsContext, this.posX, this.posY, this.sequenceIndex, this.frameIndex);
        }
    }

    /**
     * Draws the current frame without touching the timer or the frame index.
     */
    public final void draw(DrawContext graphicsContext) {
        // Render if a animation exists.
        if (this.animation != null && this.visible) {
            // Render animation
            this.animation.drawFrame(graphicsContext, this.posX, this.posY, this.sequenceIndex, this.frameIndex);
        }
    }

    /**
     * An image takes precedence over an animation; 0 when neither is set.
     */
    public final int getWidth() {
        return this.image != null
                ? this.image.getWidth()
                : (this.animation != null
                ? this.animation.getWidth()
                : 0);
    }

    public final int getHeight() {
        return this.image != null
                ? this.image.getHeight()
                : (this.animation != null
                ? this.animation.getHeight()
                : 0);
    }

    /**
     * An image is centered on posX, posY by subtracting half its size. An animation is stepped
     * with looping and drawn with the position passed unchanged, so its anchoring is left to
     * SpriteSheet.drawFrame.
     */
    public final void drawCentered(DrawContext graphicsContext) {
        int width;
        int height;
        if (this.image != null && this.visible) {
            width = this.image.getWidth();
            height = this.image.getHeight();
            graphicsContext.drawRegion(this.image, this.posX - width / 2, this.posY - height / 2, width, height, 0, 0);
            return;
        }
        if (this.animation != null && this.visible) {
            this.advanceFrame(true);
            this.animation.drawFrame(graphicsContext, this.posX, this.posY, this.sequenceIndex, this.frameIndex);
        }
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Adds the offset from setOffset once per call, then rechecks the position against the clip
     * span.
     */
    public final void applyOffset() {
        this.posX += this.offsetX;
        this.posY += this.offsetY;
        this.updateVisibility();
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Works like drawCentered but at the given point; the sprite's own posX and posY are not
     * changed.
     */
    public final void drawAt(DrawContext graphicsContext, int posX, int posY) {
        int width;
        int height;
        if (this.image != null && this.visible) {
            width = this.image.getWidth();
            height = this.image.getHeight();
            graphicsContext.drawRegion(this.image, posX - width / 2, posY - height / 2, width, height, 0, 0);
            return;
        }
        if (this.animation != null && this.visible) {
            this.advanceFrame(true);
            this.animation.drawFrame(graphicsContext, posX, posY, this.sequenceIndex, this.frameIndex);
        }
    }

    /**
     * The test is that the masked bits equal 1, which holds only when bit 1 is the one bit left by
     * the mask, so asking for bit 2 alone returns false.
     */
    public final boolean hasStatus(int statusFlags) {
        return (this.statusFlags & statusFlags) == 1;
    }

    /**
     * An animation uses half its width, an image its full width. Example: an animation 40 wide at
     * posX -25 gives -25 + 20 < 0, so bit 1 is set; at the right edge, posX - 20 must exceed the
     * screen width.
     */
    private void updateVisibility() {
        int width;
        if (this.image != null) {
            this.image.getHeight();
            width = this.image.getWidth();
        } else {
            this.animation.getHeight();
            width = this.animation.getWidth() / 2;
        }
        // Status bit 1 marks a sprite entirely left or right of the clip span, the screen width
        // from x 0. The bit is never cleared.
        this.clipWidth = Assets.screenWidth();
        if (this.posX + width < this.clipMinX) {
            this.statusFlags |= 1;
        } else if (this.posX - width > this.clipMinX + this.clipWidth) {
            this.statusFlags |= 1;
        }
    }
}
