package unnamed;

// Per-kart body state: a skeleton and a mesh, plus the transforms derived
// from the kart on each update.
public final class ModelPool {

    // Shift between kart coordinates and the finer body coordinates.
    private int depthShift = 5;
    /**
     * Shared scratch vectors used by setPose, so calls must not overlap.
     */
    private static Vec3 scratchA = new Vec3();
    private static Vec3 scratchB = new Vec3();

    private static Vec3[]     positions;
    private static Matrix[]   rotations, altRotations, localRotations;
    private static Vec3[]     velocities;
    private static Matrix[]   worldTransforms;
    private static Vec3[]     startPoints, endPoints;
    private static Matrix[]   baseTransforms;
    private static Skeleton[] skeletons;
    private static Polyhedron[] meshes;

    /**
     * Tables are static and only created by allocate(), which must run before any other method.
     */
    public ModelPool(int count) {
        
    }

    public final void allocate(int count) {
        skeletons       = new Skeleton[count];
        meshes          = new Polyhedron[count];
        positions       = new Vec3[count];
        rotations       = new Matrix[count];
        altRotations    = new Matrix[count];
        velocities      = new Vec3[count];
        localRotations  = new Matrix[count];
        worldTransforms = new Matrix[count];
        startPoints     = new Vec3[count];
        endPoints       = new Vec3[count];
        baseTransforms  = new Matrix[count];
        
        for (int i = 0; i < count; i++) {
            skeletons[i]       = new Skeleton();
            // Every mesh is built with the same argument 191.
            meshes[i]          = new Polyhedron(191);
            positions[i]       = new Vec3();
            rotations[i]       = new Matrix();
            altRotations[i]    = new Matrix();
            velocities[i]      = new Vec3();
            localRotations[i]  = new Matrix();
            worldTransforms[i] = new Matrix();
            startPoints[i]     = new Vec3();
            endPoints[i]       = new Vec3();
            baseTransforms[i]  = new Matrix();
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
        Vec3 endPoint = endPoints[index];
        Vec3 startPoint = startPoints[index];
        Matrix baseTransform = baseTransforms[index];
        // The previous rotation and position are saved first, before this update overwrites them;
        // setPose reads them back as the prior state.
        localRotations[index].copyFrom(rotation);
        velocities[index].copy(position);

        worldTransforms[index].copyFrom(altRotation);

        Matrix scratchMatrix = Matrix.scratch;

        int kartX = kart.midX;
        int kartY = kart.midY;
        // Each kart gets its own depth layer 512 kart units apart, scaled up by depthShift; with
        // shift 5, kart 2 sits at -32768.
        int kartZ = -(index * (512 << depthShift));

        if (kart.isActive() == false) {
            // Inactive karts take their transforms from the mesh.
            Polyhedron mesh = meshes[index];
            rotation.copyFrom(mesh.frame);
            position.copy(mesh.s1);
            endPoint.copy(mesh.s2);
            startPoint.copy(mesh.s3);
            baseTransform.copyFrom(mesh.frame);
        } else {
            int heading = kart.direction;
            int sinHeading = kart.sinHeading;
            int cosHeading = kart.cosHeading;
            // direction multiplies the heading terms, so its sign mirrors the rotation.
            rotation.setRotationZ(cosHeading * heading, sinHeading * heading);
            position.set(kartX, kartY, kartZ);
            altRotation.copyFrom(Matrix.identity);

            // A negative direction flips x and z, turning the body to face the other way.
            if (heading < 0) {
                scratchMatrix.xAxis.copy(Vec3.NEG_UNIT_X);
                scratchMatrix.yAxis.copy(Vec3.UNIT_Y);
                scratchMatrix.zAxis.copy(Vec3.NEG_UNIT_Z);
                altRotation.preMultiply(scratchMatrix);
                rotation.preMultiply(scratchMatrix);
            }

            endPoint.set(
                kart.getPointX(2) - kartX,
                kart.getPointY(2) - kartY,
                0
            );
            rotation.rotateVectorInverse(endPoint);

            startPoint.set(
                kart.getPointX(3) - kartX,
                kart.getPointY(3) - kartY,
                0
            );
            rotation.rotateVectorInverse(startPoint);

            // Row 577 gives, per joint, the kart point index and a height that is shifted left by
            // 10.
            for (int joint = 0; joint < 13; joint++) {
                int animFrame = GameData.getPixel(577, joint, 0);
                int scale = GameData.getPixel(577, joint, 1) << 10;

                int px = kart.getPointX(animFrame) - kartX;
                int py = kart.getPointY(animFrame) - kartY;
                skeleton.joints[joint].set(px, py, scale);
                rotation.rotateVectorInverse(skeleton.joints[joint]);
            }

            // Store each bone's start joint and its normalised direction.
            for (int bone = 0; bone < 8; bone++) {
                int i = GameData.getPixel(578, bone, 0);
                int j = GameData.getPixel(578, bone, 1);

                Vec3 jointA = skeleton.joints[i];
                Vec3 jointB = skeleton.joints[j];
                skeleton.tmpJoints[bone].copy(jointA);

                int dx = (jointB.x - jointA.x);
                int dz = (jointB.y - jointA.y);

                // A zero-length bone keeps its raw zero offsets instead of dividing by zero;
                // otherwise the direction is scaled to length 1024.
                int len = GameScreen.fixedHypot(dx, dz);
                if (len != 0) {
                    dx = ((dx << 10)) / len;
                    dz = ((dz << 10)) / len;
                }
                skeleton.joss[bone].setRotationZ(dx, dz);
            }

            // A spin turns both rotations by spinAngle angle units.
            if (kart.spinAngle > 0) {
                int spinAngle = kart.spinAngle;
                scratchMatrix.setRotationY(
                    GameScreen.cosFixed(spinAngle),
                    GameScreen.sinFixed(spinAngle)
                );
                altRotation.preMultiply(scratchMatrix);
                rotation.preMultiply(scratchMatrix);
            }

            rotation.transformPoint(endPoint, position);
            rotation.transformPoint(startPoint, position);

            // The pitch comes from the end point's x after apply, scaled down by 32.
            int steerPitch = GameScreen.sinFixed(endPoint.x >> 5);
            baseTransform.setRotationZ(
                GameScreen.cosFixed(endPoint.x >> 5),
                -steerPitch * heading
            );
            baseTransform.applyTo(rotation);

            for (int bone = 0; bone < 8; bone++) {
                rotation.transformPoint(skeleton.tmpJoints[bone], position);
                skeleton.joss[bone].applyTo(rotation);
            }
        }

        // Stored points are scaled back to kart units; setPose shifts them up again before use.
        position.shiftDown(depthShift);
        endPoint.shiftDown(depthShift);
        startPoint.shiftDown(depthShift);
    }

    public final void setPose(Kart kart) {
        int kartIdx = Race.indexOfEntity(kart);

        Polyhedron polyhedron = meshes[kartIdx];

        Vec3 position = positions[kartIdx];
        Vec3 velocity = velocities[kartIdx];
        Matrix rotation = rotations[kartIdx];
        Matrix localRotation = localRotations[kartIdx];

        scratchA.copy(position);
        scratchA.shiftUp(depthShift);
        scratchB.copy(velocity);
        scratchB.shiftUp(depthShift);
        polyhedron.transform(scratchA, rotation, scratchB, localRotation);

        Skeleton skeleton = skeletons[kartIdx];
        Matrix altRotation = altRotations[kartIdx];
        Matrix worldTransform = worldTransforms[kartIdx];

        skeleton.owner = kart;

        int headX = kart.rearCenterX;
        int headY = kart.rearCenterY;
        int tailX = kart.prevRearX;
        int tailY = kart.prevRearY;

        int direction = kart.direction;

        // The tail point is mirrored through the previous rear, so scratchB lies as far beyond it
        // as the head is before it.
        skeleton.tmp1.set(tailX, tailY, 0);
        skeleton.tmp2.set(
            tailX - (headX - tailX),
            tailY - (headY - tailY),
            0
        );

        int[][] points = kart.points;

        for (int joint = 0; joint < 13; joint++) {
            int animFrame = GameData.getPixel(577, joint, 0);
            int height = GameData.getPixel(577, joint, 1) << 10;

            int px = points[animFrame][0];
            int py = points[animFrame][1];
            int prevPx = points[animFrame][2];
            int prevPy = points[animFrame][3];

            int dx = px - headX;
            int dy = py - headY;

            int dxPrev = prevPx - tailX;
            int dyPrev = prevPy - tailY;

            // Offsets are mirrored by direction before the rotation offsets are applied.
            dx = (dx * direction);
            dxPrev = (dxPrev * direction);

            skeleton.joints[joint].set(dx, dy, height);
            // Joints are set as offsets from the head, passed through the rotation, then moved
            // back to world space.
            altRotation.rotateVector(skeleton.joints[joint]);
            skeleton.joints[joint].translate(headX, headY, 0);

            skeleton.tris[joint].set(dxPrev, dyPrev, height);
            worldTransform.rotateVector(skeleton.tris[joint]);
            skeleton.tris[joint].translate(tailX, tailY, 0);
        }
    }

    // One Verlet step for the mesh and the skeleton: each point moves by
    // its last displacement minus gravity, x is clamped, then the
    // constraints are relaxed.
    public final void constrain(int index) {
        Polyhedron mesh = meshes[index];
        Vec3 tmpA = Vec3.tmp1;
        Vec3 tmpB = Vec3.tmp2;

        for (int v = 0; v < 8; v++) {
            Vec3 a = mesh.hull[v];
            Vec3 b = mesh.bounding[v];

            tmpA.copy(a);
            tmpB.sub(a, b);
            // Each step subtracts a fixed gravity of 256 from y.
            tmpB.y -= 256;

            a.add(tmpB);

            if (a.x < Polyhedron.minX) {
                a.x = Polyhedron.minX;
            }

            if (a.x > Polyhedron.maxX) {
                a.x = Polyhedron.maxX;
            }

            // The pre-move position becomes the previous one, so the next step's velocity is this
            // displacement.
            mesh.bounding[v].copy(tmpA);
        }

        // Two relaxation passes for the mesh, three for the skeleton below; fewer passes leave
        // constraints looser.
        mesh.relax();
        mesh.relax();

        mesh.updateFrame();

        Skeleton skeleton = skeletons[index];

        for (int j = 0; j < 13; j++) {
            Vec3 a = skeleton.joints[j];
            Vec3 b = skeleton.tris[j];

            tmpA.copy(a);
            tmpB.sub(a, b);
            tmpB.y -= skeleton.scale;

            a.add(tmpB);

            if (a.x < Skeleton.minX) {
                a.x = Skeleton.minX;
            }

            if (a.x > Skeleton.maxX) {
                a.x = Skeleton.maxX;
            }

            skeleton.tris[j].copy(tmpA);
        }

        skeleton.solveJoints();
        skeleton.solveJoints();
        skeleton.solveJoints();
        
        Skeleton skel = skeleton;
        
        // The old head becomes the tail before joint 0 becomes the new head, so the order matters.
        skel.tmp2.copy(skel.tmp1);
        skel.tmp1.copy(skel.joints[0]);
        
        // Re-snapshot bone start joints after the constraint passes.
        for (int i = 0; i < 8; i++) {
            int j = GameData.getPixel(578, i, 0);
            skel.tmpJoints[i].copy(skel.joints[j]);
        }
        
        skel.applyLimits();
    }

    public final Vec3 getHead(int index) {
        Skeleton skeleton = skeletons[index];
        return skeleton.tmp1;
    }

    public final Vec3 getTail(int index) {
        Skeleton skeleton = skeletons[index];
        return skeleton.tmp2;
    }

    public final Vec3 getRoot(int index) {
        Polyhedron mesh = meshes[index];
        return mesh.s1;
    }

    // Hands the skeleton and mesh points of one kart to the collider.
    public final void render(Collider collider, int index) {
        collider.updateParticles(skeletons[index].flipped, skeletons[index].joints, skeletons[index].tris);
        collider.updateParticles(meshes[index].flipped, meshes[index].hull, meshes[index].bounding);
    }

    public final Vec3 getPosition(int index) {
        return positions[index];
    }

    public final Matrix getRotation(int index, boolean world) {
        if (world) {
            return altRotations[index];
        } else {
            return rotations[index];
        }
    }

    public final Vec3 getPoint(int index, boolean alt) {
        if (alt) {
            return startPoints[index];
        } else {
            return endPoints[index];
        }
    }

    public final Matrix getBaseTransform(int index) {
        return baseTransforms[index];
    }

    public final Vec3 getJoint(int index, int slot) {
        Skeleton skeleton = skeletons[index];
        return skeleton.tmpJoints[slot];
    }

    public final Matrix getBoneTransform(int index, int slot) {
        Skeleton skeleton = skeletons[index];
        return skeleton.joss[slot];
    }
}
