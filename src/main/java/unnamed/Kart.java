/*
 * Simulates a kart and its rider as ten points in fixed point, where 1024 stands for 1.0, and
 * records or replays the input bits that drive them. Each step() turns the pending bits into a
 * move, drive, friction, steering and boost forces. It then advances every point by Verlet
 * integration, relaxes the distance, heading and side constraints twice, and poses the rider from
 * the current move's animation frame. Last it refreshes ground contacts, air-turn and wheelie
 * counters and bounding boxes. resetRace() places and settles the points and leaves countdown at
 * -1, the value step() needs before it records, replays or counts ticks. Ground queries go through
 * the shared Race.scene collider, and GameData tables supply tuning, start layout and per-move
 * data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * direction is 1 or -1 and mirrors x offsets in constraints and animation; state is the current
 * move code and doubles as the row read from table 562, with 9 and 12 counted as inactive.
 */
public final class Kart {
    static final int MBOOSTER_MAX_INSTANCES = 2;

    public final int[] tallies = new int[18];
    /**
     * Per-move counters: stats[state] counts finished moves, [8] odd half spins, [13] full spins,
     * [14] and [15] wheelie and stoppie excess, [16] and [17] air turns by sign.
     */
    public final int[] stats = new int[18];
    /**
     * Counts finished moves and spins; it is zeroed whenever both wheels touch ground and by
     * clearStats().
     */
    private int eventCount;
    /**
     * Stack of buffered action codes; pendingCount is the index of the top entry and -1 when
     * empty, so at most five fit.
     */
    private final int[] pendingActions = new int[5];
    private int pendingCount;
    /**
     * Raised when a buffered action is requested, lowered when such a move finishes, and zeroed on
     * landing.
     */
    protected int attempts;
    protected int streak;
    /**
     * streak counts finished buffered moves since landing; lastStreak keeps the value the last
     * landing cleared.
     */
    protected int lastStreak;

    /**
     * One byte per point: contact code 1 for points 0 to 8 on a hard hit, plus 2 from boost (index
     * 0) or nitro (index 2) and 3 at index 4; resetRace() clears all ten.
     */
    public byte[] flags;

    private static final int[] bodyIndices =
            new int[]{4, 5, 6, 7, 8, 9};
    // x and y for every body point in one animation frame
    static final int pointStride = (bodyIndices.length << 1);
    /**
     * Receives one posed frame as x,y pairs in bodyIndices order, so it needs at least pointStride
     * (12) entries before any animated state runs.
     */
    int[] pointBuffer;
    /**
     * Only copied into and out of recordings here.
     */
    int rider;

    public int score;
    public int velocity;
    public int boost;
    public boolean active;
    /**
     * Once set, step() returns at once; startLevel() clears it.
     */
    boolean stopped;

    /**
     * Midpoint of points 0 and 1, refreshed by every updateHeading() and used as the origin for
     * animation frames.
     */
    private int centerX;
    private int centerY;
    /**
     * Animation position with the frame index in the bits above 10, so 3072 is frame 3.
     */
    private int progress;
    int state;
    /**
     * Frame count of the current move, read through lookupStep().
     */
    private int maxProgress;
    /**
     * True while a move or spin is far from done; together with isStable() it forces action 9.
     */
    private boolean nearEnd;
    /**
     * targetSpin grows by 512 per action 8 and spinAngle chases it by 32 per step; 512 is one half
     * spin.
     */
    private int targetSpin;
    public int spinAngle;

    /**
     * Groups of four: point a, point b, rest value and stiffness scale out of 1024. The rest slot
     * is filled by prepareConstraints() as squared length >> 10, and this array is per kart so
     * each kart keeps its own.
     */
    final int[] baseConstraints = new int[]{
            0, 1, 0, 8 << 7,
            1, 0, 0, 8 << 7,
            0, 2, 0, 8 << 7,
            1, 3, 0, 8 << 7,
            2, 1, 0, 980,
            0, 3, 0, 125 << 3
    };
    /**
     * Same four-int layout as baseConstraints, relaxed only while the kart is inactive. Being
     * static, any rest values written into it are shared by every Kart.
     */
    static final int[] sideConstraints = new int[]{
            4, 9, 0, 8 << 7,
            4, 6, 0, 8 << 7,
            4, 5, 0, 8 << 7,
            5, 8, 0, 8 << 7,
            8, 7, 0, 8 << 7,
            9, 5, 0, 4 << 7,
            4, 8, 0, 1 << 7,
            5, 7, 0, 1 << 7,
            4, 7, 0, 1 << 7,
    };
    /**
     * Groups of five for updateHeading(): two points, a local axis x and y (set by
     * prepareConstraints() to a normal scaled to 1024) and the least separation allowed along that
     * axis's perpendicular.
     */
    static final int[] pairConstraints = new int[]{
            0, 2, 0, 0, 7680,
            1, 3, 0, 0, 7680,
    };
    /**
     * Empty lists let relaxConstraints() skip a pass.
     */
    static final int[] noLinks = new int[0];
    static final int[] noAngles = new int[0];
    /**
     * Groups of five for clampPoints(): the point that moves, two points defining a line, the
     * inverse line length set by prepareConstraints() and the least distance kept from the line.
     */
    static final int[] tailConstraints = new int[]{
            8, 5, 7, 0, 128,
            5, 8, 4, 0, 128,
            6, 4, 7, 0, 128,
            9, 4, 5, 0, 128,
            4, 5, 8, 0, 2048,
    };
    /**
     * Ten arrays of at least seven ints: [0],[1] position, [2],[3] previous position, [4],[5]
     * force gathered this step and [6] weight for pullPoints(). Index 0 and 1 set the heading, 2
     * and 3 are the rear and front wheels and 4 to 9 the rider.
     */
    public int[][] points;
    /**
     * Contact axes handed to the collider: axisB for the rear wheel, axisC for the front and axisA
     * shared by the other points; axisB also gives drive direction and slip.
     */
    private int[] axisA = new int[2];
    private int[] axisB = new int[2];
    private int[] axisC = new int[2];
    private boolean rearContact, frontContact;
    /**
     * Negative means running: only then are input recorded or replayed, ticks counted and
     * setPriorityInput() honoured. Settling holds it at 0 and action 9 sets it to 75.
     */
    public int countdown;
    public boolean flipped;
    /**
     * World x offset added to the start layout; resetRace() clamps it 71680 (70 << 10) inside the
     * track limits, and action 9 and the end of states 10 and 11 set it to midX.
     */
    public int lanePosition;
    public int direction = 1;
    /**
     * Set when a spin ends on an odd half spin; the next step() flips direction and rebuilds the
     * points mirrored.
     */
    private boolean mirrorPending;
    private boolean spinReset;
    /**
     * Seven values from setVehicle(); here [4] is base drive force, [5] the slip limit for drive
     * and [6] steering torque.
     */
    public int[] tuning;
    /**
     * Both are recomputed at the start of each step: wheelFriction is 512 unless braking raises it
     * to 8192.
     */
    private int driveForce, wheelFriction;
    /**
     * Steps since either wheel last touched ground.
     */
    public int stableFrames;
    public long checkpointMask;
    public int zoneState;
    public int wallHits;

