package game.elements.player;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.elements.LivingElement;
import game.elements.Sprite;

import java.util.Locale;

/**
 * A controllable sprite tied to a PlayerInfo. A non-null RemoteDevice marks a remote player, which
 * gets score, collision and death messages instead of local vibration.
 */
public abstract class Player extends Sprite implements LivingElement {

    static int STANDARDSPEED = 187;
    int STANDARDSIZE = 40;
    int MAXSIZE = (int)(STANDARDSIZE * 1.333);
    public boolean playerAlive = true;
	public boolean visible = true;
    public int playerColor = 0;
    public double timeToGameover = 0; // set when dying

	// direction of the remote or touch controller
	private float controllerDirection = 90;
	private int collideVibInterval = 0;

	private final PlayerInfo playerInfo;
	private RemoteDevice remoteDevice;

	public Player(PlayerInfo playerInfo, RemoteDevice remoteDevice) {
		super();
		this.playerInfo = playerInfo;
		this.remoteDevice = remoteDevice;
		setzOrder(7);
	}

    /**
     * @return PlayerInfo for the player.
     */
	public PlayerInfo getPlayerInfo() {
		return playerInfo;
	}

    /**
     * @return true if the player is currently active (neither dead nor invisible).
     */
	public boolean isActive() {
		return visible && playerAlive;
	}

    public static int getBaseSpeed() {
        return STANDARDSPEED;
    }

	/**
	 * @return the direction of the controller.
	 */
	public float getControllerDirection() {
		return controllerDirection;
	}

	/**
	 * @param controllerDirection the new direction of the controller
	 */
	public void setControllerDirection(float controllerDirection) {
		this.controllerDirection = controllerDirection;
	}

	public RemoteDevice getRemoteDevice() {
		return remoteDevice;
	}

	public void controllerChanged() {
		Controller controller = getPlayerInfo().getController();
		if (controller == null) {
			CoreApplication.logMsg(String.format("Player[%s].controllerChanged() controller == null", getName()));
			return;
		}

		controller.setChanged(false);

		// sum of the unit vectors of all pressed buttons
		double x = 0;
		double y = 0;
		// Opposite buttons cancel: 0° and 180° sum to about (0,0), which stops the player. 0° plus
		// 90° gives (1,1), a 45° direction.
		if (!controller.getButtons().isEmpty()) {
			for (Controller.Button button : controller.getButtons()) {
				double angle = button.getAngle() * Math.PI/180.0;
				x += Math.cos(angle);
				y += Math.sin(angle);
			}
		}

		if ((Math.abs(x) < 1e-6) && (Math.abs(y) < 1e-6)) {
			setMoving(false);
		} else {
			// atan2 yields degrees between -180 and 180.
			double targetDirection = Math.atan2(y, x) * 180.0 / Math.PI;
			setControllerDirection((float) targetDirection);
			// The sprite direction gets the negated angle, so a controller direction of 90 becomes
			// -90 here.
			setDirection((float) -targetDirection);
			setMoving(true);
		}
	}

	/**
	 * Called when the player loses a life.
	 */
	public void lostLife() {
		CoreApplication.logMsg(String.format(Locale.ENGLISH,"Player[%s].lostLife() score=%d, lives=%d",getName(),playerInfo.getScore(), playerInfo.getLives()), true);
		stopActions();
		if (playerInfo == null) return;
		playerInfo.lostLife();
		// With lives left, the player respawns and the score is sent now. Otherwise die() sends
		// it.
		if (playerInfo.getLives() > 0) {
			reincarnate();
			sendScore();
		} else {
			die();
		}
		BaseActivity.updateScoreView();
	}

	@Override
	public void die() {
		// Runs only once. Later calls neither log nor restart the game-over countdown.
		if (!playerAlive) return;
        int err = 0;
		try {
			playerAlive = false; // considered dead, no further processing
			CoreApplication.logMsg("Player[" + getName() + "].die() score=" + playerInfo.getScore(), true);
			err = 1;
			// gameStep counts this down by elapsedTime and ends the game for this player when it
			// reaches zero.
			timeToGameover = 3;
			err = 2;
			sendScore();
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,"Player.die() err=%d msg=%s", err, e.getMessage()), true);
		}
	}

	public void sendScore() {
		if (remoteDevice != null) { // only send for remote players
			BaseApplication.getControlHandler().txPlayerInfo(remoteDevice);
		}
	}

	@Override
	public void collideWall() {
		if (remoteDevice != null) {
			BaseApplication.getControlHandler().txCollision(remoteDevice, 1);
		} else if (collideVibInterval == 0) {
			long[] pattern = {0, 13};
			BaseGame.game().vibrate(pattern, -1);
			collideVibInterval = CoreApplication.rand.nextInt(4);
		} else {
			collideVibInterval--;
		}
	}

	/**
	 * Counts down the time after dying and ends the game for this player when it runs out.
	 */
	@Override
	public void gameStep(double elapsedTime) {
		if (timeToGameover > 0) {
			// Clamped to exactly 0 so the branch below runs once. After that the outer check is
			// false, so GameOver is not called again.
			if ((timeToGameover -= elapsedTime) < 0) timeToGameover = 0;
			if (timeToGameover == 0) {
				BaseGame.game().GameOver(this);
				if (remoteDevice != null) {
					// The remote notification is posted to the UI thread, while GameOver above
					// runs on the calling thread.
					BaseGame.activity().runOnUiThread(()->{
						BaseApplication.getControlHandler().playerDie(remoteDevice);
					});
				}
			}
		}
		super.gameStep(elapsedTime);
	}
}
