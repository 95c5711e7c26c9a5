/*
 * Draws a textured quad: a static shader samples the texture on unit 0 over a triangle strip,
 * tints it by a color and pre-multiplies by alpha. Each instance keeps its own texture
 * coordinates, a scale and pre-rotation vector, and a rotation or mirror matrix. The vertex shader
 * applies scale and pre-rotation first, then that matrix, then projection times model-view. Calls
 * run createProgram once, then preDraw, render for each texture and postDraw; preDraw and postDraw
 * share one static flag. A static map from GL texture names to owners lets deallocTextures delete
 * only textures still owned by the caller.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.SparseArray;

import app.CoreApplication;

import display.GameGLRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * コンポーネントにテクスチャを貼る
 */
public class GLTexture extends GLBase {
    /**
     * Example of the scale step: u_scale (2, 1, 0) takes a_position (1, 1) to (2, 1), and u_scale
     * (1, 1, pi/2) takes (1, 0) to about (0, 1); GLSL cos and sin take radians.
     */
    private final static String VERTEX_SHADER_CODE =
            "uniform mat4 u_mvpMatrix;" +
            "uniform mat4 u_rotation;" +
            "attribute vec4 a_position;" +
            "attribute vec2 a_texCoord;" +
            "uniform vec3 u_scale;" +
            "varying vec2 v_texCoord;" +
            "void main() {" +
            // "scale * rotation"を先に行い、
            // それからu_mvpMatrix * u_rotation に対してimage_v[x,y]行列を掛ける.
            // 実際のimage_v[x]のスケール
            "float pos_x = u_scale[0] * (cos(u_scale[2]) * a_position[0] - sin(u_scale[2]) * a_position[1]);" +
            // 実際のimage_v[y]座標
            "float pos_y = u_scale[1] * (sin(u_scale[2]) * a_position[0] + cos(u_scale[2]) * a_position[1]);" +
            "vec4 v_scaledPos = vec4(pos_x, pos_y, a_position[2], a_position[3]);" +
            // 実際に使用する行列は、u_mvpMatrix * u_rotations * v_scaled_posの順となる.
            "gl_Position = u_mvpMatrix * u_rotation * v_scaledPos;" +
            "v_texCoord = a_texCoord;" +
            "}"
            ;

    /**
     * A white texel with u_color (1, 1, 1, 0.5) comes out as (0.5, 0.5, 0.5, 0.5).
     */
    private final static String FRAGMENT_SHADER_CODE =
            "precision mediump float;" +
            "uniform sampler2D u_texture;" +
            "varying vec2 v_texCoord;" +
            "uniform vec4 u_color;" +
            "void main() {" +
            "  gl_FragColor = texture2D( u_texture, v_texCoord )" +
            " * u_color;" +
            "  gl_FragColor.rgb *= u_color.a;" + // Pre-multiplied alpha.
            "}"
            ;

    // program handle
    private static int sProgramHandle = -1;
    /**
     * Read by createProgram and left at -1 until it succeeds; all instances share them.
     */
    private static int sRotationMatrixHandle = -1;
    private static int sMVPMatrixHandle = -1;
    private static int sTexCoordHandle = -1;
    private static int sTargetCoordHandle = -1;
    private static int sScaleVectorHandle = -1;
    private static int sColorHandle = -1;

    private static float[] sTempMVP = new float[16];

    /**
     * Static, so preDraw enables the attributes once for every GLTexture drawn before postDraw.
     */
    static private boolean drawPrepared = false;

    // テクスチャを identify するためのハンドル一覧
    private static final SparseArray<GLTexture> handleArray = new SparseArray<>();

    // 本来の画像表示分に対する伸縮率
    // スケールベクトル (x, y の伸縮率と事前回転角)
    private final float[] mScaleVector = {1.0f, 1.0f, 0};
    // テクスチャのハンドル
    private int[] textureHandles = null;
    // 描画時にバインドするテクスチャのハンドル
    private int dataHandle;

    /**
     * True only during the single retry inside renderTexture, so a second failure does not recurse
     * again.
     */
    private boolean crashed = false;

