package game.elements;

import game.BaseGame;

public class ComputerBarman extends Computer {
    PacFood deliverObject = null;

    public ComputerBarman() {
        setzOrder(4);
    }

    /**
     * Clears any current target or destination first. A null food leaves the barman with nothing to
     * do, so the next gameStep re-registers him in room.freeBarmans.
     */
    public void deliverFood(PacFood food) {
        if (targetObject != null) {
            targetObject = null;
        }
        if (destinationPos != null) {
            destinationPos = null;
        }
        deliverObject = food;
        if (food != null) {
            destinationPos = food.getPosition();
        }
    }

    @Override
    public void targetHit() {
        super.targetHit();
        // reakcia barmana na dorazenie k objektu
        if (getParent() != null && getParent() instanceof Room) {
            ((Room) getParent()).targetHitBarman(this);
        }
    }

    @Override
    public void gameStep(double elapsedTime) {
        super.gameStep(elapsedTime);
        if (BaseGame.state().isGamePaused()) {
            return;
        }
        // A barman with neither a target nor a destination counts as idle. The contains check
        // keeps him in freeBarmans only once.
        if (targetObject == null && destinationPos == null) {
            if (getParent() instanceof Room) { // ak nema ciel...
                Room room = (Room) getParent();
                if (!room.freeBarmans.contains(this)) {
                    room.freeBarmans.add(this);
                }
            }
        }
    }

    @Override
    public void eat(Food food) {
        // Drops the delivery before the base eat runs.
        deliverObject = null;
        super.eat(food);
    }
}
