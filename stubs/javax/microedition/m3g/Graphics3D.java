// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private static Graphics3D instance;

    private Graphics target;
    private boolean depthBuffer;
    private int hints;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private Camera camera;
    private Transform cameraTransform;
    private Light[] lights = new Light[8];
    private Transform[] lightTransforms = new Transform[8];
    private int lightCount;

    private Graphics3D()
    {
    }

    public static final Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    // target must be an lcdui Graphics.
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        // A second bind replaces the target here, while M3G throws IllegalStateException when a
        // target is already bound.
        this.target = (Graphics) target;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    // Fills the viewport with the background's RGB (black for null); images are not drawn.
    public void clear(Background background)
    {
        // With no target bound this stub returns quietly, unlike M3G, which throws
        // IllegalStateException.
        if (target == null || (background != null && !background.isColorClearEnabled()))
        {
            return;
        }
        int old = target.getColor();
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(old);
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        cameraTransform = transform;
    }

    public int addLight(Light light, Transform transform)
    {
        // A null light is stored here, whereas M3G throws NullPointerException.
        lights[lightCount] = light;
        lightTransforms[lightCount] = transform;
        return lightCount++;
    }

    public void setLight(int index, Light light, Transform transform)
    {
        if (index < 0 || index >= lightCount)
        {
            throw new IndexOutOfBoundsException();
        }
        lights[index] = light;
        lightTransforms[index] = transform;
    }

    // Draws nothing.
    public void render(Node node, Transform transform)
    {
    }

    // Draws nothing.
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }
}
