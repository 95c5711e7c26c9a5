package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import game.RemoteDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A phone connected to the GATT server. Lines go both ways as a byte stream cut into pieces that
 * fit the connection's MTU: the phone writes to the RX characteristic, the game notifies on the TX
 * characteristic, one notification at a time.
 */
public class RemoteBluetoothDevice implements RemoteDevice {

    private final BluetoothDevice device;
    private final BluetoothGattServer gattServer;
    private final BluetoothGattCharacteristic txCharacteristic;
    private final Queue<byte[]> sendQueue = new LinkedList<>();
    private final StringBuilder received = new StringBuilder();
    private volatile boolean connected = true;
    private boolean sending = false;
    private int chunkSize = 20;

    public RemoteBluetoothDevice(BluetoothDevice device, BluetoothGattServer gattServer, BluetoothGattCharacteristic txCharacteristic) {
        this.device = device;
        this.gattServer = gattServer;
        this.txCharacteristic = txCharacteristic;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) sendQueue.clear();
    }

    /**
     * A notification carries at most MTU - 3 bytes.
     */
    public synchronized void setMtu(int mtu) {
        chunkSize = mtu - 3;
    }

    /**
     * Adds written bytes and returns the lines they complete.
     */
    public synchronized String[] received(byte[] value) {
        received.append(new String(value, StandardCharsets.UTF_8));
        int end = received.lastIndexOf("\n");
        if (end < 0) return new String[0];
        String[] lines = received.substring(0, end).split("\n");
        received.delete(0, end + 1);
        return lines;
    }

    /**
     * Queues a line for the phone; lines to a disconnected phone are dropped.
     */
    @Override
    public synchronized void send(String line) {
        if (!connected) return;
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += chunkSize) {
            sendQueue.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunkSize)));
        }
        if (!sending) sendNext();
    }

    /**
     * The previous notification went out (BluetoothGattServerCallback.onNotificationSent).
     */
    public synchronized void notificationSent() {
        sending = false;
        sendNext();
    }

    private void sendNext() {
        byte[] chunk;
        while ((chunk = sendQueue.poll()) != null) {
            boolean queued;
            // The characteristic's value is shared by all phones.
            synchronized (txCharacteristic) {
                txCharacteristic.setValue(chunk);
                queued = gattServer.notifyCharacteristicChanged(device, txCharacteristic, false);
            }
            if (queued) {
                sending = true;
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "bluetooth " + device.getAddress();
    }
}
