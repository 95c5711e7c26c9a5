/*
 * initBluetooth looks up the adapter, registers the discovery receiver and opens the GATT server;
 * openGattServer is tried again from setDiscoverable and startDiscovery, so a server that could
 * not open at start opens once Bluetooth is on. The GATT callback keeps remoteDevices keyed by
 * device address and passes connections, disconnections and RX writes on to the
 * ControlServerHandler. setDiscoverable sets a deadline on the elapsed-realtime clock and starts
 * or stops advertising. terminateBluetooth stops advertising, marks every listed device
 * disconnected and closes the server, after which openGattServer can build a new one.
 */
package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.CoreActivity;
import app.CoreApplication;
import app.PermissionsHelper;

import game.BaseGame;
import game.CoreGame;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import network.bluetooth.RemoteBluetoothDevice;

/**
 * Bluetooth LE: the tablet is a GATT server with one service, advertised while discoverable.
 * A phone that connects joins through the ControlServerHandler like a Wi-Fi phone and speaks the
 * same lines: it writes them to the RX characteristic and gets the game's lines as notifications
 * of the TX characteristic.
 */
public class BluetoothLEConnector extends BluetoothConnector {

    public static final UUID SERVICE_UUID = UUID.fromString("24173c3b-ccc0-4dc0-8005-4cdcafe414ae");
    public static final UUID RX_UUID = UUID.fromString("67e398a8-55e3-4c7d-98aa-d1dd3bff0bf7");
    public static final UUID TX_UUID = UUID.fromString("14ddfeb1-6fbc-47f9-b236-9ba19ef8e643");
    /**
     * Attached to TX by openGattServer with read and write permission; the phone's write to it is
     * answered by onDescriptorWriteRequest.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used both as the advertising timeout (120 * 1000 = 120000 ms) and as the discoverable
     * duration asked of the system, so the two end together.
     */
    static final int DISCOVERABLE_SECONDS = 120;
    /**
     * Request code for the permission request in requestBluetoothDiscoverable; the discoverable
     * request uses code 2.
     */
    private static final int REQUEST_BT_PERMISSIONS = 3;

