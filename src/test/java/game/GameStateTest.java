/*
 * Checks GameState's game time with real sleeps: it grows while running, holds while paused or
 * over, and returns to zero at selection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game time by the wall clock, outside Robolectric.
 */
public class GameStateTest {

    @Test
    public void gameTimeCountsOnlyWhileAGameRuns() throws Exception {
        GameState state = new GameState();
        state.setState(GameState.State.GAME_RUNNING);
        Thread.sleep(50);
        state.setState(GameState.State.GAME_PAUSED);
        float paused = state.getGameTime();
        assertTrue(paused > 0);
        Thread.sleep(50);
        // A delta of 0: the paused time must not creep at all.
        assertEquals(paused, state.getGameTime(), 0);
        state.setState(GameState.State.GAME_RUNNING);
        Thread.sleep(50);
        state.setState(GameState.State.GAME_OVER);
        float over = state.getGameTime();
        // The second run adds to the time already counted.
        assertTrue(over > paused);
        Thread.sleep(50);
        assertEquals(over, state.getGameTime(), 0);
        state.setState(GameState.State.SELECTION);
        assertEquals(0, state.getGameTime(), 0);
    }
}
