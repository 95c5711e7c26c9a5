package game.geometry;

/**
 * A strip region between two triangle lines: v1, v2 from one line, v3, v4 from the other.
 */
public class Quad {
   TriangleVertex v1;
   TriangleVertex v2;
   TriangleVertex v3;
   TriangleVertex v4;

   Quad(TriangleVertex v1, TriangleVertex v2, TriangleVertex v3, TriangleVertex v4) {
      this.v1 = v1;
      this.v2 = v2;
      this.v3 = v3;
      this.v4 = v4;
   }
}
