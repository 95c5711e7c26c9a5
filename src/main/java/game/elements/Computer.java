/*
 * A sprite steered by a MoveHelper that plans movement in legs toward a target element, a
 * destination point or an element it follows. Each game step, gameStepOperate moves it. After a
 * leg ends, and once any target delay has counted down, program plans the next leg. move shortens
 * the step to the leg's remaining time, keeps the sprite inside a box around the followed element,
 * checks for arrival and stops the sprite when the time is used up. Optional distance fading
 * scales size, alpha and speed with progress toward the target. Errors are logged together with a
 * step code rather than thrown.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;
import game.movement.polygon.MoveHelper;

import java.util.Locale;

public class Computer extends Sprite {

	// all used in/with target setting
	private MoveHelper mover = null;
	public SceneElement targetObject = null;
	/**
	 * goHome points this at homePosition itself, and setTargetObject clears it.
	 */
	PointF destinationPos = null;

	SceneElement followObject = null;

	/**
	 * Seconds to wait after stopping before planning again; it only counts down while the sprite
	 * stands still.
	 */
	float targetDelay = 0.0f;
	int reverseFactor = 0;
	/**
	 * Seconds left in the current leg, capped at 300 toward a target and 100 when following;
	 * setMoving(false) zeroes it.
	 */
	double moveInterval = 0.0f;

	/**
	 * Fade progress from 0 to 1; while fading it scales the move step between half and full.
	 */
	private double fadeRatio = 1;
	private boolean isFlipX = false;
	/**
	 * Box relative to the followed element's position; followAdaptRect holds it translated into
	 * scene coordinates on every move.
	 */
	private RectF followRect = null;
	private RectF followAdaptRect = new RectF();

	private SceneLines moveGraphVisualiser = null;
	private SceneLines movePathVisualiser = null;

	// DISTANCE VISUALISATION

	private int computerFadeStatus = 0; // 0 - disabled, 1 - distance to visible, 2 - invisible to distance
	private double computerFadeStartDist = 0;
	private PointF computerFadeSizeOrig = null;

	private PointF homePosition = null;

	/**
	 * MoveHelper.rectMover is a static field, so every computer built with the default shares that
	 * one mover object until setMover supplies another.
	 */
	Computer() {
		super();

		this.setzOrder(3);
		setMover(MoveHelper.rectMover);
	}

	MoveHelper getMover() {
		return mover;
	}

	void setMover(MoveHelper mover) {
		this.mover = mover;
		mover.setParent(this);
	}

	@Override
	public void setDirection(float direction) {
		super.setDirection(direction);

		// The cast truncates first, then negatives wrap: -45 gives 315, and 359.7 gives 359.
		int degrees = (int) direction % 360;
		if (degrees < 0) {
			degrees += 360;
		}

		// Flips when the heading points left. Exactly 90 or 270 keeps the previous state: 180
		// flips, 315 unflips.
		if (isFlipX && (degrees < 90 || degrees > 270)) {
			isFlipX = false;
		} else if (!isFlipX && degrees > 90 && degrees < 270) {
			isFlipX = true;
		}

		setFlipX(isFlipX);

	}

	public boolean isInArea(PointF point, RectF border) {
		return super.isInArea(point, border, getAdaptSize());
	}

	@Override
	public void collideWall() {
		// Stopping and clearing the leg makes the next operate step plan a new move.
		setMoving(false);
		moveInterval = 0.0f;
		reverseFactor = 3;
	}

	@Override
	public void gameStepOperate(double seconds) {
		// While paused nothing advances, including the target delay.
		if (BaseGame.state().isGamePaused()) {
			return;
		}
		int err = 0;
		try {

			if (isMoving()) {
				err = 1;
				this.move(seconds);
			}

			// Checked again after move, so a leg that ends in this step is replanned in the same
			// frame.
			if (!isMoving()) {
				err = 2;

				// Evaluate the responses to movement
				if (targetDelay > 0.0f) {
					targetDelay -= seconds;
					if (targetDelay < 0.0f) {
						targetDelay = 0.0f;
					}
				}
				// An exact zero test works because the countdown clamps to 0.0f.
				if (targetDelay == 0.0f) {

					this.program();
				}
			}

		} catch (Exception ex) {
			String msg = String.format(Locale.ENGLISH, "Computer.operate() name=%s err=%d, %s", this.getName(), err, ex.getMessage());
			CoreApplication.logMsg(msg, true);
		}

	}

	public void program() {
		int err = 1;
		try {
			// More than one branch can run in the same call; each later one overrides the
			// direction, interval and stop axes set by the earlier one.
			if (targetObject != null) {
				this.targetMove();
			}

			err = 2;
			if (destinationPos != null) {
				this.destinationMove();
			}

			err = 3;
			if (followObject != null) {
				FollowMove();
			}

			if (targetObject != null && destinationPos != null) {
				CoreApplication.logMsg("targetObject != null && destinationPos!=null");
			}

		} catch (Exception ex) {
			String msg = String.format(Locale.ENGLISH, "Computer.program() name=%s err=%d %s", this.getName(), err, ex.getMessage());
			CoreApplication.logMsg(msg, true);
		}
	}

	/**
	 * Start moving toward the target element.
	 */
	public void targetMove() {
		if (this.targetObject == null) {
			return;
		}

		mover.callDestinationMove(this.getPosition(), targetObject.getPosition());

		this.setDirection(mover.getDirection());
		moveInterval = mover.getInterval();
		if (moveInterval > 300) {
			moveInterval = 300;
		}

		this.setMoving(true);

		// Stops at the mover's next path point when it has one, otherwise at the target itself.
		if (mover.getShortestPathTargetPoint() != null) {
			this.setStopAxes(mover.getShortestPathTargetPoint());
		} else {
			this.setStopAxes(targetObject.getPosition());
		}
	}

	public void setFollowObject(SceneElement object) {
		this.followObject = object;
		// The box reaches 20 beyond half the current size: a 100×80 sprite gives (-70, -60, 70,
		// 60).
		followRect = new RectF(-getSize().x / 2 - 20, -getSize().y / 2 - 20, getSize().x / 2 + 20, getSize().y / 2 + 20);
	}

	private void FollowMove() {
		mover.callDestinationMove(getPosition(), followObject.getPosition());

		this.setDirection(mover.getDirection());
		moveInterval = mover.getInterval();
		if (moveInterval > 100) {
			moveInterval = 100;
		}

		this.setMoving(true);
	}

	void setMoveGraphVisualiser(SceneLines visualiser) {
		this.moveGraphVisualiser = visualiser;
	}

	void setMovePathVisualiser(SceneLines visualiser) {
		this.movePathVisualiser = visualiser;
	}

	public void destinationMove() {
		try {
			// Unlike targetMove and FollowMove, this leg's interval is not capped.
			mover.callDestinationMove(this.getPosition(), destinationPos);

			this.setDirection(mover.getDirection());
			this.moveInterval = mover.getInterval();
			this.setMoving(true);

			if (mover.getShortestPathTargetPoint() != null) {
				this.setStopAxes(mover.getShortestPathTargetPoint());
			} else {
				this.setStopAxes(destinationPos);
			}

		} catch (Exception ex) {
			String msg = String.format("Computer.DestinationMove() name=%s %s", getName(), ex.getMessage());
			CoreApplication.logMsg(msg);
		}
	}

	@Override
	public void setMoving(boolean value) {
		super.setMoving(value);
		if (!value) {
			moveInterval = 0;
		}
	}

	public void setDistanceFade(int distanceFadeState) { // 0 - disabled, 1 - distance to visible, 2 - invisible to distance
		if (!(distanceFadeState == 1 || distanceFadeState == 2)) {
			this.computerFadeStatus = 0;
		}
		this.computerFadeStatus = distanceFadeState;

		this.computerFadeStartDist = targetDistance();
		this.computerFadeSizeOrig = new PointF(getSize().x, getSize().y);
		fadeRatio = 0;

	}

	@Override
	public void move(double seconds) {
		int err = 0;
		try {

			// The step never exceeds the time left in the leg: 0.01 s left with a 0.016 s frame
			// moves only 0.01 s.
			if (moveInterval < seconds) {
				seconds = moveInterval;
			}

			err = 1;
			if (isMoving()) {
				if (computerFadeStatus == 0) {
					super.move(seconds);
				} else {
					// fadeRatio 0 moves at half speed and 1 at full speed.
					super.move((seconds) * (fadeRatio * 0.5d + 0.5d));
				}

				err = 2;
				if (followObject != null && followRect != null) {

					followAdaptRect.set(followObject.getPosition().x + followRect.left,
										followObject.getPosition().y + followRect.top,
										followObject.getPosition().x + followRect.right,
										followObject.getPosition().y + followRect.bottom);

					adaptToArea(getPosition(), followAdaptRect);
				}

				err = 3;
				targetTest();
			}

			err = 3;
			// Runs even when not moving. Reaching zero stops the sprite and clears both
			// visualisers.
			moveInterval -= seconds;
			if (moveInterval <= 0) {
				moveInterval = 0.0f;
				this.setMoving(false);
				if (moveGraphVisualiser != null) {
					moveGraphVisualiser.setVertices(null);
				}
				if (movePathVisualiser != null) {
					movePathVisualiser.setVertices(null);
				}
			}
		} catch (Exception ex) {
			String msg = String.format("Computer[%s].Move() err=%d, %s", getName(), err, ex.getMessage());
			CoreApplication.logMsg(msg, true);
		}

	}

	/**
	 * Manhattan distance with each axis truncated: dx 3.9 and dy -2.5 give 3 + 2 = 5. A target
	 * object takes precedence over the destination; -1 means neither is set.
	 */
	public double targetDistance() {
		PointF target = null;
		if (targetObject != null) {
			target = targetObject.getPosition();
		} else {
			target = destinationPos;
		}

		if (target == null) {
			return -1;
		}

		int offsetX = (int) (this.getPosition().x - target.x);
		int offsetY = (int) (this.getPosition().y - target.y);

		return Math.abs(offsetX) + Math.abs(offsetY);
	}

	public void targetTest() {
		double distance = targetDistance();
		if (distance < 0) {
			return;
		}
		// Hits within 27 of an object or 23 of a point. When both are set, both checks use the
		// distance to the object.
		if (targetObject != null) {
			if (distance <= 27) {
				this.targetHit();
			}
		}

		if (destinationPos != null) {

			if (distance <= 23) {
				this.targetHit();
			}
		}
	}

	/**
	 * Ends any fade; fade mode 1 also restores the size saved when the fade started.
	 */
	public void targetHit() {
		mover.reset();
		if (computerFadeStatus > 0) {
			if (computerFadeStatus == 1) {
				setSize(computerFadeSizeOrig);
			}
			computerFadeStatus = 0;
		}
	}

	public void setTargetObject(SceneElement target) {
		if (destinationPos != null) {
			destinationPos = null;
		}
		targetObject = target;
	}

	@Override
	public void gameStepFadeIn(double seconds) {
		// Keeps operating during fade-in, so the sprite moves while it appears.
		super.gameStepFadeIn(seconds);
		gameStepOperate(seconds);
	}

	public void eat(Food food) {
		targetObject = null;
		targetDelay = 0;
		goHome();
	}

	void setHome(PointF home) {
		homePosition = home;
	}

	void goHome() {
		if (targetObject != null) {
			targetObject = null;
		}
		// When no home was set, this clears the destination.
		destinationPos = homePosition;
	}

	@Override
	public void render() {

		if (computerFadeStatus > 0) {

			double distance = targetDistance();

			// Within 10 the fade finishes: alpha snaps to 1 in mode 1 and to 0 in mode 2.
			if (distance < 10) {

				fadeRatio = (computerFadeStatus == 1) ? 1 : 0;
				setFadeAlpha((float) fadeRatio);
				computerFadeStatus = 0;

			} else {
				// Fraction of the starting distance already covered. Start 200 and now 50 give
				// 0.75, so size and alpha factor 0.3 + 0.75·0.7 = 0.825; mode 2 inverts this to
				// 0.25, giving 0.475.
				double ratio = (distance >= 0) ? (computerFadeStartDist - distance) / computerFadeStartDist : 0;

				if (ratio < 0) {
					ratio = 0;
				}
				if (ratio > 1) {
					ratio = 1;
				}

				if (computerFadeStatus == 2) {
					ratio = 1 - ratio;
				}

				fadeRatio = ratio;
				if (computerFadeSizeOrig != null) {

					getSize().x = computerFadeSizeOrig.x * (float) (0.3d + ratio * 0.7d);
					getSize().y = computerFadeSizeOrig.y * (float) (0.3d + ratio * 0.7d);
					setFadeAlpha((float) (0.3d + ratio * 0.7d));
				}
			}

		}
		super.render();
	}
}
