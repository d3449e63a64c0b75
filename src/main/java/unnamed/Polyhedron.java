/*
 * Simulates a box as eight free corners held together by distance constraints. transform places
 * the corners of a local box from resource 191 at a current pose and at a previous pose.
 * updateFrame then derives an orientation frame, a centre, a pivot and two wheel points from those
 * corners. relax pushes each corner out of the scene's collision surface and then pulls all 28
 * corner pairs back toward the squared lengths that computeEdges recorded from the untransformed
 * box.
 */
package unnamed;

/**
 * Eight-corner box handled with Verlet constraints: corners holds the current corners and
 * prevCorners the previous ones, which are passed to collision too.
 */
public final class Polyhedron
{
    public Vec3[]        prevCorners;
    public Vec3[]        corners;
    private int          boxResource = 191;
    
    private int[]        restLengths;
    
    
// -------------------------    
// Temporary Variables
// -------------------------
    private static final Vec3   surfaceDir = new Vec3();
    
// -------------------------    
// Object Owned Variables
// -------------------------        
    Vec3        center;
    Matrix      frame;
    Vec3        rearWheel;
    Vec3        frontWheel;
    private Vec3        pivot;
    public static int  minX;
    
    public byte[]       flags;
    
    public static int   maxX;
    

    //-------------------------------
    // Constructor
    //-------------------------------
    public Polyhedron( final int resource )
    {
        

        center  = new Vec3();
        
        pivot   = new Vec3();
        frame     = new Matrix();
        
        rearWheel  = new Vec3();
        frontWheel = new Vec3();
        
        flags = new byte[8];
        
        // With the identity pose, corners equal the raw box data, so computeEdges below records
        // the rest lengths of the unrotated box.
        transform( Vec3.ZERO , Matrix.identity, Vec3.ZERO, Matrix.identity );
        
    
        // calculates rest lengths between corners
        computeEdges( ); 
        
    }

    public final void transform( final Vec3 position,  final Matrix rotation, final Vec3 prevPosition, final Matrix prevRotation )
    {
        final Vec3 v0 = Vec3.tmp1;
        
        // The corner arrays are allocated on the first call, which comes from the constructor, and
        // are reused afterwards.
        if( corners == null )
        {
            corners = new Vec3[8];
            
            prevCorners = new Vec3[8];
            int i;
            for( i = 0 ; i < 8 ; i++ )
            {
                corners[i] = new Vec3();
                prevCorners[i] = new Vec3();
            }
        }
        
        
        // There are eight corners of three ints each, so the resource needs 24 values.
        final int[] boxData = GameData.getInts( boxResource );
        
        int i;
        

        int offset = 0;
        for( i = 0 ; i < 8  ; i++ )
        {
            v0.setFromArray( boxData, offset );
            offset+=3;
            
            // transform our local box by a matrix
            prevRotation.rotateVector( v0  );
            
            // translate by this mat's position into world space
            v0.add( prevPosition );
            
            // The previous corners use the previous pose, so the two sets differ by the motion
            // between the poses.
            prevCorners[i].copy( v0 );
        }
        
        offset=0;
        for( i = 0 ; i < 8  ; i++ )
        {
            v0.setFromArray( boxData, offset );
            offset+=3;
            
            // transform our local box by a matrix
            rotation.rotateVector(v0);

            v0.add( position );
          
            corners[i].copy( v0 );
        }

        // The frame and the derived points depend on the new corners, so this step must come last.
        updateFrame();
        
    }
    
