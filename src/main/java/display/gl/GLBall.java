/*
 * Builds a filled white circle in a 256x256 RGBA byte buffer and uploads it as a GL texture. The
 * first constructor call builds the buffer, and later instances reuse it. computeCircleEdges, with
 * setCircleValues, supplies each row's horizontal extent. init copies the shared buffer into one
 * newly allocated handle with a square target rectangle, and deinit clears the flag and frees the
 * handle.
 */
package display.gl;

import android.os.Build;

import app.CoreApplication;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class GLBall extends GLTexture
{
    private static final String TAG = "GLBall.TAG";
    private static final int TRANSP = 0x00000000;
    private static final int BLACK = 0x00000000;
    private static final int OPAQUE = 0xFF000000;
    private static final int WHITE = 0x00FFFFFF;
    private static final int RED = 0x000000FF;
    private static final int GREEN = 0x0000FF00;
    private static final int BLUE = 0x00FF0000;
    private static final int YELLOW = 0x0000FFFF;
    private static final int CYAN = 0x00FFFF00;
    private static final int MAGENTA = 0x00FF00FF;
    private static final int HALF = 0x80000000;
    private static final int LOW = 0x40000000;
    private static final int BYTES_PER_PIXEL = 4;
    private static final int TEX_SIZE = 256;
    private static final int[] GRID =
        {OPAQUE|RED,OPAQUE|YELLOW,OPAQUE|GREEN,OPAQUE|MAGENTA,OPAQUE|WHITE,LOW|RED,LOW|GREEN,OPAQUE|YELLOW,
        OPAQUE|MAGENTA,GREEN,HALF|RED,OPAQUE|BLACK,OPAQUE|CYAN,OPAQUE|MAGENTA,OPAQUE|CYAN,OPAQUE|BLUE};
    /**
     * Shared by all instances and built once, by the first constructor that finds it null.
     */
    private static ByteBuffer pictureData;

    public GLBall() {
        super();
        if (pictureData == null) {
             pictureData = generateBallTexture();
        }
    }

    private ByteBuffer generateBallTexture()
    {
        // Initialize circle surface
        byte []image = new byte[TEX_SIZE * TEX_SIZE * BYTES_PER_PIXEL];
        // Radius 127 gives a diameter of 255, so rows and columns 0 to 254 hold the circle, and
        // row and column 255 stay zero.
        int radius = TEX_SIZE / 2 - 1;
        int diameter = 2 * radius + 1;
        int[] leftPixels = new int[diameter], rightPixels = new int[diameter];
        computeCircleEdges(radius, leftPixels, rightPixels);
        for (int y = 0; y < diameter; ++y) {
            for (int x = leftPixels[y], right = rightPixels[y]; x <= right; ++x) {  // left to right
                // OPAQUE | WHITE is 0xFFFFFFFF, so all four bytes written below are 0xFF; pixels
                // outside the circle keep the array's zeros and are fully transparent.
                int color = OPAQUE | WHITE;

                // 4 byte per pixel; color r,g,b,a
                image[BYTES_PER_PIXEL * (y * TEX_SIZE + x)] = (byte) (((color     ) & 0xFF));
                image[BYTES_PER_PIXEL * (y * TEX_SIZE + x) + 1] = (byte) (((color >> 8 ) & 0xFF));
                image[BYTES_PER_PIXEL * (y * TEX_SIZE + x) + 2] = (byte) (((color >> 16) & 0xFF));
                image[BYTES_PER_PIXEL * (y * TEX_SIZE + x) + 3] = (byte) (((color >> 24) & 0xFF));
            }
        }

        // The direct buffer is rewound to position 0 so that the upload reads from the first
        // pixel.
        ByteBuffer temp = ByteBuffer.allocateDirect(TEX_SIZE * TEX_SIZE * BYTES_PER_PIXEL);
        temp.put(image);    // image is a byte array we have to fill with the pixel data
        temp.position(0);

        return temp;
    }

    // Bresenhams mid-point algorithm
    private static void computeCircleEdges(int radius, int[] leftPixels, int[] rightPixels)
    {
        // critValue is the midpoint decision: while it is negative the next point keeps the same
        // y, otherwise y steps inward. With radius 127 it starts at -126 and becomes -123 after
        // the first step. Because x only grows, a later call for the same row writes a wider span,
        // so each row ends up with its outermost extent.
        int x = 0, y = radius, critValue = 1 - radius;
        while (x <= y) {
            // Set left and right values for the top, bottom, left side, and right side of the circle
            setCircleValues(radius, x, y, leftPixels, rightPixels);

            if (critValue < 0) {
                critValue += ((x << 2) + 3);
            }
            else {
                critValue += (((x - y) << 2) + 5);
                y--;
            }
            x++;
        }
    }

    // Helper method for computeCircleEdges.
    private static void setCircleValues(int r, int x, int y, int[] leftPixels, int[] rightPixels)
    {
        // Applies the circle's eight-way symmetry to row spans: with r 127, x 0 and y 127, rows 0
        // and 254 span only column 127, while row 127 spans columns 0 to 254.
        int t = r + y;  // top
        int b = r - y;  // bottom
        int l = r - x;  // left side
        int rr = r + x; // right side
        leftPixels[b] = leftPixels[t] = l;
        leftPixels[l] = leftPixels[rr] = b;
        rightPixels[b] = rightPixels[t] = rr;
        rightPixels[l] = rightPixels[rr] = t;
    }

    private ByteBuffer generateTestTexture()
    {
        // Very simple version for a 4x4 grid
        byte[] image = new byte[TEX_SIZE*TEX_SIZE*BYTES_PER_PIXEL]; // image is a byte array we will fill
        for (int i = 0; i < image.length; i+=BYTES_PER_PIXEL)
        {
            int x = i / BYTES_PER_PIXEL % TEX_SIZE;
            int y = i / BYTES_PER_PIXEL / TEX_SIZE;
            int color = GRID[(y / 64) * 4 + (x / 64)];

            // Border pixels at the start and end of the texture are white
            if (i <= 400 || i >= 261740) {
                color = 0xffffffff;
            }

            // Extract color values
            int red = (color) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = (color >> 16) & 0xFF;
            int alpha = (color >> 24) & 0xFF;
            // Set as pre-multiplied alpha
            float alphaDivider = alpha / 255f;

            // 4 byte per pixel; color r,g,b,a
            image[i]    = (byte) (red * alphaDivider);
            image[i+1]  = (byte) (green * alphaDivider);
            image[i+2]  = (byte) (blue * alphaDivider);
            image[i+3]  = (byte) alpha;
        }
        ByteBuffer texPictureByteBuffer = ByteBuffer.allocateDirect(TEX_SIZE * TEX_SIZE * BYTES_PER_PIXEL);
        texPictureByteBuffer.put(image);
        texPictureByteBuffer.position(0);
        return texPictureByteBuffer;
    }

    /**
     * Allocates one handle and uploads the shared buffer as a TEX_SIZE x TEX_SIZE image in
     * GLBase.DATA_FORMAT. The flag is set first, so a repeated call returns early.
     */
    public synchronized void init() {
        if (isInitialized()) {
            return;
        }
        setInitialized(true);
        allocTextures(1);

        // Load data to texture
        GLUtil.createTextureFromBuffer(getTextureHandle(0), pictureData, TEX_SIZE, TEX_SIZE, GLBase.DATA_FORMAT);
        setTextureHandle(getTextureHandle(0));

        // (TEX_SIZE - 1) / 256 gives 0.99609375 on both axes.
        setSourceTextureRatio((TEX_SIZE - 1) / 256f, (TEX_SIZE - 1) / 256f);
        // Texture is a square, therefore ratios are the same
        setTargetRectangleAspectRatio(1, 1);
    }

    public synchronized void deinit()
    {
        if (!isInitialized()) {
            return;
        }

        // Frees the handle only on API levels above 23, and logs any exception instead of
        // rethrowing it.
        setInitialized(false);

        try {
            // Delete texture
            if (Build.VERSION.SDK_INT > 23)
                deallocTextures();
        }
        catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLBall.deinit() %s err=%s", name, e.getMessage()));
        }
    }
}
