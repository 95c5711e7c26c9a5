/*
 * Picks the EGL frame buffer config for the game's GL surface. A first eglChooseConfig call only
 * counts the configs having at least 8 bits per colour channel and OpenGL ES 2 rendering, and a
 * second fills an array of that size. Among them, the first whose red, green, blue and alpha sizes
 * are all exactly 8 is returned, else the first match.
 */
package display;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA8888 config that can render OpenGL ES 2, as GameView asks for an ES 2 context.
 */
public class GameConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private static final int[] CONFIG_SPEC = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
    };

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfigs = new int[1];
        // The null array asks only for the count of matches; a failed call or no match stops the
        // surface setup with an exception.
        if (!egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, numConfigs) || numConfigs[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches RGBA8888 with OpenGL ES 2");
        }
        EGLConfig[] configs = new EGLConfig[numConfigs[0]];
        egl.eglChooseConfig(display, CONFIG_SPEC, configs, configs.length, numConfigs);

        // The list may start with deeper colour formats; exactly 8 bits per channel is preferred.
        int[] value = new int[1];
        for (EGLConfig config : configs) {
            if (size(egl, display, config, EGL10.EGL_RED_SIZE, value) == 8
                    && size(egl, display, config, EGL10.EGL_GREEN_SIZE, value) == 8
                    && size(egl, display, config, EGL10.EGL_BLUE_SIZE, value) == 8
                    && size(egl, display, config, EGL10.EGL_ALPHA_SIZE, value) == 8) {
                return config;
            }
        }
        // Reached when every match has deeper channels: the first in EGL's order, which still
        // meets the minimum sizes.
        return configs[0];
    }

    /**
     * A failed attribute query yields 0, so that config fails the exact-8 test.
     */
    private static int size(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
