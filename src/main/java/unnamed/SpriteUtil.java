package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Draws a whole image at the origin with one of the drawRegion transforms.
public final class SpriteUtil {

    public static final int[] regionBuffer = new int[4];

    /**
     * Always draws at 0,0 with the top-left anchor; rotation values outside 1 to 6 draw
     * untransformed.
     */
    public static final void drawFrame(Graphics g, Image img, int rotation) {
        final int imgW = img.getWidth();
        final int imgH = img.getHeight();
        
        // Maps the rotation to a drawRegion() transform.
        int transform = 0;
        switch (rotation) {
            case 1: transform = Sprite.TRANS_ROT90;          break;
            case 2: transform = Sprite.TRANS_ROT180;         break;
            case 3: transform = Sprite.TRANS_ROT270;         break;
            case 4: transform = Sprite.TRANS_MIRROR_ROT90;   break;
            case 5: transform = Sprite.TRANS_MIRROR_ROT180;  break;
            case 6: transform = Sprite.TRANS_MIRROR_ROT270;  break;
            // No mirror without rotation here, so TRANS_MIRROR is never produced.
            default: break;
        }
        
        g.drawRegion(img, 0, 0, imgW, imgH, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
