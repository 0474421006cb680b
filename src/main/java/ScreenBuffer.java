/*
 * Wraps a MIDP Graphics of a fixed logical size with null-checked drawing helpers, clipped region
 * blits and bitmap-font text. The Graphics comes from setGraphics and must be set before drawing.
 * Most methods silently do nothing without it, but setClip and fillGradientRect use it without a
 * check. Colored primitives restore the previous color afterwards, and text calls go through
 * whichever BitmapFont is current.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenBuffer {

	public final int width;

	public final int height;

	/**
	 * Half the width, rounded down: 64 for a 128-wide buffer.
	 */
	public final int centerX;

	private Graphics graphics = null;

	private BitmapFont currentFont = null;

	private BitmapFont pendingFont = null;

	/**
	 * When true, drawClipped narrows the existing clip and restores it afterwards. When false, it
	 * replaces the clip and leaves the region clip in place, so later draws stay clipped until
	 * resetClip or setClip.
	 */
	private boolean clipSaveEnabled = false;

	/**
	 * Holds the clip that drawClipped saves while clipSaveEnabled is set.
	 */
	private int clipX = 0;

	private int clipY = 0;

	private int clipWidth = 0;

	private int clipHeight = 0;

	public ScreenBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		this.centerX = width / 2;
	}

	/**
	 * Takes effect for drawing only after applyPendingFont.
	 */
	public final void setPendingFont(BitmapFont font) {
		this.pendingFont = font;
	}

	/**
	 * Copies the pending font even when it is null, which switches text calls off.
	 */
	public final void applyPendingFont() {
		this.currentFont = this.pendingFont;
	}

	public final void setFont(BitmapFont font) {
		this.currentFont = font;
	}

	public final BitmapFont getFont() {
		return this.currentFont;
	}

	public final Graphics getGraphics() {
		return this.graphics;
	}

	public final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void setClipSave(boolean enable) {
		this.clipSaveEnabled = enable;
	}

	public final void drawClipped(Image image, int x, int y, int width, int height,
			int srcX, int srcY) {

		if (image == null || this.graphics == null) {
			return;
		}

		// Skips regions wholly off the left or top edge, while the right and bottom tests allow up
		// to one region size of slack: for a 128-wide buffer and a 16-wide region, x from -16 to
		// 144 still draws.
		if (x < -width || x > this.width + width
				|| y < -height || y > this.height + height) {
			return;
		}

		if (!this.clipSaveEnabled) {
			this.graphics.setClip(x, y, width, height);
		} else {
			this.clipX = this.graphics.getClipX();
			this.clipY = this.graphics.getClipY();
			this.clipWidth = this.graphics.getClipWidth();
			this.clipHeight = this.graphics.getClipHeight();
			this.graphics.clipRect(x, y, width, height);
		}

		// Shifting by the source offset puts image pixel (srcX, srcY) at (x, y); anchor 0 means
		// top-left in MIDP, and the clip hides the rest of the image.
		this.graphics.drawImage(image, x - srcX, y - srcY, 0);

		if (this.clipSaveEnabled) {
			this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
	}

	public final void drawImage(Image image, int x, int y) {
		if (image == null || this.graphics == null) {
			return;
		}
		this.graphics.drawImage(image, x, y, 0);
	}

	public final void drawImageCenteredX(Image image, int y) {
		if (image == null || this.graphics == null) {
			return;
		}
		// A 40-wide image on a 128-wide buffer is placed at x 44.
		int x = this.centerX - image.getWidth() / 2;
		this.graphics.drawImage(image, x, y, 0);
	}

	public final void fillRect(int color, int x, int y, int width, int height) {
		if (this.graphics == null) {
			return;
		}
		int prevColor = this.graphics.getColor();
		this.graphics.setColor(color);
		this.graphics.fillRect(x, y, width, height);
		this.graphics.setColor(prevColor);
	}

	public final void drawRect(int color, int x, int y, int width, int height) {
		if (this.graphics == null) {
			return;
		}
		int prevColor = this.graphics.getColor();
		this.graphics.setColor(color);
		this.graphics.drawRect(x, y, width, height);
		this.graphics.setColor(prevColor);
	}

	public final void drawLine(int startX, int startY, int endX, int endY) {
		if (this.graphics == null) {
			return;
		}
		// Uses whatever color is current on the Graphics, unlike drawLineColored.
		this.graphics.drawLine(startX, startY, endX, endY);
	}

	public final void drawLineColored(int startX, int startY, int endX, int endY, int color) {
		if (this.graphics == null) {
			return;
		}
		int prevColor = this.graphics.getColor();
		this.graphics.setColor(color);
		this.graphics.drawLine(startX, startY, endX, endY);
		this.graphics.setColor(prevColor);
	}

	public final void fillGradientRect(int startX, int startY, int endX, int endY, int color,
			int width, int fade) {

		int prevColor = this.graphics.getColor();

		// color is packed as 0xRRGGBB, and any alpha byte is dropped.
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;

		int i = 0;
		int halfWidth = width / 2;
		// width must be at least 2, or halfWidth is 0 and the division throws. Each channel
		// darkens by fade / halfWidth per line: width 20 and fade 50 give a step of 5, so the
		// outermost pair of lines is 45 darker per channel, never below 0.
		int rStep = fade / halfWidth;
		int gStep = fade / halfWidth;
		int bStep = fade / halfWidth;
		while (i < halfWidth) {
			// Each pair of lines gets the color before this step's darkening, so the centre line
			// has the full color. Offset 0 is drawn twice, so width 20 covers 19 columns, offsets
			// -9 to 9.
			this.graphics.setColor(r, g, b);
			r = Platform.clamp(r - rStep, 0, 255);
			g = Platform.clamp(g - gStep, 0, 255);
			b = Platform.clamp(b - bStep, 0, 255);
			this.graphics.drawLine(startX - i, startY, endX - i, endY);
			this.graphics.drawLine(startX + i, startY, endX + i, endY);
			i++;
		}

		this.graphics.setColor(prevColor);
	}

	public final void setClip(int x, int y, int width, int height) {
		this.graphics.setClip(x, y, width, height);
	}

	public final void setColor(int color) {
		if (this.graphics == null) {
			return;
		}
		this.graphics.setColor(color);
	}

	public final void resetClip() {
		if (this.graphics == null) {
			return;
		}
		// Restores a clip covering the whole logical buffer, undoing the region clip that
		// drawClipped leaves when clip saving is off.
		this.graphics.setClip(0, 0, this.width, this.height);
	}

	public final void drawText(String text, int x, int y, int anchor) {
		// Text calls do nothing, or return 0 or null, until a font is current.
		if (this.currentFont == null) {
			return;
		}
		this.currentFont.drawString(this.graphics, text, x, y, this.width, anchor);
	}

	public final int drawTextBytes(byte[] data, int x, int y, int anchor) {
		if (this.currentFont == null) {
			return 0;
		}
		return this.currentFont.drawEncoded(this.graphics, data, x, y, -1, -1, 0, anchor);
	}

	public final int getLineHeight() {
		if (this.currentFont == null) {
			return 0;
		}
		return this.currentFont.getLineHeight();
	}

	public final int getTextWidth(String text) {
		if (this.currentFont == null) {
			return 0;
		}
		return this.currentFont.stringWidth(text);
	}

	public final int getBytesWidth(byte[] data) {
		if (this.currentFont == null) {
			return 0;
		}
		return this.currentFont.measureWidth(data);
	}

	public final byte[] toBytes(String text) {
		if (this.currentFont == null) {
			return null;
		}
		return this.currentFont.encode(text);
	}

}