    /**
     * This instance's texture coordinates, two floats per vertex. setSourceTextureRatio rewrites
     * them in place, and expandSourceTextureToFitTarget replaces the buffer.
     */
    private FloatBuffer sourceTextureCoordsBuffer;
    /**
     * Uploaded as u_rotation and applied after the shader's scale and pre-rotation. setRotation,
     * setMirror and setRotationAndFlip each overwrite it completely.
     */
    float[] mModelRotation;// rotation data

    /**
     * Copies the shared default coordinates so per-instance edits never touch them, and rewinds
     * both buffers because put advances their positions.
     */
    GLTexture() {
        // デフォルトのテクスチャ座標をコピーする
        FloatBuffer defaultTexCoords = getDefaultTexArray();
        ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_COUNT * TEX_VERTEX_STRIDE);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vb = bb.asFloatBuffer();
        vb.put(defaultTexCoords);
        defaultTexCoords.position(0);
        vb.position(0);
        sourceTextureCoordsBuffer = vb;
        // 回転用の変換行列を単位行列で初期化する
        mModelRotation = new float[16];
        Matrix.setIdentityM(mModelRotation, 0);
    }

    float[] getScaleVector() {
        return mScaleVector;
    }

    public void setScaleVector(float hScale, float vScale) {
        mScaleVector[0] = hScale;
        mScaleVector[1] = vScale;
    }

    /**
     * Radians, because the shader passes this value straight to cos and sin, whereas setRotation
     * takes degrees.
     */
    public void setPreRotation(float angle) {
        // 画像自体のローテーションを設定する
        mScaleVector[2] = angle;
    }

    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    @Override
    public void setDrawPrepared(boolean prepared) {
        drawPrepared = prepared;
    }

