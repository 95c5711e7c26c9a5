/*
 * Draws crosshair, ring and arrow marker bitmaps on a Canvas and shows them as GL textures. Each
 * bitmap and texture is built once per type and size pair and kept in static maps shared by all
 * instances. The maps are filled under the class lock, so markers created on different threads
 * reuse a single texture. randomRotation spins a marker at a random speed in a random direction.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import app.CoreApplication;

import display.gl.BitmapTexture;

public class CrossMark extends SceneElement {
    private static SparseArray<Bitmap> bitmaps = new SparseArray<>();
    private static SparseArray<BitmapTexture> bitmapTextures = new SparseArray<>();

    public CrossMark(float x, float y) {
        // The default marker is type 0 at 256 pixels, tinted green; the white strokes take the
        // tint colour.
        this(0, 256, x, y);
        setColor(0xff00ff00);
    }

    public CrossMark(int type, int crossSize, float x, float y) {
        getPosition().set(x, y);
        // The bitmap and element are one pixel smaller than crossSize, so 256 gives 255 by 255.
        getSize().set(crossSize - 1, crossSize - 1);

        // The cache key stays unique while crossSize is below 5000; for example, type 2 at size
        // 128 gives 10128.
        int id = type * 5000 + crossSize;
        synchronized (CrossMark.class) {
            if (bitmaps.get(id) == null) {
                bitmaps.put(id, drawCross(type, crossSize));
            }
            if (bitmapTextures.get(id) == null) {
                bitmapTextures.put(id, new BitmapTexture(bitmaps.get(id)).name("cross"));
            }
            setGlElement(bitmapTextures.get(id));
        }
        setAlpha(1);
    }

    private Bitmap drawCross(int type, int crossSize) {

        Bitmap bitmap = Bitmap.createBitmap(crossSize - 1, crossSize - 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        Paint paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeWidth(3.0f);

        float bitmapSize = crossSize - 1;
        float lineLength = bitmapSize * 0.2f;
        float circleRadius = bitmapSize * 0.5f;
        // Integer division puts the line centre at 127 for size 256, while the circle is centred
        // at bitmapSize / 2 = 127.5.
        float centerX = crossSize / 2 - 1;
        float centerY = crossSize / 2 - 1;
        boolean drawLine = false;
        boolean drawCircle = false;
        boolean drawArrow = false;

        switch (type) {
            case 0:
            default:
                // Type 0 has lines that run from the centre to the edges, so 0 to 254 for size
                // 256, crossed over a ring of radius 0.2 of the bitmap size, 51.
                circleRadius = bitmapSize * 0.2f;
                lineLength = centerX;
                drawCircle = true;
                drawLine = true;
                break;

            case 1:
                // Type 1 is a small cross and ring of radius centerX / 7, plus an arrow whose head
                // is sized from the same length.
                lineLength = centerX / 7.0f;
                circleRadius = lineLength;
                drawCircle = true;
                drawLine = true;
                drawArrow = true;
                break;

            case 2:
                // Types 2 and 3 draw a ring shrunk by half the stroke width so the stroke stays
                // inside the bitmap; type 2 adds short cross lines a quarter of the half-width
                // long.
                circleRadius = bitmapSize * 0.5f - (paintLine.getStrokeWidth() * 0.5f);
                lineLength = centerX / 4.0f;
                drawCircle = true;
                drawLine = true;
                break;

            case 3:
                circleRadius = bitmapSize * 0.5f - (paintLine.getStrokeWidth() * 0.5f);
                lineLength = 0.0f;
                drawCircle = true;
                break;

            case 4:
                // With lineLength 0, the arrowhead strokes of type 4 collapse to points, leaving a
                // thin 1-pixel shaft.
                circleRadius = 0.0f;
                lineLength = 0.0f;
                paintLine.setStrokeWidth(1.0f);
                drawArrow = true;
                break;
        }

        if (drawLine) {
            canvas.drawLine(centerX - lineLength, centerY, centerX + lineLength, centerY, paintLine);
            canvas.drawLine(centerX, centerY - lineLength, centerX, centerY + lineLength, paintLine);
        }

        if (drawCircle) {
            canvas.drawCircle(bitmapSize / 2.0f, bitmapSize / 2.0f, circleRadius, paintLine);
        }

        if (drawArrow) {
            // The arrow points along positive x from the centre toward the right edge. Its head
            // strokes go back 2 * lineLength and sideways by lineLength.
            float arrowLineLength = bitmapSize * 0.5f - (paintLine.getStrokeWidth() * 0.5f);
            canvas.drawLine(centerX, centerY, centerX + arrowLineLength, centerY, paintLine);
            canvas.drawLine(centerX + arrowLineLength, centerY, centerX + arrowLineLength - (2 * lineLength), centerY + lineLength, paintLine);
            canvas.drawLine(centerX + arrowLineLength, centerY, centerX + arrowLineLength - (2 * lineLength), centerY - lineLength, paintLine);
        }

        return bitmap;
    }

    public void randomRotation() {
        // The initial spin speed lies between 277 and 610, its sign is random, and the
        // acceleration is one third of the speed.
        float initialSpeed = CoreApplication.rand.nextFloat() * 333.0f + 277.0f;
        float accel = initialSpeed / 3.0f;
        float sign = CoreApplication.rand.nextInt(2) == 0 ? +1.0f : -1.0f;
        setRotation(getRotation(), initialSpeed * sign, accel);
        setRotationToNextQuadr(23.0f);
    }

}
