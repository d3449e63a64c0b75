package unnamed;

/**
 * Per-body state in 1024 fixed point; scale and mass default to 1.0. SceneRenderer keeps the
 * camera's view in one: position, orientation, viewport and frustum planes.
 */
public final class BodyState
{        
    // Physical Models data
    public Vec3         position;
    public Matrix       orientation;

    public int          maxDistanceSq;
    public int          viewportWidth;
    public int          scale       = 1024;
    public int          halfWidth;
    public int          halfHeight;
    
    // maximum valid delta time
    public static int  maxStep   = 32768;
    
    public int          mass        = 1024;
    
    public Vec3         velocity;
    public Vec3        eye;
    public int          viewportHeight;

    public Vec3[]       planes;
    public Vec3[]       worldPlanes;
    private Vec3[]       tmpVertices;
    
    public int[]    planeOffsets;
    
    // Twice the frustum half-width at unit depth, in fixed point: SceneRenderer.setScreenSize
    // uses projectionSize >> 1 = 602 (tan 30.45 deg) for the side planes. The camera's 60.833 deg
    // vertical field gives tan 30.42 deg = 601.1 / 1024, so culling errs towards drawing.
    public int          projectionSize = 1204;
    
    //-------------------------------
    // constructor
    //-------------------------------
    public BodyState()
    {                
        position = new Vec3();
        orientation = new Matrix();
        orientation.xAxis.copy( Vec3.UNIT_X );
        orientation.yAxis.copy( Vec3.UNIT_Y );
        orientation.zAxis.copy( Vec3.UNIT_Z );
        
        // Six frustum planes. planes, worldPlanes, tmpVertices and planeOffsets all share this
        // length.
        final int PLANE_COUNT = 6;
        planes = new Vec3[ PLANE_COUNT ];
        worldPlanes = new Vec3[ PLANE_COUNT ];
        tmpVertices = new Vec3[ PLANE_COUNT ];
        
        for( int i = 0 ; i < PLANE_COUNT ; i++ )
        {
            planes[i] = new Vec3();
            worldPlanes[i] = new Vec3();
            tmpVertices[i]  = new Vec3();
        }
        
        planeOffsets = new int[ PLANE_COUNT ];
        
        eye = new Vec3();
        velocity = new Vec3();
    }
    
    //-------------------------------
    // view state for a camera at eye looking at target (render units)
    //-------------------------------
    public void update( final Vec3 eye, final Vec3 target )
    {
        position.copy( eye );
        this.eye.copy( eye );
        
        // zAxis is forward, xAxis the screen right (forward x up) and yAxis the screen up
        // (right x forward), the same axes beginFrame builds. Vec3.normalize rounds the length
        // to a multiple of 32, so each axis is normalised again scaled up by 256.
        final Matrix m = orientation;
        m.zAxis.sub( target, eye );
        m.zAxis.normalize();
        m.zAxis.shiftUp( 8 );
        m.zAxis.normalize();
        m.xAxis.cross( m.zAxis, Vec3.UNIT_Y );
        m.xAxis.shiftUp( 8 );
        m.xAxis.normalize();
        m.yAxis.cross( m.xAxis, m.zAxis );
        
        // View space here has +X right, +Y up and +Z forward, and the plane normals from
        // setScreenSize point into the frustum. Rotated into world space, a point p is inside a
        // plane when n.p - d >= 0 with d = n.eye, plus the near distance for the near plane (+Z)
        // and minus the far distance for the far plane (-Z, where n.(p - eye) >= -far).
        for( int i = 0 ; i < 6 ; i++ )
        {
            worldPlanes[i].copy( planes[i] );
            m.rotateVector( worldPlanes[i] );
            planeOffsets[i] = worldPlanes[i].dot( eye );
        }
        planeOffsets[4] += 64;
        planeOffsets[5] -= 32767;
        
        // squared far distance >> 10, the limit of renderSprite's distance cull
        maxDistanceSq = 32767 * 32767 >> 10;
    }

}
