package network;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.BaseActivity;
import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.CoreGame;
import game.GameController;
import game.PlayerInfo;
import game.RemoteDevice;
import game.ServerPlayerInfo;

import java.util.Locale;

/**
 * Server half of the remote control. Phones talk to it in plain text lines (see README): a phone
 * that connects joins as a player, "MOVE button" presses its player's controller, "START" and
 * "SELECTION" ask to start a game or to return to the selection screen, and the tx methods send
 * the game's messages back to it.
 * Lines arrive on connection threads; joining, leaving and moves run on the main thread. The tx
 * methods only queue a line, so any thread may call them.
 */
public class ControlServerHandler extends ControlHandler {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WifiConnector wifiConnector;
    private BluetoothConnector bluetoothConnector;
    private GameController gameController;

    public void setWifiConnector(WifiConnector wifiConnector) {
        this.wifiConnector = wifiConnector;
    }

    public void setBluetoothConnector(BluetoothConnector bluetoothConnector) {
        this.bluetoothConnector = bluetoothConnector;
    }

    public void setGameController(GameController gameController) {
        this.gameController = gameController;
    }

    /**
     * A device has connected (or is still connected at a return to the selection screen): it joins
     * as a player when the game allows it.
     */
    void deviceConnected(final RemoteDevice remote) {
        mainHandler.post(() -> joinPlayer(remote));
    }

    void deviceDisconnected(final RemoteDevice remote) {
        mainHandler.post(() -> leavePlayer(remote));
    }

    /**
     * A line received from a device.
     */
    void rxLine(final RemoteDevice remote, final String line) {
        mainHandler.post(() -> processLine(remote, line));
    }

    private void joinPlayer(RemoteDevice remote) {
        if (!remote.isConnected() || BaseGame.state() == null || findPlayerInfo(remote) != null) return;
        if (!BaseGame.canConnectToGame()) {
            remote.send("REFUSED BUSY");
            return;
        }
        if (!BaseGame.state().canAddPlayerInfo()) {
            remote.send("REFUSED FULL");
            return;
        }
        // init zeroes number and colour, so it runs before addPlayer assigns them.
        ServerPlayerInfo info = BaseGame.state().createPlayerInfo();
        info.setRemote(remote);
        info.init();
        BaseGame.state().addPlayer(info);
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlServerHandler: %s joined as player %d", remote, info.playerNumber), true);
        remote.send(String.format(Locale.ENGLISH, "WELCOME %s %d %d %s", CoreGame.getApplicationType(),
                info.playerNumber, info.getPlayerColor(), CoreApplication.getAppRandomIdStr()));
        txPlayerInfo(remote);
    }

    private void leavePlayer(RemoteDevice remote) {
        ServerPlayerInfo info = findPlayerInfo(remote);
        CoreApplication.logMsg("ControlServerHandler: " + remote + " disconnected", true);
        if (info != null) {
            // In a running game the player's game ends first, as for a player out of lives.
            if (BaseGame.state().isGameRunning() && info.isGameRunning() && info.getPlayer() != null)
                gameController.GameOver(info.getPlayer());
            BaseGame.state().removePlayer(info);
            BaseActivity.updateScoreView();
        }
    }

    private void processLine(RemoteDevice remote, String line) {
        String[] parts = line.trim().split(" +");
        ServerPlayerInfo info = findPlayerInfo(remote);
        if (info == null) return;
        if ("START".equals(parts[0])) {
            // A start from a phone only counts on the selection screen, not in a running game.
            if (BaseGame.state().isGameSelection()) BaseGame.state().requestStartGame();
        } else if ("SELECTION".equals(parts[0])) {
            BaseGame.state().requestStartSelection();
        } else if ("MOVE".equals(parts[0]) && parts.length > 1 && info.getController() != null) {
            Controller.Button button;
            try {
                button = Controller.Button.valueOf(parts[1]);
            } catch (IllegalArgumentException e) {
                return;
            }
            // A phone has one pointer: each move replaces the button it presses.
            if (button == Controller.Button.NONE) {
                info.getController().releasePointer(0);
            } else {
                info.getController().setPointerButton(0, button);
            }
            info.controllerChanged();
        }
    }

    /**
     * The player whose remote is this device, or null when it is not in the game.
     */
    private ServerPlayerInfo findPlayerInfo(RemoteDevice remote) {
        if (BaseGame.state() == null) return null;
        SparseArray<PlayerInfo> players = BaseGame.state().getPlayers();
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                PlayerInfo info = players.valueAt(i);
                if (info.getRemote() == remote) return (ServerPlayerInfo) info;
            }
        }
        return null;
    }

    public void txPlayerInfo(RemoteDevice remote) {
        ServerPlayerInfo info = findPlayerInfo(remote);
        if (info == null) return;
        remote.send(String.format(Locale.ENGLISH, "INFO %d %d %d %d %d %.2f", info.playerNumber, info.getPlayerColor(),
                info.getScore(), info.getLives(), info.isAlive() ? 1 : 0, info.getWobbly()));
    }

    public void txPlayerState(RemoteDevice remote, PlayerState state) {
        remote.send("STATE " + state);
    }

    @Override
    public void txPlayerHealth(RemoteDevice remote, float health) {
        remote.send(String.format(Locale.ENGLISH, "HEALTH %.2f", health));
    }

    public void txCollision(RemoteDevice remote, int count) {
        remote.send("COLLISION " + count);
    }

    public void playerDie(RemoteDevice remote) {
        remote.send("DIE");
    }
}
