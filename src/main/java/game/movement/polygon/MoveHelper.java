/*
 * Base for movers that turn a current point and a destination into a heading in degrees and a time
 * interval, kept in direction and interval and read through the getters after callDestinationMove.
 * The drawing and test accessors return null, false or 0 unless a subclass overrides them, and
 * reset does nothing here.
 */
package game.movement.polygon;

import android.graphics.PointF;

import app.CoreApplication;

import game.elements.Element;
import game.geometry.Vertex;

import java.util.ArrayList;

public abstract class MoveHelper
{
    /**
     * One static instance making axis-aligned moves with no routing, so every user shares its
     * direction and interval fields.
     */
    public static MoveHelper rectMover = new MoveHelper()
    {
        @Override
        public void callDestinationMove(PointF p, PointF dst)
        {
            float dx = Math.abs(p.x - dst.x);
            float dy = Math.abs(p.y - dst.y);
            float ang;
            boolean horizont = CoreApplication.rand.nextFloat() * (dx + dy) > dy;
            if (horizont)
            {
                ang = p.x < dst.x ? 0 : 180;
            } else
            {
                ang = p.y < dst.y ? 90 : 270;
            }
            direction = ang;
            if (dx + dy < 200)
            {
                interval = 1.33 + CoreApplication.rand.nextDouble() * 0.77;
            } else
            {
                interval = 2.77 + CoreApplication.rand.nextDouble() * 1.77;
            }
        }
    };

    public ArrayList<Vertex> getLineArray()
    {
        return null;
    }

    public ArrayList<Vertex> getShortestPathArray()
    {
        return null;
    }

    public PointF getShortestPathTargetPoint()
    {
        return null;
    }

    public boolean testInside(PointF p)
    {
        return false;
    }

    public int getPathColor()
    {
        return 0;
    }

    float direction = 0;
    double interval = 0;
    Element parent = null;

    public void setParent(Element parent)
    {
        this.parent = parent;
    }

    public float getDirection()
    {
        return direction;
    }

    public double getInterval()
    {
        return interval;
    }

    public abstract void callDestinationMove(final PointF p, final PointF dst);

    public void reset()
    {
    }
}
