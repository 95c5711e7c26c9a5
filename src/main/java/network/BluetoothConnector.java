package network;

import java.util.Set;

import network.bluetooth.RemoteBluetoothDevice;

/**
 * Bluetooth side of the remote control: discoverability (with the blinking LED on the control
 * view), discovery, the connected phones and the settings screens.
 */
public abstract class BluetoothConnector {

    /**
     * Whether the discoverable LED is lit now; BaseActivity.iterate blinks it while discoverable.
     */
    public static boolean bluetoothDiscoveringLEDState = false;

    public abstract boolean isDiscoverable();

    public abstract void setDiscoverable(boolean discoverable);

    public abstract void startDiscovery();

    public abstract void updateStatusInfo();

    /**
     * Asks the system to make the device discoverable; the answer comes to
     * CoreActivity.onActivityResult with request code 2.
     */
    public abstract void requestBluetoothDiscoverable();

    public abstract void showBluetoothSettings(boolean longPress);

    public abstract void cleanupRemoteDevices();

    public abstract void terminateBluetooth();

    public abstract Set<RemoteBluetoothDevice> getRemoteDevices();
}
