/*
 * Integer 3D vector in 1024 fixed point, where 1024 stands for 1.0 as in the unit constants. dot,
 * cross, lengthSquared and scaleBy form their products in long and shift them down by 10 before
 * the narrowing cast. Each operation writes into the receiver, so results are built in place. tmp1
 * to tmp3 are scratch vectors that several callers use in turn.
 */
package unnamed;

public final class Vec3 
{
    public static final Vec3 ZERO       = new Vec3( 0,     0,    0 );
    
    public static final Vec3 UNIT_X     = new Vec3( 1024, 0,   0 );
    public static final Vec3 UNIT_Y     = new Vec3( 0, 1024,   0 );
    public static final Vec3 UNIT_Z     = new Vec3( 0,    0,   1024 );
    public static final Vec3 NEG_UNIT_X = new Vec3( -1024,    0,   0 );
    
    public static final Vec3 NEG_UNIT_Z;
    
    
    /**
     * Skeleton and Polyhedron write these scratch vectors inside their own methods, so a value
     * left in one does not survive those calls.
     */
    public static final Vec3 tmp1;
    public static final Vec3 tmp2;
    public static final Vec3 tmp3;
    
    public int x,y,z;
    
    static
    {
        NEG_UNIT_Z = new Vec3( 0,    0,   -1024 );
        tmp1   = new Vec3();
        tmp2   = new Vec3();
        tmp3   = new Vec3();
    }
    
    //-------------------------------
    // Constructor
    //-------------------------------
    public Vec3()
    {
    }
    
    final public String toString()
    {
        return null;
    }
    
    //-------------------------------
    // Constructor
    //-------------------------------    
    public Vec3( final Vec3 o )
    {
        copy(  o );
    }
    
    //-------------------------------
    // fast constructor
    //-------------------------------    
    public Vec3( final int x, final int y, final int z )
    {
        set( x, y, z);
    }
    
    //-------------------------------
    // set the components of this vector
    //-------------------------------    
    public final void set( final int x, final int y, final int z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public final void setFromArray( final int[] data, int offset )
    {
        // This reads three consecutive ints starting at offset, so offset + 2 must lie inside the
        // array.
        x       =   data[offset++];
        y       =   data[offset++];
        z       =   data[offset];
    }
    
    //-------------------------------
    // create a copy
    //-------------------------------
    public final void copy( final Vec3 o )
    {
        x = o.x;
        y = o.y;
        z = o.z;
    }
    
    //-------------------------------
    // substract two vectors
    //-------------------------------
    public final void sub( final Vec3 lhs , final Vec3 rhs )
    {
        x = lhs.x - rhs.x;
        y = lhs.y - rhs.y;
        z = lhs.z - rhs.z;
    }
    
    //-------------------------------
    // linear interpolation
    //-------------------------------
    public final void lerp( final Vec3 target, int t )
    {
        int inv = 1024-t;
        // Because + binds tighter than >>, the whole sum is shifted. t weights this vector: t =
        // 1024 keeps this one, t = 0 gives target.
        x = x*t + (target.x*inv) >> 10;
        y = y*t + (target.y*inv) >> 10;
        z = z*t + (target.z*inv) >> 10;
    }
    
    //-------------------------------
    // usefull functions
    //-------------------------------
    public final int dot( final Vec3 rhs )
    {
        long dx = x;
        long dy = y;
        long dz = z;
        
        // For example, (1024,0,0)·(512,0,0) is 524288 >> 10 = 512, which is 1.0 times 0.5.
        return (int) ( ( dx*rhs.x + dy*rhs.y + dz*rhs.z ) >> 10 );
    }
    
    /// Vector3 cross product
    public final void cross( final Vec3 lhs, final Vec3 rhs )
    {
        long lx = lhs.x;
        long ly = lhs.y ;
        long lz = lhs.z;
        long rx = rhs.x ;
        long ry = rhs.y ;
        long rz = rhs.z ;
            
        // All operands are copied to locals first, so the receiver may be lhs or rhs without
        // corrupting later terms. UNIT_X × UNIT_Y gives (0,0,1024).
        x = (int)( (( ly*rz - lz*ry )) >> 10 );
        y = (int)( (( lz*rx - lx*rz )) >> 10 );
        z = (int)( (( lx*ry - ly*rx )) >> 10 );
    }

    //-------------------------------
    // usefull functions
    //-------------------------------
    public final int lengthSquared()
    {
        final int shr = 10;
        final long x1 = x;
        final long y1 = y;
        final long z1 = z;
        
        
        long l = (x1*x1+y1*y1+z1*z1);            

        // A length of 2048 gives 4096, which is 2.0 squared as 4.0.
        return (int)(l >> shr);
    }    
    
    public final void normalize()
    {
        final int shr = 10;
        final long x1 = x;
        final long y1 = y;
        final long z1 = z;
        
        
        long l = (x1*x1+y1*y1+z1*z1);            
        
        // A zero vector is divided by 1 instead and stays zero.
        int len = GameScreen.fixedSqrt( (int)(l >> shr)  );
        if( len == 0 )
            len=1;
        
        x = x << shr;
        // Shifting up before dividing keeps the result in 1024 scale: (2048,0,0) with len 2048
        // becomes (1024,0,0).
        x/=len;
        
        y = y << shr;
        y/=len;
        
        z = z << shr;
        z/=len;
    }
    
    //-------------------------------
    // usefull functions
    //-------------------------------
    public final void add( final Vec3 rhs )
    {
        x += rhs.x;
        y += rhs.y;
        z += rhs.z;
    }
    public final void translate( final int x, final int y, final int z )
    {
        this.x += x;
        this.y += y;
        this.z += z;
    }
    public final void subtract( final Vec3 rhs )
    {
        x -= rhs.x;
        y -= rhs.y;
        z -= rhs.z;
    }
    
    //-------------------------------
    // fixed-point scale (1024 = 1.0)
    //-------------------------------
    public final void scaleBy( final int s )
    {
        // A scale of 1.0 returns unchanged, and a scale of 0.5 uses a shift, which rounds down
        // like the general path.
        if( s == 1024 ) return;

        if( s == 512 )
        {
            x = x >> 1;
            y = y >> 1;
            z = z >> 1;
            
            return;
        }

        
        long sx = (( long )x)*s;
        long sy = (( long )y)*s;
        long sz = (( long )z)*s;
        
        // For example, a scale of 256 (0.25) turns 1000 into 250 and -1000 into -250.
        x = (int) (sx >> 10);
        y = (int) (sy >> 10);
        z = (int) (sz >> 10);
        
    }

    public final void shiftUp( int s )
    {
        x = x << s;
        y = y << s;
        z = z << s;
    }

    public final void shiftDown( int s )
    {
        // Arithmetic shifts keep the sign and round down: -3 >> 1 is -2.
        x = x >> s;
        y = y >> s;
        z = z >> s;
    }
}
