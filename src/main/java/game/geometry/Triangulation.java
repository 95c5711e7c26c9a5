package game.geometry;

import android.graphics.PointF;

import app.CoreApplication;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Triangulation   {

   private Polygon polygon;
   private ArrayList<PolygonLine> polygonLines = new ArrayList<>();
   ArrayList<Triangle> triangles     = new ArrayList<>();
   ArrayList<Quad>     quads  = new ArrayList<>();

   private ArrayList<Vertex>      triangleArray = new ArrayList<>();

   private ArrayList<Vertex> inVerticesGenerated = new ArrayList<>();

   // finálni, základní inlinie - souřadnice dle jednoduchého shrinknutí
   ArrayList<Vertex>       inVertices = new ArrayList<>();

   // vrcholy polygonu a průsečíky jeho hran
   private ArrayList<Vertex>      vertices = new ArrayList<>();

   private ArrayList<PolygonLine> inLines = new ArrayList<>();


   ArrayList<ArrayList<PolygonLine>> insidePolygonCycles  = null;


   /**
    * Triangulation runs at construction time.
    */
   Triangulation(Polygon polygon){
      this.polygon = polygon;
      triangulate();
   }


   ArrayList<PolygonLine> getPolygonLines() { return polygonLines; }
   public ArrayList<Triangle> getTriangles(){ return triangles; }
   public ArrayList<Quad>     getQuads()     { return quads;     }
   public ArrayList<Vertex>   getTriangleArray(){ return triangleArray;}
   public ArrayList<Vertex>   getInVertices() { return inVertices; }


   /**
    * Vrací false v případě, že jsou přímky paralelní nebo stejné.
    *
    * Do t uloží parametry u,v:
    * u,v menší než 0 nebo větší než 1:  průsečík leží mimo úsečku
    * u,v 0 až 1: v rozmezí úsečky
    *
    * @param line1
    * @param line2
    * @param t
    * @return
    */
   public static boolean calculateLineIntersectionBezier( Vector line1, Vector line2, double[] t){
      double x1 = line1.a.x - line2.a.x;
      double y1 = line1.a.y - line2.a.y;
      double x2 = line1.a.x - line1.b.x;
      double y2 = line1.a.y - line1.b.y;
      double x3 = line2.a.x - line2.b.x;
      double y3 = line2.a.y - line2.b.y;

      double det1 = det2d(x1, y1, x3, y3);
      double det2 = det2d(x2, y2, x1, y1);
      double det3 = det2d(x2, y2, x3, y3);

      // det3 is zero exactly when the lines are parallel or identical; nearly parallel lines give
      // very large u and v.
      if (det3 == 0){
         return false;
      }
      // t[0] is the position on line1 (0 at a, 1 at b) and t[1] the position on line2. Example:
      // (0,0)-(2,0) against (1,-1)-(1,1) gives det1 2, det2 -2 and det3 4, so both are 0.5 and the
      // lines meet at (1,0).
      t[0] = det1 / det3;
      t[1] = -det2 / det3;
      return true;
   }



   private static double det2d(double a, double b, double c, double d){
      return a * d - b * c;
   }



   public static IntersectionPoint lineIntersection( Vector l1, Vector l2 ){
      return lineIntersection(l1, l2, true, true);
   }

   /**
    * Vrací souřadnice průsečíku
    * (dvě zadané přímky, podle souřadného systému
    *
    *
    * @param l1
    * @param l2
    * @return
    */
   public static IntersectionPoint lineIntersection( Vector l1, Vector l2, boolean checkIfOnLine1, boolean checkIfOnLine2 ){

      double[] uv = new double[2];

      if (!calculateLineIntersectionBezier(l1, l2, uv))
         return null;


      double u = uv[0];
      double v = uv[1];

      // Endpoints count as on the line, so segments touching at a tip still intersect.
      if ( checkIfOnLine1     && (u < 0 || u > 1 )  ) // jsme mimo vymezení linie, protnou se probůžkách
         return null;
      if ( checkIfOnLine2  && (v < 0 || v > 1)  ) // jsme mimo vymezení linie, protnou se probůžkách
         return null;

      // The point is computed again from the coordinates, and u and v are kept on it as uFactor
      // and vFactor.
      IntersectionPoint ip = calculateIntersection( l1, l2);
      if (ip!=null){
         ip.uFactor = u;
         ip.vFactor = v;
      }
      return ip;

   }



   /**
    * Vrací průsečík dvou přímek spočtený pomocí determinantů,
    * nebo null, pokud jsou přímky rovnoběžné.
    *
    * @param l1
    * @param l2
    * @return
    */
   public static IntersectionPoint calculateIntersection( Vector l1, Vector l2 ){

      double p1x = det2d(l1.a.x, l1.a.y, l1.b.x, l1.b.y   );
      double ax  = det2d(l1.a.x,     1 , l1.b.x,     1     );
      double ay  = det2d(l1.a.y,     1 , l1.b.y,     1     );

      double p2x = det2d(l2.a.x, l2.a.y, l2.b.x, l2.b.y   );
      double bx  = det2d(l2.a.x,     1 , l2.b.x,     1     );
      double by  = det2d(l2.a.y,     1 , l2.b.y,     1     );

      double denom = det2d( ax,  ay,  bx,  by);
      double numerx    = det2d(p1x, ax, p2x, bx);
      double numery    = det2d(p1x, ay, p2x, by);

      if (  denom == 0 )
         return null;

      // Despite the names, u and v here are the x and y of the crossing.
      double u = numerx / denom;
      double v = numery / denom;


      // A line that is not a PolygonLine is stored on the point as null.
      PolygonLine l1Pol = l1 instanceof PolygonLine ? (PolygonLine)l1 : null;
      PolygonLine l2Pol = l2 instanceof PolygonLine ? (PolygonLine)l2 : null;

      // u / v jsou souřadnice průsečíku
      return new IntersectionPoint(u, v, l1Pol, l2Pol );
   }

   /**
    * Vytvoří seznam triangulací podle standardního algoritmy Sweep line (A)
    */
   private synchronized void triangulate(){
      vertices.clear();
      polygonLines.clear();
      triangles.clear();
      quads.clear();
      
      // Fewer than three points leave every list empty.
      if (polygon.getPoints().size() < 3)
         return;
      
      
      for ( Vertex p : polygon.getPoints() ){
         // These are copies, so the index values set below do not touch the polygon's own points.
         Vertex v = new Vertex(p.x, p.y);
         vertices.add(v);
      }

      Vertex priorVertex = vertices.get( vertices.size() - 1 );

      for ( Vertex p : vertices ){
         
         // The first edge runs from the last point to the first, closing the outline, so every
         // outline vertex is the a end of exactly one edge.
         PolygonLine l = new PolygonLine(priorVertex, p, true);
         polygonLines.add(l);
         priorVertex = p;
         
      }

      int idx = 0;
      for (PolygonLine l : polygonLines){
         l.index = idx++;
      }

      for ( PolygonLine l : polygonLines ){
         for ( PolygonLine l2 : polygonLines){

            if ( l == l2 ) // stejná, nepočítáme průnik
               continue;

            // Each unordered pair is tested once; edges sharing an endpoint are skipped because
            // they always meet there.
            if ( l.index > l2.index ){ // už jsme to spočítali
               continue;
            }

            // pokud mají shodný jeden vrchol, ignorujme
            if ( l.a == l2.a || l.a == l2.b )
               continue;
            if ( l.b == l2.a || l.b == l2.b )
               continue;

            // standardní intersection by byl dobrý, ale chci mít někde zapsaný index matky
            // přímky (vektoru). Všechny startovací vrcholy mají na nějakém vektoru index.
            IntersectionPoint vipo = lineIntersection(l, l2);

            if (vipo == null ){
               continue;
            }
            else{
               // Crossings join the vertex list so the sweep stops at them too.
               vertices.add(vipo);
            }
         }
      }
      
      

      // seřadíme prostě ukazatele na vrcholy podle osy 'y'

      Collections.sort(vertices);

      idx = 0;
      for (Vertex v : vertices){
         // After sorting, index is the sweep order; every later index comparison means earlier or
         // later in the sweep.
         v.index = idx++;
      }

      // průchod objekty vrcholů a trianguoly generovat v okolí vrcholů
      ArrayList<Vertex> activeLines = new ArrayList<>();

      Vertex areaTop    = null;
      Vertex actualTop  = null ;
      
      for ( Vertex v : vertices ){
         
         // vstavme si aktualní vrchol
         actualTop = v;

         // to je řídící linie, která seřezává naběhlé vrcholy v ose y
         PolygonLine ray = new PolygonLine(v, new Vertex(v.x, v.y + 1));

         if (areaTop != null ) {

            // najdi koncové vrcholy a výpočet seznam záchytných bodů
            ArrayList<Vertex> endLines = new ArrayList<>();

            for (PolygonLine line  : polygonLines ) {
               // Lines lying wholly before or wholly after v do not reach the current sweep
               // position.
               if (line.a.index < v.index && line.b.index < v.index)
                  continue;
               if (line.a.index > v.index && line.b.index > v.index)
                  continue;

               // v is a crossing on this line, so v itself is the line's point here.
               if (v.u == line || v.v == line) {
                  if ( !endLines.contains(v) ) {
                     endLines.add(v);
                  }
               }
               else {
                  if (line.a == v || line.b == v) {
                     if (!endLines.contains(v)) {
                        endLines.add(v);
                     }

                     // a dál už nemá cenu se tím zabývat
                     continue;
                  }

                  // nalezněme body, kterou linie protne na ose Y (ray)
                  {
                     IntersectionPoint c = lineIntersection(line, ray, false, false);
                     c.v = line;
                     endLines.add(c);
                  }
               }
            }

            // projdeme-li celou oblast, vyfiltrujme jen ty linie, kterjé jsou výš
            ArrayList<TriangleVertex> vertexAbove = new ArrayList<>();

            for (Vertex aLine : activeLines) {

               if (aLine instanceof IntersectionPoint) {

                  // A crossing continues on both its lines; it gets one entry if both are the same
                  // line.
                  vertexAbove.add(new TriangleVertex(aLine, aLine.u));
                  if (aLine.u != aLine.v)
                     vertexAbove.add(new TriangleVertex(aLine, aLine.v));

               } else {

                  Vertex b = aLine.opposite(aLine.u);
                  // A plain vertex contributes only lines whose other end comes later in the
                  // sweep.
                  if (b != null && aLine.index < b.index) {
                     vertexAbove.add(new TriangleVertex(aLine, aLine.u));
                  }

                  b = aLine.opposite(aLine.v);
                  if (b != null && aLine.index < b.index) {
                     vertexAbove.add(new TriangleVertex(aLine, aLine.v));
                  }


               }
            }

            ArrayList<TriangleVertex> vertexTop = new ArrayList<>();

            for (Vertex point : endLines) {

               if (point instanceof IntersectionPoint) {

                  vertexTop.add(new TriangleVertex(point, point.u));
                  if (point.u != point.v)
                     vertexTop.add(new TriangleVertex(point, point.v));

               } else {
                  Vertex b = point.opposite(point.u);
                  // Here only lines whose other end came earlier, i.e. those arriving at the
                  // point.
                  if (b != null && point.index > b.index) {
                     vertexTop.add(new TriangleVertex(point, point.u));
                  }

                  b = point.opposite(point.v);
                  if (b != null && point.index > b.index) {
                     vertexTop.add(new TriangleVertex(point, point.v));
                  }
               }
            }


            // počty horních a dolních bodů by měly souhlasit
            if (vertexAbove.size() != vertexTop.size()) {
               CoreApplication.logMsg("Hjůstne máme problém. Počet intersection bodů je odlišný");
            }


            // želedotům intersection bodů jsme dali value objekty, které mají přiřazený
            // "handle" na linii.
            // Jen jsme je vložili do pole v pořadí vertex index vrcholů intersection bodů
            // tak je seřadime podle linie, aby byla jednoduše mezi sebou spravovaní
            // do páru kvuli trianguaci

            // sortovat se bude podle linie, aby je bylo snazší provázat
            Collections.sort(vertexAbove, Comparators.compareTriangleVertexByLine);
            Collections.sort(vertexTop  , Comparators.compareTriangleVertexByLine);

            ArrayList<TriangleLine> triangleLines = new ArrayList<>();

            Iterator<TriangleVertex> itAbove = vertexAbove.iterator();
            Iterator<TriangleVertex> itTop   = vertexTop.iterator();
            while (itAbove.hasNext() && itTop.hasNext()) {
               TriangleVertex above = itAbove.next();
               TriangleVertex top   = itTop.next();

               if (above.line != top.line) {
                  CoreApplication.logMsg("Hjůstne máme problém. Protější body seřazené podle lines nemají shodnou line");
                  continue;
               }

               TriangleLine triangleLine = new TriangleLine(above, top);

               triangleLines.add(triangleLine);
            }

            // a seřadíme linie tak, abychom je šli vykreslit z leva do prava
            Collections.sort(triangleLines, Comparators.compareTriangleLineByVertexY);


            // teď máme ve správném pořadí jednotlivé prvky
            Iterator<TriangleLine> itTriangleLines = triangleLines.iterator();
            TriangleLine leftLine = null;
            TriangleLine rightLine = null;

            // tento iterator, nám zkonstruuje čtveřice vertexů, ze kterých se dají vybrané čtyř získat
            // na základě 'Left' a 'Right', svázaným
            while (itTriangleLines.hasNext()) {

               rightLine = itTriangleLines.next();

               if (leftLine == null) {
                  leftLine = rightLine;
                  continue;
               }

               boolean sharedLeftVertex   = leftLine.left.vertex  == rightLine.left.vertex;
               boolean sharedRightVertex  = leftLine.right.vertex == rightLine.right.vertex;

               // With both ends shared the region has no area; leftLine is kept and pairs with the
               // next line.
               if (sharedLeftVertex && sharedRightVertex) {
                  CoreApplication.logMsg("Hjůstne máme velký problém. Dvě definující čáry mají shodné vrcholy");
                  continue;
               }

               // Bounds meeting at one end collapse the region to a triangle; otherwise it is a
               // quad.
               if (sharedLeftVertex) {
                  triangles.add(new Triangle(leftLine.left, leftLine.right, rightLine.right));
               }
               else if (sharedRightVertex) {

                  triangles.add(new Triangle( leftLine.left, leftLine.right, rightLine.left ) );
               }
               else {

                  quads.add(new Quad(leftLine.left, leftLine.right, rightLine.left, rightLine.right ));
               }

               // další pár linií začíná znovu
               leftLine = null;

            } // iterace triangleLines

            // This step's points become the top points of the next strip.
            activeLines = endLines;
         } // aktuální vrchol není null
         else {
            // první vrchol: aktivní je, pokud z něj vychází nějaká linie
            for (PolygonLine line : polygonLines) {
               // This runs only for the first sorted vertex. Since every outline vertex is the a
               // end of one edge, the test holds exactly when the vertex is an outline vertex
               // rather than a crossing.
               if (line.a == v && !activeLines.contains(v)) {
                  activeLines.add(v);
               }
            }
         }

         areaTop = actualTop;
         actualTop = null;
      } // iterace vertexu seřazenách dle pozice
      
      
      
      
      // převezení do jednorázového pole, kvůli přehlendosti objektů
      for ( Triangle t : triangles ){
         // Flat list with three entries per triangle, triangles first, then quads.
         triangleArray.add(t.v1);
         triangleArray.add(t.v2);
         triangleArray.add(t.v3);
      }
      
      for (Quad q : quads){
         // A quad is split along v2-v3 into (v1,v2,v3) and (v2,v3,v4); v1 and v2 come from one
         // bounding line, v3 and v4 from the other.
         triangleArray.add(q.v1);
         triangleArray.add(q.v2);
         triangleArray.add(q.v3);
         triangleArray.add(q.v2);
         triangleArray.add(q.v3);
         triangleArray.add(q.v4);
      }
   
   }
   
   
   /**
    * Returns a random point on inLines, weighted by line length, or null while insidePolygon has
    * produced no lines.
    */
   public PointF getPointOnOutline(){

      if (inLines.size() == 0 )
         return null;

      // náhodný bod na obvodu, vybraný podle délky linií

      double sumL = 0;
      for (PolygonLine l : inLines){
         sumL += l.getLength();
      }

      double rand = CoreApplication.rand.nextDouble();

      // Example: lengths 2, 3 and 5 with rand 0.35 give target 3.5, which is 1.5 after the first
      // line, so the point sits halfway along the second.
      double targetLength = rand * sumL;

      for (PolygonLine l : inLines){

         if ( targetLength <= l.getLength() ){

            Vertex pt = l.getRelativePoint(targetLength / l.getLength());
            return new PointF((float)pt.x, (float)pt.y);

         } else {

            targetLength -= l.getLength();
         }
      }

      // někde to klouzlo, vezmem koncový bod poslední linie
      Vertex a = inLines.get(inLines.size() - 1 ).b;
      return new PointF((float)a.x, (float)a.y);

   }


   /**
    * Vrací velikost objektu v jednotkách velikosti modelu
    *
    * @param points
    * @return
    */
   public static double polygonArea( ArrayList<PolygonLine> points){

      final int n = points.size();
      if ( n < 3)
         return 0.0;

      double area = 0.0;


      for (PolygonLine l : points){

         area += getAreaProduct( l.a, l.b);

      }
      area = area / 2.;

      return area;

   }

   private static double getAreaProduct(Vertex a, Vertex b ){
      return a.x * b.y - b.x * a.y;
   }



   /**
    * Vrací velikost objektu v jednotkách velikosti modelu
    *
    *
    * @return
    */
   double polygonAreaBlbost(){

      final int n = polygonLines.size();
      if ( n < 3)
         return 0.0;

      double area = 0.0;

      PolygonLine last = polygonLines.get(polygonLines.size() - 1);

      for (PolygonLine l : polygonLines){
         area += getCrossProduct(last.a, l.a, l.b);
         last = l;
      }

      return area;

   }


   /**
    * Z pozice tří vrcholů vrací cross product vektorů p1-p2 a p2-p3.
    * Podstatné je hlavně znaménko hodnoty.
    *
    * @param p1
    * @param p2 - střed
    * @param p3
    * @return
    */
   public static double getCrossProduct(Vertex p1, Vertex p2, Vertex p3) {
      // Equals the cross of edge p1->p2 with edge p2->p3: (0,0),(1,0),(1,1) gives 1, a turn toward
      // +y.
      return (p1.x - p2.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p2.y);
   }




   public synchronized ArrayList<PolygonLine> getInLines(){
      return inLines;
   }

   /**
    * Vygenerování "insidePolygon" hran. Ty jsou ve dané linii posunuty
    * ve směru "doleva" tak, aby tvořili novou křivku. Ta směřuje do středu
    * polygonu a jejím cílem je být v daném polygonu.
    * Ne vždy je to zaručené! (generátor této hrany nezná celý objekt, pouze svůj vrchol
    * a další hrán symetricky).
    *
    * @param distance
    */
   void insidePolygon( double distance ){

      // Generation and the swap of inLines run under the same lock as getInLines and triangulate.
      synchronized (this) {

         if (polygonLines.size() < 3)
            return;


         // convexity is the signed area; only its sign is used.
         double convexity = polygonArea(polygonLines);
         boolean leftConcaved = convexity < 0;


         PolygonLine priorLine = polygonLines.get(polygonLines.size() - 1);

         if (inVerticesGenerated.size() > 0) inVerticesGenerated.clear();

         for (PolygonLine line : polygonLines) {    // iterujeme polygonovýma liniema a generujeme k aní odpovídající vnitřní

            // priorLine ends at v1, so its a is the vertex before v1.
            Vertex priorVertex = priorLine.a;

            Vertex v1 = line.a;
            Vertex v2 = line.b;

            double px = v1.x - priorVertex.x;
            double py = v1.y - priorVertex.y;
            double ma = Math.atan2(py, px);

            px = v2.x - v1.x;
            py = v2.y - v1.y;
            double mb = Math.atan2(py, px);

            // o 90 stupňů
            ma += leftConcaved ? -Math.PI / 2 : Math.PI / 2;
            mb += leftConcaved ? -Math.PI / 2 : Math.PI / 2;

            // Offsets of length distance along the two edge normals: a for the previous edge, b
            // for the current one.
            double ax = Math.cos(ma) * distance;
            double ay = Math.sin(ma) * distance;
            double bx = Math.cos(mb) * distance;
            double by = Math.sin(mb) * distance;


            // posunuté body předchozí a aktuální hrany
            Vertex va = new Vertex(priorVertex.x + ax, priorVertex.y + ay);
            Vertex v1a = new Vertex(v1.x + ax, v1.y + ay);


            Vertex v1b = new Vertex(v1.x + bx, v1.y + by);
            Vertex vb = new Vertex(v2.x + bx, v2.y + by);

            // vnějšek točka konvexní?
            boolean convexVertex = getCrossProduct(priorVertex, v1, v2) > 0;

            // True when the corner turns the same way the polygon winds, i.e. a convex corner. The
            // two shifted edges then overlap and are cut back to their crossing. Otherwise they
            // leave a gap, bridged by v1a, an optional bevel point and v1b.
            boolean translateLinesInterceptionPoint = (leftConcaved && !convexVertex) || (!leftConcaved && convexVertex);

            if (translateLinesInterceptionPoint) {

               PolygonLine l1 = new PolygonLine(va, v1a);
               PolygonLine l2 = new PolygonLine(v1b, vb);

               // Both shifted segments are bounded; if they do not cross, both shifted ends are
               // kept.
               IntersectionPoint ip = lineIntersection(l1, l2, true, true);

               if (ip != null) {
                  Vertex intersectionPoint = new Vertex(ip.x, ip.y);
                  inVerticesGenerated.add(intersectionPoint);
               } else {
                  inVerticesGenerated.add(v1a);
                  inVerticesGenerated.add(v1b);
               }
            } else {

               // vložíme, protože jsou lineární nezávislé
               inVerticesGenerated.add(v1a);

               // A bevel point is added only when the gap between the two shifted ends is wider
               // than distance; in the right-angle example the gap is 14.14.
               if (Calculate.distance(v1a,v1b) > distance){
                  double xd1 = ax + bx;
                  double yd1 = ay + by;
                  double offsetLength = Calculate.distance(xd1, yd1);
                  // Lengths under 1 get 1 added so the division never uses a near-zero sum, which
                  // happens when the two offsets almost cancel; pb then lands closer than
                  // distance. Example: with distance 10 at a right-angle corner, offsets (10,0)
                  // and (0,10) sum to length 14.14. That scales to (7.07,7.07), 10 away along the
                  // bisector.
                  if (offsetLength < 1 )
                     offsetLength += 1;
                  xd1 = xd1 * (distance / offsetLength);
                  yd1 = yd1 * (distance / offsetLength);

                  Vertex pb = new Vertex(v1.x + xd1, v1.y + yd1);
                  inVerticesGenerated.add(pb);
               }
               inVerticesGenerated.add(v1b);
            }

            priorLine = line;
         }



            ArrayList<PolygonLine> lines      = new ArrayList<>();

         // generuaní lines
         {
            // The first line closes the loop from the last generated vertex to the first.
            Vertex priorVertex = inVerticesGenerated.get(inVerticesGenerated.size() - 1);
            int indexer = 0;
            for (Vertex l : inVerticesGenerated) {
               PolygonLine thisLine = new PolygonLine(priorVertex, l);
               lines.add(thisLine);
               thisLine.index = indexer++;
               priorVertex = l;
            }
         }

            // průsečíky generovaných linií
            HashMap<PolygonLine, ArrayList<Map.Entry<Double, IntersectionPoint>>> cuttingEdgeLines = new HashMap<>();

            for (PolygonLine l : lines) {

               for ( PolygonLine t : lines) {


                  if (l == t) // stejná, nepočítáme průnik
                     continue;

                  // Each pair is tested once; neighbours sharing a vertex are skipped.
                  if (l.index > t.index){ // abychom to nepočítali dvakrát
                     continue;
                  }

                  // pokud mají shodný jeden vrchol, ignorujme
                  if ( (l.a == t.a) || (l.a == t.b) || (l.b == t.a) || (l.b == t.b) )
                     continue;

                  IntersectionPoint vipo = lineIntersection( l, t);

                  if (vipo == null ){
                     continue;
                  }
                  else
                  {
                     ArrayList<Map.Entry<Double, IntersectionPoint>> vertices = cuttingEdgeLines.get(l);
                     if ( vertices == null ){
                        vertices = new ArrayList<>();
                        cuttingEdgeLines.put(l, vertices);
                     }

                     // Each crossing is keyed by its parameter along each line, uFactor on l and
                     // vFactor on t. The same IntersectionPoint object goes into both lists, so
                     // the split pieces of both lines meet at one shared vertex.
                     AbstractMap.SimpleEntry<Double, IntersectionPoint> se = new AbstractMap.SimpleEntry<>(vipo.uFactor, vipo);
                     vertices.add(se);

                     vertices = cuttingEdgeLines.get(t);
                     if ( vertices == null ){
                        vertices = new ArrayList<>();
                        cuttingEdgeLines.put(t, vertices);
                     }

                     se = new AbstractMap.SimpleEntry<>(vipo.vFactor, vipo);
                     vertices.add(se);

                  }
               }
            }

            ArrayList<PolygonLine> splitLines       = new ArrayList<>();
            // rozdělíme každou linii v jejích průsečících
            for ( PolygonLine l : lines ) {

               // linie bez průsečíku se přebírá celá
               ArrayList<Map.Entry<Double, IntersectionPoint>> intersectionPointEntries = cuttingEdgeLines.get(l);
               // A line without crossings is kept whole.
               if ( intersectionPointEntries == null){
                  splitLines.add(l);
                  continue;
               }

               Vertex priorVertex = l.a;

               // Pieces are chained from l.a, so the entries must come out ordered from a toward
               // b.
               Collections.sort(intersectionPointEntries, Comparators.compareVertexByDistance );

               for (Map.Entry<Double, IntersectionPoint> vipo : intersectionPointEntries){

                  Vertex currentVertex = vipo.getValue();
                  splitLines.add(new PolygonLine(priorVertex, currentVertex));
                  priorVertex = currentVertex;
               }

               // a zbytek původní linie až do jejího konce
               PolygonLine pl = new PolygonLine(priorVertex, l.b);
               splitLines.add(pl);
            }


            // Fewer than three pieces cannot bound an area; inLines stays as it was.
            if (splitLines.size() < 3)
               return;

            HashMap<Vertex, ArrayList<PolygonLine>> openLines = new HashMap<>();
            ArrayList<ArrayList<PolygonLine>> cycles = new ArrayList<>();

            {
               int indexer = 1;

               ArrayList<PolygonLine> activeLine = null;
               Vertex priorVertex = null;

               // průsečík začíná nový řetězec linií
               for (PolygonLine l : splitLines) {

                  // Every piece that starts at a crossing opens a new chain; openLines maps a
                  // chain's start vertex to that chain.
                  boolean startsAtCrossing = l.a instanceof IntersectionPoint;

                  if (startsAtCrossing) {
                     indexer++;
                     activeLine = null;
                     priorVertex = null;
                  }

                  l.index = indexer;

                  if (activeLine == null) {
                     activeLine = new ArrayList<>();
                     openLines.put(l.a, activeLine);
                     priorVertex = l.a;
                  }

                  activeLine.add(l);

                  // Reaching the chain's own start closes it into a cycle.
                  if (priorVertex == l.b) {
                     cycles.add(activeLine);
                     openLines.remove(l.b);
                     activeLine = null;
                     priorVertex = null;
                  }

                  if (activeLine != null) {
                     // Reaching the start of another open chain appends that chain, so the two
                     // become one.
                     ArrayList<PolygonLine> chainAtEnd = openLines.get(l.b);
                     if (chainAtEnd != null) {
                        // spojil jsem náhodou řetězec sám se sebou
                        if (activeLine == chainAtEnd) {
                           cycles.add(activeLine);
                           activeLine = null;
                           priorVertex = null;
                        } else {
                           activeLine.addAll(chainAtEnd);
                        }
                        openLines.remove(l.b);
                     }
                  }

               }
            }


            // projdeme řetězce, které zůstaly otevřené, a zkusíme je navázat
            {

               // Leftover chains, keyed by their end vertex, are joined to the chain that starts
               // there. attachedLines records the ends of chains already appended so they are not
               // handled twice.
               HashMap<Vertex, ArrayList<PolygonLine>> openLinesBound = new HashMap<>();

               for (ArrayList<PolygonLine> chain : openLines.values()) {
                  PolygonLine lastLine = chain.get(chain.size() - 1);
                  openLinesBound.put(lastLine.b, chain);
               }


               ArrayList<Vertex> attachedLines = new ArrayList<>();

               for (Map.Entry<Vertex, ArrayList<PolygonLine>> entry : openLinesBound.entrySet() ) {
                  if (attachedLines.contains(entry.getKey()))
                     continue;

                  PolygonLine firstLine = entry.getValue().get(0);
                  // The first piece starts where the last one ends, so the chain is already
                  // closed.
                  if (firstLine.a == entry.getKey()){
                     cycles.add(entry.getValue());
                     continue;
                  }

                  ArrayList<PolygonLine> nextChain = openLines.get(entry.getKey());
                  if (nextChain != null) {
                     entry.getValue().addAll(nextChain);
                     openLines.remove(entry.getKey());

                     PolygonLine pl = nextChain.get(nextChain.size() - 1);
                     attachedLines.add(pl.b);
                  }
               }
            }

            // zbylé otevřené řetězce bereme také jako cykly
            for ( ArrayList<PolygonLine> openChain : openLines.values() ){
               cycles.add(openChain);
            }

            insidePolygonCycles = cycles;



            ArrayList<PolygonLine> internalLines = null;

            // vybereme největší cyklus, který leží převážně uvnitř polygonu
            {
               // Starting at 0 means a zero-area cycle is never picked; if nothing is picked,
               // inLines and inVertices keep their earlier contents.
               double maxArea = 0;

               for (ArrayList<PolygonLine> cycle : cycles){

                  double area = Math.abs(polygonArea(cycle));

                  int insideCount = 0;
                  int outsideCount = 0;
                  for (PolygonLine line : cycle){
                     if ( polygon.contains(line.a.x, line.a.y) ){
                        insideCount ++;
                     } else {
                        outsideCount++;
                     }
                  }

                  
                  // A cycle counts only if at least three quarters of its start vertices lie
                  // inside the polygon: 9 inside and 3 outside passes, 8 and 3 does not.
                  if ( insideCount < outsideCount * 3)
                     continue;

                  if (area > maxArea){
                     maxArea = area;
                     internalLines = cycle;
                  }

               }

            }

            if (internalLines != null) {
               inLines = internalLines;
               inVertices.clear();
               // tohle z inLines do vertices, protože s vertices se v mapě pracuje
               if (inVertices.size() > 0)
                  inVertices.clear();
               // Each line's start, in chain order, gives the loop's vertices.
               for (PolygonLine line : inLines)
                  inVertices.add(line.a);
            }
      }
   }

}
