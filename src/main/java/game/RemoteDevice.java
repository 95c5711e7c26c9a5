package game;

/**
 * A phone or other device that controls a remote player over the network. A PlayerInfo with a
 * remote device is a remote player.
 */
public interface RemoteDevice {

    boolean isConnected();

    /**
     * Queues a line of the game's protocol for the device.
     */
    void send(String line);
}
