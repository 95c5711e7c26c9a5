package display.gl;

import android.opengl.GLES20;

/**
 * A filled shape from a vertex strip (rectangle, triangle, quad). It is a GLLine drawn as a
 * triangle strip, so it shares the line program and its prepared flag.
 */
public class GLRect extends GLLine {
    public GLRect() {
        setShapeType(GLES20.GL_TRIANGLE_STRIP);
    }
}
