package game.graphics;

/**
 * One segment of a multisegment sprite: its texture layers, placement and draw order.
 */
public interface ITextureSegment {
   ITexture[] getTextures();

   float getCenterPosition();

   boolean getFlipX();

   String getName();

   float getSx();

   float getSy();

   float getZoom();

   int getzOrder();
}
