package game.elements;

import display.gl.GLBall;

import game.BaseGame;
import game.GameHelper;

import media.MediaManager;
import media.MediaPlayer.SelfRunnable;

/**
 * A moon, a sun or Jupiter crossing the sky of the background. Moon and sun are tinted discs;
 * Jupiter plays its video. One instance of each kind is cached and restarted for the next
 * crossing.
 */
public class EffectMoon extends VideoElement {

    public static boolean videoJupiter = false;

    private static final double CROSSING_TIME = 60.0; // seconds
    private static final double FADE_TIME = 3.0;

    private double time = 0;

    public static EffectMoon createMoon() {
        return createDisc("moon", 0xFFD8E4FF, 90);
    }

    public static EffectMoon createSun() {
        return createDisc("sun", 0xFFFFD040, 130);
    }

    private static EffectMoon createDisc(String name, int color, float size) {
        EffectMoon moon = new EffectMoon();
        moon.setGlElement(new GLBall());
        moon.setName(name);
        moon.setColor(color);
        moon.getSize().set(size, size);
        moon.initRendering();
        return moon;
    }

    public static EffectMoon createJupiter() {
        EffectMoon moon = new EffectMoon();
        moon.setName("jupiter");
        moon.setColor(0xFFFFFFFF);
        moon.getSize().set(200, 200);
        moon.loadVideo(MediaManager.Media.VID_JUPITER, new SelfRunnable() {
            @Override
            public void run() {
                getThisPlayer().setLooping(true);
                moon.initRendering();
                // started before it was prepared
                if (moon.isPlaying()) getThisPlayer().start();
            }
        });
        moon.start();
        return moon;
    }

    /**
     * Puts the element back to the start of its crossing, entering with a fade.
     */
    public void restart() {
        time = 0;
        setFadeAlpha(0f);
        elementEnter(FADE_TIME);
        updatePosition();
    }

    public void restartVideo() {
        pause();
        if (getMediaPlayer().isPrepared()) getMediaPlayer().seekTo(0);
        start();
    }

    /**
     * Crosses from left to right on an arc over the upper part of the scene, then leaves.
     */
    @Override
    public void gameStepOperate(double dt) {
        if (BaseGame.state().isGamePaused()) return;
        time += dt;
        updatePosition();
        if (time >= CROSSING_TIME) elementLeave(FADE_TIME);
    }

    private void updatePosition() {
        double t = Math.min(time / CROSSING_TIME, 1.0);
        float x = (float) (-getSize().x / 2 + t * (1000 + getSize().x));
        float y = (float) (GameHelper.GAME_HEIGHT * (0.35 - 0.2 * Math.sin(Math.PI * t)));
        getPosition().set(x, y);
    }

    /**
     * Frees the game's moon slot, so the next moon can come after the moon interval.
     */
    @Override
    public void onRemove() {
        super.onRemove();
        if (BaseGame.game().elementMoon == this)
            BaseGame.game().elementMoon = null;
    }
}