    private final ControlServerHandler controlHandler;
    /**
     * Keyed by device address; a ConcurrentHashMap, so cleanupRemoteDevices can remove entries
     * while it walks the entry set.
     */
    private final Map<String, RemoteBluetoothDevice> remoteDevices = new ConcurrentHashMap<>();
    private BluetoothManager manager = null;
    private BluetoothAdapter adapter = null;
    private BluetoothGattServer gattServer = null;
    /**
     * Stays null until openGattServer succeeds; every RemoteBluetoothDevice is built with the
     * value current at that moment.
     */
    private BluetoothGattCharacteristic txCharacteristic = null;
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds; 0 means not discoverable, since
     * elapsedRealtime is never below 0.
     */
    private volatile long discoverableUntil = 0;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            CoreApplication.logMsg("BluetoothLEConnector: advertising failed " + errorCode, true);
        }
    };

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new RemoteBluetoothDevice replaces any entry for the same address, including
                // one listed by the discovery receiver as not connected.
                RemoteBluetoothDevice remote = new RemoteBluetoothDevice(device, gattServer, txCharacteristic);
                remoteDevices.put(device.getAddress(), remote);
                controlHandler.deviceConnected(remote);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                RemoteBluetoothDevice remote = remoteDevices.get(device.getAddress());
                // The isConnected check makes a second disconnect report for the same device do
                // nothing, so the player leaves once; the entry itself stays listed until
                // cleanupRemoteDevices drops it.
                if (remote != null && remote.isConnected()) {
                    remote.setConnected(false);
                    controlHandler.deviceDisconnected(remote);
                }
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            RemoteBluetoothDevice remote = remoteDevices.get(device.getAddress());
            // Writes from unknown devices or to any characteristic other than RX are ignored, but
            // are still acknowledged below.
            if (remote != null && RX_UUID.equals(characteristic.getUuid())) {
                // Each line that received returns for these bytes goes to the handler separately,
                // in order.
                for (String line : remote.received(value)) controlHandler.rxLine(remote, line);
            }
            // The response carries no value, only success at the requested offset.
            if (responseNeeded) gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // The phone subscribes to the TX notifications.
            if (responseNeeded) gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            // Forwarded to the device object, which sends the game's lines as TX notifications.
            RemoteBluetoothDevice remote = remoteDevices.get(device.getAddress());
            if (remote != null) remote.notificationSent();
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            RemoteBluetoothDevice remote = remoteDevices.get(device.getAddress());
            // Passed on to the device object for its TX notifications.
            if (remote != null) remote.setMtu(mtu);
        }
    };

    /**
     * A device found by the discovery is listed, not connected, until it connects or the next
     * selection screen drops it.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // An address already listed keeps its entry, whether it is connected or only found
            // earlier.
            if (device == null || remoteDevices.containsKey(device.getAddress())) return;
            // gattServer and txCharacteristic are those current when the device is found; they are
            // null if the server has not opened yet.
            RemoteBluetoothDevice remote = new RemoteBluetoothDevice(device, gattServer, txCharacteristic);
            remote.setConnected(false);
            remoteDevices.put(device.getAddress(), remote);
        }
    };

    public BluetoothLEConnector(ControlServerHandler controlHandler) {
        this.controlHandler = controlHandler;
    }

    /**
     * Runs on the loader thread: opens the GATT server when Bluetooth is on. Otherwise it opens
     * once Bluetooth is turned on and the device becomes discoverable.
     */
    public void initBluetooth() {
        // Either value may be null here; openGattServer and every method that uses the adapter
        // check it first.
        manager = (BluetoothManager) CoreApplication.instance().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        CoreApplication.instance().registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Returns at once when Bluetooth is off; the later calls from setDiscoverable and
        // startDiscovery open the server then.
        openGattServer();
    }

    /**
     * Synchronized with terminateBluetooth, and the early return makes repeated calls harmless
     * once a server is open.
     */
    private synchronized void openGattServer() {
        if (gattServer != null || adapter == null || !adapter.isEnabled()) return;
        try {
            gattServer = manager.openGattServer(CoreApplication.instance(), gattCallback);
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector: no permission for the GATT server " + e.getMessage(), true);
        }
        // A missing permission or a failed open leaves gattServer null, so the next call tries
        // again.
        if (gattServer == null) return;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // RX accepts writes with and without response; onCharacteristicWriteRequest answers only
        // when the phone asks for a response.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // TX only notifies; the game's lines reach the phone through notifications of this
        // characteristic, not through reads.
        txCharacteristic = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        txCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(txCharacteristic);
        gattServer.addService(service);
        CoreApplication.logMsg("BluetoothLEConnector: GATT server open", true);
    }

    @Override
    public boolean isDiscoverable() {
        // Example: setDiscoverable(true) at elapsed time 5000 ms sets the deadline to 125000, so
        // this is true until then and false from 125000 on.
        return SystemClock.elapsedRealtime() < discoverableUntil;
    }

    /**
     * Discoverable means advertising the service, for as long as the system was asked to keep
     * the device discoverable.
     */
    @Override
    public void setDiscoverable(boolean discoverable) {
        // Taken before the branch so both stopping and starting use the same advertiser; with no
        // adapter only the deadline changes.
        BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (!discoverable) {
            discoverableUntil = 0;
            if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
            return;
        }
        openGattServer();
        // The deadline is set even when the advertiser is null, so isDiscoverable follows the
        // system's discoverable window either way.
        discoverableUntil = SystemClock.elapsedRealtime() + DISCOVERABLE_SECONDS * 1000L;
        if (advertiser == null) return;
        // Connectable advertising, so phones that find it can open a GATT connection to the
        // server.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(DISCOVERABLE_SECONDS * 1000)
                .build();
        // Only the service UUID is advertised, which lets a phone pick out this server among other
        // advertisers.
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build();
        try {
            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector: no permission to advertise " + e.getMessage(), true);
        }
    }

    /**
     * Opens the GATT server if Bluetooth has been turned on since, and starts the system's
     * discovery of nearby devices.
     */
    @Override
    public void startDiscovery() {
        openGattServer();
        // Rechecked after openGattServer because it returns quietly when the adapter is missing or
        // off.
        if (adapter == null || !adapter.isEnabled()) return;
        try {
            adapter.startDiscovery();
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector: no permission to discover " + e.getMessage(), true);
        }
    }

    @Override
    public void updateStatusInfo() {
        // Logs a one-line status and then repaints the control view so its Bluetooth indicators
        // match.
        CoreApplication.logMsg(String.format("BluetoothLEConnector: enabled=%b server=%b discoverable=%b devices=%d",
                adapter != null && adapter.isEnabled(), gattServer != null, isDiscoverable(), remoteDevices.size()), true);
        BaseGame.repaintControlView();
    }

    /**
     * Asks for the Bluetooth permissions still missing, then for discoverability.
     */
    @Override
    public void requestBluetoothDiscoverable() {
        CoreActivity activity = CoreGame.activity();
        if (activity == null) return;
        String[] permissions = CoreApplication.getBluetoothPermissions();
        if (!PermissionsHelper.checkPermissions(permissions)) {
            // The permission request does not wait for an answer; the discoverable request below
            // is started right away.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_BT_PERMISSIONS);
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_SECONDS);
        // The extra asks the system for DISCOVERABLE_SECONDS of discoverability.
        activity.startActivityForResult(intent, 2);
    }

    /**
     * With Bluetooth off this asks to turn it on; otherwise it opens the Bluetooth settings, or
     * the wireless settings on a long press.
     */
    @Override
    public void showBluetoothSettings(boolean longPress) {
        CoreActivity activity = CoreGame.activity();
        if (activity == null || adapter == null) return;
        if (!adapter.isEnabled()) {
            // The settings screens are not opened in this case.
            activity.requestBluetoothOn();
            return;
        }
        activity.startActivity(new Intent(longPress ? Settings.ACTION_WIRELESS_SETTINGS : Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Drops the phones that have disconnected; those still connected join the new round.
     */
    @Override
    public void cleanupRemoteDevices() {
        // Entries left over from the discovery receiver are never connected, so they are dropped
        // here too.
        for (Map.Entry<String, RemoteBluetoothDevice> entry : remoteDevices.entrySet()) {
            if (!entry.getValue().isConnected()) {
                remoteDevices.remove(entry.getKey());
            } else {
                // deviceConnected only posts a join; joinPlayer skips a device that is already a
                // player.
                controlHandler.deviceConnected(entry.getValue());
            }
        }
    }

    @Override
    public synchronized void terminateBluetooth() {
        // Advertising stops and the deadline goes back to 0 before the server closes.
        setDiscoverable(false);
        // Only the flags change here; no disconnect is reported to the ControlServerHandler from
        // this loop.
        for (RemoteBluetoothDevice remote : remoteDevices.values()) remote.setConnected(false);
        if (gattServer != null) gattServer.close();
        // Cleared so a later openGattServer builds a fresh server and TX characteristic.
        gattServer = null;
    }

    @Override
    public Set<RemoteBluetoothDevice> getRemoteDevices() {
        // A copy, so the caller's set does not change when devices connect or are dropped later.
        return new HashSet<>(remoteDevices.values());
    }
}