//=====================================================================
// GL Handle
//=====================================================================

    @Override
    public int getProgramHandle() {
        return sProgramHandle;
    }

    public int getMVPMatrixHandle() {
        return sMVPMatrixHandle;
    }

    public int getRotationMatrixHandle() {
        return sRotationMatrixHandle;
    }

    public int getTexCoordHandle() {
        return sTexCoordHandle;
    }

    private int getTargetCoordHandle() {
        return sTargetCoordHandle;
    }

    int getScaleVectorHandle() {
        return sScaleVectorHandle;
    }

    public int getColorHandle() {
        return sColorHandle;
    }

    /**
     * Drops every owner mapping without deleting GL textures, so a later deallocTextures finds no
     * owner and deletes nothing.
     */
    public static void clearHandleArray() {
        handleArray.clear();
    }
    /**
     * Maps each new GL texture name to this instance in the static handle map, replacing any
     * earlier owner of the same name.
     */
    void allocTextures(int n) {
        textureHandles = GLUtil.generateTextures(n);
        for (int tex : textureHandles) {
            handleArray.put(tex, this);
        }
    }

    /**
     * Deletes the GL textures only if every handle still maps to this instance; if any handle maps
     * elsewhere, it logs and deletes none. Either way textureHandles becomes null, but map entries
     * remain until clearHandleArray. An exception is logged and rethrown as a RuntimeException.
     */
    void deallocTextures() {
        try {
            if (textureHandles != null) {
                boolean dealloc = true;
                for (int tex : textureHandles) {
                    GLTexture t = handleArray.get(tex);
                    if (t != this) {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH,
                                "GLTexture.deallocTextures() this=%s != other=%s textureHandles=[%s]",
                                name, t == null ? null : t.name, textureHandles == null ? "null": Arrays.toString(textureHandles)));
                        dealloc = false;
                    }
                }
                if (dealloc) {
                    GLUtil.deallocTextures(textureHandles);
                }
                textureHandles = null;
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "GLTexture.deallocTextures() %s textureHandles=[%s] err=%s",
                    name, textureHandles == null ? "null": Arrays.toString(textureHandles), e.getMessage()));
            throw new RuntimeException("GLTexture.deallocTextures() failed");
        }
    }
    /**
     * textureHandles is null before allocTextures and after deallocTextures, so calling this then
     * throws.
     */
    int getTextureHandle(int index) {
        return textureHandles[index];
    }
    int[] getTextureHandles() {
        return textureHandles;
    }
    /**
     * Also binds the program and points the u_texture sampler at unit 0, matching
     * glActiveTexture(GL_TEXTURE0) in renderParams; the program stays bound afterwards.
     */
    public static void createProgram() {
        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLTexture.createProgram() sProgramHandle=%d", sProgramHandle));
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
            sRotationMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_rotation");
            sTexCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_texCoord");
            sTargetCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
            sScaleVectorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_scale");
            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
            int textureIndex = GLES20.glGetUniformLocation(sProgramHandle, "u_texture");
            GLES20.glUseProgram(sProgramHandle);
            GLES20.glUniform1i(textureIndex, 0);

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() err=%s", e.getMessage()));
        }
    }

    public void setRotation(float angle) {
        // Degrees about the z axis; any earlier mirror is discarded.
        Matrix.setRotateM(mModelRotation, 0, angle, 0.0f, 0.0f, 1.0f);
    }

    public void setMirror(boolean horizontal, boolean vertical) {
        // Negating diagonal entries 0 and 5 flips x and y; any earlier rotation is cleared.
        Matrix.setIdentityM(mModelRotation, 0);
        if (horizontal) {
            mModelRotation[0] = -1;
        }
        if (vertical) {
            mModelRotation[5] = -1;
        }
    }

    @Override
    public void setRotationAndFlip(float rotation, boolean horizontalFlip, boolean verticalFlip) {
        /*
         * You could use either Matrix.setRotateM or Matrix.rotateM. They do
         * mostly the same thing.
         * If you use setRotateM, it will overwrite the previous contents of
         * the matrix, so care should be taken to apply the rotation before
         * anything else. This makes it useful for the initial setup such as
         * configuring the matrix to make a specific orientation the default,
         * but you would want to use rotateM for subsequent calls.
         */
        Matrix.setIdentityM(mModelRotation, 0);
        // rotateM multiplies on the right, so each flip acts on the vertex before the z rotation.
        // A 180-degree turn about y negates x and z; about x, it negates y and z.
        Matrix.rotateM(mModelRotation, 0, rotation, 0.0f, 0.0f, 1.0f);
        if (horizontalFlip) {
            Matrix.rotateM(mModelRotation, 0, 180.0f, 0.0f, 1.0f, 0.0f);
        }
        if (verticalFlip) {
            Matrix.rotateM(mModelRotation, 0, 180.0f, 1.0f, 0.0f, 0.0f);
        }
    }

//=====================================================================
// テクスチャリソースの割り付け
//=====================================================================

    void setTextureHandle(int handle) {
        dataHandle = handle;
    }


    /**
     * Writes the corners (0,0), (h,0), (0,v), (h,v) in triangle-strip order. For example, hRatio
     * 0.5 with vRatio 1 samples only the left half of the texture.
     */
    public void setSourceTextureRatio(float hRatio, float vRatio) {
        // 単純な長方形をイメージ
        FloatBuffer fb = sourceTextureCoordsBuffer;
        fb.put(0);
        fb.put(0);//x1 y1
        fb.put(hRatio);
        fb.put(0);//x2 y1
        fb.put(0);
        fb.put(vRatio);//x1 y2
        fb.put(hRatio);
        fb.put(vRatio);//x2 y2
        fb.position(0);
    }

    @Override
    public void expandSourceTextureToFitTarget(float srcHori, float srcVert, float dstHori, float dstVert) {
        // Picks a centered crop that fills the target without stretching. For a 1920x1080 source
        // on a 1080x1080 target, srcRatio 1.78 exceeds dstRatio 1, so srcHoriRatio is 0.5625. The
        // coordinates then span x 0.21875 to 0.78125 and y 0 to 1. A zero height gives infinite or
        // NaN ratios.
        float srcRatio = srcHori / srcVert;
        float dstRatio = dstHori / dstVert;
        float srcHoriRatio;
        float srcVertRatio;
        if (srcRatio > dstRatio) {
            srcHoriRatio = dstRatio / srcRatio;
            srcVertRatio = 1.0f;
        } else {
            srcHoriRatio = 1.0f;
            srcVertRatio = srcRatio / dstRatio;
        }
        // Texture 座標の変更
        float v1x = 0.5f - 0.5f * srcHoriRatio;
        float v1y = 0.5f - 0.5f * srcVertRatio;
        float v2x = 0.5f + 0.5f * srcHoriRatio;
        float v2y = 0.5f + 0.5f * srcVertRatio;
        // Rows run from v2y to v1y, the reverse of setSourceTextureRatio, and the result replaces
        // the buffer rather than filling it.
        float[] texCoords = {
                v1x, v2y,
                v2x, v2y,
                v1x, v1y,
                v2x, v1y
        };
        sourceTextureCoordsBuffer = GLBase.createVertexArray(texCoords);
        createTargetVertexArrayForCenter(0.5f);
    }

