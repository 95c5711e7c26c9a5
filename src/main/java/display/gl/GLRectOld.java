/*
 * Draws a solid rectangle as a triangle strip of VERTEX_COUNT vertices with a static flat-color
 * shader built once by createProgram. preDraw does not skip when already prepared. Each call
 * rebinds the program, enables the position attribute and points it at this instance's target
 * vertex array. render then uploads color and projection times model-view and draws, and postDraw
 * disables the attribute and unbinds the program. The fragment color is written as given, without
 * scaling rgb by alpha.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.CoreApplication;

import display.GameGLRenderer;

import java.util.Locale;

public class GLRectOld extends GLBase {
    private static final String VERTEX_SHADER_CODE =
        "uniform mat4 u_mvpMatrix;" +
        "attribute vec4 a_position;" +
        "void main() {" +
        "  gl_Position = u_mvpMatrix * a_position;" +
        "}";

    private static final String FRAGMENT_SHADER_CODE =
        "precision mediump float;" +
            "uniform vec4 u_color;" +
        "void main() {" +
            "  gl_FragColor = u_color;" +
        "}";

    /**
     * Scratch matrix reused on every render call to hold projection times model-view.
     */
    private static float[] sTempMVP = new float[16];

    /**
     * Static: set by any rectangle's preDraw and cleared by postDraw.
     */
    private static boolean drawPrepared = false;

    /**
     * Stays -1 until createProgram succeeds; the locations below are read from it.
     */
    private static int sProgramHandle = -1;

    private static int sColorHandle = -1;
    private static int sPositionHandle = -1;
    private static int sMVPMatrixHandle = -1;

    public boolean isDrawPrepared() {
        return drawPrepared;
    }
    @Override
    public void setDrawPrepared(boolean prepared) {
        drawPrepared = prepared;
    }

//=====================================================================
// GL Handles
//=====================================================================

    public int getProgramHandle() {
        return sProgramHandle;
    }

    static public void createProgram() {
        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLRectOld.createProgram() sProgramHandle=%d", sProgramHandle));
            sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLRectOld.createProgram() err=%s", e.getMessage()));
        }
    }

    public void preDraw() {
        try {
            // 毎回フレーム毎にセットする
            GLES20.glUseProgram(sProgramHandle);
            GLES20.glEnableVertexAttribArray(sPositionHandle);
            // The vertex pointer is set here, not in render, so render draws whichever rectangle's
            // vertices the latest preDraw supplied.
            GLES20.glVertexAttribPointer(sPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, getTargetVertexArray());
            setDrawPrepared(true);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLRectOld.preDraw() err=%s", e.getMessage()));
        }
    }

    public void postDraw() {
        if (isDrawPrepared()) {
            try {
                setDrawPrepared(false);
                GLES20.glDisableVertexAttribArray(sPositionHandle);
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLRectOld.postDraw() err=%s", e.getMessage()));
            }
        }
    }

    /**
     * super.render() sits outside the try, so its exceptions reach the caller; those inside are
     * only logged.
     */
    public void render() {
        super.render();
        try {
            if (!isDrawPrepared()) {
                throw new RuntimeException("not prepared");
            }
            //**  色指定
            GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);
            //** MVP行列指定
            float[] temp = sTempMVP;
            // Projection times model-view: the model-view applies to the vertex first.
            Matrix.multiplyMM(temp, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);
            GLES20.glUniformMatrix4fv(sMVPMatrixHandle, 1, false, temp, 0);
            //** color
            GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);
            //** draw!
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLRectOld.render() err=%s", e.getMessage()));
        }
    }

}
