package unnamed;

/**
 * Pool of MAXPARTICLES particles stored as parallel arrays, all indexed by the same slot number;
 * slots are reused round-robin, so the oldest particle is overwritten once the pool wraps.
 */
public final class ParticleSystem {
    
    // maximum of pooled particles
    static final int     MAXPARTICLES    = 64;     

    Vec3[]               positions;
    Vec3[]               prevPositions;
    byte []              types;
    int[]                gravities;
    /**
     * Frames left per slot; -1 is written by clear for every slot.
     */
    int[]                framesLeft;
    int[]                dampings;

    Vec3 step = new Vec3();                
    
    /**
     * Next slot to hand out, always kept in 0..MAXPARTICLES-1.
     */
    private int          cursor;
    
    public int                   count;   
    
    int[]        table;
    
    public ParticleSystem()
    {
        positions = new Vec3[MAXPARTICLES];
        prevPositions = new Vec3[MAXPARTICLES];
        
        int i;
        for( i = 0 ; i < MAXPARTICLES ; i++ )
        {
            positions[i] = new Vec3();
            prevPositions[i] = new Vec3();
        }
        
        gravities = new int[MAXPARTICLES];
        framesLeft = new int[MAXPARTICLES];
        
        types = new byte[MAXPARTICLES];
        dampings = new int[MAXPARTICLES];
        
        // Descriptor table read as 12 ints per type; emit uses offsets 1, 3, 4 and 8 to 11 of
        // each entry.
        table = GameData.getInts( 321 );
        
        clear();
    }
    
    //----------------------------------
    public final void clear()
    {
        for( int i = MAXPARTICLES -1; i >= 0  ; i-- )
            framesLeft[i] = -1;
    }
    
    //----------------------------------
    public final void emit( int type, int vecX, int vecY, int vecZ, int velX, int velY, int velZ )
    {
        // particle data
        Vec3 pos, prev;
        
        int i;
        
        // get type descriptor
        int base = 12 * type;        
        
        // Particle count for this type; zero or a negative value emits nothing.
        int burst = table[base+1];
        
        // for every particle required
        for( i = 0; i < burst; i++ )
        {
            // get a particle from the pool
            final int slot = cursor++;
            // Wrap the cursor so an emit burst larger than the pool keeps cycling through slots.
            if( cursor >= MAXPARTICLES )
                cursor = 0;
            
            pos = positions[slot];
            prev = prevPositions[slot];
            
            
            
            types[slot]                = ( byte )type;
            
            gravities [slot]    = table[3+base];
            framesLeft   [slot]   = table[4+base];
            
            int minDamping = table[8+base];
            int maxDamping = table[9+base];            
            dampings[ slot ] = GameScreen.randomRange( minDamping, maxDamping );
            
            // randomize spread radius
            int radius = GameScreen.randomRange( table[10+base], table[11+base] );
            int spreadX = 0, spreadZ = 0;
            
            // add planar velocity
            if( burst > 1 ) 
            {
                // Spreads particles evenly over a 1024-step circle, e.g. a burst of 4 gives angles
                // 0, 256, 512, 768; the integer division drops any remainder.
                int angle = ((1024 / burst)*i);
                final int z = (radius * GameScreen.sinFixed(angle));
                final int x = (radius * GameScreen.cosFixed(angle));
                // The fixed-point product is brought back down by 10 bits; each particle adds
                // only its own offset to velX/velZ.
                spreadX = x >> 10;
                spreadZ = z >> 10;                
            }
            
            // move into new position
            pos.set( vecX, vecY, 0 );
            
            // The previous position is the position minus the velocity.
            prev.set( vecX -velX -spreadX, vecY - velY, 0 -velZ -spreadZ );
            
            
        }
    }
    
}