//=====================================================================
// 表示
//=====================================================================

    @Override
    public void preDraw() {
        // Enables both attributes once per batch; calls while the shared flag is set do nothing.
        if (!isDrawPrepared()) {
            try {
                GLES20.glUseProgram(sProgramHandle);
                GLES20.glEnableVertexAttribArray(getTexCoordHandle());
                GLES20.glEnableVertexAttribArray(getTargetCoordHandle());

                setDrawPrepared(true);

            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLTexture.preDraw() %s err=%s",
                        name, e.getMessage()));
            }
        }
    }

    @Override
    public void postDraw() {
        if (isDrawPrepared()) {
            try {
                setDrawPrepared(false);
                GLES20.glDisableVertexAttribArray(getTexCoordHandle());
                GLES20.glDisableVertexAttribArray(getTargetCoordHandle());
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLTexture.postDraw() err=%s", e.getMessage()));
            }
        }
    }

    /**
     * Logs an error if preDraw has not run, and draws nothing until a target vertex array exists.
     * Texture coordinates are bound here; everything else is set in renderTexture.
     */
    public synchronized void render() {
        try {
            super.render();
            if (!isDrawPrepared()) {
                throw new RuntimeException("!isDrawPrepared()");
            }
            if (getTargetVertexArray() == null) {
                // data not yet ready
                return;
            }
            //**  テクスチャ座標指定　２つずつ
            GLES20.glVertexAttribPointer(getTexCoordHandle(), TEX_COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, TEX_VERTEX_STRIDE, sourceTextureCoordsBuffer);
            renderTexture();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format("GLTexture.render() %s err=%s", name, e.getMessage()));
        }
    }

    /**
     * Catches and logs its own exceptions, so renderTexture still draws even when this fails.
     */
    public void renderParams() {
        try {
            GLES20.glVertexAttribPointer(getTargetCoordHandle(), COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, getTargetVertexArray());

            //** MVP行列指定
            float[] temp = sTempMVP;
            Matrix.multiplyMM(temp, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);
            GLES20.glUniformMatrix4fv(getMVPMatrixHandle(), 1, false, temp, 0);
            //** Rotation行列指定
            GLES20.glUniformMatrix4fv(getRotationMatrixHandle(), 1, false, mModelRotation, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format("GLTexture.renderParams() %s err=%s", name, e.getMessage()));
        }
    }
    /**
     * 失敗した場合は一度だけ再試行する。
     */
    public void renderTexture() {
        // Trace: the first exception sets crashed and calls again. A failure in that retry sees
        // crashed already set and is only logged. Every exit clears crashed, so the next call may
        // retry once more.
        try {
            renderParams();
            //**  色指定
            GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);
            //** 伸長ベクトル指定
            GLES20.glUniform3fv(getScaleVectorHandle(), 1, getScaleVector(), 0);
            // 描画の開始
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dataHandle);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "GLTexture.renderTexture() name=%s dataHandle=%d err=%s",
                    name, dataHandle, e.getMessage()));
            if (!crashed) {
                crashed = true;
                renderTexture();
            }
        }
        crashed = false;
    }


}