    /**
     * Steering input from -1024 to 1024; steerHeld marks that a steer bit arrived this step.
     */
    private int steering;
    private boolean steerHeld;
    /**
     * Boxes filled through GameData.setRect(): bikeBounds from points 0 to 3, riderBounds from
     * points 4 to 9, bounds their merge.
     */
    private int[] riderBounds = new int[4];
    private int[] bikeBounds = new int[4];
    public final int[] bounds = new int[4];
    public int bikeCenterX, bikeCenterY, riderCenterX,
            riderCenterY, midX, midY;
    /**
     * Unit heading from point 0 to point 1, each component scaled to 1024.
     */
    public int cosHeading, sinHeading;
    /**
     * Heading saved by updateBounds() before the next step, used to rebuild previous positions
     * when mirroring.
     */
    private int prevSin, prevCos;
    public int prevMidX, prevMidY, prevRiderX, prevRiderY;

    /**
     * Horizontal track limits shared by every kart; step() clamps each point's x into them.
     */
    public static int minLimit;
    public static int maxLimit;

    /**
     * Each step of boosted drive uses one unit; resetRace() halves what is left.
     */
    public int nitro;

    /**
     * lastSide is the quadrant from getSide() last seen in the air; sideDrift sums signed quarter
     * turns while airborne.
     */
    private int lastSide, sideDrift;
    private boolean turnSampled;

    protected int markerDistance;
    /**
     * Steps spent on only the rear wheel or only the front wheel; each resets the other.
     */
    protected int wheelieRun, stoppieRun;
    private int vehicle;
    private int level;

    /**
     * Remaining steps per slot. Slot 1 pushes points 0 and 1 along the heading, 2 doubles steering
     * and spin rate, 3 halves gravity and 4 gates action 7.
     */
    int[] cooldowns = new int[5];
    /**
     * Column 1 is the duration startCooldown() loads; a column 0 of -1 keeps that slot out of
     * cooldownActive.
     */
    public static final short[][] cooldownTable = new short[][]{
            {104, 150},
            {102, 10},
            {103, 50},
            {105, 80},
            {-1, 15},
    };
    boolean cooldownActive;

    boolean ghost;
    /**
     * 0 neither, 1 records input into recordWriter, 2 replays from replayReader.
     */
    int replayMode;
    /**
     * Low four bits hold an action code, 0x10 steers by -1, 0x20 by +1, 0x40 brakes and 0x80
     * drives.
     */
    private int inputBits;
    private int lastWrittenBits;
    /**
     * Tick at which replay next reads an input byte.
     */
    private int nextReadTick;

    private int lastWrittenTick;
    private int tick;
    /**
     * Recorded input stream: the first input byte, then repeating pairs of tick delta and input
     * byte.
     */
    public byte[] recording;
    ByteArrayOutputStream recordBuffer;
    DataOutputStream recordWriter;
    private DataInputStream replayReader;

    public Kart() {
        this.flags = new byte[10];
    }

    /**
     * Resets per-level state and clears tallies too. countdown becomes 1, not negative, so nothing
     * records or ticks until resetRace() runs.
     */
    public final void startLevel(int level) {
        this.level = level;
        this.direction = 1;
        this.targetSpin = 0;
        this.mirrorPending = false;
        this.countdown = 0x01;
        this.flipped = false;
        this.velocity = 0;
        this.markerDistance = 0;
        this.boost = 0;
        this.nitro = 0;
        this.tick = 0;
        this.stopped = false;
        this.checkpointMask = 0L;
        this.score = 0;
        clearStats(false);
    }

    /**
     * tuning must already hold seven entries; row vehicle of table 563 fills them.
     */
    public final void setVehicle(int vehicle) {
        this.vehicle = vehicle;
        for (int index = 0; index < 7; ++index) {
            this.tuning[index] = GameData
                    .getPixel(563, vehicle, index);
        }
    }

    /**
     * Halts stepping; when replaying it also closes the reader and drops the recording, so
     * startReplay() does nothing afterwards.
     */
    public final void stop() {
        this.stopped = true;
        if (this.hasRecording()
                && this.replayMode == 2) {
            this.replayMode = 0;
            if (this.hasRecording()) {
                GameData.closeQuietly(this.replayReader);
            }
            this.replayReader = null;
            this.recording = null;
        }
    }

    public final boolean isActive() {
        return this.state != 9 && this.state != 12;
    }

    public final boolean isFinished() {
        return this.state == 9;
    }

    /**
     * Fills the derived slots of three constraint lists from current point positions. links take
     * groups of four, axes and weighted groups of five, matching pullPoints(), updateHeading() and
     * clampPoints().
     */
    void prepareConstraints(int[] links, int[] axes,
                            int[] weighted) {
        int linkCount = links.length;
        for (int i = 0; i < linkCount; i += 4) {
            int[] from = points[links[i]];
            int[] to = points[links[i + 1]];
            int dx = to[0] - from[0];
            int dy = to[1] - from[1];
            // Rest is stored as squared length >> 10, the same measure pullPoints() computes, so
            // no square root is needed there.
            links[i + 2] = (dx * dx + dy * dy
                    >> 10);
        }

        int axisCount = axes.length;
        for (int i = 0; i < axisCount; i += 5) {
            int[] from = points[axes[i]];
            int[] to = points[axes[i + 1]];
            int dx = to[0] - from[0];
            int dy = to[1] - from[1];
            int len =
                    GameScreen.fixedSqrt((dx * dx + dy * dy
                            >> 10));
            // Normal of the segment scaled to 1024: a segment along +x of any length gives nx = 0,
            // ny = -1024.
            int nx = 0x400 * dy / len;
            int ny = -(0x400 * dx / len);
            axes[i + 2] = nx;
            axes[i + 3] = ny;
        }

        int weightCount = weighted.length;
        for (int i = 0; i < weightCount; i += 5) {
            int[] from = points[weighted[i + 1]];
            int[] to = points[weighted[i + 2]];
            int dy = to[1] - from[1];
            int dx = to[0] - from[0];
            long dyL = dy;
            long dxL = dx;
            int lenSq;
            // A zero-length segment stores 1 instead of an inverse length.
            if ((lenSq = (int) (dyL * dyL
                    + dxL * dxL >> 10)) == 0) {
                lenSq = 1;
            } else if (GameScreen.fixedSqrt(lenSq) > 0) {
                // 0x100000 / length gives the inverse length scaled to 1024, which clampPoints()
                // multiplies by and then shifts back by 10.
                lenSq =
                        0x100000 / GameScreen.fixedSqrt(lenSq);
            } else {
                // approximate length when the square root is unusable
                int ax = dx < 0 ? -dx : dx;
                int ay = dy < 0 ? -dy : dy;
                int low = ay < ax ? ay : ax;
                int high = ay < ax ? ax : ay;
                // high * 1007 + low * 441 estimates the length times 1024 from the larger and
                // smaller absolute component; when high < 16 * low it subtracts another 40 * high.
                lenSq = high * 1007 + low * 441;
                if (high < low << 4) {
                    lenSq -= high * 40;
                }
                // Adding 512 before >> 10 rounds the estimate to a whole length, so the division
                // gives the same inverse form as the square-root branch.
                lenSq = 0x100000 / (lenSq + 512 >> 10);
            }
            weighted[i + 3] = lenSq;
        }
    }

