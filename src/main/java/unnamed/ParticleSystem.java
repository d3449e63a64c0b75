package unnamed;

/**
 * Pool of MAXPARTICLES particles stored as parallel arrays, all indexed by the same slot number;
 * slots are reused round-robin, so the oldest particle is overwritten once the pool wraps.
 */
public final class ParticleSystem {
    
    // maximum of pooled particles
    static final int     MAXPARTICLES    = 64;     

    Vec3[]               positions;
    Vec3[]               velocities;
    byte []              types;
    int[]                lifetimes;
    /**
     * Target per slot; -1 is written by resetTargets for every slot.
     */
    int[]                targets;
    int[]                colors;

    Vec3 origin = new Vec3();                
    
    /**
     * Next slot to hand out, always kept in 0..MAXPARTICLES-1.
     */
    private int          cursor;
    
    public int                   count;   
    
    int[]        table;
    
    public ParticleSystem()
    {
        final int MAXPARTICLES = 64;
        positions = new Vec3[MAXPARTICLES];
        velocities = new Vec3[MAXPARTICLES];
        
        int i;
        for( i = 0 ; i < MAXPARTICLES ; i++ )
        {
            positions[i] = new Vec3();
            velocities[i] = new Vec3();
        }
        
        lifetimes = new int[MAXPARTICLES];
        targets = new int[MAXPARTICLES];
        
        types = new byte[MAXPARTICLES];
        colors = new int[MAXPARTICLES];
        
        // Descriptor table read as 12 ints per color; emit uses offsets 1, 3, 4 and 8 to 11 of
        // each entry.
        table = GameData.getInts( 321 );
        
        resetTargets();
    }
    
    //----------------------------------
    public final void resetTargets()
    {
        final int[] tar = targets;
        for( int i = MAXPARTICLES -1; i >= 0  ; i-- )
            tar[i] = -1;
    }
    
    //----------------------------------
    public final void emit( int color, int vecX, int vecY, int vecZ, int velX, int velY, int velZ )
    {
        // particle data
        Vec3 pos, vel;
        
        int i;
        
        // get color descriptor
        int tmp = 12 * color;        
        
        // Particle count for this color; zero or a negative value emits nothing.
        int emit = table[tmp+1];
        
        // for every particle required
        for( i = 0; i < emit; i++ )
        {
            // get a particle from the pool
            final int s = cursor++;
            // Wrap the cursor so an emit burst larger than the pool keeps cycling through slots.
            if( cursor >= MAXPARTICLES )
                cursor = 0;
            
            pos = positions[s];
            vel = velocities[s];
            
            
            
            types[s]                = ( byte )color;
            
            lifetimes [s]    = table[3+tmp];
            targets   [s]   = table[4+tmp];
            
            int ie1 = table[8+tmp];
            int ie2 = table[9+tmp];            
            colors[ s ] = GameScreen.randomRange( ie1, ie2 );
            
            // randomize up velocity
            int radius = GameScreen.randomRange( table[10+tmp], table[11+tmp] );
            int spreadX = 0, spreadZ = 0;
            
            // add planar velocity
            if( emit > 1 ) 
            {
                // Spreads particles evenly over a 1024-step circle, e.g. emit 4 gives angles 0,
                // 256, 512, 768; the integer division drops any remainder.
                int angle = ((1024 / emit)*i);
                final int x = (radius * GameScreen.sinFixed(angle));
                final int z = (radius * GameScreen.cosFixed(angle));
                // The fixed-point product is brought back down by 10 bits; each particle adds
                // only its own offset to velX/velZ.
                spreadX = z >> 10;
                spreadZ = x >> 10;                
            }
            
            // move into new position
            pos.set( vecX, vecY, 0 );
            
            // Velocity is stored as the position minus the velocity, not as the velocity itself.
            vel.set( vecX -velX -spreadX, vecY - velY, 0 -velZ -spreadZ );
            
            
        }
    }
    
}
