/*
 * Runs one pacman player in the neon game. Each gameStep moves it in two half steps, collects
 * nearby food into the game's shared eatenFood list, and then eats each item. Burgers raise its
 * size, beer and glasses raise wobbly, medikits are queued, and dollars are kept. When size and
 * wobbly together get high enough the player enters detox: it joins the game's drunkPlayers list,
 * shrinks back, and calls recallAuto once both values fall to their midpoints. render picks one of
 * 13 prebuilt mouth textures from mouthTime and idleTime, so initGraphic must fill phaseTextures
 * before initRendering or render run.
 */
package game.elements.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseActivity;
import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.BaseGame;
import game.GameHelper;
import game.NeonGame;
import game.PlayerInfo;
import game.RemoteDevice;
import game.SpriteFactory;
import game.elements.ComputerAuto;
import game.elements.ComputerPolicajt;
import game.elements.EffectBubble;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.Room;
import game.elements.SceneElement;
import game.elements.SpecFood;
import game.geometry.Calculate;
import game.graphics.ColorCategory;
import game.graphics.NeonTexture;
import game.graphics.NeonTextureSegment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import media.MediaManager;

public class NeonPlayer extends Player {
	private int MAXFATTY    = 9;
	private int MAXWOBBLY   = 6;
	private int EXTMAXWOBBLY = 3;
	/**
	 * A random value from 2.3 up to 4.0 seconds per instance, so idle players start their slow
	 * mouth cycle at different moments.
	 */
	private float IDLE_TIME_LIMIT =  CoreApplication.rand.nextFloat()*1.7f + 2.3f;
	private float MOUTH_PHASE_TIME = 0.23f;
	/**
	 * Length in seconds, from 3.3 up to 5.0, of one full open and close while idle.
	 */
	private float MOUTH_IDLE_TIME = CoreApplication.rand.nextFloat()*1.7f + 3.3f;
	/**
	 * When false, isActive is false, gameStep skips eating, and the player drifts with random
	 * wobble and wall collision instead.
	 */
	public boolean hasControl = true;
	public ComputerPolicajt policajt = null;
	public ComputerAuto targetAuto = null;
	/**
	 * Amount by which playerSize exceeds 45, taken off one axis of the drawn size.
	 */
	private float fatty = 0;
	private float wobbly = 0;
	private boolean bNaselJidlo, bNaselDrink, bSpecFood;
	private float idleTime = 0, mouthTime = 0;
	/**
	 * Distance budget left for the glass speed boost; extraSpeedValue is what getSpeed adds while
	 * it lasts.
	 */
	private float extraSpeedInterval = 0;
	private int extraSpeedValue = 0;
	/**
	 * wobblyAngle is the target heading offset, and smoothWobbly eases toward it and is added in
	 * getDirection.
	 */
	private float wobblyAngle = 0;
	private float smoothWobbly = 0;
	private float scoreFactor = 0;

	public NeonPlayer(PlayerInfo playerInfo, RemoteDevice remoteDevice) {
		super(playerInfo, remoteDevice);

		ResetSize();
		ResetSpeed();
		detox = false;

		setBoundingArea(BaseGame.game().getGameArea());
		if (remoteDevice != null) {
			// jmeno
			setName("remote-player");
			// The last two flutter arguments are a tenth of those used for the local player.
			initFlutterEffect(3.0f, 2.0f, 0, 0, 0.07f, 0.13f);
		} else {
			// jmeno
			setName("pacman");
			initFlutterEffect(3.0f, 2.0f, 0, 0, 0.7f, 1.3f);
		}
	}

	@Override
	public boolean isActive() {
		return super.isActive() && hasControl;
	}

	@Override
	public float getSpeed() {
		return super.getSpeed() + extraSpeedValue;
	}

	public float getPlayerSize() {
		return playerSize;
	}

	public void ResetSize() {
		playerSize = STANDARDSIZE;
		setAdaptSize(getSize());
	}

	public void ResetSpeed() {
		playerSpeed = STANDARDSPEED;
	}

	private float playerSize;

	private float playerSpeed;

