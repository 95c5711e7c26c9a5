package game;

/**
 * The game's state machine. The state is written on the UI thread and read on the render thread.
 * Game time counts, in seconds, from the start of a game, stands still while the game is paused
 * or over, and is zero outside a game.
 */
public class GameState {

    public enum State {
        SELECTION, GAME_RUNNING, GAME_PAUSED, GAME_OVER, POLYGON
    }

    public enum GameType {
        NEON, SEATTLE, BERLIN
    }

    private volatile State state = State.SELECTION;
    // game time in milliseconds up to runningSince, and the start of the current running stretch
    private long gameTimeMillis = 0;
    private long runningSince = 0;

    public State getState() {
        return state;
    }

    public synchronized void setState(State newState) {
        long now = System.currentTimeMillis();
        if (state == State.GAME_RUNNING)
            gameTimeMillis += now - runningSince;
        if (newState == State.SELECTION || newState == State.POLYGON
                || newState == State.GAME_RUNNING && state != State.GAME_PAUSED)
            gameTimeMillis = 0;
        runningSince = now;
        state = newState;
    }

    /**
     * @return game time in seconds
     */
    public synchronized float getGameTime() {
        long millis = gameTimeMillis;
        if (state == State.GAME_RUNNING)
            millis += System.currentTimeMillis() - runningSince;
        return millis / 1000.0f;
    }

    /**
     * @return true while a game is in progress, paused or not
     */
    public boolean isGameRunning() {
        State s = state;
        return s == State.GAME_RUNNING || s == State.GAME_PAUSED;
    }

    public boolean isGamePaused() {
        return state == State.GAME_PAUSED;
    }

    public boolean isGameOver() {
        return state == State.GAME_OVER;
    }

    public boolean isGameSelection() {
        return state == State.SELECTION;
    }

    /**
     * @return true while a game is being played: running and not paused
     */
    public boolean isGameActive() {
        return state == State.GAME_RUNNING;
    }
}
