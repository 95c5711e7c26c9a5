package game.movement;

import android.graphics.PointF;

/**
 * Moves a SceneElement by an offset that is added to its drawn position only.
 */
public interface ObjectMover {

    void setActive(boolean active);

    void gameStep(double lastFrameTime);

    PointF getDeltaPosition();
}
