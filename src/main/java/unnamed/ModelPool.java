/*
 * Holds per-kart physics bodies, a 13-joint skeleton and an 8-corner box, in static parallel
 * arrays indexed like Race.entities. update(index) saves the current transforms into the prev
 * arrays, then rebuilds them from the live Kart or, for an inactive kart, from its box. setPose
 * seeds the box and skeleton from a kart's current and previous pose, and constrain advances them
 * one Verlet step. The arrays are static, so allocate must run before any other call, and it
 * replaces the tables for every instance.
 */
package unnamed;

// Per-kart body state: a skeleton and a box, plus the transforms derived
// from the kart on each update.
public final class ModelPool {

    // Shift between kart coordinates and the finer body coordinates.
    private int depthShift = 5;
    /**
     * Shared scratch for setPose, where they hold the positions shifted back up by depthShift.
     */
    private static Vec3 scratchA = new Vec3();
    private static Vec3 scratchB = new Vec3();

    /**
     * Each array has the length given to allocate and one entry per entity index. The prev arrays
     * hold the values from before the most recent update.
     */
    private static Vec3[]     positions;
    private static Matrix[]   rotations, altRotations, prevRotations;
    private static Vec3[]     prevPositions;
    private static Matrix[]   prevAltRotations;
    private static Vec3[]     frontWheels, rearWheels;
    private static Matrix[]   wheelRotations;
    private static Skeleton[] skeletons;
    private static Polyhedron[] boxes;

    /**
     * Stores nothing, so all storage comes from allocate.
     */
    public ModelPool(int count) {
        
    }

    public final void allocate(int count) {
        skeletons       = new Skeleton[count];
        boxes          = new Polyhedron[count];
        positions       = new Vec3[count];
        rotations       = new Matrix[count];
        altRotations    = new Matrix[count];
        prevPositions      = new Vec3[count];
        prevRotations  = new Matrix[count];
        prevAltRotations = new Matrix[count];
        frontWheels     = new Vec3[count];
        rearWheels       = new Vec3[count];
        wheelRotations  = new Matrix[count];
        
        for (int i = 0; i < count; i++) {
            skeletons[i]       = new Skeleton();
            // Every box is built with the same argument 191.
            boxes[i]          = new Polyhedron(191);
            positions[i]       = new Vec3();
            rotations[i]       = new Matrix();
            altRotations[i]    = new Matrix();
            prevPositions[i]      = new Vec3();
            prevRotations[i]  = new Matrix();
            prevAltRotations[i] = new Matrix();
            frontWheels[i]     = new Vec3();
            rearWheels[i]       = new Vec3();
            wheelRotations[i]  = new Matrix();
        }
    }

