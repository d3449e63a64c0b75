// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[4];

    public Appearance()
    {
    }

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public PolygonMode getPolygonMode()
    {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }
}
