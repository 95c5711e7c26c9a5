/*
 * Keeps the server's record of one player, linked to its Player object: init adds a controller if
 * none is set, clears number and colour and resets lives, score and state, and health changes of
 * remote players are sent through the control handler.
 */
package game;

import app.CoreApplication;

import game.elements.player.Player;

public class ServerPlayerInfo extends PlayerInfo {

    private Player player = null;
    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }

    @Override
    public void init() {
        super.init();
        if( getController() == null ) setController(new Controller());
        playerNumber = 0;
        setPlayerColor(0);
        resetInfo();
    }

    public void resetInfo() {
        setPlaying(true);
        setLives(BaseGame.PLAYER_LIVES);
        setAlive(true);
        setScore(0);
        setWobbly(0.0f);
    }

    @Override
    public void setHealth(float health) {
        super.setHealth(health);
        // Local players, or those without a remote endpoint, only store the new health.
        if( !isLocal() && getRemote() != null )
            CoreApplication.getControlHandler().txPlayerHealth( getRemote(), health );
    }

    @Override
    public void controllerChanged() {
        if( player != null ) player.controllerChanged();
    }
}
