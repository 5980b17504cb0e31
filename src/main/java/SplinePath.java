/**
 * Returns positions along a smooth curve through control points, chosen by distance travelled.
 * Each point holds the coordinates for each dimension plus one extra flag value. setScale maps an
 * outside progress range onto totalLength. pointAt finds the segment by summing segmentLengths,
 * blends tangent lines built from neighbouring points and steps along that curve. buildPath
 * samples 70 positions and scales them to fit a square of side len.
 */
public final class SplinePath {

    
    GameEngine g;
    
    
    int dimensions;
    
    
    int totalLength;
    
    private int scale;
    int[][] points;
    int[] segmentLengths;
    private int segmentIndex;                   
    private int segmentRemainder;               
    int progress;                          

   public SplinePath(GameEngine g) {
        this.g = g;
        dimensions = 2;
        totalLength = 0;
        progress = -1;
    }

    /**
     * Divides the neighbours' difference by three times the segment length; a length of 0 counts
     * as 1, so the division cannot fail.
     */
    int[] tangent(int[] prev, int[] next, int ready) {
        int[] result = new int[dimensions];
        if(ready == 0) {
            ready = 1;
        }
        for(int k = 0; k < dimensions; k++) {
            result[k] = (next[k] - prev[k]) / (ready * 3);
        }
        return result;
    }
    
    /**
     * Steps back from base by direction times steps.
     */
    int[] extrapolate(int[] base, int[] direction, int steps) {
        int[] result = new int[dimensions];
	for(int k = 0; k < dimensions; k++) {
		result[k] = base[k] - direction[k] * steps;
        }
	return result;
    }

    public final int[] pointAt(int progress) {
	// Scale has 8 fractional bits. totalLength 5000 with setScale(70) gives scale 18285, so
	// progress 35 becomes 35 * 18285 >> 8 = 2499. Ends return points[1] or the second-to-last
	// point.
	progress = (progress * scale) >> 8;
        int rep, seg;
        if(progress >= totalLength) {
            int[] result = new int[dimensions];
            for(int k = 0; k < dimensions; k++) {
                result[k] = points[points.length-2][k];
            }
            return result;
        }
        if(progress <= 0) {
            int[] result = new int[dimensions];
            for(int k = 0; k < dimensions; k++) {
                result[k] = points[1][k];
            }
            return result;
        }
        this.progress = progress;
        seg = -1;

        rep = 0;

	// Sums segment lengths until the total reaches progress. With lengths 1000 and 2000 and
	// progress 2499, this picks segment 1 with startPos 1499.
	for(; rep < progress && seg + 1 < segmentLengths.length; ) {
            seg++;
            rep += segmentLengths[seg];
        }
        segmentIndex = seg;
        segmentRemainder = rep;
        int startPos = progress - (segmentRemainder - segmentLengths[segmentIndex]);
        int n0, n1;
        // A non-zero flag on the segment's start point changes which neighbours supply the start
        // point and the tangents.
        if(points[segmentIndex + 1][dimensions] != 0) {
            n0 = segmentIndex;
        } else {
            n0 = segmentIndex + 1;
        }
        if(points[segmentIndex + 1][dimensions] != 0) {
            n1 = segmentIndex;
        } else {
            n1 = segmentIndex - 1;
        }

	int[] start = points[n0];
        int[] end = points[segmentIndex + 1];
        int[] next = points[segmentIndex + 2];
        int[] prev = points[n1 + 3];
        int len = segmentLengths[segmentIndex];

        int[] tangent1 = tangent(start, next, len);
        int[] tangent2 = tangent(end, prev, len);

        int[] origin = end;
        end = extrapolate(next, tangent2, len);

        int[] point1 = new int[dimensions];
        int[] point0 = new int[dimensions];
		rep = 0;
		for(int i = 0; i < dimensions; i++) {
            point0[i] = origin[i];
        }
        
        startPos <<= 8;
	// Each step blends two tangent lines, weighted by len - seg and seg, and adds the Manhattan
	// distance moved. It returns the point before the first step whose running total exceeds
	// startPos shifted left by 8.
	for(seg = 1; seg < len; seg++) {
            for(int k = 0; k < dimensions; k++) {
                point1[k] = (((origin[k] + tangent1[k]*seg)*(len - seg)) +
                        ((end[k] + tangent2[k]*seg)*seg)) / len;

                rep += Math.abs(point1[k] - point0[k]);
            }

            if(rep > startPos) {
                return point0;
            }
            for(int k = 0; k < dimensions; k++) {
                point0[k] = point1[k];
            }
        }
        
        return point0;
    }

    public final void setScale(int finalDistance) {
        if(totalLength == 0) {
            return;
        }
        // A finalDistance of 0 throws ArithmeticException. An empty path keeps the previous scale.
        scale = (totalLength << 8) / finalDistance;
    }

    public final void reset() {
        totalLength = 0;
        points = null;
        segmentLengths = null;
    }

    

    public final int[] buildPath(int len, int intervals) {

		int MAX_INTERVALS = 70;
		int ARRAY_LEN = MAX_INTERVALS * 3;

		int[] data = new int[ARRAY_LEN];
		// With the scale set for 70, pointAt(0) through pointAt(70) cover the whole path.
		setScale(MAX_INTERVALS);

		int index = 0;
		int minX = 10000000, minY = 10000000, maxX = -10000000, maxY = -10000000;

		int[] p = pointAt(0);
		int x0 = p[0];
		int y0 = p[1];

		for(int step = 1; step <= MAX_INTERVALS; step++) { 
			if(x0 < minX)
				minX = x0;
			if(y0 < minY)
				minY = y0;
			if(x0 > maxX)
				maxX = x0;
			if(y0 > maxY)
				maxY = y0;
			data[index++] = x0;
			data[index++] = y0;
			int x1 = 0,
				y1 = 0;

			// The last step measures back to the start, closing the loop.
			if(step == MAX_INTERVALS) {
				p = pointAt(0);
				x1 = p[0];
				y1 = p[1];
			} else {
				p = pointAt(step);
				x1 = p[0];
				y1 = p[1];
			}

			// The third slot of each triple holds the squared step from deltas shifted right by 8;
			// the rescale below leaves that slot unchanged.
			int dx = (x1 - x0) >> 8;
			int dy = (y1 - y0) >> 8;

			// squared length of this step
			data[index++] = (dx * dx) + (dy * dy);

			x0 = x1;
			y0 = y1;
		}

		int spanX = maxX - minX;
		int spanY = maxY - minY;
		int span = spanX;
		if(spanX < spanY) {
			span = spanY;
		}

		// A 16.16 factor maps the larger span onto len, which keeps the aspect ratio. A path with
		// zero extent on both axes makes span 0, and the division throws ArithmeticException.
		int factor = (len << 16) / span;
		index = 0; 
		for(int step = 1; step <= MAX_INTERVALS; step++) { 
			x0 = data[index];
			y0 = data[index + 1];
			int j = x0 - minX;
			int k = y0 - minY;
			j *= factor;
			k *= factor;
			x0 = j >> 16;
			y0 = k >> 16;

			data[index++] = x0;
			data[index++] = y0;
			index++;
		}

		return data;
	}

    
}
