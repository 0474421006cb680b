import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    public ImageCache(String path, int w, int h) throws Exception
    {
        this.sizes = new Vector();
        this.images = new Vector();
        this.path = path;
        
        addSize(w, h);
    }

    private void addSize(int w, int h) throws Exception
    {
        // The size becomes current only once its image has loaded.
        ImageSize size = new ImageSize(w, h);
        image = loadImage(path, size);
        currentSize = size;

        sizes.addElement(currentSize);
        images.addElement(image);
    }

    public final int hashCode()
    {
        return 85 + (currentSize != null ? currentSize.hashCode() : 0);
    }

    /**
     * Compares the argument to the current size, not to another cache. This is not symmetric with
     * ImageSize.equals, and a null argument throws.
     */
    public final boolean equals(Object obj)
    {
        return obj.equals(currentSize);
    }

    public final void setSize(int w, int h)
    {
        ImageSize newSize = new ImageSize(w, h);

        // Each new size loads and stores one more image; entries are never removed. If loading
        // fails, the stack trace is printed and the current size and image stay as they were.
        if(!sizes.contains(newSize))
        {
            try
            {
                addSize(w, h);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }            
        }
        
        if(!currentSize.equals(newSize))
        {
            currentSize = newSize;
            // Depends on sizes and images staying parallel; the new size is stored by now.
            image = (Image)images.elementAt(sizes.indexOf(newSize));
        }
    }

    private static Image loadImage(String path, ImageSize props) throws Exception
    {
        byte[] data = null;

        try
        {
            data = Resources.readBytes(path);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        // The patch runs even when reading failed and data is null.
        if(props.width >= 0 || props.height >= 0)
        {
            data = PngPatcher.patchPalette(data, props.width, props.height);
        }
        
        if(data == null)
        {
            return null;
        }

        return Image.createImage(data, 0, data.length);
    }

    private Vector sizes;
    private Vector images;
    private ImageSize currentSize;
    public Image image;
    private String path;    
}
