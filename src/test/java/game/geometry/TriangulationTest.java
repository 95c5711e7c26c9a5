/*
 * Checks Polygon.getTriangulation() on a square outline and an L-shaped outline. The flat vertex
 * list must split into whole triangles, and their areas must add up to the outline's area. Every
 * triangle with non-zero area must have its centroid inside the outline.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rooms are drawn from Polygon.triangulate(): its flat triangle list must cover the room exactly.
 */
@RunWith(RobolectricTestRunner.class)
public class TriangulationTest {

    @Test
    public void trianglesCoverSquareAndConcaveRoom() {
        // Points are "x;y" pairs joined by ";". This one is a 300 by 300 square, area 90000.
        assertCovers("100;100;400;100;400;400;100;400", 90000);
        // An L-shaped room: the square 100..400 without its lower right quarter 200..400.
        assertCovers("100;100;400;100;400;200;200;200;200;400;100;400", 300 * 100 + 100 * 200);
    }

    private static void assertCovers(String points, double area) {
        Polygon polygon = new Polygon(points, "none", 0);
        ArrayList<Vertex> triangles = polygon.getTriangulation().getTriangleArray();

        assertTrue(points, triangles.size() > 0 && triangles.size() % 3 == 0);
        double sum = 0;
        for (int i = 0; i < triangles.size(); i += 3) {
            Vertex a = triangles.get(i), b = triangles.get(i + 1), c = triangles.get(i + 2);
            // Half the absolute cross product of two edges gives the area. For example, (0,0),
            // (2,0), (0,2) gives |2·2 − 0·0| / 2 = 2.
            double triangle = Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
            sum += triangle;
            // Strips between vertices of equal x give flat triangles on the outline.
            if (triangle == 0) continue;
            // A centroid always lies inside its own triangle, so an outside centroid means the
            // triangle covers area outside the outline.
            double cx = (a.x + b.x + c.x) / 3, cy = (a.y + b.y + c.y) / 3;
            assertTrue(points + ": triangle centred at " + cx + "," + cy + " lies outside",
                    inside(polygon.getPoints(), cx, cy));
        }
        // A tolerance of 0.01 allows for rounding in the sum.
        assertEquals(points, area, sum, 0.01);
    }

    /** Even-odd ray test. */
    private static boolean inside(ArrayList<Vertex> outline, double x, double y) {
        boolean in = false;
        // j trails i by one and starts at the last vertex, so each pass tests the edge from
        // outline[j] to outline[i], including the closing edge.
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            Vertex p = outline.get(i), q = outline.get(j);
            // Flips when the edge straddles the horizontal line through y and crosses it to the
            // right of x. The straddle check guarantees p.y ≠ q.y, so the division is never by
            // zero.
            if ((p.y > y) != (q.y > y) && x < (q.x - p.x) * (y - p.y) / (q.y - p.y) + p.x) in = !in;
        }
        return in;
    }
}
