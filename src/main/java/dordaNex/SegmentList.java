/*
 * Holds the segments of one timeline in insertion order, which is also their drawing order, and
 * lets callers add, remove, count and index them.
 */
package dordaNex;

import java.util.ArrayList;

/**
 * The segments of one timeline, in drawing order.
 */
class SegmentList {
	private ArrayList<Segment> segments = new ArrayList<Segment>();

	public int getNumberOfSegments() {
		return segments.size();
	}
	public Segment getASegment(int idx) {
		return segments.get(idx);
	}
	public void addSegment(Segment sg) {
		segments.add(sg);
	}
	public boolean removeSegment(Segment sg) {
		return segments.remove(sg);
	}
}