	/**
	 * Raw movement heading; getDirection adds smoothWobbly and is what render rotates the sprite
	 * by.
	 */
	public float getMoveDirection(){
		return super.getDirection();
	}

	@Override
	public float getDirection(){
		return super.getDirection()+smoothWobbly;
	}

	@Override
	public void onRemove(){
		super.onRemove();

		// Clears detox so a removed player leaves drunkPlayers and frees callPolicePlayer.
		setDetox(false);
	}

	private boolean detox;

	/**
	 * Repeated calls with the same value change nothing, because of the contains checks. The first
	 * drunk player claims callPolicePlayer only when it is empty, and clearing releases it only if
	 * this player holds it.
	 */
	public void setDetox(boolean detox) {
		this.detox = detox;

		if(detox == true && !NeonGame.game().drunkPlayers.contains(this)){
			NeonGame.game().drunkPlayers.add(this);

			if(NeonGame.game().callPolicePlayer==null)
				NeonGame.game().callPolicePlayer=this;
		}else if(detox==false && NeonGame.game().drunkPlayers.contains(this)){
			NeonGame.game().drunkPlayers.remove(this);

			if(NeonGame.game().callPolicePlayer==this)
				NeonGame.game().callPolicePlayer=null;
		}
	}

	public void detoxize(){
		ResetSize();
		ResetSpeed();

		setDetox(false);
	}

	private int TEX_SIZE = 256;
	int TEX_PHASES = 13;
	private MultisegmentTexture[] phaseTextures = new MultisegmentTexture[TEX_PHASES];

	public MultisegmentTexture[] getPhaseTextures(){
		return phaseTextures;
	}

	/**
	 * Draws three 256 by 256 layers into the inner 90% of the bitmap, passing layer numbers 1 to
	 * 3. Layer 0 is tinted as primary, layer 1 as secondary and layer 2 as border, and all three
	 * go into one segment.
	 */
	private MultisegmentTexture drawGraphic(float x, float angle) {
		MultisegmentTexture graphic = new MultisegmentTexture();

		NeonTextureSegment seg = new NeonTextureSegment();
		for (int layer = 0; layer < 3; layer++) {

			Bitmap bitmap = Bitmap.createBitmap(TEX_SIZE, TEX_SIZE, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0);
			Canvas canvas = new Canvas(bitmap);
			RectF r = new RectF(0.05f * TEX_SIZE, 0.05f * TEX_SIZE, 0.95f * TEX_SIZE, 0.95f * TEX_SIZE);

			BaseGame.helper().drawPacmanLayer(canvas, r, getPlayerInfo().getPlayerColor(), layer + 1, 0, x, angle);

			ColorCategory layerCat=ColorCategory.BORDER;
			switch(layer){
			case 0:
				layerCat=ColorCategory.PRIMARY_COLOR;
				break;
			case 1:
				layerCat=ColorCategory.SECONDARY_COLOR;
				break;
			default:
				layerCat=ColorCategory.BORDER;
			}
			NeonTexture tex = new NeonTexture(layerCat);
			tex.setBitmap(bitmap);

			seg.addTexture(tex);
		}

		graphic.appendSegment(seg);

		return graphic;
	}

	@Override
	public void initGraphic() {
		for (int i = 0; i < TEX_PHASES; i++) {
			// The angle steps through 0 to 1 in twelfths: i=0 gives 0 and i=12 gives 1.
			phaseTextures[i] = drawGraphic(0, i / (float)(TEX_PHASES - 1));
		}
	}

	@Override
	public void initRendering(){
		for(int i = 0; i<TEX_PHASES; i++){
			BaseGame.scene().addGLElement(phaseTextures[i]);
		}
	}

	@Override
	public void deinitRendering(){
		for(int i = 0; i<TEX_PHASES; i++){
			BaseGame.scene().removeGLElement(phaseTextures[i]);
		}
	}

