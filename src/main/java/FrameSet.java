/*
 * Keeps an ordered list of source rectangles inside one image and draws a chosen one through
 * DrawContext.drawRegion, with its top-left at the point or centered on it. setCapacity must run
 * before addFrame, which returns -1 until then; each addFrame fills the next slot and returns its
 * index. The draw methods clamp the frame number into 0 to frameCount - 1, so an out-of-range
 * number shows the first or last frame.
 */
import javax.microedition.lcdui.Image;

/**
 * Ordered collection of sprite frames describing a single animation sequence.
 */
public final class FrameSet {

    public int frameCount;
    public FrameRect[] frameRects;

    public FrameSet()
    {
        this.frameCount = 0;
        this.frameRects = null;
    }

    public final int addFrame(int x, int y, int width, int height)
    {
        if (null == frameRects)
        {
            return -1;
        }

        int index = frameCount;
        frameCount++;

        frameRects[index] = new FrameRect(x, y, width, height);

        return index;
    }

    public final void setCapacity(int capacity)
    {
        frameRects = new FrameRect[capacity];
    }

    public final void draw(DrawContext ctx, Image image, int x, int y, int frameId)
    {
        if (frameId < 0)
        {
            frameId = 0;
        }
        else if (frameId > frameCount - 1)
        {
            frameId = frameCount - 1;
        }

        int drawWidth = frameRects[frameId].width;
        int drawHeight = frameRects[frameId].height;
        int srcX = frameRects[frameId].x;
        int srcY = frameRects[frameId].y;

        ctx.drawRegion(image, x, y, drawWidth, drawHeight, srcX, srcY);
    }

    public final void drawCentered(DrawContext ctx, Image image, int x, int y, int frameId)
    {
        if (frameId < 0)
        {
            frameId = 0;
        }
        else if (frameId > frameCount - 1)
        {
            frameId = frameCount - 1;
        }

        int drawWidth = frameRects[frameId].width;
        int drawHeight = frameRects[frameId].height;
        int srcX = frameRects[frameId].x;
        int srcY = frameRects[frameId].y;

        // Subtracting half the frame size puts the frame's middle on the point: a 32x20 frame at
        // (100, 50) is drawn from (84, 40).
        ctx.drawRegion(image, x - drawWidth / 2, y - drawHeight / 2, drawWidth, drawHeight, srcX, srcY);
    }

    public final int getFrameWidth(int index)
    {
        // Unlike the draw methods, an out-of-range index is not clamped but reports a size of 0.
        if (index < 0 || index >= frameCount)
        {
            return 0;
        }

        return frameRects[index].width;
    }

    public final int getFrameHeight(int index)
    {
        if (index < 0 || index >= frameCount)
        {
            return 0;
        }

        return frameRects[index].height;
    }
}
