package game.geometry;

import android.graphics.PointF;

public class Calculate {

	/**
	 * Calculates the distance between two vertices.
	 * 
	 * @param v1
	 *            The first vertex.
	 * @param v2
	 *            The second vertex.
	 * @return The distance between v1 and v2.
	 */
	public static double distance(Vertex v1, Vertex v2) {
		return distance((v1.x - v2.x), (v1.y - v2.y));
	}

	/**
	 * Calculates the distance between two vertices.
	 * 
	 * @param v1
	 *            The first vertex.
	 * @param v2
	 *            The second vertex.
	 * @return The distance between v1 and v2.
	 */
	@SuppressWarnings("WeakerAccess")
	public static double distance(PointF v1, PointF v2) {
		return distance((v1.x - v2.x), (v1.y - v2.y));
	}

	/**
	 * Calculates the distance between two vertices.
	 * 
	 * @param dx
	 *            The x difference between the two vertices.
	 * @param dy
	 *            The y difference between the two vertices.
	 * @return The distance between the two vertices.
	 */
	public static double distance(double dx, double dy) {
		return Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * Calculates the diamond-shaped distance between two vertices.
	 * 
	 * @param v1
	 *            The first vertex.
	 * @param v2
	 *            The second vertex.
	 * @return The distance between v1 and v2.
	 */
	public static double orthoDistance(Vertex v1, Vertex v2) {
		return orthoDistance((v1.x - v2.x), (v1.y - v2.y));
	}

	/**
	 * Calculates the diamond-shaped distance between two vertices.
	 * 
	 * @param dx
	 *            The x difference between the two vertices.
	 * @param dy
	 *            The y difference between the two vertices.
	 * @return The distance between the two vertices.
	 */
	@SuppressWarnings("WeakerAccess")
	public static double orthoDistance(double dx, double dy) {
		// Manhattan distance: dx=3, dy=-4 gives 7, where distance() gives 5.
		return Math.abs(dx) + Math.abs(dy);
	}

	/**
	 * Whether two values are equal with a difference.
	 * 
	 * @param a
	 *            The first value.
	 * @param b
	 *            The second value.
	 * @param diff
	 *            The maximum difference.
	 * @return Whether the values are equal.
	 */
	@SuppressWarnings("unused")
	public static boolean isEqual(int a, int b, int diff) {
		// Inclusive bound: values exactly diff apart count as equal.
		return (Math.abs(a - b) <= diff);
	}

	/**
	 * Whether two values are equal with a difference.
	 * 
	 * @param a
	 *            The first value.
	 * @param b
	 *            The second value.
	 * @param diff
	 *            The maximum difference.
	 * @return Whether the values are equal.
	 */
	@SuppressWarnings("WeakerAccess")
	public static boolean isEqual(float a, float b, float diff) {
		return (Math.abs(a - b) <= diff);
	}

	/**
	 * Whether two values are equal with a difference.
	 * 
	 * @param a
	 *            The first value.
	 * @param b
	 *            The second value.
	 * @param diff
	 *            The maximum difference.
	 * @return Whether the values are equal.
	 */
	@SuppressWarnings("unused")
	public static boolean isEqual(double a, double b, double diff) {
		return (Math.abs(a - b) <= diff);
	}



	/**
	 * Compute the point of intersection between two circles.
	 * The chosen intersection point, if any, is stored in result.
	 *
	 * @param xca x coordinate of the center of circle c1
	 * @param yca y coordinate of the center of circle c1
	 * @param rca radius of circle c1
	 * @param xcb x coordinate of the center of circle c2
	 * @param ycb y coordinate of the center of circle c2
	 * @param rcb radius of circle c2
	 * @param reverse with two intersection points, true to take the first one instead of the second
	 * @param result Point where the result is stored
	 * @return type of intersection
	 */
	public static CircleCircleIntersection.Type calculateCircleIntersections(double xca, double yca, double rca, double xcb, double ycb, double rcb, boolean reverse, PointF result)
	{
		Vertex vp = null;
		// CircleCircleIntersection keeps its inputs and results in static fields, so computing and
		// reading them must happen under one lock on that class.
		synchronized (CircleCircleIntersection.class) {
			// Throws IllegalArgumentException unless both radii are greater than zero.
			CircleCircleIntersection.circleCircleIntersection(xca, yca, rca, xcb, ycb, rcb);

			// COINCIDENT reports -1 points and the disjoint types report 0, so neither branch sets
			// vp for them.
			if (CircleCircleIntersection.getIntersectionPointCount() == 1)
				vp = CircleCircleIntersection.intersectionPoint;

			if (CircleCircleIntersection.getIntersectionPointCount() == 2) {
				if (reverse)
					vp = CircleCircleIntersection.intersectionPoint1;
				else
					vp = CircleCircleIntersection.intersectionPoint2;
			}

			if (vp != null) {
				// Without an intersection point, result keeps its previous value, so callers must
				// check the returned type.
				result.set((float) vp.x, (float) vp.y);
			}

			return CircleCircleIntersection.getType();
		}
	}

	/**
	 * Returns an angle in (-180, 180]: 190 becomes -170, 0 stays 0, and -180 becomes 180. The
	 * loops run once per 360 of offset.
	 */
	public static float normalizeAngle(float value) {
		while (value < 180) value += 360;
		while (value > 180) value -= 360;
		return value;
	}
}
