package game.graphics;

import android.graphics.Bitmap;

/**
 * One bitmap layer of a sprite segment, tinted by its colour category.
 */
public interface ITexture {
   IColorCategory getColorCategory();

   Bitmap getBitmap();

   void setBitmap(Bitmap bitmap);

   String getName();

   int getResourceId();
}
