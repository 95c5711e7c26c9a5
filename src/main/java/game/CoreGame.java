package game;

import app.CoreActivity;
import app.CoreApplication;

import network.ControlHandler;

/**
 * Root of the static game registry: the activity, the helper, the state and the game type.
 * BaseGame and NeonGame extend it with narrower getters.
 */
public class CoreGame {

    public static int PLAYER_LIVES = 3;
    public static boolean SHOW_DEBUG_INFO = false;
    public static boolean SHOW_DEBUG_INFO_VIS = false;
    public static boolean SHOW_TARGET_VIS = false;

    private static CoreActivity activity = null;
    private static GameHelper helper = null;
    private static GameState state = null;
    private static GameState.GameType gameType = null;
    private static ControlHandler.ApplicationType applicationType = null;

    public static CoreActivity activity() {
        return activity;
    }

    public static void setActivity(CoreActivity activity) {
        CoreGame.activity = activity;
    }

    /**
     * Unregisters the activity, unless another one has been registered since.
     */
    public static void resetCoreActivity(CoreActivity activity) {
        if (CoreGame.activity == activity)
            CoreGame.activity = null;
    }

    public static GameHelper helper() {
        return helper;
    }

    public static void setHelper(GameHelper helper) {
        CoreGame.helper = helper;
    }

    public static GameState state() {
        return state;
    }

    public static void setState(GameState state) {
        CoreGame.state = state;
    }

    public static void setGameType(GameState.GameType gameType) {
        CoreGame.gameType = gameType;
    }

    public static boolean isNeon() {
        return gameType == GameState.GameType.NEON;
    }

    public static boolean isSeattle() {
        return gameType == GameState.GameType.SEATTLE;
    }

    public static boolean isBerlin() {
        return gameType == GameState.GameType.BERLIN;
    }

    public static ControlHandler.ApplicationType getApplicationType() {
        return applicationType;
    }

    public static void setApplicationType(ControlHandler.ApplicationType applicationType) {
        CoreGame.applicationType = applicationType;
    }

    /**
     * The application is the context, since the activity may be gone.
     */
    public static String getString(int resId) {
        return CoreApplication.instance().getString(resId);
    }

    public static void activityUpdateUI() {
        CoreActivity a = activity;
        if (a != null) a.updateUI();
    }
}
