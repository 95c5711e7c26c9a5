package display;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.NeonHost;
import cz.broukpytlik.neonbase.R;
import game.GameHelper;
import game.GameView;

@RunWith(RobolectricTestRunner.class)
// A tablet held upright: its layout shows the game view in the selection state.
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class GameGLRendererTest {

    /** The scene is 1000 x GAME_HEIGHT with y down, over the whole view, for drawing and touch alike. */
    @Test
    public void sceneSpansTheViewWithYDown() {
        NeonHost host = NeonHost.start();
        GameView view = host.activity.findViewById(R.id.game_view);

        PointF p = host.renderer.displayToScene(view.getWidth() / 4f, view.getHeight());
        assertEquals(250f, p.x, 0.01f);
        assertEquals(GameHelper.GAME_HEIGHT, p.y, 0.01f);

        // the scene's top left corner is drawn at the view's top left (-1, 1) and its bottom
        // right at (1, -1)
        float[] ndc = new float[4];
        Matrix.multiplyMV(ndc, 0, GameGLRenderer.getProjectionMatrix(), 0, new float[]{0, 0, 0, 1}, 0);
        assertEquals(-1f, ndc[0], 1e-5f);
        assertEquals(1f, ndc[1], 1e-5f);
        Matrix.multiplyMV(ndc, 0, GameGLRenderer.getProjectionMatrix(), 0, new float[]{1000, GameHelper.GAME_HEIGHT, 0, 1}, 0);
        assertEquals(1f, ndc[0], 1e-5f);
        assertEquals(-1f, ndc[1], 1e-5f);
    }
}
