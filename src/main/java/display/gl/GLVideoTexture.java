/*
 * Draws a media player's video frames on a GL quad by way of an Android SurfaceTexture bound to an
 * external OES texture. init allocates one texture handle, turns it into an external texture and
 * gives the player a Surface built over a SurfaceTexture that wraps that handle. Each frame
 * callback raises a counter, which renderTexture drains with updateTexImage before it reads the
 * texture transform and draws. The shader program and its locations are static and shared by every
 * instance: draws use whatever createProgram last stored, and until it runs they are -1. When
 * rendering throws, drawing pauses for two seconds and then the texture is torn down and rebuilt.
 */
package display.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import app.CoreApplication;

import java.util.Locale;

import media.MediaPlayer;

@SuppressWarnings("unused")
public class GLVideoTexture extends GLTexture implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Position goes through the rotation and then the MVP matrix; the texture coordinate goes
     * through the SurfaceTexture transform and only its xy is kept.
     */
    private static final String VERTEX_SHADER_CODE =
            "uniform mat4 u_mvpMatrix;" +
            "uniform mat4 u_stMatrix;" +
            "uniform mat4 u_rotation;" +
            "attribute vec4 a_position;" +
            "attribute vec4 a_texCoord;" +
            "varying vec2 v_texCoord;" +
            "void main() {" +
            "  gl_Position = u_mvpMatrix * u_rotation * a_position;" +
            "  v_texCoord = (u_stMatrix * a_texCoord).xy;" +
            "}";

    /**
     * Sampling an external OES texture needs this extension line first. The rgb is scaled by
     * u_color.a a second time; with u_color (1,1,1,0.5) a white texel comes out with rgb 0.25 and
     * alpha 0.5.
     */
    private static final String FRAGMENT_SHADER_CODE =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;" +
            "uniform samplerExternalOES sTexture;" +
            "varying vec2 v_texCoord;" +
            "uniform vec4 u_color;" +
            "void main() {" +
            "  gl_FragColor = texture2D(sTexture, v_texCoord) * u_color;" +
            "  gl_FragColor.rgb *= u_color.a;" +
            "}";


    /**
     * Static, so one instance's preDraw leaves the program and attribute arrays set up for the
     * others until some postDraw clears it.
     */
    private static boolean drawPrepared = false;

    /**
     * These locations are filled in by createProgram and stay -1 until it runs.
     */
    private static int sProgramHandle = -1;
    private static int sPositionHandle = -1;
    private static int sTexCoordHandle = -1;
    private static int sMVPMatrixHandle = -1;
    private static int sRotationMatrixHandle = -1;
    private static int sColorHandle = -1;
    /**
     * It has no getter and is only used by renderTexture to upload mSTMatrix.
     */
    private static int muSTMatrixHandle = -1;

    /**
     * Copy of texture handle 0 while initialized, reset to -1 by deinit.
     */
    private int externalTextureHandle = -1;
    /**
     * Keeps the last transform read from the SurfaceTexture, so a draw with no new frame reuses
     * it.
     */
    private float[] mSTMatrix;

    private MediaPlayer mediaPlayer = null;

    /**
     * Makes sure the player gets a surface only once between init and deinit, or until a reset.
     */
    private boolean videoSurfaceInitialized = false;

    private SurfaceTexture videoSurfaceTexture;

    /**
     * Counts frames signalled by onFrameAvailable that have not yet been latched; it is read and
     * written only under this object's lock.
     */
    private int updateSurface = 0;
    /**
     * Time in ms of the last render exception, where 0 means drawing is not paused.
     */
    private long renderSuspend = 0;


    public GLVideoTexture() {
        super();
        name = "glvideotexture";

        mSTMatrix = new float[16];

        // mModelRotation is set to identity here, so draws apply no extra rotation until it is
        // changed.
        mModelRotation = new float[16];
        Matrix.setIdentityM(mModelRotation, 0);
        Matrix.setIdentityM(mSTMatrix, 0);
    }


    @Override
    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    @Override
    public void setDrawPrepared(boolean prepared) {
        GLVideoTexture.drawPrepared = prepared;
    }

    @Override
    public int getProgramHandle() {
        return sProgramHandle;
    }

    @Override
    public int getTexCoordHandle() {
        return sTexCoordHandle;
    }

    @Override
    public int getMVPMatrixHandle() {
        return sMVPMatrixHandle;
    }

    @Override
    public int getRotationMatrixHandle() {
        return sRotationMatrixHandle;
    }

    @Override
    public int getColorHandle() {
        return sColorHandle;
    }


    /**
     * Only a missing u_stMatrix is treated as an error. Other missing locations stay -1, and any
     * exception is logged and swallowed, which can leave some handles from this call and some from
     * before. On success the program is left in use.
     */
    public static void createProgram() {

        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);

            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() sProgramHandle=%d",
                    sProgramHandle));

            sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
            sTexCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_texCoord");
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
            sRotationMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_rotation");
            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");

            muSTMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_stMatrix");

            if (muSTMatrixHandle == -1) {
                throw new RuntimeException("Could not get attrib location for u_stMatrix");
            }

            GLES20.glUseProgram(sProgramHandle);

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() err=%s",
                    e.getMessage()));
        }

    }

    /**
     * If the texture is already initialized the surface is attached right away; if not, init
     * attaches it later.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        mediaPlayerSetSurface();
    }


    @Override
    public void preDraw() {
        // Skipped when the static flag is already set, even if a different instance set it.
        if (!isDrawPrepared()) {
            try {
                GLES20.glUseProgram(sProgramHandle);
                GLES20.glEnableVertexAttribArray(sPositionHandle);
                GLES20.glEnableVertexAttribArray(sTexCoordHandle);

                setDrawPrepared(true);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.preDraw() %s err=%s",
                        name, e.getMessage()));
            }
        }
    }


    @Override
    public synchronized void postDraw() {
        if (isDrawPrepared()) {
            try {
                // The flag is cleared before the GL calls, so if one of them throws, the next
                // preDraw still redoes the setup.
                setDrawPrepared(false);
                GLES20.glDisableVertexAttribArray(sPositionHandle);
                GLES20.glDisableVertexAttribArray(sTexCoordHandle);
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.postDraw() %s err=%s",
                        name, e.getMessage()));
            }
        }
    }


    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Can arrive on another thread, so it only counts frames; the GL work happens in
        // renderTexture.
        updateSurface++;
    }


    private synchronized void mediaPlayerSetSurface() {
        if (videoSurfaceInitialized) {
            return;
        }

        // Both a player and an initialized texture are needed. Otherwise the reference is cleared
        // so that renderTexture skips latching frames.
        if (mediaPlayer != null && isInitialized()) {
            videoSurfaceInitialized = true;
            videoSurfaceTexture = new SurfaceTexture(getTextureHandle(0));
            videoSurfaceTexture.setOnFrameAvailableListener(this);
            Surface videoSurface = new Surface(videoSurfaceTexture);
            mediaPlayer.setSurface(videoSurface);
            // Only the local Surface is released here; this object keeps the SurfaceTexture until
            // a reset or deinit releases it.
            videoSurface.release();
        } else {
            videoSurfaceTexture = null;
        }
    }


    /**
     * Builds a new SurfaceTexture over the same texture handle and hands it to the player again;
     * if the texture is not initialized, the reference ends up null.
     */
    public synchronized void mediaPlayerResetSurface() {

        if (videoSurfaceTexture != null) videoSurfaceTexture.release();
        videoSurfaceInitialized = false;
        mediaPlayerSetSurface();
    }


    @Override
    public synchronized void init() {
        if (isInitialized()) {
            return;
        }

        // Set before allocation, so a failed init still counts as initialized and only deinit
        // clears it.
        setInitialized(true);

        try {
            allocTextures(1);

            externalTextureHandle = getTextureHandle(0);
            GLUtil.createExternalTexture(externalTextureHandle);

            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.init() textureHandle=%d data=%s",
                    externalTextureHandle, (mediaPlayer == null ? "null" : mediaPlayer.getFilePath())), true);

            mediaPlayerSetSurface();

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.init() %s err=%s",
                    name, e.getMessage()));
        }
    }


    @Override
    public synchronized void deinit() {
        if (!isInitialized()) {
            return;
        }

        // Cleared first, so a repeated deinit returns at once.
        setInitialized(false);

        try {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.deinit() textureHandle=%d data=%s",
                    externalTextureHandle, (mediaPlayer == null ? "null" : mediaPlayer.getFilePath())), true);

            deallocTextures();
            externalTextureHandle = -1;
            videoSurfaceInitialized = false;
            if (videoSurfaceTexture != null) videoSurfaceTexture.release();
            videoSurfaceTexture = null;
            if (mediaPlayer != null) {
                // Detaches the player from the surface that was just released.
                mediaPlayer.setSurface(null);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.deinit() %s err=%s",
                    name, e.getMessage()));
        }
    }


    @Override
    public void renderTexture() {

        if (!isInitialized()) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() not initialized: textureHandle=%d file=%s",
                    externalTextureHandle, (mediaPlayer == null ? "-" : mediaPlayer.getFilePath())), true);
            return;
        }

        try {
            // reset video after exception
            if (renderSuspend > 0) {
                // For example, after a failure at t=10000 every call up to t=12000 returns without
                // drawing; a call at 12001 rebuilds the texture and draws in that same call.
                if (System.currentTimeMillis() > renderSuspend + 2000) {
                    renderSuspend = 0;

                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() trying to reset: file=%s",
                            (mediaPlayer == null ? "-" : mediaPlayer.getFilePath())), true);

                    deinit();
                    init();
                } else {
                    return;
                }
            }

            renderParams();

            GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureHandle);
            GLUtil.checkGlError("GLVideoTexture.renderTexture()", "glBindTexture GL_TEXTURE_EXTERNAL_OES handle=" + externalTextureHandle);

            // Shares the lock with onFrameAvailable. With 3 pending frames, updateTexImage runs
            // three times and the counter ends at 0, leaving the newest frame bound; the transform
            // is read only when at least one frame was latched.
            synchronized (this) {
                if (updateSurface > 0 && videoSurfaceTexture != null) {
                    while (updateSurface > 0) {
                        videoSurfaceTexture.updateTexImage();
                        updateSurface--;
                    }
                    videoSurfaceTexture.getTransformMatrix(mSTMatrix);
                }
            }

            // Uploaded on every draw, whether or not a new frame arrived.
            GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);

        } catch (Exception e) {
            // Any exception here, GL or SurfaceTexture, starts the two-second pause.
            renderSuspend = System.currentTimeMillis();
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() textureHandle=%d file=%s err=%s",
                    externalTextureHandle, (mediaPlayer == null ? "-" : mediaPlayer.getFilePath()), e.getMessage()), true);
        }
    }


}
