/*
 * Turns touches on a custom view into game input, and draws either a controller screen or a game
 * selection screen through a ServerUIHelper that holds the layout rectangles and does the
 * painting. Each draw and touch first calls updateUI to pull the local player, its info and the
 * player count from the game state, so the helper's data is current before it is used. While a
 * game is running or over, touches feed a Controller registered with the player, whose
 * controllerChanged is called after any change. Otherwise touches go to polygon editing when it is
 * enabled, and then to the selection screen. Button presses are split into actionDown and
 * actionUp, which share actionPressed and actionTimestamp: a button acts only when released on the
 * one that was pressed, and a hold over 2000 ms counts as a long press.
 */
package game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.BaseApplication;
import app.CoreApplication;

import game.geometry.PolygonHelper;

import java.util.Locale;

public class ControlView extends View implements View.OnTouchListener {

    private static float ratioBbar;
    private static float ratioLbar = 1.0f / 10.0f;
    private static float ratioRbar = 1.0f / 10.0f;
    private static float ratioTbar = 0.17f;
    /**
     * With the defaults, ratioMid is 1 - 0.1 - 0.1 = 0.8 and ratioRmid is 0.9. Static fields
     * initialise in textual order, so ratioHMid and ratioBmid use ratioBbar's default of 0, giving
     * 0.83 and 1.0.
     */
    private static float ratioMid = (1.0f - ratioLbar - ratioRbar);
    private static float ratioRmid = (1.0f - ratioRbar);
    private static float ratioHMid = 1.0f - ratioTbar - ratioBbar;
    private static float ratioBmid = 1.0f - ratioBbar;

    /**
     * One Controller lives for the view's lifetime: connectToPlayer hands it to a player, and the
     * touch handlers update, release and reset it in place.
     */
    private final Controller controller = new Controller();
    private final ServerGameHelper.ServerUIHelper uiHelper;
    /**
     * Null until connectToPlayer or updateUI sets it. controllerChanged is only called while it is
     * non-null, and updateUI replaces it with the state's local player on every pass.
     */
    private ServerPlayerInfo playerInfo = null;

