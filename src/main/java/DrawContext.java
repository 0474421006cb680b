import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin wrapper around {@link Graphics} that bakes in sensible defaults and
 * keeps canvas rules (visibility tests, centered layout, etc.) in one place.
 */
public final class DrawContext {

    public final int width;
    public final int height;
    public final int centerX;
    public Graphics graphics = null;
    public BitmapFont font = null;
    /**
     * Takes effect only when resetFont() copies it into font, so the font changes at a
     * point the caller chooses.
     */
    public BitmapFont alternateFont = null;
    private int savedClipX = 0;
    private int savedClipY = 0;
    private int savedClipW = 0;
    private int savedClipH = 0;
    /**
     * When false, drawRegion overwrites the clip and leaves it in place until resetClip or
     * setClip. When true, it intersects with the current clip and then restores it.
     */
    public boolean useClipStack = false;

    public DrawContext(int screenWidth, int screenHeight)
    {
        this.width = screenWidth;
        this.height = screenHeight;
        this.centerX = screenWidth / 2;
    }

    public final void resetFont()
    {
        this.font = this.alternateFont;
    }

    /**
     * Ensures images are only rendered when they intersect the screen, and
     * clips them to the requested region before drawing.
     *
     * @param image  Image to render.
     * @param drawX  Screen anchor X.
     * @param drawY  Screen anchor Y.
     * @param width  Source region width.
     * @param height Source region height.
     * @param sheetX Horizontal origin inside the sprite sheet.
     * @param sheetY Vertical origin inside the sprite sheet.
     */
    public final void drawRegion(Image image, int drawX, int drawY, int width, int height, int sheetX, int sheetY)
    {
        if (null == image || null == graphics)
        {
            return;
        }

        if (!isVisible(drawX, drawY, width, height))
        {
            return;
        }

        if (!useClipStack) {

            graphics.setClip(drawX, drawY, width, height);
        }
        else
        {
            saveClip();
            graphics.clipRect(drawX, drawY, width, height);
        }

        // Shifts the whole sheet so that (sheetX, sheetY) lands on (drawX, drawY), and the clip
        // exposes only the region. For example, drawX 10 with sheetX 32 draws the image at -22.
        int offsetX = drawX - sheetX;
        int offsetY = drawY - sheetY;

        // In MIDP an anchor of 0 is treated as TOP | LEFT.
        graphics.drawImage(image, offsetX, offsetY, 0);

        if (useClipStack)
        {
            restoreClip();
        }
    }

    /**
     * A single saved slot, not a stack: a nested save overwrites the outer one.
     */
    private void saveClip()
    {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipW = graphics.getClipWidth();
        this.savedClipH = graphics.getClipHeight();
    }

