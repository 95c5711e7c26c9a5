/*
 * Holds the list of editable polygons and the one being edited, turns touch events, menu actions
 * and per-step button movement into vertex edits on it, and draws it with GL line and rect shapes.
 * A pending Command decides what a touch or a repeated action does; both deletions take two calls,
 * and the first call only arms the command. currentPolygon, polygon and iSelectedPoint are shared
 * by every method. setActivePolygon keeps polygon equal to polygons.get(currentPolygon), clears
 * the selection and appends a new polygon when asked for an index past the end. polygonEditMode
 * picks both the drawing routine and how touches are read, init must run before anything is drawn,
 * and prepareRoomPolygons builds the game-facing room list and its overlaps.
 */
package game.geometry;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.ToneGenerator;
import android.view.MotionEvent;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLLine;
import display.gl.GLRect;
import display.gl.GLTriangle;

import game.BaseGame;
import game.Controller;
import game.GameHelper;
import game.elements.ScenePolygon;

import java.util.ArrayList;

public class PolygonHelper {
    /**
     * Pending editing action; each constant carries an int code and a display name, and toString
     * returns that stored name.
     */
    public enum Command {
        NOTHING      (0, "NOTHING"),
        ADD_VERTEX   (1, "ADD_VERTEX"),
        DELETE_VERTEX(2, "DELETE_VERTEX"),
        MOVE_VERTEX  (3, "MOVE_VERTEX"),
        DELETE_POLYGON(4, "DELETE_POLYGON");

        private int value;
        private String name;