    // Rebuild one table entry from the live Kart, keeping the previous
    // position and rotations for the next setPose().
    public final void update(int index) {
        Kart kart = Race.entities[index];
        Skeleton skeleton = skeletons[index];
        Vec3 position = positions[index];
        Matrix rotation = rotations[index];
        Matrix altRotation = altRotations[index];
        Vec3 rearWheel = rearWheels[index];
        Vec3 frontWheel = frontWheels[index];
        Matrix wheelRotation = wheelRotations[index];
        // The copies are made before anything is overwritten. An inactive kart never rewrites
        // altRotation, so its prev and current alt rotations end up equal.
        prevRotations[index].copyFrom(rotation);
        prevPositions[index].copy(position);

        prevAltRotations[index].copyFrom(altRotation);

        Matrix scratchMatrix = Matrix.scratch;

        int kartX = kart.midX;
        int kartY = kart.midY;
        // Each kart sits at its own depth of index × (512 << 5) = index × 16384, negated. For
        // example, index 2 gives -32768.
        int kartZ = -(index * (512 << depthShift));

        if (kart.isActive() == false) {
            // Inactive karts take their transforms from the box.
            Polyhedron box = boxes[index];
            rotation.copyFrom(box.frame);
            position.copy(box.center);
            rearWheel.copy(box.rearWheel);
            frontWheel.copy(box.frontWheel);
            wheelRotation.copyFrom(box.frame);
        } else {
            int heading = kart.direction;
            int sinHeading = kart.sinHeading;
            int cosHeading = kart.cosHeading;
            // Both components are scaled by the direction, so a direction of -1 negates them. The
            // block below then adds a flip for negative directions.
            rotation.setRotationZ(cosHeading * heading, sinHeading * heading);
            position.set(kartX, kartY, kartZ);
            altRotation.copyFrom(Matrix.identity);

            // The axes -X, Y and -Z form a half turn about y. It is applied to altRotation as
            // well, so both matrices carry the flip.
            if (heading < 0) {
                scratchMatrix.xAxis.copy(Vec3.NEG_UNIT_X);
                scratchMatrix.yAxis.copy(Vec3.UNIT_Y);
                scratchMatrix.zAxis.copy(Vec3.NEG_UNIT_Z);
                altRotation.preMultiply(scratchMatrix);
                rotation.preMultiply(scratchMatrix);
            }

            rearWheel.set(
                kart.getPointX(2) - kartX,
                kart.getPointY(2) - kartY,
                0
            );
            // Wheel points 2 and 3 are taken as offsets from the kart middle with z 0, and the
            // inverse rotation moves them into the kart's frame. They are transformed back further
            // down, after any spin.
            rotation.rotateVectorInverse(rearWheel);

            frontWheel.set(
                kart.getPointX(3) - kartX,
                kart.getPointY(3) - kartY,
                0
            );
            rotation.rotateVectorInverse(frontWheel);

            // Row 577 gives, per joint, the kart point index and a z value that is shifted left by
            // 10.
            for (int joint = 0; joint < 13; joint++) {
                int point = GameData.getPixel(577, joint, 0);
                int z = GameData.getPixel(577, joint, 1) << 10;

                // Like the wheels, joints are stored as offsets from the kart middle in the kart's
                // local frame.
                int px = kart.getPointX(point) - kartX;
                int py = kart.getPointY(point) - kartY;
                skeleton.joints[joint].set(px, py, z);
                rotation.rotateVectorInverse(skeleton.joints[joint]);
            }

            // Store each bone's start joint and its normalised direction.
            for (int bone = 0; bone < 8; bone++) {
                int i = GameData.getPixel(578, bone, 0);
                int j = GameData.getPixel(578, bone, 1);

                Vec3 jointA = skeleton.joints[i];
                Vec3 jointB = skeleton.joints[j];
                skeleton.boneStarts[bone].copy(jointA);

                int dx = (jointB.x - jointA.x);
                int dy = (jointB.y - jointA.y);

                // Shifting by 10 before dividing by len puts the direction on a scale of 1024. For
                // example, dx 3, dy 4 and len 5 become 614 and 819. When len is 0, both stay 0.
                int len = GameScreen.fixedHypot(dx, dy);
                if (len != 0) {
                    dx = ((dx << 10)) / len;
                    dy = ((dy << 10)) / len;
                }
                skeleton.boneFrames[bone].setRotationZ(dx, dy);
            }

            // A spin turns both rotations by spinAngle angle units.
            if (kart.spinAngle > 0) {
                scratchMatrix.setRotationY(
                    GameScreen.cosFixed(kart.spinAngle),
                    GameScreen.sinFixed(kart.spinAngle)
                );
                altRotation.preMultiply(scratchMatrix);
                rotation.preMultiply(scratchMatrix);
            }

            // This runs after the spin was premultiplied, so the wheel points and bone starts
            // include the spin.
            rotation.transformPoint(rearWheel, position);
            rotation.transformPoint(frontWheel, position);

            // The wheel angle comes from the rear wheel's x after the transform, scaled down by 32.
            int wheelSin = GameScreen.sinFixed(rearWheel.x >> 5);
            // The sine term is negated and multiplied by the heading, so a mirrored kart turns its
            // wheels the other way.
            wheelRotation.setRotationZ(
                GameScreen.cosFixed(rearWheel.x >> 5),
                -wheelSin * heading
            );
            wheelRotation.applyTo(rotation);

            for (int bone = 0; bone < 8; bone++) {
                rotation.transformPoint(skeleton.boneStarts[bone], position);
                skeleton.boneFrames[bone].applyTo(rotation);
            }
        }

        // Positions and wheel points are stored shifted down by depthShift in both branches, while
        // rotations are not. setPose shifts the positions back up before using them.
        position.shiftDown(depthShift);
        rearWheel.shiftDown(depthShift);
        frontWheel.shiftDown(depthShift);
    }