    /**
     * Shifts current and previous positions alike, so Verlet velocity is unchanged.
     */
    public final void translate(int dx, int dy) {
        int count = this.points.length;
        for (int i = 0; i < count; ++i) {
            int[] point = this.points[i];
            point[0] += dx;
            point[1] += dy;
            point[2] += dx;
            point[3] += dy;
        }
    }

    /**
     * Bits accumulate until the next step(), which clears them unless replaying.
     */
    public final void addInput(int bits) {
        this.inputBits |= bits;
    }

    private void applySteer(int dir) {
        if (this.isDriving()) {
            // Pressing against the current direction drops steering to 0 first, so -256 followed
            // by dir +1 gives 128, or 256 while cooldown slot 2 runs.
            if (this.steering * dir < 0) {
                this.steering = 0;
            }
            int step = dir << 7;
            this.steering += step;
            if (this.cooldowns[2] > 0) {
                this.steering += step;
            }
            if (this.steering < -1024) {
                this.steering = -1024;
            }
            if (this.steering > 1024) {
                this.steering = 1024;
            }
            this.steerHeld = true;
        }
    }

    /**
     * Places the kart at lanePosition on its start layout, drops it onto the ground and settles it
     * for nine steps, then starts the run with countdown at -1.
     */
    public final void resetRace() {
        this.rearContact = false;
        this.frontContact = false;
        this.targetSpin = 0;
        this.spinAngle = 0;
        this.zoneState = 0;
        this.wallHits = 0;
        // -1 empties the pending action stack.
        this.pendingCount = -1;
        this.attempts = 0;
        this.streak = 0;
        this.lastStreak = 0;
        this.sinHeading = 0;
        this.cosHeading = 0;
        this.steering = 0;
        this.steerHeld = false;
        this.axisB[0] = 0;
        this.axisB[1] = 0;
        this.axisC[0] = 0;
        this.axisC[1] = 0;
        this.axisA[0] = 0;
        // axisA starts as (0,1) while the wheel axes start at zero.
        this.axisA[1] = 1;
        this.driveForce = 0;
        this.wheelFriction = 0;
        this.steerHeld = false;
        this.clearCooldowns();
        this.resetState();
        this.clearStats(true);
        this.nitro >>= 1;
        this.inputBits = 0;
        this.lanePosition = GameScreen.clamp(this.lanePosition,
                Kart.minLimit + 71680, Kart.maxLimit - 71680);
        int lane = this.lanePosition;
        int[] rearWheel = this.points[2];
        int[] frontWheel = this.points[3];
        // pivot for mirroring the start layout when facing the other way
        int pivot = GameData.getPixel(560, 1, 0)
                + GameData.getPixel(560, 0, 0) << 10 >> 1;
        for (int p = 0; p < 10; ++p) {
            int[] point = this.points[p];
            int x = GameData.getPixel(560, p, 0) << 10;
            int y = GameData.getPixel(560, p, 1) << 10;
            if (this.direction < 0) {
                // Facing -1 reflects each layout x about the pivot: 2 * pivot - x.
                x = pivot + (pivot - x);
            }
            int startX = x + lane;
            // Current and previous positions are made equal and forces cleared, so the kart starts
            // still.
            point[2] = startX;
            point[0] = startX;
            point[3] = y;
            point[1] = y;
            point[4] = 0;
            point[5] = 0;
        }
        int rearX = rearWheel[0];
        int frontX = frontWheel[0];
        int rearY = rearWheel[1];
        int frontY = frontWheel[1];
        Collider collider = Race.scene;
        // Ground height under each wheel, raised by 512.
        int rearGround = collider.getZoneHeight(rearX) + 512;
        int frontGround = collider.getZoneHeight(frontX) + 512;
        int[] anchor;
        int anchorX;
        int anchorGround;
        int anchorY;
        // Anchors on the wheel with the higher ground, the rear one on a tie, so neither wheel
        // starts below ground.
        if (frontGround <= rearGround) {
            anchor = rearWheel;
            anchorX = rearX;
            anchorGround = rearGround;
            anchorY = rearY;
        } else {
            anchor = frontWheel;
            anchorX = frontX;
            anchorGround = frontGround;
            anchorY = frontY;
        }
        // Lifts every point so the anchor wheel sits 512 above its raised ground, 1024 above the
        // zone height.
        this.translate(0, anchorGround - anchorY + 512);
        this.updateBounds();
        collider.updateZoneState(this);
        // let the kart settle on the ground before the race starts
        int settleSteps = 10;
        // Pre-decrement with 10 runs the loop nine times.
        while (--settleSteps > 0) {
            // Each settling pass pushes both wheels down and pins the anchor's x so the kart drops
            // without sliding. countdown 0 keeps step() from recording or counting ticks.
            rearWheel[5] = -512;
            frontWheel[5] = -512;
            anchor[0] = anchorX;
            this.countdown = 0;
            this.step();
            this.relaxConstraints(this.baseConstraints,
                    Kart.pairConstraints, Kart.noAngles);
            this.updateContacts();
        }
        // Copying positions into previous slots removes any velocity gained while settling.
        for (int p = 0; p < 10; ++p) {
            int[] point = this.points[p];
            point[2] = point[0];
            point[3] = point[1];
        }
        // Leaves countdown at -1, which lets the next steps record, replay and take priority
        // input.
        --this.countdown;
        for (int i = 0; i < 10; ++i) {
            this.flags[i] = 0;
        }
        this.wheelieRun = 0;
        this.stoppieRun = 0;
        this.updateBounds();
        Collider current = Race.scene;
        // Only the kart returned by Race.lastEntity() moves the camera.
        if (this == Race.lastEntity()) {
            current.updateCamera(true);
        }
    }

