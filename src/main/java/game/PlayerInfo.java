package game;

import network.ControlHandler;

/**
 * What the game knows of one player: slot number, colour, lives, score and state, and how it is
 * controlled. A player without a remote device is local.
 */
public class PlayerInfo {

    /**
     * Colour values for the colour indexes 1..8; index 0 (none) is white.
     */
    static final int[] COLOR_VALUES = {
            0xFFFFFFFF,
            0xFFFFFF00, 0xFFFF2020, 0xFF20FF20, 0xFF20C0FF,
            0xFFFF40C0, 0xFFFF8000, 0xFFA040FF, 0xFF40FFE0
    };

    public int playerNumber = 0;

    private int playerColor = 0;
    private boolean playing = false;
    private int lives = 0;
    private boolean alive = false;
    private int score = 0;
    private float wobbly = 0.0f;
    private float playerSize = 0.0f;
    private float health = 0.0f;
    private Controller controller = null;
    private RemoteDevice remote = null;
    private ControlHandler.PlayerState state = null;

    public PlayerInfo() {
        init();
    }

    /**
     * Prepares the info for a new round; subclasses reset their part here.
     */
    public void init() {
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Called when the controller's pressed buttons changed.
     */
    public void controllerChanged() {
    }

    /**
     * @return colour index 1..8, 0 for none
     */
    public int getPlayerColor() {
        return playerColor;
    }

    public void setPlayerColor(int playerColor) {
        this.playerColor = playerColor;
    }

    /**
     * @return the ARGB value of the player's colour
     */
    public int getPlayerColorValue() {
        return COLOR_VALUES[playerColor];
    }

    /**
     * @return the ARGB colour of the player's score bubbles
     */
    public int getBubbleColor() {
        return getPlayerColorValue();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getLives() {
        return lives;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public void lostLife() {
        if (lives > 0) lives--;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void addScore(int points) {
        score += points;
    }

    public float getWobbly() {
        return wobbly;
    }

    public void setWobbly(float wobbly) {
        this.wobbly = wobbly;
    }

    public void setPlayerSize(float playerSize) {
        this.playerSize = playerSize;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isLocal() {
        return remote == null;
    }

    public RemoteDevice getRemote() {
        return remote;
    }

    /**
     * Attaches the device of a remote player; null makes the player local.
     */
    public void setRemote(RemoteDevice remote) {
        this.remote = remote;
    }

    public ControlHandler.PlayerState getState() {
        return state;
    }

    public void setState(ControlHandler.PlayerState state) {
        this.state = state;
    }

    public boolean isGameOver() {
        return state == ControlHandler.PlayerState.GAMEOVER;
    }

    /**
     * @return true while the player is in a game that is running or paused
     */
    public boolean isGameRunning() {
        return state == ControlHandler.PlayerState.PLAYING || state == ControlHandler.PlayerState.PAUSED;
    }
}
