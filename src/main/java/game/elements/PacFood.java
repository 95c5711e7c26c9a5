/*
 * Food item drawn at z-order 2 that maps its Food type to a score, optionally scaled and rounded
 * to a multiple of 5. When a beer inside a Room is eaten, it places an empty-glass food at the
 * same position and tile index.
 */
package game.elements;

import android.graphics.PointF;

import game.NeonSpriteFactory;

public class PacFood extends Food {
    public int tileIdx = -1;
    public Computer consumer = null;


    public PacFood() {
        setzOrder(2);
    }

    public PacFood eaten(Sprite hero) {
        PacFood nextFoodOnPlace = null;

        // a drunk beer leaves an empty glass in its place
        if (getType() == Food.Type.BEER && getParent() instanceof Room) {
            PointF currentPosition = getPosition();

            nextFoodOnPlace = NeonSpriteFactory.CreateFood(Food.Type.BEER_EMPTY);
            nextFoodOnPlace.setName(nextFoodOnPlace.getName() + "(" + getName() + ")");
            nextFoodOnPlace.setPosition(currentPosition);

            nextFoodOnPlace.tileIdx = tileIdx;
            ((Room) getParent()).placeFood(nextFoodOnPlace);
        }

        return nextFoodOnPlace;
    }


    public int getScore() {
        int extraScore = 0;
        // Types not listed score 0.
        switch (getType()) {
            case BURGER:
                extraScore = 50;
                break;
            case BEER:
                extraScore = 100;
                break;
            case GLASS:
                extraScore = 250;
                break;
            case MEDIKIT:
                extraScore = 333;
                break;
            case DOLAR:
                extraScore = 200;
                break;
        }

        return extraScore;
    }

    // rounded to a multiple of 5
    public int getScore(float mult) {
        // Adding 2.5 before flooring rounds to the nearest multiple, halves up: BEER 100 at mult
        // 1.23 gives 125.5 / 5 = 25.1, floored to 25, so 125.
        return (int) (Math.floor((getScore() * mult + 2.5f) / 5.0f) * 5.0);
    }

}
