/**
 * Source rectangle of one frame in a sprite sheet image.
 */
public final class FrameRect {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public FrameRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