    /**
     * One simulation step. Order matters: pending mirror and spin reset, input record or replay,
     * forces, integration, constraints, animation, then contacts, bounds and cooldown countdown.
     */
    public final void step() {
        if (this.stopped) {
            return;
        }
        // Rebuilds the body mirrored: level it, reflect x about the midpoint of points 0 and 1,
        // then rotate it back to the current pose and to the previous pose.
        if (this.mirrorPending) {
            this.direction = -this.direction;
            int[][] pts = this.points;
            int cx = pts[0][0] + pts[1][0] >> 1;
            int cy = pts[0][1] + pts[1][1] >> 1;
            int negSin = -this.sinHeading;
            int cosH = this.cosHeading;
            // Rotates every current and previous position by minus the heading about the midpoint,
            // leaving the line from point 0 to 1 level.
            for (int p = 0; p < 10; ++p) {
                int[] point = pts[p];
                int dx = point[0] - cx;
                int dy = point[1] - cy;
                point[0] = cx + (dx * cosH
                        - dy * negSin >> 10);
                point[1] = cy + (dx * negSin
                        + dy * cosH >> 10);
                dx = point[2] - cx;
                dy = point[3] - cy;
                point[2] = cx + (dx * cosH
                        - dy * negSin >> 10);
                point[3] = cy + (dx * negSin
                        + dy * cosH >> 10);
            }
            int[] first = pts[0];
            int[] second = pts[1];
            int mid = first[0] + second[0] >> 1;
            // Reflects only current x about the midpoint; previous positions are rebuilt below.
            for (int p = 0; p < 10; ++p) {
                int[] point = pts[p];
                point[0] = mid + (mid - point[0]);
            }
            int[] a0 = pts[0];
            int[] a1 = pts[1];
            int ox = -(a0[0] + a1[0]) >> 1;
            int oy = -(a0[1] + a1[1]) >> 1;
            int sinL = this.sinHeading;
            int cosL = this.cosHeading;
            int prevSinL = this.prevSin;
            int prevCosL = this.prevCos;
            int mx = this.midX;
            int my = this.midY;
            int pmx = this.prevMidX;
            int pmy = this.prevMidY;
            // Both poses are built from the mirrored current shape: current with this heading
            // around midX, midY and previous with prevCos, prevSin around prevMidX, prevMidY, so
            // the last step's motion carries over.
            for (int p = 0; p < 10; ++p) {
                int[] point = pts[p];
                int px = point[0] + ox;
                int py = point[1] + oy;
                int rx = px * cosL - py * sinL >> 10;
                int ry = px * sinL + py * cosL >> 10;
                int ax = px * prevCosL
                        - py * prevSinL >> 10;
                int ay = px * prevSinL
                        + py * prevCosL >> 10;
                point[0] = rx + mx;
                point[1] = ry + my;
                point[2] = ax + pmx;
                point[3] = ay + pmy;
            }
            this.mirrorPending = false;
        }
        if (this.spinReset) {
            this.spinAngle = 0;
            this.targetSpin = 0;
            this.spinReset = false;
        }
        if (this.countdown < 0) {
            // input changes are stored as (tick delta, input bits) pairs
            if (this.replayMode == 1) {
                int delta =
                        this.tick - this.lastWrittenTick;
                // A byte is written on the first tick, when the bits change, or after 255 ticks so
                // the delta always fits one unsigned byte.
                if (this.tick == 0
                        || this.inputBits != this.lastWrittenBits
                        || delta >= 255) {
                    try {
                        this.lastWrittenTick = this.tick;
                        // The delta goes before the bits except on tick 0, giving the layout bits,
                        // delta, bits, delta and so on.
                        if (delta != 0) {
                            this.recordWriter.writeByte(delta);
                        }
                        this.recordWriter
                                .writeByte(this.inputBits);
                    } catch (Exception ex) {
                    }
                    this.lastWrittenBits = this.inputBits;
                }
            } else if (this.replayMode == 2
                    && this.nextReadTick <= this.tick) {
                try {
                    // Replay reads the bits first and then the delta to the next change, the
                    // reverse of the write order, which matches the stream layout.
                    this.inputBits =
                            this.replayReader.readUnsignedByte();
                    this.nextReadTick +=
                            this.replayReader.readUnsignedByte();
                } catch (Exception ex) {
                    // At the end of the stream no further reads happen and the last bits stay in
                    // force.
                    this.nextReadTick = Integer.MAX_VALUE;
                }
            }
            ++this.tick;
        }
        // Snapshot of the bits, used for steering after the action bits are cleared below.
        int input = this.inputBits;
        if ((input & 0xF) != 0) {
            this.performAction(input & 0xF, false);
            // The action code acts once; clearing it keeps a replayed byte from firing the action
            // again each step.
            this.inputBits &= ~0xF;
        }
        // Bit 0x80 drives and bit 0x40 alone raises the wheels' friction. With both set and nitro
        // left, the drive force is boosted instead.
        int driveBits = this.inputBits & 0xC0;
        this.driveForce = 0;
        this.wheelFriction = 512;
        int[] rearWheel = this.points[2];
        // Rear wheel velocity is its current minus previous position.
        int dxWheel = rearWheel[0] - rearWheel[2];
        int dyWheel = rearWheel[1] - rearWheel[3];
        if (this.isDriving()) {
            if ((driveBits & 0x80) != 0) {
                if (this.rearContact) {
                    // Slip is the wheel's speed along the contact axis, taken absolute.
                    int slip = this.axisB[0] * dxWheel
                            + this.axisB[1] * dyWheel >> 10;
                    if (slip < 0) {
                        slip = -slip;
                    }
                    int maxForce = this.tuning[5];
                    int baseForce =
                            this.tuning[4];
                    // With both drive and brake bits set and nitro left, drive turns into boosted
                    // drive.
                    if ((driveBits & 0xC0) == 192
                            && this.nitro > 0) {
                        baseForce += 500;
                        maxForce += 4000;
                        --this.nitro;
                        this.setFlagOnce(2, 2, true);
                    }
                    int forceRatio =
                            (maxForce - slip << 10) / maxForce;
                    if (forceRatio > 1024) {
                        forceRatio = 1024;
                    }
                    if (forceRatio > 0x2F4) {
                        this.driveForce =
                                baseForce << 9 >> 10;
                    } else {
                        this.driveForce =
                                forceRatio * baseForce >> 10;
                    }
                }
            } else if ((driveBits & 0x40) == 64) {
                this.wheelFriction = 8192;
            }
        }
        if (this.cooldowns[1] > 0) {
            // + binds tighter than <<, so this is << 11 >> 10, twice the heading component added
            // to points 0 and 1.
            int dxBoost = (this.cosHeading
                    << 5 + 6) >> 10;
            int dyBoost = (this.sinHeading
                    << 5 + 6) >> 10;
            int[] p0 = this.points[0];
            p0[4] += dxBoost;
            p0[5] += dyBoost;
            int[] p1 = this.points[1];
            p1[4] += dxBoost;
            p1[5] += dyBoost;
            this.setFlagOnce(0, 2, true);
        }
        if ((input & 0x20) != 0) {
            this.applySteer(1);
        }
        if ((input & 0x10) != 0) {
            this.applySteer(-1);
        }
        // In replay the bits must persist between stream changes, so they are only cleared
        // otherwise.
        if (this.replayMode != 2) {
            this.inputBits = 0;
        }
        // Drive only acts while the rear wheel touches ground, pushing point 2 along axisB with
        // the facing sign.
        if (this.rearContact) {
            int[] p2 = this.points[2];
            p2[4] +=
                    this.driveForce
                            * this.direction * this.axisB[0]
                            >> 10;
            p2[5] +=
                    this.driveForce
                            * this.direction * this.axisB[1]
                            >> 10;
        }
        if (this.steering != 0) {
            int[] left = this.points[0];
            int[] right = this.points[1];
            int negSin = -this.sinHeading;
            int cos = this.cosHeading;
            // Equal and opposite pushes on points 0 and 1 at right angles to the heading turn the
            // kart without moving its middle.
            int force =
                    this.tuning[6] * this.steering >> 10;
            int fx = negSin * force >> 10;
            int fy = cos * force >> 10;
            left[4] += fx;
            left[5] += fy;
            right[4] -= fx;
            right[5] -= fy;
            if (!this.steerHeld) {
                // Released steering decays by a quarter each step; the + 1 for negatives offsets
                // the arithmetic shift rounding down, so -1 becomes 0 instead of sticking at -1.
                this.steering =
                        this.steering * 768 >> 10;
                this.steering += this.steering < 0 ? 1 : 0;
            }
            this.steerHeld = false;
        }
        int pointIndex = 0;
        int lo = Kart.minLimit;
        int hi = Kart.maxLimit;
        // Gravity is subtracted from y, so y grows upward; cooldown slot 3 halves it.
        int gravity = 256;
        if (this.cooldowns[3] > 0) {
            gravity = 128;
        }
        int pointsLeft = 10;
        while (--pointsLeft >= 0) {
            int[] point = this.points[pointIndex++];
            int oldX = point[0];
            int oldY = point[1];
            // Verlet: new position is old plus last motion plus the gathered force.
            int newX = oldX
                    + (oldX - point[2] + point[4]);
            int newY = oldY
                    + (oldY - point[3] + point[5]);
            int adjustedY = newY - gravity;
            point[4] = 0;
            point[5] = 0;
            // Any point clamped to the track limits also resets wheelieRun.
            if (newX < lo) {
                newX = lo;
                this.wheelieRun = 0;
            }
            if (newX > hi) {
                newX = hi;
                this.wheelieRun = 0;
            }
            point[0] = newX;
            point[1] = adjustedY;
            point[2] = oldX;
            point[3] = oldY;
        }
        // Constraints run on the integrated positions; side and tail constraints only while
        // inactive.
        this.relaxConstraints(this.baseConstraints,
                Kart.pairConstraints, Kart.noAngles);
        if (!this.isActive()) {
            this.relaxConstraints(Kart.sideConstraints,
                    Kart.noLinks, Kart.tailConstraints);
        }
        // Negative, 9 and 12 states skip posing, triggers, spin and move completion.
        if (this.state < 0 || this.state == 9
                || this.state == 12) {
            ;
        } else {
            int shapeIndex = GameData.getPixel(562, this.state, 3);
            int nearEndFlag = GameData.getPixel(562, this.state, 5);
            int nearEndMargin = GameData.getPixel(562, this.state, 9);
            if (this.state == 0) {
                // In state 0 steering picks the frame: steering 0 with maxProgress 5 gives 512 * 4
                // = 2048, frame 2; full steering with direction 1 gives 4096, the last frame 4.
                this.progress = (this.steering * this.direction + 1024 >> 1)
                        * (this.maxProgress - 1);
            }
            int stepIndex = this.progress >> 10;
            int lastStep = this.maxProgress - 1;
            // Column 5 turns on the near-end check, true while the frame is more than column 9
            // frames before the last.
            this.nearEnd = nearEndFlag == 1
                    && stepIndex < lastStep
                    - nearEndMargin;
            // A spin also counts while more than 192 of it is done and more than 192 remains.
            this.nearEnd |= this.targetSpin > 0
                    && this.spinAngle > 192
                    && this.targetSpin
                    - this.spinAngle > 192;
            if (shapeIndex >= 0) {
                int[] buffer = this.pointBuffer;
                int cosD = this.cosHeading * this.direction;
                int sinD = this.sinHeading * this.direction;
                int cx = this.centerX;
                int cy = this.centerY;
                short[] shape = GameData.getShorts(shapeIndex);
                // shape[1 + stepIndex] picks the frame stored for this step; frames start after
                // shape[0] + 1 header entries and each holds pointStride shorts.
                int cursor = shape[0] + 1 + shape[1 + stepIndex]
                        * Kart.pointStride;
                int outIndex = 0;
                int end = cursor + Kart.pointStride;
                while (cursor < end) {
                    int px = shape[cursor++] * this.direction;
                    int py = -shape[cursor++];
                    // Local y is negated and both axes are rotated by heading with the facing
                    // sign; >> 9 rather than >> 10 doubles the stored coordinates.
                    buffer[outIndex++] =
                            cx + (px * cosD - py * sinD >> 9);
                    buffer[outIndex++] =
                            cy + (px * sinD + py * cosD >> 9);
                }
                // pull the body points halfway towards the frame's x
                int bodyBufIndex = 0;
                for (int body: bodyIndices) {
                    int[] point = this.points[body];
                    int bx = point[0];
                    int by = point[1];
                    int hx = buffer[bodyBufIndex++] - bx
                            >> 1;
                    // Only x moves halfway; y is set to the frame's y outright.
                    int hy = buffer[bodyBufIndex++] - by;
                    point[0] = bx + hx;
                    point[1] = by + hy;
                }
            }
            int triggerRow;
            if ((triggerRow =
                    GameData.getPixel(562, this.state, 4)) >= 0) {
                // Table 561 row from column 4 gives two (frame, point, push) triples; on a
                // matching frame the point gets an upward force of push << 10.
                if (stepIndex == GameData.getPixel(561, triggerRow, 0)) {
                    int triggerPoint = GameData.getPixel(561, triggerRow, 1);
                    int offset = GameData.getPixel(561, triggerRow, 2);
                    this.points[triggerPoint][5] += offset << 10;
                }
                if (stepIndex == GameData.getPixel(561, triggerRow, 3)) {
                    int triggerPoint = GameData.getPixel(561, triggerRow, 4);
                    int offset = GameData.getPixel(561, triggerRow, 5);
                    this.points[triggerPoint][5] += offset << 10;
                }
            }
            if (this.targetSpin > this.spinAngle) {
                this.spinAngle += 32;
                if (this.cooldowns[2] > 0) {
                    this.spinAngle += 32;
                }
            } else if (this.targetSpin > 0
                    && this.spinAngle >= this.targetSpin) {
                // Each 512 of spinAngle is a half spin. Pairs add to stats[13], and an odd leftover
                // adds to stats[8] and mirrors the kart on the next step().
                int halfSpins = this.spinAngle >> 9;
                int fullSpins = halfSpins >> 1;
                int parity = halfSpins & 1;
                // For example three action 8 presses give target 1536; after 48 steps of 32
                // spinAngle reaches it, so halfSpins is 3, stats[13] gains 1, stats[8] gains 1 and
                // the kart mirrors next step.
                this.mirrorPending = (parity != 0);
                this.spinReset = true;
                this.stats[13] += fullSpins;
                this.stats[8] += parity;
                if (halfSpins > 0) {
                    ++this.eventCount;
                }
            }
            // Other moves advance one frame per step. A five-frame move shows frames 0 to 4 and
            // ends when progress reaches 5120, above 4 << 10.
            if (this.state != 0) {
                this.progress += 1024;
                if (this.progress > lastStep << 10) {
                    ++this.stats[this.state];
                    ++this.eventCount;
                    if (GameData.getPixel(562, this.state, 10) > 0) {
                        this.setFlag(4, 3);
                    }
                    if (GameData.getPixel(562, this.state, 7) != 0) {
                        --this.attempts;
                        ++this.streak;
                    }
                    // Moves 10 and 11 end by applying items, saving the lane and switching to
                    // action 12 directly.
                    if (this.state == 10
                            || this.state == 11) {
                        Race.applyItems(this);
                        this.resetState();
                        this.lanePosition = this.midX;
                        this.performAction(12, true);
                    } else {
                        this.resetState();
                        if (this.pendingCount >= 0) {
                            // Pending actions are popped last-in first-out, one per finished move.
                            this.performAction(
                                    this.pendingActions[this.pendingCount],
                                    true);
                            --this.pendingCount;
                        }
                    }
                }
            }
        }
        this.updateContacts();
        this.updateBounds();
        // cooldownActive ends true only if a slot other than 4 was still counting this step.
        this.cooldownActive = false;
        for (int i = 0; i < 5; ++i) {
            if (this.cooldowns[i] > 0) {
                --this.cooldowns[i];
                if (Kart.cooldownTable[i][0] != -1) {
                    this.cooldownActive = true;
                }
            }
        }
    }

