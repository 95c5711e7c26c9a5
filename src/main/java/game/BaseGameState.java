/*
 * Drives the game through its states: selection (demo), polygon, running, paused and game over,
 * with each transition setting the state, refreshing music, clearing banners and resetting scene,
 * controller and layout as needed. Activity lifecycle callbacks map onto pause and resume through
 * two flags, so only pauses caused by the activity are undone automatically. iterate, called
 * repeatedly, blinks the visible banners, hides the exit message after a delay, shows a countdown
 * after game over and restarts the demo when it expires. Touches arrive through touchGameView and
 * are routed by state in touchGameMenu. The local player is added to or removed from the shared
 * player list as it is toggled, and it survives player resets.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.ToneGenerator;
import android.view.MotionEvent;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import cz.broukpytlik.neonbase.R;

import game.elements.Banner;
import game.elements.ProgressVisualizer;
import game.elements.player.Player;
import game.geometry.PolygonHelper;

import network.ControlHandler;

/**
 * main game routines: provides game state changes
 */
public class BaseGameState extends PlayerGameState {

    /**
     * Set when the pause came from the activity's onPause; activityResume unpauses automatically
     * only in that case, and activityStop clears it so a pause that outlasts a stop needs a touch
     * to resume.
     */
    private boolean pausedByActivityOnPause = false;
    private boolean stoppedActivityOnStop = false;

    private boolean settingsFragmentActive = false;
    boolean showExitGameMessage = false;
    long exitGameMessageTime = 0;
    private boolean showGameOverMessage = false;
    private boolean showGamePausedMessage = false;

    Banner exitBanner = new Banner();
    private Banner gameOverBanner = new Banner();
    private Banner gamePausedBanner = new Banner();

    private ProgressVisualizer gameOverProgress = null;
    /**
     * 90000 ms, so 90 s after game over iterate returns to the demo.
     */
    private static final int RESTART_GAMEOVER_TIMEOUT = 90000; //game over timeout in milliseconds
    private boolean localPlayer = false;
    private ServerPlayerInfo localPlayerInfo = null;
    private boolean polygonDrawModeEnabled = false;

    /**
     * Reached directly and through restartGame and the game over touch; it resets the scene, then
     * the controller, then reloads textures before resetting the controller view and layout.
     */
    public void startDemo() {
        CoreApplication.logMsg("BaseGameState.startDemo()");
        setState(State.SELECTION);
        BaseGame.mediaManager().updateMusicOrNoise();
        clearBanners();
        resetPlayers();
        BaseGame.scene().reset();
        BaseGame.game().reset();
        BaseGame.game().initTextures();
        BaseGame.activity().resetController();
        BaseGame.activity().mainLayout();
    }

    void togglePauseGame() {
        togglePauseGame(false);
    }

    /**
     * Only running and paused are swapped, and remote players are told the new state; in any other
     * state only the music is refreshed. byActivity marks the pause as caused by onPause.
     */
    public void togglePauseGame(boolean byActivity) {
        CoreApplication.logMsg("pauseGame()");
        if (getState() == State.GAME_RUNNING) {
            setState(State.GAME_PAUSED);
            BaseGame.game().informPlayers(ControlHandler.PlayerState.PAUSED);
            clearBanners();
        } else if (getState() == State.GAME_PAUSED) {
            pausedByActivityOnPause = false;
            setState(State.GAME_RUNNING);
            BaseGame.game().informPlayers(ControlHandler.PlayerState.PLAYING);
            clearBanners();
        }
        BaseGame.mediaManager().updateMusicOrNoise();
        if (getState() == State.GAME_PAUSED) {
            switchGamePausedMessage(true);
            // The second banner line starts hidden at alpha 0; activityStop raises it to 1.
            gamePausedBanner.setBanner2Alpha(0);
            if (byActivity)
                pausedByActivityOnPause = true;
        }
    }

