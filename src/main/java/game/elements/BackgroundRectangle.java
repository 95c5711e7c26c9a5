/*
 * A scene element whose texture is a 32×32 ARGB bitmap filled with opaque white, with alpha set to
 * 1; its setSize only passes the size on to SceneElement.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.PointF;

import display.gl.BitmapTexture;

public class BackgroundRectangle extends SceneElement {

	private int texSize = 32;

	public BackgroundRectangle() {
		super();
		Bitmap bitmap = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFffffff);
		BitmapTexture texture = new BitmapTexture(bitmap).name("background-rect");
		setAlpha(1f);
		setGlElement(texture);
	}

	@Override
	public void setSize(PointF size) {
		super.setSize(size);
	}
}