    public GameHelper.UIHelper getUiHelper() {
        return uiHelper;
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set a listener on layout changes.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // All-zero bounds mean the view has not been laid out yet, so the helper is not sized
            // against an empty area.
            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                return;  // Not yet set.
            }
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                return;  // Nothing changed.
            }
            // Handle layout changes.
            sizeChanged();
            updateUI();
        });
        // The cast requires the game's helper to create a ServerUIHelper; any other type fails
        // here with a ClassCastException while the view is being constructed.
        this.uiHelper = (ServerGameHelper.ServerUIHelper) BaseGame.helper().createUIHelper();
    }

    /**
     * Stores the player and registers the shared controller with it, so controllerChanged calls
     * from the touch handlers reach that player.
     */
    public void connectToPlayer(ServerPlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        this.playerInfo.setController(this.controller);
    }

    public void resetController() {
        controller.reset();
    }

    /**
     * Reused for each remote player's icon in onDraw, so no rectangle is allocated per frame.
     */
    private final RectF rectPac = new RectF();

    /**
     * Cleared while updateUI or sizeChanged rewrite helper data; onDraw skips drawing while it is
     * false.
     */
    boolean isDrawReady = true;

    /**
     * Copies the local-player flag, local player info and player count from the game state into
     * the helper and into playerInfo. onDraw and onTouch both call it first, so each works on
     * current state.
     */
    public void updateUI() {
        isDrawReady = false;
        CoreGame.activityUpdateUI();
        uiHelper.serverLocalPlayer = false;
        uiHelper.serverLocalPlayer = BaseGame.state().isLocalPlayer();
        uiHelper.setPlayerInfo(BaseGame.state().getLocalPlayerInfo());
        playerInfo = BaseGame.state().getLocalPlayerInfo();
        uiHelper.serverGamePlayers = BaseGame.state().getPlayers().size();
        isDrawReady = true;
    }

    /**
     * Passes the view's current width and height to the helper, then invalidates so the next
     * onDraw lays out with them.
     */
    void sizeChanged() {
        isDrawReady = false;
        uiHelper.sizeChanged(getWidth(), getHeight());
        isDrawReady = true;
        invalidate();
    }

    /**
     * Draws either the game controller with the remote players or the game selection screen.
     *
     * @param canvas the canvas on which the view is drawn
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // A draw that arrives while helper data is being rewritten is dropped rather than painted
        // from half-updated fields.
        if (!isDrawReady) return;
        super.onDraw(canvas);
        updateUI();

        // primary
        if (BaseGame.state().isGameRunning() || BaseGame.state().isGameOver()) {
            // GAME RUNNING
            this.uiHelper.drawGameController(canvas, controller);
            // secondary
            float right = this.uiHelper.rControlIn.right;
            // Remote player icons form a row along the top of rControlIn, from right to left. Each
            // running remote player moves right left by 5 * layoutMarginX, and its square of side
            // 2 * pSize is centred vertically on top. With right = 1000 and layoutMarginX = 4, the
            // first icon starts at x = 980 and the second at 960.
            float top = this.uiHelper.rControlIn.top + this.uiHelper.layoutMarginX * 5;
            // Half the icon's side: 20% of the bar height, so a 50 px bar gives pSize 10 and 20 px
            // icons.
            float pSize = this.uiHelper.rBar.height() * 0.2f;
            for (ServerPlayerInfo info : BaseGame.state().getPlayerList()) {
                // The local player, and remote players not in a running game, get no icon and take
                // no slot in the row.
                if (info.isLocal()) continue;
                if (!info.isGameRunning()) continue;
                right -= this.uiHelper.layoutMarginX * 5;
                rectPac.left = right;
                rectPac.top = top - pSize;
                rectPac.right = right + 2 * pSize;
                rectPac.bottom = top + pSize;
                BaseGame.helper().drawPlayer(canvas, rectPac, info);
            }
        } else {
            // GAME SELECION
            this.uiHelper.drawGameSelection(canvas);
        }
    }

    /**
     * Dispatches the touch event to the game controller, the polygon mode or the game selection.
     *
     * @param evt the touch event
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent evt) {
        // Refreshes the helper first, so the hit rectangles and player flags match the state at
        // this touch.
        updateUI();
        if (BaseGame.state().isGameRunning() || BaseGame.state().isGameOver()) {
            // GAME RUNNING   request game-over-restart
            return this.onTouchGameController(evt);
        }
        if (BaseGame.state().isGameSelection()) {
            // GAME SELECION
            boolean handled = false;
            // Polygon editing sees the touch first; only a touch it leaves unhandled reaches the
            // selection handler.
            if (BaseGame.isPolygonDrawModeEnabled()) handled = this.onTouchPolygonMode(evt);
            if (!handled) handled = this.onTouchGameSelection(evt);
            if (!handled) {
                // A down with no target is still claimed, since a listener that returns false for
                // ACTION_DOWN gets no further events of that gesture, and the later move or up may
                // still need handling.
                if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
            }
            return handled;
        }
        // In any other state the touch is left to the framework.
        return false;
    }

    /**
     * Code of the button held since actionDown, or -1 for none. Codes 0 to 3 map to Wi-Fi
     * settings, Bluetooth settings, start and restart in TopBar, and 123 marks a press in the list
     * area.
     */
    int actionPressed = -1;
    /**
     * Time of that press in ms, or 0 when no press is pending. actionUp measures the hold from it,
     * and the long-press check in onTouchGameSelection needs it to be non-zero.
     */
    long actionTimestamp = 0;

    float swipeStartX = 0.0f;
    float swipeStartY = 0.0f;
    /**
     * Set when a selection-screen press starts in rControl; on release, x is compared with
     * swipeStartX to choose between a scroll and a tap.
     */
    boolean swipeOn = false;

    /**
     * Takes a direction as input and converts that into member variables of this class.
     *
     * @param evt that will provide the updated location to detect direction from
     */
    public boolean onTouchGameController(final MotionEvent evt) {
        // Id of the finger this event is about, used to release just that finger on an up. x and y
        // below are the first pointer's coordinates, because getX() without an index reads pointer
        // index 0.
        int index = evt.getActionIndex();
        int pointer = evt.getPointerId(index);
        int action = evt.getActionMasked();
        float x = evt.getX();
        float y = evt.getY();
        int myActionPressed = -1;
        // A restart press is recorded only when the state offers a restart; a down outside the
        // right bar is reported to the state instead.
        if (action == MotionEvent.ACTION_DOWN) {
            // right bar
            if (this.uiHelper.rRightBar.contains(x, y)) {
                if (BaseGame.state().showGameOverRestart()) {
                    actionDown(3);
                }
            } else {
                BaseGame.state().touchControlView();
            }
            // These checks read the controller's dx and dy before this event is fed to it, so they
            // hold values left by earlier events. Each branch redraws and returns, so the pad is
            // not updated on this down. With dy = 0.5, the left-bar index is floor(0.5 * 6) = 3.
            if (controller.getDx() < 0.0f) {
                myActionPressed = (int)Math.floor(controller.getDy() * 6);
                BaseApplication.logMsg(String.format(Locale.ENGLISH, "left bar=%d", myActionPressed));
                invalidate();
                return true;
            }
            if (controller.getDx() > 1.0f) {
                myActionPressed = (int)Math.floor(controller.getDy() * 5);
                BaseApplication.logMsg(String.format(Locale.ENGLISH, "right bar=%d", myActionPressed));
                invalidate();
                return true;
            }
            if (controller.getDy() < 0.0f) {
                myActionPressed = (int)Math.floor(controller.getDx() * 4);
                invalidate();
                return true;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            // No break here: a new finger is redrawn and then processed exactly like a move.
            case MotionEvent.ACTION_POINTER_DOWN: {
                invalidate();
            }
            case MotionEvent.ACTION_MOVE: {
                // Feeds the event to the controller along with the arrow and pad rectangles; the
                // player is notified only when the controller reports a change.
                controller.processTouchOrMove(evt, this.uiHelper.rArrowsIn, this.uiHelper.rControlPadIn);
                if (controller.isChanged() && this.playerInfo != null) {
                    this.playerInfo.controllerChanged();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL: {
                myActionPressed = -1;
                // Only a release over the right bar can fire the restart, and actionUp fires it
                // only if the press was also recorded as 3.
                if (this.uiHelper.rRightBar.contains(x, y)) { myActionPressed = 3; }
                if (myActionPressed >= 0) {
                    actionUp(myActionPressed);
                } else {
                    BaseGame.state().touchControlView();
                }
                // Only the lifted pointer is released by id, so buttons held by other fingers stay
                // pressed; a cancelled gesture releases every pointer.
                if (action == MotionEvent.ACTION_CANCEL) controller.reset();
                else controller.releasePointer(pointer);
                if (controller.isChanged() && this.playerInfo != null) {
                    this.playerInfo.controllerChanged();
                }
                invalidate();
                return true;
            }
        }
        // Actions not listed above are not consumed.
        return false;
    }

    private void actionDown(int pressed) {
        actionPressed = pressed;
        this.actionTimestamp = System.currentTimeMillis();
    }

    private void actionUp(int pressed) {
        // A release fires TopBar only on the button that was pressed, passing the hold time: a
        // down at 1000 ms and an up at 3500 ms give 2500 ms, a long press. The pending press is
        // cleared either way, so a repeated release does nothing.
        if (pressed == actionPressed) {
            long now = System.currentTimeMillis();
            TopBar(pressed, now - this.actionTimestamp);
        }
        actionPressed = -1;
        this.actionTimestamp = 0;
    }

    /**
     * d goes to listScroll unchanged: -1 for a swipe to the right, +1 for a swipe to the left.
     */
    private void swipeAction(int d) {
        this.uiHelper.listScroll(d);
    }

    public void TopBar(int pressed, long duration) {
        boolean longPress = false;
        // A hold counts as long only above 2000 ms, so exactly 2000 ms is a short press.
        if (duration > 2000)
            longPress = true;
        if (pressed == 0)
            CoreApplication.getWifiConnector().showWifiSettings(longPress);
        if (pressed == 1)
            CoreApplication.getBluetoothConnector().showBluetoothSettings(longPress);
        if (pressed == 2)
            BaseGame.state().requestStartGame();
        // The restart condition is checked again at release, so nothing happens if the state
        // stopped offering a restart after the press.
        if (pressed == 3 && BaseGame.state().showGameOverRestart()) {
            BaseGame.state().restartGame();
        }
    }

    /**
     * Returns the first key whose rectangle holds the point, with coordinates truncated to int
     * pixels, or null if none does. Where rectangles overlap, the map's iteration order decides,
     * and any key returned has a non-null rectangle.
     */
    private String getSelectedItemFromUIMap(float x, float y) {
        String strSelected = null;
        for (String key : this.uiHelper.listRectMap.keySet()) {
            Rect r = this.uiHelper.listRectMap.get(key);
            if (r != null && r.contains((int) x, (int) y)) {
                strSelected = key;
                break;
            }
        }
        return strSelected;
    }

    /**
     * Handles touches on the game selection screen: top bar icons, menu items and list swipes.
     *
     * @param evt the touch event
     */
    public boolean onTouchGameSelection(final MotionEvent evt) {
        boolean processed = false;
        float x = evt.getX();
        float y = evt.getY();
        int pressed = -1;
        int action = evt.getAction();
        // getAction() is compared unmasked, so pointer-down and pointer-up events of extra fingers
        // match no branch and return false.
        if (action == MotionEvent.ACTION_DOWN) {
            processed = true;
            if (this.uiHelper.rIconWifi.contains(x, y)) {
                actionDown(0);
            }
            else if (this.uiHelper.rIconBlue.contains(x, y)) {
                actionDown(1);
            }
            else if (this.uiHelper.rRightBar.contains(x, y)) {
                actionDown(2);
            }
            else if (this.uiHelper.rControl.contains(x, y)) {
                // A press in the list area starts a possible swipe and stays unprocessed unless a
                // mapped item below claims it.
                swipeOn = true;
                swipeStartX = x;
                swipeStartY = y;
                actionDown(123);
                processed = false;
            } else {
                processed = false;
            }
            // Mapped items are checked after the bar icons, so they can override both processed
            // and the selected key.
            String strSelected = getSelectedItemFromUIMap(x, y);
            if (strSelected != null) {
                processed = true;
                this.uiHelper.selectedItemKey = strSelected;
                Rect r = this.uiHelper.listRectMap.get(this.uiHelper.selectedItemKey);
                switch (strSelected) {
                    // Menu keys go straight to the game, and the selected key stays set to the
                    // touched item for drawing.
                    case "matrix-fish":
                    case "matrix-alien":
                    case "matrix-korona":
                    case "matrix-meduza":
                    case "matrix-moucha":
                    case "game-settings":
                    case "game-level":
                    case "test-structures-reset":
                    case "test-structures-all":
                    case "game-exit":
                        BaseGame.game().processMenuFunction(strSelected);
                        break;
                    case "game-exit-to-confirm":
                        // Only moves the highlight to game-exit; nothing is called here, so the
                        // exit itself takes a touch on game-exit.
                        this.uiHelper.selectedItemKey = "game-exit";
                        break;
                    case "bluetooth-discoverable":
                        // GO_DISCOVERABLE
                        BaseApplication.getBluetoothConnector().requestBluetoothDiscoverable();
                        break;
                    case "bluetooth-scan":
                        // GO_DISCOVER
                        BaseApplication.getBluetoothConnector().startDiscovery();
                        break;
                    case "polygon":
                        BaseGame.state().togglePolygonMode();
                        BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        break;
                    case "local":
                        // local player toggle switch local/remote
                        if (BaseGame.state().isLocalPlayer() && x <= r.left + r.height()) {
                            // local player toggle switch local/remote - change color
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 139-16);
                            BaseGame.state().changePlayerColor(BaseGame.state().getLocalPlayerInfo());
                        }
                        else {
                            BaseGame.state().toggleLocalPlayer();
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    default:
                        // Other keys go to the list only inside rControl; outside it the touch
                        // stays unprocessed.
                        processed = this.uiHelper.rControl.contains(x, y) ? this.uiHelper.processListTouch(x, y) : false;
                        break;
                }
            }
            this.invalidate();
        }
        else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_MOVE && actionTimestamp != 0
                        && System.currentTimeMillis() >= actionTimestamp + 2000) {
            // release, or a long press while moving
            if (this.uiHelper.rIconWifi.contains(x, y)) {
                pressed = 0;
            }
            else if (this.uiHelper.rIconBlue.contains(x, y)) {
                pressed = 1;
            }
            else if (this.uiHelper.rRightBar.contains(x, y)) {
                pressed = 2;
            }
            else if (this.uiHelper.rControl.contains(x, y)) {
                if (swipeOn) {
                    // A horizontal drag longer than 5 * layoutMarginX scrolls the list. With
                    // layoutMarginX = 4, a drag from x = 100 to 130 (30 > 20) scrolls by -1, and a
                    // drag of 20 px or less counts as a tap.
                    if (x - swipeStartX > this.uiHelper.layoutMarginX * 5) {
                        swipeAction(-1);
                    }
                    else if (swipeStartX - x > this.uiHelper.layoutMarginX * 5) {
                        swipeAction(+1);
                    }
                    else {
                        pressed = 123;
                    }
                    swipeOn = false;
                } else {
                    pressed = 123;
                }
            }
            if (pressed >= 0) {
                // List taps skip actionUp, resetting only its timestamp, and return the list's own
                // result.
                if (pressed == 123) {
                    this.actionTimestamp = 0;
                    return this.uiHelper.processListTouch(x, y);
                }
                // A release on a bar icon is consumed even when it ends on a different icon from
                // the press; in that case actionUp fires nothing.
                actionUp(pressed);
                processed = true;
            }
        }
        return processed;
    }

    /**
     * Handles touches while the polygon editing mode is active.
     *
     * @param evt the touch event
     */
    public boolean onTouchPolygonMode(final MotionEvent evt) {
        // Returning false lets onTouch pass the event on to onTouchGameSelection, so only touches
        // claimed here are kept from the selection screen.
        boolean processed = false;
        float x = evt.getX();
        float y = evt.getY();
        PolygonHelper p = BaseGame.polygonHelper();
        int action = evt.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            processed = true;
            if (this.uiHelper.rRightBar.contains(x, y)) {
                p.polygonEditModeIncrement();
                BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
            }
            // The highlight is synced with the current command first, so a mode step from the
            // right bar shows even if no item below changes it.
            if (p.getCommand() == PolygonHelper.Command.NOTHING)
                this.uiHelper.selectedItemKey = "";
            if (p.getCommand() == PolygonHelper.Command.ADD_VERTEX)
                this.uiHelper.selectedItemKey = "polygon-add-vertex";
            if (p.getCommand() == PolygonHelper.Command.DELETE_VERTEX)
                this.uiHelper.selectedItemKey = "polygon-delete-vertex";
            if (p.getCommand() == PolygonHelper.Command.MOVE_VERTEX)
                this.uiHelper.selectedItemKey = "polygon-move-vertex";

            String strSelected = getSelectedItemFromUIMap(x,y);
            Rect r = this.uiHelper.listRectMap.get(strSelected);
            // Both the key and its rectangle must exist, or the touch is left unhandled, but for the
            // right bar's.
            if (strSelected != null && r != null) {
                switch (strSelected) {
                    // Save, type and cancel end the editing command and clear the highlight only
                    // when the helper reports success.
                    case "polygon-save":
                        if (p.savePolygon()) {
                            this.uiHelper.selectedItemKey = "";
                            p.setCommand(PolygonHelper.Command.NOTHING);
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-type":
                        if (p.polygonType()) {
                            this.uiHelper.selectedItemKey = "";
                            p.setCommand(PolygonHelper.Command.NOTHING);
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    // Delete, add, delete-vertex and move-vertex keep the touched item highlighted
                    // on success.
                    case "polygon-delete":
                        if (p.deletePolygon()) {
                            this.uiHelper.selectedItemKey = strSelected;
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-add-vertex":
                        if (p.addVertex()) {
                            this.uiHelper.selectedItemKey = strSelected;
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-delete-vertex":
                        if (p.deleteVertex()) {
                            this.uiHelper.selectedItemKey = strSelected;
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-move-vertex":
                        if (p.moveVertex()) {
                            this.uiHelper.selectedItemKey = strSelected;
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-cancel":
                        if (p.cancelPolygon()) {
                            this.uiHelper.selectedItemKey = "";
                            p.setCommand(PolygonHelper.Command.NOTHING);
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-prev":
                        if (p.prevPolygon()) {
                            p.setCommand(PolygonHelper.Command.NOTHING);
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-next":
                        if (p.nextPolygon()) {
                            // keep add vertex
                            if (p.getCommand() == PolygonHelper.Command.ADD_VERTEX) {
                                // Keeps ADD_VERTEX active with its highlight after moving to the
                                // next polygon; any other command is cleared to NOTHING.
                                p.setCommand(PolygonHelper.Command.ADD_VERTEX);
                                this.uiHelper.selectedItemKey = "polygon-add-vertex";
                            }
                            else {
                                p.setCommand(PolygonHelper.Command.NOTHING);
                                this.uiHelper.selectedItemKey = "";
                            }
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon-select-vertex":
                        if (p.moveVertexEnabled()) {
                            // Narrows r to its right half, so selectVertex gets true only for a
                            // touch there: with left 0 and right 200, left becomes 100 and x = 150
                            // gives true.
                            r.left = r.centerX();
                            p.selectVertex(r.contains((int)x, (int)y));
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 40);
                        }
                        break;
                    case "polygon-move-arrows":
                        if (p.moveVertexSelected()) {
                            p.polygonVertexMove = true;
                            // The touch is scaled to 0..1 within the arrows rectangle before a
                            // triangle is picked, so x at the rectangle's middle gives 0.5.
                            // Pointer slot 0 holds the direction until a move or a release changes
                            // it.
                            p.polygonVertexMoveDirection = this.uiHelper.polygonModeArrows.getButtonFromTriangles((x - r.left) / r.width(), (y - r.top) / r.height());
                            this.uiHelper.polygonModeArrows.setPointerButton(0, p.polygonVertexMoveDirection);
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                            invalidate();
                        }
                        break;
                    case "polygon-move-cancel":
                        if (p.getCommand() == PolygonHelper.Command.MOVE_VERTEX) {
                            this.uiHelper.selectedItemKey = "";
                            p.setCommand(PolygonHelper.Command.NOTHING);
                            BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        }
                        break;
                    case "polygon":
                        p.polygonVertexMove = false;
                        BaseGame.state().togglePolygonMode();
                        BaseApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
                        break;
                    default:
                        // Any other mapped item is consumed here, and passed to the list only
                        // inside rControl.
                        if (this.uiHelper.rControl.contains(x, y))
                            this.uiHelper.processListTouch(x, y);
                }
            } else {
                // With no mapped item, only a right-bar touch, already handled above, is claimed.
                processed = this.uiHelper.rRightBar.contains(x, y);
            }
            this.invalidate();
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            // Only a change of direction updates the arrows' pointer and repaints, and the old
            // button is released before the new one is set.
            if (p.polygonVertexMove) {
                Rect r = this.uiHelper.listRectMap.get("polygon-move-arrows");
                if (r != null) {
                    Controller.Button lastButton = p.polygonVertexMoveDirection;
                    Controller.Button button = this.uiHelper.polygonModeArrows.getButtonFromTriangles((x - r.left) / r.width(), (y - r.top) / r.height());
                    if (lastButton != button) {
                        this.uiHelper.polygonModeArrows.releasePointer(0);
                        this.uiHelper.polygonModeArrows.setPointerButton(0, button);
                        p.polygonVertexMoveDirection = button;
                        this.invalidate();
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // Pointer 0 is released on every up. The up is claimed only when a vertex move was
            // running; otherwise it goes on to onTouchGameSelection.
            this.uiHelper.polygonModeArrows.releasePointer(0);
            if (p.polygonVertexMove) {
                p.stopVertexMove();
                this.invalidate();
                processed = true;
            }
        }
        return processed;
    }
}
