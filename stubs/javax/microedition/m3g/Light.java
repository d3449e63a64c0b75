// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Light extends Node
{
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;

    private int mode = 129;
    private float intensity = 1.0f;

    public Light()
    {
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setIntensity(float intensity)
    {
        this.intensity = intensity;
    }
}