    public final void setPose(Kart kart) {
        // Must give the same index that update used for this kart.
        int index = Race.indexOfEntity(kart);

        Polyhedron polyhedron = boxes[index];

        Vec3 position = positions[index];
        Vec3 prevPosition = prevPositions[index];
        Matrix rotation = rotations[index];
        Matrix prevRotation = prevRotations[index];

        scratchA.copy(position);
        scratchA.shiftUp(depthShift);
        scratchB.copy(prevPosition);
        scratchB.shiftUp(depthShift);
        // Both the current and the previous pose are passed. constrain treats each corner minus
        // its previous corner as motion.
        polyhedron.transform(scratchA, rotation, scratchB, prevRotation);

        Skeleton skeleton = skeletons[index];
        Matrix altRotation = altRotations[index];
        Matrix prevAltRotation = prevAltRotations[index];

        skeleton.owner = kart;

        int riderX = kart.riderCenterX;
        int riderY = kart.riderCenterY;
        int prevRiderX = kart.prevRiderX;
        int prevRiderY = kart.prevRiderY;

        int direction = kart.direction;

        // The tail point is mirrored through the rider's previous centre, so the tail lies as far
        // beyond it as the centre is before it.
        skeleton.head.set(prevRiderX, prevRiderY, 0);
        skeleton.tail.set(
            prevRiderX - (riderX - prevRiderX),
            prevRiderY - (riderY - prevRiderY),
            0
        );

        // Columns 0 and 1 of each point row are its current x and y, and columns 2 and 3 are its
        // previous x and y.
        int[][] points = kart.points;

        for (int joint = 0; joint < 13; joint++) {
            int point = GameData.getPixel(577, joint, 0);
            int z = GameData.getPixel(577, joint, 1) << 10;

            int px = points[point][0];
            int py = points[point][1];
            int prevPx = points[point][2];
            int prevPy = points[point][3];

            int dx = px - riderX;
            int dy = py - riderY;

            int dxPrev = prevPx - prevRiderX;
            int dyPrev = prevPy - prevRiderY;

            // Multiplying by the direction mirrors the offsets before rotation. A point at riderX
            // + 10 with direction -1 becomes -10.
            dx = (dx * direction);
            dxPrev = (dxPrev * direction);

            skeleton.joints[joint].set(dx, dy, z);
            // Joints are set as offsets from the rider's centre, passed through the rotation, then
            // moved back to world space.
            altRotation.rotateVector(skeleton.joints[joint]);
            skeleton.joints[joint].translate(riderX, riderY, 0);

            // Previous joints are built the same way from the previous centre and prevAltRotation.
            // The difference between each joint and its previous joint is its starting motion.
            skeleton.prevJoints[joint].set(dxPrev, dyPrev, z);
            prevAltRotation.rotateVector(skeleton.prevJoints[joint]);
            skeleton.prevJoints[joint].translate(prevRiderX, prevRiderY, 0);
        }
    }

