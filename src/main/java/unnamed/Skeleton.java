package unnamed;

/**
 * Verlet-style skeleton of 13 joints, kept in shape by 14 distance constraints; prevJoints holds
 * the previous positions that are passed to collision.
 */
public final class Skeleton
{
    /**
     * Triples of (joint a, joint b, squared rest length).
     */
    private int        pairs[]; 

    
    
    static private final Vec3 surfaceDir = new Vec3();
    
    /**
     * Two triples (p, a, b): p is set to the midpoint of a and b.
     */
    static private final int[] pairOrder = new int[] 
    {
        0           ,1          ,2
        ,3          ,5          ,6
    };
    
    Vec3                head, tail;
    
    public Vec3[]         prevJoints;
    
    public Vec3[]         joints;
    
    Vec3[]                boneStarts;
    public byte[]         flags;
    
    int                   scale;

    Kart owner;
    
    Matrix[]            boneFrames;
    
    /**
     * X limits of the joints, set for each level; unbounded until the first one.
     */
    public static int maxX = Integer.MAX_VALUE;
    public static int minX = Integer.MIN_VALUE;
    
    //-------------------------------
    // constructor
    //-------------------------------
    public Skeleton()
    {
        scale = 256;
        
        head = new Vec3();
        tail = new Vec3();
        
        boneStarts = new Vec3[8];
        boneFrames = new Matrix[8];
        int i;
        for( i = 0 ; i < 8 ; i++ )
        {
            boneStarts[i]=new Vec3();
            boneFrames[i]= new Matrix();
        }
        
        joints = new Vec3[13];
        prevJoints    = new Vec3[13];
        
        for( i = 0 ; i < 13 ; i++ )
        {
            joints[i] = new Vec3();
            prevJoints[i] = new Vec3();
        }
        
        flags = new byte[13];
    
        // initial joint positions
        for( i = 0 ; i < 13; i++ )
        {
            int lup0 = GameData.getPixel(577, i, 0);
            // Values are scaled by << 10 into the same fixed-point space as Vec3, where 1024 =
            // 1.0.
            int lup1 = GameData.getPixel(577, i, 1) << 10;
            
            int z = GameData.getPixel(560, lup0, 0) << 10;
            int x = GameData.getPixel(560, lup0, 1) << 10;
            
            Vec3 tV = prevJoints[i];
            Vec3 jO = joints[i];
            jO.set( z, x, lup1 );
            tV.set( z, x, lup1 );
        }
                
        Vec3 jA;
        Vec3 tA;
        int     e1, e2;
        
        // The shared temporary Vec3.tmp1 is used here, so it must not hold anything that is still
        // needed.
        tA = Vec3.tmp1;
                
        pairs = new int[14*3];
        
        int r;
        for( i = 0 ; i < 14 ; i++ )
        {
            r = i*3;

            e1 = GameData.getPixel(579, i, 0);
            e2 = GameData.getPixel(579, i, 1);
            jA =  joints[e1];
            tA.sub(  jA , joints[e2] );
            
            pairs[r]=e1;
            pairs[r+1]=e2;
            pairs[r+2]=tA.lengthSquared();

            
        }

    }
    
