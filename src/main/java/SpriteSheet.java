/*
 * Loads one image and groups rectangular cells of it into numbered animation sequences, each a
 * FrameSet, then draws a chosen frame through DrawContext. defineGrid cuts a grid of equal cells,
 * by default spanning the whole image, into a new sequence and returns its index; draw and
 * drawFrame hand that index and a frame number to the FrameSet. A sequence index outside the
 * defined ones makes drawing fall back to the whole image and size queries to the whole image's
 * size. load returns null when the image width is 0, which getWidth also reports when image is
 * null.
 */
import javax.microedition.lcdui.Image;

/**
 * Image strip that exposes animation helpers for gameplay objects.
 */
public final class SpriteSheet {

    /**
     * Slots at or beyond sequenceCount hold nothing; each method taking a sequence index checks it
     * against sequenceCount, not the array length.
     */
    private FrameSet[] sequences = null;
    private final Image image;
    private int sequenceCount = 0;

    public static SpriteSheet load(String resourceName, int columns, int rows)
    {
        // The four -1 values ask defineGrid to size cells from the whole image, in one pass.
        return  SpriteSheet.build(resourceName, null, columns, rows, -1, -1, -1, -1, 1);
    }

    private static SpriteSheet build(String resourceName, String legacyMask, int columns, int rows, int x, int y, int width, int height, int passes)
    {
        SpriteSheet sheet = new SpriteSheet(resourceName);

        if (sheet.getWidth() == 0)
        {
            return null;
        }

        sheet.defineGrid(columns, rows, x, y, width, height, passes);

        return sheet;
    }

    public SpriteSheet(String resourceName)
    {
        this.image = Assets.loadImage(resourceName);
    }

    private int allocSequence()
    {
        if (null == sequences)
        {
            return -1;
        }

        int index = sequenceCount;
        sequenceCount++;

        // A full array grows by exactly one slot, copying the existing sequences.
        if (index == sequences.length)
        {
            FrameSet[] grown = new FrameSet[sequenceCount];
            System.arraycopy(sequences, 0, grown, 0, index);
            sequences = grown;
        }

        sequences[index] = new FrameSet();
        return index;
    }

    public final void setAnimationCount(int capacity)
    {
        sequences = new FrameSet[capacity];
    }

    public final int addAnimation(String resourceName, int columns, int rows, int x, int y, int width, int height)
    {
        return defineGrid(columns, rows, x, y, width, height, 1);
    }

    public final int defineGrid(int columns, int rows, int x, int y, int width, int height, int passes)
    {
        if (columns < 1)
        {
            return -1;
        }

        // All four -1 means a whole-image grid: a 96x64 image with 3 columns and 2 rows gives
        // 32x32 cells at x 0, 32, 64 and y 0, 32; integer division drops leftover pixels.
        if (-1 == x && -1 == y && -1 == width && -1 == height)
        {
            x = 0;
            y = 0;
            width = image.getWidth() / columns;
            height = image.getHeight() / rows;
        }

        // Without setAnimationCount only one slot is made; allocSequence grows a full array by one.
        if (null == sequences)
        {
            sequences = new FrameSet[1];
        }

        int seqIndex = allocSequence();

        // The capacity equals the number of frames the loops add, so each addFrame finds a slot.
        sequences[seqIndex].setCapacity(passes * rows * columns);

        // passes repeats the whole grid, e.g. 2 passes over 3 cells give 6 frames cycling the
        // cells twice.
        for (int pass = 0; pass < passes; pass++)
        {
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    // Cells are added left to right, then row by row, so within a pass cell (row,
                    // col) is frame row * columns + col.
                    int frameX = x + col * width;
                    int frameY = y + row * height;

                    addFrame(seqIndex, frameX, frameY, width, height);
                }
            }
        }

        return seqIndex;
    }

    private int addFrame(int seqIndex, int x, int y, int width, int height)
    {
        if (seqIndex < 0 || seqIndex >= sequenceCount)
        {
            return -1;
        }

        return sequences[seqIndex].addFrame(x, y, width, height);
    }

    public final int lastFrame(int seqIndex)
    {
        if (seqIndex < 0 || seqIndex >= sequenceCount)
        {
            return 0;
        }

        // An unknown sequence gives 0, while a sequence with no frames gives -1.
        return sequences[seqIndex].frameCount - 1;
    }

    public final void draw(DrawContext ctx, int x, int y, int seqIndex, int frameIndex)
    {
        if (seqIndex < 0 || seqIndex >= sequenceCount)
        {
            ctx.drawImage(image, x, y);
            return;
        }

        sequences[seqIndex].draw(ctx, image, x, y, frameIndex);
    }

    public final void drawFrame(DrawContext ctx, int x, int y, int seqIndex, int frameIndex)
    {
        if (seqIndex < 0 || seqIndex >= sequenceCount)
        {
            // The fallback centers the whole image on (x, y), matching how drawCentered places a
            // frame.
            ctx.drawImage(image, x - getWidth() / 2, y - getHeight() / 2);
            return;
        }

        sequences[seqIndex].drawCentered(ctx, image, x, y, frameIndex);
    }

    public final int getFrameWidth(int seqIndex, int frameIndex)
    {
        if (seqIndex < 0 || seqIndex >= sequenceCount)
        {
            return getWidth();
        }

        return sequences[seqIndex].getFrameWidth(frameIndex);
    }

    public final int getFrameHeight(int seqIndex, int frameIndex)
    {
        if (seqIndex < 0 || seqIndex >= sequenceCount)
        {
            return getHeight();
        }

        return sequences[seqIndex].getFrameHeight(frameIndex);
    }

    public final int getWidth()
    {
        if (null != image)
        {
            return image.getWidth();
        }

        return 0;
    }

    public final int getHeight()
    {
        if (null != image)
        {
            return image.getHeight();
        }

        return 0;
    }
}
