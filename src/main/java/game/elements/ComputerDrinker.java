/*
 * A drinker in a Room that keeps its own beer and burger appetites, chooses between them at random
 * weighted by those counts, and reports reached targets and eaten items back to the room.
 */
package game.elements;

import app.CoreApplication;

public class ComputerDrinker extends Computer {
    int wantConsumeBeer = 0;
    int wantConsumeFood = 0;

    Food.Type whatToConsume() {
        if (wantConsumeBeer == 0 && wantConsumeFood == 0) {
            return Food.Type.NOTHING;
        }
        if (wantConsumeBeer != 0 && wantConsumeFood == 0) {
            return Food.Type.BEER;
        }
        if (wantConsumeBeer == 0 && wantConsumeFood != 0) {
            return Food.Type.BURGER;
        }
        // Each remaining want is one ticket, so with beer 1 and food 3 the draw is 0..3, and 0, 1
        // and 2 give a burger: three in four.
        int rnd = CoreApplication.rand.nextInt(wantConsumeBeer + wantConsumeFood);
        if (rnd < wantConsumeFood) {
            return Food.Type.BURGER;
        }
        return Food.Type.BEER;
    }

    @Override
    public void targetHit() {
        super.targetHit();
        // reakcia na dosiahnutie ciela - dotyk alebo destinacia
        if (getParent() != null && getParent() instanceof Room) {
            ((Room) getParent()).targetHitDrinker(this);
        }
    }

    @Override
    public void eat(Food food) {
        // Each eaten burger or beer lowers both this drinker's own want and the room-wide wantFood
        // or wantDrinks total; other food types change neither.
        if (food.getType() == Food.Type.BURGER) {
            wantConsumeFood--;
        }
        if (food.getType() == Food.Type.BEER) {
            wantConsumeBeer--;
        }

        if (getParent() instanceof Room) {
            Room room = (Room) getParent();
            if (food.getType() == Food.Type.BURGER) {
                room.wantFood--;
            }
            if (food.getType() == Food.Type.BEER) {
                room.wantDrinks--;
            }
        }
        super.eat(food);
    }

    @Override
    public void targetTest() {
        double distance = targetDistance(); // vzdialenost od ciela
        if (distance < 0) {
            return; // ked je cielovy objekt destroyed
        }
        // kontrola cieloveho objektu a destinacie
        if (targetObject != null && distance <= 27.0)
            targetHit();
        if (destinationPos != null && distance <= 23.0)
            targetHit();
    }
}
