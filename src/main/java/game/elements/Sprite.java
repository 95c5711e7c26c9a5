/*
 * A scene element that moves in a straight line at its speed and heading on each unpaused step. It
 * can halt where it crosses a stop point and is clamped inside a bounding area. gameStepOperate
 * calls move only while moving is set. move computes the next point into a scratch field, applies
 * the stop-point and area rules, then writes the result into the position object in place.
 * lastAxes holds the stop point as it was after the previous move, so a stop point moved past the
 * sprite is also detected.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;

import java.util.Locale;

public class Sprite extends SceneElement {

    private float speed;
    private float direction = 0;
    private boolean moving = false;
    private RectF boundingArea = null;
    private PointF stopAxes = null;
    private PointF lastAxes = new PointF(0,0);

    /**
     * Scratch target for move. It is overwritten on each call and never exposed.
     */
    private PointF p2 = new PointF();


    public Sprite() {
        super();
        setName("sprite");
        setSpeed(0f);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setDirection(float direction) { this.direction = direction; }

    public float getDirection() {
        return direction;
    }

    /**
     * Uses exact comparison: only headings of exactly 0 or 180 count as horizontal.
     */
    public boolean isHorizontal() {
        return direction == 0f || direction == 180f;
    }

    public void setMoving(boolean enabled) { moving = enabled; }

    public boolean isMoving() { return moving; }

    public RectF getBoundingArea() {
        return boundingArea;
    }

    public void setBoundingArea(RectF bounds) {
        boundingArea = bounds;
    }

    /**
     * Keeps the caller's object, while lastAxes gets a copy of its values. move notices a moved
     * stop point by comparing the stored object against that copy.
     */
    void setStopAxes(PointF stopAxes) {
        this.stopAxes = stopAxes;
        setLastAxes();
    }

    private void setLastAxes() {
        if (stopAxes != null) {
            lastAxes.x = stopAxes.x;
            lastAxes.y = stopAxes.y;
        }
    }

    /**
     * An inclusive test with each edge inset by half the adapt size. Example: left 0, right 100
     * and adapt x 10 allow x from 5 to 95.
     */
    public boolean isInArea(PointF p, RectF a, PointF adapt) {
        return p.x >= a.left + adapt.x/2f && p.y >= a.top + adapt.y/2f &&
                p.x <= a.right - adapt.x/2f && p.y <= a.bottom - adapt.y/2f;
    }

    public void adaptToArea(PointF p, RectF a) {
        adaptToArea(p, a, getAdaptSize());
    }

    /**
     * Clamps p in place to the same inset rectangle that isInArea checks.
     */
    public void adaptToArea(PointF p, RectF a, PointF adapt) {
        if (p.x < a.left + adapt.x/2f)
            p.x = a.left + adapt.x/2f;
        if (p.y < a.top + adapt.y/2f)
            p.y = a.top + adapt.y/2f;
        if (p.x > a.right - adapt.x/2f)
            p.x = a.right - adapt.x/2f;
        if (p.y > a.bottom - adapt.y/2f)
            p.y = a.bottom - adapt.y/2f;
    }

    /**
     * The heading is in degrees, with 0 along +x and 90 along +y. Example: from (10, 10), a
     * distance of 5 at 90 gives about (10, 15).
     */
    static void calculateFuturePosition(PointF dst, PointF src, double distance, float directionDegree) {
        dst.x = src.x;
        dst.y = src.y;
        double rad = directionDegree*Math.PI/180f;
        double dx = distance * Math.cos(rad);
        double dy = distance * Math.sin(rad);
        dst.x += dx;
        dst.y += dy;
    }

    /**
     * Called when the next point falls outside the bounding area, before the point is clamped; it
     * does nothing here.
     */
    public void collideWall() {}

    public void move(double dt) {
        double distance = 0;
        try {
            distance = getSpeed()*dt;
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Sprite.move() name=%s err=%s",
                    getName(), e.getMessage()), true);
            return;
        }

        try {

            PointF p1 = getPosition();
            calculateFuturePosition(p2, p1, distance, getDirection());

            if (stopAxes != null) {
                boolean crossingStopAxes = false;

                // A coordinate that would pass strictly over the stop axis is clamped onto it.
                // Landing exactly on the axis, or starting on it, does not count as a crossing.
                if ((p1.x < stopAxes.x && p2.x > stopAxes.x) || (p1.x > stopAxes.x && p2.x < stopAxes.x)) {
                    crossingStopAxes = true;
                    p2.x = stopAxes.x;
                }

                if ((p1.y < stopAxes.y && p2.y > stopAxes.y) || (p1.y > stopAxes.y && p2.y < stopAxes.y)) {
                    crossingStopAxes = true;
                    p2.y = stopAxes.y;
                }

                // It also counts as crossed when the current position lies strictly between the
                // current stop point and the previous step's stop point, that is, when the stop
                // point moved past the sprite.
                if ((p1.x < stopAxes.x && p1.x > lastAxes.x) || (p1.x > stopAxes.x && p1.x < lastAxes.x))
                    crossingStopAxes = true;

                if ((p1.y < stopAxes.y && p1.y > lastAxes.y) || (p1.y > stopAxes.y && p1.y < lastAxes.y))
                    crossingStopAxes = true;

                // A crossing ends movement and clears the stop point, but this step's clamped
                // position is still applied.
                if (crossingStopAxes) {
                    setMoving(false);
                    setStopAxes(null);
                }
            }

            // Area clamping runs after the stop-point clamp, so the area wins if the two disagree.
            if (boundingArea != null) {
                if (!isInArea(p2, boundingArea, getAdaptSize())) {
                    collideWall();
                    adaptToArea(p2, boundingArea);
                }
            }
            // Writes into the existing position object rather than replacing it, then records the
            // stop point for the next step's comparison.
            getPosition().set(p2);
            setLastAxes();

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Sprite.move() name=%s err=%s",
                    getName(), e.getMessage()), true);
        }
    }

    /**
     * A paused game skips movement. Exceptions are logged with a step marker instead of being
     * thrown on.
     */
    public void gameStepOperate(double dt) {
        if (BaseGame.state().isGamePaused())
            return;

        int errLine = 0;
        try {
            if (isMoving()) {
                errLine = 1;
                move(dt);
            }

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Sprite.operate() name=%s err=%d, %s",
                    getName(), errLine, e.getMessage()), true);
        }
    }
}
