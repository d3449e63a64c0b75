// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Camera extends Node
{
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera()
    {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        // There are no range checks, unlike M3G.
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