    private void restoreClip()
    {
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public final void drawImage(Image image, int x, int y)
    {
        if (null == image || null == graphics) {
            return;
        }

        graphics.drawImage(image, x, y, 0);
    }

    public final void drawImageY(Image image, int y)
    {
        if (null == image || null == graphics) {
            return;
        }

        int x = centerX - image.getWidth() / 2;

        graphics.drawImage(image, x, y, 0);
    }

    public final void fillRect(int color, int x, int y, int width, int height)
    {
        if (null == graphics)
        {
            return;
        }

        // The caller's current color is restored after drawing.
        int oldColor = graphics.getColor();

        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(oldColor);
    }

    public final void drawRect(int color, int x, int y, int width, int height)
    {
        if (null == graphics)
        {
            return;
        }

        int oldColor = graphics.getColor();

        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(oldColor);
    }

    public final void drawSegment(int x0, int y0, int x1, int y1, int color, int steps)
    {
        drawGradientLines(x0, y0, x1, y1, color, steps, 255);
    }

    public final void drawLine(int x0, int y0, int x1, int y1)
    {
        if (null == graphics)
        {
            return;
        }

        graphics.drawLine(x0, y0, x1, y1);
    }

    public final void drawColorLine(int x0, int y0, int x1, int y1, int color)
    {
        if (null == graphics)
        {
            return;
        }

        int oldColor = graphics.getColor();

        graphics.setColor(color);
        graphics.drawLine(x0, y0, x1, y1);
        graphics.setColor(oldColor);
    }

    /**
     * Draws midpoint pairs of lines shifted left and right of the x0..x1 line, each pair darker by
     * alpha / midpoint per channel and clamped at 0. For example, steps 10 and alpha 255 give
     * channels 255, 204, 153, 102 and 51. steps below 2 makes midpoint 0 and throws. graphics must
     * be set.
     */
    public final void drawGradientLines(int x0, int y0, int x1, int y1, int color, int steps, int alpha)
    {
        int oldColor = graphics.getColor();
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        int midpoint = steps / 2;
        int i;
        int increment = alpha / midpoint;

        for (i = 0; i < midpoint; i++) {
            graphics.setColor(red, green, blue);
            red = Platform.clamp(red - increment, 0, 255);
            green = Platform.clamp(green - increment, 0, 255);
            blue = Platform.clamp(blue - increment, 0, 255);
            graphics.drawLine(x0 - i, y0, x1 - i, y1);
            graphics.drawLine(x0 + i, y0, x1 + i, y1);
        }
        graphics.setColor(oldColor);
    }

    public final void setClip(int clipX, int clipY, int clipW, int clipH)
    {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private boolean isVisible(int drawX, int drawY, int width, int height)
    {
        // Rejects regions wholly left of or above the screen. On the right and bottom, the test
        // accepts up to one region's size beyond the edge, and the clip discards what falls
        // off-screen.
        if (drawX < -width || drawX > (this.width + width))
        {
            return false;
        }

        if (drawY < -height || drawY > (this.height + height))
        {
            return false;
        }

        return true;
    }

    public final void setColor(int color)
    {
        if (null == graphics)
        {
            return;
        }

        graphics.setColor(color);
    }

    /**
     * Restores the full-screen clip, which drawRegion leaves narrowed when useClipStack is
     * false.
     */
    public final void resetClip()
    {
        if (null == graphics)
        {
            return;
        }

        graphics.setClip(0, 0, width, height);
    }

    /**
     * Uses centerX with Graphics.HCENTER, the same flag that drawEncoded passes.
     */
    public final void drawCenteredString(String text, int y)
    {
        drawString(text, this.centerX, y, Graphics.HCENTER);
    }

    public final void drawString(String text, int x, int y, int flags)
    {
        if (null == font)
        {
            return;
        }

        font.drawWrapped(graphics, text, x, y, width, flags);
    }

    /**
     * Draws text word-wrapped to the given width.
     */
    public final void drawWrapped(String text, int x, int y, int width, int flags)
    {
        if (null != font)
        {
            font.drawWrapped(graphics, text, x, y, width, flags);
        }
    }

    public final int drawEncodedText(byte[] data, int x, int y, int flags)
    {
        if (null == font)
        {
            return 0;
        }

        return font.drawEncoded(graphics, data, x, y, -1, -1, 0, flags);
    }

    public final int drawEncoded(byte[] data, int y)
    {
        return drawEncodedText(data, centerX, y, Graphics.HCENTER);
    }

    /**
     * Returns 0 while no font is set.
     */
    public final int getLineHeight()
    {
        return scaledLineHeight(1);
    }

    private int scaledLineHeight(int scale)
    {
        if (null == font)
        {
            return 0;
        }

        return scale * font.getLineHeight();
    }

    public final int measureText(String text)
    {
        if (null == font)
        {
            return 0;
        }

        return font.measureText(text);
    }

    public final int measureWidth(byte[] data)
    {
        if (null == font)
        {
            return 0;
        }

        return font.measureWidth(data);
    }

    /**
     * Returns null when no font is set.
     */
    public final byte[] encodeText(String text)
    {
        if (null == font)
        {
            return null;
        }

        return font.encodeText(text);
    }
}
