/*
 * Holds an editable polygon as a list of vertices, a set of type flags and string snapshots of its
 * last saved state. Points and places are written and read as semicolon-separated "x;y" pairs.
 * triangulate() rebuilds the triangulation and mesh from the current points, and the mesh then
 * answers contains(), bounding-box and scanline fill queries. Places are grid positions found
 * lazily by testing a 3x3 block of points for containment. The modified flag records edits made
 * since the last setupFromString() or save().
 */
package game.geometry;

import android.graphics.RectF;

import display.gl.GLLine;

import game.GameHelper;

import java.util.ArrayList;
import java.util.EnumSet;

public class Polygon {
    public synchronized Triangulation getTriangulation() {
        return triangulation;
    }

    /**
     * Resets placesGenerated, so the next getPlaces() call recomputes the places against the new
     * mesh.
     */
    public synchronized void triangulate() {
        this.triangulation = new Triangulation(this);
        this.mesh = new Mesh(this.points);
        placesGenerated = false;
        triangulation.insidePolygon(23.0);
    }

    public enum PolygonType {
        ROOM(1, "ROOM", "Room"),
        LIGHTNING(2, "LIGHTNING", "Lightning");

        private int value;
        private String id, name;

        PolygonType(int value, String id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }
        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return id;
        }

