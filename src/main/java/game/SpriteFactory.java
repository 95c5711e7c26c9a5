package game;

import app.CoreApplication;

import game.elements.EffectMoon;
import game.elements.SceneElement;
import game.elements.Sprite;

/**
 * Help creating and modifying {@link Sprite} objects.
 * 
 */
public class SpriteFactory {
	
	/** Last active special effect. */
	private static EffectMoon effectMoon = null;
	/** Last active special effect. */	
	private static EffectMoon effectSun = null;
	/** State for deciding which effect to use. */
	private static boolean dayNight = CoreApplication.rand.nextBoolean();

	SpriteFactory() {}
	
	/**
	 * Create player arrow element.
	 * 
	 * @param left
	 *            player's side
	 * @return generated {@code SceneElement}
	 */
	public static SceneElement createPlayerArrow(boolean left) {
		final SceneElement arrow = new SceneElement();
		arrow.setGlElement(BaseGame.helper().tex_arrow_white);
		
		arrow.getSize().x = 144;
		arrow.getSize().y = 123;
		// Sets y to GAME_HEIGHT minus half the arrow height, e.g. 123 / 2 = 61.5.
		arrow.getPosition().y = GameHelper.GAME_HEIGHT - arrow.getSize().y / 2;

		if (left) {
			arrow.setRotation(-45);
		} else {
			arrow.setRotation(225);
		}

		// Flutter values come from the shared generator: [7, 14), [23, 25.3), two values in [0,
		// 2π), [1.77, 2.0) and [3.23, 4.11).
		arrow.initFlutterEffect(CoreApplication.rand.nextFloat() * 7 + 7,
				CoreApplication.rand.nextFloat() * 2.3f + 23,
				CoreApplication.rand.nextFloat() * 2 * (float) Math.PI,
				CoreApplication.rand.nextFloat() * 2 * (float) Math.PI,
				CoreApplication.rand.nextFloat() * 0.23f + 1.77f,
				CoreApplication.rand.nextFloat() * 0.88f + 3.23f);


		arrow.setFadeAlpha(1f);
		return arrow;
	}
	
	/**
	 * Create matrix button hint.
	 * 
	 * @param button
	 *            the requested button
	 */
	public static void createMatrixArrows(final Controller.Button button) {
		float x, y;
		// advance the shared random generator
		CoreApplication.rand.nextFloat();
		CoreApplication.rand.nextFloat();
		CoreApplication.rand.nextFloat();
		CoreApplication.rand.nextFloat();
		for (int i = 0; i < 3; i++) {
			Sprite sprite = new Sprite() {
				private double pulsingPhase = 0f;

				@Override
				public void gameStepFadeOut(double seconds) {
					super.gameStepFadeOut(seconds);
					if (isMoving()) {
						move(seconds);
					}
				}

				@Override
				public void gameStep(double seconds) {
					pulsingPhase += seconds * 2;
					float cos = (float) Math.cos(pulsingPhase);
					// Alpha stays between 0.5 and 1. cos² repeats every π of phase, and phase
					// grows by 2 per second, so one pulse lasts π/2 ≈ 1.57 s.
					setAlpha(0.5f + 0.5f * cos * cos);
					super.gameStep(seconds);
				}
			};

			sprite.setGlElement(BaseGame.helper().tex_arrow_white);

			sprite.getSize().x = 100;
			sprite.getSize().y = 88;

			switch (button) {
			case LEFT:
				x = 750;
				// For i = 0, 1, 2 this gives 1/4, 2/4 and 3/4 of GAME_HEIGHT.
				y = GameHelper.GAME_HEIGHT * ((i + 1) / 4f);
				break;
			case RIGHT:
				x = 250;
				y = GameHelper.GAME_HEIGHT * ((i + 1) / 4f);
				break;
			default:
				// Gives x = 250, 500 and 750 across the 1000-wide play area.
				x = 1000 * ((i + 1) / 4f);
				y = GameHelper.GAME_HEIGHT * 0.25f;
				break;
			}

			sprite.getPosition().set(x, y);
			sprite.setRotation(180 - button.getAngle());
			sprite.setColor(0xFFC000FF); // violet color

			sprite.setDirection(-button.getAngle());
			sprite.setSpeed(33);
			sprite.setMoving(true);
			sprite.setFadeAlpha(1f);
			sprite.elementLeave(7);
			BaseGame.scene().addElement(sprite);
		}
	}
	
	/**
	 * Fetch information about the last active effect.
	 * 
	 * @return {@code true} when it was sun, {@code false} otherwise
	 */
	public static boolean getDayNight() {
		return dayNight;
	}
	
	/**
	 * Create moon effect representation.<br/>
	 * This method toggles the state of effect (night or day),
	 * eg. if the latest effect was moon, new one will be sun, and vice-versa.
	 * 
	 * @return {@code EffectMoon} instance.
	 */
	static SceneElement CreateMoonEffect() {
		EffectMoon moon = null;
		synchronized (EffectMoon.class) {
			if (EffectMoon.videoJupiter) {
				moon = EffectMoon.createJupiter();
			} else {
				dayNight = !dayNight;
				if (dayNight) {
					moon = effectSun;
					if (moon == null) {
						moon = EffectMoon.createSun();
						effectSun = moon;
					} else {
						moon.restartVideo();
					}
				} else {
					moon = effectMoon;
					if (moon == null) {
						moon = EffectMoon.createMoon();
						effectMoon = moon;
					} else {
						moon.restartVideo();
					}
				}
			}
			moon.restart();
			return moon;
		}
	}
}