        Command(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The armed command. Touches and the vertex and polygon actions read it, and switching or
     * saving a polygon drops MOVE_VERTEX or resets it to NOTHING.
     */
    private Command command = Command.NOTHING;
    public void setCommand(Command cmd) {
        command = cmd;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * nextPolygonEnabled stops offering a new polygon once currentPolygon + 1 exceeds 44, and a
     * polygon takes new vertices only while it has fewer than 77. SQUARE_SIZE is the vertex marker
     * size in scene units, and VERTEX_MOVE_SPEED multiplies the gameStep speed.
     */
    private static final int MAX_POLYGONS = 44;
    private static final int MAX_VERTICES = 77;
    private static final float SQUARE_SIZE = 23f;
    private static final double VERTEX_MOVE_SPEED = 33.0;

    /**
     * Two closed outlines in unit coordinates: an outer square from -0.5 to 0.5 and an inner one
     * from -0.4 to 0.4. Scaled by SQUARE_SIZE 23, they give a frame 23 units wide with an inner
     * edge 18.4 units wide.
     */
    private static float[] squareBorder = new float[]{
            -0.50f, -0.50f,
             0.50f, -0.50f,
             0.50f,  0.50f,
            -0.50f,  0.50f,
            -0.50f, -0.50f,
            -0.40f, -0.40f,
             0.40f, -0.40f,
             0.40f,  0.40f,
            -0.40f,  0.40f,
            -0.40f, -0.40f,
    };

    /**
     * Corners of a unit square centred on the origin; glSquare fills it as the body of a vertex
     * marker.
     */
    private static float[] squarePoints = new float[]{
            -0.50f, -0.50f,
             0.50f, -0.50f,
            -0.50f,  0.50f,
             0.50f,  0.50f,
    };

    private static float[] crossLines = new float[] {
            -0.5f, 0, 0, 0,
            0, 0.5f, 0, 0,

             0.5f, 0, 0,    0,
             0, -0.5f,-0, 0,
    };

    private GLLine glLine0 = new GLLine();
    private GLLine glLine = new GLLine();
    private GLLine glSquareBorder = new GLLine();
    private GLRect glSquare = new GLRect();
    private GLLine glCross = new GLLine();
    private GLRect glTriaq = new GLRect();
    private GLRect glQuad = new GLRect();

    /**
     * initialized guards init and polygonDrawMode. polygonEditMode cycles from 0 to 2 through
     * polygonEditModeIncrement.
     */
    boolean initialized = false;
    public int polygonEditMode = POLYGON_DRAW_EDIT_MODE;
    public static final int POLYGON_DRAW_EDIT_MODE   = 0;
    public static final int POLYGON_DRAW_ALL_POLYGONS= 1;
    public static final int POLYGON_DRAW_ROOM_LAYOUT = 2;

    /**
     * Runs its body only once. setActivePolygon(0) selects the first polygon loaded through
     * addPolygonFromString, or creates an empty one if none was loaded.
     */
    public synchronized void init() {
        if(initialized) return;
        initialized = true;
        setActivePolygon(0);
        final float DEFAULT_HEIGHT = 1;
        final float DEFAULT_WIDTH = 1;

        glLine0.setColor(Color.GREEN);
        glLine0.setPosition(0, 0);
        // Spans the full scene area, 1000 units wide by GAME_HEIGHT high, which are the same
        // bounds that touches and moves are clamped to.
        glLine0.setScale(1000f, GameHelper.GAME_HEIGHT);
        glLine0.setWidth(4f);

        glLine.setPosition(0, 0);
        glLine.setScale(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        glLine.setWidth(2f);

        // The shared marker shapes get a default scale here; the drawing routines rescale them
        // before use, for example to half size in room layout mode.
        glSquareBorder.setScale(SQUARE_SIZE, SQUARE_SIZE);
        glSquareBorder.setVertices(squareBorder);

        glSquare.setScale(SQUARE_SIZE, SQUARE_SIZE);
        glSquare.setVertices(squarePoints);

        glCross.setVertices(crossLines);

        glTriaq.setPosition(0, 0);
        glTriaq.setScale(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        glQuad.setPosition(0, 0);
        glQuad.setScale(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        glTriangles.setPosition(0, 0);
        glTriangles.setScale(DEFAULT_WIDTH, DEFAULT_HEIGHT);

    }

    /**
     * Largest distance in scene units at which a touch still grabs an existing vertex in
     * findPoint.
     */
    private static final float SNAP_TOLERANCE = 66;
    private GLTriangle glTriangles = new GLTriangle();

    /**
     * pressed rejects a second ACTION_DOWN until ACTION_UP, and moving lets ACTION_MOVE drag the
     * selection. pointsFound holds how many vertices the last findPoint found in reach.
     * iSelectedPoint indexes polygon points, or the triangulation's in-lines in room layout mode,
     * and -1 means nothing is selected.
     */
    private PointF touchPoint = new PointF();
    private boolean pressed = false;
    private boolean moving = false;
    private int iSelectedPoint = -1;
    private int pointsFound = 0;
    /**
     * Set from outside; while true, gameStep moves the selected vertex in this direction until
     * stopVertexMove.
     */
    public boolean polygonVertexMove = false;
    public Controller.Button polygonVertexMoveDirection = Controller.Button.NONE;

    /**
     * Set when a polygon is saved or deleted; callers read it and reset it through isDataModified
     * and setDataModified.
     */
    private boolean dataModified = false;

    /**
     * Returns true when the event was consumed. The touch is mapped to scene coordinates and
     * clamped to 0..1000 by 0..GAME_HEIGHT first, so a drag that leaves the screen pins the vertex
     * to the border.
     */
    public boolean TouchPolygon(MotionEvent event) {
        touchPoint = BaseGame.scene().getRenderer().displayToScene(event.getX(), event.getY());
        if(touchPoint.x < 0) touchPoint.x = 0;
        if(touchPoint.y < 0) touchPoint.y = 0;
        if(touchPoint.x > 1000f) touchPoint.x = 1000f;
        if(touchPoint.y > GameHelper.GAME_HEIGHT) touchPoint.y = GameHelper.GAME_HEIGHT;

        // In the two overview modes a touch only chooses the active polygon and never edits
        // vertices.
        if(polygonEditMode == POLYGON_DRAW_ALL_POLYGONS || polygonEditMode == POLYGON_DRAW_ROOM_LAYOUT) {
            int found = 0;
            if(event.getAction() == MotionEvent.ACTION_MOVE)
                if(polygon.contains(touchPoint.x, touchPoint.y)) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN ||
               event.getAction() == MotionEvent.ACTION_MOVE) {
                synchronized(this) {
                    for (Polygon polygon : polygons)
                        if(polygon.contains(touchPoint.x, touchPoint.y)) found++;
                }
                if(found == 0) return false;
                // pick one of the overlapping polygons under the touch point at random
                int rand = CoreApplication.rand.nextInt(found);
                int iPolygon = 0;
                synchronized(this) {
                    for (Polygon polygon : polygons) {
                        // rand starts in [0, found) and grows by one for each containing polygon,
                        // so the pick is the (found - rand)-th hit. With found 3 and rand 1, the
                        // second containing polygon makes rand reach 3 and is chosen.
                        if(polygon.contains(touchPoint.x, touchPoint.y) && (++rand) == found) {
                            if(currentPolygon != iPolygon) {
                                setActivePolygon(iPolygon);
                                // A vertex drag armed on the old polygon is dropped once another
                                // polygon becomes active.
                                if(getCommand() == Command.MOVE_VERTEX) setCommand(Command.NOTHING);
                                BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 40);
                            }
                            return true;
                        }
                        iPolygon++;
                    }
                }
                return false;
            }
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(!pressed) {
                pressed = true;
                // The previous selection is kept because a new vertex is inserted right after it.
                int iLastSelectedPoint = iSelectedPoint;
                iSelectedPoint = findPoint(touchPoint.x, touchPoint.y);
                if(getCommand() == Command.ADD_VERTEX) {
                    // Touching empty space inserts a vertex after the last selected one, or at the
                    // end when nothing was selected. With vertex 2 selected, the new point goes to
                    // index 3, where drawEditMode's cyan midpoint was shown, and becomes the
                    // dragged selection.
                    if(iSelectedPoint == -1 && polygon.getPoints().size() < MAX_VERTICES) {
                        if(iLastSelectedPoint < 0)
                            iSelectedPoint = polygon.getPoints().size();
                        else
                            iSelectedPoint = iLastSelectedPoint + 1;
                        polygon.addPoint(iSelectedPoint, touchPoint.x, touchPoint.y);
                        polygon.triangulate();
                        BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 40);
                        moving = true;
                    } else if(pointsFound == 1) {
                        BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 40);
                        moving = true;
                    }
                }
                else if(getCommand() == Command.MOVE_VERTEX) {
                    if (iSelectedPoint != -1) {
                        moving = true;
                        BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 40);
                    }
                } else if (iSelectedPoint != -1) {
                    BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 40);
                }
                return true;
            }
            else {
                // A second ACTION_DOWN without an ACTION_UP between them is logged and falls
                // through to the later checks.
                CoreApplication.logMsg("PolygonHelper: ACTION_DOWN && pressed", true);
            }
        }
        if(event.getAction() == MotionEvent.ACTION_MOVE && moving) {
            processMovePoint(iSelectedPoint, touchPoint.x, touchPoint.y);
            return true;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            pressed = false;
            moving = false;
            // Releasing ends the drag and re-triangulates the final shape.
            polygon.triangulate();
            return true;
        }
        return false;
    }

