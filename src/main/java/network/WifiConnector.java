package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.CoreApplication;

import game.CoreGame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wi-Fi side of the remote control: the connected phones, keyed by address, and the Wi-Fi state.
 */
public abstract class WifiConnector {

    protected final Map<String, RemoteWifiDevice> remoteDevices = new ConcurrentHashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CoreApplication.logMsg("WifiConnector: Wi-Fi connected=" + isWifiConnected());
        }
    };

    /**
     * Registers the connectivity receiver; Android delivers it on the main thread, so this may run
     * on a thread without a Looper.
     */
    protected WifiConnector() {
        CoreApplication.instance().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Map<String, RemoteWifiDevice> getRemoteDevices() {
        return remoteDevices;
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) CoreApplication.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Opens the Wi-Fi settings; a long press opens the wireless settings instead.
     */
    public void showWifiSettings(boolean longPress) {
        Intent intent = new Intent(longPress ? Settings.ACTION_WIRELESS_SETTINGS : Settings.ACTION_WIFI_SETTINGS);
        Context context = CoreGame.activity();
        if (context == null) {
            context = CoreApplication.instance();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public abstract void Iterate();

    public void unregisterReceiver() {
        CoreApplication.instance().unregisterReceiver(receiver);
    }
}
