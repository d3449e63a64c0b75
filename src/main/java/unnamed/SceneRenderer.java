/*
 * Drives M3G rendering for one view. It loads meshes and records their texture blend function,
 * derives frustum planes and the camera projection from the screen size, sets and crops the
 * background image, and draws particle quads and shadow triangles. A frame runs beginFrame, which
 * binds Graphics3D, clears with the background and sets the camera; then setLight, renderQuad or
 * renderModel calls; then endFrame, which releases the target. The Graphics3D, camera, appearance,
 * vertex arrays and matrix buffers are static and reused. renderQuad and renderModel therefore
 * each rewrite the shared vertex data and compositing mode before rendering.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SceneRenderer {
    public static final short[] triangleIndices = new short[9];
    /**
     * 96 vertices of 3 coordinates each, refilled by every renderModel call.
     */
    public static final short[] shadowPositions = new short[288];
    /**
     * Two texcoords for each of those 96 vertices.
     */
    public static final byte[] shadowTexCoords = new byte[192];
    /**
     * Four quad corners of 3 coordinates each, refilled by every renderQuad call.
     */
    public static final short[] quadPositions = new short[12];
    public static final byte[] quadTexCoords = new byte[8];

    public static Graphics3D graphics3D;
    public static Light ambientLight;
    public static Light directionalLight;
    public static Transform lightTransform;
    public static Background background;
    public static Camera camera;
    public static CompositingMode particleMode;
    public static CompositingMode shadowMode;
    public static Appearance appearance;
    public boolean depthWriteDisabled;
    public static TriangleStripArray quadStrip;
    public static VertexBuffer quadBuffer;
    public static VertexArray quadPositionArray;
    public static VertexArray quadTexCoordArray;
    public static TriangleStripArray shadowStrip;
    public static VertexBuffer shadowBuffer;
    public static VertexArray shadowPositionArray;
    public static VertexArray shadowTexCoordArray;
    public static Texture2D texture;
    public static Texture2D texture2;
    public static int[] meshFlags;
    public static Mesh[] meshes;
    /**
     * Row-major 4×4 buffers passed to Transform.set; this class writes only elements 0 to 11.
     */
    public static float[] viewMatrix;
    public static float[] worldMatrix;
    public static Transform cameraTransform;
    public static Transform worldTransform;
    public static int[] meshOffsets;
    public BodyState viewState;
    public int viewportX;
    public int viewportY;
    public int viewportWidth;
    public int viewportHeight;
    public boolean mirrored;
    /**
     * -1 means no background image; setBackground stores the id only when it is non-negative.
     */
    public int imageId = -1;
    public Image backImage;
    public Graphics targetGraphics;

    public static boolean loadMesh(final int index) {
        // A negative entry loads nothing and still reports success, as does a type-4 entry, whose
        // data renderModel reads as raw integers instead.
        final int entry = GameData.getPixel(320, index, 2);
        boolean result = true;
        if (entry >= 0) {
            final int type = GameData.getType(entry);
            if (type != 4) {
                try {
                    // Only the first loaded object is kept, cast to Mesh. A failed load, a wrong
                    // object type or an index beyond the arrays is caught below and makes the
                    // result false.
                    final Object3D[] objects = Loader.load(GameData.resourcePath(entry, ".bin"));
                    SceneRenderer.meshes[index] = (Mesh)objects[0];
                    // FUNC_REPLACE is the default flag. It becomes FUNC_ADD when the mesh has no
                    // texture entry, and FUNC_MODULATE when a textured mesh's alpha factor is not
                    // 1.0.
                    SceneRenderer.meshFlags[index] = Texture2D.FUNC_REPLACE;
                    final int colorEntry = GameData.getPixel(320, index, 0);
                    final int textureEntry = GameData.getPixel(320, index, 1);
                    final Appearance appearance = SceneRenderer.meshes[index].getAppearance(0);
                    appearance.getCompositingMode().setAlphaWriteEnable(true);
                    if (textureEntry >= 0) {
                        // Texture ids 19 and 20 swap in the shared textures; any other
                        // non-negative id keeps the texture the mesh was loaded with.
                        if (textureEntry == 19) {
                            appearance.setTexture(0, SceneRenderer.texture);
                        }
                        else if (textureEntry == 20) {
                            appearance.setTexture(0, SceneRenderer.texture2);
                        }
                        final PolygonMode polygonMode = appearance.getPolygonMode();
                        if (polygonMode != null) {
                            polygonMode.setPerspectiveCorrectionEnable(true);
                        }
                        if (colorEntry < 0) {
                            SceneRenderer.meshes[index].getVertexBuffer().getColors();
                        }
                        // meshFlags only records the blend function; nothing in this method
                        // applies it to a texture.
                        if (SceneRenderer.meshes[index].getAlphaFactor() != 1.0f) {
                            SceneRenderer.meshFlags[index] = Texture2D.FUNC_MODULATE;
                        }
                    }
                    else {
                        SceneRenderer.meshFlags[index] = Texture2D.FUNC_ADD;
                    }
                }
                catch (Exception ex) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * A width of 0 divides by zero.
     */
    public void setScreenSize(final int width, final int height) {
        this.viewState.viewportWidth = width;
        this.viewState.viewportHeight = height;
        // The frustum half-height is the half-width scaled by height/width in 10-bit fixed point.
        // With projectionSize 256 and a 240×320 screen, halfSize is 128, aspectRatio is 327680/240
        // = 1365 and halfHeight is 128*1365 >> 10 = 170.
        final int halfSize = this.viewState.projectionSize >> 1;
        final int aspectRatio = (height << 10) / width;
        this.viewState.halfWidth = halfSize;
        this.viewState.halfHeight = halfSize * aspectRatio >> 10;
        final Vec3 leftPlane = this.viewState.planes[0];
        // Each side-plane normal points across by 1024 and along +z by the half extent, then is
        // normalized. Planes 0 and 1 are left and right, 2 and 3 bottom and top, and 4 and 5 near
        // and far.
        leftPlane.set(-1024, 0, this.viewState.halfWidth);
        leftPlane.normalize();
        final Vec3 rightPlane = this.viewState.planes[1];
        rightPlane.set(1024, 0, this.viewState.halfWidth);
        rightPlane.normalize();
        final Vec3 topPlane = this.viewState.planes[3];
        topPlane.set(0, 1024, this.viewState.halfHeight);
        topPlane.normalize();
        final Vec3 bottomPlane = this.viewState.planes[2];
        bottomPlane.set(0, -1024, this.viewState.halfHeight);
        bottomPlane.normalize();
        final Vec3 nearPlane = this.viewState.planes[4];
        nearPlane.copy(Vec3.UNIT_Z);
        final Vec3 farPlane = this.viewState.planes[5];
        farPlane.copy(Vec3.NEG_UNIT_Z);
        // Portrait screens keep a vertical field of view of 60.83 degrees, while wider screens
        // divide it by the aspect. For 320×240 the aspect is 1.333 and fovy is about 45.6 degrees;
        // the clip range is 64 to 32767.
        final float aspect = width / (float)height;
        float clampedAspect;
        if (aspect < 1.0f) {
            clampedAspect = 1.0f;
        }
        else {
            clampedAspect = aspect;
        }
        camera.setPerspective(60.833336f / clampedAspect, aspect, 64.0f, 32767.0f);
    }

    /**
     * A negative image id removes the background image and resets imageId to -1. The mirrored
     * flag is only stored when an image is set.
     */
    public final void setBackground(final int color, int imageId, final boolean mirrored, final boolean colorClearEnable) {
        background.setColorClearEnable(colorClearEnable);
        if (imageId >= 0) {
            if (this.targetGraphics != null) {
                final Image image = Image.createImage(GameData.getWidth(imageId), GameData.getHeight(imageId));
                // Rotations 1 and 3 are exchanged before the image is drawn into a buffer of the
                // source size; other values pass through unchanged.
                int rotation = GameScreen.rotation;
                if (rotation == 1) {
                    rotation = 3;
                }
                else if (rotation == 3) {
                    rotation = 1;
                }
                final Graphics graphics = image.getGraphics();
                SpriteUtil.drawFrame(graphics, (Image)GameData.getResource(imageId), rotation);
                // The two image modes, BORDER and REPEAT, swap axes between the rotated and
                // unrotated cases, so the repeating direction follows the screen orientation.
                background.setImage(new Image2D(Image2D.RGB, image));
                background.setImageMode(Background.BORDER, Background.REPEAT);
            }
            else {
                background.setImage(new Image2D(Image2D.RGB, (Image)GameData.getResource(imageId)));
                background.setImageMode(Background.REPEAT, Background.BORDER);
            }
            this.mirrored = mirrored;
            this.imageId = imageId;
        }
        else {
            background.setImage(null);
            this.imageId = -1;
        }
        background.setColor(color);
    }

    public final void beginFrame(final Graphics graphics) {
        int viewportWidth = this.viewportWidth;
        int viewportHeight = this.viewportHeight;
        // With a back image and no color clear, the width and height are swapped. The swapped pair
        // drives both the frustum and the viewport set below, while the crop still uses the
        // fields.
        if (this.backImage != null && !SceneRenderer.background.isColorClearEnabled()) {
            viewportWidth = this.viewportHeight;
            viewportHeight = this.viewportWidth;
        }
        this.setScreenSize(viewportWidth, viewportHeight);
        final Vec3 position = this.viewState.position;
        final Matrix orientation = this.viewState.orientation;
        // At level pitch (yAxis.y 1024), pitchOffset is 16, so cropY is viewportHeight/16, for
        // example 20 on a 320-high viewport. cropX follows position.x/256 plus a quarter of
        // xAxis.z, scaled by width/256.
        final int pitchOffset = (orientation.yAxis.y - 1024 >> 2) + 16;
        int cropY = pitchOffset * this.viewportHeight >> 8;
        final int yawOffset = (position.x >> 8) + (orientation.xAxis.z >> 2);
        int cropX = yawOffset * this.viewportWidth >> 8;
        // rotate the crop origin to match the screen orientation
        if (this.targetGraphics != null) {
            final int oldCropX = cropX;
            if (GameScreen.rotation == 1) {
                cropX = cropY;
                cropY = -oldCropX;
            }
            else if (GameScreen.rotation == 3) {
                cropX = -cropY - (this.viewportWidth >> 1);
                cropY = oldCropX;
            }
        }
        if (!this.mirrored) {
            SceneRenderer.background.setCrop(cropX, cropY, this.viewportWidth, this.viewportHeight);
        }
        else {
            int cropTop;
            // The shift binds after the addition, so cropTop is half of (cropY/4 + image height),
            // clamped at 0; with cropY 20 and height 128 it is (5+128)>>1 = 66. The crop then
            // spans the full image height.
            if ((cropTop = (cropY >> 2) + SceneRenderer.background.getImage().getHeight() >> 1) < 0) {
                cropTop = 0;
            }
            SceneRenderer.background.setCrop(cropX, cropTop, this.viewportWidth, SceneRenderer.background.getImage().getHeight());
        }
        // build the camera basis from the fixed-point forward axis
        final float scale = 0.0009765625f;
        final float forwardX = scale * orientation.zAxis.x;
        final float forwardY = scale * orientation.zAxis.y;
        final float forwardZ = scale * orientation.zAxis.z;
        // Right is forward turned a quarter turn in the horizontal plane, and up is right cross
        // forward. For forward (0, 0, 1024) this gives (0,0,1), right (-1,0,0) and up (0,1,0).
        // Neither vector is normalized, so both shrink as forward tilts toward vertical.
        float rightX = -forwardZ;
        float rightY = 0.0f;
        float rightZ = forwardX;
        float upX = -forwardY * rightZ;
        float upY = forwardX * rightZ - forwardZ * rightX;
        float upZ = forwardY * rightX;
        if (this.targetGraphics != null && SceneRenderer.background.isColorClearEnabled()) {
            final float oldUpX = upX;
            final float oldUpY = upY;
            final float oldUpZ = upZ;
            // For screen rotations 1 and 3, right and up turn a quarter turn about forward, in
            // opposite directions, so the scene follows the rotated display.
            switch (GameScreen.rotation) {
                case 1: {
                    upX = rightX;
                    upY = 0.0f;
                    upZ = rightZ;
                    rightX = -oldUpX;
                    rightY = -oldUpY;
                    rightZ = -oldUpZ;
                    break;
                }
                case 3: {
                    upX = -rightX;
                    upY = 0.0f;
                    upZ = -rightZ;
                    rightX = oldUpX;
                    rightY = oldUpY;
                    rightZ = oldUpZ;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The columns are right, up and the negated forward, because an M3G camera looks down its
        // own -Z axis; the view position is the translation.
        SceneRenderer.viewMatrix[0] = rightX;
        SceneRenderer.viewMatrix[4] = rightY;
        SceneRenderer.viewMatrix[8] = rightZ;
        SceneRenderer.viewMatrix[1] = upX;
        SceneRenderer.viewMatrix[5] = upY;
        SceneRenderer.viewMatrix[9] = upZ;
        SceneRenderer.viewMatrix[2] = -forwardX;
        SceneRenderer.viewMatrix[6] = -forwardY;
        SceneRenderer.viewMatrix[10] = -forwardZ;
        SceneRenderer.viewMatrix[3] = position.x;
        SceneRenderer.viewMatrix[7] = position.y;
        SceneRenderer.viewMatrix[11] = position.z;
        SceneRenderer.cameraTransform.setIdentity();
        SceneRenderer.cameraTransform.set(SceneRenderer.viewMatrix);
        // With a target graphics and color clear enabled, the scene goes to targetGraphics;
        // otherwise it renders straight into the passed graphics. endFrame later draws backImage,
        // when set, onto the passed graphics.
        if (this.targetGraphics != null && SceneRenderer.background.isColorClearEnabled()) {
            SceneRenderer.graphics3D.bindTarget(this.targetGraphics, true, 0);
        }
        else {
            SceneRenderer.graphics3D.bindTarget(graphics, true, 0);
        }
        SceneRenderer.graphics3D.setViewport(this.viewportX, this.viewportY, viewportWidth, viewportHeight);
        // clear needs the target bound just above, so it must follow bindTarget.
        SceneRenderer.graphics3D.clear(SceneRenderer.background);
        SceneRenderer.graphics3D.setCamera(SceneRenderer.camera, SceneRenderer.cameraTransform);
    }

    public final void setDepthWrite(final boolean enabled) {
        this.depthWriteDisabled = !enabled;
    }

    /**
     * Type 1 selects the directional light and any other value the ambient one; either replaces
     * light slot 0, using lightTransform.
     */
    public final void setLight(final int lightType) {
        Light light = SceneRenderer.ambientLight;
        if (lightType == 1) {
            light = SceneRenderer.directionalLight;
        }
        SceneRenderer.graphics3D.setLight(0, light, SceneRenderer.lightTransform);
    }

    /**
     * Draws one particle as a square of edge size centred at (x, y, z) in render units, facing the
     * camera, with the depth-tested ALPHA_ADD mode (particleMode). The first argument (table 321
     * col 0) is not used: its meaning is unknown, and texture2's FUNC_REPLACE ignores vertex
     * colour.
     */
    public final void renderQuad(final int unused, final int x, final int y, final int z, final int size) {
        // An odd size loses one unit to the shift: size 5 gives half 2 and a quad 4 units wide.
        final int half = size >> 1;
        // Corners 0 to 3 go around the quad (-,-) (+,-) (+,+) (-,+), so strip 0,1,3,2 is
        // counter-clockwise when local x and y map to the screen's right and up. Texcoords span
        // the texture, with t = 0 at its top.
        for (int i = 0; i < 4; i++) {
            final boolean right = i == 1 || i == 2;
            final boolean top = i >= 2;
            SceneRenderer.quadPositions[i * 3] = (short)(right ? half : -half);
            SceneRenderer.quadPositions[i * 3 + 1] = (short)(top ? half : -half);
            SceneRenderer.quadPositions[i * 3 + 2] = 0;
            SceneRenderer.quadTexCoords[i * 2] = (byte)(right ? 127 : 0);
            SceneRenderer.quadTexCoords[i * 2 + 1] = (byte)(top ? 0 : 127);
        }
        SceneRenderer.quadPositionArray.set(0, 4, SceneRenderer.quadPositions);
        SceneRenderer.quadTexCoordArray.set(0, 4, SceneRenderer.quadTexCoords);
        // The view basis has xAxis = screen right and yAxis = screen up, so the quad faces the camera.
        this.setWorldTransform(this.viewState.orientation, x, y, z);
        // The mode stays on the shared appearance for any later draw that does not set its own.
        SceneRenderer.appearance.setCompositingMode(SceneRenderer.particleMode);
        SceneRenderer.graphics3D.render(SceneRenderer.quadBuffer, SceneRenderer.quadStrip, SceneRenderer.appearance, SceneRenderer.worldTransform);
    }

    /**
     * Draws the type-4 mesh of table 320 col 2 (the shadows, rows 20 and 26): 3 ints per vertex,
     * at most 96 vertices, as shadowStrip's separate triangles, placed by m and pos like
     * Collider.renderSprite, with the MODULATE mode that skips the depth test (shadowMode).
     */
    public final void renderModel(final int modelId, final Matrix m, final Vec3 pos) {
        final int meshRef = GameData.getPixel(320, modelId, 2);
        final int[] vertices = GameData.getInts(meshRef);
        // count is three ints per row of the resource; only the first 288 are used, which is 96
        // vertices or 32 triangles.
        final int count = 3 * GameData.getHeight(meshRef);
        // Unused slots are zeroed so the rest of the 32 triangles collapse to a point.
        for (int i = 0; i < 288; i++) {
            SceneRenderer.shadowPositions[i] = (short)(i < count ? vertices[i] : 0);
        }
        // Each triangle's corners take texcoords (0,0), (127,0) and (64,127), which fits the
        // shipped shadow triangle (right back, left back, front middle).
        for (int i = 0; i < 96; i++) {
            final int corner = i % 3;
            SceneRenderer.shadowTexCoords[i * 2] = (byte)(corner == 0 ? 0 : (corner == 1 ? 127 : 64));
            SceneRenderer.shadowTexCoords[i * 2 + 1] = (byte)(corner == 2 ? 127 : 0);
        }
        SceneRenderer.shadowPositionArray.set(0, 96, SceneRenderer.shadowPositions);
        SceneRenderer.shadowTexCoordArray.set(0, 96, SceneRenderer.shadowTexCoords);
        // Uses the same worldMatrix buffer and worldTransform as renderQuad, so each call replaces
        // the previous placement.
        this.setWorldTransform(m, pos.x, pos.y, pos.z);
        SceneRenderer.appearance.setCompositingMode(SceneRenderer.shadowMode);
        SceneRenderer.graphics3D.render(SceneRenderer.shadowBuffer, SceneRenderer.shadowStrip, SceneRenderer.appearance, SceneRenderer.worldTransform);
    }

    /**
     * Fills worldTransform as Collider.renderSprite does: the axes of m are the columns, in
     * 1/1024 units, and (x, y, z) is the translation.
     */
    private void setWorldTransform(final Matrix m, final int x, final int y, final int z) {
        // With m at identity (axes of 1024) the diagonal becomes 1.0, and (x, y, z) fills the
        // fourth column.
        SceneRenderer.worldMatrix[0] = 0.0009765625f * m.xAxis.x;
        SceneRenderer.worldMatrix[1] = 0.0009765625f * m.yAxis.x;
        SceneRenderer.worldMatrix[2] = 0.0009765625f * m.zAxis.x;
        SceneRenderer.worldMatrix[3] = x;
        SceneRenderer.worldMatrix[4] = 0.0009765625f * m.xAxis.y;
        SceneRenderer.worldMatrix[5] = 0.0009765625f * m.yAxis.y;
        SceneRenderer.worldMatrix[6] = 0.0009765625f * m.zAxis.y;
        SceneRenderer.worldMatrix[7] = y;
        SceneRenderer.worldMatrix[8] = 0.0009765625f * m.xAxis.z;
        SceneRenderer.worldMatrix[9] = 0.0009765625f * m.yAxis.z;
        SceneRenderer.worldMatrix[10] = 0.0009765625f * m.zAxis.z;
        SceneRenderer.worldMatrix[11] = z;
        SceneRenderer.worldTransform.setIdentity();
        SceneRenderer.worldTransform.set(SceneRenderer.worldMatrix);
    }

    public final void endFrame(final Graphics graphics) {
        // releaseTarget ends the binding made in beginFrame and completes the 3D rendering. Only
        // after that is backImage drawn, rotated to the screen rotation.
        SceneRenderer.graphics3D.releaseTarget();
        if (this.backImage != null && SceneRenderer.background.isColorClearEnabled()) {
            SpriteUtil.drawFrame(graphics, this.backImage, GameScreen.rotation);
        }
    }
}
