/*
 * Three fixed colour categories; getName returns each constant's own name, so BORDER gives
 * "BORDER".
 */
package game.graphics;

public enum ColorCategory implements IColorCategory {
   PRIMARY_COLOR,
   SECONDARY_COLOR,
   BORDER;

   @Override
   public String getName() {
      return name();
   }
}
