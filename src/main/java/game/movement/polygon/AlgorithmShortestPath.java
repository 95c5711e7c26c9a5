package game.movement.polygon;

import app.CoreApplication;

import game.geometry.Calculate;
import game.geometry.Comparators;
import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dijkstra over an undirected graph built from edges. Results are kept per neighbour of the start
 * vertex.
 */
class AlgorithmShortestPath {

   /**
    * Each vertex maps to its (cost, neighbour) pairs. Every edge is entered in both directions.
    */
   private HashMap<Vertex, ArrayList<AbstractMap.SimpleEntry<Double, Vertex>>> successorMap;
   private HashMap<Vertex, Vertex> predecessorMap;
   /**
    * Sorted by a comparator that reads openNodes. A vertex's value must be in openNodes before it
    * goes into openSorted, and must stay there until it leaves openSorted.
    */
   private TreeMap<Vertex, Double> openSorted;
   private HashMap<Vertex, Double> openNodes;
   private HashMap<Vertex, Double> closedNodes;
   private ArrayList<PolygonLine> edges;
   private Vertex startNode;
   private Vertex endNode;
   private Comparators.VertexByDoubleComparator openNodesComparator;
   private ArrayList<Vertex> targetVertices;
   private ArrayList<Vertex> targetPathsEdges;
   private HashMap<Vertex, ArrayList<Vertex>> targetPathsInDirection;
   private Double minimalDistance;
   private HashMap<Vertex, Vertex> temporaryDirectionVertex;
   private HashMap<Vertex, Double> temporaryDistanceInDirection;
   private HashMap<Vertex, ArrayList<Vertex>> temporaryPathInDirection;

   AlgorithmShortestPath() {
      init();
   }

   void calculate(ArrayList<PolygonLine> edges, Vertex startNode, Vertex endNode) {
      calculate(edges, startNode, endNode, true);
   }

   void calculate(ArrayList<PolygonLine> edges, Vertex startNode, Vertex endNode, boolean isDiscrete) {
      // init allocates new collections, so lists from an earlier call stay as they were. reset
      // clears them in place.
      init();
      this.edges = edges;
      this.startNode = startNode;
      this.endNode = endNode;
      prepareGraph(isDiscrete);
      calculatePathAllDirections();
   }

   ArrayList<Vertex> getTargetVertices() {
      return targetVertices;
   }

   ArrayList<Vertex> getTargetPathsEdges() {
      return targetPathsEdges;
   }

   HashMap<Vertex, ArrayList<Vertex>> getTargetPathsInDirection() {
      return targetPathsInDirection;
   }

   Double getMinimalDistance() {
      return minimalDistance;
   }

   private void init() {
      targetVertices = new ArrayList<>();
      targetPathsEdges = new ArrayList<>();
      targetPathsInDirection = new HashMap<>();
      successorMap = new HashMap<>();
      predecessorMap = new HashMap<>();
      closedNodes = new HashMap<>();
      minimalDistance = null;
      temporaryDistanceInDirection = new HashMap<>();
      temporaryDirectionVertex = new HashMap<>();
      temporaryPathInDirection = new HashMap<>();

      openNodes = new HashMap<>();
      // The comparator is bound to this openNodes map. Replacing the map also needs a new
      // comparator and tree.
      openNodesComparator = new Comparators.VertexByDoubleComparator(openNodes);
      openSorted = new TreeMap<>(openNodesComparator);
   }

   private void reset() {
      targetVertices.clear();
      targetPathsEdges.clear();
      targetPathsInDirection.clear();
      successorMap.clear();
      predecessorMap.clear();
      closedNodes.clear();
      minimalDistance = null;
      temporaryDistanceInDirection.clear();
      temporaryDirectionVertex.clear();
      temporaryPathInDirection.clear();

      openNodes = new HashMap<>();
      openNodesComparator = new Comparators.VertexByDoubleComparator(openNodes);
      openSorted = new TreeMap<>(openNodesComparator);
   }