    //-------------------------------
    // Relaxes joint distances and resolves ground contacts
    //-------------------------------
    void solveJoints(  )
    {
        final Vec3 disp       = Vec3.tmp1;
        final Vec3 contact    = Vec3.tmp2;

        Vec3 p1, tmpj;

        // adjust distances between joints
        int ns;

        int r=0;
        for( ns=0; ns < 14 ; ns++ )
        {
            p1 = joints[pairs[r++]];
            tmpj = joints[pairs[r++]];
            
            disp.sub( tmpj, p1 );
            // Uses long because rest << 10 can overflow an int.
            long lastDist = pairs[r++];
            final int dp = disp.lengthSquared();
            // Factor = rest/(current+rest) in 1024 units, minus 0.5. At rest length it is 0; when
            // stretched it is negative and pulls the joints together. Each joint moves by half the
            // correction.
            disp.scaleBy( ( int ) ( ( lastDist << 10 ) / (dp + lastDist) ) - 512 );

            p1.subtract( disp );
            tmpj.add( disp );
        }
        

        int nj;
        // adjust ground collisions

        Skeleton ply = this;

        Collider col = Race.scene;

        for( nj = 0 ; nj < 13; nj++ )
        {
            // joint 3 is not tested against the ground
            if( nj == 3 ) continue;
            
            int dist = col.resolveCollision( ply.joints[nj], ply.prevJoints[nj] , surfaceDir, 48, 512 );
            
            if( dist < 0 )
            {
                final Kart act = ply.owner;
                // Touching the ground while in state 12 moves the owner to state 9 with a
                // countdown of 75.
                if ( act != null && act.state == 12 )
                {
                    act.countdown = 75;
                    act.state = 9;
                }
                
                if( dist < -64 )
                {
                    // Deep penetration marks the joint as flipped, but only on even frames.
                    if( (Race.frameCounter & 1) == 0 )
                        ply.flags[nj] = 1;
                }
            }
        }

        nj = 0;
        // reinforce "arches"
        for( ns = 0; ns < 2; ns++ )
        {
            p1 = joints[pairOrder[nj++]];
            tmpj = joints[pairOrder[nj++]];
            final Vec3 t = joints[pairOrder[nj++]];
            
            // Done after the distance pass, so the midpoints override the constraint result for p.
            p1.copy( tmpj );
            p1.add( t );
            p1.shiftDown(1);
        }

        // The joint matrices have to be rebuilt before the contact shapes below transform through
        // them.
        applyLimits(  );

        
        // push joints out of the matrix-space contact shapes
        
        ply = this;
        final Vec3 tmAxis = Vec3.tmp1;
        
        Vec3 j1;
        int des, ts;
        int i = 0;
        final Matrix[] j = ply.boneFrames;
        final int[] t = GameData.getInts( 581);
        final byte[] t2 = GameData.getBytes( 578  );

        nj = 0;
        for( ; i < 7 ; i++ )
        {
            // Table 581 holds triples (matrix index, pair row, shape array id); the pair row
            // selects the joint indices in table 578.
            des = t2[ 3*t[nj+1] ];
            ts = t2[ 3*t[nj+1]+1 ];
            
            j1 = ply.joints[des];
            tmpj = ply.joints[ts];
            
            tmAxis.sub( tmpj, j1 );
            tmAxis.normalize();
                        
            Matrix jo = j[ t[ nj ] ];
            
            final int bb = t[nj+2];
            final int[] jv = GameData.getInts( bb );
            
            final int cnt = GameData.getHeight( bb );
            
            for( int k = 0 ; k < cnt ; k++ )
            {
                contact.setFromArray( jv, k*3 );
                jo.rotateVector(contact  );
                
                final int dot = ( contact.dot( tmAxis ) ) >> 1;
                // Only contacts that point against the axis push the two joints apart, in opposite
                // directions.
                if( dot < 0 ) 
                {
                    contact.scaleBy( dot );
                    tmpj.subtract( contact );
                    j1.add( contact );
                }
            }
            
            nj+= 3;
        }
    }
    
    //-------------------------------
    // Rebuilds the joint matrices from the joint lookup
    //-------------------------------
    void applyLimits(  )
    {
        final Vec3 v0 = Vec3.tmp1;
        final Vec3 v1 = Vec3.tmp2;
        final Vec3 v2 = Vec3.tmp3;

        v0.copy( joints[1] );
        v0.subtract( joints[0] );
        
        
        v1.copy(  joints[3] );
        v1.subtract( joints[0] );
        
        // v2, normal to v0 and v1, is the fallback z axis.
        v2.cross(v0,v1);
        
        final int[] t = GameData.getInts( 580);
        int jnt_lup = 0;
        int j;
        int k;
        for( k = 0; k < 8; k++ )
        {
            // Table 580 holds 7 ints per matrix. A negative start index falls back to v0, v1 or v2
            // as the axis.
            final int aa = t[jnt_lup++];
            final int b = t[jnt_lup++];
            final int c = t[jnt_lup++];
            final int d = t[jnt_lup++];
            final int e = t[jnt_lup++];
            final int f = t[jnt_lup++];
            final int g = t[jnt_lup++];
            
            j = aa;

           
            final Matrix bb = boneFrames[j];

            if( b >= 0 ) bb.xAxis.sub(  joints[c], joints[b] );
            else         bb.xAxis.copy( v0 );
 
            
            
            
            if( d >= 0 ) bb.yAxis.sub(  joints[e], joints[d] );
            else         bb.yAxis.copy( v1 );

            
            
            
            if( f >= 0 ) bb.zAxis.sub(  joints[g], joints[f] );
            else         bb.zAxis.copy( v2 );

            // Degenerate axes may throw; the matrix is then left as it is.
            try { bb.orthonormalize(); } catch( Exception ex ) { }
        }

    
        

    }


    
    //-------------------------------
}
