/*
 * A scene object that holds an optional GL drawable, a size, a position, a colour, flip flags and
 * a rotation that can brake, and it drives attached helpers each frame. gameStep runs the
 * negative-priority step objects first. It then runs every mover, the base Element step, the
 * rotation update and the non-negative-priority step objects, in that order. render draws the
 * negative-priority renderables, then the element itself at its position plus all mover offsets,
 * then the remaining renderables. The GL drawable joins the scene through initRendering and leaves
 * it through deinitRendering.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLBase;

import game.BaseGame;
import game.GameStepObject;
import game.RenderableObject;
import game.movement.FlutterMover;
import game.movement.ObjectMover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class SceneElement extends Element {

    private GLBase glElement = null;

    /**
     * Sorted by step priority, with ties broken by hashCode. Two objects that compare equal here
     * count as one, so a second add of such an object is ignored. An object's place in the set is
     * fixed when it is inserted, so its priority must be set before it is added.
     */
    private final Set<GameStepObject> gameStepObjects = new TreeSet<GameStepObject>(
            new Comparator<GameStepObject>() {
                @Override
                public int compare(GameStepObject lhs, GameStepObject rhs) {
                    final int comp = Integer.compare(lhs.getGameStepPrio(), rhs.getGameStepPrio());
                    if (comp != 0)
                        return comp;
                    return Integer.compare(lhs.hashCode(), rhs.hashCode());
                }
            });

    /**
     * Uses the same ordering rule as gameStepObjects, but by render priority. Negative priorities
     * are drawn before the element itself and the rest after it.
     */
    private final Set<RenderableObject> renderableObjects = new TreeSet<RenderableObject>(
            new Comparator<RenderableObject>() {
                @Override
                public int compare(RenderableObject lhs, RenderableObject rhs) {
                    final int comp = Integer.compare(lhs.getRenderPrio(), rhs.getRenderPrio());
                    if (comp != 0)
                        return comp;
                    return Integer.compare(lhs.hashCode(), rhs.hashCode());
                }
            });

    /**
     * Final, so setSize copies values into it, and callers holding getSize() see later changes.
     */
    private final PointF size = new PointF(10,10);
    /**
     * Sprite insets its bounding-area clamp by half of each component on each side.
     */
    private PointF adaptSize = new PointF(0,0);
    private PointF currentPosition = new PointF(0, 0);

    private int color = -1;
    private boolean rotating = false;
    private float rotation = 0f;
    private float rotationSpeed = 0f;
    private float rotationBrake = 0f;
    /**
     * Floor speed for braking while snapping to the next quadrant is armed.
     */
    private float rotationSpeedToNextQuadr = 0;
    /**
     * Floor speed for braking in all other cases; only the four-argument setRotation sets it.
     */
    private float minRotationSpeedWhenRunning = 0;
    /**
     * setRotation sets this to a third of the starting speed; it is the floor while the game is
     * paused.
     */
    private float minRotationSpeedWhenPaused = 0;
    private boolean rotateToNextQuadr = false;
    /**
     * Width of one quadrant in rotation units. It defaults to 90 and only the two-argument
     * setRotationToNextQuadr changes it.
     */
    private float quadrSize = 90;
    private boolean flipX = false;
    private boolean flipY = false;


    public SceneElement() {
        super();

        setName("scene-element");
    }

    public void setGlElement(GLBase glElement) {
        this.glElement = glElement;
    }

    public GLBase getGlElement() {
        return glElement;
    }

    public String getGlName () {
        return getGlElement() != null ? getGlElement().name : "null";
    }

    /**
     * Registers the GL element set at the time of the call. Call it after setGlElement, because a
     * later replacement is not registered.
     */
    public void initRendering() {
        BaseGame.scene().addGLElement(getGlElement());
    }

    public void deinitRendering() {
        BaseGame.scene().removeGLElement(getGlElement());
    }

    public void addGameStepObject(GameStepObject object) {
        gameStepObjects.add(object);
    }

    /**
     * The priority is set before insertion because the TreeSet places the object only when it is
     * added.
     */
    public void addGameStepObject(GameStepObject object, int gameStepPrio) {
        object.setGameStepPrio(gameStepPrio);
        addGameStepObject(object);
    }

    void removeGameStepObject(GameStepObject object) {
        gameStepObjects.remove(object);
    }

    /**
     * Runs only objects with priority below zero, in ascending priority order; postGameStep runs
     * the rest. Together the two bracket the movers, the base step and the rotation in gameStep.
     */
    void preGameStep(double dt) {
        for (GameStepObject object : gameStepObjects) {
            if (object.getGameStepPrio() < 0)
                object.gameStep(dt);
        }
    }

    void postGameStep(double dt) {
        for (GameStepObject object : gameStepObjects) {
            if (object.getGameStepPrio() >= 0)
                object.gameStep(dt);
        }
    }

    void addRenderableObject(RenderableObject object) {
        renderableObjects.add(object);
    }

    public void addRenderableObject(RenderableObject object, int renderPrio) {
        object.setRenderPrio(renderPrio);
        addRenderableObject(object);
    }

    public PointF getSize() {
        return size;
    }

    /**
     * Copies the components, so the caller's PointF is not kept.
     */
    public void setSize(PointF size) {
        this.size.x=size.x;
        this.size.y=size.y;
    }

    public void copyAdaptSize(PointF adaptSize) {
        this.adaptSize.x = adaptSize.x;
        this.adaptSize.y = adaptSize.y;
    }

    /**
     * Stores the caller's object itself, so later changes to it by either side are shared.
     * copyAdaptSize and setAdaptSize(float, float) write into the current object instead.
     */
    public void setAdaptSize(PointF adaptSize) {
        this.adaptSize = adaptSize;
    }

    public void setAdaptSize(float x, float y) {
        this.adaptSize.x = x;
        this.adaptSize.y = y;
    }

    public PointF getAdaptSize() {
        return adaptSize;
    }

    public PointF getPosition() {
        return currentPosition;
    }

    /**
     * Stores the reference. Sprite.move writes new coordinates into the object this returns, so a
     * PointF passed here moves along with the element.
     */
    public void setPosition(PointF newPos) {
        this.currentPosition = newPos;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isRotating() {
        return rotating;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * This is the angle renderSelf passes to the GL element; here it equals getRotation.
     */
    public float getRenderRotation() {
        return rotation;
    }

    public void setRotationToNextQuadr(float rotationSpeed, float quadrant) {
        setRotationToNextQuadr(rotationSpeed);
        this.quadrSize = quadrant;
    }

    /**
     * Only a positive speed arms snapping, and zero or a negative speed disarms it. While snapping
     * is armed, this speed is also the braking floor.
     */
    public void setRotationToNextQuadr(float rotationSpeed) {
        rotateToNextQuadr = (rotationSpeed > 0f);
        rotationSpeedToNextQuadr = rotationSpeed;
    }

    /**
     * Calls the three-argument form first, then sets the running floor. The shorter forms leave an
     * earlier running floor unchanged.
     */
    public void setRotation(float rotation, float rotationSpeed, float rotationBrake, float minRotationSpeed) {
        setRotation(rotation, rotationSpeed, rotationBrake);
        minRotationSpeedWhenRunning = minRotationSpeed;
    }

    public void setRotation(float rotation) {
        setRotation(rotation, 0, 0);
    }

    /**
     * A NaN angle is only logged and is still stored. Any non-zero speed starts rotation. Example:
     * a speed of -90 gives a paused floor of 30.
     */
    public void setRotation(float rotation, float rotationSpeed, float rotationBrake) {
        if (Float.isNaN(rotation))
            CoreApplication.logMsg("Float.isNaN(rotation)");
        rotating = (rotationSpeed != 0f);
        this.rotation = rotation;
        this.rotationSpeed = rotationSpeed;
        this.rotationBrake = rotationBrake;
        minRotationSpeedWhenPaused = Math.abs(rotationSpeed/3f);
    }

    public boolean getFlipX() {
        return flipX;
    }

    protected boolean getFlipY() {
        return flipY;
    }

    public void setFlipX(boolean flip) {
        this.flipX = flip;
    }

    public void setFlipY(boolean flip) {
        this.flipY = flip;
    }

    /* Movement */
    private ArrayList<ObjectMover> movers = new ArrayList<>();

    public ArrayList<ObjectMover> getMovers() {
        return movers;
    }

    public void addMover(ObjectMover mover) {
        movers.add(mover);
    }

    /* Effects */

    public void setFlutter(boolean flutter) {
        // Switches every FlutterMover already in the list, whichever method added it; other mover
        // types are left alone.
        for (ObjectMover mover : movers) {
            if (mover instanceof FlutterMover)
                mover.setActive(flutter);
        }
    }

    public void initFlutterEffect(float amplitudeX, float amplitudeY, float frequencyX, float frequencyY,
                                  float phaseX, float phaseY) {

        FlutterMover flutterMover = new FlutterMover(amplitudeX, amplitudeY, frequencyX, frequencyY, phaseX, phaseY);
        movers.add(flutterMover);
    }

    public void setCenterRotation(float amplitudeX, float amplitudeY, float frequencyX, float frequencyY) {
        FlutterMover flutterMover = new FlutterMover(amplitudeX, amplitudeY, frequencyX,
                frequencyX, frequencyY, frequencyY);
        movers.add(flutterMover);
    }

    public void initGraphic() {
    }

    /**
     * Advances the angle by speed*dt. If braking is on, it then pulls the speed toward a floor and
     * may stop or snap. The quadrant index is the truncated angle/quadrSize modulo 4: with
     * quadrSize 90, an angle of 100 gives 1 and 370 gives 0. Negative angles give zero or negative
     * indices because of truncation and Java's signed remainder.
     */
    private void rotationLogic(double dt) {
        if (!rotating)
            return;

        final int startQuadrant = ((int) (rotation /quadrSize)) % 4;

        // The angle advances before braking, so this step uses the speed from before the brake is
        // applied.
        rotation = (float) (rotation + rotationSpeed * dt);
        final int newQuadrant = ((int) (rotation /quadrSize)) % 4;
        boolean stopRotation = false;

        if (rotationBrake > 0) {

            float speedMin;
            if (rotateToNextQuadr) {
                speedMin = rotationSpeedToNextQuadr;
            } else {
                speedMin = minRotationSpeedWhenRunning;
            }

            // While paused, a speed already at or below the paused floor uses that floor,
            // overriding the running floor or the snap floor.
            if (BaseGame.state().isGamePaused() && Math.abs(rotationSpeed) <= minRotationSpeedWhenPaused)
                speedMin = minRotationSpeedWhenPaused;

            // Braking moves the speed toward zero by brake*dt and clamps it at the floor. Example:
            // speed 100, brake 50 and dt 0.1 give 95. Reaching the floor marks a stop only while
            // the game is not paused.
            if (rotationSpeed > 0) {
                rotationSpeed -= (rotationBrake * dt);
                if (rotationSpeed < speedMin) {
                    rotationSpeed = speedMin;
                    if (!BaseGame.state().isGamePaused())
                        stopRotation = true;
                }
            } else {
                // Mirror case for a negative or zero speed, clamped at -speedMin.
                rotationSpeed += rotationBrake * dt;
                if (rotationSpeed > -speedMin) {
                    rotationSpeed = -speedMin;
                    if (!BaseGame.state().isGamePaused())
                        stopRotation = true;
                }
            }

            // With snapping armed, the stop only happens on a step whose advance changed the
            // quadrant; otherwise the speed stays at the floor and braking continues. Example:
            // with quadrSize 90, angle 80, speed held at 30 and dt 0.5, the angle reaches 95 and
            // the quadrant goes from 0 to 1. The angle then snaps to 90 and rotation ends.
            if (rotateToNextQuadr) {
                stopRotation = stopRotation && (newQuadrant != startQuadrant);
                if (stopRotation) {
                    rotating = false;
                    rotationSpeed = 0f;
                    this.rotation = newQuadrant * this.quadrSize;
                    rotateToNextQuadr = false;
                }
            }

            // Without snapping, a stop only clears the brake. rotating stays true, and the element
            // keeps turning at the floor speed.
            if (stopRotation)
                rotationBrake = 0f;
        }
    }

    /**
     * The order matters: the movers and the base step run between the two priority groups, and
     * rotation updates after the base step.
     */
    public void gameStep(double dt) {

        preGameStep(dt);

        for (ObjectMover mover : movers) {
            mover.gameStep(dt);
        }

        super.gameStep(dt);

        rotationLogic(dt);

        postGameStep(dt);
    }

    /**
     * Alpha is the element alpha times the fade alpha, and scale is the element size. It does
     * nothing without a GL element. Any exception is logged and swallowed, so one failing element
     * does not end the frame.
     */
    private void renderGL(float x, float y, float rot, boolean flipX, boolean flipY) {
        try {
            GLBase gl = this.glElement;

            if (gl != null) {
                gl.setPosition(x, y);
                gl.setAlpha(getAlpha() * getFadeAlpha());
                gl.setColor(getColor());
                gl.setScale(size.x, size.y);
                gl.setRotationAndFlip(rot, flipX, flipY);
                gl.render();
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SceneElement.renderGL() %s gl.name=%s err=%s",
                    getName(), getGlName(), e.getMessage()));
        }
    }

    /**
     * Mover offsets are added only for drawing and a null offset is skipped. The stored position
     * is not changed.
     */
    public void renderSelf() {
        float x = getPosition().x;
        float y = getPosition().y;

        for (ObjectMover mover : movers) {
            final PointF p = mover.getDeltaPosition();
            if (p != null) {
                x += p.x;
                y += p.y;
            }
        }

        renderGL(x, y, getRenderRotation(), flipX, flipY);
    }

    /**
     * The element itself is drawn between the two priority groups. If any renderable throws, the
     * error is logged and the rest of this call is skipped.
     */
    public void render() {
        try {
            for (RenderableObject object : renderableObjects) {
                if (object.getRenderPrio() < 0)
                    object.render();
            }

            renderSelf();

            for (RenderableObject object : renderableObjects) {
                if (object.getRenderPrio() >= 0)
                    object.render();
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SceneElement.render() %s gl.name=%s err=%s",
                    getName(), getGlName(), e.getMessage()));
        }
    }


}