   /**
    * build the graph as a HashMap collection of vertices
    * with a key and a list of their successor vertices and the way from one to another
    *
    * @param isDiscrete to use square or orthogonal distance
    */
   private void prepareGraph(boolean isDiscrete) {
      for (PolygonLine e : edges) {
         double distance;

         // calculate the distance
         distance = (isDiscrete ? e.getOrthoLength() : e.getLength());
         // In discrete mode an edge that changes both x and y costs one extra unit.
         if (isDiscrete && (e.a.x != e.b.x) && (e.a.y != e.b.y))
            // hop one more rectangle of a square
            distance++;

         // add the way a to b
         ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> wayList = successorMap.get(e.a);
         if (wayList == null) {
            wayList = new ArrayList<>();
            successorMap.put(e.a, wayList);
         }
         wayList.add(new AbstractMap.SimpleEntry<>(distance, e.b));

         // add the way b to a
         wayList = successorMap.get(e.b);
         if (wayList == null) {
            wayList = new ArrayList<>();
            successorMap.put(e.b, wayList);
         }
         wayList.add(new AbstractMap.SimpleEntry<>(distance, e.a));
      }
   }

   /**
    * calculate path in all directions
    * reverse from end to start, than the starting nodes has the shortest path to the end
    */
   private void calculatePathAllDirections() {

      // reverse start and end
      calculateShortestPath(endNode, 0.0, startNode);

      // collect the results from all directions
      ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> startNodeVertices = successorMap.get(startNode);
      minimalDistance = null; // reset the minimal Distance
      if (startNodeVertices != null) {
         for (AbstractMap.SimpleEntry<Double, Vertex> direction : startNodeVertices) {
            Vertex directionVertexKey = direction.getValue();
            // The search stops once startNode is closed. Neighbours not closed by then are
            // skipped.
            if (closedNodes.containsKey(directionVertexKey)) {
               // The distance in a direction includes the edge from startNode to the neighbour.
               Double oKey = closedNodes.get(directionVertexKey) + direction.getKey();
               temporaryDistanceInDirection.put(directionVertexKey, oKey);
               // Every direction keeps its path, so neighbours tied at the minimum all get one.
               temporaryPathInDirection.put(directionVertexKey, getForwardPath(directionVertexKey));
               if ((minimalDistance == null) || ((oKey != null) && (minimalDistance > oKey))) {
                  minimalDistance = oKey;
               }
            }
         }
      } else {
         CoreApplication.logMsg("AlgorithmShortestPath.calculatePathAllDirections() startNodeVertices == null", true);
      }

      // reprocess the minimal distance
      temporaryDirectionVertex.clear();
      for (Map.Entry<Vertex, Double> e : temporaryDistanceInDirection.entrySet()) {
         Vertex oKey = e.getKey();
         Double oDouble = e.getValue();
         double dDifference = 0.0;
         // Distances within 0.001 of the minimum count as ties.
         if (minimalDistance != null) dDifference = Math.abs(oDouble - minimalDistance);
         if ((minimalDistance != null) && (dDifference <= 0.001)) {
            ArrayList<Vertex> oaListNode = temporaryPathInDirection.get(oKey);
            if (oaListNode == null) oaListNode = new ArrayList<>();
            // startNode is appended, then trailing vertices within 0.001 of it are stripped. v
            // ends as the first vertex really away from startNode, or null if none is left.
            oaListNode.add(startNode);

            //eliminate equivalent nodes
            Vertex v = null;

            ListIterator<Vertex> li = oaListNode.listIterator(oaListNode.size());
            boolean bLoop2 = true;
            while (bLoop2 && li.hasPrevious()) {
               v = li.previous();
               bLoop2 = Calculate.orthoDistance(startNode, v) <= 0.001;
               if (bLoop2) {
                  li.remove();
                  v = null;
               }
            }

            // startNode is added back after stripping, so every path ends at it.
            oaListNode.add(startNode);
            if (v != null) {
               targetVertices.add(v);
               targetPathsInDirection.put(v, oaListNode);
            }
            // Edges are added even when no target vertex was recorded.
            targetPathsEdges.addAll(getEdgesOfPath(oaListNode));
         }
      }
   }