    // One Verlet step for the box and the skeleton: each point moves by
    // its last displacement minus gravity, x is clamped, then the
    // constraints are relaxed.
    public final void constrain(int index) {
        Polyhedron box = boxes[index];
        Vec3 tmpA = Vec3.tmp1;
        Vec3 tmpB = Vec3.tmp2;

        // Worked step: a corner at y 1000 whose previous y was 1100 moves by -100 - 256 = -356. It
        // lands at 644, and 1000 becomes its previous y.
        for (int v = 0; v < 8; v++) {
            Vec3 a = box.corners[v];
            Vec3 b = box.prevCorners[v];

            tmpA.copy(a);
            tmpB.sub(a, b);
            tmpB.y -= 256;

            a.add(tmpB);

            if (a.x < Polyhedron.minX) {
                a.x = Polyhedron.minX;
            }

            if (a.x > Polyhedron.maxX) {
                a.x = Polyhedron.maxX;
            }

            // The previous corner takes the position from before the move, not the clamped result.
            box.prevCorners[v].copy(tmpA);
        }

        // Two relaxation passes for the box, three for the skeleton below; fewer passes leave
        // constraints looser.
        box.relax();
        box.relax();

        box.updateFrame();

        Skeleton skeleton = skeletons[index];

        // This is the same step as for the box, but with skeleton.gravity instead of a fixed 256.
        for (int j = 0; j < 13; j++) {
            Vec3 a = skeleton.joints[j];
            Vec3 b = skeleton.prevJoints[j];

            tmpA.copy(a);
            tmpB.sub(a, b);
            tmpB.y -= skeleton.gravity;

            a.add(tmpB);

            if (a.x < Skeleton.minX) {
                a.x = Skeleton.minX;
            }

            if (a.x > Skeleton.maxX) {
                a.x = Skeleton.maxX;
            }

            skeleton.prevJoints[j].copy(tmpA);
        }

        skeleton.solveJoints();
        skeleton.solveJoints();
        skeleton.solveJoints();
        
        // After this, tail holds joint 0 from the previous step and head holds the current joint
        // 0, replacing the mirrored points set by setPose.
        skeleton.tail.copy(skeleton.head);
        skeleton.head.copy(skeleton.joints[0]);
        
        // Re-snapshot bone start joints after the constraint passes.
        for (int i = 0; i < 8; i++) {
            int j = GameData.getPixel(578, i, 0);
            skeleton.boneStarts[i].copy(skeleton.joints[j]);
        }
        
        skeleton.updateBoneFrames();
    }

    /**
     * These getters return the stored objects themselves, so writing to a result changes the
     * pool's state.
     */
    public final Vec3 getHead(int index) {
        Skeleton skeleton = skeletons[index];
        return skeleton.head;
    }

    public final Vec3 getTail(int index) {
        Skeleton skeleton = skeletons[index];
        return skeleton.tail;
    }

    public final Vec3 getBoxCenter(int index) {
        Polyhedron box = boxes[index];
        return box.center;
    }

    // Hands the skeleton and box points of one kart to the collider.
    public final void emitParticles(Collider collider, int index) {
        // The skeleton is emitted first and the box second, each with its current and previous
        // points.
        collider.emitParticles(skeletons[index].flags, skeletons[index].joints, skeletons[index].prevJoints);
        collider.emitParticles(boxes[index].flags, boxes[index].corners, boxes[index].prevCorners);
    }

    public final Vec3 getPosition(int index) {
        return positions[index];
    }

    /**
     * altRotations carries only the mirror flip and the spin, never the heading rotation.
     */
    public final Matrix getRotation(int index, boolean world) {
        if (world) {
            return altRotations[index];
        } else {
            return rotations[index];
        }
    }

    public final Vec3 getWheel(int index, boolean front) {
        if (front) {
            return frontWheels[index];
        } else {
            return rearWheels[index];
        }
    }

    public final Matrix getWheelRotation(int index) {
        return wheelRotations[index];
    }

    public final Vec3 getBoneStart(int index, int slot) {
        Skeleton skeleton = skeletons[index];
        return skeleton.boneStarts[slot];
    }

    public final Matrix getBoneFrame(int index, int slot) {
        Skeleton skeleton = skeletons[index];
        return skeleton.boneFrames[slot];
    }
}
