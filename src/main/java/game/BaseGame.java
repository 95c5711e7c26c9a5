/*
 * Keeps the game's shared singletons (controller, scene, state, download and media managers) in
 * static fields with paired accessors and setters, plus compile-time feature flags and one polygon
 * helper created at class load. Callers must register these objects through the setters before
 * using the accessors, since every field starts null. setState also hands the state to CoreGame,
 * so the CoreGame accessor and the typed accessor here refer to one object. helper() and
 * activity() narrow CoreGame's values to the server-side types by casting.
 */
package game;

import app.BaseActivity;
import app.BaseApplication;

import game.geometry.PolygonHelper;

import media.DownloadManager;
import media.MediaManager;

/**
 * main game routines
 */
public class BaseGame extends CoreGame {

    public static final boolean polygonVisualisationEnabled = false;
    static boolean isPolygonDrawModeAllowed() {
        return polygonDrawModeAllowed;
    }
    public static boolean polygonDrawModeAllowed = false;

    public static boolean isPolygonDrawModeEnabled() {
        // Delegates to the registered state, so setState must have run first or this throws a
        // NullPointerException.
        return state().isPolygonDrawModeEnabled();
    }

    /**
     * The same instance is the lock BaseGameState uses around its polygon draw mode flag, so reads
     * and toggles of that flag serialize on it.
     */
    private static final PolygonHelper polygonHelper = new PolygonHelper();

    public static final boolean logGraphMover = false;
    public static boolean SHOW_PROJECTION_BACKGROUND = false;

    public static final boolean optimizeForPresentation = true;
    /**
     * With optimizeForPresentation true the multiple is 1.0, otherwise 1.7.
     */
    public static float SCENE_POLY_DELAY_MULTIPLE = optimizeForPresentation ? 1.0f : 1.7f;
    public static int GAME_LEVEL;
    public static boolean SHOW_CROSS_MARKS = optimizeForPresentation;
    public static boolean ENABLE_MOON = optimizeForPresentation;

    private static boolean initialized = false;
    private static GameController game = null;
    private static GameScene scene = null;
    private static BaseGameState state = null;
    private static DownloadManager downloadManager = null;
    private static MediaManager mediaManager = null;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        BaseGame.initialized = initialized;
    }

    public static GameController game() {
        return game;
    }

    public static void setGame(GameController game) {
        BaseGame.game = game;
    }

    public static GameScene scene() {
        return scene;
    }

    public static void setScene(GameScene scene) {
        BaseGame.scene = scene;
    }

    public static BaseGameState state() {
        return state;
    }

    public static void setState(BaseGameState state) {
        // Registering with CoreGame first keeps both layers pointing at the same state object.
        CoreGame.setState(state);
        BaseGame.state = state;
    }

    public static DownloadManager downloadManager() {
        return downloadManager;
    }

    public static void setDownloadManager(DownloadManager downloadManager) {
        BaseGame.downloadManager = downloadManager;
    }

    public static MediaManager mediaManager() {
        return mediaManager;
    }

    public static void setMediaManager(MediaManager mediaManager) {
        BaseGame.mediaManager = mediaManager;
    }

    public static PolygonHelper polygonHelper() {
        return polygonHelper;
    }

    /**
     * Assumes the helper registered with CoreGame is a ServerGameHelper; any other type makes this
     * cast throw ClassCastException.
     */
    public static ServerGameHelper helper() { return (ServerGameHelper) CoreGame.helper(); }
    public static BaseActivity activity() {
        return (BaseActivity) CoreGame.activity();
    }

    public static void repaintControlView() {
        // Locks the application instance, the same lock BaseGameState.iterate holds while
        // recolouring banners, so a repaint never interleaves with those updates.
        synchronized (BaseApplication.instance()) {
            BaseActivity a = activity();
            if (a != null) a.repaintControlView();
        }
    }

    /**
     * True only when an activity exists and the game is not running; the state must already be
     * registered.
     */
    public static boolean canConnectToGame() { return activity() != null && !state().isGameRunning(); }
}
