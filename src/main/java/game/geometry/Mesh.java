/*
 * Answers point-in-polygon queries by counting, even or odd, the crossings on a horizontal line
 * through the query point. The constructor keeps the vertex list by reference and sorts copies of
 * its x and y coordinates. The first and last of these give the polygon's extent, used to reject
 * coordinates early and to build the bounding box. getAxisIntersections computes the sorted
 * crossings of the closed outline for each scan coordinate and caches them by exact value;
 * contains uses the horizontal case. Changing the vertex list after construction leaves the sorted
 * coordinates and the caches stale.
 */
package game.geometry;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fast polygon containment assessment method for polygons with an irregular contour. Is not exact for lines... 
 */
public class Mesh {
	/**
	 * Crossing lists cached by exact scan coordinate: XY holds y values for vertical lines x =
	 * key, YX holds x values for horizontal lines y = key.
	 */
	private HashMap<Double, ArrayList<Double>> intersectionsXY;
	private HashMap<Double, ArrayList<Double>> intersectionsYX;

	/**
	 * Interpolates the y where segment p1–p2 crosses the vertical line x = lineX. A vertical segment
	 * yields p1.y. The result is rounded to float precision.
	 */
	private double intersectLineXAxis(Vertex p1, Vertex p2, double lineX) {
		double dx = p2.x - p1.x;
		if (dx==0) return p1.y;
		return (float) ((lineX - p1.x)/dx*(p2.y-p1.y)+p1.y);
	}

	/**
	 * Mirror of intersectLineXAxis for the horizontal line y = lineY, returning x. Within
	 * getAxisIntersections one endpoint is below lineY and the other is not, so dy is never zero
	 * there.
	 */
	private double intersectLineYAxis(Vertex p1, Vertex p2, double lineY) {
		double dy = p2.y - p1.y;
		if (dy==0) return p1.x;
		return (float) ((lineY - p1.y)/dy*(p2.x-p1.x)+p1.x);
	}

	private ArrayList<Vertex> points;
	private ArrayList<Double> polyXCoords = new ArrayList<Double>();
	private ArrayList<Double> polyYCoords = new ArrayList<Double>();

	public Mesh(ArrayList<Vertex> points) {
		intersectionsXY = new HashMap<Double, ArrayList<Double>>();
		intersectionsYX = new HashMap<Double, ArrayList<Double>>();
		this.points = points;
		intersectionsXY.clear();
		intersectionsYX.clear();
		polyXCoords.clear();
		polyYCoords.clear();
		
		for (Vertex point : points) {
			polyXCoords.add(point.x);
			polyYCoords.add(point.y);			
		}
		Collections.sort(polyXCoords);
		Collections.sort(polyYCoords);
	}

	/**
	 * Returns null without caching when the coordinate lies outside the polygon's extent. The
	 * returned list is the cached instance, so callers must not modify it.
	 */
	ArrayList<Double> getAxisIntersections(double coordinate, boolean alongXAxis) {
		final Double key = coordinate;
		if (alongXAxis) {
			if (polyXCoords.size() > 0) {
				if (key < polyXCoords.get(0)) return null;
				if (key > polyXCoords.get(polyXCoords.size() - 1)) return null;
			}
			if (intersectionsXY.containsKey(key)) return  intersectionsXY.get(key);
		} else {
			if (polyYCoords.size() > 0) {
				if (key < polyYCoords.get(0)) return null;
				if (key > polyYCoords.get(polyYCoords.size() - 1)) return null;
			}
			if (intersectionsYX.containsKey(key)) return intersectionsYX.get(key);
		}
		ArrayList<Double> intersections = new ArrayList<Double>();
		if (alongXAxis) intersectionsXY.put(key, intersections);
		else intersectionsYX.put(key, intersections);

		int count = points.size();
		// Flags the vertices strictly below the scan coordinate; a vertex exactly on the line
		// counts as not below.
		boolean[] lessThan = new boolean[count];
		int i = -1;
		for (Vertex vertex : points) {
			final double v = alongXAxis ? vertex.x : vertex.y;
			lessThan[++i] = v < coordinate;
		}

		i = -1;
		for (Vertex point : points) {
			++i;

			// Previous and next vertex indices wrap around, so the last vertex joins the first and
			// the outline is closed.
			int j = (i + count - 1) % count;
			int k = (i + 1) % count;

			// Only the lower endpoint of an edge that spans the line adds that edge's crossing, so
			// each such edge contributes once; edges with both ends below, or both not below, add
			// nothing.
			if (lessThan[i]) {
				if (!lessThan[j]) {
					if (alongXAxis) intersections.add(intersectLineXAxis(point, points.get(j), coordinate));
					else intersections.add(intersectLineYAxis(point, points.get(j), coordinate));
				}
				if (!lessThan[k]) {
					if (alongXAxis) intersections.add(intersectLineXAxis(point, points.get(k), coordinate));
					else intersections.add(intersectLineYAxis(point, points.get(k), coordinate));
				}
			}
		}
		Collections.sort(intersections);
		return intersections;
	}


	/**
	 * Example: the square (0,0), (10,0), (10,10), (0,10) at py = 5 gives crossings [0, 10]. px = 5
	 * toggles once and returns true, and px = 10 also returns true, but px = 0 returns false, so
	 * points on the left edge count as outside and points on the right edge as inside.
	 */
	public boolean contains(double px, double py)  {
		boolean result = false;

		ArrayList<Double> pxs = getAxisIntersections(py,false);

		if (pxs == null || pxs.isEmpty()) return false;

		// it is outside if it is 'smaller' than the first intersection
		if (px < pxs.get(0)) return false;

		// it is outside if it is 'larger' than the last intersection
		if (pxs.get(pxs.size() - 1) < px) return false;

		Iterator<Double> iterator = pxs.iterator();
		// Toggles once for each crossing strictly left of px; an odd count leaves the result true.
		while (iterator.hasNext() && iterator.next() < px) {
			result = !result;
		}
		return result;
	}
	/**
	 * The first and last sorted coordinates are the minima and maxima, and top takes the smallest
	 * y. At least one vertex is required, because get(0) throws on an empty list.
	 */
	RectF getBoundingBox() {
		if (polyXCoords == null || polyYCoords == null) return null;
		final int n = polyXCoords.size()-1;
		float left = polyXCoords.get(0).floatValue();
		float right = polyXCoords.get(n).floatValue();
		float top = polyYCoords.get(0).floatValue();
		float bottom = polyYCoords.get(n).floatValue();
		return new RectF(left, top, right, bottom);
	}	
}