    void updateFrame()
    {        
        // calculate physical model zone

        final Vec3 origin = corners[6];
        // Corner 6 is the common origin, and its edges to corners 7, 4 and 0 give the x, y and z
        // axes.
        final Vec3 xEnd = corners[7];
        final Vec3 yEnd = corners[4];
        final Vec3 zEnd = corners[0];
        
        
        
        frame.xAxis.sub( xEnd, origin );
        frame.yAxis.sub( yEnd, origin );
        frame.zAxis.sub( zEnd, origin );
        
        // Each axis is quartered before orthonormalize.
        frame.xAxis.shiftDown( 2 );
        frame.yAxis.shiftDown( 2 );
        frame.zAxis.shiftDown( 2 );
        
        
        
        frame.orthonormalize();

        
        // pivot is the mean of corners 4, 2, 5 and 3 at the previous pose, and center is the same
        // mean at the current pose. shiftDown(2) divides each sum by 4, rounding down.
        pivot.copy(prevCorners[4]);
        pivot.add( prevCorners[2] );
        pivot.add( prevCorners[5] );
        pivot.add( prevCorners[3] );
        pivot.shiftDown( 2 );

        center.copy( corners[4]);
        center.add( corners[2] );
        center.add( corners[5] );
        center.add( corners[3] );
        center.shiftDown( 2 );
        
        rearWheel.copy( corners[6]);
        rearWheel.add( corners[0] );
        // The wheel points are edge midpoints: rear between corners 6 and 0, and front between
        // corners 7 and 1.
        rearWheel.shiftDown( 1 );
        
        frontWheel.copy( corners[7]);
        frontWheel.add( corners[1] );
        frontWheel.shiftDown( 1 );   
    }
     
    //-------------------------------
    // calculate rest lengths
    //-------------------------------
    private void computeEdges(  )
    {
        
        final Vec3 tmp1 = Vec3.tmp1;

        if( restLengths == null )
        {
            // Eight corners give 8 * 7 / 2 = 28 pairs.
            restLengths = new int[28];
        }

        int i,i2;
        int edge=0;
        for( i = 0; i < 7 ; i++ )
        {
            for( i2 = i+1; i2 < 8; i2++)
            {

                tmp1.sub( corners[i]  , corners[i2]  );
                // Lengths are stored squared, in the >> 10 scale of lengthSquared, so relax can
                // compare them without square roots; an edge of 2048 stores 4096.
                int restLength =tmp1.lengthSquared();
                
                restLengths[edge++] = restLength;
            } 
        }

    }
    
    
    //-------------------------------
    // Apply physics
    //-------------------------------
    void relax()
    {
        
        int dist;
        // adjust ground collisions
        Collider collider = Race.scene;
        
        
        for( int i = 0 ; i < 8; i++ )
        {
            // Corner collision with a friction of 256 (the skeleton passes 48).
            if(  ( dist = collider.resolveCollision( corners[i] , prevCorners[i] , surfaceDir, 256, 512 ) ) < 0 )
            {
                // Only contacts deeper than 64 set the corner's flag, and only on even frames.
                // Nothing here clears the flag.
                if( dist < -64 )
                {
                    if( (Race.frameCounter & 1) == 0 )
                        flags[i] = 1;
                }
            }
        }
        
        
        // adjust distances between corners
        long rest;
        long current;
        int factor;
        
        Vec3 p1, p2;
        final Vec3 disp = Vec3.tmp1;
        
        int edge = 0;  
        int i;
        int i2;
        for( i = 0; i < 7 ; i++ )
        {
            for( i2 = i+1; i2 < 8; i2++)
            {
                // The pair loop runs in the same order as computeEdges, so edge indexes the
                // matching rest length.
                rest = restLengths[edge++];//gets dist
                p1 = corners[i];
                p2 = corners[i2];
                
                disp.sub( p2, p1 );
                
                current = disp.lengthSquared();
                // factor is 1024 * rest / (current + rest). At the rest length it is 512, so the
                // scale below becomes zero and nothing moves.
                factor = (int) ( ( rest << 10 ) / (current + rest) );
                // For a pair stretched to twice its rest length, current is 4 * rest, factor is
                // 204 and the scale is -308. Each end then moves about 0.3 of the gap toward the
                // other, leaving about 0.8 of the rest length. A compressed pair gets a positive
                // scale and is pushed apart.
                disp.scaleBy( factor - 512 );
                
                // move corners by displacement
                p1.subtract(  disp );
                // Both ends move by the same amount in opposite directions, so the pair's midpoint
                // stays put.
                p2.add(  disp );
            }
        }
    }        

}
