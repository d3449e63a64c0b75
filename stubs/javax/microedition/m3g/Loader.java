// Stand-in for JSR-184 (M3G), written for this project because no registry serves M3G.
// It keeps state only and does not render.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader
{
    private Loader()
    {
    }

    // Every path throws: the game ships no M3G files and this stand-in parses none.
    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = (name == null) ? null : Loader.class.getResourceAsStream(name);
        if (in == null)
        {
            throw new IOException("no such resource: " + name);
        }
        in.close();
        throw new IOException("M3G file parsing is not part of this stand-in");
    }
}
