// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;

    private int blending = 68;
    private boolean alphaWrite = true;
    private boolean colorWrite = true;
    private boolean depthWrite = true;
    private boolean depthTest = true;

    public CompositingMode()
    {
    }

    public void setBlending(int mode)
    {
        // Any mode is kept; M3G rejects unknown ones.
        blending = mode;
    }

    public void setAlphaWriteEnable(boolean enable)
    {
        alphaWrite = enable;
    }

    public void setColorWriteEnable(boolean enable)
    {
        colorWrite = enable;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }
}
