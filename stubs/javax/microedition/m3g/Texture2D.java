// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;

    private Image2D image;
    private int blending = FUNC_MODULATE;
    private int wrapS;
    private int wrapT;
    private int levelFilter;
    private int imageFilter;

    public Texture2D(Image2D image)
    {
        // Unlike M3G, a null image or one whose sides are not powers of two is accepted.
        this.image = image;
    }

    public void setBlending(int func)
    {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