   /**
    * calculate path in all directions
    * needs to be calculated from each of the n vertices of the start node to the end node
    * n * Dijkstra algorithm for shortest path - if this is more 1 edge
    */
   private void calculateAllDirections() {
      // One search per neighbour, each starting with that edge's cost.
      ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> startNodeVertices = successorMap.get(startNode);
      minimalDistance = null; // reset the minimal Distance
      targetVertices.clear();
      targetPathsEdges.clear();
      targetPathsInDirection.clear();
      temporaryDistanceInDirection = new HashMap<>();
      temporaryPathInDirection = new HashMap<>();
      if (startNodeVertices != null) {
         for (AbstractMap.SimpleEntry<Double, Vertex> direction : startNodeVertices) {
            closedNodes.clear();
            // startNode is pre-closed so no path can run back through it.
            closedNodes.put(startNode, 0.0);
            openNodes.clear();
            openSorted.clear();
            predecessorMap.clear();
            Vertex directionVertexKey = direction.getValue();
            Double oDouble = direction.getKey();
            calculateShortestPath(directionVertexKey, oDouble, endNode);
            if (closedNodes.containsKey(directionVertexKey)) {
               Double oKey = closedNodes.get(endNode);
               if (oKey != null) {
                  temporaryDistanceInDirection.put(directionVertexKey, oKey);
                  // From endNode back to the neighbour; this list is not reversed.
                  temporaryPathInDirection.put(directionVertexKey, getReversePath(endNode));
                  if ((minimalDistance == null) || (minimalDistance > oKey)) {
                     minimalDistance = oKey;
                  }
               }
            }
         }
      } else {
         CoreApplication.logMsg("AlgorithmShortestPath.calculateAllDirections() startNodeVertices == null", true);
      }

      // reprocess the minimal distance
      temporaryDirectionVertex.clear();
      for (Map.Entry<Vertex, Double> e : temporaryDistanceInDirection.entrySet()) {
         Vertex oKey = e.getKey();
         Double oDouble = e.getValue();
         double dDifference = 0.0;
         if (minimalDistance != null) dDifference = Math.abs(oDouble - minimalDistance);
         if ((minimalDistance != null) && (dDifference <= 0.001)) {
            ArrayList<Vertex> oaListNode = temporaryPathInDirection.get(oKey);
            if (oaListNode == null) oaListNode = new ArrayList<>();

            //eliminate equivalent nodes
            Vertex v = null;

            ListIterator<Vertex> li = oaListNode.listIterator(oaListNode.size());
            boolean bLoop2 = true;
            while (bLoop2 && li.hasPrevious()) {
               v = li.previous();
               bLoop2 = Calculate.orthoDistance(startNode, v) <= 0.001;
               if (bLoop2) {
                  li.remove();
                  v = null;
               }
            }
            oaListNode.add(startNode);
            if (v != null) {
               targetVertices.add(v);
               targetPathsInDirection.put(v, oaListNode);
            }
            targetPathsEdges.addAll(getEdgesOfPath(oaListNode));
         }
      }
   }

