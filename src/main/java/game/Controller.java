package game;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Direction pad of one player. Each pointer (finger, or a phone's input) presses at most one
 * button; the player moves along the sum of the pressed buttons' angles.
 */
public class Controller {

    /**
     * Angles in degrees, counter-clockwise with y pointing up.
     */
    public enum Button {
        NONE(0), RIGHT(0), UP(90), LEFT(180), DOWN(270);

        private final float angle;

        Button(float angle) {
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }
    }

    private final Map<Integer, Button> pointerButtons = new HashMap<Integer, Button>();
    private boolean changed = false;
    // touch position relative to the control pad: 0..1 inside, <0 or >1 on the bars; the pad's
    // neutral centre once released
    private float dx = 0.5f;
    private float dy = 0.5f;

    public synchronized void reset() {
        pointerButtons.clear();
        dx = dy = 0.5f;
        changed = true;
    }

    /**
     * Presses the button under each pointer of the event: a down event registers its own pointer,
     * a move every pointer. Pointers outside the control pad press nothing.
     */
    public synchronized void processTouchOrMove(MotionEvent evt, RectF arrows, RectF pad) {
        int first = 0;
        int last = evt.getPointerCount() - 1;
        int action = evt.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            first = last = evt.getActionIndex();
        }
        for (int i = first; i <= last; i++) {
            float x = evt.getX(i);
            float y = evt.getY(i);
            dx = (x - pad.left) / pad.width();
            dy = (y - pad.top) / pad.height();
            Button button = Button.NONE;
            if (pad.contains(x, y))
                button = getButtonFromTriangles((x - arrows.left) / arrows.width(), (y - arrows.top) / arrows.height());
            setPointerButton(evt.getPointerId(i), button);
        }
    }

    /**
     * The square is cut along its diagonals into four triangles, one per direction.
     *
     * @param x position in the square, 0 left to 1 right
     * @param y position in the square, 0 top to 1 bottom
     */
    public Button getButtonFromTriangles(float x, float y) {
        boolean belowMain = y > x;          // below the diagonal from top left to bottom right
        boolean belowAnti = y > 1.0f - x;   // below the diagonal from bottom left to top right
        if (belowMain)
            return belowAnti ? Button.DOWN : Button.LEFT;
        return belowAnti ? Button.RIGHT : Button.UP;
    }

    public synchronized void setPointerButton(int pointerId, Button button) {
        Button old = pointerButtons.put(pointerId, button);
        if ((old == null ? Button.NONE : old) != button)
            changed = true;
    }

    public synchronized void releasePointer(int pointerId) {
        Button old = pointerButtons.remove(pointerId);
        dx = dy = 0.5f;
        if (old != null && old != Button.NONE)
            changed = true;
    }

    /**
     * @return a copy of the pressed buttons, each once
     */
    public synchronized Collection<Button> getButtons() {
        EnumSet<Button> buttons = EnumSet.noneOf(Button.class);
        for (Button button : pointerButtons.values()) {
            if (button != Button.NONE)
                buttons.add(button);
        }
        return buttons;
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    public synchronized void setChanged(boolean changed) {
        this.changed = changed;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }
}
