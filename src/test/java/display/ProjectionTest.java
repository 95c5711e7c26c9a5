package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import app.NeonHost;
import cz.broukpytlik.neonbase.R;
import game.BaseGame;
import game.GameView;

/**
 * A projector plugged in: an external display that accepts presentations. The system's media
 * router picks it as the live-video route's presentation display and tells the activity.
 */
@RunWith(RobolectricTestRunner.class)
// A tablet held upright: its layout shows the game view in the selection state.
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class ProjectionTest {

    @Test
    public void projectorShowsGameAndRemovalBringsActivityViewBack() {
        NeonHost host = NeonHost.start();
        GameView own = host.activity.findViewById(R.id.game_view);
        host.frames(10);
        GameGLRenderer ownRenderer = host.renderer;
        assertTrue(own.getHeight() > 0);

        int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        Display projector = host.application.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(projector).setFlags(Display.FLAG_PRESENTATION);
        host.frames(10);

        ProjectPresentation presentation = (ProjectPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(id, presentation.getDisplay().getDisplayId());
        GameView projected = presentation.getSurfaceView();
        assertEquals(View.VISIBLE, projected.getVisibility());
        // the host now draws the projected view's frames
        GameGLRenderer renderer = BaseGame.scene().getRenderer();
        assertSame(renderer, host.renderer);
        assertNotSame(ownRenderer, renderer);
        assertSame(renderer, host.activity.getGlRenderer());
        // touches and drawing now go through the projected view
        PointF corner = renderer.displayToScene(projected.getWidth(), projected.getHeight());
        assertEquals(1000f, corner.x, 0.01f);
        // the activity's own view gives way: the portrait layout leaves it no room
        assertTrue(host.activity.isPresentation());
        assertEquals(View.INVISIBLE, own.getVisibility());
        assertEquals(0, own.getHeight());

        ShadowDisplayManager.removeDisplay(id);
        host.frames(10);

        assertFalse(presentation.isShowing());
        assertFalse(host.activity.isPresentation());
        assertEquals(View.VISIBLE, own.getVisibility());
        assertTrue(own.getHeight() > 0);
        assertSame(ownRenderer, BaseGame.scene().getRenderer());
    }
}
