package game.elements;

/**
 * An element with lives: it stops what it does when it loses a life, comes back while lives are
 * left and dies after the last one.
 */
public interface LivingElement {

    void die();

    void stopActions();

    void reincarnate();
}
