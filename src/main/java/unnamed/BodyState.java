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

}
