/*
 * Renders a text string as a GL texture element. setText reuses a texture cached by the game
 * helper, or draws the text into an ARGB bitmap with an optional outline and inner stroke and then
 * caches it. The size the text was drawn at is kept in bitmapTextSize, so setDrawSize and
 * setDrawRatio can scale the texture to a requested point size. alignToRect instead fits the
 * texture into a rectangle while keeping its aspect ratio. render pushes the element's color and
 * combined alpha into the texture each frame, so a texture must be set before the first render.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import display.gl.BitmapTexture;

import game.BaseGame;

public class TextElement extends SceneElement {
	BitmapTexture bitmapTexture = null;
	
	float textRatioX = 1.0f;
	
	private PointF textPos = null;

	float outlineFactor = 0.0f;
	int outlineColor = Color.BLACK;
	float inlineFactor = 0.0f;
	
	private float printTextSize = 32.0f;
	
	/**
	 * Point size the bitmap was actually drawn at, which is printTextSize divided by
	 * textResizeFactor or the cached value. While it stays zero, setDrawRatio leaves the scale
	 * untouched.
	 */
	Float bitmapTextSize = 0.0f;
	private float drawTextSize = 100.0f;

	/**
	 * Stays null until drawBitmap runs. setText reads it right after drawBitmap, which has set it
	 * to a power of two by then.
	 */
	private Integer textResizeFactor;
	
	TextElement(int color) {
		this(null, color);
	}

	TextElement(PointF textPos, int color) {
		if (textPos != null) {
			// Copies the point, so later changes to the caller's PointF do not move the text;
			// setTextPos, by contrast, keeps the caller's object.
			this.textPos = new PointF(textPos.x, textPos.y);
		}
		setColor(color);
	}
	
	PointF getTextPos() {
		return textPos;
	}
	
	void setTextPos(PointF textPos) {
		this.textPos = textPos;
	}
	
	void setPrintTextSize(int printTextSize) { this.printTextSize = printTextSize; }
	
	public BitmapTexture getBitmapTexture() {
		return bitmapTexture;
	}
	
	void setBitmapTexture(BitmapTexture bitmapTexture) {
		this.bitmapTexture = bitmapTexture;
	}
	
	public void setText(String text) {
		// A cache hit returns both the texture and its drawn size, and the bitmap is not rendered
		// again.
		bitmapTexture = BaseGame.helper().getStringTexture(text);
		bitmapTextSize = BaseGame.helper().getStringTextureSize(text);
		if (bitmapTexture == null) {
			Bitmap bitmap = drawBitmap(text);
			// With the default 32 and a line too wide at 32, the size is halved once to 16 with
			// factor 2, so 32 / 2 stores 16.
			bitmapTextSize = printTextSize / textResizeFactor;
			bitmapTexture = new BitmapTexture(bitmap, false).name("text-"+text.toLowerCase());
			BaseGame.helper().addStringTexture(text, 
					bitmapTexture, bitmapTextSize);
		}
		setGlElement(bitmapTexture);
		// The default scale is half the bitmap's pixel width and height.
		bitmapTexture.setScale(bitmapTexture.getBitmap().getWidth() / 2.0f, bitmapTexture.getBitmap().getHeight() / 2.0f);
		if (textPos != null) {
			bitmapTexture.setPosition(textPos.x, textPos.y);
		}
	}
	
	private Bitmap drawBitmap(String text) {
		if(text == null)
			return null;
		
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		String[] lines = text.split("\n");
		Rect bounds = new Rect(0, 0, 1000, 1000);

		// shrink font until it fits the width of 1024
		// start value
		float textSize = printTextSize;
		textResizeFactor = 1;
		boolean firstPass = true;
		float strokeWidth = 0;
		// Sizes are halved while they stay above 16. firstPass forces one measurement even when
		// printTextSize starts at 16 or less. Starting at 40 with overlong lines gives 20 and then
		// 10 with factor 4, and the loop stops at 10 whether or not the text fits.
		while (textSize > 16 || firstPass) {
			paint.setTextSize(textSize);
			if (outlineFactor > 0.0f) {
				// The outline stroke scales with the font; size 32 with outlineFactor 8 gives 4
				// pixels.
				strokeWidth = textSize / outlineFactor;
				paint.setStrokeWidth(strokeWidth);
			}
			
			// calculate the width of each line
			boolean resized = false;
			for(String line : lines) {
				paint.getTextBounds(line, 0, line.length(), bounds);
				// The stroke width counts toward the 1024-pixel limit, so outlined text shrinks
				// earlier.
				if((bounds.width() + strokeWidth) > 1024) {
					textSize /= 2.0f;
					textResizeFactor *= 2;
					firstPass = false;
					resized = true;
					break;
				}
			}
			
			if(resized)
				continue;
			break;
		}
		
		float lineWidth = 0;
		if(inlineFactor > 0.0f)
			lineWidth = textSize / inlineFactor;
		
		// calculate the height and width the bitmap we need
		int w = 0;
		int h = 0;
		for (String line: lines) {
			paint.getTextBounds(line, 0, line.length(), bounds);
			if (w < bounds.width())
				w = bounds.width();
			h += (int) (bounds.height() * 1.2f);
		}
		// Width gains four stroke widths, height only one. Each line reserves 1.2 times its
		// measured bound height.
		w += strokeWidth * 4;

		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w),
			Math.max(1, (int) (h + strokeWidth)),
			Bitmap.Config.ARGB_8888);
		// Starts fully transparent, so only the glyphs show on the texture.
		bitmap.eraseColor(0x00);
		Canvas canvas = new Canvas(bitmap);
		
		// draw each line
		float baseline = 0.0f;
		for(String line: lines) {
			paint.getTextBounds(line, 0, line.length(), bounds);
			float baseX = (w + bounds.width()) / 2.0f - bounds.centerX();
			// bounds.top is negative above the baseline. Subtracting it puts the top of the glyph
			// at the running line offset, pushed down half a stroke so the outline is not clipped.
			float baseY = baseline - bounds.top + (strokeWidth / 2.0f);
			// The outline is drawn before the fill, so the fill covers the inner half of the
			// stroke.
			if(outlineFactor > 0.0f) {
				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(outlineColor);
				canvas.drawText(line, baseX, baseY, paint);
			}
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getColor());
			paint.setStrokeWidth(0.0f);
			canvas.drawText(line, baseX, baseY, paint);
			
			// The inner stroke is drawn over the fill in outlineColor, and its width is textSize /
			// inlineFactor.
			if(lineWidth > 0) {
				paint.setStrokeWidth(lineWidth);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(outlineColor);
				canvas.drawText(line, baseX, baseY, paint);
			}
			
			baseline += (int) (bounds.height() * 1.2f);
		}
		return bitmap;
	}

	/** Called by setDrawSize
	 *
	 * @param textSize point size for the text
     */
	public void setDrawTextSize(float textSize) {
		this.drawTextSize = textSize;
	
	}

	/**
	 * Calculates the correct scale of the bitmap according to drawTextSize
	 * setDrawTextSize has to be called before
	 * @param factorX Resize by factor X
	 * @param factorY Resize by factor Y
	 */
	void setDrawRatio(float factorX, float factorY) {
		Bitmap bitmap = getBitmapTexture() == null ? null : getBitmapTexture().getBitmap();
		if (bitmap == null) return;
		if (bitmap.getHeight() == 0 || bitmapTextSize == 0)
			return;
		// resize
		float factorXres = factorX * (drawTextSize / bitmapTextSize);
		float factorYres = factorY * (drawTextSize / bitmapTextSize);
		float bitmapWidth = bitmap.getWidth() * factorXres;
		float bitmapHeight = bitmap.getHeight() * factorYres;
		getGlElement().setScale(bitmapWidth, bitmapHeight);
	}
	void setDrawSize(float drawTextSize) {
		setDrawTextSize(drawTextSize);
		setDrawRatio(1,1);
	}

	void alignToRect(RectF rect) {
		Bitmap bitmap = getBitmapTexture() == null ? null : getBitmapTexture().getBitmap();
		if (bitmap == null) return;
		if (bitmap.getHeight() == 0 || rect.height() == 0)
			return;
		float bitmapRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
		float rectRatio = rect.width() / rect.height();
		float width = rect.width();
		float height = rect.height();
		// A 200x50 bitmap (ratio 4) in a 100x100 rect (ratio 1) becomes 100 wide and 25 high,
		// centred on the rect.
		if (bitmapRatio > rectRatio) height = (rect.width() / bitmapRatio);
		else width = (rect.height() * bitmapRatio);
		getGlElement().setScale(
			width,
			height);
		getGlElement().setPosition(rect.centerX(), rect.centerY());
	}
	
	@Override
	public void setFadeAlpha(float fadeAlpha) {
		super.setFadeAlpha(fadeAlpha);
	}
	
	@Override
	public void render() {
		// Throws if no texture has been set by setText or setBitmapTexture. Alpha is the element
		// alpha times the fade alpha.
		bitmapTexture.setColor(getColor());
		bitmapTexture.setAlpha(getAlpha() * getFadeAlpha());
		bitmapTexture.render();
	}
}
