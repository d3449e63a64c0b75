/*
 * Turns a chain of point-list shapes into a height lookup along x. load reads a layout resource
 * whose rows give a shape id and an origin, resolves each id to its point resource through
 * resource 575, and caches per segment the points, the origin and a bounding box, plus overall
 * bounds. getValue finds the segment covering x with findSegment and linearly interpolates between
 * that segment's neighbouring points in interpolate. Coordinates passed in and returned are scaled
 * by 2 to the power shiftBits relative to the stored points.
 */
package unnamed;

public final class HeightMap
{
	static final int MBOOSTER_MAX_INSTANCES = 2;

	boolean active = false;
	int minX;
	int maxX;
	private int minY;
	private int maxY;

	boolean flipped;
	/**
	 * With 5, caller coordinates are 32 times the stored point units.
	 */
	int shiftBits;
	/**
	 * Segment found by the last findSegment, tried first on the next call.
	 */
	private int lastIndex;
	int segmentCount;
	int[] sampleCounts;
	int[] origins;
	int[] bounds;
	short[][] samples;

	public HeightMap(int maxSegments)
	{
		this.shiftBits = 5;
	}

	/**
	 * A negative index only updates flipped and keeps the segments already loaded.
	 */
	public final void load(int segmentIndex, boolean flipped)
	{
		this.flipped = flipped;
		if (segmentIndex >= 0)
		{
			this.lastIndex = 0;
			this.maxY = Integer.MIN_VALUE;
			this.minY = Integer.MAX_VALUE;
			this.maxX = Integer.MIN_VALUE;
			this.minX = Integer.MAX_VALUE;
			this.segmentCount = GameData.getHeight(segmentIndex);
			this.sampleCounts = new int[this.segmentCount];
			this.origins = new int[this.segmentCount << 1];
			this.bounds = new int[this.segmentCount << 2];
			this.samples = new short[this.segmentCount][];

			for (int i = 0; i < this.segmentCount; ++i)
			{
				int shapeId = GameData.getPixel(segmentIndex, i, 0);
				int shapeResource = -1;
				int row;
				// Resource 575 maps a shape id to the resource holding its points
				if ((row = GameData.indexOfValue(575, 0, shapeId)) >= 0)
				{
					shapeResource = GameData.getPixel(575, row, 1);
				}

				int originX = GameData.getPixel(segmentIndex, i, 1);
				int originY = GameData.getPixel(segmentIndex, i, 2);
				int originBase = i << 1;
				this.origins[0 + originBase] = originX;
				this.origins[1 + originBase] = originY;
				int count = GameData.getHeight(shapeResource);
				this.sampleCounts[i] = count;
				this.samples[i] = GameData.getShorts(shapeResource);
				int maxSampleY = Integer.MIN_VALUE;
				int minSampleY = Integer.MAX_VALUE;
				int sampleOffset = 1;
				// Samples are stored as (x, y) pairs
				int lastX = this.samples[i][this.sampleCounts[i] - 1 << 1];
				// Bounds use the first and last point's x, so points are expected in increasing x
				// order, as binarySearch also needs.
				int firstX = this.samples[i][0];

				for (int j = 0; j < count; ++j)
				{
					short sampleY;
					if ((sampleY = this.samples[i][sampleOffset]) < minSampleY)
					{
						minSampleY = sampleY;
					}

					if (sampleY > maxSampleY)
					{
						maxSampleY = sampleY;
					}

					sampleOffset += 2;
				}

				firstX += originX;
				lastX += originX;
				minSampleY += originY;
				maxSampleY += originY;
				int boundsBase = i << 2;
				this.bounds[0 + boundsBase] = firstX;
				this.bounds[1 + boundsBase] = minSampleY;
				this.bounds[2 + boundsBase] = lastX;
				this.bounds[3 + boundsBase] = maxSampleY;
				if (this.minX > firstX)
				{
					this.minX = firstX;
				}

				if (this.maxX < lastX)
				{
					this.maxX = lastX;
				}

				if (this.minY > minSampleY)
				{
					this.minY = minSampleY;
				}

				if (this.maxY < maxSampleY)
				{
					this.maxY = maxSampleY;
				}
			}
		}

	}

	public final int getValue(int x)
	{
		int segment;
		if ((segment = this.findSegment(x)) >= 0)
		{
			return this.interpolate(segment, x);
		} else
		{
			return 0;
		}
	}

	/**
	 * Drops the fixed-point scale, then tries the segment found last time before scanning all of
	 * them in order; ranges are half-open, so x equal to one segment's end falls to the next
	 * segment or to -1.
	 */
	int findSegment(int x)
	{
		x >>= this.shiftBits;
		int base = this.lastIndex << 2;
		int start = this.bounds[0 + base];
		int end = this.bounds[2 + base];
		if (x >= start && x < end)
		{
			return this.lastIndex;
		} else
		{
			base = 0;

			for (int i = 0; i < this.segmentCount; ++i)
			{
				start = this.bounds[0 + base];
				end = this.bounds[2 + base];
				if (x >= start && x < end)
				{
					this.lastIndex = i;
					return i;
				}

				base += 4;
			}

			return -1;
		}
	}

	/**
	 * Searches the x values of (x, y) pairs for the point starting the interval that holds value.
	 * For x values 0, 10, 20, 30 and value 15, the first probe is index 1, spanning 10 to 20,
	 * which holds 15, so 1 is returned.
	 */
	public static int binarySearch(short[] data, int length, int value)
	{
		int high = length - 1;
		int low = 0;
		int index;
		short start;
		short end;
		do
		{
			int offset = (index = high + low >> 1) << 1;
			start = data[offset];
			end = data[offset + 2];
			if (value < start)
			{
				high = index;
			} else
			{
				low = index + 1;
			}
		}
		while ((value < start || value >= end) && low < high);

		return index;
	}

	/**
	 * The chosen point is clamped so that a following point exists. With points (0, 10) and (32,
	 * 20), origin (100, 50) and x = 116 << 5: offset 16, blend 512, height 10 + 5 + 50 = 65,
	 * returned as 65 << 5 = 2080.
	 */
	public final int interpolate(int segment, int x)
	{
		int offset = (x >> this.shiftBits) - this.origins[0 + (segment << 1)];
		int max = this.sampleCounts[segment] - 1;
		int search;
		if ((search = binarySearch(this.samples[segment], this.sampleCounts[segment], offset)) < 0)
		{
			search = 0;
		}

		if (search > max - 1)
		{
			search = max - 1;
		}

		int next = search + 1;
		if (next > max)
		{
			next = max;
		}

		search <<= 1;
		next <<= 1;
		short leftX = this.samples[segment][search];
		// Blend factor in 10-bit fixed point
		int blend = (offset - leftX << 10) / (this.samples[segment][next] - leftX);
		short leftY = this.samples[segment][1 + search];
		short rightY = this.samples[segment][1 + next];
		return (leftY + (blend * (rightY - leftY) >> 10) + this.origins[1 + (segment << 1)]) << this.shiftBits;
	}
}
