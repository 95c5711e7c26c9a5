package game.geometry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparators for the Triangulator.
 * 
 */

public class Comparators {
	/**
	 * Compares two vertices by their x-values.
	 */
	static Comparator<Vertex> comparePointByX =	(v0, v1) -> Double.compare(v0.x, v1.x);

	/**
	 * Compares two vertices by their y-values.
	 */
	static Comparator<Vertex> comparePointByY = (v0, v1) -> Double.compare(v0.y,v1.y);

	/**
	 * Compares two vertices by their adjacent line indices.
	 */
	static Comparator<TriangleVertex> compareTriangleVertexByLine = (v0, v1) -> Integer.compare(v0.line.index, v1.line.index);

	/**
	 * Compares polygon lines by their vertices' y-value.
	 */
	static Comparator<TriangleLine> compareTriangleLineByVertexY = (l0, l1) -> {
		// Lines sharing the same left vertex object are ordered by their right end's y. All others
		// are ordered by their left end's y.
		if (l0.left.vertex == l1.left.vertex)
			return Double.compare(l0.right.y, l1.right.y);
		else
			return Double.compare(l0.left.y, l1.left.y);
	};

	/**
	 * Compares two entries of Map.Entry<Double, Vertex>. Each entry represents a vertex whose key is the distance to the line just added.
	 */
	public static Comparator<Map.Entry<Double, ? extends Vertex>> compareVertexByDistance = (v0, v1) -> {
		Double d0 = v0.getKey();
		Double d1 = v1.getKey();
		int ret = Double.compare(d0,d1);
		if (ret != 0) return ret;
		// Equal distances are ordered by vertex index, so distinct vertices at the same distance
		// do not compare as equal.
		return Integer.compare(v0.getValue().index, v1.getValue().index);
	};

	/**
	 * Used to sort vertices by their associated double.
	 */
	public static class VertexByDoubleComparator implements Comparator<Vertex> {
		private Map<Vertex,Double> map;
		private Map<Vertex,Integer> indexMap = null;
		public VertexByDoubleComparator(Map<Vertex,Double> map) {
			this.map = map;
		}
		
		void reset() {
			if (indexMap != null) indexMap.clear();
		}
		
		/**
		 * Hands out 0, 1, 2, ... in the order vertices are first seen. reset() restarts the
		 * numbering.
		 */
		private Integer getIndex(Vertex vertex) {
			if (indexMap == null) indexMap = new HashMap<>();
			Integer index = indexMap.get(vertex);
			if (index == null) {
				index = indexMap.size();
				indexMap.put(vertex, index);
			}
			return index;
		}
		
		@Override
		public int compare(Vertex v0, Vertex v1) {
			if (v0 == v1) return 0;
			Double d0 = v0 == null ? null : map.get(v0);
			Double d1 = v1 == null ? null : map.get(v1);
			// Vertices that are null or absent from the map sort after all mapped ones.
			if (d0 == null && d1 == null) return 0;
			if ( d0 == null) return 1;
			if ( d1 == null) return -1;
			final int i = Double.compare(d0,d1);
			if (i != 0) return i;
			// Ties on the value fall back to hashCode, so distinct vertices with equal value and
			// equal hash compare as 0.
			return Integer.compare(v0.hashCode(), v1.hashCode());
		}
	}

	
}
