package game.geometry;

import android.graphics.PointF;

/**
 * Natural order is comparePointByX, then index. Two distinct vertices at one point with the same
 * index (for example both -1) compare as 0, so a sorted set keeps only one.
 */
public class Vertex implements Comparable<Vertex> {
   public String name;
   PolygonLine u = null;      // adjacent edge, not necessary
   PolygonLine v = null;      // adjacent edge, not necessary
   /**
    * -1 means no index; toString then leaves the bracket part out.
    */
   int index = -1;                  // index of vertices
   public double x;
   public double y;

   // constructor
   public Vertex(double x, double y) {
      super();
      this.x = x;
      this.y = y;
   }
   
   public Vertex(Vertex v) {
      this(v.x,v.y);
   }

   public Vertex() {
      this(0,0);
   }

   public double distance() {
      return Calculate.distance(this.x, this.y);
   }

   // return the other end of the edge, if the edge is u or v
   Vertex opposite(PolygonLine e) {
      // Only the edges stored in u or v count; any other edge gives null, even if it touches this
      // vertex.
      if ( e == u || e == v ) {
         return (e.a == this ? e.b : e.a);
      }
      else return null;
   }

   public Vertex set(double x , double y ) {
      this.x = x;
      this.y = y;
      return this;
   }

   public Vertex set(PointF pointF) {
      return this.set(pointF.x , pointF.y );
   }
   public Vertex set(Vertex v) {
      return this.set(v.x ,  v.y );
   }
   public Vertex set(Vector v) {
      return this.set(v.x() ,  v.y() );
   }

   public Vertex add(Vertex v) {
      this.x += v.x;  this.y += v.y;
      return this;
   }
   public Vertex add(PointF pointF) {
      this.x += pointF.x;  this.y += pointF.y;
      return this;
   }
   
   public Vertex sub(Vertex v) {
      this.x -= v.x;  this.y -= v.y;
      return this;
   }
   public Vertex sub(PointF pointF) {
      this.x -= pointF.x ;  this.y -= pointF.y ;
      return this;
   }

   public Vertex mul(double d) {
      this.x *= d;  this.y *= d;
      return this;
   }
   public Vertex div( double d) {
      // Dividing by zero leaves the vertex unchanged instead of making it infinite or NaN.
      if ( d != 0.0 ) {
          this.x /= d;  this.y /= d;
      }
      return this;
   }

   // make a vector from the two vertex
   public void makeVector(Vertex u, Vertex v){
      this.x =  v.x - u.x;
      this.y =  v.y - u.y;
   } 

   // calculate the cross product
   public static double crossProduct(Vertex u, Vertex v) {
      return (u.x * v.y - u.y * v.x);
   }

   /**
    * Component-wise product, not a dot product: (2,3) and (4,5) give (8,15).
    */
   public Vertex skalarProduct(Vertex u, Vertex v) {
      this.x = u.x * v.x;
      this.y = u.y * v.y;
      return this;
   }

   // compare two Vertex
   // criterion is comparePointByX, the index decides when the points are equal
   @Override
   public int compareTo(Vertex other) {
      int result = Comparators.comparePointByX.compare(this,other);
      if (result != 0) return result; // return equal or not is equal -1,1
      if (this==other) return 0; // is really the same
      else return Integer.compare(this.index, other.index);
   }

   public PointF asPointF() {
      return new PointF((float) this.x, (float) this.y);
   }
   
   @Override
   public String toString() {
      String sResult = "";
      boolean needsSpace = false;
      
      if ( (name != null) && !name.isEmpty() ) {
         sResult += "'" + name + "'";
         needsSpace = true;
      }
      
      if ( index >= 0 ) {
         if ( needsSpace ) sResult += " ";
         sResult += "[" + index + "]";
         needsSpace = true;
      }
      
      if ( needsSpace ) sResult += " ";
      sResult += String.format("%.1f,%.1f", x, y);
      
      return sResult;
   }
}
