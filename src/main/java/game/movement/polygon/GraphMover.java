/*
 * Steers an entity inside a polygon toward a destination, one step per call: each call yields a
 * heading in degrees and an interval, read through MoveHelper's getters. A call either runs the
 * shortest-path search over the graph prepared by GraphGenerator and stores the chosen route in
 * programmedPath, or, while a route is stored, pops its next vertex instead of searching again.
 * Cycle detection over recent positions and travelled distance can also force a stored route. When
 * no vertex is obtained, it falls back to an axis-aligned corner move, and reset clears the
 * per-trip state.
 */
package game.movement.polygon;

import android.graphics.PointF;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.geometry.Calculate;
import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class GraphMover extends MoveHelper
{
    private Polygon polygon;
    private GraphGenerator graph;

    /**
     * Shortest-path solver reused across calls; the results of its last calculate stay readable
     * afterwards and drive both routing and the fallback branch.
     */
    private AlgorithmShortestPath dijkstra;
    /**
     * Graph edges handed to prepareGraph and then to the solver; visualizeGraphAlgorithm flattens
     * them into lineArray as consecutive endpoint pairs.
     */
    private ArrayList<PolygonLine> edges;
    private ArrayList<Vertex> lineArray;
    /**
     * Vertices shown as the path: either the list returned by the solver or, in the fallback, the
     * four points src, corner, corner, dst forming two segments as endpoint pairs.
     */
    private ArrayList<Vertex> shortestPathArray;
    /**
     * Vertex currently steered toward; each search sets it back to null until a target is
     * obtained.
     */
    private PointF shortestPathTargetVertex = null;
    /**
     * First-step vertices of the shortest routes found; one of them is picked at random.
     */
    private ArrayList<Vertex> shortestPathDirectionVertices;

    // nastaveno na <true>, pokud bylo detekovano zacyklene chovani
    // (navrat na drive navstivene misto nebo prilis dlouha ujeta vzdalenost)
    private boolean cycleMovementDetected = false;

    /**
     * True while programmedPath still holds vertices to follow, which stops destinationMove from
     * searching again.
     */
    private boolean programmedMovement = false;

    // posledni pozice vertexu v prubehu pohybu provedene pri vypocitanem reseni algoritmu
    private Queue<Vertex> lastPositions = new LinkedList<>();

    // posledni vertex (pozice) v prubehu pohybu provedene pri vypocitanem reseni algoritmu
    private Vertex lastVertex = null;

    // vertexy naprogramovanych kroku pri vypocitanem reseni algoritmu
    private ArrayList<Vertex> programmedPath = null;

    // vzdalenost cile; pokud je ujeta vzdalenost vice nez 2x vetsi, je detekovano zacykleni
    private double targetDistance = 0;

    // vysledna vzdalenost sumarizovana po kazdem kroku pruchodu podle vertexu, programovaneho pohybu
    private double travelledDistance = 0;

    /**
     * Counts destinationMove calls and appears only in log messages.
     */
    private int iteration = 0;

    private int pathColor = 0;

    /**
     * Passed to the solver's calculate; the two-argument constructor sets it to true.
     */
    private boolean orthogonal;

    public GraphMover(Polygon polygon, GraphGenerator graphGenerator, boolean orthogonal)
    {
        this.polygon = polygon;
        this.graph = graphGenerator;
        this.orthogonal = orthogonal;
        init();
    }

    public GraphMover(Polygon polygon, GraphGenerator graphGenerator)
    {
        this(polygon, graphGenerator, true);
    }

    @Override
    public void callDestinationMove(final PointF src, final PointF dst)
    {
        // Locks on the object returned by BaseGame.polygonHelper, so concurrent calls that lock on
        // the same object cannot interleave their changes to the path state.
        synchronized (BaseGame.polygonHelper())
        {
            destinationMove(src, dst);
        }
    }

    @Override
    public ArrayList<Vertex> getLineArray()
    {
        return lineArray;
    }

    @Override
    public ArrayList<Vertex> getShortestPathArray()
    {
        return shortestPathArray;
    }

    @Override
    public PointF getShortestPathTargetPoint()
    {
        return shortestPathTargetVertex;
    }

    private void init()
    {
        edges = new ArrayList<>();
        dijkstra = new AlgorithmShortestPath();
        lineArray = new ArrayList<>();
        shortestPathArray = new ArrayList<>();
        shortestPathDirectionVertices = new ArrayList<>();
    }

    @Override
    public void reset()
    {
        cycleMovementDetected = false;
        programmedMovement = false;
        programmedPath = null;
        lastPositions.clear();
        lastVertex = null;
        targetDistance = 0;
        travelledDistance = 0;
    }

    private void visualizeGraphAlgorithm()
    {
        // visualize
        lineArray.clear();
        // Each edge contributes its two endpoints in order, so lineArray always has an even size.
        for (PolygonLine line : edges)
        {
            lineArray.add(line.a);
            lineArray.add(line.b);
        }

        shortestPathArray.clear();
        if (dijkstra.isReachable())
        {
            if (dijkstra.getTargetPathsEdges().size() > 0)
            {
                // zobrazi nejkratsi vzdalenost ve sikme ose
                shortestPathArray = dijkstra.getTargetPathsEdges();
            }
        }
    }

    /**
     * Prefixes a message with the parent's name and the iteration; null gives an empty tail,
     * otherwise a trailing space is added so callers can append more text. Requires parent to be
     * set through setParent.
     */
    private String logGraphMover(String msg)
    {
        return String.format(Locale.ENGLISH,
                "GraphMover[%s]: iteration=%d; %s",
                parent.getName(), iteration, msg == null ? "" : msg + " ");
    }

    /**
     * Runs one search from src to dst, picks one of the equally short first steps at random and
     * stores its route in programmedPath, setting programmedMovement when the route is not empty.
     * When the route is empty, it runs the cycle checks and may force the route anyway.
     */
    private void findPathWithAlgorithm(Vertex srcVertex, Vertex dstVertex)
    {
        // priprava
        graph.prepareGraph(edges, srcVertex, dstVertex);

        // Endpoints outside the polygon are only logged; the search still runs with them.
        boolean srcOut = !graph.testInside(srcVertex);
        boolean dstOut = !graph.testInside(dstVertex);
        if (srcOut || dstOut)
        {
            // Builds text such as "src&dst not inside " when both ends lie outside.
            StringBuilder msgAdd = new StringBuilder("");
            if (srcOut)
            {
                msgAdd.append("src");
            }
            if (srcOut && dstOut)
            {
                msgAdd.append("&");
            }
            if (dstOut)
            {
                msgAdd.append("dst");
            }
            if (srcOut || dstOut)
            {
                msgAdd.append(" not inside ");
            }

            BaseApplication.logMsg(String.format(
                    logGraphMover("dijkstra.calculate") + "%ssrc=[%.0f, %.0f] dst=[%.0f, %.0f]",
                    msgAdd.toString(),
                    srcVertex.x, srcVertex.y,
                    dstVertex.x, dstVertex.y), true);
        }

        // vypocet
        dijkstra.calculate(edges, srcVertex, dstVertex, orthogonal);

        shortestPathTargetVertex = null;
        shortestPathDirectionVertices.clear();

        Vertex targetVertex = null;
        if (dijkstra.isReachable())
        {
            if (dijkstra.getTargetVertices().size() > 0)
            {
                shortestPathDirectionVertices = dijkstra.getTargetVertices();
            }
            // nahodna volba nejkratsiho smeru
            int vIndex = CoreApplication.rand.nextInt(shortestPathDirectionVertices.size());

            //random pathway
            targetVertex = shortestPathDirectionVertices.get(vIndex);
            // The route for the chosen direction drops its last vertex, and destinationMove
            // consumes the rest from the end toward index 0.
            programmedPath = dijkstra.getTargetPathsInDirection().get(targetVertex);
            if (programmedPath.size() > 0)
            {
                programmedPath.remove(programmedPath.size() - 1);
            }
            if (programmedPath.size() > 0)
            {
                programmedMovement = true;
            } else
            {
                // Log pro test/debug
                BaseApplication.logMsg(logGraphMover("path empty!"), true);
            }

            // targetDistance stays nonzero for the rest of the trip, so only the first reachable
            // search sets the baseline and restarts travelledDistance and lastVertex.
            if (targetDistance == 0)
            {
                targetDistance = dijkstra.getMinimalDistance();
                travelledDistance = 0;
                this.lastVertex = srcVertex;
            }
        }

        // kontrola zacykleni pokud je programovane, zacykleni neni
        if (!programmedMovement && dijkstra.isReachable())
        {
            // Reached only when the chosen route was empty after dropping its last vertex.
            // Distance accumulates from the previous recorded position; for example, a
            // targetDistance of 300 flags a cycle once travelledDistance exceeds 600.
            if (targetDistance != 0 && lastPositions.size() > 0)
            {
                travelledDistance += Calculate.distance(lastVertex, srcVertex);
                if (travelledDistance > 2 * targetDistance)
                {
                    // entity se vraci
                    String msg = String.format(
                            logGraphMover("cycle movement detected (distance);")
                                    + "polygon[%d]; travelled=%.0f > targetDistance=%.0f",
                            polygon.id, travelledDistance, targetDistance);
                    BaseApplication.logMsg(msg, true);

                    cycleMovementDetected = true;
                }
            }

            if (lastPositions.size() > 0)
            {
                Iterator<Vertex> positions = lastPositions.iterator();
                while (positions.hasNext())
                {
                    // A source within 0.001 of any recorded position counts as a return to an
                    // earlier place.
                    if (Calculate.orthoDistance(positions.next(), srcVertex) < 0.001)
                    {
                        // entity se vraci zpet na drive navstivene misto (stanoviste)
                        String msg = String.format(
                                logGraphMover("cycle movement detected (last places);")
                                        + "polygon[%d]; travelled=%.0f, targetDistance=%.0f",
                                polygon.id, travelledDistance, targetDistance);
                        BaseApplication.logMsg(msg, true);

                        cycleMovementDetected = true;

                        break;
                    }
                }
                // vypis zbyvajicich pozic za nalezenou shodou
                if (cycleMovementDetected)
                {
                    // The iterator resumes after the match, so only positions recorded later than
                    // the matched one are logged.
                    int ii = 0;
                    while (positions.hasNext())
                    {
                        Vertex position = positions.next();
                        String msg = logGraphMover(null) + "lastPositions[%d] = [%.0f, %.0f]";
                        BaseApplication.logMsg(String.format(msg, ii, position.x, position.y), true);
                        ii++;
                    }
                }
            }

            this.lastVertex = srcVertex;

            // evidovat 5 poslednich pozic entity
            lastPositions.add(srcVertex);
            // Keeps a window of at most five positions; poll drops the oldest.
            if (lastPositions.size() > 5)
            {
                lastPositions.poll();
            }

            // On a cycle the chosen direction's path is fetched again and followed as a fixed
            // route, so destinationMove stops recomputing until it is used up. An empty route
            // clears the cycle, so the next call searches again.
            if (cycleMovementDetected)
            {
                // zacykleni (pokus o navrat) jen pri neprogramovane trase
                programmedPath = dijkstra.getTargetPathsInDirection().get(targetVertex);
                if (programmedPath.size() > 0)
                {
                    programmedPath.remove(programmedPath.size() - 1);
                }
                if (programmedPath.size() == 0)
                {
                    programmedMovement = false;
                    cycleMovementDetected = false;
                }
            }
        }
    }

    /**
     * Produces one step: it searches only when no route is stored, then takes the next stored
     * vertex and turns it into a heading and interval. When no vertex results, it uses a random
     * horizontal or vertical leg toward dst.
     */
    private void destinationMove(final PointF p, final PointF dstPoint)
    {
        Vertex srcVertex = new Vertex(p.x, p.y);
        Vertex dstVertex = new Vertex(dstPoint.x, dstPoint.y);
        srcVertex.name = "SRC";
        dstVertex.name = "DST";

        iteration++;

        // nalezeni cile (pouze pokud neni zacykleni ani naprogramovana trasa)
        if (!cycleMovementDetected && !programmedMovement)
        {
            findPathWithAlgorithm(srcVertex, dstVertex);
        }

        Vertex targetVertex = null;
        if (cycleMovementDetected || programmedMovement)
        {
            // trasa urcena pri zacyklene cestovani, nebo pri predem naprogramovane trase
            shortestPathArray.clear();
            // Pops from the end; a vertex closer than 1 to the source is skipped unless it is the
            // last one remaining.
            while (targetVertex == null && programmedPath.size() > 0)
            {
                targetVertex = programmedPath.remove(programmedPath.size() - 1);
                // prilis blizke vertexy se preskakuji
                if (Calculate.distance(srcVertex, targetVertex) < 1
                        && programmedPath.size() > 0)
                {
                    targetVertex = null;
                    continue;
                }
                break;
            }

            if (targetVertex != null)
            {
                // Once the route is used up, both flags clear, so the next call searches again.
                if (programmedPath.size() == 0)
                {
                    programmedMovement = false;
                    cycleMovementDetected = false;
                }

            } else
            {
                String msg = "GraphMover[%s]: iteration=%d; targetVertex = null! "
                        + "src=[%.0f, %.0f] dst=[%.0f, %.0f]";
                BaseApplication.logMsg(String.format(Locale.ENGLISH, msg,
                        parent.getName(), iteration,
                        srcVertex.x, srcVertex.y,
                        dstVertex.x, dstVertex.y), true);
            }
        }

        boolean pathFound = false;
        if (targetVertex != null)
        {
            // Heading in degrees from atan2, in the range -180 to 180; for example, dX=10 and
            // dY=10 give 45.
            double dX = targetVertex.x - srcVertex.x;
            double dY = targetVertex.y - srcVertex.y;
            double a = Math.atan2(dY, dX);
            direction = (float) (a * 180 / Math.PI);  // radian to degree

            pathFound = true;

            shortestPathTargetVertex = new PointF(
                    (float) targetVertex.x, (float) targetVertex.y);

            // Routes shorter than 200 get an interval of 1.33 to 2.10, longer ones 2.77 to 4.54.
            // This uses the minimal distance from the last search, which may come from an earlier
            // call while a stored route is followed.
            if (dijkstra.getMinimalDistance() < 200)
            {
                interval = 1.33 + CoreApplication.rand.nextDouble() * 0.77;
            } else
            {
                interval = 2.77 + CoreApplication.rand.nextDouble() * 1.77;
            }
            // The color marks whether the step comes from a cycle route or a normal one.
            pathColor = cycleMovementDetected ? 0xFF4040FF : 0xC0FFFF80;
        }

        if (!pathFound)
        {
            String msg = "GraphMover[%s]: iteration=%d; path not found (using rectangle motion); polygon[%d]";
            BaseApplication.logMsg(String.format(Locale.ENGLISH, msg,
                    parent.getName(), iteration, polygon.id), true);

            // When the target was reachable but no vertex was obtained, the search runs again
            // through dijkstraPathError, which can store a route for later calls, and the solver's
            // path is shown before the fallback points are appended.
            if (dijkstra.isReachable())
            {
                dijkstraPathError(srcVertex, dstVertex);

                if (dijkstra.getTargetVertices().size() > 0)
                {
                    shortestPathDirectionVertices = dijkstra.getTargetVertices();
                }
                if (dijkstra.getTargetPathsEdges().size() > 0)
                {
                    shortestPathArray = dijkstra.getTargetPathsEdges();
                }
            }

            if (dijkstra.getTargetVertices().size() > 0)
            {
                shortestPathDirectionVertices = dijkstra.getTargetVertices();
            }
            // Rectangle (rohovy) tah
            double dx = Math.abs(dstVertex.x - srcVertex.x);
            double dy = Math.abs(dstVertex.y - srcVertex.y);
            Vertex horizontCorner;
            // nahodne rohy (vodorovny nebo svisly)
            boolean horizont = CoreApplication.rand.nextFloat() * (dx + dy) > dy;
            if (horizont)
            {
                // 0 and 180 point toward larger and smaller x, 90 and 270 toward larger and
                // smaller y, matching the atan2 convention above.
                direction = srcVertex.x < dstVertex.x ? 0 : 180;
            } else
            {
                direction = srcVertex.y < dstVertex.y ? 90 : 270;
            }
            // Fallback intervals are far shorter than routed ones: 0.13 to 0.30 below a Manhattan
            // distance of 200, otherwise 0.11 to 0.28.
            if (dx + dy < 200)
            {
                interval = 0.13 + CoreApplication.rand.nextDouble() * 0.17;
            } else
            {
                interval = 0.11 + CoreApplication.rand.nextDouble() * 0.17;
            }

            // The corner takes the destination's x after a horizontal leg, or the source's x after
            // a vertical one.
            if (horizont)
            {
                horizontCorner = new Vertex(dstVertex.x, srcVertex.y);
            } else
            {
                horizontCorner = new Vertex(srcVertex.x, dstVertex.y);
            }

            shortestPathArray.add(srcVertex);
            shortestPathArray.add(horizontCorner);
            shortestPathArray.add(horizontCorner);
            shortestPathArray.add(dstVertex);

            pathColor = 0xC000FFFF;
        }
    }

    /**
     * Logs, then repeats the search with the same endpoints; its results only affect later calls,
     * because destinationMove has already passed its routing step.
     */
    private void dijkstraPathError(Vertex srcVertex, Vertex dstVertex)
    {
        String msg = "PolygonMover: dijkstra path 2 vertices?";
        CoreApplication.logMsg(msg, true);
        findPathWithAlgorithm(srcVertex, dstVertex);
    }

    @Override
    public int getPathColor()
    {
        return pathColor;
    }

}
