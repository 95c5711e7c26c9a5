/*
 * Classifies how two circles relate and computes where they cross, keeping all inputs,
 * intermediate values and results in static fields. A caller runs circleCircleIntersection, then
 * reads getType or getIntersectionPointCount and the public intersection vertices. Each call
 * overwrites the previous result, so concurrent callers must share one lock around the call and
 * the reads. The math finds the radical line, which is perpendicular to the line of centers, then
 * steps along it from its foot to the crossing points. Intersection vertices are written only in
 * the cases that produce them, so stale values stay in them after the other cases.
 */
package game.geometry;

import java.io.Serializable;

@SuppressWarnings("unused")
public final class CircleCircleIntersection {

    /**
     * Returns null until circleCircleIntersection has run at least once.
     */
    public static Type getType() { return type; }

    /**
     * Each type carries its number of intersection points; COINCIDENT uses -1 because identical
     * circles share infinitely many points.
     */
    public enum Type {
        COINCIDENT(-1), CONCENTRIC_CONTAINED(0), ECCENTRIC_CONTAINED(0), INTERNALLY_TANGENT(1), OVERLAPPING(2), EXTERNALLY_TANGENT(1), SEPARATE(0);

        private final int intersectionPoints;

        Type(int intersectionPoints) {
            this.intersectionPoints = intersectionPoints;
        }

        public int getIntersectionPointCount() {
            return intersectionPoints;
        }

        public boolean isConcentric() {
            return this == COINCIDENT || this == CONCENTRIC_CONTAINED;
        }

        public boolean isContained() {
            return this == CONCENTRIC_CONTAINED || this == ECCENTRIC_CONTAINED;
        }

        /**
         * INTERNALLY_TANGENT and EXTERNALLY_TANGENT are the only types with a count of 1.
         */
        public boolean isTangent() {
            return intersectionPoints == 1;
        }

        /**
         * True for both contained types as well as SEPARATE, so disjoint does not imply the
         * circles lie apart.
         */
        public boolean isDisjoint() {
            return intersectionPoints == 0;
        }
    }

    private static final class Circle implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Vertex center;

        public double r;

        private Circle() {
            super();
            center = new Vertex();
        }

        private Circle(double xCenter, double yCenter, double radius) {
            this();
            init(xCenter, yCenter, radius);
        }

