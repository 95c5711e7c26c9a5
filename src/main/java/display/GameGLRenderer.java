package display;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.CoreApplication;

import display.gl.GLLine;
import display.gl.GLTexture;
import display.gl.GLVideoTexture;

import game.BaseGame;
import game.GameHelper;
import game.GameScene;
import game.GameView;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of one GameView. Each frame it runs the queued GL work and one game step, then draws
 * the scene's element sets from the bottom layer up. The scene spans x 0..1000 and
 * y 0..GAME_HEIGHT with y growing downwards, stretched over the whole view.
 */
public class GameGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Shared by every renderer: both the main view and the presentation draw the same scene area.
     */
    private static final float[] projectionMatrix = new float[16];

    private final GameView gameView;
    private int frameNo = 0;

    public GameGLRenderer(GameView view) {
        gameView = view;
    }

    public static float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public int getFrameNo() {
        return frameNo;
    }

    /**
     * Maps a point in view pixels to scene units.
     */
    public PointF displayToScene(float x, float y) {
        return new PointF(x * 1000f / gameView.getWidth(), y * GameHelper.GAME_HEIGHT / gameView.getHeight());
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameGLRenderer.onSurfaceCreated() display=%d", gameView.displayIndex));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The shaders output pre-multiplied colour.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // GLRect and GLTriangle draw with the GLLine program.
        GLLine.createProgram();
        GLTexture.createProgram();
        GLVideoTexture.createProgram();

        BaseGame.scene().surfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameGLRenderer.onSurfaceChanged() [%dx%d]", width, height));
        GLES20.glViewport(0, 0, width, height);
        // Bottom is GAME_HEIGHT and top 0, so y grows downwards as in view coordinates.
        Matrix.orthoM(projectionMatrix, 0, 0f, 1000f, GameHelper.GAME_HEIGHT, 0f, -1f, 1f);

        BaseGame.scene().surfaceChanged();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        frameNo++;
        GameScene scene = BaseGame.scene();

        // GL elements queued from other threads are initialized here, on the GL thread.
        scene.updateRendering();
        scene.calculateFrame();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The painted background is for the projection display only (setting
        // secondary_display_background); the activity's own view is the first display.
        if (BaseGame.SHOW_PROJECTION_BACKGROUND && !gameView.firstDisplay) scene.renderProjection();
        scene.renderBackground();
        scene.renderTriangleBackground();
        scene.renderTriangleElements();
        scene.render();
        BaseGame.game().DrawPolygon();

        // postDraw() of the last program resets its prepared flag for the next frame or surface.
        scene.activateGLProgram(null);
    }
}
