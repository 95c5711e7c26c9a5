/*
 * Draws lines in a flat color with OpenGL ES 2.0, using one static shader program whose attribute
 * and uniform locations are shared by every instance. Callers fill an instance's direct float
 * buffer through a setVertices overload, then draw between preDraw and postDraw. Those two calls
 * bind and unbind the program once for a whole batch. render uploads the buffer, color, matrix and
 * line width and issues the draw, and refuses to draw unless preDraw has run since the last
 * postDraw.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.CoreApplication;

import display.GameGLRenderer;

import game.geometry.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class GLLine extends GLBase {
    private final static String VERTEX_SHADER_CODE =
        "uniform mat4 u_mvpMatrix;" +
        "attribute vec4 a_position;" +
        "void main() {" +
        "  gl_Position = u_mvpMatrix * a_position;" +
        "}"
        ;

    /**
     * The rgb is scaled by alpha, so u_color (1, 0, 0, 0.5) is written out as (0.5, 0, 0, 0.5).
     */
    private final static String FRAGMENT_SHADER_CODE =
        "precision mediump float;" +
            "uniform vec4 u_color;" +
        "void main() {" +
            "  gl_FragColor = u_color;" +
            "  gl_FragColor.rgb *= u_color.a;"  + // Pre-multiplied alpha.
        "}"
        ;

    // 座標ｘ、座標Ｙ
    static private float[] LineCoords = {0, 0, 1, 1};
    /**
     * Static, so one flag covers every GLLine: preDraw sets it after binding the program and
     * postDraw clears it.
     */
    static private boolean drawPrepared = false;

    /**
     * Stays -1 until createProgram succeeds; the location fields below come from this single
     * shared program.
     */
    static private int sProgramHandle = -1;

    static private int sColorHandle = -1;
    static private int sPositionHandle = -1;
    static private int sMVPMatrixHandle = -1;

    static private float[] sTempMVP = new float[16];

    private FloatBuffer vertexBuffer;
    /**
     * Size and capacity count floats, not vertices: size is what render draws, capacity is what
     * the buffer holds.
     */
    private int vertexBufferCapacity = 0;
    private int shapeType = GLES20.GL_LINE_STRIP;
    private float width = 1f;
    private int vertexBufferSize = 0;

//=====================================================================
// 情報表示
//=====================================================================

    @Override
    public void setShapeType(int type) {
        shapeType = type;
    }
    private int getShapeType() {
        return shapeType;
    }
    float getWidth() {
        return width;
    }
    public void setWidth(float w) {
        width = w;
    }



//=====================================================================
// draw
//=====================================================================

    public boolean isDrawPrepared() {
        return drawPrepared;
    }
    @Override
    public void setDrawPrepared(boolean prepared) {
        drawPrepared = prepared;
    }

    /**
     * Keeps the current buffer when it is big enough and wastes fewer than 1000 floats; otherwise
     * allocates a native-order direct buffer of exactly size floats at 4 bytes each. For example,
     * capacity 4 with size 4 reuses the buffer, while capacity 2000 with size 4 reallocates to 4.
     */
    private void allocateVertices(int size) {
        vertexBufferSize = size;
        if (vertexBufferCapacity >= size && vertexBufferCapacity - size < 1000) {
            return;
        }
        vertexBufferCapacity = size;
        ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
    }

    //=====================================================================
// GL Handles
//=====================================================================

    public int getProgramHandle() {
        return sProgramHandle;
    }

    /**
     * Needs a current GL context and must run before preDraw; a failure is only logged and leaves
     * the handles unchanged.
     */
    static public void createProgram() {
        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLLine.createProgram() sProgramHandle=%d", sProgramHandle));
            sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLLine.createProgram() err=%s", e.getMessage()));
        }
    }
    public void preDraw() {
        if (!isDrawPrepared()) {
            try {
                GLES20.glUseProgram(sProgramHandle);
                GLES20.glEnableVertexAttribArray(sPositionHandle);
                setDrawPrepared(true);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLLine.preDraw() err=%s", e.getMessage()));
            }
        }
    }

    /**
     * The flag is cleared before the GL calls, so the next preDraw binds again even if one of them
     * throws.
     */
    public void postDraw() {
        if (isDrawPrepared()) {
            try {
                setDrawPrepared(false);
                GLES20.glDisableVertexAttribArray(sPositionHandle);
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLLine.postDraw() err=%s", e.getMessage()));
            }
        }
    }
    /**
     * Both scalar overloads write into the static LineCoords array, which all instances share, and
     * then copy it into this instance's buffer as one four-float segment.
     */
    public synchronized void setVertices(float startX, float startY, float endX, float endY) {
        LineCoords[0] = startX;
        LineCoords[1] = startY;
        LineCoords[2] = endX;
        LineCoords[3] = endY;
        setVertices(LineCoords);
    }
    public synchronized void setVertices(double startX, double startY, double endX, double endY) {
        LineCoords[0] = (float) startX;
        LineCoords[1] = (float) startY;
        LineCoords[2] = (float) endX;
        LineCoords[3] = (float) endY;
        setVertices(LineCoords);
    }
    public synchronized void setVertices(float[] coords) {
        // Writes from the start of the buffer, then rewinds to 0 so glVertexAttribPointer reads
        // from the first float.
        allocateVertices(coords.length);
        vertexBuffer.put(coords);
        vertexBuffer.position(0);
   }
    public synchronized void setVertices(ArrayList<Vertex> vertices) {
        // Only x and y of each Vertex are written, so two floats go in per entry.
        allocateVertices(vertices.size() * COORDS_PER_VERTEX);
        for (Vertex v : vertices) {
            vertexBuffer.put((float) v.x);
            vertexBuffer.put((float) v.y);
        }
        vertexBuffer.position(0);
    }

    /**
     * Without preDraw, the RuntimeException is caught and logged and nothing is drawn; no error
     * leaves this method.
     */
    public synchronized void render() {
        try {
            super.render();
            if (!isDrawPrepared()) {
                throw new RuntimeException("not prepared");
            }
            //**  座標指定　２つずつ
            GLES20.glVertexAttribPointer(sPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, vertexBuffer);
            //**  色指定
            GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);
            //** MVP行列指定
            float[] temp = sTempMVP;
            // Projection times model-view, so the inherited mModelView acts on the vertex first
            // and the projection acts last.
            Matrix.multiplyMM(temp, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);
            GLES20.glUniformMatrix4fv(sMVPMatrixHandle, 1, false, temp, 0);

            // The width is applied only for line primitives; any other mode set through
            // setShapeType skips it.
            if (getShapeType() == GLES20.GL_LINE_STRIP
                || getShapeType() == GLES20.GL_LINES
                || getShapeType() == GLES20.GL_LINE_LOOP) {
                GLES20.glLineWidth(width);
            }

            //** draw!
            GLES20.glDrawArrays(getShapeType(), 0, vertexBufferSize / COORDS_PER_VERTEX);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLLine.render() err=%s", e.getMessage()));
        }
    }

}
