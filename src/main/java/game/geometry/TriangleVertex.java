package game.geometry;

/**
 * A sweep point of the triangulation on one polygon line. It stands at the point's place, so it
 * goes straight into vertex lists; vertex is the point itself.
 */
public class TriangleVertex extends Vertex {
   Vertex vertex;
   PolygonLine line;

   TriangleVertex(Vertex vertex, PolygonLine line) {
      super(vertex);
      this.vertex = vertex;
      this.line = line;
   }
}
