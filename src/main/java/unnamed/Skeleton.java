/*
 * Builds a jointed body from GameData tables and keeps it in shape each step. The constructor
 * reads the joint start positions and the 14 joint pairs with their squared rest lengths.
 * solveJoints then relaxes those pairs and resolves ground contact for every joint but joint 3. It
 * next sets two joints to midpoints, refreshes the eight bone frames through updateBoneFrames, and
 * finally pushes joint pairs apart along contact shapes given in those frames. A ground contact
 * can also change the owning kart's state.
 */
package unnamed;

/**
 * Verlet-style skeleton of 13 joints, kept in shape by 14 distance constraints; prevJoints holds
 * the previous positions that are passed to collision.
 */
public final class Skeleton
{
    /**
     * Flat triples of joint a, joint b and squared rest length >> 10, one per constraint.
     */
    private int        pairs[]; 

    
    
    static private final Vec3 surfaceDir = new Vec3();
    
    /**
     * These are two triples of (target, source, source): joint 0 becomes the midpoint of joints 1
     * and 2, and joint 3 the midpoint of joints 5 and 6.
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
    
    int                   gravity;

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
        gravity = 256;
        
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
            int point = GameData.getPixel(577, i, 0);
            // Column 0 of table 577 picks a point in table 560 that supplies x and y, and column 1
            // gives z; all three are shifted into 1024 fixed point.
            int z = GameData.getPixel(577, i, 1) << 10;
            
            int x = GameData.getPixel(560, point, 0) << 10;
            int y = GameData.getPixel(560, point, 1) << 10;
            
            Vec3 prevJoint = prevJoints[i];
            Vec3 joint = joints[i];
            joint.set( x, y, z );
            // prevJoints starts equal to joints.
            prevJoint.set( x, y, z );
        }
                
        Vec3 jointA;
        Vec3 delta;
        int     a, b;
        
        delta = Vec3.tmp1;
                
        pairs = new int[14*3];
        
        int offset;
        for( i = 0 ; i < 14 ; i++ )
        {
            offset = i*3;

            a = GameData.getPixel(579, i, 0);
            b = GameData.getPixel(579, i, 1);
            jointA =  joints[a];
            delta.sub(  jointA , joints[b] );
            
            pairs[offset]=a;
            pairs[offset+1]=b;
            // Rest lengths are squared, in the lengthSquared scale, and measured from the starting
            // pose.
            pairs[offset+2]=delta.lengthSquared();

            
        }

    }
    
    //-------------------------------
    // Relaxes joint distances and resolves ground contacts
    //-------------------------------
    void solveJoints(  )
    {
        final Vec3 disp       = Vec3.tmp1;
        final Vec3 contact    = Vec3.tmp2;

        Vec3 p1, p2;

        // adjust distances between joints
        int pair;

        int offset=0;
        for( pair=0; pair < 14 ; pair++ )
        {
            p1 = joints[pairs[offset++]];
            p2 = joints[pairs[offset++]];
            
            disp.sub( p2, p1 );
            long rest = pairs[offset++];
            final int current = disp.lengthSquared();
            // This uses the same square-root-free rule as Polyhedron.relax. A pair compressed to
            // half its rest length has current = rest / 4, factor 819 and scale 307. Each end then
            // moves out by 0.3 of the gap, and the gap grows to 0.8 of the rest length.
            disp.scaleBy( ( int ) ( ( rest << 10 ) / (current + rest) ) - 512 );

            p1.subtract( disp );
            p2.add( disp );
        }
        

        int index;
        // adjust ground collisions

        Collider collider = Race.scene;

        for( index = 0 ; index < 13; index++ )
        {
            // joint 3 is not tested against the ground
            if( index == 3 ) continue;
            
            int dist = collider.resolveCollision( joints[index], prevJoints[index] , surfaceDir, 48, 512 );
            
            if( dist < 0 )
            {
                final Kart kart = owner;
                // A contact while the owner is in state 12 moves it to state 9 with a countdown of
                // 75; a null owner is skipped.
                if ( kart != null && kart.state == 12 )
                {
                    kart.countdown = 75;
                    kart.state = 9;
                }
                
                if( dist < -64 )
                {
                    // Deep penetration sets the joint's effect flag, but only on even frames.
                    if( (Race.frameCounter & 1) == 0 )
                        flags[index] = 1;
                }
            }
        }

        // This runs after the collisions, so joints 0 and 3 end up at the midpoints whatever the
        // contact step did to them.
        index = 0;
        // reinforce "arches"
        for( pair = 0; pair < 2; pair++ )
        {
            p1 = joints[pairOrder[index++]];
            p2 = joints[pairOrder[index++]];
            final Vec3 p3 = joints[pairOrder[index++]];
            
            p1.copy( p2 );
            p1.add( p3 );
            p1.shiftDown(1);
        }

        // The bone frames need the relaxed and collided joints. updateBoneFrames also overwrites
        // Vec3.tmp1 to tmp3, so axis and contact are filled only after it returns.
        updateBoneFrames(  );

        
        // push joints out of the matrix-space contact shapes
        
        final Vec3 axis = Vec3.tmp1;
        
        Vec3 j1;
        int a, b;
        int i = 0;
        final int[] shapes = GameData.getInts( 581);
        final byte[] bones = GameData.getBytes( 578  );

        index = 0;
        for( ; i < 7 ; i++ )
        {
            // Table 581 holds triples (matrix index, bone row, shape array id); the bone row
            // selects the joint indices in table 578.
            a = bones[ 3*shapes[index+1] ];
            // Each bone row in table 578 is 3 bytes wide, and its first two bytes give the joint
            // pair.
            b = bones[ 3*shapes[index+1]+1 ];
            
            j1 = joints[a];
            p2 = joints[b];
            
            axis.sub( p2, j1 );
            axis.normalize();
                        
            Matrix frame = boneFrames[ shapes[ index ] ];
            
            final int contactTable = shapes[index+2];
            final int[] contacts = GameData.getInts( contactTable );
            
            final int cnt = GameData.getHeight( contactTable );
            
            for( int k = 0 ; k < cnt ; k++ )
            {
                contact.setFromArray( contacts, k*3 );
                frame.rotateVector(contact  );
                
                // dot is half the fixed-point projection of the rotated contact onto the unit axis
                // from j1 to p2.
                final int dot = ( contact.dot( axis ) ) >> 1;
                if( dot < 0 ) 
                {
                    // Only contacts that point against the axis act. Scaling by the negative dot
                    // flips and shortens the vector, and the two joints then move by it in
                    // opposite directions.
                    contact.scaleBy( dot );
                    p2.subtract( contact );
                    j1.add( contact );
                }
            }
            
            index+= 3;
        }
    }
    
    //-------------------------------
    // Rebuilds the joint matrices from the joint lookup
    //-------------------------------
    void updateBoneFrames(  )
    {
        final Vec3 v0 = Vec3.tmp1;
        final Vec3 v1 = Vec3.tmp2;
        final Vec3 v2 = Vec3.tmp3;

        // v0 runs from joint 0 to joint 1 and v1 from joint 0 to joint 3; together with v2 they
        // are the fallback axes.
        v0.copy( joints[1] );
        v0.subtract( joints[0] );
        
        
        v1.copy(  joints[3] );
        v1.subtract( joints[0] );
        
        // v2, normal to v0 and v1, is the fallback z axis.
        v2.cross(v0,v1);
        
        final int[] table = GameData.getInts( 580);
        int offset = 0;
        int k;
        for( k = 0; k < 8; k++ )
        {
            // Table 580 holds 7 ints per matrix. A negative start index falls back to v0, v1 or v2
            // as the axis.
            final int matrix = table[offset++];
            final int xStart = table[offset++];
            final int xEnd = table[offset++];
            final int yStart = table[offset++];
            final int yEnd = table[offset++];
            final int zStart = table[offset++];
            final int zEnd = table[offset++];
            
           
            final Matrix frame = boneFrames[matrix];

            if( xStart >= 0 ) frame.xAxis.sub(  joints[xEnd], joints[xStart] );
            else         frame.xAxis.copy( v0 );
 
            
            
            
            if( yStart >= 0 ) frame.yAxis.sub(  joints[yEnd], joints[yStart] );
            else         frame.yAxis.copy( v1 );

            
            
            
            if( zStart >= 0 ) frame.zAxis.sub(  joints[zEnd], joints[zStart] );
            else         frame.zAxis.copy( v2 );

            // Any exception from orthonormalize is swallowed, so the remaining frames are still
            // rebuilt.
            try { frame.orthonormalize(); } catch( Exception ex ) { }
        }

    
        

    }


    
    //-------------------------------
}