    /**
     * Called each frame; it draws nothing until init has run.
     */
    public void polygonDrawMode() {
        if(!initialized) return;
        switch (polygonEditMode) {
            case    POLYGON_DRAW_EDIT_MODE: drawEditMode(); break;
            case    POLYGON_DRAW_ALL_POLYGONS: drawAllPolygons(); break;
            case    POLYGON_DRAW_ROOM_LAYOUT: drawRoomLayout(); break;
        }
    }

    /**
     * Preview elements this object added to the scene, so that removePreviewPolygons removes
     * exactly those.
     */
    private ArrayList<ScenePolygon> scenePolygons = new ArrayList<>();

    /**
     * Adds each non-empty polygon to the scene background as a translucent yellow element that
     * does not flash; 0x40 is the alpha byte of the ARGB color.
     */
    public synchronized void addPreviewPolygons() {
        for(Polygon p : polygons) {
            if(p.getPoints().size() == 0) continue;
            ScenePolygon sp = new ScenePolygon(p);
            sp.flashing = false;
            sp.setAlpha(0.4f);
            sp.setFadeAlpha(0f);
            sp.setFadeInterval(3);
            sp.setColor(0x40FFFF00);
            BaseGame.scene().triangleBackgroundElements.add(sp);
            scenePolygons.add(sp);
        }
    }

    public synchronized void removePreviewPolygons() {
        for(ScenePolygon sp : scenePolygons) {
            BaseGame.scene().triangleBackgroundElements.remove(sp);
        }
        scenePolygons.clear();
    }

    /**
     * Cycles edit, all polygons, room layout and back to edit. Outside room layout the selection
     * indexes points, so a leftover in-line index past the point count is cleared. Entering
     * all-polygons mode swaps the game's polygon background for the previews, and leaving it swaps
     * them back; these scene calls run after the lock is released.
     */
    public void polygonEditModeIncrement() {
        boolean prevEditAll = false;
        boolean editAll = false;
        synchronized(this) {
            prevEditAll = polygonEditMode == POLYGON_DRAW_ALL_POLYGONS;
            polygonEditMode++;
            if (polygonEditMode > POLYGON_DRAW_ROOM_LAYOUT) polygonEditMode = POLYGON_DRAW_EDIT_MODE;
            if (polygonEditMode != POLYGON_DRAW_ROOM_LAYOUT && iSelectedPoint >= polygon.getPoints().size()) iSelectedPoint = -1;
            editAll = polygonEditMode == POLYGON_DRAW_ALL_POLYGONS;
        }
        if(prevEditAll) {
            removePreviewPolygons();
            BaseGame.game().addPolygonBackground();
        }
        if(editAll) {
            BaseGame.game().removePolygonBackground();
            addPreviewPolygons();
        }
    }

