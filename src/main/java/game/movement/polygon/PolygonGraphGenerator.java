/*
 * Builds a network of line segments inside a polygon that later path finding runs over. At
 * construction it takes the triangulation's boundary edges and casts horizontal and vertical rays
 * from concave corners. It then cuts edges and rays at their crossings, which leaves splittedEdges
 * and orthoGridLines as a fixed grid. Each prepareGraph call adds the axis-aligned rectangle
 * spanned by start and end, splits everything at that rectangle's crossings, and rewires edges
 * near start to run from start itself. The shared intersections map hands data between steps: it
 * is cleared, filled by createPolygonWithOrthoIntersectionEdges, then read by
 * mergeEdgesAndOrthoLines, so these calls must run in that order.
 */
package game.movement.polygon;

import game.GameHelper;
import game.geometry.Calculate;
import game.geometry.Comparators;
import game.geometry.IntersectionPoint;
import game.geometry.Mesh;
import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Triangulation;
import game.geometry.Vertex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PolygonGraphGenerator extends GraphGenerator {

    private ArrayList<PolygonLine> splittedEdges;
    private ArrayList<PolygonLine> rectangleEdges;
    private ArrayList<PolygonLine> edgesToAdd;
    private ArrayList<PolygonLine> edgesToRemove;
    private ArrayList<PolygonLine> orthoGridLines;
    private ArrayList<PolygonLine> disconnectedLines;

    /**
     * Crossing points per line, each paired with its parameter along that line (0 at a, 1 at b);
     * cleared before every fill-and-merge pass.
     */
    private HashMap<PolygonLine, ArrayList<Map.Entry<Double, Vertex>>> intersections;
    /**
     * Start and end of the current prepareGraph call; rectangle segments touching them survive
     * even when their midpoint is outside the mesh.
     */
    private ArrayList<Vertex> startEndNodes;
    private ArrayList<Vertex> lineArray;
    /**
     * Output buffer for calculateLineIntersectionBezier: index 0 is read as u along the first line
     * and index 1 as t along the second.
     */
    private double[] bezier = new double[2];

    private final Mesh mesh;
    /**
     * Boundary edges of the triangulation; their vertex objects matter because crossing detection
     * skips lines that share an endpoint object.
     */
    private final ArrayList<PolygonLine> polygonEdges;

    public PolygonGraphGenerator(Polygon polygon) {
        polygonEdges = polygon.getTriangulation().getInLines();
        mesh = new Mesh(polygon.getTriangulation().getInVertices());
        init();
    }

    private void init() {
        intersections = new HashMap<>();
        splittedEdges = new ArrayList<>();
        orthoGridLines = new ArrayList<>();
        rectangleEdges = new ArrayList<>();
        edgesToAdd = new ArrayList<>();
        edgesToRemove = new ArrayList<>();
        startEndNodes = new ArrayList<>();
        disconnectedLines = new ArrayList<>();
        lineArray = new ArrayList<>();

        createGridOnConcaveVertices();

        // Built after the grid, so it holds the endpoints of the unsplit polygon edges followed by
        // the grid line endpoints, two vertices per line.
        lineArray.clear();
        for (PolygonLine line : polygonEdges) {
            lineArray.add(line.a);
            lineArray.add(line.b);
        }
        for (PolygonLine line : orthoGridLines) {
            lineArray.add(line.a);
            lineArray.add(line.b);
        }
    }

    @Override
    public boolean testInside(Vertex v) {
        return mesh.contains(v.x, v.y);
    }

    @Override
    public ArrayList<Vertex> getLineArray() {
        return lineArray;
    }

    /**
     * Returns the crossing of l1 and ol with both parameters stored on it, or null when the lines
     * are parallel or the crossing lies off l1.
     */
    private IntersectionPoint lineIntersectionWithOrthoLine(PolygonLine l1, PolygonLine ol, Vertex v) {
        IntersectionPoint inter;
        if (!Triangulation.calculateLineIntersectionBezier(l1, ol, bezier)) {
            return null;
        } else {
            double u = bezier[0];
            double t = bezier[1];
            // l1 gets no tolerance: any u outside [0,1] rejects the crossing, while ol below
            // allows 0.001 of slack at its ends.
            if (u<0 || u>1) {
                return null;
            }
            inter = Triangulation.calculateIntersection(l1, ol);
            if (inter!= null) {
                if (t<0 || t>1) {
                    //Not strictly inside ortholine
                    double d1 = Calculate.distance(ol.a, inter);
                    double d2 = Calculate.distance(ol.b, inter);
                    // Example: t slightly below 0 with the point 0.0005 from ol.a snaps to ol.a
                    // with t = 0; a point more than 0.001 from both ends returns null.
                    if (d1>0.001 && d2>0.001) {
                        //not close to end points
                        return null;
                    }
                    //Snap intersection point to the nearby ortholine end point
                    if (t<0) {
                        inter.x = ol.a.x;
                        inter.y = ol.a.y;
                        t = 0;
                    }
                    if (t>1) {
                        inter.x = ol.b.x;
                        inter.y = ol.b.y;
                        t = 1;
                    }
                }
                //store the intersection parameters along both lines
                inter.uFactor = u;
                inter.vFactor = t;
            }
        }
        return inter;
    }

    /**
     * Records each crossing of ol with one of lines under both lines in intersections. The line
     * is keyed by u and ol by t.
     */
    private void createPolygonWithOrthoIntersectionEdges(ArrayList<PolygonLine> lines, PolygonLine ol, Vertex v) {
        for (PolygonLine line:lines) {
            // Reference comparison: lines sharing an endpoint object with ol, such as the polygon
            // edges meeting at the concave vertex a ray starts from, never count as crossings.
            if (line.a == ol.a ||line.a == ol.b ||line.b == ol.a ||line.b == ol.b) {
                continue;
            }
            IntersectionPoint ip = lineIntersectionWithOrthoLine(line, ol, v);
            if (ip==null) {
                continue;
            }
            //Ortholine intersections with lines of the given set
            ArrayList<Map.Entry<Double, Vertex>> pointArray = intersections.get(line);
            if (pointArray == null) {
                pointArray = new ArrayList<>();
                intersections.put(line, pointArray);
            }
            // The same IntersectionPoint object goes into both lists, so the merge step can reach
            // it from either line and find it again by equality.
            pointArray.add(new AbstractMap.SimpleEntry<>(ip.uFactor, ip));

            //Ortholine x polygon edges intersections
            ArrayList<Map.Entry<Double, Vertex>> pointArray2 = intersections.get(ol);
            if (pointArray2 == null) {
                pointArray2 = new ArrayList<>();
                intersections.put(ol, pointArray2);
            }
            pointArray2.add(new AbstractMap.SimpleEntry<>(ip.vFactor, ip));
        }
    }

    /**
     * Splits ortholines and then mainSet at the recorded crossings, replacing each crossed line in
     * its list. main names the vertices ortho pieces must touch (null means every piece
     * qualifies); secondaryVertice names vertices whose pieces survive even outside the mesh (null
     * means none). Ortholines go first because that pass can remove crossings from other lines'
     * lists before mainSet is split.
     */
    private void mergeEdgesAndOrthoLines(ArrayList<PolygonLine> mainSet, ArrayList<PolygonLine> ortholines, ArrayList<Vertex> secondaryVertice, ArrayList<Vertex> main) {
        edgesToAdd.clear();
        edgesToRemove.clear();
        disconnectedLines.clear();
        //First split ortholines at their intersection points
        for (PolygonLine line:ortholines) {
            ArrayList<Map.Entry<Double, Vertex>> crossings = intersections.get(line);
            if (crossings == null) {
                //ortholine without intersections is removed when its middle point is outside of the polygon
                Vertex mp = line.getRelativePoint(0.5);
                if (!mesh.contains(mp.x, mp.y)) {
                    //ortholines adjacent to secondary vertices should not be removed
                    if (secondaryVertice == null || !(secondaryVertice.contains(line.a) ||secondaryVertice.contains(line.b))) {
                        edgesToRemove.add(line);
                    }
                }
                continue;
            }
            edgesToRemove.add(line);
            int n = 0;
            Vertex last = line.a;
            // 1 when the current piece's start point may anchor a segment.
            int shouldConnectStart = (main == null || main.contains(last))?1:0;

            // The splitting below chains each crossing from the previous point starting at line.a,
            // so it relies on this order running from a toward b.
            Collections.sort(crossings, Comparators.compareVertexByDistance);
            for (Map.Entry<Double, Vertex> entry : crossings) {
                Vertex v = entry.getValue();
                int shouldConnectEnd = (main == null || main.contains(v))?1:0;
                // A piece is built only if at least one end is in main. Trace: a ray from (0,y) to
                // vertex v with crossings c1, c2 and main = {v} drops (0,y)-c1 and c1-c2; only
                // c2-v is kept, by the final step.
                if (shouldConnectStart == 0 && shouldConnectEnd == 0) {
                    //segment is not connected: mark the crossing line, or drop the shared intersection point from it
                    if (v instanceof IntersectionPoint) {
                        IntersectionPoint ip = (IntersectionPoint) v;
                        PolygonLine nl = ip.otherLine(line);
                        // The first unconnected piece ending on another line only marks that line;
                        // a later one removes this point from its crossings, so that line is not
                        // cut there.
                        if (disconnectedLines.contains(nl)) {
                            ArrayList<Map.Entry<Double, Vertex>> otherCrossings = intersections.get(nl);
                            if (otherCrossings != null) {
                                Iterator<Map.Entry<Double, Vertex>> it = otherCrossings.iterator();
                                while (it.hasNext()) {
                                    Map.Entry<Double, Vertex> otherEntry = it.next();
                                    if (ip.equals(otherEntry.getValue())) {
                                        otherCrossings.remove(otherEntry);
                                        // Leaving right after removing through the list, not the
                                        // iterator, keeps the stale iterator from being advanced.
                                        break;//remove one
                                    }
                                }
                            }

                        } else {
                            disconnectedLines.add(nl);
                        }
                    }
                } else {
                    PolygonLine l2 = new PolygonLine(last, v);
                    l2.name = line.name+"splt" + (n++);
                    Vertex tester = l2.getRelativePoint(0.5);
                    // The midpoint decides whether the piece lies inside the polygon; pieces
                    // outside survive only when touching a secondary vertex.
                    if (mesh.contains(tester.x, tester.y)) {
                        edgesToAdd.add(l2);
                    } else {
                        if (secondaryVertice != null && (secondaryVertice.contains(l2.a) || secondaryVertice.contains(l2.b))) {
                            edgesToAdd.add(l2);
                        }
                    }
                }

                shouldConnectStart = shouldConnectEnd;
                last = v;
            }

            // Closing piece from the last crossing to line.b, under the same connection and inside
            // rules.
            int shouldConnectEnd = (main == null || main.contains(line.b))?1:0;
            if ((shouldConnectStart == 1 || shouldConnectEnd==1)) {
                PolygonLine l2 = new PolygonLine(last, line.b);
                l2.name = line.name+"splt" + (n++);
                Vertex tester = l2.getRelativePoint(0.5);
                if (mesh.contains(tester.x, tester.y)) {
                    edgesToAdd.add(l2);
                } else {
                    if (secondaryVertice != null && (secondaryVertice.contains(l2.a) || secondaryVertice.contains(l2.b))) {
                        edgesToAdd.add(l2);
                    }
                }
            }
        }
        // Lists are swapped after the loop because the loop iterates over ortholines itself.
        ortholines.removeAll(edgesToRemove);
        ortholines.addAll(edgesToAdd);
        edgesToRemove.clear();
        edgesToAdd.clear();

        //split intersected lines of the main set
        for (PolygonLine line:mainSet) {
            ArrayList<Map.Entry<Double, Vertex>> crossings = intersections.get(line);
            // A list can be empty here when the ortholine pass removed its only crossings.
            if (crossings==null || crossings.isEmpty()) {
                continue;
            }
            edgesToRemove.add(line);
            int n = 0;
            Vertex last = line.a;
            Collections.sort(crossings, Comparators.compareVertexByDistance);
            // Main-set lines are cut at every remaining crossing without inside tests: k crossings
            // give k+1 pieces named with suffix splt0 to spltk.
            for (Map.Entry<Double, Vertex> entry:crossings) {
                Vertex v1 = entry.getValue();
                PolygonLine l2 = new PolygonLine(last, v1);
                l2.name = line.name+"splt" + (n++);
                edgesToAdd.add(l2);
                last = v1;
            }
            PolygonLine l2 = new PolygonLine(last, line.b);
            l2.name = line.name+"splt" + (n++);
            edgesToAdd.add(l2);
        }
        mainSet.removeAll(edgesToRemove);
        mainSet.addAll(edgesToAdd);
    }

    /**
     * An exact coordinate match returns the start or end object itself, so later identity checks
     * in crossing detection and in startEndNodes lookups recognise those corners.
     */
    private Vertex getRectVertex(double x, double y, Vertex s, Vertex e, String name) {
        if (x == s.x && y == s.y) {
            return s;
        }
        if (x == e.x && y == e.y) {
            return e;
        }
        Vertex ret = new Vertex(x, y);
        ret.name = name;
        return ret;
    }

    /**
     * Adds the side s-e; an end inside the mesh also gets an extension to the given border point,
     * (xt, yt) before s and (xtt, ytt) after e, so the side reaches past the rectangle.
     */
    private void prepareOrthogonalEdges(Vertex s, Vertex e, double xt, double yt, double xtt, double ytt) {
        boolean startInside = mesh.contains(s.x, s.y);
        boolean endInside = mesh.contains(e.x, e.y);
        PolygonLine l = new PolygonLine(s, e);
        rectangleEdges.add(l);
        if (startInside) {
            Vertex t = new Vertex(xt, yt);
            l = new PolygonLine(t, s);
            rectangleEdges.add(l);
        }
        if (endInside) {
            Vertex t = new Vertex(xtt, ytt);
            l = new PolygonLine(e, t);
            rectangleEdges.add(l);
        }
    }

    private void prepareRectangle(Vertex s, Vertex e) {
        rectangleEdges.clear();
        double x1 = Math.min(s.x, e.x);
        double y1 = Math.min(s.y, e.y);
        double x2 = Math.max(s.x, e.x);
        double y2 = Math.max(s.y, e.y);
        // Degenerate boxes: equal y gives only the top side, equal x only the left side, identical
        // points no edges. Example s=(10,20), e=(50,20): rv1 is s, rv2 is e, one side plus its
        // extensions.
        boolean bHorz = (x1 != x2);
        boolean bVert = (y1 != y2);

        //left top
        Vertex rv1 = getRectVertex(x1, y1, s, e, "LT");
        Vertex rv2 = getRectVertex(x2, y1, s, e, "RT");
        Vertex rv3 = getRectVertex(x1, y2, s, e, "LB");
        Vertex rv4 = getRectVertex(x2, y2, s, e, "RB");

        if (bHorz) {
            //rect top
            prepareOrthogonalEdges(rv1, rv2, 0, y1, 1000, y1);
            if (bVert) {
                //rect bottom
                prepareOrthogonalEdges(rv3, rv4, 0, y2, 1000, y2);
            }
        }
        if (bVert) {
            //rect left
            prepareOrthogonalEdges(rv1, rv3, x1, 0, x1, GameHelper.GAME_HEIGHT);
            if (bHorz) {
                //rect right
                prepareOrthogonalEdges(rv2, rv4, x2, 0, x2, GameHelper.GAME_HEIGHT);
            }
        }
        // Names are assigned after all sides and extensions exist, giving Rect0, Rect1 and so on
        // in insertion order.
        int n = 0;
        for(PolygonLine polyLine:rectangleEdges) {
            polyLine.name = "Rect" + (n++);
        }
    }

    private void createGridOnConcaveVertices() {
        ArrayList<Vertex> verticesHorz = new ArrayList<>();
        ArrayList<Vertex> verticesVert = new ArrayList<>();

        // A negative signed area flips the meaning of the cross product sign, so concave corners
        // are found for either winding.
        boolean reverse = (Triangulation.polygonArea(polygonEdges) < 0);
        // Starting with the last edge makes the first vertex examined, line.a of the first edge,
        // pair with its incoming edge; edges are treated as consecutive.
        PolygonLine lastLine = polygonEdges.get(polygonEdges.size() - 1);
        for (PolygonLine line : polygonEdges) {
            Vertex a = lastLine.a;
            Vertex b = line.a;
            Vertex c = line.b;
            boolean isLeftConvex = Triangulation.getCrossProduct(a, b, c) > 0;
            boolean bConcave = (reverse && isLeftConvex || !reverse && !isLeftConvex);
            if (bConcave) {
                double dx1 = b.x - a.x;
                double dy1 = b.y - a.y;
                double dx2 = c.x - b.x;
                double dy2 = c.y - b.y;
                // Rays are cast only where the boundary reverses direction. Example a=(0,0),
                // b=(10,5), c=(0,10): dx goes 10 then -10, so b gets a vertical ray; dy stays 5,
                // so no horizontal ray.
                boolean changeY = ((dy1 < 0 && dy2 > 0) || (dy1 > 0 && dy2 < 0));
                boolean changeX = ((dx1 < 0 && dx2 > 0) || (dx1 > 0 && dx2 < 0));
                if (changeX) {
                    verticesVert.add(b);
                }
                if (changeY) {
                    verticesHorz.add(b);
                }
            }
            lastLine = line;
        }
        ArrayList<PolygonLine> orthoLines;
        // The names below are set on the same line objects the triangulation returned.
        splittedEdges.addAll(polygonEdges);
        int n = 0;
        for(PolygonLine line:splittedEdges) {
            line.name = "Poly" + (n++);
        }

        orthoLines = new ArrayList<>();
        // Two rays per vertex, from x = 0 to v and from v to x = 1000, both ending on v so edges
        // at v are skipped and main = verticesHorz keeps only the piece nearest v.
        for (Vertex v : verticesHorz) {
            PolygonLine lx1 = new PolygonLine(new Vertex(0, v.y), v);
            PolygonLine lx2 = new PolygonLine(v, new Vertex(1000, v.y));
            orthoLines.add(lx1);
            orthoLines.add(lx2);
        }
        intersections.clear();
        n = 0;
        for(PolygonLine line:orthoLines) {
            line.name = "Horz" + (n++);
        }
        for(PolygonLine ol:orthoLines) {
            createPolygonWithOrthoIntersectionEdges(splittedEdges, ol, null);
        }
        // With no crossings at all, no merge runs and the rays stay whole.
        if (!intersections.isEmpty()) {
            //update splittedEdges
            mergeEdgesAndOrthoLines(splittedEdges, orthoLines, null, verticesHorz);
        }

        orthoGridLines.clear();
        for (Vertex v : verticesVert) {
            PolygonLine lx1 = new PolygonLine(new Vertex(v.x, 0), v);
            PolygonLine lx2 = new PolygonLine(v, new Vertex(v.x, GameHelper.GAME_HEIGHT));
            orthoGridLines.add(lx1);
            orthoGridLines.add(lx2);
        }

        intersections.clear();
        n = 0;
        for(PolygonLine line:orthoGridLines) {
            line.name = "Vert" + (n++);
        }
        for(PolygonLine ol:orthoGridLines) {
            createPolygonWithOrthoIntersectionEdges(splittedEdges, ol, null);
        }
        if (!intersections.isEmpty()) {
            //update splittedEdges
            mergeEdgesAndOrthoLines(splittedEdges, orthoGridLines, null, verticesVert);
        }

        // Vertical pieces are crossed with horizontal pieces; main is null, so every piece
        // connects and both sets are cut at their crossings.
        intersections.clear();
        for(PolygonLine ol:orthoGridLines) {
            createPolygonWithOrthoIntersectionEdges(orthoLines, ol, null);
        }
        if (!intersections.isEmpty()) {
            //split horizontal and vertical grid lines at their crossings
            mergeEdgesAndOrthoLines(orthoLines, orthoGridLines, null, null);
        }

        // Horizontal pieces are appended, so orthoGridLines holds both directions from here on.
        orthoGridLines.addAll(orthoLines);
        //orthoGridLines now contain all grid lines
    }

    @Override
    public void prepareGraph(ArrayList<PolygonLine> edges, Vertex start, Vertex end) {
        // Any previous content of edges is discarded; the grid lists themselves are not changed
        // here.
        edges.clear();
        edges.addAll(splittedEdges);
        edges.addAll(orthoGridLines);

        startEndNodes.clear();
        startEndNodes.add(start);
        startEndNodes.add(end);

        // Refills rectangleEdges for this start and end pair.
        prepareRectangle(start, end);

        intersections.clear();
        for(PolygonLine rectangleEdge:rectangleEdges) {
            createPolygonWithOrthoIntersectionEdges(edges, rectangleEdge, start);
        }
        // If no rectangle side crosses anything, the whole grid is dropped and only the rectangle
        // sides remain.
        if (intersections.isEmpty()) {
            edges.clear();
        } else {
            //update rectangleEdges
            mergeEdgesAndOrthoLines(edges, rectangleEdges, startEndNodes, null);
        }
        //Rectangle lines are added
        for(PolygonLine rectangleEdge:rectangleEdges) {
            edges.add(rectangleEdge);
        }

        ArrayList<Vertex> verticeOnStartLine = new ArrayList<>();
        ArrayList<Vertex> verticeOnEndLine = new ArrayList<>();
        for (PolygonLine line:edges) {
            // Endpoints within 0.001 by Calculate.orthoDistance of start count as on the start
            // line; for an edge with one such end, its other end is collected as a target.
            boolean aOnStart = Calculate.orthoDistance(start, line.a)<0.001;
            boolean bOnStart = Calculate.orthoDistance(start, line.b)<0.001;
            if (aOnStart && bOnStart) {
                verticeOnStartLine.add(line.a);
                verticeOnStartLine.add(line.b);
            } else if (aOnStart) {
                verticeOnStartLine.add(line.a);
                verticeOnEndLine.add(line.b);
            } else if (bOnStart) {
                verticeOnStartLine.add(line.b);
                verticeOnEndLine.add(line.a);
            }
        }

        // Local list, separate from the field of the same name.
        ArrayList<PolygonLine> edgesToRemove = new ArrayList<>();
        for (PolygonLine line:edges) {
            boolean aOnStart = verticeOnStartLine.contains(line.a);
            boolean bOnStart = verticeOnStartLine.contains(line.b);
            if (aOnStart || bOnStart) {
                edgesToRemove.add(line);
            }
        }
        //lines touching vertices on the start line are replaced by direct lines from start
        edges.removeAll(edgesToRemove);

        // Start needs no line to itself; List.remove drops only its first occurrence.
        if (verticeOnEndLine.contains(start)) {
            verticeOnEndLine.remove(start);
        }
        // End's own edges were removed above when it lies on the start line, so it is added as a
        // target to keep it reachable.
        if (verticeOnStartLine.contains(end)) {
            verticeOnEndLine.add(end);
        }

        // Each target gets a direct line from start; a target collected twice gets two lines.
        for (Vertex v:verticeOnEndLine) {
            PolygonLine l = new PolygonLine(start, v);
            edges.add(l);
        }
    }

}
