/*
 * Sets up the game area and scene objects, and runs per-frame game logic on top of the shared
 * scene. The constructor sizes the area and builds a background and four corner cross marks, and
 * reset() releases textures and adds those objects to the scene again. Each gameStep runs a timer
 * that may spawn a moon effect, and shows or hides a polygon-drawing background when the global
 * draw mode changes. Elements added through this class are also kept in a local list, guarded by
 * locking on this, so texture init, deinit and reinit passes can walk them. Player game-over and
 * state changes are forwarded to game state and remote controllers.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.elements.BackgroundRectangle;
import game.elements.CrossMark;
import game.elements.SceneElement;
import game.elements.ScenePolygon;
import game.elements.player.Player;
import game.geometry.Polygon;
import game.geometry.PolygonHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import network.ControlHandler;

public abstract class GameController {

    /**
     * Minimum gap, in seconds, between two moon spawns. Compared with the seconds elapsed since
     * moonEffect.
     */
    private static final int MOON_INTERVAL = 120; // seconds

    SpriteFactory spriteFactory;

    private static int elementNo = 0;
    /**
     * Post-increment on a static counter, so the first call returns 0 and the next returns 1,
     * across all controllers.
     */
    public static int getNewElementNo() { return elementNo++; }

    /**
     * Elements added via addRenderingElement or addBackgroundElement. Texture passes walk only
     * this list, so objects added to the scene by other means are not reached here.
     */
    private final ArrayList<SceneElement> renderingElements = new ArrayList<>();

    private PointF gameSize = new PointF();
    private RectF gameArea = new RectF();

    private SceneElement backgroundNY;
    private Set<CrossMark> crossMarks;

    /**
     * Countdown in seconds to the next effect check. A value of 0 means it must be re-armed.
     */
    private float newEffectInterval = 0;
    /**
     * Wall-clock millis of the last moon spawn. Starting at 0 makes the first elapsed-time check
     * far exceed MOON_INTERVAL.
     */
    private double moonEffect = 0;

    public SceneElement elementMoon = null;
    private boolean logMoonOnce = true;

    private BackgroundRectangle polygonBackground = null;
    private boolean polygonBackgroundEnabled = false;

    public PointF getGameSize() {
        return gameSize;
    }
    public RectF getGameArea() { return gameArea; }

    public void vibrate(long[] pattern, int repeat){
        BaseApplication.instance().getVibrator().vibrate(pattern, repeat);
    }

    public GameController() {
        init();
    }

    public void processMenuFunction(String functionName) {}

    public void reloadSettings() {
        // Width is fixed at 1000 game units, and the area spans from the origin to the game size.
        gameSize.set(1000, GameHelper.GAME_HEIGHT);
        gameArea.set(0, 0, gameSize.x, gameSize.y);
    }

    public void init() {
        reloadSettings();
        initSceneObjects();
    }

    public void reset() {
        // Textures are released before the list is cleared; in the other order the elements would
        // be dropped without deinitRendering.
        deinitTextures();
        synchronized (this) {
            renderingElements.clear();
        }
        newEffectInterval = 0;
        moonEffect = 0;
        // Clearing the moon reference lets a new moon spawn once the timer and interval allow it.
        elementMoon = null;
        addSceneObjects();
    }

    private void initSceneObjects() {
        backgroundNY = new SceneElement();
        backgroundNY.setGlElement(ServerGameHelper.texBackground);
        backgroundNY.setSize(BaseGame.helper().getGameSize());
        // Centres the background by placing it at half the area's width and height.
        backgroundNY.getPosition().x = gameArea.width() / 2;
        backgroundNY.getPosition().y = gameArea.height() / 2;
        backgroundNY.setFadeInterval(0);

        crossMarks = new HashSet<>();
        crossMarks.add(new CrossMark(gameArea.left,gameArea.top));
        crossMarks.add(new CrossMark(gameArea.left,gameArea.bottom));
        crossMarks.add(new CrossMark(gameArea.right,gameArea.top));
        crossMarks.add(new CrossMark(gameArea.right,gameArea.bottom));
    }

    void addSceneObjects() {
        // The background goes into projectionElements, not through addRenderingElement, so this
        // class's texture passes skip it.
        BaseGame.scene().projectionElements.add(backgroundNY);

        if (BaseGame.SHOW_CROSS_MARKS) {
            for (CrossMark crossMark : crossMarks) {
                // The size is set again on every call, so marks are always 100x100 after a reset.
                crossMark.getSize().set(100, 100);
                addRenderingElement(crossMark);
            }
            rotateCorners();
        }
        if (BaseGame.downloadManager() != null) BaseGame.downloadManager().updateVisualizers();
    }

    public void addRenderingElement(SceneElement renderingElement) {
        BaseGame.scene().addElement(renderingElement);
        synchronized (this) {
            renderingElements.add(renderingElement);
        }
    }

    void addBackgroundElement(SceneElement eff) {
        BaseGame.scene().backgroundElements.add(eff);
        synchronized (this) {
            renderingElements.add(eff);
        }
    }

    /**
     * Removes the element only from the local list. Taking it out of the scene is a separate call,
     * such as GameScene.removeElement.
     */
    public void removeRenderingElement(SceneElement renderingElement) {
        synchronized (this) {
            renderingElements.remove(renderingElement);
        }
    }

    public void rotateCorners() {
        for (CrossMark crossMark : crossMarks) {
            crossMark.randomRotation();
        }
    }

    public void gameStep(double dt) {
        try {
            // While paused, neither effects nor polygon editing advance. Exceptions are logged
            // rather than thrown, so the frame loop keeps running.
            if (BaseGame.state().isGamePaused()) return;

            ProcessEffects(dt);

            ProcessPolygon(dt);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameController.gameStep() err=%s", e.getMessage()), true);
        }
    }

    public void createMoonEffect() {
        elementMoon = SpriteFactory.CreateMoonEffect();
        addBackgroundElement(elementMoon);
    }

    public boolean isPolygonSatisfying(Polygon polygon) {
        return false;
    }

    /**
     * Counts newEffectInterval down by dt. When it reaches zero or below, it is clamped to 0 and
     * the moon check runs, then it is re-armed to 5–6 s. Example: at dt=0.033 a 5.5 s interval
     * lasts about 167 frames. On the very first call the interval is 0, so only re-arming happens.
     */
    private void ProcessEffects(double dt) {
        if(newEffectInterval > 0) {
            newEffectInterval -= dt;
            if(newEffectInterval <= 0) {
                newEffectInterval = 0;

                // moonEffect is in millis, so dividing by 1000 gives seconds. With moonEffect
                // still 0, this is seconds since the epoch, far above 120.
                double moonInt = (System.currentTimeMillis() - moonEffect)/1000d;
                if (moonInt > MOON_INTERVAL) {
                    // Logs once per moon cycle. The flag becomes true again only after a moon is
                    // created.
                    if (logMoonOnce) {
                        logMoonOnce = false;
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameController.ProcessEffects() elementMoon=%s", elementMoon == null ? "-" : elementMoon.getName()));
                    }
                }

                // A moon needs the global switch, more than 120 s since the last one, and no
                // current moon. This class sets elementMoon back to null only in reset().
                if (BaseGame.ENABLE_MOON && (moonInt > MOON_INTERVAL) && (elementMoon == null)) {
                    moonEffect = System.currentTimeMillis();
                    createMoonEffect();
                    logMoonOnce = true;
                }

            }
        }
        if(newEffectInterval == 0)
            newEffectInterval = 5 + CoreApplication.rand.nextFloat() * 1; // 5-6 seconds
    }

    /**
     * Acts only when the draw mode differs from the last seen value. It locks both this and the
     * polygon helper, so mode changes don't interleave with other helper users.
     */
    private synchronized void updatePolygonBackground() {
        synchronized (BaseGame.polygonHelper()) {
            if (polygonBackgroundEnabled != BaseGame.isPolygonDrawModeEnabled()) {
                polygonBackgroundEnabled = BaseGame.isPolygonDrawModeEnabled();
                if (polygonBackgroundEnabled) {
                    // The background is built once and reused on later toggles.
                    // polygonHelper().init() therefore runs only on first creation.
                    if (polygonBackground == null) {
                        polygonBackground = new BackgroundRectangle();
                        polygonBackground.getGlElement().init();
                        polygonBackground.getGlElement().setScale(1000, GameHelper.GAME_HEIGHT);
                        PointF polygonBackgroundPos = new PointF(1000 / 2, GameHelper.GAME_HEIGHT / 2);
                        polygonBackground.setSize(BaseGame.helper().getGameSize());
                        polygonBackground.setPosition(polygonBackgroundPos);
                        polygonBackground.setFadeInterval(3);
                        // Opaque mid grey in ARGB.
                        polygonBackground.setColor(0xFF808080);

                        BaseGame.polygonHelper().init();
                    }
                    addPolygonBackground();
                } else {
                    removePolygonBackground();
                }
            }
        }
    }

    public void addPolygonBackground() {
        if (polygonBackground != null) {
            polygonBackground.gameStepInitialize();
            // Alpha restarts at 0 with a 3 s fade, so the background fades in each time it is
            // shown.
            polygonBackground.setFadeAlpha(0);
            polygonBackground.setFadeInterval(3);
            BaseGame.scene().backgroundElements.add(polygonBackground);
        }
        // Preview polygons are shown only in the all-polygons mode.
        if (BaseGame.polygonHelper().polygonEditMode == PolygonHelper.POLYGON_DRAW_ALL_POLYGONS)
            BaseGame.polygonHelper().addPreviewPolygons();
    }

    public void removePolygonBackground() {
        if (polygonBackground != null) BaseGame.scene().backgroundElements.remove(polygonBackground);
        BaseGame.polygonHelper().removePreviewPolygons();
    }

    /**
     * The polygon helper is stepped only while the background is shown.
     */
    private void ProcessPolygon(double dt) {
        updatePolygonBackground();
        if (polygonBackgroundEnabled) BaseGame.polygonHelper().gameStep(dt);
    }

    public void DrawPolygon() {
        if (!BaseGame.isPolygonDrawModeEnabled()) return;
        BaseGame.polygonHelper().polygonDrawMode();
    }

    boolean TouchPolygon(MotionEvent event) {
        // Returns true when draw mode is off, so GameView repaints the control view after every
        // such touch.
        if (!BaseGame.isPolygonDrawModeEnabled()) return true;
        return BaseGame.polygonHelper().TouchPolygon(event);
    }

    public void prepareGamePolygons() {
        synchronized (BaseGame.polygonHelper()) {
            for (Polygon polygon : BaseGame.polygonHelper().getPolygons()) {
                // Only polygons whose type includes LIGHTNING become ScenePolygons in the
                // triangle-background set.
                if (!polygon.getType().contains(Polygon.PolygonType.LIGHTNING)) continue;
                ScenePolygon scenePolygon = new ScenePolygon(polygon);
                BaseGame.scene().triangleBackgroundElements.add(scenePolygon);
            }
        }
    }

    public void GameOver(Player player) {
        CoreApplication.logMsg("GameOver() " + player.getName(), true);
        // The player leaves the scene at once on the calling thread. The state update is posted to
        // the UI thread using playerInfo, which is captured first.
        BaseGame.scene().removeElement(player);

        final PlayerInfo playerInfo = player.getPlayerInfo();
        CoreApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseGame.state().playerGameOver(playerInfo);
            }
        });
    }

    public void initPlayers() {
        for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
            pi.init();
        }

        ControlView cw = (BaseGame.activity() == null) ? null : BaseGame.activity().getControlView();
        // Skipped when no activity or control view exists.
        if (cw != null) cw.sizeChanged();
    }

    public void informPlayers(ControlHandler.PlayerState st) {
        try {
            for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
                // Only players in PLAYING or PAUSED take the new state; all others are skipped
                // without any message.
                if (pi.getState() == ControlHandler.PlayerState.PLAYING || pi.getState() == ControlHandler.PlayerState.PAUSED)
                    pi.setState(st);
                else
                    continue;

                RemoteDevice remote = pi.getRemote();
                if (remote != null) {
                    // Each remote gets player info first, then the new state. An exception stops
                    // the loop for the remaining players and is logged.
                    BaseApplication.getControlHandler().txPlayerInfo(remote);
                    BaseApplication.getControlHandler().txPlayerState(remote, st);
                }
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameController.informPlayers() err=%s", e.getMessage()), true);
        }
    }

    public void initTextures() {
        synchronized (this) {
            for(SceneElement el: renderingElements)
                el.initRendering();
        }
    }

    public void deinitTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements)
                el.deinitRendering();
        }
    }

    void resetTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements)
                if (el.getGlElement() != null) el.getGlElement().setInitialized(false);
        }
    }

    void reinitVideoTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements)
                if (el.getGlElement() instanceof GLVideoTexture) {
                    el.getGlElement().deinit();
                    el.getGlElement().init();
                }
        }
    }
}