    /**
     * Outlines only the active polygon's triangulation edges in yellow; the preview elements show
     * the other polygons.
     */
    private void drawAllPolygons() {
        glLine.setColor(Color.YELLOW);
        for(PolygonLine line : polygon.getTriangulation().getPolygonLines()) {
            glLine.setVertices(line.a.x, line.a.y, line.b.x, line.b.y);
            glLine.render();
        }
    }

    /**
     * Draws the mesh, then each place as a full-size red square in a pale frame and the in-lines
     * in red. It then draws a half-size marker at the start point of each in-line, with the
     * selected one in dark red.
     */
    private void drawRoomLayout() {
        drawMeshPolygon();
        glSquareBorder.setScale(SQUARE_SIZE, SQUARE_SIZE);
        glSquareBorder.setColor(0x80FFFF80);
        glSquare.setScale(SQUARE_SIZE, SQUARE_SIZE);
        glSquare.setColor(0x80FC0000);
        // Remembers the selected start point so it can be redrawn after all the others.
        Vertex visibleVertex = null;
        synchronized (polygon) {
            for (Vertex p : polygon.getPlaces()) {
                glSquare.setPosition(p.x, p.y);
                glSquare.render();
                glSquareBorder.setPosition(p.x, p.y);
                glSquareBorder.render();
            }

            glLine.setColor(Color.RED);
            ArrayList<PolygonLine> lines = polygon.getTriangulation().getInLines();
            if(lines != null) {
                for (PolygonLine line : lines) {
                    glLine.setVertices(line.a.x, line.a.y, line.b.x, line.b.y);
                    glLine.render();
                }
            }

            glSquareBorder.setScale(SQUARE_SIZE * 0.5f, SQUARE_SIZE * 0.5f);
            glSquare.setScale(SQUARE_SIZE * 0.5f, SQUARE_SIZE * 0.5f);
            glSquareBorder.setColor(0x80FFFF80);
            // Counts in-lines in the same order that selectVertex steps through them, which lets
            // it be compared with iSelectedPoint.
            int i = 0;
            for (PolygonLine line : polygon.getTriangulation().getInLines()) {
                if (iSelectedPoint == i) visibleVertex = line.a;
                glSquare.setColor(i == iSelectedPoint ? Color.rgb(128, 0, 0) : Color.rgb(128, 128, 128));
                glSquare.setPosition(line.a.x, line.a.y);
                glSquare.render();

                glSquareBorder.setPosition(line.a.x, line.a.y);
                glSquareBorder.render();

                i++;
            }
            // draw the selected one again on top
            if (visibleVertex != null) {
                glSquare.setColor(Color.rgb(128, 0, 0));
                glSquare.setPosition(visibleVertex.x, visibleVertex.y);
                glSquare.render();

                glSquareBorder.setPosition(visibleVertex.x, visibleVertex.y);
                glSquareBorder.render();
            }
        }
    }

