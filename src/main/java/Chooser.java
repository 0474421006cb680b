/*
 * Draws one graphic at an offset from a given point: a Sprite or its alternate, a single Image, or
 * a SpriteSheet frame repeated count times with spacing between copies, where isAlt selects the
 * alternate sheet and altCount. Each constructor stores its source and offsets and then calls
 * measure, which sets width, height and the half sizes indent and baseOffset from whichever source
 * is present. draw checks the sprite first, then the image, then the frame sheets.
 */
import javax.microedition.lcdui.Image;

/**
 * Graphical element that can be repeated after itself.
 *
 * Note: the sprite-based constructors are identical except for the alt parameter.
 */
public final class Chooser {

	private SpriteSheet primaryFrames;
    private SpriteSheet altFrames;
    private Image image;
    public int offsetY;
    private int offsetX;
    public int indent;
    public int baseOffset;
    public int width;
    public int height;
    private int count = 1;
    private int altCount = 0;
    public int spacing = 0;
    private Sprite sprite = null;
    private Sprite altSprite = null;

    public Chooser(Image img, int rx, int ry) {
        this.image = img;
        this.offsetX = rx;
        this.offsetY = ry;
        this.measure();
    }

    public Chooser(SpriteSheet frames, SpriteSheet altFrames, int count, int altCount, int spacing, int rx, int ry) {
        this.primaryFrames = frames;
        this.altFrames = altFrames;
        this.count = count;
        this.altCount = altCount;
        this.spacing = spacing;
        this.offsetX = rx;
        this.offsetY = ry;
        this.measure();
    }

    public Chooser(Sprite sprite, int rx, int ry) {
        this.sprite = sprite;
        this.offsetX = rx;
        this.offsetY = ry;
        this.measure();
    }

    public Chooser(Sprite sprite, Sprite altSprite, int rx, int ry) {
        this.sprite = sprite;
        this.altSprite = altSprite;
        this.offsetX = rx;
        this.offsetY = ry;
        this.measure();
    }

    /**
     * Source priority is sprite, then primaryFrames, then image; altSprite and altFrames never
     * affect the size. With no source, width and height stay 0. Example: a 30 by 20 frame gives
     * indent 15 and baseOffset 10.
     */
    private void measure() {
        if (this.sprite != null) {
            this.width = this.sprite.animation.getFrameWidth(0, this.sprite.frameIndex);
            this.height = this.sprite.animation.getFrameHeight(0, this.sprite.frameIndex);
        } else if (this.primaryFrames != null) {
            this.width = this.primaryFrames.getWidth();
            this.height = this.primaryFrames.getHeight();
        } else if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
        this.indent = this.width / 2;
        this.baseOffset = this.height / 2;
    }

    /**
     * Draws the primary sprite unless isAlt is set, and otherwise falls back to altSprite, so
     * isAlt with no altSprite draws nothing. Sprite.drawAt also steps the sprite's animation on
     * each call.
     */
    private void drawSprite(DrawContext graphicsContext, int mx, int my, boolean isAlt) {
        if (this.sprite != null && !isAlt) {
            this.sprite.drawAt(graphicsContext, mx + this.offsetX, my + this.offsetY);
        } else if (this.altSprite != null) {
            this.altSprite.drawAt(graphicsContext, mx + this.offsetX, my + this.offsetY);
        }
    }

    public final void draw(DrawContext graphicsContext, int mx, int my, boolean isAlt, boolean absolute) {
        int ox;
        int oy;
        int i;
        if (this.sprite != null) {
            this.drawSprite(graphicsContext, mx, my, isAlt);
        } else {
            // Proceeds when an image exists or when the sheet chosen by isAlt is non-null;
            // otherwise draw does nothing.
            if ((this.image != null) || !((isAlt && this.altFrames == null) || (!isAlt && this.primaryFrames == null))) {
                ox = this.offsetX;
                oy = this.offsetY;
                // With absolute, the offsets are used as absolute positions, and mx and my are
                // ignored for frames.
                if (!absolute) {
                    ox += mx;
                    oy += my;
                }
                if (this.image != null) { // draw image instead 
                    if (!absolute) {
                        graphicsContext.drawImage(this.image, ox, my + this.offsetY);
                    } else {
                        graphicsContext.drawImage(this.image, ox, oy);
                    }
                } else {
                    i = 0;
                    // Copies go left to right. With a 10-pixel frame, spacing 2 and count 3, they
                    // start at ox, ox + 12 and ox + 24. A count of 0 draws nothing.
                    while (i < (isAlt ? this.altCount : this.count)) {
                        if (isAlt) {
                            this.altFrames.draw(graphicsContext, ox, oy, 0, 0);
                        } else {
                            this.primaryFrames.draw(graphicsContext, ox, oy, 0, 0);
                        }
                        ox += (isAlt ? this.altFrames : this.primaryFrames).getWidth() + this.spacing;
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * Multiplies by count only, so spacing and altCount are not included; for an image or sprite,
     * count stays 1.
     */
    public final int getTotalWidth() {
        return this.width * this.count;
    }
}
