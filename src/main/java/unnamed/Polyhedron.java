package unnamed;

/**
 * Eight-corner box handled with Verlet constraints: hull is the current corners, bounding the
 * second set passed to collision.
 */
public final class Polyhedron
{
    public Vec3[]        bounding;
    public Vec3[]        hull;
    /**
     * Array id of the local box corners in the data tables.
     */
    private int          seed = 191;
    
    private int[]        restLengths;
    
    
// -------------------------    
// Temporary Variables
// -------------------------
    private static final Vec3   s7 = new Vec3();
    
// -------------------------    
// Object Owned Variables
// -------------------------        
    Vec3        s1;
    Matrix      frame;
    Vec3        s2;
    Vec3        s3;
    private Vec3        pivot;
    public static int  minX;
    
    public byte[]       flipped;
    
    public static int   maxX;
    

    //-------------------------------
    // Constructor
    //-------------------------------
    public Polyhedron( final int ix )
    {
        

        s1      = new Vec3();
        
        pivot   = new Vec3();
        frame     = new Matrix();
        
        s2      = new Vec3();
        s3      = new Vec3();
        
        flipped = new byte[8];
        
        // Starts at identity so that computeEdges measures the untransformed box.
        transform( Vec3.ZERO , Matrix.identity, Vec3.ZERO, Matrix.identity );
        
    
        // calculates rest lengths between corners
        computeEdges( ); 
        
    }

    public final void transform( final Vec3 pos,  final Matrix mtx, final Vec3 mtx2Pos, final Matrix mtx2 )
    {
        final Vec3 v0 = Vec3.tmp1;
        
        if( hull == null )
        {
            hull = new Vec3[8];
            
            bounding = new Vec3[8];
            int i;
            for( i = 0 ; i < 8 ; i++ )
            {
                hull[i] = new Vec3();
                bounding[i] = new Vec3();
            }
        }
        
        
        // 8 corners × 3 ints, read as one continuous array.
        final int[] boxData = GameData.getInts( seed );
        
        int i;
        

        int ti = 0;
        for( i = 0 ; i < 8  ; i++ )
        {
            v0.setFromArray( boxData, ti );
            ti+=3;
            
            // transform our local box by a matrix
            mtx2.rotateVector( v0  );
            
            // translate by this mat's position into world space
            v0.add( mtx2Pos );
            
            // update our bounds list
            bounding[i].copy( v0 );
        }
        
        ti=0;
        for( i = 0 ; i < 8  ; i++ )
        {
            v0.setFromArray( boxData, ti );
            ti+=3;
            
            // transform our local box by a matrix
            mtx.rotateVector(v0);

            v0.add( pos );
          
            hull[i].copy( v0 );
        }

        updateFrame();
        
    }
    
    void updateFrame()
    {        
        final Matrix outMat = frame;
        // calculate physical model zone

        final Vec3 mdlB = hull[6];
        final Vec3 mdlC = hull[7];
        final Vec3 mdlD = hull[4];
        final Vec3 mdlE = hull[0];
        
        
        
        // Axes from corner 6 to corners 7, 4 and 0. Each is shifted down by 2 before
        // orthonormalizing, likely to limit the size of intermediate values.
        outMat.xAxis.sub( mdlC, mdlB );
        outMat.yAxis.sub( mdlD, mdlB );
        outMat.zAxis.sub( mdlE, mdlB );
        
        outMat.xAxis.shiftDown( 2 );
        outMat.yAxis.shiftDown( 2 );
        outMat.zAxis.shiftDown( 2 );
        
        
        
        outMat.orthonormalize();

        
        pivot.copy(bounding[4]);
        pivot.add( bounding[2] );
        pivot.add( bounding[5] );
        pivot.add( bounding[3] );
        // Average of four corners: the sum is shifted down by 2, which divides by 4.
        pivot.shiftDown( 2 );

        s1.copy( hull[4]);
        s1.add( hull[2] );
        s1.add( hull[5] );
        s1.add( hull[3] );
        s1.shiftDown( 2 );
        
        s2.copy( hull[6]);
        s2.add( hull[0] );
        s2.shiftDown( 1 );
        
        s3.copy( hull[7]);
        s3.add( hull[1] );
        s3.shiftDown( 1 );   
    }
     
    //-------------------------------
    // calculate rest lengths
    //-------------------------------
    private void computeEdges(  )
    {
        
        final Vec3 tmp1 = Vec3.tmp1;
        
        final Vec3 stmp1 = tmp1;

        if( restLengths == null )
        {
            // One entry per corner pair: 8·7/2 = 28.
            restLengths = new int[28];
        }

        int i,i2;
        int ee=0;
        for( i = 0; i < 7 ; i++ )
        {
            for( i2 = i+1; i2 < 8; i2++)
            {

                stmp1.sub( hull[i]  , hull[i2]  );
                int bb =stmp1.lengthSquared();
                
                restLengths[ee++] = bb;
            } 
        }

    }
    
    
    //-------------------------------
    // Apply physics
    //-------------------------------
    void relax()
    {
        
        final Vec3 vkc = s7;

        int dist;
        // adjust ground collisions
        Collider col = Race.scene;
        
        
        for( int i = 0 ; i < 8; i++ )
        {
            // Corner collision with a radius-like argument of 256 (the skeleton passes 48).
            if(  ( dist = col.resolveCollision( hull[i] , bounding[i] , vkc, 256, 512 ) ) < 0 )
            {
                if( dist < -64 )
                {
                    if( (Race.frameCounter & 1) == 0 )
                        flipped[i] = 1;
                }
            }
        }
        
        
        // adjust distances between corners
        long laster;
        long dp;
        int ts;
        
        Vec3 p1, jA;
        final Vec3 disp = Vec3.tmp1;
        
        int ee = 0;  
        int i;
        int i2;
        for( i = 0; i < 7 ; i++ )
        {
            for( i2 = i+1; i2 < 8; i2++)
            {
                // The pair order must match computeEdges exactly: i < i2, row-major.
                ts = restLengths[ee++];//gets dist
                p1 = hull[i];
                jA = hull[i2];
                
                disp.sub( jA, p1 );
                
                laster = ts;
                dp = disp.lengthSquared();
                // Same relaxation as in Skeleton: 0 at rest length, each corner moves half of the
                // correction.
                ts = (int) ( ( laster << 10 ) / (dp + laster) );
                disp.scaleBy( (int) ( ts - 512 ) );
                
                // move corners by displacement
                p1.subtract(  disp );
                jA.add(  disp );
            }
        }
    }        

}