    public void startPolygon() {
        CoreApplication.logMsg("BaseGameState.startPolygon()");
        setState(State.POLYGON);
        BaseGame.mediaManager().updateMusicOrNoise();
        clearBanners();
        resetPlayers();
        BaseGame.activity().mainLayout();
    }

    /**
     * Unlike startDemo this switches to long-play music and calls initPlayers between the
     * controller reset and texture loading.
     */
    void startGame() {
        CoreApplication.logMsg("BaseGameState.startGame()");
        setState(State.GAME_RUNNING);
        BaseGame.mediaManager().updateMusicLongplay();
        clearBanners();
        BaseGame.scene().reset();
        BaseGame.game().reset();
        BaseGame.game().initPlayers();
        BaseGame.game().initTextures();
        BaseGame.activity().resetController();
        BaseGame.activity().mainLayout();
    }

    void restartGame() {
        CoreApplication.logMsg("BaseGameState.restartGame()");
        startDemo();
        BaseApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 77);
    }

    @Override
    void gameOver() {
        CoreApplication.logMsg("BaseGameState.gameOver()");
        clearBanners();
        super.gameOver();
        setState(State.GAME_OVER);
        switchGameOverMessage(true);
        BaseGame.activity().mainLayout();
        BaseGame.mediaManager().changeNoise();
        BaseGame.mediaManager().updateMusicOrNoise();
    }

    public void activityResume() {
        CoreApplication.logMsg("BaseGameState.activityResume()");
        // && binds tighter than ||, so this resumes a pause caused by the activity, or runs in
        // SELECTION, where neither toggle branch matches and only the music is refreshed.
        if (getState() == State.GAME_PAUSED && pausedByActivityOnPause ||
                getState() == State.SELECTION)
            togglePauseGame();
        stoppedActivityOnStop = false;
        BaseGame.mediaManager().updateMusicOrNoise();
    }

    public void activityPause() {
        // An already paused game is left alone, so the flag stays false and a pause the user chose
        // is not undone on resume.
        if (getState() != State.GAME_PAUSED) {
            CoreApplication.logMsg("BaseGameState.activityPause()");
            togglePauseGame(true);
        }
    }

    public void activityStop() {
        CoreApplication.logMsg("BaseGameState.activityStop()");
        // After a stop, a pause caused by the activity is treated as a user pause: auto-resume is
        // cancelled and the second banner line is shown.
        if (pausedByActivityOnPause) {
            pausedByActivityOnPause = false;
            gamePausedBanner.setBanner2Alpha(1);
        }
        stoppedActivityOnStop = true;
        BaseGame.mediaManager().updateMusicOrNoise();
    }

    /**
     * Linear scan over players that are alive, playing and active, using Euclidean distance;
     * returns null when none qualify. For p=(0,0) and players at (3,4) and (6,8), the distances
     * are 5 and 10, so the first is returned.
     */
    public Player getNearestPlayer(PointF p) {
        double min = 0;
        Player minP = null;
        for (ServerPlayerInfo info : this.getPlayerList()) {
            if (info == null) continue;
            if (!info.isAlive() || !info.isPlaying()) continue;
            Player pl = info.getPlayer();
            if (pl == null || !pl.isActive()) continue;
            float x = p.x - pl.getPosition().x;
            float y = p.y - pl.getPosition().y;
            double dist = Math.sqrt(x * x + y * y);
            if (min == 0 || dist < min) {
                min = dist;
                minP = pl;
            }
        }
        return minP;
    }

    public boolean isStoppedActivityOnStop() {
        return stoppedActivityOnStop;
    }

    public void setSettingsFragmentActive(boolean settingsFragmentActive) {
        this.settingsFragmentActive = settingsFragmentActive;
    }

    public boolean isSettingsFragmentActive() {
        return settingsFragmentActive;
    }


    void touchExitMessage(PointF touch) {
        togglePauseGame();
    }

    boolean getShowExitGameMessage() {
        return showExitGameMessage;
    }

    public void setShowExitGameMessage(boolean showExitGameMessage) {
        this.showExitGameMessage = showExitGameMessage;
    }

    /**
     * touchTime 0 stops the long-press exit timer in iterate, and a game over time of 0 disables
     * the restart timeout check.
     */
    private void clearBanners() {
        switchExitGameMessage(false);
        switchGameOverMessage(false);
        switchGamePausedMessage(false);
        touchTime = 0;
        setTimeGameOver(0);
    }

    /**
     * Acts only on a change: hiding removes the banner and takes the progress visualizer out of
     * the scene; showing adds both strings with the second line hidden until iterate sees
     * showGameOverRestart.
     */
    private void switchGameOverMessage(boolean show) {
        if (showGameOverMessage && !show) {
            gameOverBanner.remove();
            BaseGame.scene().removeElement(gameOverProgress);
            gameOverProgress = null;
        }
        if (!showGameOverMessage && show) {
            gameOverBanner.add(CoreGame.getString(R.string.game_gameover), CoreGame.getString(R.string.game_touch_to_restart));
            gameOverBanner.setBanner2Alpha(0f);
        }
        showGameOverMessage = show;
    }

    private void switchGamePausedMessage(boolean show) {
        if (showGamePausedMessage && !show) {
            gamePausedBanner.remove();
        }
        if (!showGamePausedMessage && show) {
            gamePausedBanner.add(CoreGame.getString(R.string.game_game_paused), CoreGame.getString(R.string.game_touch_to_continue));
        }
        showGamePausedMessage = show;
    }

    private boolean gameOverSwitchToSelectionByTimeout() {
        // The nonzero game over time check means no timeout fires after clearBanners has zeroed
        // it.
        return isGameOver() && getTimeGameOver() != 0 && timeSinceGameOver() > RESTART_GAMEOVER_TIMEOUT;
    }

    public boolean isSinglePlayer() {
        // True only when the local player is enabled and is the only entry in the player list.
        return localPlayer && getPlayers().size() == 1;
    }

    public void setLocalPlayer(boolean enable) {
        // Locks this so the compare-and-switch and the flag update happen as one step; the score
        // view refresh runs outside the lock.
        synchronized (this) {
            if (enable && !localPlayer) enableLocalPlayer();
            else if (!enable && localPlayer) disableLocalPlayer();
            localPlayer = enable;
        }
        BaseActivity.updateScoreView();
    }

    public boolean isLocalPlayer() {
        return localPlayer;
    }

    public ServerPlayerInfo getLocalPlayerInfo() {
        return localPlayerInfo;
    }

    void toggleLocalPlayer() {
        setLocalPlayer(!isLocalPlayer());
    }

    private void enableLocalPlayer() {
        // No player is added once MAX_PLAYERS is reached, though setLocalPlayer still records
        // localPlayer as true.
        if (getPlayers().size() >= MAX_PLAYERS) return;
        if (localPlayerInfo == null) {
            if (canAddPlayerInfo())
                localPlayerInfo = createPlayerInfo();
        } else {
            // A reused info has a positive playerNumber lowered by one before it is added again,
            // e.g. 3 becomes 2.
            if (localPlayerInfo.playerNumber > 0) localPlayerInfo.playerNumber -= 1;
        }
        addPlayer(localPlayerInfo);
    }

    private void disableLocalPlayer() {
        if (localPlayerInfo != null) {
            removePlayer(localPlayerInfo);
        }
    }

    public boolean canAddPlayerInfo() {
        // Locks and reads the player list of the globally registered state, not necessarily this
        // instance.
        synchronized (BaseGame.state().getPlayers()) {
            return BaseGame.state().getPlayers().size() < MAX_PLAYERS;
        }
    }

    public ServerPlayerInfo createPlayerInfo() {
        return new ServerPlayerInfo();
    }

    @Override
    public void addPlayer(PlayerInfo p) {
        super.addPlayer(p);
        BaseActivity.updateScoreView();
    }

    @Override
    public int changePlayerColor(PlayerInfo p) {
        int playerColor = super.changePlayerColor(p);
        BaseActivity.updateScoreView();
        return playerColor;
    }

    @Override
    public void resetPlayers() {
        BaseApplication.resetRemoteDevices();
        if (!localPlayer) localPlayerInfo = null;
        super.resetPlayers();
        if (localPlayer) {
            if (localPlayerInfo != null) {
                localPlayerInfo.resetInfo();
                if (localPlayerInfo.getPlayerColor() > 0) {
                    localPlayerInfo.setPlayerColor(localPlayerInfo.getPlayerColor() - 1);
                }
            }
            enableLocalPlayer();
        }
        BaseActivity.updateScoreView();
    }

    void touchControlView() {
    }

    void touchGameView(MotionEvent e) {
        // Display coordinates are converted to scene coordinates before routing.
        touchGameMenu(BaseGame.scene().getRenderer().displayToScene(e.getX(), e.getY()), e.getAction());
    }

    /**
     * On ACTION_DOWN the press time is recorded. While running, a press during the exit message
     * pauses via touchExitMessage; while paused, only touches with y above 10% of GAME_HEIGHT
     * resume; at game over, the demo restarts only once showGameOverRestart allows. ACTION_UP
     * zeroes touchTime, cancelling long-press detection.
     */
    void touchGameMenu(PointF touch, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            touchTime = System.currentTimeMillis();
            if (getState() == State.GAME_RUNNING) {
                if (showExitGameMessage) {
                    touchExitMessage(touch);
                }
            } else if (getState() == State.GAME_PAUSED) {
                if (touch.y > GameHelper.GAME_HEIGHT * 0.1f) {
                    togglePauseGame();
                }
            } else if (getState() == State.GAME_OVER) {
                if (BaseGame.state().showGameOverRestart()) startDemo();
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            touchTime = 0;
        }
    }

    /**
     * Starts at -1; iterate counts only positive values as a held press, and 0 means no press.
     */
    long touchTime = -1;

    public void setTouchTime(long touchTime) {
        this.touchTime = touchTime;
    }

    /**
     * Does nothing if the game is already over; otherwise marks every player game over and dead,
     * notifies the remote device of each player that has one, then runs gameOver.
     */
    void callGameOver() {
        if (!isGameOver()) {
            for (PlayerInfo info : this.getPlayerList()) {
                info.setState(ControlHandler.PlayerState.GAMEOVER);
                info.setAlive(false);
                if (info.getRemote() != null) {
                    BaseApplication.getControlHandler().playerDie(info.getRemote());
                }
            }
            this.gameOver();
        }
    }

    boolean isPolygonDrawModeEnabled() {
        // Uses the polygonHelper lock that togglePolygonMode holds, so a read never sees a
        // half-finished toggle.
        synchronized (BaseGame.polygonHelper()) {
            return polygonDrawModeEnabled;
        }
    }

    synchronized void togglePolygonMode() {
        synchronized (BaseGame.polygonHelper()) {
            polygonDrawModeEnabled = !polygonDrawModeEnabled;
            // Entering draw mode resets the helper's command to NOTHING and clears vertex moving.
            if (polygonDrawModeEnabled) {
                BaseGame.polygonHelper().setCommand(PolygonHelper.Command.NOTHING);
                BaseGame.polygonHelper().polygonVertexMove = false;
            }
            BaseGame.activity().requestMainLayout();
        }
    }

    public void iterate() {
        // Each visible banner alternates colour every second: (now - showTime) / 1000 % 2 equal to
        // 1 picks the first value. For example, 1.2 s elapsed gives 1 and the first colour, and
        // 2.5 s gives 0 and the second.
        if (exitBanner.isVisible()) {
            //set exit banner blinking
            synchronized (BaseApplication.instance()) {
                int color = ((System.currentTimeMillis() - exitBanner.getShowTime()) / 1000 % 2) == 1 ? 0xFF40FF00 : 0xFFFFFF00;
                exitBanner.setColor(color);
            }
        }
        // The exit message hides itself 8000 ms after it appeared, and the press timer is reset.
        if (showExitGameMessage && System.currentTimeMillis() - exitGameMessageTime > 8000) {
            touchTime = 0;
            switchExitGameMessage(false);
        }
        if (gameOverBanner.isVisible()) {
            //set game over banner blinking
            synchronized (BaseApplication.instance()) {
                if (showGameOverRestart()) gameOverBanner.setBanner2Alpha(1);
                int color = ((System.currentTimeMillis() - gameOverBanner.getShowTime()) / 1000 % 2) == 1 ? 0xFF40FF00 : 0xFFFFFF00;
                gameOverBanner.setColor(color);
            }
        }
        if (gamePausedBanner.isVisible()) {
            //set game paused banner blinking
            synchronized (BaseApplication.instance()) {
                int color = ((System.currentTimeMillis() - gamePausedBanner.getShowTime()) / 1000 % 2) == 1 ? 0xFF40FF00 : 0xFFFFFF00;
                gamePausedBanner.setColor(color);
            }
        }
        if (getState() == State.GAME_OVER) {
            // The countdown visualizer is created once, when restart becomes allowed, with a total
            // of RESTART_GAMEOVER_TIMEOUT - SHOW_GAMEOVER_TIMEOUT and a side of 0.8 * min(1000,
            // GAME_HEIGHT), e.g. 640 for a height of 800.
            if (showGameOverRestart() && gameOverProgress == null) {
                gameOverProgress = new GameOverProgressVisualizer();
                gameOverProgress.getPosition().set(500, GameHelper.GAME_HEIGHT / 2);
                float s = Math.min(1000, GameHelper.GAME_HEIGHT) * 0.8f;
                gameOverProgress.getSize().set(s, s);
                gameOverProgress.setTotalValue(RESTART_GAMEOVER_TIMEOUT - SHOW_GAMEOVER_TIMEOUT);
                gameOverProgress.setProgress(gameOverProgress.getTotalValue());
                // Alpha is 0.27 * 1.23 ≈ 0.33 in the first case, otherwise 0.27 * 2.3 ≈ 0.62.
                float a = 0.27f * (BaseGame.isSeattle() || BaseGame.isBerlin() ? 1.23f : 2.3f);
                gameOverProgress.setAlpha(a);
                gameOverProgress.setStep(2);
                gameOverProgress.setFlipX(true);
                gameOverProgress.initRendering();
                BaseGame.scene().addElement(gameOverProgress);
            }
            // Once 90 s have passed since game over, the demo is restarted with a tone.
            if (gameOverSwitchToSelectionByTimeout()) restartGame();
        }
        if (getState() == State.GAME_RUNNING && touchTime > 0) { //display exit game message
            // A press held for more than 1333 ms while running shows the exit message and stamps
            // its start for the 8000 ms timeout.
            if (!showExitGameMessage && System.currentTimeMillis() - touchTime > 1333) {
                switchExitGameMessage(true);
                exitGameMessageTime = System.currentTimeMillis();
            }
        }
    }

    public void switchExitGameMessage(boolean show) {
    }

    private class GameOverProgressVisualizer extends ProgressVisualizer {
        GameOverProgressVisualizer() {
            if (BaseGame.isNeon()) {
                setHauptFarbe(0xFF0000FF);
            }
        }

        @Override
        public void render() {
            // Progress counts down as RESTART_GAMEOVER_TIMEOUT minus the elapsed time; e.g. 30000
            // ms after game over it is 60000.
            setProgress(RESTART_GAMEOVER_TIMEOUT - BaseGameState.this.timeSinceGameOver());
            updateGraphic();
            super.render();
        }
    }


    void scoreViewPrintBanners(Canvas c, ScoreView scoreView) {
    }
}
