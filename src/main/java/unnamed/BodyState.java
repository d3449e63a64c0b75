package unnamed;

/**
 * Per-body physics state in 1024 fixed point; scale and mass default to 1.0.
 */
public final class BodyState
{        
    // Physical Models data
    public Vec3         position;
    public Matrix       orientation;

    public int          index;
    public int          speed;
    public int          scale       = 1024;
    public int          state;
    public int          stateTime;
    
    // maximum valid delta time
    public static int  maxStep   = 32768;
    
    public int          mass        = 1024;
    
    public Vec3         m_oVelocity;
    public Vec3        force;
    public int          timer;

    public Vec3[]       vertices;
    public Vec3[]       prevVertices;
    private Vec3[]       tmpVertices;
    
    public int[]    edgeIndices;
    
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
        
        // These objects are built and then dropped; nothing keeps them.
        new Vec3();
        new Matrix();
        new Vec3();
        new Vec3();
        new Vec3();
        
        // Six vertices per body. vertices, prevVertices, tmpVertices and edgeIndices all share
        // this length.
        final int BBOX_VERTICES = 6;
        vertices = new Vec3[ BBOX_VERTICES ];
        prevVertices = new Vec3[ BBOX_VERTICES ];
        tmpVertices = new Vec3[ BBOX_VERTICES ];
        
        for( int i = 0 ; i < BBOX_VERTICES ; i++ )
        {
            vertices[i] = new Vec3();
            prevVertices[i] = new Vec3();
            tmpVertices[i]  = new Vec3();
        }
        
        edgeIndices = new int[ BBOX_VERTICES ];
        
        force = new Vec3();
        m_oVelocity = new Vec3();
    }
    
    //-------------------------------
    // view state for a camera at eye looking at target (render units)
    //-------------------------------
    public void update( final Vec3 eye, final Vec3 target )
    {
        position.copy( eye );
        force.copy( eye );
        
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
            prevVertices[i].copy( vertices[i] );
            m.rotateVector( prevVertices[i] );
            edgeIndices[i] = prevVertices[i].dot( eye );
        }
        edgeIndices[4] += 64;
        edgeIndices[5] -= 32767;
        
        // squared far distance >> 10, the limit of renderSprite's distance cull
        index = 32767 * 32767 >> 10;
    }

}
