/*
 * Drives the app through NeonHost under Robolectric and checks the Bluetooth LE side of joining:
 * the discoverable dialog with its blinking LED, the selection list, and a phone that joins,
 * steers and is dropped. A phone is acted out through the shadow of the app's own GATT server, so
 * the app's callbacks run as they would for a real device. After each simulated event the test
 * runs a couple of frames so the game loop picks the event up before anything is asserted.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import app.BaseApplication;
import app.NeonHost;
import game.BaseGame;
import game.PlayerInfo;
import game.SelectionScreenTest;
import game.elements.player.Player;

/**
 * Phones over Bluetooth LE; a phone's side is played through Robolectric's GATT server shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPlayersTest {

    private NeonHost host;

    /** Asks to become discoverable and gives the system's answer to the dialog. */
    private void answerDiscoverable(int resultCode) {
        BaseApplication.getBluetoothConnector().requestBluetoothDiscoverable();
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.IntentForResult request;
        // Each started activity is taken off the queue and only the discoverable request is
        // answered, so a later call sees only new requests.
        while ((request = activity.getNextStartedActivityForResult()) != null) {
            if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(request.intent.getAction())) {
                assertEquals(2, request.requestCode);
                // Android answers this request with the discoverable duration in seconds as the
                // result code, or RESULT_CANCELED on a refusal, which is why the test passes
                // DISCOVERABLE_SECONDS or RESULT_CANCELED.
                activity.receiveResult(request.intent, resultCode, null);
            }
        }
    }

    /** Runs the app for the seconds given and tells whether the LED blinked on and off again. */
    private boolean ledBlinks(double seconds) {
        boolean on = false;
        // Assumes 60 frames per second, so 3 seconds are 180 frames; a blink is a frame with the
        // LED flag set followed by a later frame with it cleared, and the method returns at that
        // first off frame.
        for (int i = 0; i < seconds * 60; i++) {
            host.frames(1);
            if (BluetoothConnector.bluetoothDiscoveringLEDState) on = true;
            else if (on) return true;
        }
        return false;
    }

    @Test
    public void ledBlinksAfterTheSystemSaysYesToDiscoverableAndNotAfterANo() {
        host = NeonHost.start();
        answerDiscoverable(Activity.RESULT_CANCELED);
        assertFalse(BaseApplication.getBluetoothConnector().isDiscoverable());
        assertFalse(ledBlinks(3));

        answerDiscoverable(BluetoothLEConnector.DISCOVERABLE_SECONDS);
        assertTrue(BaseApplication.getBluetoothConnector().isDiscoverable());
        assertTrue(ledBlinks(3));
    }

    private PlayerInfo remotePlayer() {
        // The first player in sorted order that has a remote attached, or null when no such player
        // is in.
        for (PlayerInfo info : BaseGame.state().getSortedPlayers())
            if (info.getRemote() != null) return info;
        return null;
    }

    @Test
    public void theListShowsAConnectedPhoneAndADeviceFoundByAScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = NeonHost.start();
        // The GATT server is a private field of the connector, so it is read by reflection.
        BluetoothGattServer server = ReflectionHelpers.getField(BaseApplication.getBluetoothConnector(), "gattServer");
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).notifyConnection(phone);
        host.frames(2);
        assertNotNull(SelectionScreenTest.listRect(host, phone.getAddress()));

        SelectionScreenTest.tapItem(host, "bluetooth-scan");
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // A scan result arrives as the ACTION_FOUND broadcast carrying the device, and idling lets
        // the receiver run before the list is checked.
        host.application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        host.idle();
        assertNotNull(SelectionScreenTest.listRect(host, found.getAddress()));
        shadowOf(server).notifyConnection(found);
        host.frames(2);
        assertEquals(2, BaseApplication.getBluetoothDevices().size());
    }

    @Test
    public void phoneConnectingOverBluetoothJoinsSteersAndIsDroppedAfterItDisconnects() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = NeonHost.start();
        BluetoothGattServer server = ReflectionHelpers.getField(BaseApplication.getBluetoothConnector(), "gattServer");
        ShadowBluetoothGattServer phoneSide = shadowOf(server);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        phoneSide.notifyConnection(phone);
        host.frames(2);
        assertNotNull(remotePlayer());

        BaseGame.state().requestStartGame();
        host.frames(2);
        Player player = ((game.ServerPlayerInfo) remotePlayer()).getPlayer();
        BluetoothGattCharacteristic rx = server.getService(BluetoothLEConnector.SERVICE_UUID).getCharacteristic(BluetoothLEConnector.RX_UUID);
        // The command is split over two writes and only the newline in the second ends it, so the
        // app has to join the pieces into MOVE UP before acting; up gives a direction of 90
        // degrees.
        phoneSide.notifyOnCharacteristicWriteRequest(phone, 1, rx, false, true, 0, "MOVE U".getBytes(StandardCharsets.UTF_8));
        phoneSide.notifyOnCharacteristicWriteRequest(phone, 2, rx, false, true, 0, "P\n".getBytes(StandardCharsets.UTF_8));
        host.frames(2);
        assertTrue(player.isMoving());
        assertEquals(90f, player.getControllerDirection(), 0.01f);

        phoneSide.notifyDisconnection(phone);
        host.frames(2);
        // The disconnected phone is only cleared once the game goes back to the demo.
        BaseGame.state().startDemo();
        host.frames(2);
        assertTrue(BaseApplication.getBluetoothDevices().isEmpty());
        assertNull(remotePlayer());
    }
}