    public final void startCooldown(int index) {
        this.cooldowns[index] =
                Kart.cooldownTable[index][1];
    }

    private void clearCooldowns() {
        for (int i = 0; i < 5; ++i) {
            this.cooldowns[i] = 0;
        }
    }

    /**
     * Saves the old centres and heading before recomputing, which is what lets the mirror step
     * rebuild previous positions.
     */
    private void updateBounds() {
        this.prevMidX = this.midX;
        this.prevMidY = this.midY;
        this.prevRiderX = this.riderCenterX;
        this.prevRiderY = this.riderCenterY;
        this.prevCos = this.cosHeading;
        this.prevSin = this.sinHeading;
        int[][] points = this.points;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int p = 0; p < 4; ++p) {
            int[] point = points[p];
            int px = point[0];
            int py = point[1];
            minX = (px < minX ? px : minX);
            maxX = (px > maxX ? px : maxX);
            minY = (py < minY ? py : minY);
            maxY = (py > maxY ? py : maxY);
        }
        GameData.setRect(this.bikeBounds, minX, minY, maxX - minX,
                maxY - minY);
        int riderMinY = Integer.MAX_VALUE;
        int riderMinX = Integer.MAX_VALUE;
        int riderMaxY = Integer.MIN_VALUE;
        int riderMaxX = Integer.MIN_VALUE;
        for (int p = 4; p < 10; ++p) {
            int[] point = points[p];
            int px = point[0];
            int py = point[1];
            riderMinX = (px < riderMinX ? px : riderMinX);
            riderMaxX = (px > riderMaxX ? px : riderMaxX);
            riderMinY = (py < riderMinY ? py : riderMinY);
            riderMaxY = (py > riderMaxY ? py : riderMaxY);
        }
        GameData.setRect(this.riderBounds, riderMinX, riderMinY, riderMaxX - riderMinX,
                riderMaxY - riderMinY);
        int[] mergedBounds = this.bounds;
        // bounds merges the bike and rider boxes by comparing the [2],[3] entries directly, so it
        // depends on the layout GameData.setRect writes.
        System.arraycopy(this.bikeBounds, 0, mergedBounds, 0, 4);
        int[] riderBox = this.riderBounds;
        if (mergedBounds[0] > riderBox[0]) {
            mergedBounds[0] = riderBox[0];
        }
        if (mergedBounds[1] > riderBox[1]) {
            mergedBounds[1] = riderBox[1];
        }
        if (mergedBounds[2] < riderBox[2]) {
            mergedBounds[2] = riderBox[2];
        }
        if (mergedBounds[3] < riderBox[3]) {
            mergedBounds[3] = riderBox[3];
        }
        this.bikeCenterX =
                this.bikeBounds[0] + this.bikeBounds[2]
                        >> 1;
        this.bikeCenterY =
                this.bikeBounds[1] + this.bikeBounds[3]
                        >> 1;
        this.riderCenterX =
                this.riderBounds[0] + this.riderBounds[2]
                        >> 1;
        this.riderCenterY =
                this.riderBounds[1] + this.riderBounds[3]
                        >> 1;
        int[] left = points[0];
        int[] right = points[1];
        this.midX = right[0] + left[0] >> 1;
        this.midY = right[1] + left[1] >> 1;
    }

    // two passes over the distance, heading and angle constraints
    private void relaxConstraints(int[] base, int[] pairs, int[] angles) {
        // Each pass pulls distances first, then recomputes heading and applies axis constraints,
        // then line clamps; repeating it tightens the result.
        pullPoints(base);
        updateHeading(pairs);
        clampPoints(angles);
        pullPoints(base);
        updateHeading(pairs);
        clampPoints(angles);
    }

    /**
     * Recomputes heading and centre from points 0 and 1, then applies each pair constraint rotated
     * into that heading.
     */
    private void updateHeading(int[] pairs) {
        int[] left = this.points[0];
        int[] right = this.points[1];
        int dx = right[0] - left[0];
        int dy = right[1] - left[1];
        int len = GameScreen.fixedHypot(dx, dy);
        this.cosHeading = 0x400 * dx / len;
        this.sinHeading = 0x400 * dy / len;
        this.centerX =
                left[0] + right[0] >> 1;
        this.centerY =
                left[1] + right[1] >> 1;
        int cos = this.cosHeading;
        int sin = this.sinHeading;
        int[][] points = this.points;
        int index = 0;
        int length = pairs.length;
        while (index < length) {
            int[] a = points[pairs[index++]];
            int[] b = points[pairs[index++]];
            int localX = pairs[index++] * this.direction;
            int localY = pairs[index++];
            int limit = pairs[index++];
            // The stored local axis, flipped in x by direction, rotated to world space.
            int rx = localX * cos - localY * sin
                    >> 10;
            int ry = localX * sin + localY * cos
                    >> 10;
            long t =
                    ((long) (b[0] - a[0]) * rx
                            + (long) (b[1] - a[1]) * ry
                            >> 10);
            // Each end moves half the projection of b - a onto the axis, so with a 1024-long axis
            // the whole component is removed.
            int ax = (int) (rx * t >> 11);
            int ay = (int) (ry * t >> 11);
            a[0] += ax;
            a[1] += ay;
            b[0] -= ax;
            b[1] -= ay;
            int nxNeg = -ry;
            int nyPos = rx;
            long pen;
            // Along the perpendicular, separation below limit gives a negative pen, and half of it
            // is removed from each end.
            if ((pen =
                    ((long) (b[0] - a[0]) * nxNeg
                            + (long) (b[1] - a[1]) * nyPos
                            >> 10)
                            - limit) < 0L) {
                int px = (int) pen * nxNeg >> 11;
                int py = (int) pen * nyPos >> 11;
                a[0] += px;
                a[1] += py;
                b[0] -= px;
                b[1] -= py;
            }
        }
    }

    /**
     * Keeps point p1 at least limit from the line through p2 and p3, on the side chosen by
     * direction; only p1 moves.
     */
    private void clampPoints(int[] pairs) {
        int index = 0;
        int[][] points = this.points;
        int length = pairs.length;
        while (index < length) {
            int[] p1 = points[pairs[index++]];
            int[] p2 = points[pairs[index++]];
            int[] p3 = points[pairs[index++]];
            long invLen = pairs[index++];
            long limit = pairs[index++];
            long dx = p2[0] - p1[0];
            long dy = p2[1] - p1[1];
            // Perpendicular of p3 to p2, scaled to 1024 by the stored inverse length.
            long nx = -(p2[1] - p3[1]) * invLen >> 10;
            long ny = (p2[0] - p3[0]) * invLen >> 10;
            long pen;
            if ((pen =
                    (dx * nx + dy * ny >> 10)
                            - limit)
                    * this.direction < 0L) {
                // Moves p1 along the perpendicular by the shortfall.
                p1[0] = (int) (p1[0] + (pen * nx >> 10));
                p1[1] = (int) (p1[1] + (pen * ny >> 10));
            }
        }
    }

    private void pullPoints(int[] links) {
        int index = 0;
        int length = links.length;
        int[][] points = this.points;
        while (index < length) {
            int[] a = points[links[index++]];
            int[] b = points[links[index++]];
            long rest = links[index++];
            int scale = links[index++];
            long dx = b[0] - a[0];
            long dy = b[1] - a[1];
            // Square-root-free spring: rest 1000 with a measured 3000 gives 1024000 / 4000 - 512 =
            // -256, so equal-weight ends each move a quarter of the offset toward each other; a
            // measured 1000 gives 0.
            int stiff =
                    (int) ((rest << 10)
                            / ((dx * dx + dy * dy >> 10)
                            + rest))
                            - 512;
            int massA = a[6];
            int massB = b[6];
            // Differing weights divide stiffness by their sum and move each end by its own weight;
            // equal weights count as 1 each, so their value is ignored.
            if (massA != massB) {
                stiff /= massA + massB;
            } else {
                massA = 1;
                massB = 1;
            }
            if (scale != 1024) {
                stiff = stiff * scale >> 10;
            }
            long moveX = dx * stiff >> 10;
            long moveY = dy * stiff >> 10;
            a[0] -= (int) moveX * massA;
            a[1] -= (int) moveY * massA;
            b[0] += (int) moveX * massB;
            b[1] += (int) moveY * massB;
        }
    }

    /**
     * Resolves ground contact per point through the collider, sets wheel contact, crash and land
     * checks, air-turn counting and wheelie runs.
     */
    private void updateContacts() {
        Collider collider = Race.scene;
        // Points 0 to 4 collide normally; in state 9 all ten are checked except point 9.
        int limit = this.state != 9 ? 5 : 10;
        for (int index = 0; index < limit; ++index) {
            if (index != 9) {
                int isWheel =
                        index == 2 || index == 3 ? 1 : 0;
                int[] axis = this.axisA;
                if (index == 2) {
                    axis = this.axisB;
                } else if (index == 3) {
                    axis = this.axisC;
                }
                int friction =
                        isWheel != 0 ? this.wheelFriction : 512;
                // Points 5 and above get eight times the friction.
                if (index >= 5) {
                    friction <<= 3;
                }
                int contact;
                // A negated projection over 32 marks that point's flag with 1.
                if ((contact =
                        -collider.projectPoint(
                                this.points[index],
                                axis, friction >> 5, 1024)) != 0) {
                    if (contact > 32) {
                        this.setFlagOnce(index, 1, false);
                    }
                }
                boolean pushing = contact > 0;
                if (index == 2) {
                    this.rearContact = pushing;
                }
                if (index == 3) {
                    this.frontContact = pushing;
                }
                // Point 4 touching ground while running forces action 9.
                if (index == 4 && pushing
                        && this.countdown < 0) {
                    this.setPriorityInput(9);
                }
            }
        }
        ++this.stableFrames;
        if (this.rearContact | this.frontContact) {
            this.stableFrames = 0;
        } else {
            // On the first airborne step the current quadrant is the baseline.
            if (!this.turnSampled) {
                this.sideDrift = 0;
                this.lastSide = this.getSide();
                this.turnSampled = true;
            }
            if (this.turnSampled) {
                int side = this.getSide();
                // A one-quadrant change adds its sign times direction; a jump of three, 0 to 3,
                // counts as one step the other way, so crossing the wrap is still one quarter
                // turn.
                if (this.lastSide != side) {
                    if (Math.abs(
                            side - this.lastSide)
                            == 1) {
                        this.sideDrift +=
                                (side - this.lastSide)
                                        * this.direction;
                    } else if (side > this.lastSide) {
                        this.sideDrift -= this.direction;
                    } else {
                        this.sideDrift += this.direction;
                    }
                    this.lastSide = side;
                }
            }
        }
        // Landing within eight steps while a move is far from done forces action 9.
        if (this.isStable() && this.nearEnd) {
            this.setPriorityInput(9);
        }
        if (this.state != 9) {
            if (this.rearContact && !this.frontContact) {
                ++this.wheelieRun;
                this.stoppieRun = 0;
            }
            if (!this.rearContact && this.frontContact) {
                ++this.stoppieRun;
                this.wheelieRun = 0;
            }
            // Runs every step both wheels touch, not only on the landing step.
            if (this.rearContact && this.frontContact) {
                // Runs longer than 35 (wheelie) or 30 (stoppie) steps are stored as the excess
                // beyond those limits.
                if (this.wheelieRun > 35) {
                    int excessWheelie = this.wheelieRun - 35;
                    this.stats[14] = excessWheelie;
                }
                if (this.stoppieRun > 30) {
                    int excessStoppie = this.stoppieRun - 30;
                    this.stats[15] = excessStoppie;
                }
                if (this.turnSampled) {
                    int turn;
                    if (this.turnSampled) {
                        this.turnSampled = false;
                        // Rounds away from zero before the truncating divide by 4: drift 3 becomes
                        // 4 and one turn, 2 becomes 3 and none, -3 becomes -4 and adds 1 to
                        // stats[16].
                        if (this.sideDrift > 0) {
                            ++this.sideDrift;
                        }
                        if (this.sideDrift < 0) {
                            --this.sideDrift;
                        }
                        turn = this.sideDrift / 4;
                    } else {
                        turn = 0;
                    }
                    if (turn > 0) {
                        this.stats[17] += turn;
                    }
                    if (turn < 0) {
                        this.stats[16] -= turn;
                    }
                }
                // Applies items, then resets runs, streak, attempts and eventCount for the next
                // jump.
                Race.applyItems(this);
                this.wheelieRun = 0;
                this.stoppieRun = 0;
                this.lastStreak = this.streak;
                this.streak = 0;
                this.attempts = 0;
                this.eventCount = 0;
            }
        }
    }

    private boolean isDriving() {
        return this.state != 9;
    }

    /**
     * For example eight airborne steps in a row make stableFrames 8 and this false.
     */
    public final boolean isStable() {
        return this.stableFrames < 8;
    }

    void resetStreamState() {
        this.tick = 0;
        this.nextReadTick = 0;
        this.lastWrittenTick = 0;
        this.inputBits = 0;
        this.lastWrittenBits = 0;
    }

    /**
     * Needs a recording from loadRecording() or earlier recording; without one replayMode stays
     * unchanged.
     */
    public final void startReplay() {
        if (this.hasRecording()) {
            this.resetStreamState();
            this.replayReader =
                    GameData.toDataStream(this.recording);
            this.replayMode = 2;
        }
    }

    private boolean hasRecording() {
        return this.recording != null;
    }

    /**
     * On any read failure it returns quietly; fields read before the failure keep their new
     * values.
     */
    public final void loadRecording(byte[] data) {
        this.replayMode = 0;
        DataInputStream stream = GameData.toDataStream(data);
        try {
            // Skips the magic int without checking it, then reads the level, vehicle and rider
            // bytes in the order saveRecording() writes them.
            stream.readInt();
            this.level = stream.readUnsignedByte();
            this.setVehicle(stream.readUnsignedByte());
            this.rider = stream.readUnsignedByte();
            // The score int is read and not kept.
            stream.readInt();
            this.recording = new byte[stream.readInt()];
            GameData.readFully(stream, this.recording);
        } catch (Exception ex) {
            return;
        } finally {
            GameData.closeQuietly(stream);
        }
    }

    public final byte[] saveRecording() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(stream);
        try {
            // Header layout is int magic, then level, vehicle and rider bytes, then int score, int
            // length and the input bytes. loadRecording() reads the fields in this same order.
            writer.writeInt(1313822035);
            writer.writeByte(this.level);
            writer.writeByte(this.vehicle);
            writer.writeByte(this.rider);
            writer.writeInt(this.score);
            writer.writeInt(this.recording.length);
            writer.write(this.recording);
        } catch (Exception ex) {
            return null;
        } finally {
            GameData.closeQuietly(writer);
        }
        // Once serialised, the input stream is dropped, so a second call fails on the null
        // recording and returns null.
        this.recording = null;
        return stream.toByteArray();
    }

    /**
     * Replaces only the action code, leaving movement bits, and only while running.
     */
    public final void setPriorityInput(int bits) {
        if (this.countdown < 0) {
            this.inputBits &= ~0xF;
            this.inputBits |= bits;
        }
    }

    /**
     * Applies an action code: action 8 queues a half spin, buffered codes may be pushed for later,
     * and other changes switch state and restart progress.
     */
    private void performAction(int action, boolean queued) {
        if (!this.isActive() && action != 9) {
            return;
        }
        if (action == 7) {
            // Action 7 always starts cooldown slot 4 once free, even when the heading check below
            // then skips it.
            int cooldownSlot = 4;
            if (this.cooldowns[cooldownSlot] > 0) {
                return;
            }
            this.startCooldown(4);
            // Needs |cosHeading| of at least 724 out of 1024.
            if (Math.abs(this.cosHeading) < 724) {
                return;
            }
        }
        int currentFlag = GameData.getPixel(562, this.state, 6) != 0 ? 1 : 0;
        int newFlag = GameData.getPixel(562, action, 6) != 0 ? 1 : 0;
        if (!queued) {
            int buffered;
            // Column 7 marks a buffered action; attempts rises even if the action then runs at
            // once.
            if ((buffered = GameData.getPixel(562, action, 7) != 0 ? 1 : 0) != 0
                    && this.pendingCount < 4) {
                ++this.attempts;
            }
            // A buffered action is pushed when neither the current nor the new state has column 6
            // set; with the stack full it is dropped, but the method still returns.
            if (buffered != 0
                    && this.isActive() && currentFlag == 0
                    && newFlag == 0) {
                if (this.pendingCount < 4) {
                    this.pendingActions
                            [++this.pendingCount] = action;
                }
                return;
            }
        }
        // Action 8 never changes state.
        if (action == 8) {
            this.targetSpin += 512;
        } else if (this.state != action) {
            if (action == 9) {
                this.clearStats(true);
                this.clearCooldowns();
                // Action 9 restarts the countdown at 75 steps and saves the lane. It also
                // schedules a spin reset if a spin was still turning.
                this.countdown = 75;
                if (this.targetSpin > this.spinAngle) {
                    this.spinReset = true;
                }
                this.lanePosition = this.midX;
                Race.scene.refreshKart(this);
            } else if (action == 12) {
                Race.scene.refreshKart(this);
            } else {
                this.maxProgress = Kart.lookupStep(action);
            }
            this.state = action;
            this.progress = 0;
        }
    }

    /**
     * Returns to state 0 with the frame count of its shape.
     */
    private void resetState() {
        this.state = 0;
        this.progress = 0;
        this.maxProgress = Kart.lookupStep(this.state);
    }

    /**
     * Skipped when bit 0 of Race.raceFlags is set; with onlyIfClear it keeps an existing nonzero
     * flag.
     */
    private void setFlagOnce(int index, int value,
                             boolean onlyIfClear) {
        if ((Race.raceFlags & 0x1) == 0
                && (!onlyIfClear
                || this.flags[index] == 0)) {
            this.setFlag(index, value);
        }
    }

    private final void setFlag(int index, int value) {
        this.flags[index] = (byte) value;
    }

    public final int getPointX(int index) {
        return this.points[index][0];
    }

    public final int getPointY(int index) {
        return this.points[index][1];
    }

    /**
     * Frame count is sample 0 of the shape resource named in column 3 of table 562.
     */
    private static int lookupStep(int action) {
        return GameData.getSample(
                GameData.getPixel(562, action, 3), 0);
    }

    /**
     * keepTallies true clears only stats and run counters, leaving tallies intact.
     */
    private void clearStats(boolean keepTallies) {
        this.turnSampled = false;
        this.eventCount = 0;
        this.wheelieRun = 0;
        this.stoppieRun = 0;
        for (int i = 0; i < 18; ++i) {
            if (!keepTallies) {
                this.tallies[i] = 0;
            }
            this.stats[i] = 0;
        }
    }

    /**
     * Quadrant of the rear-to-front wheel vector: 0 for dx >= 0 and dy <= 0, 1 for dx < 0 and dy
     * <= 0, 2 for dx < 0 and dy > 0, 3 for dx >= 0 and dy > 0.
     */
    private final int getSide() {
        int[] rear = this.points[2];
        int[] front = this.points[3];
        int dx = front[0] - rear[0];
        int dy = front[1] - rear[1];
        if (dy <= 0) {
            if (dx >= 0) {
                return 0;
            }
            return 1;
        } else {
            if (dx >= 0) {
                return 3;
            }
            return 2;
        }
    }
}