    /**
     * Draws the active mesh, then each non-empty ROOM polygon's edges plus a cross at each vertex
     * in translucent yellow, then the active polygon's vertex squares, with the selected one
     * opaque.
     */
    private void drawEditMode() {
        drawMeshPolygon();

        synchronized(polygon) {
            for(Polygon p : polygons) {
                if(p.getPoints().size() == 0) continue;
                if (!p.getType().contains(Polygon.PolygonType.ROOM)) continue;
                glLine.setColor(0x80FFFF00);
                for(PolygonLine line : p.getTriangulation().getPolygonLines()) {
                    glLine.setVertices(line.a.x, line.a.y, line.b.x, line.b.y);
                    glLine.render();
                }
                glCross.setScale(SQUARE_SIZE, SQUARE_SIZE);
                glCross.setColor(0x80FFFF00);
                synchronized(p) {
                    for (Vertex v : p.getPoints()) {
                        glCross.setPosition(v.x, v.y);
                        glCross.render();
                    }
                }
            }
        }
        glSquareBorder.setScale(SQUARE_SIZE, SQUARE_SIZE);
        glSquare.setScale(SQUARE_SIZE, SQUARE_SIZE);
        glSquareBorder.setColor(0xFFFFFF80);
        synchronized(polygon) {
            int i = 0;
            for (Vertex p : polygon.getPoints()) {
                glSquare.setColor(i == iSelectedPoint ? 0xFFFFFF80 : 0x80808080);
                glSquare.setPosition(p.x, p.y);
                glSquare.render();
                glSquareBorder.setPosition(p.x, p.y);
                glSquareBorder.render();

                i++;
            }

            // mark the middle of the edge where a new vertex would be inserted
            if (getCommand() == Command.ADD_VERTEX && polygon.getPoints().size() >= 3 && polygon.getPoints().size() < MAX_VERTICES) {
                // v1 and v2 are the ends of the edge an add would split: the selected vertex and
                // its successor, or the last and first vertices when nothing is selected. With 5
                // points and no selection, the marker sits between points 4 and 0.
                int v1 = iSelectedPoint;
                if (v1 < 0) v1 = polygon.getPoints().size() - 1;

                int v2 = 0;
                if (v1 < polygon.getPoints().size() - 1) v2 = v1 + 1;

                Vertex p1 = polygon.getPoints().get(v1);
                Vertex p2 = polygon.getPoints().get(v2);
                Vertex pSelected = new PolygonLine(p1, p2).getRelativePoint(0.5);
                glSquareBorder.setColor(Color.CYAN);
                glSquareBorder.setPosition(pSelected.x, pSelected.y);
                glSquareBorder.render();
            }
        }
    }

    /**
     * Fills the active polygon's triangles and quads in translucent green, then outlines its
     * vertices in order. The closing edge back to the first vertex is drawn only from three points
     * on, so one or two points show no closing line.
     */
    private void drawMeshPolygon() {
        glTriaq.setColor(0x6000FF00);
        glQuad.setColor(0x6000FF00);
        ArrayList<Vertex> triPoints = new ArrayList<>();
        ArrayList<Vertex> quadPoints = new ArrayList<>();
        synchronized(polygon) {
            for (Triangle t : polygon.getTriangulation().triangles) {
                triPoints.clear();
                triPoints.add(t.v1);
                triPoints.add(t.v2);
                triPoints.add(t.v3);
                glTriaq.setVertices(triPoints);
                glTriaq.render();
            }

            for (Quad t : polygon.getTriangulation().quads) {
                quadPoints.clear();
                quadPoints.add(t.v1);
                quadPoints.add(t.v2);
                quadPoints.add(t.v3);
                quadPoints.add(t.v4);
                glQuad.setVertices(quadPoints);
                glQuad.render();
            }

            polygon.fillPolygon(true);
            polygon.fillPolygon(false);

            glLine.setColor(Color.YELLOW);

            Vertex last = null;
            for (Vertex p : polygon.getPoints()) {
                if (last != null) {
                    glLine.setVertices(last.x, last.y, p.x, p.y);
                    glLine.render();
                }
                last = p;
            }

            if (polygon.getPoints().size() >= 3) {
                Vertex first = polygon.getPoints().get(0);
                glLine.setVertices(last.x, last.y, first.x, first.y);
                glLine.render();
            }
        }
    }

