/*
 * Plays games in the running app through NeonHost. startGame() switches on the local player and
 * taps the selection screen's start bar. Tests then press the pad with synthetic touches on the
 * ControlView, or put food, bubbles and police actions straight into the game's lists, and run
 * frames until a condition holds. Each frame moves the looper clock 16 ms, so every wait is
 * counted in frames.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.NeonHost;
import cz.broukpytlik.neonbase.R;
import game.elements.ComputerPolicajt;
import game.elements.EffectBubble;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.player.NeonPlayer;
import game.elements.player.Player;

/**
 * Issue 5: a game played in the running app, with frames driven as the start does. Under
 * Robolectric the app's clock is the looper's, so game time passes only with frames.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {

    /**
     * Set by startGame(), which each test calls before any helper that uses it.
     */
    private NeonHost host;

    /** Runs frames until the condition holds, for at most the given seconds. */
    private boolean framesUntil(double seconds, BooleanSupplier condition) {
        // The condition is checked before each frame, so one that already holds returns true at
        // once, with no frame drawn.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // For 3 seconds this gives up at i = 188, since 188 * 16 = 3008 > 3000, after 188
            // frames have run.
            if (i * NeonHost.FRAME_MILLIS > seconds * 1000) return false;
            host.frames(1);
        }
        return true;
    }

    /** The local player is switched on and the start button of the selection screen tapped. */
    private Player startGame() {
        host = NeonHost.start();
        BaseGame.state().setLocalPlayer(true);
        host.frames(2);
        ControlView cv = host.activity.getControlView();
        // The tap goes to the centre of this bar.
        RectF start = cv.getUiHelper().rRightBar;
        host.tap(cv, start.centerX(), start.centerY());
        // Checked right after the tap: touch() idles the looper, so the game has started without
        // any frame.
        assertTrue(BaseGame.state().isGameRunning());
        host.frames(2);
        return BaseGame.state().getLocalPlayerInfo().getPlayer();
    }

    /** Touches the pad at a place of its arrows, given as 0..1 of their width and height. */
    private void touchPad(int action, float x, float y) {
        ControlView cv = host.activity.getControlView();
        RectF arrows = cv.getUiHelper().rArrowsIn;
        // The fractions scale the arrows' rectangle; on arrows 100 wide starting at x = 200, x =
        // 0.9 touches at 290.
        host.touch(cv, action, arrows.left + arrows.width() * x, arrows.top + arrows.height() * y);
    }

    /** Holds the right arrow of the pad. */
    private void pressRight() {
        // The middle of the pad's right edge.
        touchPad(MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
    }

    /** Finger 0 on the right arrow of the pad, finger 1 at secondX across it. */
    private void touchTwoFingers(int action, float secondX) {
        ControlView cv = host.activity.getControlView();
        RectF arrows = cv.getUiHelper().rArrowsIn;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = arrows.left + arrows.width() * (i == 0 ? 0.9f : secondX);
            // Finger 0 at 0.45 of the height and finger 1 at 0.55, so the two never share a point.
            coords[i].y = arrows.top + arrows.height() * (0.45f + 0.1f * i);
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, then meta state, button state, x and y precision 1, device, edge flags,
        // source and flags all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        cv.dispatchTouchEvent(event);
        event.recycle();
        // Runs whatever the touch posted to the main looper.
        host.idle();
    }

    /** A police car called for the player, as the game menu's banner calls one. */
    private static PoliceAction callPolice(Player player) {
        PoliceAction action = PoliceAction.CreatePoliceAction((NeonPlayer) player);
        // Added to the game's list directly, so the game's frames drive the action from here on.
        NeonGame.game().policeActions.add(action);
        return action;
    }

    private void tapGameView() {
        View gv = host.activity.findViewById(R.id.game_view);
        host.tap(gv, gv.getWidth() / 2f, gv.getHeight() / 2f);
    }

    @Test
    public void theLocalPlayerMovesTheWayThePadIsPressed() {
        Player player = startGame();
        PointF start = new PointF(player.getPosition().x, player.getPosition().y);
        pressRight();
        assertTrue(framesUntil(3, () -> player.getPosition().x > start.x + 20));
        assertEquals(start.y, player.getPosition().y, 1);

        touchPad(MotionEvent.ACTION_UP, 0.9f, 0.5f);
        // The right arrow is released first, then the top middle of the pad is pressed; with y
        // pointing down, the player's y must shrink.
        touchPad(MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        start.set(player.getPosition());
        assertTrue(framesUntil(3, () -> player.getPosition().y < start.y - 20));
        assertEquals(start.x, player.getPosition().x, 1);
    }

    @Test
    public void aCancelledGestureReleasesTheButtonsOfEveryFinger() {
        Player player = startGame();
        pressRight();
        // Pointer index 1 shifted into the action: a second finger goes down on the same right
        // arrow.
        touchTwoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.9f);
        // The cancel carries both fingers; afterwards neither may hold a button.
        touchTwoFingers(MotionEvent.ACTION_CANCEL, 0.9f);
        host.frames(2);
        float x = player.getPosition().x;
        // Half a second is ceil(500 / 16) = 32 frames, with x allowed to move under 1.
        host.seconds(0.5);
        assertEquals(x, player.getPosition().x, 1);
    }

    @Test
    public void twoFingersOnOppositeArrowsStopThePlayer() {
        Player player = startGame();
        pressRight();
        // a second finger on the left arrow
        touchTwoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.1f);
        host.frames(1);
        PointF start = new PointF(player.getPosition().x, player.getPosition().y);
        host.seconds(1);
        // PointF equality: not even a fraction of movement in 1 s.
        assertEquals(start, player.getPosition());
    }

    @Test
    public void aTapOnTheTopBarLeavesTheNextPressOnThePadWorking() {
        Player player = startGame();
        ControlView cv = host.activity.getControlView();
        // 20 % across the top bar, at its vertical centre.
        host.tap(cv, cv.getUiHelper().rBar.width() * 0.2f, cv.getUiHelper().rBar.centerY());
        float x = player.getPosition().x;
        pressRight();
        assertTrue(framesUntil(3, () -> player.getPosition().x > x + 20));
    }

    @Test
    public void eatingABurgerAddsItsScore() {
        Player player = startGame();
        PacFood burger = NeonSpriteFactory.CreateFood(Food.Type.BURGER);
        // 30 to the right on the same line, so holding right walks into it.
        burger.getPosition().set(player.getPosition().x + 30, player.getPosition().y);
        NeonGame.game().foodElements.add(burger);
        PlayerInfo info = player.getPlayerInfo();
        pressRight();
        assertTrue(framesUntil(3, () -> info.getScore() > 0));
        // Exactly 50: the burger is counted once.
        assertEquals(50, info.getScore());
    }

    @Test
    public void aBubbleStaysForTheLifetimeItIsGiven() {
        startGame();
        // as when a policeman takes a dollar
        EffectBubble bubble = new EffectBubble(new PointF(500, 300), 0xFFFF40C0);
        bubble.setLifetime(4.0);
        bubble.setBitmap(NeonGame.helper().tex_herz);
        BaseGame.scene().addElement(bubble);
        // 3.5 s is 219 frames, 3504 ms, still inside the 4 s lifetime; the next second must remove
        // the bubble.
        host.seconds(3.5);
        assertTrue(BaseGame.scene().elements.contains(bubble));
        assertTrue(framesUntil(1, () -> !BaseGame.scene().elements.contains(bubble)));
    }

    @Test
    public void policemenGetOutOfTheirOwnCar() {
        Player player = startGame();
        PoliceAction first = callPolice(player);
        host.seconds(1);
        // a second car for the same player is on its way when the first one stops
        callPolice(player);
        // The first action must still reach TARGET_SINGLE while the second car is on its way. Its
        // own policemen must then stand within 50 of the player's x.
        assertTrue(framesUntil(10, () -> first.getCommand() == PoliceAction.Command.TARGET_SINGLE));
        for (ComputerPolicajt policajt : first.policeElements)
            assertEquals(player.getPosition().x, policajt.getPosition().x, 50);
    }

    @Test
    public void aRecalledCarLeavesAfterTwentySecondsThoughAPolicemanIsNotBack() {
        Player player = startGame();
        PoliceAction action = callPolice(player);
        assertTrue(framesUntil(10, () -> action.getCommand() == PoliceAction.Command.TARGET_SINGLE));
        action.CopsGoToCar();
        // one policeman never gets back to the car
        action.policeElements.iterator().next().setSpeed(0);
        assertTrue(framesUntil(21, () -> action.getCommand() == PoliceAction.Command.DEPART));
    }

    @Test
    public void aPolicemanBehindAnotherOnTheSameLineGoesForThePlayer() {
        Player player = startGame();
        PoliceAction action = callPolice(player);
        action.vypustitPolicajty((NeonPlayer) player);
        Iterator<ComputerPolicajt> policemen = action.policeElements.iterator();
        // Takes the first two elements of the action's set, so it needs at least two policemen.
        ComputerPolicajt ahead = policemen.next(), behind = policemen.next();
        PointF at = player.getPosition();
        ahead.getPosition().set(at.x + 150, at.y);
        ahead.setDirection(180);
        ahead.setMoving(true);
        behind.getPosition().set(at.x + 200, at.y);
        action.programPolicajt(behind);
        // The rear policeman at +200 gets direction 180, the same as the one at +150 that moves
        // toward the player.
        assertEquals(180, behind.getDirection(), 1);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() {
        Player player = startGame();
        PlayerInfo info = player.getPlayerInfo();
        assertEquals(CoreGame.PLAYER_LIVES, info.getLives());
        // Loses all but one life; with 3 lives that is two losses, leaving 1 and the game still
        // running.
        for (int i = 1; i < CoreGame.PLAYER_LIVES; i++) player.lostLife();
        host.frames(2);
        assertTrue(BaseGame.state().isGameRunning());
        player.lostLife();
        assertEquals(0, info.getLives());
        // The game may take frames to reach game over; up to 6 s is allowed.
        assertTrue(framesUntil(6, () -> BaseGame.state().isGameOver()));
        assertTrue(info.isGameOver());
    }

    @Test
    public void pauseStopsGameTimeAndMovementAndResumeGoesOn() {
        Player player = startGame();
        View gv = host.activity.findViewById(R.id.game_view);
        // a long press shows the game menu, a touch then pauses
        host.touch(gv, MotionEvent.ACTION_DOWN, gv.getWidth() / 2f, gv.getHeight() / 2f);
        // The finger stays down until the menu shows, which is the long press.
        assertTrue(framesUntil(3, () -> BaseGame.state().showExitGameMessage));
        host.touch(gv, MotionEvent.ACTION_UP, gv.getWidth() / 2f, gv.getHeight() / 2f);
        // A short wait after the long press before the tap that pauses.
        host.seconds(0.4);
        tapGameView();
        assertTrue(BaseGame.state().isGamePaused());
        // Held during the pause, so the checks below show the pad does nothing while paused.
        pressRight();

        float time = BaseGame.state().getGameTime();
        float x = player.getPosition().x;
        host.seconds(0.4);
        // A delta of 0: paused game time does not move at all.
        assertEquals(time, BaseGame.state().getGameTime(), 0);
        assertEquals(x, player.getPosition().x, 0);

        tapGameView();
        assertFalse(BaseGame.state().isGamePaused());
        // The same press, still held, moves the player once the game resumes.
        assertTrue(framesUntil(3, () -> player.getPosition().x > x + 20));
        assertTrue(BaseGame.state().getGameTime() > time);
    }

    @Test
    public void aTouchAfterGameOverReturnsToTheSelection() {
        startGame();
        BaseGame.state().callGameOver();
        assertTrue(BaseGame.state().isGameOver());
        // The restart prompt appears only after some frames; up to 7 s is allowed.
        assertTrue(framesUntil(7, () -> BaseGame.state().showGameOverRestart()));
        // an element of the game's scene moved to another layer just before
        PacFood burger = NeonSpriteFactory.CreateFood(Food.Type.BURGER);
        BaseGame.scene().addElement(burger);
        host.frames(1);
        // Moved to layer 20 one frame after being added; it must still be cleared when the
        // selection starts.
        BaseGame.scene().reorderElement(burger, 20);
        tapGameView();
        assertTrue(BaseGame.state().isGameSelection());
        // Returning to the selection resets game time to zero.
        assertEquals(0, BaseGame.state().getGameTime(), 0);
        host.frames(1);
        assertFalse(BaseGame.scene().elements.contains(burger));
    }
}
