// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Transform
{
    // 4x4 matrix, row-major.
    private final float[] matrix = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
        {
            matrix[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(float[] matrix)
    {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }
}
