// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Mesh extends Node
{
    private VertexBuffer vertexBuffer;
    private Appearance[] appearances = new Appearance[1];

    // The game never constructs a Mesh (only Loader would), so no public constructor is given.
    Mesh()
    {
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer()
    {
        return vertexBuffer;
    }
}
