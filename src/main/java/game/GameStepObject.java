package game;

/**
 * An object stepped together with the SceneElement it is attached to. A negative priority runs
 * before the element's own step, zero or more after it.
 */
public interface GameStepObject {

    void gameStep(double lastFrameTime);

    int getGameStepPrio();

    void setGameStepPrio(int prio);
}
