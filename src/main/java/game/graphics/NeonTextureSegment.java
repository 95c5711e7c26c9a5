/*
 * Collects textures in insertion order and exposes them as an array, while every other property is
 * a fixed constant: centered, unflipped, no offset, zoom 1 and z order 0.
 */
package game.graphics;

import java.util.ArrayList;

public class NeonTextureSegment implements ITextureSegment {

   private final ArrayList<ITexture> textures = new ArrayList<>();
   /**
    * Rebuilt on each addTexture call, so it stays null until the first texture is added and
    * getTextures returns null for an empty segment.
    */
   private ITexture[] textureArray;

   public void addTexture(ITexture texture) {
      textures.add(texture);
      textureArray = textures.toArray(new ITexture[0]);
   }

   @Override
   public ITexture[] getTextures() {
      return textureArray;
   }

   @Override
   public float getCenterPosition() {
      return 0.5F;
   }

   @Override
   public boolean getFlipX() {
      return false;
   }

   @Override
   public String getName() {
      return "tex-pacman-segment";
   }

   @Override
   public float getSx() {
      return 0.0F;
   }

   @Override
   public float getSy() {
      return 0.0F;
   }

   @Override
   public float getZoom() {
      return 1F;
   }

   @Override
   public int getzOrder() {
      return 0;
   }
}
