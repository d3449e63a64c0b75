// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int format;
    private int width;
    private int height;

    // image is an lcdui Image; null throws NullPointerException as in the real API.
    public Image2D(int format, Object image)
    {
        Image img = (Image) image;
        // Only the size is kept and no pixels are copied, unlike M3G.
        this.format = format;
        width = img.getWidth();
        height = img.getHeight();
    }

    public int getHeight()
    {
        return height;
    }
}
