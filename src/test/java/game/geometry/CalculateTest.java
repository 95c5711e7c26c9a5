/*
 * Circles of radius 5 centred at (0,0) and (10,0) lie exactly 10 = 5 + 5 apart. They must be
 * reported as externally tangent, with (5,0) written into result.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculateTest {

    @Test
    public void touchingCirclesGiveTheirTouchingPoint() {
        PointF result = new PointF();
        assertEquals(CircleCircleIntersection.Type.EXTERNALLY_TANGENT,
                Calculate.calculateCircleIntersections(0, 0, 5, 10, 0, 5, false, result));
        assertEquals(5, result.x, 1e-6);
        assertEquals(0, result.y, 1e-6);
    }
}
