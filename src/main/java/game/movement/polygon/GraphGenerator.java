package game.movement.polygon;

import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.ArrayList;

/**
 * Subclasses build a graph from a closed polygon and two points.
 */
public abstract class GraphGenerator {

   /**
    * method to prepare the graph from polygon and startPoint for PolygonEdge matrix representation API
    *
    * @param polygonEdges of closed polygon
    * @param startPoint   for use of ray tricing algorithm
    * @param endPoint     for use of ray tricing algorithm
    */
   public abstract void prepareGraph(ArrayList<PolygonLine> polygonEdges, Vertex startPoint, Vertex endPoint);

   /**
    * method to test if point is inside the graph
    *
    * @param point must be Vertex from getLineArray()
    * @return boolean is inside graph
    */
   public boolean testInside(Vertex point) {
      return false;
   }

   /**
    * method to return all line vertices of the new graph
    *
    * @return a list of edges of the graph
    */
   public abstract ArrayList<Vertex> getLineArray();
}
