/*
 * Global static access to the Neon game's controller, state and server helper, plus the game-time
 * thresholds and tunable limits that the controller reads. Each setter first hands the object to
 * the matching BaseGame setter and then keeps its own reference with the Neon type, so BaseGame
 * and NeonGame accessors return the same object.
 */
package game;

import app.NeonActivity;

public class NeonGame extends BaseGame {

	public static final int GAMETIME_LONG_GAME = 120;

	public static final int GAMETIME_POLICEMEN_COUNT = 180;

	/**
	 * Once game time passes this value, ProcessPolice doubles the rate at which the police
	 * countdown runs.
	 */
	public static final int GAMETIME_POLICEMEN_INTENSIVE = 120;

	public static final int MAXPOLICEACTIONS = 2;

	private static NeonGameController game;

	private static NeonGameState state;

	// additional game settings
	public static int MAXPUBOBJECTS = 13;
	/**
	 * These limits are plain mutable statics; getMinPlacesCount combines them on each call, so
	 * with the defaults a room polygon needs 3 + 1 + 13 = 17 places.
	 */
	public static int MAXCONSUMERS = 3;
	public static int MAXROOM = 3;

	public static NeonGameController game() {
		return game;
	}

	public static void setGame(NeonGameController g) {
		BaseGame.setGame(g);
		game = g;
	}

	public static NeonGameState state() {
		return state;
	}

	public static void setState(NeonGameState s) {
		BaseGame.setState(s);
		state = s;
	}

	private static NeonServerGameHelper helper;

	public static NeonServerGameHelper helper() {
		return helper;
	}

	public static void setHelper(NeonServerGameHelper h) {
		BaseGame.setHelper(h);
		helper = h;
	}

	public static NeonActivity activity() {
		return (NeonActivity) CoreGame.activity();
	}

}