    // returns the index of a vertex within SNAP_TOLERANCE of (x, y), or -1; counts such vertices in pointsFound
    private int findPoint(float x, float y) {
        int index = 0;
        int found = -1;
        double minDistance = 0;
        // Reset on each call, so TouchPolygon sees the count for this touch only. With tolerance
        // 66, points at distances 40 and 60 give pointsFound 2 and return the point at 40.
        pointsFound = 0;
        for (Vertex p : polygon.getPoints()) {
            double dx = Math.abs(p.x - x);
            double dy = Math.abs(p.y - y);
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance > SNAP_TOLERANCE) {
                index++;
                continue;
            }
            pointsFound++;
            // Among vertices within tolerance the nearest one is kept; equal distances keep the
            // earlier index.
            if (found == -1 || distance < minDistance) {
                minDistance = distance;
                found = index;
            }
            index++;
        }
        return found;
    }

    /**
     * Steps back one polygon and drops the one left behind if it was never saved. That polygon
     * sits after the new current index, so removing it does not shift currentPolygon.
     */
    public boolean prevPolygon() {
        if(!prevPolygonEnabled()) return false;
        setCommand(Command.NOTHING);
        Polygon polygon = this.polygon;
        setActivePolygon(currentPolygon - 1);
        if(polygon.getSavedPoints().isEmpty()) //remove polygon itself
            polygons.remove(polygon);
        return true;
    }

    /**
     * Moving past the last polygon makes setActivePolygon append an empty one, which starts in
     * ADD_VERTEX mode.
     */
    public boolean nextPolygon() {
        if(!nextPolygonEnabled()) return false;
        setCommand(Command.NOTHING);
        setActivePolygon(currentPolygon + 1);
        if(isNewPolygon()) setCommand(Command.ADD_VERTEX);
        return true;
    }

    /**
     * Needs a modified polygon with at least three points; it marks the data as modified and drops
     * a pending vertex drag.
     */
    public boolean savePolygon() {
        if(!savePolygonEnabled()) return false;
        polygon.save();
        dataModified = true;
        if(command == Command.MOVE_VERTEX) setCommand(Command.NOTHING);
        return true;
    }

    public boolean cancelPolygon() {
        if(!cancelPolygonEnabled()) return false;
        setCommand(Command.NOTHING);
        // A never-saved polygon is discarded, but not the first, which prevPolygon refuses; a saved
        // one is restored from its saved strings.
        if(polygon.getSavedPoints().isEmpty()) {
            return prevPolygon();
        } else {
            polygon.setupFromString(polygon.getSavedPoints(), polygon.getSavedPlaces(), polygon.getSavedType());
        }
        return true;
    }

    synchronized public boolean deletePolygonEnabled() {
        return polygons.size() > 1;
    }

    synchronized public boolean prevPolygonEnabled() {
        return currentPolygon > 0;
    }

    /**
     * True when a further polygon exists, or when one may be created. Creation needs the current
     * index plus one not to exceed MAX_POLYGONS and the current last polygon to be saved, so at
     * most one unsaved new polygon trails the list.
     */
    synchronized public boolean nextPolygonEnabled() {
        if(currentPolygon + 1 < polygons.size()) return true;
        if(currentPolygon + 1 > MAX_POLYGONS) return false;
        return !polygon.getSavedPoints().isEmpty(); //no more polygons, not empty last
    }

    synchronized public boolean deletePolygonConfirm() {
        return getCommand() == Command.DELETE_POLYGON && currentPolygon != -1;
    }

    /**
     * Lets a never-saved last polygon be deleted without the confirmation step.
     */
    synchronized private boolean deleteEmptyPolygonConfirm() {
        return currentPolygon + 1 == polygons.size() && polygon.getSavedPoints().isEmpty(); //last polygon, never saved
    }

    /**
     * The question mark shows the delete is armed, and the next deletePolygon call removes the
     * polygon.
     */
    public String deletePolygonMessage() {
        String polygonName = getPolygonName(false);
        return deletePolygonConfirm() ? "Delete " + polygonName + " ?" : "Delete " + polygonName;
    }

    /**
     * The first call arms DELETE_POLYGON and returns. A second call, or a first call on a
     * never-saved last polygon, removes the active polygon, and deletion is refused while only one
     * polygon remains. If the removed polygon was last, the new last one becomes active; otherwise
     * the following polygon slides into the same index.
     */
    public boolean deletePolygon() {
        if(!deletePolygonEnabled()) return false;
        if(deletePolygonConfirm() || deleteEmptyPolygonConfirm()) {
            setCommand(Command.NOTHING);
        } else {
            setCommand(Command.DELETE_POLYGON);
            return true;
        }

        synchronized(this) {
            if (currentPolygon < 0 || currentPolygon >= polygons.size()) return false;
            if (polygons.size() <= 1) return false;

            polygons.remove(polygon);
            dataModified = true;

            if (currentPolygon == polygons.size()) currentPolygon--;
            setActivePolygon(currentPolygon);
            return true;
        }
    }

    /**
     * Save needs unsaved changes and at least three points; cancel needs only unsaved changes.
     */
    public boolean addVertexEnabled() { return polygon.getPoints().size() < MAX_VERTICES; }
    public boolean deleteVertexEnabled() { return polygon.getPoints().size() >= 1; }
    public boolean moveVertexEnabled() { return polygon.getPoints().size() >= 1; }
    public boolean savePolygonEnabled() { return polygon.modified && polygon.getPoints().size() >= 3; }
    public boolean cancelPolygonEnabled() { return polygon.modified; }
    public boolean moveVertexSelected() { return moveVertexEnabled() && iSelectedPoint != -1; }

    /**
     * Steps the selection with wrap-around, over the in-lines in room layout mode or the vertices
     * otherwise. From -1, backward lands on the last entry and forward on 0; with 4 vertices,
     * forward from 3 gives 0; an empty list leaves -1.
     */
    public void selectVertex(boolean forward) {
        if(polygonEditMode == POLYGON_DRAW_ROOM_LAYOUT) {
            iSelectedPoint += (forward ? 1 : -1);
            if(iSelectedPoint < 0) iSelectedPoint = polygon.getTriangulation().getInLines().size() - 1;
            if(iSelectedPoint >= polygon.getTriangulation().getInLines().size()) iSelectedPoint = 0;
            if(polygon.getTriangulation().getInLines().size() == 0) iSelectedPoint = -1;
            return;
        }
        iSelectedPoint += (forward ? 1 : -1);
        if(iSelectedPoint < 0) iSelectedPoint = polygon.getPoints().size() - 1;
        if(iSelectedPoint >= polygon.getPoints().size()) iSelectedPoint = 0;
        if(polygon.getPoints().size() == 0) iSelectedPoint = -1;
    }

    /**
     * Ends button-driven moving and re-triangulates the shape.
     */
    public void stopVertexMove() {
        polygonVertexMove = false;
        polygon.triangulate();
    }

    /**
     * Ignores out-of-range indices, clamps the target to the scene area and moves the point.
     * Callers pass iSelectedPoint, which is the point that gets moved.
     */
    private void processMovePoint(int index, double x, double y) {
        if(index < 0 || index >= polygon.getPoints().size()) return;
        if(x < 0) x = 0;
        if(y < 0) y = 0;
        if(x > 1000.0) x = 1000.0;
        if(y > GameHelper.GAME_HEIGHT) y = GameHelper.GAME_HEIGHT;
        polygon.movePoint(iSelectedPoint, x, y);
    }

    /**
     * Each step moves the selected vertex by speed * 33 scene units toward the direction's angle
     * in degrees. The sine is negated, so with speed 1, angle 0 gives dx 33 and dy 0, and angle 90
     * gives dx near 0 and dy -33.
     */
    synchronized public void gameStep(double speed) {
        if(polygonVertexMove) {
            if (moveVertexSelected()) {
                speed *= VERTEX_MOVE_SPEED;
                float a = polygonVertexMoveDirection.getAngle();
                float dx = (float) (speed * Math.cos(Math.PI * a / 180.0));
                float dy = (float) (-speed * Math.sin(Math.PI * a / 180.0));
                Vertex p = polygon.getPoints().get(iSelectedPoint);
                processMovePoint(iSelectedPoint, p.x + dx, p.y + dy);
            }
        }
    }

    public String getPolygonTypeMessage() { return "Type: ".concat(polygon.getTypeString()); }

    /**
     * Advances the type by adding one to its bit value; setTypeFromBits decides how the bits wrap.
     */
    public boolean polygonType() {
        int type = polygon.getTypeBits();
        polygon.setTypeFromBits(type + 1);
        return true;
    }

    synchronized private boolean deleteVertexConfirm() {
        return getCommand() == Command.DELETE_VERTEX && iSelectedPoint != -1;
    }

    synchronized public String deleteVertexMessage() {
        return deleteVertexConfirm() ? "Delete Selected Vertex?" : "Delete Vertex";
    }

    /**
     * Returns true only when add mode is newly entered, and false on a repeated call while already
     * in it; moveVertex behaves the same way for move mode.
     */
    public boolean addVertex() {
        if(!addVertexEnabled()) return false;
        if(getCommand() != Command.ADD_VERTEX) {
            setCommand(Command.ADD_VERTEX);
            return true;
        }
        return false;
    }

    public boolean moveVertex() {
        if(!moveVertexEnabled()) return false;
        if(getCommand() != Command.MOVE_VERTEX) {
            setCommand(Command.MOVE_VERTEX);
            return true;
        }
        return false;
    }

    /**
     * Two-step: the first call, or any call while no vertex is selected, only arms DELETE_VERTEX.
     * With the command armed and a vertex selected, that vertex is removed, the shape
     * re-triangulated and the selection cleared.
     */
    synchronized public boolean deleteVertex() {
        if(!deleteVertexEnabled()) return false;
        if(!deleteVertexConfirm()) {
            setCommand(Command.DELETE_VERTEX);
            return true;
        }
        setCommand(Command.NOTHING);
        polygon.removePoint(iSelectedPoint);
        polygon.triangulate();
        iSelectedPoint = -1;
        return true;
    }

    public boolean isDataModified() {
        return dataModified;
    }

    public void setDataModified(boolean dataModified) {
        this.dataModified = dataModified;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    private ArrayList<Polygon> polygons = new ArrayList<>();
    /**
     * currentPolygon and polygon change together through setActivePolygon or addNewPolygon; they
     * stay -1 and null until one of those runs.
     */
    private int currentPolygon = -1;
    private Polygon polygon = null;

    public ArrayList<Polygon> getPolygons() { return polygons; }

    /**
     * Loads a stored polygon and gives it its list position as its id; the active polygon does not
     * change.
     */
    public void addPolygonFromString(String points, String places, int type) {
        Polygon g = new Polygon(points, places, type);
        g.id = polygons.size();
        polygons.add(g);
    }

    /**
     * Appends an empty polygon and makes it active without clearing iSelectedPoint;
     * setActivePolygon clears it when it calls this.
     */
    public void addNewPolygon() {
        polygon = new Polygon();
        currentPolygon = polygons.size();
        polygons.add(polygon);
        polygon = polygons.get(currentPolygon);
    }

    /**
     * Clamps the index to 0 from below. An index at or past the end appends one new polygon and
     * then clamps to the last, so asking for 10 with 3 polygons creates a fourth and selects index
     * 3.
     */
    public void setActivePolygon(int index) {
        if(index < 0) index = 0;
        if(index >= polygons.size()) {
            addNewPolygon();
        }
        if(index >= polygons.size()) index = polygons.size() - 1;
        currentPolygon = index;
        polygon = polygons.get(currentPolygon);
        iSelectedPoint = -1;
    }

    public String prevPolygonName() {
        return "Prev << " + (currentPolygon - 1 < 0 ? "" :  getPolygonName(currentPolygon - 1 , false));
    }

    public String nextPolygonName() {
        // Past the last polygon the label offers creation, matching the append done by
        // nextPolygon.
        return currentPolygon + 1 >= polygons.size() ? "Add New Polygon" : "Next >> " + getPolygonName(currentPolygon + 1, false);
    }

    public String getPolygonName(boolean showModified) {
        return getPolygonName(currentPolygon, showModified);
    }
    public boolean isNewPolygon() {
        return polygon.getSavedPoints().isEmpty();
    }
    /**
     * Names are 1-based; a never-saved polygon at index 2 with unsaved edits reads "New Polygon 3
     * *" when showModified is true.
     */
    private String getPolygonName(int index, boolean showModified) {
        Polygon p = polygons.get(index);

        return (p.getSavedPoints().isEmpty() ? "New " : "") + "Polygon " + Integer.toString(index + 1) + (showModified && p.modified ? " *" : "");
    }


    ///////////// helpers ///////////////////

    private ArrayList<Polygon> gamePolygons = new ArrayList<>();
    public ArrayList<Polygon> getGamePolygons() { return gamePolygons; }
    /**
     * Rebuilds gamePolygons from the ROOM polygons the game accepts, then recomputes
     * overflowPolygons for every polygon, so non-room polygons end with empty lists.
     */
    public void prepareRoomPolygons() {
        CoreApplication.logMsg("PolygonHelper.prepareRoomPolygons() start", true);
        gamePolygons.clear();
        for(Polygon p: getPolygons()) {
            if (!p.getType().contains(Polygon.PolygonType.ROOM)) continue;
            if(BaseGame.game().isPolygonSatisfying(p)) gamePolygons.add(p);
        }
        for(Polygon p: getPolygons()) p.overflowPolygons.clear();
        CoreApplication.logMsg("PolygonHelper.prepareRoomPolygons() places", true);
        // a room overflows into another room if any of its places lies inside it
        for(Polygon pl: gamePolygons) {
            // The relation is directional: pl gains pl2 only through pl's own places, so two rooms
            // may overflow in one direction only.
            for(Polygon pl2: gamePolygons) {
                if(pl == pl2) continue;
                boolean overflow = false;
                for (Vertex p : pl.getPlaces())
                    if (pl2.contains(p.x, p.y)) {
                        overflow = true;
                        break;
                    }
                if (overflow) pl.overflowPolygons.add(pl2);
            }
        }
        CoreApplication.logMsg("PolygonHelper.prepareRoomPolygons() end", true);
    }
/////////////////////////////////////////

}
