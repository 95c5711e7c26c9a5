/*
 * Server-side application base that sets up logging, locale, the network connectors and the game
 * loading sequence, then runs a repeating game loop. The constructor stores the instance in a
 * static field that instance() returns. onCreate sets logging and server mode before calling the
 * parent, then installs a ControlServerHandler. A loader is expected to call initNetwork and then
 * loadGame, which creates the download and media managers, lets the subclass fill game variables,
 * marks the game initialized and starts two repeating handler tasks. Static getters downcast the
 * parent's control handler and Wi-Fi connector to the server types installed here.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import game.BaseGame;

import java.util.Locale;

import media.DownloadManager;
import media.MediaManager;

import network.BluetoothLEConnector;
import network.ControlServerHandler;
import network.ServerWifiConnector;

public abstract class BaseApplication extends CoreApplication
{
    private static BaseApplication singleton;

    public static final String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] PERMISSIONS_30 = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    private static LoaderActivity loaderActivity = null;

    @Override
    public String[] getPermissions()
    {
        // From API 30 (R) on, the list that adds MANAGE_EXTERNAL_STORAGE is returned; older
        // releases get the three-entry list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return PERMISSIONS_30;
        }
        return PERMISSIONS;
    }

    public static BaseApplication instance()
    {
        return singleton;
    }

    public static ControlServerHandler getControlHandler()
    {
        // The cast relies on onCreate having installed a ControlServerHandler; a handler of any
        // other type stored through the parent would throw ClassCastException here.
        return (ControlServerHandler) CoreApplication.getControlHandler();
    }

    public static ServerWifiConnector getWifiConnector()
    {
        // The cast matches the ServerWifiConnector that initNetwork stores; any other connector
        // type would throw ClassCastException.
        return (ServerWifiConnector) CoreApplication.getWifiConnector();
    }

    public static LoaderActivity loaderActivity()
    {
        return loaderActivity;
    }

    public static void setLoaderActivity(LoaderActivity loaderActivity)
    {
        BaseApplication.loaderActivity = loaderActivity;
    }

    BaseApplication()
    {
        // The static singleton refers to the most recently constructed instance.
        singleton = this;
    }

    @Override
    public void onCreate()
    {
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if("b805ad730d3fa7c1".equals(androidID) || "e7eeebd89743c286".equals(androidID) || "230f495db4785163".equals(androidID))
        {
            // debug devices keep iterating while paused
            BaseActivity.debugIterateOnPause = true;
        }

        // The log file name and server mode are set before the parent's onCreate runs, and
        // BaseGame stays uninitialized until loadGame completes.
        setApplicationLogFileName(getConfigDirectory());
        setServerApp(true);
        BaseGame.setInitialized(false);

        super.onCreate();

        // The control handler exists only after this line, and initNetwork reads it through
        // getControlHandler.
        setControlHandler(new ControlServerHandler());
    }

    public static boolean loadCompleted = false;

    public static boolean enableLogVisibility = false;

    public static boolean debugRoomStats = false;

    public static boolean firstTime = true;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so Iterate is
     * posted to that thread.
     */
    Handler timerHandler = new Handler();

    Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Iterate();

            // Reposting itself makes Iterate repeat about three times per second, every 333 ms.
            timerHandler.postDelayed(this, 333);
        }
    };

    Handler btTimer = new Handler();

    Runnable btRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Queries the game state's running status every 10 seconds, with the first run 5
            // seconds after loadGame.
            BaseGame.state().isGameRunning();
            btTimer.postDelayed(this, 10000);
        }
    };

    public void changeLocaleBySettings(Context context)
    {
        // For example, with device language "en" and stored game_language "de", the default Locale
        // becomes German and resources are updated. A value of "default" or "en" leaves them
        // untouched, and a missing preference falls back to the device language, so nothing
        // changes.
        String locale = Locale.getDefault().getLanguage();
        String language = getPreferenceString("game_language", locale);
        if (language != null && !language.equals("default") && !language.equals(locale))
        {
            Resources res = context.getResources();
            // Change locale settings in the app.
            Locale langLocale = new Locale(language);
            Configuration conf = new Configuration(res.getConfiguration());
            Locale.setDefault(langLocale);
            conf.setLocale(langLocale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    public void initNetwork(LoaderActivity loader)
    {
        CoreApplication.memInfo();

        loader.setProgress(LoaderActivity.Progress.CONTROL);

        // The Wi-Fi connector is registered with both the application and the handler. The
        // Bluetooth connector is initialised before it is registered.
        final ControlServerHandler controlHandler = getControlHandler();

        ServerWifiConnector wifiConnector = new ServerWifiConnector(controlHandler);
        setWifiConnector(wifiConnector);
        controlHandler.setWifiConnector(wifiConnector);

        BluetoothLEConnector bluetoothConnector = new BluetoothLEConnector(controlHandler);
        bluetoothConnector.initBluetooth();
        setBluetoothConnector(bluetoothConnector);
        controlHandler.setBluetoothConnector(bluetoothConnector);
    }

    public abstract void initGameVariables(LoaderActivity loader);

    public void loadGame(LoaderActivity loader)
    {
        CoreApplication.memInfo();

        // Each stage reports its progress to the loader first. initGameVariables runs after the
        // download manager exists and before the media manager is created.
        loader.setProgress(LoaderActivity.Progress.DOWNLOAD);

        BaseGame.setDownloadManager(new DownloadManager());

        loader.setProgress(LoaderActivity.Progress.INIT_GAME);
        initGameVariables(loader);

        loader.setProgress(LoaderActivity.Progress.MEDIA);
        BaseGame.setMediaManager(new MediaManager());
        BaseGame.mediaManager().init();

        // The initialized flag is set only after media init and before either loop starts.
        BaseGame.setInitialized(true);

        // start timer loop

        timerHandler.postDelayed(timerRunnable, 0);

        // The Bluetooth poll starts 5 seconds after the immediate game loop.
        btTimer.postDelayed(btRunnable, 5000);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void openSettings()
    {
        // The settings flag is set before launching. FLAG_ACTIVITY_NEW_TASK is needed because
        // startActivity is called on the application context rather than an activity.
        BaseGame.state().setSettingsFragmentActive(true);

        Intent intent = new Intent(getApplicationContext(), SettingsHelper.SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    public static void resetRemoteDevices()
    {
        // Each connector is checked for null because the connectors are only created in
        // initNetwork. Only Wi-Fi also resets its connection threads.
        if (getWifiConnector() != null)
        {
            getWifiConnector().cleanupRemoteDevices();
            getWifiConnector().resetConnectionThreads();
        }
        if (getBluetoothConnector() != null)
        {
            getBluetoothConnector().cleanupRemoteDevices();
        }
    }
}
