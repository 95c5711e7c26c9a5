/*
 * Steps and draws five named element sets: background, triangle-background, triangle, projection
 * and the main elements set. calculateFrame measures the real time between calls, caps it, steps
 * the sets in a fixed order, then steps the game controller. The render methods draw one set each
 * and skip elements still in INIT state. GL objects queued through addGLElement and
 * removeGLElement are only set up or released inside updateRendering. activateGLProgram remembers
 * the last GL element drawn, so preDraw/postDraw run only when the program handle changes.
 */
package game;

import app.BaseApplication;
import app.CoreApplication;

import display.GameConfigChooser;
import display.GameGLRenderer;
import display.gl.GLBase;

import game.elements.Element;
import game.elements.ElementSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameScene {
    /**
     * Upper bound on one simulation step in seconds. A 0.5 s stall is stepped as 0.17.
     */
    private static final double MAX_SIMULATION_TIME_STEP = 0.17;
    private static final double NANOS_PER_SECOND = 1000000000.0;
    private static final double INTENDED_FRAME_RATE = 30.0;
    /**
     * 1/30 ≈ 0.0333 s, used to seed every slot of the recent-delta buffer.
     */
    private static final double INTENDED_FRAME_INTERVAL = 1.0 / INTENDED_FRAME_RATE;
    private static final int RECENT_TIME_DELTA_COUNT = 17;
    /**
     * Accumulates simulated seconds; reaching 66.666 triggers a gc and a statistics log.
     */
    private double dtGarbageCollect = 0;
    /**
     * Set each frame to whether the raw delta exceeded MAX_SIMULATION_TIME_STEP.
     */
    private boolean frameTimeExceeded = false;

    public boolean isFrameTimeExceeded() {
        return frameTimeExceeded;
    }

    /**
     * With smoothing off, the rolling average is computed but the raw capped dt is used.
     */
    private static final boolean FRAME_RATE_SMOOTHING = false;

    private double[] mRecentTimeDelta = new double[RECENT_TIME_DELTA_COUNT];
    /**
     * Zero means no frame has been timed yet.
     */
    private long mPrevFrameWhenNsec;
    private int mRecentTimeDeltaNext;
    private GameGLRenderer renderer = null;

    public GameGLRenderer getRenderer() {
        return renderer;
    }

    public void initRenderer(GameView view) {
        BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView.initRenderer()"));

        renderer = new GameGLRenderer(view);
        // The config chooser is installed before setRenderer, as GLSurfaceView requires.
        view.setEGLConfigChooser(new GameConfigChooser());
        view.setRenderer(renderer);
    }

    /**
     * The resumed view's renderer becomes the scene's, so touches map through the visible view.
     */
    public void setActivityRenderer(GameGLRenderer renderer) {
        this.renderer = renderer;
        BaseGame.activity().setGlRenderer(renderer);
    }

    /**
     * Per-class element counts, rebuilt and cleared on each statPrint.
     */
    private Map<String, Integer> statMap = new HashMap<>();

    public final ElementSet backgroundElements = new ElementSet("background");
    public final ElementSet triangleBackgroundElements = new ElementSet("triangle-background");
    public final ElementSet triangleElements = new ElementSet("triangle");
    public final ElementSet projectionElements = new ElementSet("projection");
    public final ElementSet elements = new ElementSet("elements");

    public void reset() {
        backgroundElements.clear();
        triangleBackgroundElements.clear();
        triangleElements.clear();
        projectionElements.clear();
        elements.clear();
    }

    public GameScene() {
    }

    public void surfaceCreated() {
        CoreApplication.logMsg("GameScene().surfaceCreated()");
        // The previous GL context is gone. Clearing the cached element keeps activateGLProgram
        // from skipping preDraw for a program whose handle matches the old one.
        setLastGLElement(null);
        BaseGame.helper().deinitTextures();
        BaseGame.game().deinitTextures();
        BaseGame.game().initTextures();
    }

    public void surfaceChanged() {
        CoreApplication.logMsg("GameScene().surfaceChanged()");
        BaseGame.game().reinitVideoTextures();
    }

    /**
     * Example: A then B on program 3 needs no calls between them. Switching to C on program 5
     * calls B.postDraw then C.preDraw. Passing null ends the active program with postDraw only.
     */
    public void activateGLProgram(GLBase currGLElement) {
        synchronized (this) {
            GLBase prevGLElement = getLastGLElement();
            if (prevGLElement != null && (currGLElement == null || currGLElement.getProgramHandle() != prevGLElement.getProgramHandle()))
                prevGLElement.postDraw();
            if (currGLElement != null && (prevGLElement == null || currGLElement.getProgramHandle() != prevGLElement.getProgramHandle()))
                currGLElement.preDraw();

            setLastGLElement(currGLElement);
        }
    }

    private void statCollect(ElementSet es) {
        for (Element element : es.getElements()) {
            String key = element.getClass().getSimpleName();
            int count = statMap.containsKey(key) ? statMap.get(key) : 0;
            statMap.put(key, ++count);
        }
    }

    private void statPrint() {
        statCollect(backgroundElements);
        statCollect(triangleBackgroundElements);
        statCollect(triangleElements);
        statCollect(projectionElements);
        statCollect(elements);

        StringBuilder result = new StringBuilder();
        int elems = 0;
        // Sums all counts for the header. Example: 3 Foo and 2 Bar give "Scene elements=5: Foo=3
        // Bar=2", in HashMap order.
        for (Map.Entry entry : statMap.entrySet()) {
            elems += (int) entry.getValue();
            result.append(String.format(Locale.ENGLISH, " %s=%d", entry.getKey(), entry.getValue()));
        }
        result.insert(0, String.format(Locale.ENGLISH, "Scene elements=%d:", elems));
        CoreApplication.logMsg(result.toString());
        statMap.clear();
    }

    public void calculateFrame() {
        // The first call only records the time and flags the buffer for seeding; nothing is
        // stepped.
        if (mPrevFrameWhenNsec == 0) {
            mPrevFrameWhenNsec = System.nanoTime();
            mRecentTimeDeltaNext = -1;
            return;
        }
        long now = System.nanoTime();
        double dt = (now - mPrevFrameWhenNsec) / NANOS_PER_SECOND;
        mPrevFrameWhenNsec = now;

        // The assignment inside the condition updates frameTimeExceeded on every timed frame.
        if (frameTimeExceeded = dt > MAX_SIMULATION_TIME_STEP) {
            CoreApplication.logMsg("delta time was " + dt + ", capping at " + MAX_SIMULATION_TIME_STEP);
            dt = MAX_SIMULATION_TIME_STEP;
        }

        // On the second call, all 17 slots get 1/30 and this dt is not stored. The index then
        // advances from 0 to 1, so slot 0 keeps 1/30 until the buffer wraps.
        if (mRecentTimeDeltaNext < 0) {
            for (int i = 0; i < RECENT_TIME_DELTA_COUNT; i++)
                mRecentTimeDelta[i] = INTENDED_FRAME_INTERVAL;
            mRecentTimeDeltaNext = 0;
        } else mRecentTimeDelta[mRecentTimeDeltaNext] = dt;

        // Wraps from slot 16 back to 0.
        mRecentTimeDeltaNext = (mRecentTimeDeltaNext + 1) % RECENT_TIME_DELTA_COUNT;

        // averaged frame time, only applied when smoothing is enabled
        double averageDt = 0.0;
        for (int i = 0; i < RECENT_TIME_DELTA_COUNT; i++) averageDt += mRecentTimeDelta[i];
        averageDt /= RECENT_TIME_DELTA_COUNT;
        if (FRAME_RATE_SMOOTHING) dt = averageDt;

        // A zero delta steps nothing.
        if (dt > 0) {
            dtGarbageCollect += dt;
            long start = System.currentTimeMillis();
            // At about 30 fps, 66.666 simulated seconds is roughly 2000 frames. dur measures only
            // the gc call.
            if (dtGarbageCollect >= 66.666) {
                dtGarbageCollect = 0;
                System.gc();
                long dur = System.currentTimeMillis() - start;
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "gc()=%dms elements: %d", dur, elements.getElements().size()), false);
                statPrint();
            }

            // errIdx records which step threw, and every later step is skipped for this frame.
            // Order: background, projection, elements, triangle background, triangle, then the
            // controller.
            int errIdx = 0;
            try {
                backgroundElements.gameStep((float) dt);
                errIdx = 1;
                projectionElements.gameStep((float) dt);
                errIdx = 2;
                elements.gameStep((float) dt);
                errIdx = 3;
                triangleBackgroundElements.gameStep((float) dt);
                errIdx = 4;
                triangleElements.gameStep((float) dt);
                errIdx = 5;

                BaseGame.game().gameStep((float) dt);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format("GameScene.calculateFrame() errIdx=%d err=%s", errIdx, e.getMessage()), true);
            }
        }
    }

    public void renderElementSet(ElementSet set) {
        try {
            // Locks the set's element collection while drawing. A failure in one element is logged
            // and drawing continues; the outer catch logs failures of the iteration itself.
            synchronized (set.getElements()) {
                for (Element el : set.getElements()) {
                    if (el != null && el.getElementState() != Element.State.INIT)
                        try {
                            el.render();
                        } catch (Exception e) {
                            CoreApplication.logMsg(String.format("GameScene.renderElementSet() '%s' element '%s' render() %s", set.getName(), el.getName(), e.getMessage()), true);
                        }
                }
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format("GameScene.renderElementSet() '%s' %s", set.getName(), e.getMessage()), true);
        }
    }

    public void addElement(Element sceneElement) {
        elements.add(sceneElement);
    }

    public void removeElement(Element sceneElement) {
        elements.remove(sceneElement);
    }

    public void reorderElement(Element sceneElement, int zIndex) {
        elements.reorder(sceneElement, zIndex);
    }

    public void render() {
        renderElementSet(elements);
    }

    public void renderProjection() {
        renderElementSet(projectionElements);
    }

    public void renderBackground() {
        renderElementSet(backgroundElements);
    }

    public void renderTriangleBackground() {
        renderElementSet(triangleBackgroundElements);
    }

    public void renderTriangleElements() {
        renderElementSet(triangleElements);
    }

    /**
     * Pending GL work queues. contains() keeps duplicates out.
     */
    private final ArrayList<GLBase> addRenderingElements = new ArrayList<>();
    private final ArrayList<GLBase> removeRenderingElements = new ArrayList<>();
    /**
     * The GL element whose program is currently active; null means none is active.
     */
    private GLBase lastGLElement = null;

    private GLBase getLastGLElement() {
        return lastGLElement;
    }

    private  void setLastGLElement(GLBase lastGLElement) {
        this.lastGLElement = lastGLElement;
    }

    public void addGLElement(GLBase glElement) {
        if (glElement == null) return;
        synchronized (this) {
            if (!addRenderingElements.contains(glElement)) addRenderingElements.add(glElement);
        }
    }

    private void initGLElements() {
        synchronized (this) {
            for (GLBase glb : addRenderingElements) {
                try {
                    glb.init();
                } catch (Exception e) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameScene.initGLElements() name=%s %s", glb.name, e.getMessage()));
                }
            }
            // The queue is cleared even for elements whose init failed, so they are not retried.
            addRenderingElements.clear();
        }
    }

    public void removeGLElement(GLBase glElement) {
        if (glElement == null) return;
        synchronized (this) {
            if (!removeRenderingElements.contains(glElement))
                removeRenderingElements.add(glElement);
        }
    }

    private void deinitGLElements() {
        synchronized (this) {
            for (GLBase glb : removeRenderingElements) {
                try {
                    glb.deinit();
                } catch (Exception e) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameScene.deinitGLElements() name=%s %s", glb.name, e.getMessage()));
                }
            }
            // As with init, failed deinits are dropped from the queue.
            removeRenderingElements.clear();
        }
    }

    public void updateRendering() {
        // Releases run before inits, with helper textures in between. If an exception escapes, the
        // later steps and their queue clearing are skipped until the next call.
        int errIdx = 1;
        try {
            deinitGLElements();
            errIdx = 2;
            BaseGame.helper().initTextures();
            errIdx = 3;
            initGLElements();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format("GameScene.updateRendering() errIdx=%d %s", errIdx, e.getMessage()), true);
        }
    }
}
