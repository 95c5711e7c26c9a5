/*
 * Wraps GLES20 calls that build shader programs and set up textures, all on the GL thread.
 * createProgram compiles each shader through loadShader and links them. The three texture builders
 * bind a handle from generateTextures, set linear filtering and edge clamping, and upload or
 * prepare the image. checkGlError turns a pending GL error into a RuntimeException, so a failure
 * surfaces at the step that checks it.
 */
package display.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Static GL helpers: shader programs and texture handles. Call them on the GL thread only.
 */
public final class GLUtil {

    private GLUtil() {
    }

    /**
     * Compiles both shaders and links them. Throws on a compile or link failure; the callers log it.
     */
    public static int createProgram(String vertexSrc, String fragmentSrc) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc);

        int program = GLES20.glCreateProgram();
        checkGlError("GLUtil.createProgram()", "glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // On failure the info log is fetched before the program is deleted, because deleting it
        // first would lose the log.
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + log);
        }
        return program;
    }

    /**
     * Returns the compiled shader handle; a status of 0 means the compile failed, and its log is
     * read before the shader is deleted.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException(String.format(Locale.ENGLISH, "shader type=%d compile failed: %s", type, log));
        }
        return shader;
    }

    public static int[] generateTextures(int n) {
        int[] handles = new int[n];
        GLES20.glGenTextures(n, handles, 0);
        return handles;
    }

    public static void deallocTextures(int[] handles) {
        GLES20.glDeleteTextures(handles.length, handles, 0);
    }

    /**
     * Only level 0 is ever uploaded, so the minifying filter must not sample mipmaps; with a
     * mipmap filter the texture would be incomplete and sample as black.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void createBitmapTexture(int handle, Bitmap bmp) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // GLUtils takes the pixel format and type from the bitmap itself.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        checkGlError("GLUtil.createBitmapTexture()", "texImage2D handle=" + handle);
    }

    public static void createTextureFromBuffer(int handle, ByteBuffer data, int width, int height, int format) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // ES 2 needs the internal and the pixel format to be the same, hence format twice; with
        // GL_RGBA, a 64 x 32 texture reads 64 * 32 * 4 = 8192 bytes from data.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
        checkGlError("GLUtil.createTextureFromBuffer()", "glTexImage2D handle=" + handle);
    }

    public static void createExternalTexture(int handle) {
        // No image is uploaded for the external target; its frames come from an image stream
        // attached to this handle.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, handle);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        checkGlError("GLUtil.createExternalTexture()", "handle=" + handle);
    }

    /**
     * Throws when GL reports an error for the last operations.
     */
    public static void checkGlError(String where, String op) {
        // glGetError returns one pending error flag and clears it, so this may report an error
        // left by an earlier, unchecked call.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(String.format(Locale.ENGLISH, "%s %s glError=0x%x", where, op, error));
        }
    }
}
