/*
 * Represents a segment between two vertices. Its Euclidean and orthogonal lengths are computed
 * once, in the constructor. Binding registers the line in an endpoint's u and v slots.
 */
package game.geometry;

public class PolygonLine extends Vector {
    public String name = "";
    int index = -1;
    private double length, orthoLength;

    public PolygonLine(Vertex a, Vertex b) {
        super(a, b);

        this.length = Calculate.distance(a, b);
        this.orthoLength = Calculate.orthoDistance(a, b);
    }

    public PolygonLine(Vertex a, Vertex b, boolean bind) {
        this(a, b);

        if(bind){
            bindToVertex(a);
            bindToVertex(b);
        }
    }

    public double getLength(){
        return length;
    }

    public double getOrthoLength(){
        return orthoLength;
    }

    /**
     * Interpolates linearly: 0 gives a, 1 gives b, and 0.5 gives the midpoint.
     */
    public Vertex getRelativePoint(double relative){
        return new Vertex(
            a.x + (b.x - a.x) * relative,
            a.y + (b.y - a.y) * relative
        );
    }

    /**
     * The first line bound to a vertex goes into u. On the second binding, u keeps the line whose
     * far end has the higher index and v takes the other, so u is the line to the later neighbour.
     */
    private void bindToVertex(Vertex vertex){
        if(vertex.u == null) {
            vertex.u = this;
        } else {
            PolygonLine u = vertex.u;

            Vertex connectedTo = vertex == u.a ? u.b : u.a;

            if(connectedTo.index > (vertex == a ? b : a).index)
                vertex.v = this;
            else {
                vertex.v = vertex.u;
                vertex.u = this;
            }
        }
    }
}
