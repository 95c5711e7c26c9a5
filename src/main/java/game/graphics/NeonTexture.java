/*
 * Pairs a fixed color category with a bitmap that callers attach later through setBitmap;
 * getBitmap returns null until then.
 */
package game.graphics;

import android.graphics.Bitmap;

public class NeonTexture implements ITexture {

   private final ColorCategory colorCategory;
   private Bitmap bitmap;

   public NeonTexture(ColorCategory colorCategory) {
      this.colorCategory = colorCategory;
   }

   @Override
   public IColorCategory getColorCategory() {
      return colorCategory;
   }

   @Override
   public Bitmap getBitmap() {
      return bitmap;
   }

   @Override
   public void setBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   @Override
   public String getName() {
      return "tex-pacman-texture";
   }

   @Override
   public int getResourceId() {
      // Always 0; nothing here loads a bitmap, so one must be supplied through setBitmap.
      return 0;
   }
}
