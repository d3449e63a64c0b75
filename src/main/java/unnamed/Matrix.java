/*
 * Holds a 3×3 rotation in 10-bit fixed point (1024 = 1.0) as three axis vectors that act as the
 * matrix columns. The setters fill the axes directly. rotateVector and transformPoint multiply a
 * vector by the columns, and rotateVectorInverse multiplies by the rows, which is the transpose.
 * applyTo and preMultiply compose two matrices. The static instances are shared and mutable, so
 * any caller that writes to one changes it for every other user.
 */
package unnamed;

public final class Matrix {
    public Vec3 xAxis;
    public Vec3 yAxis;
    public Vec3 zAxis;
    public static final Matrix identity;
    public static final Matrix scratch;
    /**
     * Working copy used only by preMultiply; its contents are overwritten on each call.
     */
    private static final Matrix temp;

    static {
        identity = new Matrix();
        scratch = new Matrix();
        temp = new Matrix();
    }

    public Matrix() {
        this.xAxis = new Vec3(Vec3.UNIT_X);
        this.yAxis = new Vec3(Vec3.UNIT_Y);
        this.zAxis = new Vec3(Vec3.UNIT_Z);
    }

    public final void resetBasis() {
        this.xAxis.copy(Vec3.UNIT_X);
        this.yAxis.copy(Vec3.UNIT_Y);
        this.zAxis.copy(Vec3.UNIT_Z);
    }

    public final String toString() {
        return null;
    }

    public final void copyFrom(final Matrix source) {
        this.xAxis.copy(source.xAxis);
        this.yAxis.copy(source.yAxis);
        this.zAxis.copy(source.zAxis);
    }

    /**
     * Sets a rotation about the y axis from a cosine and sine already scaled by 1024. For example,
     * cos 1024 and sin 0 give the identity, while cos 0 and sin 1024 map the x axis to (0, 0,
     * -1024).
     */
    public final void setRotationY(final int cos, final int sin) {
        this.xAxis.x = cos;
        this.xAxis.y = 0;
        this.xAxis.z = -sin;
        this.yAxis.copy(Vec3.UNIT_Y);
        this.zAxis.x = sin;
        this.zAxis.y = 0;
        this.zAxis.z = cos;
    }

    /**
     * Same convention about the z axis: cos 0 and sin 1024 turn the x axis into (0, 1024, 0) and
     * the y axis into (-1024, 0, 0).
     */
    public final void setRotationZ(final int cos, final int sin) {
        this.xAxis.x = cos;
        this.xAxis.y = sin;
        this.xAxis.z = 0;
        this.yAxis.x = -sin;
        this.yAxis.y = cos;
        this.yAxis.z = 0;
        this.zAxis.copy(Vec3.UNIT_Z);
    }

    // rebuilds the y and z axes from the x axis via cross products, in 10-bit fixed point
    public final void orthonormalize() {
        // Both new axes are built from the x axis before it is normalized. Longs hold the products
        // and the later << 10, which could overflow an int.
        final long zx = this.zAxis.x;
        final long zy = this.zAxis.y;
        final long zz = this.zAxis.z;
        final long xx = this.xAxis.x;
        final long xy = this.xAxis.y;
        final long xz = this.xAxis.z;
        // newY is z cross x and newZ is x cross newY, each shifted right by 10 to stay at scale
        // 1024.
        final long newYx = zy * xz - zz * xy >> 10;
        final long newYy = zz * xx - zx * xz >> 10;
        final long newYz = zx * xy - zy * xx >> 10;
        final long newZx = xy * newYz - xz * newYy >> 10;
        final long newZy = xz * newYx - xx * newYz >> 10;
        final long newZz = xx * newYy - xy * newYx >> 10;
        this.xAxis.normalize();
        long length;
        // A zero length is replaced by 1 so the divisions below never divide by zero.
        if ((length = GameScreen.fixedSqrtLong(newYx * newYx + newYy * newYy + newYz * newYz >> 10)) == 0L) {
            length = 1L;
        }
        this.yAxis.x = (int)((newYx << 10) / length);
        this.yAxis.y = (int)((newYy << 10) / length);
        this.yAxis.z = (int)((newYz << 10) / length);
        if ((length = GameScreen.fixedSqrtLong(newZx * newZx + newZy * newZy + newZz * newZz >> 10)) == 0L) {
            length = 1L;
        }
        this.zAxis.x = (int)((newZx << 10) / length);
        this.zAxis.y = (int)((newZy << 10) / length);
        this.zAxis.z = (int)((newZz << 10) / length);
    }

    public final void rotateVector(final Vec3 v) {
        final int x = v.x;
        final int y = v.y;
        final int z = v.z;
        // Computes x times xAxis plus y times yAxis plus z times zAxis, shifted down by 10. The
        // components are read into locals first because v is overwritten in place.
        v.x = (x * this.xAxis.x + y * this.yAxis.x + z * this.zAxis.x >> 10);
        v.y = (x * this.xAxis.y + y * this.yAxis.y + z * this.zAxis.y >> 10);
        v.z = (x * this.xAxis.z + y * this.yAxis.z + z * this.zAxis.z >> 10);
    }

    public final void rotateVectorInverse(final Vec3 v) {
        final int x = v.x;
        final int y = v.y;
        final int z = v.z;
        // Dots v with each axis, which multiplies by the transpose; this undoes rotateVector only
        // while the axes are orthonormal.
        v.x = (x * this.xAxis.x + y * this.xAxis.y + z * this.xAxis.z >> 10);
        v.y = (x * this.yAxis.x + y * this.yAxis.y + z * this.yAxis.z >> 10);
        v.z = (x * this.zAxis.x + y * this.zAxis.y + z * this.zAxis.z >> 10);
    }

    public final void transformPoint(final Vec3 point, final Vec3 offset) {
        final int x = point.x;
        final int y = point.y;
        final int z = point.z;
        point.x = (x * this.xAxis.x + y * this.yAxis.x + z * this.zAxis.x >> 10) + offset.x;
        point.y = (x * this.xAxis.y + y * this.yAxis.y + z * this.zAxis.y >> 10) + offset.y;
        point.z = (x * this.xAxis.z + y * this.yAxis.z + z * this.zAxis.z >> 10) + offset.z;
    }

    public final void applyTo(final Matrix rotation) {
        rotation.rotateVector(this.xAxis);
        rotation.rotateVector(this.yAxis);
        rotation.rotateVector(this.zAxis);
    }

    public final void preMultiply(final Matrix rotation) {
        // Copies rotation into temp, rotates temp's axes by this matrix and copies the result
        // back, so this becomes this times rotation and the rotation argument is left unchanged.
        Matrix.temp.copyFrom(rotation);
        Matrix.temp.applyTo(this);
        this.copyFrom(Matrix.temp);
    }
}
