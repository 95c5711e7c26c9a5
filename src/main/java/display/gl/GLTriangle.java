package display.gl;

import android.opengl.GLES20;

/**
 * Filled triangles from a flat vertex list, three vertices per triangle. It is a GLLine drawn as
 * separate triangles, so it shares the line program and its prepared flag.
 */
public class GLTriangle extends GLLine {
    public GLTriangle() {
        setShapeType(GLES20.GL_TRIANGLES);
    }
}
