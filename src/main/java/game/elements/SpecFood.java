/*
 * A timed food item. While the game runs, its time to live counts down, and at zero the item is
 * removed from the game's food list and the scene's elements. A zero timer means it never expires,
 * eating it only raises the timer to at least 7, and it blinks during its last 7.
 */
package game.elements;

import game.NeonGame;

public class SpecFood extends PacFood {

    public float timeToLive = 0f;
    public boolean blinkOnLeaving = true;
    public Sprite targettedBy = null;

    @Override
    public void onRemove() {
        // Only DOLAR items are tracked in the two dolar lists.
        if (getType() == Food.Type.DOLAR) {
            NeonGame.game().dolarElements.remove(this);
            NeonGame.game().dolarElementsTargetted.remove(this);
        }
    }

    @Override
    public void gameStep(double dt) {
        super.gameStep(dt);
        if (NeonGame.state().isGamePaused())
            return;
        if (timeToLive > 0f) {
            timeToLive -= dt;
            if (timeToLive <= 0f) {
                timeToLive = 0f;
                NeonGame.game().foodElements.remove(this);
                NeonGame.scene().elements.remove(this);
            }
        }
    }

    @Override
    public PacFood eaten(Sprite pacman) {
        // Never shortens a longer timer, and returns null rather than another food.
        if (timeToLive < 7f)
            timeToLive = 7f;
        return null;
    }

    @Override
    public void render() {
        if (timeToLive > 0f && timeToLive < 7f) {
            if (blinkOnLeaving) {
                // Hides one slice in every five, each slice lasting 1/23. Example: timeToLive 6.05
                // gives 139, remainder 4, so that frame is hidden; 6.0 gives 138, which is drawn.
                int count = (int)(timeToLive * 23f);
                if (count % 5 == 4)
                    return;
            }
        }
        getGlElement().setColor(getColor());
        super.render();
    }
}