        public String getName(){
            return name;
        }
    }

    /**
     * Flags combine: a polygon can be ROOM, LIGHTNING, both or neither.
     */
    private EnumSet<PolygonType> type = EnumSet.noneOf(PolygonType.class);

    private GLLine glLine = new GLLine();
    private ArrayList<Vertex> points = new ArrayList<>();
    boolean modified = false;

    public int id = -1;

    private Triangulation triangulation = null;
    private Mesh mesh = null;

    private String savedPoints = "";
    private String savedPlaces = "";
    private int savedType = 0;

    private ArrayList<Vertex> places = new ArrayList<>();
    private boolean placesGenerated = false;

    /**
     * Triangulates the empty point list so that mesh and triangulation are never null after
     * construction.
     */
    Polygon(){
        glLine.setPosition(0.0f, 0.0f);
        glLine.setScale(1.0f, 1.0f);

        triangulate();
    }
    Polygon(String points, String places, int type){
        // Runs the default constructor first so glLine and the mesh exist before the strings are
        // parsed.
        this();

        this.setupFromString(points, places, type);
    }

    public EnumSet<PolygonType> getType() {
        return type;
    }

    public void setType(PolygonType type) {
        this.type.add(type);
    }
    public void unsetType(PolygonType type) {
        this.type.remove(type);
    }
    /**
     * The values 1 and 2 are distinct bits, so summing them equals OR-ing them: ROOM+LIGHTNING
     * gives 3.
     */
    public synchronized int getTypeBits(){
        int bits = 0;

        for(PolygonType type : this.type)
            bits += type.getValue();

        return bits;
    }

    /**
     * Inverse of getTypeBits: bits 3 adds both types, bits 2 only LIGHTNING, and bits 0 leaves the
     * set empty.
     */
    synchronized void setTypeFromBits(int bits){
        this.type.clear();

        for(PolygonType type : PolygonType.values())
            if((type.getValue() & bits) > 0)
                this.type.add(type);

        modified = true;
    }

    /**
     * EnumSet iterates in declaration order, so both flags give "Room+Lightning", and an empty set
     * gives "None".
     */
    synchronized String getTypeString(){
        String string = "";

        boolean append = false;
        for(PolygonType type : this.type){
            if(append)
                string = string.concat("+");
            string = string.concat(type.getName());
            append = true;
        }

        if(this.type.toArray().length == 0){
            string = string.concat("None");
        }

        return string;
    }


    synchronized void setupFromString(String points, String places, int type){
        this.savedPoints = points;
        pointsFromString(savedPoints);
        // Triangulating here resets placesGenerated, so places must be loaded after this call; in
        // the other order, loaded places would be replaced by regenerated ones.
        triangulate();

        this.savedPlaces = places;
        placesFromString(savedPlaces);

        this.savedType = type;
        setTypeFromBits(type);

        // Cleared last because setTypeFromBits sets modified to true.
        modified = false;
    }

    synchronized ArrayList<Vertex> getPoints(){
        return points;
    }

    synchronized String getSavedPoints(){
        return savedPoints;
    }

    synchronized String getSavedPlaces(){
        return savedPlaces;
    }

    int getSavedType(){
        return savedType;
    }

    /**
     * Writes each vertex as "x;y" and joins vertices with ';', so two points give "x1;y1;x2;y2",
     * and an empty list gives "".
     */
    private String getString(ArrayList<Vertex> points){
        StringBuilder string = new StringBuilder();

        boolean append = false;
        for(Vertex point : points){
            if(append)
                string.append(";");

            string.append(point.x);
            string.append(";");
            string.append(point.y);

            append = true;
        }

        return string.toString();
    }

    /**
     * Reads values in pairs: "1;2;3;4" yields (1,2) and (3,4). A trailing unpaired value is
     * dropped, and an empty string leaves the list empty.
     */
    private void fromString(ArrayList<Vertex> points, String string){
        points.clear();

        // x starts at 0.0 only to satisfy definite assignment; it is always overwritten before a
        // vertex is built.
        double x = 0.0, y;
        boolean isX = true;

        if(string.isEmpty())
            return;

        String[] array = string.split(";");
        // Parsing stops at the first malformed number
        try {
            for(String s : array) {
                if (isX) {
                    x = Double.parseDouble(s);
                } else {
                    y = Double.parseDouble(s);
                    points.add(new Vertex(x, y));
                }

                isX = !isX;
            }
        } catch (NumberFormatException e) {}
    }

    public synchronized String getPointsString(){
        return getString(points);
    }
    public synchronized String getPlacesString(){
        return getString(getPlaces());
    }

    private synchronized void pointsFromString(String pointsString){
        fromString(points, pointsString);
    }

    private synchronized void placesFromString(String placesString){
        // "none" means no stored places, so getPlaces() will generate them; any other string,
        // including "", is taken as the final list.
        if(placesString.equals("none")) {
            places.clear();
            placesGenerated = false;
        }
        else {
            fromString(places, placesString);
            placesGenerated = true;
        }
    }

    synchronized void fillPolygon(boolean vertical){
        if(points.size() < 3)
            return;

        // Fill is drawn as parallel lines spaced 17 units apart, from 0 to 1000 for vertical lines
        // or to GAME_HEIGHT for horizontal ones.
        glLine.setColor(1090519039);

        int limit = vertical ? 1000 : GameHelper.GAME_HEIGHT;
        for(int c = 0; c <= limit; c = c + 17) {
            ArrayList<Double> intersections = mesh.getAxisIntersections(c, vertical);

            if(intersections == null)
                continue;

            boolean first = true;
            double start = 0.0;

            // Intersections are taken in pairs, start then end, and each pair draws one segment
            // inside the polygon; an odd final intersection draws nothing.
            for(Double i : intersections){
                if(first){
                    start = i;
                    first = false;
                } else {
                    if(vertical)
                        glLine.setVertices(c, start, c, i);
                    else
                        glLine.setVertices(start, c, i, c);

                    glLine.render();

                    first = true;
                }
            }
        }
    };

    synchronized void save(){
        this.savedPoints = getString(points);

        // getPlaces() may generate the places first, so the snapshot always holds a concrete list
        // and never "none".
        this.savedPlaces = getString(getPlaces());

        this.savedType = getTypeBits();

        modified = false;
    }

    synchronized void addPoint(int index, double x, double y){
        Vertex point = new Vertex(x, y);

        // ArrayList.add throws IndexOutOfBoundsException for an index outside 0..size, unlike
        // removePoint, which ignores bad indices.
        points.add(index, point);
        modified = true;
    }

    synchronized void removePoint(int index){
        if(index < 0 || index >= points.size())
            return;

        points.remove(index);
        modified = true;
    }

    synchronized void movePoint(int index, double x, double y){
        Vertex point = points.get(index);

        // Setting the same coordinates leaves modified unchanged.
        if(point.x == x && point.y == y)
            return;

        point.x = x;
        point.y = y;
        modified = true;
    }

    public synchronized ArrayList<Vertex> getPlaces(){
        if(!placesGenerated){
            placesGenerated = true;
            generatePlaces();
        }

        return places;
    }

    public synchronized ArrayList<Polygon> getOverflowPolygons(){
        return overflowPolygons;
    }

    /**
     * Uses the mesh from the last triangulate() call, so point edits made after that call are not
     * reflected.
     */
    synchronized boolean contains(double x, double y){
        return mesh.contains(x, y);
    }

    private synchronized void generatePlaces(){
        places.clear();

        if(points.size() < 3)
            return;

        int itemSize = 17;

        // Candidates lie on a grid with a step of 51. A candidate is kept only if it and its eight
        // neighbours 17 units away all lie inside. For (51,51), that means x and y from 34 to 68.
        for(int y = 0; y <= GameHelper.GAME_HEIGHT; y = y + 3 * itemSize){
            for(int x = 0; x <= 1000; x = x + 3 * itemSize){
                boolean badGuy = true;

                badGuy = badGuy & contains(x, y);
                badGuy = badGuy & contains(x - itemSize, y - itemSize);
                badGuy = badGuy & contains(x - itemSize, y);
                badGuy = badGuy & contains(x - itemSize, y + itemSize);
                badGuy = badGuy & contains(x, y - itemSize);
                badGuy = badGuy & contains(x, y + itemSize);
                badGuy = badGuy & contains(x + itemSize, y - itemSize);
                badGuy = badGuy & contains(x + itemSize, y);
                badGuy = badGuy & contains(x + itemSize, y + itemSize);

                if(badGuy) {
                    places.add(new Vertex(x, y));
                }
            }
        }
    }

    ArrayList<Polygon> overflowPolygons = new ArrayList<>();
    public RectF getBoundingBox(){
        return mesh.getBoundingBox();
    }
}
