/*
 * A vertex that records the two polygon lines crossing there; otherLine returns the partner of a
 * given line, or null.
 */
package game.geometry;

public class IntersectionPoint extends Vertex {
	public double uFactor;
	public double vFactor;

	public IntersectionPoint(double x, double y, PolygonLine u, PolygonLine v) {
		super(x, y);
		this.u = u;
		this.v = v;
	}

	public PolygonLine otherLine(PolygonLine polygonLine) {
		if (u == polygonLine) return v;
		if (v == polygonLine) return u;
		return null;
	}
}
