/*
 * Draws a vertex list as GL line segments through one GLLine placed at the origin with unit scale.
 * Nothing is drawn until setVertices supplies a non-empty list or setEnableRender turns drawing
 * on.
 */
package game.elements;

import android.opengl.GLES20;

import display.gl.GLLine;

import game.geometry.Vertex;

import java.util.ArrayList;

public class SceneLines extends Element {

    private GLLine glLine = null;

    private boolean enableRender = false;

    public SceneLines() {
        super();

        setAlpha(1.0f);

        final GLLine newLine = new GLLine();
        newLine.setPosition(0, 0);
        newLine.setScale(1, 1);
        // GL_LINES joins vertices in pairs, so each two consecutive vertices form one separate
        // segment.
        newLine.setShapeType(GLES20.GL_LINES);
        setGlLine(newLine);
    }

    private void setGlLine(GLLine glLine) {
        this.glLine = glLine;
    }

    GLLine getGlLine() {
        return glLine;
    }

    public void setEnableRender(boolean enableRender) {
        this.enableRender = enableRender;
    }

    /**
     * Null or empty input turns drawing off. Null input also leaves the earlier vertices in the
     * GLLine.
     */
    void setVertices(ArrayList<Vertex> vertices) {
        if (vertices == null) {
            enableRender = false;
            return;
        }

        getGlLine().setVertices(vertices);
        enableRender = vertices.size() > 0;
    }

    public void render() {
        if (enableRender) {
            glLine.render();
        }
    }
}
