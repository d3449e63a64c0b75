// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Light extends Node
{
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
