// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Background extends Object3D
{
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    private boolean colorClear = true;
    private boolean depthClear = true;
    private int color;
    private Image2D image;
    private int modeX = 32;
    private int modeY = 32;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public Background()
    {
    }

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClear = enable;
    }

    public boolean isColorClearEnabled()
    {
        return colorClear;
    }

    public void setImage(Image2D image)
    {
        this.image = image;
    }

    public Image2D getImage()
    {
        return image;
    }

    /**
     * Modes other than BORDER or REPEAT are stored as given in this stub, unlike M3G, which throws
     * IllegalArgumentException.
     */
    public void setImageMode(int modeX, int modeY)
    {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setColor(int ARGB)
    {
        color = ARGB;
    }

    public int getColor()
    {
        return color;
    }

    public void setCrop(int cropX, int cropY, int width, int height)
    {
        this.cropX = cropX;
        this.cropY = cropY;
        cropWidth = width;
        cropHeight = height;
    }
}
