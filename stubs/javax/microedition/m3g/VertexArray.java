// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private int numComponents;
    private byte[] bytes;
    private short[] shorts;

    // componentSize is 1 (byte values) or 2 (short values).
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        this.numComponents = numComponents;
        // Any size other than 1 gives shorts, where M3G throws IllegalArgumentException.
        if (componentSize == 1)
        {
            bytes = new byte[numVertices * numComponents];
        }
        else
        {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        if (shorts == null)
        {
            throw new IllegalStateException();
        }
        System.arraycopy(values, 0, shorts, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, byte[] values)
    {
        if (bytes == null)
        {
            throw new IllegalStateException();
        }
        System.arraycopy(values, 0, bytes, firstVertex * numComponents, numVertices * numComponents);
    }
}