	@Override
	public void render() {
		int phaseIndex = -1;
		int step = 0;

		try {

			if (!visible || !playerAlive)
				return;

			float phase = 0;
			// While the player has moved recently, the mouth only toggles: phase 0 in the first
			// half of MOUTH_PHASE_TIME and 1 in the second, so only textures 0 and 12 show. While
			// idle, f runs from 0 to 2 over one MOUTH_IDLE_TIME and phase forms a triangle.
			// Example with MOUTH_IDLE_TIME 4: idle 1 s past the limit gives f 0.5 and index 6, and
			// 3 s past gives f 1.5, phase 0.5 and index 6 again.
			if (idleTime < IDLE_TIME_LIMIT) {
				phase = mouthTime > MOUTH_PHASE_TIME / 2 ? 1.0f : 0;
			} else {
				float f = (idleTime - IDLE_TIME_LIMIT) * 2 / MOUTH_IDLE_TIME;
				phase = f > 1.0f ? 2 - f : f;
			}
			phaseIndex = (int) ((TEX_PHASES - 1) * phase);
			if (phaseIndex > TEX_PHASES - 1)
				phaseIndex = TEX_PHASES - 1;

			setGlElement(getPhaseTextures()[phaseIndex]);

			for (int layer = 0; layer < 3; layer++) {
				ColorCategory layerCat=ColorCategory.BORDER;
				switch(layer){
				case 0:
					layerCat=ColorCategory.PRIMARY_COLOR;
					break;
				case 1:
					layerCat=ColorCategory.SECONDARY_COLOR;
					break;
				default:
					layerCat=ColorCategory.BORDER;
				}
				// Layer colours are recomputed every frame from the player colour and the wobbly
				// value gameStep stores in PlayerInfo.
				getPhaseTextures()[phaseIndex].setColor(layerCat, BaseGame.helper().getPacmanColor(getPlayerInfo().getPlayerColor(), layer + 1, getPlayerInfo().getWobbly()));
			}

			step = 1;

			float dir = getControllerDirection();
			boolean flip = getFlipY();
			while(dir < 0)
				dir += 360.0f;
			while(dir > 360.0f)
				dir -= 360.0f;

			// Hysteresis: the flip turns on only strictly between 91 and 269 degrees and off only
			// below 89 or above 271. This leaves 2-degree dead bands around vertical so jitter
			// there cannot toggle it.
			if(flip && (dir < 89.0f || dir > 271.0f))
				setFlipY(false);
			if(!flip && (dir > 91.0f && dir < 269.0f))
				setFlipY(true);
			setRotation(getDirection(), 0.0f, 0.0f);

			super.render();

		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "NeonPlayer.render() '%s' phaseIndex=%d, err=%d, %s", getName(), step, phaseIndex, e.getMessage()));
		}
	}

	/**
	 * Sends the cops of a targeting car back and cancels this player's police action, then always
	 * detoxizes, which also clears detox.
	 */
	public void recallAuto() {
		CoreApplication.logMsg("Player.recallAuto()");
		if (targetAuto != null) {
			targetAuto.getParent().CopsGoToCar();
			NeonGame.game().CancelPoliceAction(this);
			targetAuto = null;
		}
		detoxize();
	}

	/**
	 * Takes a full MAXWOBBLY off wobbly and half the size range off playerSize, flooring both. It
	 * then tells only the first police action that is chasing this player, not waiting or
	 * recalling, to return to its car.
	 */
	public void useMedikit() {
		wobbly -= MAXWOBBLY;
		if (wobbly < 0)
			wobbly = 0;

		playerSize -= (float) (MAXSIZE - STANDARDSIZE) / 2;
		if (playerSize < STANDARDSIZE)
			playerSize = STANDARDSIZE;

		for (PoliceAction action : NeonGame.game().policeActions) {
			if (action.getTargetPlayer() == this && action.getCommand() != PoliceAction.Command.WAIT && action.getCommand() != PoliceAction.Command.RECALL) {
				action.CopsGoToCar();
				break;
			}
		}
	}

	/**
	 * Uses Manhattan distance on truncated coordinates: dx 15 and dy -8 sum to 23 and count. The
	 * contains check stops an item found after both half moves from being eaten twice.
	 */
	public void CheckForFood() {
		PointF pl = getPosition();
		for (PacFood f : NeonGame.game().foodElements) {
			int dx = (int) (pl.x - f.getPosition().x);
			int dy = (int) (pl.y - f.getPosition().y);
			if (Math.abs(dx) + Math.abs(dy) <= 23) {
				if(!NeonGame.game().eatenFood.contains(f))
					NeonGame.game().eatenFood.add(f);
			}
		}
	}

	/**
	 * While moving under control, mouthTime wraps modulo MOUTH_PHASE_TIME and idle time resets.
	 * Otherwise idle time grows, and jumps straight to the limit when a policajt is attached. On
	 * crossing the limit, an open mouth skips half a cycle so the idle triangle starts at phase 1
	 * (f=1). The final loop wraps idleTime into the range from the limit to one cycle past it.
	 */
	private void klapatPusou(double intervalSecs) {
		if (isMoving() && hasControl) {
			mouthTime += intervalSecs;
			while (mouthTime > MOUTH_PHASE_TIME){
				mouthTime -= MOUTH_PHASE_TIME;
			}

			idleTime = 0;
		} else {
			boolean before = idleTime >= IDLE_TIME_LIMIT;
			idleTime += intervalSecs;
			if (!before && policajt != null)
				idleTime = IDLE_TIME_LIMIT;
			boolean after = idleTime >= IDLE_TIME_LIMIT;
			if (!before && after) {
				if (mouthTime >= MOUTH_PHASE_TIME / 2) {
					idleTime += MOUTH_IDLE_TIME / 2;
					mouthTime = MOUTH_PHASE_TIME / 2;
				} else
					mouthTime = 0;
			}
			while (idleTime > IDLE_TIME_LIMIT + MOUTH_IDLE_TIME)
				idleTime -= MOUTH_IDLE_TIME;
		}
	}

	@Override
	public void gameStepOperate(double intervalSecs) {}

	@Override
	public void gameStep(double intervalSecs) {
		int step = 0;
		int points = 0;
		try{
			super.gameStep(intervalSecs);

			// super.gameStep has already run; while paused only the mouth animation advances.
			if(BaseGame.state().isGamePaused()){
				klapatPusou(intervalSecs);
				return;
			}

			if (isMoving() && hasControl && playerAlive) {
				step = 1;

				if (!visible)
					visible = true;

				setDirection(-getControllerDirection());

				// The boost interval drains with distance travelled, including the boost itself.
				// The boost value is cut back in proportion to what remains, and both reset to
				// zero once the interval runs out.
				if (extraSpeedInterval > 0) {
					extraSpeedInterval -= (getSpeed() * 100.0f * intervalSecs) / GameHelper.GAME_HEIGHT;
					if (extraSpeedValue / 87 > extraSpeedInterval / GameHelper.GAME_HEIGHT)
						extraSpeedValue = (int) (extraSpeedInterval * 87.0f / GameHelper.GAME_HEIGHT);
					if (extraSpeedInterval < 0){
						extraSpeedInterval = 0;
						extraSpeedValue = 0;
					}
				}

				step = 2;
				// food is worth more while police chase players, and more for each extra chaser
				boolean chased = false;
				int chasers = 0;
				// One chaser on this player gives 1.5 and two give 2.0. chased becomes true when
				// any policeman targets any Player, not only this one.
				for (PoliceAction action : NeonGame.game().policeActions) {
					for (ComputerPolicajt pp : action.policeElements) {
						if (pp.targetObject == this)
							chasers++;
						if (pp.targetObject instanceof Player)
							chased = true;
					}
				}
				scoreFactor = 1.0f;
				if (chased)
					scoreFactor = 1.0f + 0.5f;
				if (chasers > 1)
					scoreFactor += (chasers - 1) * 0.5f;

				step = 3;

				bNaselDrink = false;
				bNaselJidlo = false;
				bSpecFood = false;
				// Reset so that only medikits eaten during this step are applied below.
				iMedikit = 0;

				NeonGame.game().eatenFood.clear();

				getSpeed();

				// Splitting the move and checking food after each half also catches food near the
				// middle of a long step.
				double movePart = intervalSecs/2;

				move(movePart);

				step = 4;

				CheckForFood();

				step = 5;

				move(movePart);

				step = 6;

				CheckForFood();

				step = 7;

				for (PacFood foodFound : NeonGame.game().eatenFood) {
					this.eat(foodFound);
					points += foodFound.getScore(scoreFactor);

					BaseActivity.updateScoreView();
				}

				NeonGame.game().eatenFood.clear();

				// Each queued medikit is applied in turn; while in detox under control it also
				// recalls the police.
				while (iMedikit > 0) {
					useMedikit();
					iMedikit--;
					if(detox && hasControl){
						recallAuto();
						setDetox(false);
					}
				}

				// Sounds play only when the eaten food scored points.
				if (points > 0) {
					getPlayerInfo().addScore(points);

					step = 25;
					if (bNaselJidlo)
						BaseGame.mediaManager().play(MediaManager.Media.FX_BEER);
					step = 26;
					if (bNaselDrink)
						BaseGame.mediaManager().play(MediaManager.Media.FX_INFOTRON);
				}
			}

			step = 10;
			if (isMoving() && hasControl) {
				step = 11;

				// wobblyAngle decays toward 0 at 123 degrees per second, and smoothWobbly follows
				// it at up to 360 degrees per second. Once the target is 0, a new one is -1, 0 or
				// 1 times 0..7 times wobbly; for example wobbly 2 with picks 1 and 5 gives 10
				// degrees.
				if (wobblyAngle != 0) {
					float delta = (float) intervalSecs * 123;
					if (wobblyAngle > 0) {
						if ((wobblyAngle -= delta) < 0)
							wobblyAngle = 0;
					} else {
						if ((wobblyAngle += delta) > 0)
							wobblyAngle = 0;
					}
				}

				if (wobblyAngle != smoothWobbly) {
					float delta = (float) intervalSecs * 360;
					if (wobblyAngle > smoothWobbly)
						smoothWobbly = Math.min(wobblyAngle, smoothWobbly + delta);
					else
						smoothWobbly = Math.max(wobblyAngle, smoothWobbly - delta);
				}

				if (wobblyAngle == 0)
					wobblyAngle = (CoreApplication.rand.nextInt(3) - 1) * CoreApplication.rand.nextInt(8) * wobbly;
			}

			step = 11;

			klapatPusou(intervalSecs);

			// Without control, smoothWobbly moves 5 degrees per call whatever the interval, and a
			// new target from -66 to 66 is drawn once it is reached.
			if (!hasControl) {

				step = 12;

				if (wobblyAngle > smoothWobbly)
					smoothWobbly = Math.min(wobblyAngle, smoothWobbly + 5);
				else if (wobblyAngle < smoothWobbly)
					smoothWobbly = Math.max(wobblyAngle, smoothWobbly - 5);

				if (wobblyAngle == smoothWobbly)
					wobblyAngle = CoreApplication.rand.nextInt(133) - 66;

				if (isMoving())
					collideWall();
			}

			// Per call, size shrinks by 0.07 while moving or 0.01 while still, down to
			// STANDARDSIZE, and speed recovers five times that amount. The police are recalled
			// once size and wobbly are both at or below the midpoints of their ranges.
			if (detox) {
				step = 13;

				float toDec = isMoving() ? 0.07f : 0.01f;

				if (playerSize > STANDARDSIZE + toDec)
					playerSize -= toDec;
				else
					playerSize = STANDARDSIZE;
				fatty = playerSize > 45 ? playerSize - 45 : 0;
				if (playerSpeed < STANDARDSPEED)
					playerSpeed += toDec * 5;
				if (playerSpeed > STANDARDSPEED)
					playerSpeed = STANDARDSPEED;

				step = 14;

				if(playerSize <= (STANDARDSIZE + MAXSIZE) / 2 && wobbly <= MAXWOBBLY / 2){
					recallAuto();
				}
			}
			step = 20;
			// Both values are fractions of their range. wobbly can reach MAXWOBBLY + EXTMAXWOBBLY
			// (9), so wobblyFraction can reach 1.5. Example: wobbly 4 (0.67) with size fraction 0.7
			// sums to 1.37 and starts detox.
			float sizeFraction = (playerSize - STANDARDSIZE) / (MAXSIZE - STANDARDSIZE);
			float wobblyFraction = wobbly / MAXWOBBLY;
			// wobblyFraction must also exceed 0.5, that is wobbly above 3, so size alone never
			// starts detox.
			if (wobblyFraction > 0.5f && sizeFraction + wobblyFraction > 1.3f) {
				if (!detox) {
					step = 21;
					setDetox(true);
				}
			}

			step = 23;
			// Wobbly fades by a fixed amount per call, not scaled by the interval.
			float toDec = isMoving() ? 0.003f : 0.001f;
			if (wobbly > toDec)
				wobbly -= toDec;
			else
				wobbly = 0;

			setSpeed(playerSpeed);
			// fatty squashes the axis across the direction of travel: playerSize 50 gives fatty 5,
			// so a horizontal player is 50 by 45.
			getSize().x = (int) playerSize;
			getSize().y = (int) playerSize;
			if (fatty > 0) {
				if (isHorizontal())
					getSize().y = (int) (playerSize - fatty);
				else
					getSize().x = (int) (playerSize - fatty);
			}

			if (points > 0)
				sendScore();

		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "NeonPlayer.gameStep() name=%s err=%d msg=%s", getName(), step, e.getMessage()), true);
		} finally {
			// Runs even when a step throws, so render colours and sendScore read current values.
			getPlayerInfo().setPlayerSize(playerSize);
			getPlayerInfo().setWobbly(wobbly);
		}

	}

	private int iMedikit;

	/**
	 * Spins the dollar at a speed from 277 up to 610 with a random sign, turns off its leave
	 * blink, tracks it in dolarElements and keeps it for 13.7 to 17.4 seconds.
	 */
	private void eatDolar(SpecFood f) {
		float spin = CoreApplication.rand.nextFloat() * 333.0f + 277.0f;
		f.setRotation(0.0f, spin * (CoreApplication.rand.nextInt(2) == 0 ? 1 : -1), spin / 7.0f, 70);
		f.setColor(0xFFC000C0);
		f.blinkOnLeaving = false;
		NeonGame.game().dolarElements.add(f);
		f.timeToLive = 13.7f + CoreApplication.rand.nextFloat() * 3.7f;
	}

	/**
	 * A burger from size 47 makes 48, fatty 3, and a speed of STANDARDSPEED minus 9. Beer and
	 * glasses add 1 to wobbly, up to 9. A glass refills the boost interval to 5000 and adds 87 to
	 * the boost value, so a second glass would reach 174 and is held at 144. Medikits are only
	 * counted here and applied in gameStep.
	 */
	public void eat(PacFood f) {
		MediaManager.Media fxID = null;
		int step = 1;
		try {
			switch (f.getType()) {
			case BURGER:
				bNaselJidlo = true;
				if ((playerSize += 1) > MAXSIZE)
					playerSize = MAXSIZE;
				fatty = playerSize > 45 ? playerSize - 45 : 0;
				if (fatty > MAXFATTY)
					fatty = MAXFATTY;
				playerSpeed = STANDARDSPEED - fatty * 3.0f;
				break;
			case BEER:
				bNaselDrink = true;
				if ((wobbly += 1) > MAXWOBBLY + EXTMAXWOBBLY)
					wobbly = MAXWOBBLY + EXTMAXWOBBLY;
				break;
			case MEDIKIT:
				iMedikit++;
				bSpecFood = true;
				fxID = MediaManager.Media.FX_MEDIKIT;
				break;
			case GLASS:
				bSpecFood = true;
				if ((wobbly += 1) > MAXWOBBLY + EXTMAXWOBBLY)
					wobbly = MAXWOBBLY + EXTMAXWOBBLY;
				fxID = MediaManager.Media.FX_COCKTAIL;
				extraSpeedInterval = 5000;
				if ((extraSpeedValue += 87) > 144)
					extraSpeedValue = 144;
				break;
			case DOLAR:
				bSpecFood = true;
				fxID = MediaManager.Media.FX_DOLAR;
				break;
			default:
				break;
			}
			step = 2;
			// The room supplies a replacement item; a slot already marked free is logged. When
			// wobbly is above 4, the new item spins.
			if (f.getParent() instanceof Room) {
				Room r = (Room) f.getParent();
				if(r.foodPlacesFree[f.tileIdx]==true)
					CoreApplication.logMsg(String.format(Locale.ENGLISH, "NeonPlayer.eat() foodPlacesFree[%d]==true!",f.tileIdx));
				PacFood newFood = r.eatObject(f, this);
				if (newFood != null && wobbly > MAXWOBBLY * 2.0f / 3.0f) {
					float spin = 277.0f + CoreApplication.rand.nextFloat() * 333.0f;
					newFood.setRotation(0.0f, spin * (CoreApplication.rand.nextInt(2) == 0 ? 1 : -1), spin/7.0f);
				}
			}
			step = 3;
			// The bubble shows the same points gameStep adds to the score, and is 1.5 times larger
			// for special food.
			int pointsFinal = f.getScore(scoreFactor);

			if (pointsFinal > 0) {
				String pointsStr = String.format("%d", pointsFinal);
				EffectBubble effect = new EffectBubble(f.getPosition(), -1);
				if(f instanceof SpecFood)
					effect.sizeFactor = 1.5f;
				effect.setText(pointsStr);
				effect.setColor(getPlayerInfo().getBubbleColor());

				BaseGame.scene().addElement(effect);
			}
			step = 4;
			// Special food leaves foodElements here. Dollars go through eatDolar; other special
			// items spin and leave.
			if (f instanceof SpecFood) {
                SpecFood spec = (SpecFood) f;
                if(spec.getType() == Food.Type.DOLAR){
					eatDolar(spec);
				}else{
					float spin = 277.0f + CoreApplication.rand.nextFloat() * 333.0f;
					spec.setRotation(0.0f, spin * (CoreApplication.rand.nextInt(2) == 0 ? 1 : -1), spin/7.0f);
					spec.timeToLive = 20;
					f.elementLeave(5);
				}
				if (NeonGame.game().foodElements.contains(f)) {
					NeonGame.game().foodElements.remove(f);
				}
			}

			if (fxID != null)
				BaseGame.mediaManager().play(fxID);

			step = 12;
			// These flags stay set for the rest of the gameStep, so later eats in the same step
			// also vibrate.
			if(bNaselJidlo || bNaselDrink || bSpecFood){
				long[] pattern = {0, 11};
				BaseGame.game().vibrate(pattern, -1);
			}
		}catch(Exception e){
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "NeonPlayer.eat() name=%s err=%d msg=%s", getName(), step, e.getMessage()), true);
		}
	}
	
	@Override
	public void die() {
		super.die();
		
		// Plays the death sound 1333 ms later on a separate timer thread, which cancels itself
		// after firing.
		Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
            	BaseGame.mediaManager().play(MediaManager.Media.FX_DEATH);
            	timer.cancel();
            }
        };
        timer.schedule(timerTask, 1333L);
	}

	@Override
	public void sendScore() {
		// Stores the latest wobbly so the score sent includes it.
		getPlayerInfo().setWobbly(wobbly);

		super.sendScore();
	}

	@Override
	public void setControllerDirection(float controllerDirection) {
		// A reversal to within 1 degree of the opposite direction toggles the flip at once.
		float fromOpposite = Math.abs(Calculate.normalizeAngle(getControllerDirection() - controllerDirection + 180));
		if(fromOpposite < 1.0f) {
			setFlipY(!getFlipY());
		}
		super.setControllerDirection(controllerDirection);
	}

	@Override
	public void stopActions(){
		
	}

	@Override
	public void reincarnate() {
        
		BaseGame.mediaManager().play(MediaManager.Media.FX_DEATH);
        
		// The arrow points right for a player with x below 500, is shifted half its width that
		// way, and then leaves.
		boolean right = getPosition().x < 500;
		SceneElement arrow = SpriteFactory.createPlayerArrow(right);

		arrow.getPosition().x = getPosition().x;
		if(right)
			arrow.getPosition().x += arrow.getSize().x / 2.0f;
		else
            arrow.getPosition().x -= arrow.getSize().x / 2.0f;
		
		arrow.setColor(getPlayerInfo().getPlayerColorValue());
		arrow.elementLeave(10);
        
		BaseGame.scene().addElement(arrow);
	}
}
