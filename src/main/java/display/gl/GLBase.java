package display.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import game.BaseGame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Base for GL drawables. It holds the color, the model-view matrix, and vertex buffers cached per
 * center position.
 */
public class GLBase
{
    static final int COORDS_PER_VERTEX = 2;
    static final int TEX_COORDS_PER_VERTEX = 2;
    /**
     * 2 coordinates * 4-byte floats = 8 bytes between vertices.
     */
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4; // 4 bytes per vertex
    static final int TEX_VERTEX_STRIDE = TEX_COORDS_PER_VERTEX * 4; // 4 bytes per vertex
    static final int DATA_FORMAT = GLES20.GL_RGBA;

    // Default is centered round the origin
    private static final float[] DEFAULT_COORDS_CENTERED = {
            -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    /**
     * Vertex order is (0,0), (1,0), (0,1), (1,1). TEX_COORDS and setTargetRectangleAspectRatio use
     * the same order.
     */
    private static final float[] DEFAULT_COORDS = {
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    /**
     * v is inverted relative to DEFAULT_COORDS: vertex (0,0) samples (0,1).
     */
    private static final float[] TEX_COORDS = {
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
    /**
     * 8 values / 2 = 4 vertices.
     */
    static final int VERTEX_COUNT = DEFAULT_COORDS_CENTERED.length / COORDS_PER_VERTEX;
    public String name;

    // Stores currently active color and alpha variables
    private final float mColor[] = new float[4];
    private float alpha = 1.0f;

    // Determines the transformation matrix to position and transform the GL object
    float mModelView[];
    private float centerPosition = .5f;
    // Maintain original aspect ratio of target object bounds
    private boolean maintainTargetAspectRatio = true;
    // Helper container to store the ratio between width and height, normalized to the longer side. Possible values are 1,1; 1,.5; .5,1; ...
    private final PointF aspectSize = new PointF();
    // Vertex buffer array holding the vertex data for different center positions
    private final HashMap<Float, FloatBuffer> targetVertexArrayMap = new HashMap<>();

    private boolean initialized = false;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Static, so the flag is shared by every instance despite the instance accessors.
     */
    private static boolean drawPrepared = false;

    GLBase() {
        mModelView = new float[16];
        Matrix.setIdentityM(mModelView, 0);
    }

    private FloatBuffer getTargetVertexArray(float centerPosition)
    {
        // A missing entry is built and stored by createTargetVertexArrayForCenter.
        if (!targetVertexArrayMap.containsKey(centerPosition))
        {
            return createTargetVertexArrayForCenter(centerPosition);
        }

        return targetVertexArrayMap.get(centerPosition);
    }

    FloatBuffer getTargetVertexArray() {
        return getTargetVertexArray(centerPosition);
    }

    void setTargetVertexArrayForCenter(float centerPosition, FloatBuffer targetVertexArray) {
        targetVertexArrayMap.put(centerPosition, targetVertexArray);
    }

    /**
     * Creates a target vertex array for the current center position of the texture rectangle.
     * Sets it also to targetVertexArrayMap and returns it.
     *
     * @param centerPosition    the center position of the texture rectangle
     * @return                  the reference to the very same vertex buffer created
     */
    FloatBuffer createTargetVertexArrayForCenter(float centerPosition) {
        // Center .5 shifts the unit square to -.5..+.5 on both axes, the same as
        // DEFAULT_COORDS_CENTERED.
        FloatBuffer targetVertexArray = createVertexArrayShifted(DEFAULT_COORDS, -centerPosition);
        setTargetVertexArrayForCenter(centerPosition, targetVertexArray);

        return targetVertexArray;
    }

    public void init()
    {
        // Must be overridden by the textures to load the content into them
    }

    public void preDraw() {
    }

    public void postDraw() {
    }

    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    public void setDrawPrepared(boolean drawPrepared) {
        GLBase.drawPrepared = drawPrepared;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public synchronized void render() {
        // Draw objects
        BaseGame.scene().activateGLProgram(this);
    }

    public void deinit() {

    }

    /**
     * Buffers are not rebuilt here. A center with no cached buffer gets the unit square, not the
     * aspect-corrected shape, until setTargetRectangleAspectRatio runs again.
     */
    void setCenterPosition(float centerPosition)
    {
        this.centerPosition = centerPosition;
    }

    void setMaintainTargetAspectRatio(boolean maintainTargetAspectRatio) {
        this.maintainTargetAspectRatio = maintainTargetAspectRatio;
    }

    public PointF getAspectSize() {
        return aspectSize;
    }

    /**
     * Example: 1920x1080 gives (1, .5625). Two zero sides give NaN.
     */
    public void setAspectSize(float aspectWidth, float aspectHeight)
    {
        float maxSide = (aspectWidth > aspectHeight) ? aspectWidth : aspectHeight;
        aspectSize.x = aspectWidth / maxSide;
        aspectSize.y = aspectHeight / maxSide;
    }

    public void setRotation(float angle)
    {
    }

    public void setRotationAndFlip(float angle, boolean flipX, boolean flipY)
    {
    }

    public void setScaleVector(float x, float y)
    {
    }

    public void setAlpha(float a) {
        alpha = a;
    }

    public float getAlpha() {
        return alpha;
    }

    public float[] getColor() { return mColor; }

    public void setColor(int c) {
        mColor[0] = Color.red(c) / 255f;
        mColor[1] = Color.green(c) / 255f;
        mColor[2] = Color.blue(c) / 255f;
        // Example: alpha .5 with color alpha 255 gives .5.
        mColor[3] = getAlpha() * Color.alpha(c) / 255f;
    }

    public void setColor(float r, float g, float b) {
        mColor[0] = r;
        mColor[1] = g;
        mColor[2] = b;
        mColor[3] = getAlpha();
    }

    public void setShapeType(int shapeType)
    {
    }

    public void expandSourceTextureToFitTarget(float left, float top, float width, float height)
    {
        // This could be implemented by additional child class methods
    }

    /**
     * Sets the target vertex coordinates for the current center position so that the drawn
     * rectangle keeps the given aspect ratio, scaled to fit a unit square.
     *
     * @param targetWidth   the width of the rectangle which needs to be filled by the texture
     * @param targetHeight  the height of the rectangle which needs to be filled by the texture
     */
    public void setTargetRectangleAspectRatio(float targetWidth, float targetHeight) {
        setAspectSize(targetWidth, targetHeight);

        // If we do not need to maintain the original aspect ratio, use the default unit square.
        if (!maintainTargetAspectRatio) {
            // Replaces any aspect-corrected buffer for this center with the plain unit square.
            createTargetVertexArrayForCenter(centerPosition);
            return;
        }

        // Example: 200x100 at center .5 gives x from -.5 to .5 and y from -.25 to .25.
        float maxSide = (targetWidth > targetHeight) ? targetWidth : targetHeight;
        float relativeWidth = targetWidth / maxSide;
        float relativeHeight = targetHeight / maxSide;

        float vertexCoords[] = new float[8];
        vertexCoords[0] = (0.0f - centerPosition) * relativeWidth;
        vertexCoords[1] = (0.0f - centerPosition) * relativeHeight;
        vertexCoords[2] = (1.0f - centerPosition) * relativeWidth;
        vertexCoords[3] = (0.0f - centerPosition) * relativeHeight;
        vertexCoords[4] = (0.0f - centerPosition) * relativeWidth;
        vertexCoords[5] = (1.0f - centerPosition) * relativeHeight;
        vertexCoords[6] = relativeWidth * (1.0f - centerPosition);
        vertexCoords[7] = relativeHeight * (1.0f - centerPosition);

        FloatBuffer targetVertexArray = createVertexArray(vertexCoords);
        // Overwrites any buffer already cached for this center.
        setTargetVertexArrayForCenter(centerPosition, targetVertexArray);
    }

    public void setPosition(float x, float y) {
        mModelView[12] = x;
        mModelView[13] = y;
    }

    public void setPosition(double x, double y) {
        mModelView[12] = (float)x;
        mModelView[13] = (float)y;
    }

    public void setScale(float x, float y) {
        // Writes only the diagonal scale slots. The rest of the matrix is left as it is.
        mModelView[0] = x;
        mModelView[5] = y;
    }

    /**
     * -1 stands for no program in this base class.
     */
    public int getProgramHandle()
    {
        return -1;
    }

    /**
     * A direct, native-order buffer, as GL vertex arrays require. The position is reset to 0 so
     * reading starts at the first value.
     */
    static FloatBuffer createVertexArray(float[] coordinates) {
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(coordinates.length * 4); // (number of coordinate values * 4 bytes per float)
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coordinates);// add the coordinates to the FloatBuffer
        ((Buffer) fb).position(0); // set the buffer to read the first coordinate

        return fb;
    }

    private static FloatBuffer createVertexArrayShifted(float[] coordinates, float delta) {
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(coordinates.length * 4); // (number of coordinate values * 4 bytes per float)
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        FloatBuffer fb = bb.asFloatBuffer();

        for (float f : coordinates){
            // delta is added to x and y alike.
            fb.put(f + delta);
        }

        ((Buffer) fb).position(0); // set the buffer to read the first coordinate

        return fb;
    }

    /**
     * Allocates a new buffer on every call.
     */
    static FloatBuffer getDefaultTexArray() {
        return createVertexArray(TEX_COORDS);
    }
}
