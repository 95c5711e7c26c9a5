package game.geometry;

public class Vector {
   public Vertex a;
   public Vertex b;

   Vector(Vertex a, Vertex b ){
      set(a,b);
   }

   public Vector() {
   }

   public void set( Vertex a, Vertex b){
      this.a = a;
      this.b = b;
   }

   /**
    * Components run from a to b.
    */
   public double x(){
      return b.x - a.x;
   }

   public double y(){
      return b.y - a.y;
   }


   /**
    * Vrací cross product dvou vektorů.
    *
    * Rovnoběžné vektory vrátí 0, např.
    * vektory [1,0] [-1,0] vrátí cross product 0
    *
    * @param v
    * @param w
    * @return
    */
   public static double crossProduct( Vector v, Vector w ){
      // The z part of the 2D cross product, positive when w turns toward +y from v; [1,0] and
      // [0,1] give 1.
      return (v.x() * w.y() - v.y() * w.x());
   }

   public double distance(){
      return Calculate.distance(a, b);
   }

}
