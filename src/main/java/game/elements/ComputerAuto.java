/*
 * A Computer that moves only left or right and hands arrival handling to its parent PoliceAction.
 * Each leg heads straight toward the target or destination x for a random 1.33–2.10 seconds.
 * Distance is measured along x only, and the area check always passes.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.elements.player.NeonPlayer;

import java.util.LinkedList;
import java.util.List;

public class ComputerAuto extends Computer {
	
	PointF leavePosition = null;

	List<NeonPlayer> arrestedPlayers = new LinkedList<>();
	
	public ComputerAuto() {
		super();

		this.setzOrder(5);
	}
	
	@Override
	public PoliceAction getParent() {
		return (PoliceAction) super.getParent();
	}


	@Override
	public void targetHit() {
		getParent().targetHit(this);
	}

	@Override
	public void targetMove() {
		if (targetObject == null) {
			return;
		}

		PointF target = targetObject.getPosition();

		// Heading 0 is right and 180 is left; setDirection flips the sprite for 180.
		setDirection(getPosition().x < target.x ? 0f : 180f);

		// Random leg length in the range [1.33, 2.10) seconds.
		moveInterval = (CoreApplication.rand.nextDouble() * 0.77d + 1.33d);

		this.setStopAxes(target);

		this.setMoving(true);
	}

	@Override
	public void destinationMove() {
		if (getParent().getCommand() == PoliceAction.Command.ARRIVE && getParent().targetPlayer != null) {
			// follow the moving target player
			destinationPos.x = getParent().targetPlayer.getPosition().x;
		}

		// destinationPos must be non-null here, as it is when program calls this method.
		setDirection(getPosition().x < destinationPos.x ? 0f : 180f);

		moveInterval = (CoreApplication.rand.nextDouble() * 0.77d + 1.33d);

		this.setStopAxes(destinationPos);

		this.setMoving(true);
	}

	@Override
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

		//horizontal
		int offsetX = (int) (this.getPosition().x - target.x);

		// Only x counts, truncated: an offset of -26.7 gives 26, within the 27 hit range.
		return Math.abs(offsetX);
	}

	@Override
	public boolean isInArea(PointF point, RectF border) {
		// Reports every point as inside, whatever the border.
		return true;
	}
}
