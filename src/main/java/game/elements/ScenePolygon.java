/*
 * A triangulated polygon that flashes at random. It stays invisible for a while, shows for a short
 * time in a random colour, and sometimes repeats the flash a few times at half length. The
 * constructor builds the triangles once. gameStep drives the visible and invisible timers and sets
 * colour and alpha, and render draws only if the triangulation produced triangles.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTriangle;

import game.BaseGame;
import game.geometry.Polygon;
import game.geometry.Triangulation;

public class ScenePolygon extends SceneElement {

    private Triangulation triangulation;
    private boolean enableRender = false;
    private GLTriangle glTriangles;

    public boolean flashing = true;
    private double visibleTime = 0f;
    private double invisibleTime = 0f;
    private double lastVisibleTime = 0f;
    private int repeatCount = 0;
    /**
     * The colour chosen for the current flash. It is kept across repeats, so repeated flashes
     * reuse it.
     */
    private int color = Integer.MIN_VALUE;

    public ScenePolygon(Polygon polygon) {
        super();

        setPosition(new PointF(0,0));
        setSize(new PointF(1,1));
        // The polygon starts fully transparent, and only the flashing logic makes it visible.
        setAlpha(0.0f);

        glTriangles = new GLTriangle();
        setGlElement(glTriangles);

        triangulation = polygon.getTriangulation();

        // A polygon that has not been triangulated is triangulated here, and its new triangulation
        // is read again.
        if (triangulation.getTriangleArray().isEmpty()) {
            polygon.triangulate();
            triangulation = polygon.getTriangulation();
            setGlElement(glTriangles);
        }

        enableRender = triangulation.getTriangleArray().size() > 0;

        if (enableRender)
            glTriangles.setVertices(triangulation.getTriangleArray());
    }


    public void gameStep(double dt) {
        super.gameStep(dt);

        // In the invisible phase, when the wait runs out, either a repeat starts at half the last
        // visible time or a new flash is chosen. Both timers start at zero, so the first step
        // takes the visible branch, which hides the polygon and starts a wait of 3 to 10.
        if (flashing && invisibleTime > 0f) {
            invisibleTime -= dt;
            if (invisibleTime <= 0f) {
                invisibleTime = 0f;
                if (repeatCount > 0) {
                    repeatCount--;
                    visibleTime = lastVisibleTime / 2f;
                } else {
                    // The visible time is 0.13 to 0.24 times the delay multiple.
                    lastVisibleTime = (CoreApplication.rand.nextFloat() * 0.11 + 0.13) * BaseGame.SCENE_POLY_DELAY_MULTIPLE;
                    visibleTime = lastVisibleTime;
                    repeatCount = 0;
                    // One chance in three of 0 to 2 extra repeats; otherwise there are none.
                    if (CoreApplication.rand.nextInt(3) == 0) {
                        repeatCount += CoreApplication.rand.nextInt(3);
                    }
                    int bar = CoreApplication.rand.nextInt(5);
                    if (CoreApplication.rand.nextInt(2) == 0) {
                        // bar is shifted from 0–4 to 1–5 before picking a bar colour.
                        bar++;
                        color = getBarColor(bar);
                    } else {
                        color = Color.YELLOW;
                    }
                }
                setColor(color);
                // Alpha is either 0.7 or 1.0.
                setAlpha(0.7f + CoreApplication.rand.nextInt(2) * 0.3f);
            }
        } else if (flashing) {
            visibleTime -= dt;
            if (visibleTime <= 0f) {
                visibleTime = 0f;
                setAlpha(0f);
                // The wait between flashes is 3 to 10 in dt's units. Between repeats it equals the
                // last full visible time instead.
                invisibleTime = 3f + CoreApplication.rand.nextFloat() * 7f;
                if (repeatCount > 0) {
                    invisibleTime = lastVisibleTime;
                }
            }
        }
    }

    public void render() {
        if (enableRender)
            super.render();
    }

    /**
     * Maps 0 to 4 to fixed colours and any other value to blue. gameStep passes 1 to 5, so 5 gives
     * blue.
     */
    public static int getBarColor(int barNumber) {
        switch (barNumber) {
            case 0:
                return Color.BLACK;
            case 1:
                return Color.RED;
            case 2:
                return 0xFF00FF40;
            case 3:
                return Color.CYAN;
            case 4:
                return Color.MAGENTA;
            default:
                return Color.BLUE;
        }
    }
}
