package game.geometry;

/**
 * The part of one polygon line between two sweep positions: left at the previous one, right at
 * the current one.
 */
public class TriangleLine {
   TriangleVertex left;
   TriangleVertex right;

   TriangleLine(TriangleVertex left, TriangleVertex right) {
      this.left = left;
      this.right = right;
   }
}
