/*
 * Two routes lead from (0,0) to (100,0). The route via (100,20) costs about 101.98 + 20, roughly
 * 122. The route via (10,0) costs 10 + 90 = 100. The shortest path must go through (10,0), with a
 * minimal distance of exactly 100.
 */
package game.movement.polygon;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.geometry.PolygonLine;
import game.geometry.Vertex;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmShortestPathTest {

    @Test
    public void eachDirectionCountsTheEdgeFromTheStart() {
        Vertex start = new Vertex(0, 0), end = new Vertex(100, 0);
        // near: 20 from the end behind an edge of 102; far: 90 from the end behind an edge of 10
        Vertex near = new Vertex(100, 20), far = new Vertex(10, 0);
        ArrayList<PolygonLine> edges = new ArrayList<>(Arrays.asList(new PolygonLine(start, near),
                new PolygonLine(near, end), new PolygonLine(start, far), new PolygonLine(far, end)));
        AlgorithmShortestPath algorithm = new AlgorithmShortestPath();
        algorithm.calculate(edges, start, end, false);
        // The target vertices hold only the intermediate vertex, not the start or the end.
        assertEquals(Collections.singletonList(far), algorithm.getTargetVertices());
        assertEquals(100, algorithm.getMinimalDistance(), 1e-9);
    }
}
