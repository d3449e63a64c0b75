// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public static final int CULL_BACK = 160;
    public static final int SHADE_SMOOTH = 165;

    private boolean perspectiveCorrection;
    private int shading = 165;
    private int culling = 160;

    public PolygonMode()
    {
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }

    public void setShading(int mode)
    {
        shading = mode;
    }

    public void setCulling(int mode)
    {
        culling = mode;
    }
}