   /**
    * calculate the shortest path from startNode until endNode is reached
    * use Dijkstra
    *
    * @param startNode the start point
    */
   private void calculateShortestPath(Vertex startNode, Double initialDouble, Vertex endNode) {
      // Does not clear earlier state; callers must clear or init first.
      Double oKey = 0.0;

      // add the start node as first open node
      openNodes.put(startNode, initialDouble);
      openSorted.put(startNode, initialDouble);

      boolean bDestinationReached = false;
      while (((openSorted.size() > 0) && !bDestinationReached)) {
         // get the open node with the minimal distance index
         Map.Entry<Vertex, Double> mapElement = openSorted.firstEntry();
         Vertex vMinIndex, vCurrent;
         Double oMinValue, dNewDistance, dCurrentDistance;
         oMinValue = mapElement.getValue();
         vMinIndex = mapElement.getKey();

         // close this node
         closedNodes.put(vMinIndex, oMinValue);

         // remove this node
         int iOpenListSize = openSorted.size();
         openSorted.remove(vMinIndex);
         openNodes.remove(vMinIndex);

         // If remove found no entry, the tree is rebuilt from openNodes. That map already lacks
         // this vertex, so it cannot be picked again.
         if (iOpenListSize == openSorted.size()) {
            openSorted.clear();
            openSorted.putAll(openNodes);
         }

         // Identity check: endNode must be the same object used in edges.
         bDestinationReached = (vMinIndex == endNode);
         if (bDestinationReached) break;

         // find all successor for this (current) vertex
         ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> oaCurrentWayList = successorMap.get(vMinIndex);
         if (oaCurrentWayList != null) {
            for (AbstractMap.SimpleEntry<Double, Vertex> entry : oaCurrentWayList) {
               vCurrent = entry.getValue();
               // Closed vertices are never reopened.
               if (closedNodes.get(vCurrent) == null) {
                  oKey = entry.getKey();
                  dNewDistance = oMinValue + oKey;

                  // Node is in openNodes
                  // check if the new route have a lower distance
                  dCurrentDistance = openSorted.get(vCurrent);
                  if ((dCurrentDistance == null) || (dCurrentDistance > dNewDistance)) {
                     // Remove from the tree before changing openNodes, because the tree position
                     // depends on the old value.
                     openSorted.remove(vCurrent);
                     openNodes.remove(vCurrent);
                     openNodes.put(vCurrent, dNewDistance);
                     openSorted.put(vCurrent, dNewDistance);
                     // update the predecessor vertex for specifying the path
                     predecessorMap.put(vCurrent, vMinIndex);
                  }
               }
            }
         }
      }
   }

   /**
    * True only if a target vertex was recorded, not merely if a distance was found.
    */
   boolean isReachable() {
      return targetVertices.size() > 0;
   }

   private Double kopyDoubleForBreak(Double x) {
      return x;
   }

   /**
    * Find the shortest path between direction and end
    *
    * @param v the direction
    * @return ArrayList with path
    */
   private ArrayList<Vertex> getForwardPath(Vertex v) {
      // Follows predecessors up to the search origin, then reverses the list so it starts at the
      // origin.
      Vertex vHelp = v;
      ArrayList<Vertex> oaResult = new ArrayList<>();
      while (vHelp != null) {
         oaResult.add(vHelp);
         vHelp = predecessorMap.get(vHelp);
      }
      Collections.reverse(oaResult);
      return oaResult;
   }

   /**
    * Find the shortest path between direction and start
    *
    * @param v the direction
    * @return ArrayList with path
    */
   private ArrayList<Vertex> getReversePath(Vertex v) {
      Vertex vHelp = v;
      ArrayList<Vertex> oaResult = new ArrayList<>();
      while (vHelp != null) {
         oaResult.add(vHelp);
         vHelp = predecessorMap.get(vHelp);
      }
      return oaResult;
   }

   /**
    * Create an Array of all edges of a path
    *
    * @return ArrayList
    */
   ArrayList<Vertex> getEdgesOfPath(ArrayList<Vertex> path) {
      // Flat list of pairs: [A,B,C] gives [A,B,B,C]. A path of fewer than two vertices gives an
      // empty list.
      ArrayList<Vertex> oaEdges = new ArrayList<>();
      Vertex vLast = null;
      for (Vertex v : path) {
         if (vLast != null) {
            oaEdges.add(vLast);
            oaEdges.add(v);
         }
         vLast = v;
      }
      return oaEdges;
   }
}
