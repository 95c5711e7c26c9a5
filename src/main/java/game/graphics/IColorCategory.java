package game.graphics;

/**
 * A group of texture layers that share one colour.
 */
public interface IColorCategory {
   String getName();
}
