/*
 * Holds the three TriangleVertex corners of one triangle, in the order the constructor receives
 * them.
 */
package game.geometry;

public class Triangle {
   TriangleVertex v1;
   TriangleVertex v2;
   TriangleVertex v3;

   Triangle(TriangleVertex v1, TriangleVertex v2, TriangleVertex v3) {
      this.v1 = v1;
      this.v2 = v2;
      this.v3 = v3;
   }
}
