// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    private float alphaFactor = 1.0f;

    Node()
    {
    }

    public float getAlphaFactor()
    {
        return alphaFactor;
    }
}
