/*
 * Runs a game object's lifecycle as a small state machine. gameStep is called once per frame with
 * the elapsed seconds and dispatches on the current State: INIT moves to ENTERING, a fade-in
 * counts down to OPERATING, and after elementLeave a fade-out counts down to DONE. fadeAlpha
 * follows the fade progress between 0 and 1. In DONE the element queues its own removal in the
 * ElementSet that added it and detaches from its parent.
 */
package game.elements;

import game.BaseGame;
import game.GameController;

public class Element {
    public enum State {
        INIT(0, "INIT"),
        ENTERING(1, "ENTERING"),
        OPERATING(2, "OPERATING"),
        LEAVING(3, "LEAVING"),
        DONE(4, "DONE");

        private int value;
        private String name;

        State(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Searches the constants in order for a matching int value; a value with no match, such as
         * 5, yields null.
         */
        public static State fromInt(int value) {
            for (State v : values())
                if (v.getValue() == value) {
                    return v;
                }

            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    private int no = 0;
    private int zOrder = 0;
    /**
     * Holds a staged z-order; ElementSet copies it into zOrder only while the element is out of
     * its sorted set, because that set orders by zOrder.
     */
    private int newzOrder = 0;
    private float fadeAlpha = 0.0f; //fade efekt
    private float alpha = 1.0f; //fade efekt
    private Element parent = null;
    private ElementSet elementContainer = null;
    private State elementState = State.INIT;
    private double fadeCounter = 0.0d;
    private double fadeCounterStart = 0.0d;
    private String name = "element";


    public Element() {
        setNo(GameController.getNewElementNo());
    }


    public String getName() {
        // With the default name and no 7 this gives "element7"; a null name gives just "7".
        return name == null ? Integer.toString(no) : ( name+no );
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public int getzOrder() {
        return zOrder;
    }

    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public void setNewzOrder(int newzOrder) {
        this.newzOrder = newzOrder;
    }

    public void useNewzOrder() {
        this.zOrder = newzOrder;
    }

    public float getFadeAlpha() {
        return fadeAlpha;
    }

    public void setFadeAlpha(float fadeAlpha) {
        this.fadeAlpha = fadeAlpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Element getParent() {
        return parent;
    }

    public void setParent(Element parent) {
        this.parent = parent;
    }

    public void setElementContainer(ElementSet elementContainer) {
        this.elementContainer = elementContainer;
    }


    //GameLogic
    public State getElementState() {
        return elementState;
    }

    public void setElementState(State state) {
        this.elementState = state;
    }

    public void setFadeInterval(double fadeCounter) {
        // Start and remaining time get the same value because the fade steps compute their ratio,
        // so this must be called before a fading state begins.
        this.fadeCounterStart = this.fadeCounter = fadeCounter;
    }

    public void elementEnter(double fadeInCounter) {
        setFadeInterval(fadeInCounter);
        setElementState(State.ENTERING);
    }

    public void elementLeave(double fadeOutCounter) {
        setFadeInterval(fadeOutCounter);
        setElementState(State.LEAVING);
    }

    public void gameStep(double elapsedTimeS) {
        switch (elementState) {
            case INIT:
                gameStepInitialize();
                break;
            case ENTERING:
                gameStepFadeIn(elapsedTimeS);
                break;
            case OPERATING:
                gameStepOperate(elapsedTimeS);
                break;
            case LEAVING:
                gameStepFadeOut(elapsedTimeS);
                break;
            case DONE:
                gameStepDone();
                break;
        }
    }

    /**
     * Moves on without setting a fade interval: with both counters still at 0, the next step finds
     * the fade already over and switches to OPERATING with fadeAlpha 1.
     */
    public void gameStepInitialize() {
        setElementState(State.ENTERING);
    }

    public void gameStepOperate(double elapsedTimeS) {
    }

    public void gameStepFadeIn(double elapsedTimeS) {
        // A negative interval skips the countdown, so the state stays ENTERING. Example: start 2.0
        // and a step of 0.5 leave 1.5 and fadeAlpha 0.25; the step that reaches or passes 0 clamps
        // the counter and switches to OPERATING.
        if (fadeCounter >= 0.0d)
            if ((fadeCounter -= elapsedTimeS) <= 0.0d) {
                fadeCounter = 0.0d;
                setElementState(State.OPERATING);
            }

        // A zero start would divide by zero, so the element is treated as fully faded in.
        fadeAlpha = (fadeCounterStart > 0 ? (float) (1.0d - fadeCounter / fadeCounterStart) : 1.0f);
    }

    public void gameStepFadeOut(double elapsedTimeS) {
        // While the game is paused the fade-out freezes, with counter and alpha unchanged; the
        // fade-in has no such check.
        if (BaseGame.state().isGamePaused()) return;
        if (fadeCounter >= 0.0d)
            if ((fadeCounter -= elapsedTimeS) <= 0.0d) {
                fadeCounter = 0.0d;
                setElementState(State.DONE);
            }

        // Mirrors the fade-in ratio, running from 1 down to 0; with a zero start the element is
        // fully transparent.
        fadeAlpha = (fadeCounterStart > 0 ? (float) (fadeCounter / fadeCounterStart) : 0.0f);
    }

    public void gameStepDone() {
        // Runs on every step while DONE; ElementSet.gameStep skips queued elements and drops them
        // at the end of that same pass, so normally this runs once per container.
        if (null != elementContainer) elementContainer.remove(this);	//self
        if (null != parent) parent.removeChild(this);		//parent
    }

    /**
     * Empty here; gameStepDone calls removeChild on the parent, and ElementSet calls onAdd and
     * onRemove around inserting and removing.
     */
    public void addChild(Element element) {
    }

    public void removeChild(Element element) {
    }

    public void onAdd() {
    }

    public void onRemove() {
    }

    public void render() {
    }
}
