/*
 * An OpenGL ES 2.0 surface for the game that logs real size changes and routes touches to game
 * state and polygon editing. The renderer is made by GameScene and cached here. onResume hands it
 * back to the scene and activity, and onPause detaches it from the activity first.
 */
package game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.BaseApplication;

import display.GameGLRenderer;

import java.util.Locale;

public class GameView extends GLSurfaceView {
    public int displayIndex = -1;

    public boolean firstDisplay = false;
    public long drawTime[] = new long[10];
    private GameGLRenderer renderer = null;

    public GameView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Must precede setRenderer, which runs later in initRenderer.
        setEGLContextClientVersion(2);
        this.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Ignores an all-zero layout and unchanged bounds, so sizeChanged fires only on a real
            // resize.
            if (left == 0 &&  top == 0 && right == 0 && bottom == 0) return;
            if( left == oldLeft &&  top == oldTop && right == oldRight && bottom == oldBottom) return;

            ((GameView)v).sizeChanged();
        });

        displayIndex = -1;
        for (int i = 1; i < 10; i++) {
            drawTime[i] = 0;
        }
    }

    public void initRenderer() {
        BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView.initRenderer()"));

        BaseGame.scene().initRenderer(this);
        renderer = BaseGame.scene().getRenderer();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private long touchEventTime = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CoreGame.activityUpdateUI();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // a second tap within 300 ms counts as a click
            if (touchEventTime > 0) {
                if (System.currentTimeMillis() - touchEventTime < 300) {
                    touchEventTime = 0;
                    performClick();
                    return true;
                } else {
                    touchEventTime = System.currentTimeMillis();
                }
            } else {
                touchEventTime = System.currentTimeMillis();
            }

            BaseGame.state().touchGameView(event);
        }
        // Up events always reach game state.
        if(event.getAction() == MotionEvent.ACTION_UP)
            BaseGame.state().touchGameView(event);

        // Every event reaches polygon handling unless the double-tap branch returned.
        if (BaseGame.game().TouchPolygon(event)) BaseGame.repaintControlView();
        return true;
    }

    public void sizeChanged() {
        BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView[%d] sizeChanged() [%dx%d]", displayIndex, getWidth(), getHeight()));
    }

    @Override
    public void onPause() {
        // The activity drops the renderer before the GL thread pauses.
        BaseGame.activity().setGlRenderer(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume. renderer is null if initRenderer was never called.
        BaseGame.scene().setActivityRenderer(renderer);
    }
}