        /**
         * The check rejects a zero, negative or NaN radius, since !(radius > 0) is true for NaN;
         * the center is already written before the exception is thrown.
         */
        private void init(double xCenter, double yCenter, double radius) {
            center.x= xCenter;
            center.y= yCenter;
            if (!(radius > 0))
                throw new IllegalArgumentException("Radius must be positive");
            r = radius;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((center == null) ? 0 : center.hashCode());
            long temp;
            temp = Double.doubleToLongBits(r);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        /**
         * Centers are compared with Vertex.equals and radii by their raw bit patterns, matching
         * hashCode; 0.0 and -0.0 radii are therefore unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Circle other = (Circle) obj;
            if (center == null) {
                if (other.center != null)
                    return false;
            } else if (!center.equals(other.center))
                return false;
            return Double.doubleToLongBits(r) == Double.doubleToLongBits(other.r);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(c: " + center + ", r: " + r + ")";
        }
    }

    private static double distanceC1cC2c;
    private static Type type;

    /**
     * These instances are reused on every call, so their state reflects only the most recent
     * inputs.
     */
    private static final Circle c1 = new Circle();
    private static final Circle c2 = new Circle();
    private static double distanceC1cRadicalLine;
    private static double distanceC2cRadicalLine;
    private static double distanceRadicalPointIntersectionPoints;
    private static Vertex radicalPoint = new Vertex();
    private static final Vertex vectorC1cC2c = new Vertex();
    private static final Vertex versorC1cC2c = new Vertex();
    private static final Vertex versorRadicalLine = new Vertex();
    private static final Vertex versorIntersection = new Vertex();
    public static final Vertex intersectionPoint = new Vertex();
    public static final Vertex intersectionPoint1 = new Vertex();
    public static final Vertex intersectionPoint2 = new Vertex();

    /**
     * Seeks the circle-circle intersections
     * between circles c1 = (x1, y1, r1) and c2 = (x2, y2, r2).
     * The method computes the intersection type and the intersection vertices.
     * @param x1 x-coord of circle c1
     * @param y1 y-coord of circle c1
     * @param r1 radius of circle c1
     * @param x2 x-coord of circle c2
     * @param y2 y-coord of circle c2
     * @param r2 radius of circle c2
     */
    public static void circleCircleIntersection(double x1, double y1, double r1, double x2, double y2, double r2)
    {
        c1.init(x1, y1, r1);
        c2.init(x2, y2, r2);

        // Holds the vector from c1's center to c2's center; its length is the distance between the
        // centers.
        vectorC1cC2c.set(c2.center).sub(c1.center);
        distanceC1cC2c = vectorC1cC2c.distance();

        // With equal centers there is no axis direction, so the type depends only on whether the
        // radii match, and no intersection vertex is updated.
        if (distanceC1cC2c == 0) {
            if (c1.r == c2.r) {
                type = Type.COINCIDENT;
            } else
                type = Type.CONCENTRIC_CONTAINED;

            distanceRadicalPointIntersectionPoints = distanceC1cRadicalLine = distanceC2cRadicalLine = 0;
            return;
        }

        versorC1cC2c.set(vectorC1cC2c).mul(1/distanceC1cC2c);
        // Signed distance from c1's center to the radical line, measured along the center axis.
        // Example: centers (0,0) and (8,0), both with radius 5, give a = (64 + 25 - 25) / 16 = 4.
        double a = (sqr(distanceC1cC2c) + sqr(c1.r) - sqr(c2.r)) / (2*distanceC1cC2c);

        distanceC1cRadicalLine = a;
        distanceC2cRadicalLine = distanceC1cC2c - a;

        radicalPoint.set(versorC1cC2c).mul(distanceC1cRadicalLine).add(c1.center);

        // Unit vector perpendicular to the center axis, the axis turned a quarter turn; for axis
        // (1,0) it is (0,1).
        versorRadicalLine.set(-versorC1cC2c.y, versorC1cC2c.x);

        // Squared half-chord length: positive means two crossings, zero means one, negative means
        // none. In the example d = 25 - 16 = 9.
        double d = sqr(c1.r) - sqr(distanceC1cRadicalLine);

        if (d > 0) { // intersection in two points
            type = Type.OVERLAPPING;
            distanceRadicalPointIntersectionPoints = Math.sqrt(d);
            // A half chord of 3 in the example gives intersectionPoint1 (4,-3) and
            // intersectionPoint2 (4,3), one step each way along the radical line from radicalPoint
            // (4,0).
            versorIntersection.set(versorRadicalLine).mul(-distanceRadicalPointIntersectionPoints);
            intersectionPoint1.set(radicalPoint).add(versorIntersection);
            versorIntersection.set(versorRadicalLine).mul(distanceRadicalPointIntersectionPoints);
            intersectionPoint2.set(radicalPoint).add(versorIntersection);
            return;
        }

        // Outside the overlapping case the center distance is either at least r1 + r2 or at most
        // the absolute value of r1 - r2, so comparing it with the larger radius splits the
        // external cases from the internal ones.
        boolean separated = distanceC1cC2c > Math.max(c1.r, c2.r);

        // The comparison with zero is exact, so rounding can push a tangent pair into another
        // branch. Example: centers (0,0) radius 2 and (5,0) radius 3 give a = 2 and d = 0; 5
        // exceeds 3, so the result is EXTERNALLY_TANGENT at (2,0).
        if (d == 0) { // tangent
            type = separated ? Type.EXTERNALLY_TANGENT : Type.INTERNALLY_TANGENT;
            distanceRadicalPointIntersectionPoints = 0;
            intersectionPoint.set(radicalPoint);
        } else {
            // Example: centers (0,0) radius 5 and (1,0) radius 1 give a = 12.5 and d < 0; 1 does
            // not exceed 5, so the result is ECCENTRIC_CONTAINED.
            type = separated ? Type.SEPARATE : Type.ECCENTRIC_CONTAINED;
            distanceRadicalPointIntersectionPoints = 0;
        }
    }

    /**
     * 
     * @return The number of intersection points.
     */
    public static int getIntersectionPointCount() {
        // Throws NullPointerException before the first computation, while type is still null;
        // returns -1 for COINCIDENT.
        return type.getIntersectionPointCount();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(c1: " + c1 + ", c2: " + c2 + ", type: " + type + ", distanceC1cC2c: "
                + distanceC1cC2c + ", radicalPoint: " + radicalPoint + ", distanceC1cRadicalLine: "
                + distanceC1cRadicalLine + ", distanceC2cRadicalLine: " + distanceC2cRadicalLine + ", versorC1cC2c: "
                + versorC1cC2c + ", versorRadicalLine: " + versorRadicalLine + ", intersectionPoint: "
                + intersectionPoint + ", intersectionPoint1: " + intersectionPoint1 + ", intersectionPoint2: "
                + intersectionPoint2 + ", distanceRadicalPointIntersectionPoints: " + distanceRadicalPointIntersectionPoints
                + ")";
    }

    private static double sqr(double a) {
        return a*a;
    }

}
