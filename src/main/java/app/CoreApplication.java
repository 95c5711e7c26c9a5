/*
 * Base Application that activities and the loader reach through a static singleton set in the
 * constructor. It holds the shared network connectors, preference readers, a random per-session
 * id, a tone generator and the logging system. onCreate opens the log file, creates the vibrator
 * and tone generator and builds the session id; onTerminate shuts the connectors down and closes
 * the log. Each logMsg call writes to logcat, appends a timestamped line to the log file (or to an
 * in-memory backlog until the file opens) and posts the line to the main thread for an optional
 * on-screen view. Subclasses supply the app name, launch classes, config directory, listening port
 * and runtime permissions.
 */
package app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * Class for neoncore app startup and some basic routines.
 */
public abstract class CoreApplication extends Application {

    /**
     * Shared random generator instance.
     */
    public static Random rand = new Random();

    /**
     * Set when the home button action is reversed.
     */
    public static boolean HOME_BUTTON_REVERSED = false;

    /**
     * Delegates with nearby set to true; the loader checks and requests exactly this list.
     */
    public String[] getPermissions() { return getPermissions(true); }

    /**
     * Returns an empty list here whatever the flag, so an app that does not override it asks for
     * no runtime permissions.
     */
    public String[] getPermissions(boolean nearby) {
        return new String[] {};
    }

    /**
     * Bluetooth permissions for versions before Android 12, where only coarse location is
     * requested at runtime.
     */
    public static final String PERMISSIONS_BT[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    public static final String PERMISSIONS_BT_31[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Android 12 (API 31, S) and later also need BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT (the
     * GATT server), runtime permissions that do not exist on earlier versions.
     */
    public static String[] getBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PERMISSIONS_BT_31; }
        return PERMISSIONS_BT;
    }

    /**
     * Set by the constructor and null until the Application object exists; every static helper
     * that calls instance() depends on it.
     */
    private static CoreApplication currentInstance;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Application information

    public abstract String getAppName();

    public abstract CoreAppInfo getAppInfo();

    public abstract String getConfigDirectory();

    public String getGameTitle() {
        return "";
    }

    public abstract int listeningPort();

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Network controller.
     */
    private static ControlHandler controlHandler;

    /**
     * Wifi connector.
     */
    private static WifiConnector wifiConnector;

    /**
     * Bluetooth connector.
     */
    private static BluetoothConnector bluetoothConnector;



    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Singleton implementation
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static CoreApplication instance() {
        return currentInstance;
    }

    public static ControlHandler getControlHandler() {
        return controlHandler;
    }

    public static void setControlHandler(ControlHandler controlHandler) {
        CoreApplication.controlHandler = controlHandler;
    }

    public static WifiConnector getWifiConnector() {
        return wifiConnector;
    }

    public static void setWifiConnector(WifiConnector wifiConnector) {
        CoreApplication.wifiConnector = wifiConnector;
    }

    public static BluetoothConnector getBluetoothConnector() {
        return bluetoothConnector;
    }

    public static void setBluetoothConnector(BluetoothConnector bluetoothConnector) {
        CoreApplication.bluetoothConnector = bluetoothConnector;
    }

    /**
     * Package-private, so only subclasses in this package can be the application. It registers
     * this object as the singleton before onCreate runs, and logReinit relies on that for its
     * context.
     */
    CoreApplication() {
        super();
        currentInstance = this;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Preferences load
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns application preference related by key as string.
     */
    public String getPreferenceString(String key, String def) {
        // Falls back to def when no preferences object is returned; otherwise SharedPreferences
        // itself returns def for a missing key.
        String result = def;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            result = prefs.getString(key, def);
        }

        return result;
    }

    /**
     * Returns application preference related by key as number.
     */
    public int getPreferenceNumber(String key, int def) {
        int result = def;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            result = prefs.getInt(key, def);
        }

        return result;
    }

    /**
     * Returns application preference related by key as boolean.
     */
    public boolean getPreferenceBoolean(String key, boolean def) {
        boolean result = def;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            result = prefs.getBoolean(key, def);
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// BEGIN library core and logging system
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static byte[] appRandomId;

    /**
     * Generate new random string id for application session.
     */
    private void initAppRandomId() {
        // Six characters, each drawn from 32 to 126 because nextInt(95) yields 0..94. A draw of 0
        // gives a space and a draw of 94 gives '~', so the id is always printable ASCII.
        appRandomId = new byte[6];
        for (int i = 0; i < appRandomId.length; i++) {
            appRandomId[i] = (byte)(32 + rand.nextInt(95));
        }
    }

    /**
     * Returns random generated id which is unique to each application session.
     */
    public static byte[] getAppRandomId() {
        // Null until onCreate has run initAppRandomId; each call returns the same array object.
        return appRandomId;
    }

    /**
     * Returns random generated string id.
     */
    public static String getAppRandomIdStr() {
        // US-ASCII decoding maps each byte to one character, since every byte lies in the
        // printable 32 to 126 range.
        return new String(getAppRandomId(), StandardCharsets.US_ASCII);
    }

    @Override
    public void onCreate() {
        // Opens the log file before anything else is logged. If storage permissions are already
        // granted, the package lines below go straight to the file; otherwise they wait in the
        // backlog.
        CoreApplication.logReinit();
        super.onCreate();

        CoreApplication.logMsg("CoreApplication: Package Name = " + getPackageName(), true);
        CoreApplication.logMsg("CoreApplication: PackageCodePath " + getPackageCodePath());
        CoreApplication.logMsg("CoreApplication: PackageResourcePath " + getPackageResourcePath());

        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // ToneGenerator volume runs from 0 to 100, so a server app plays at 37 and other apps use
        // the maximum. isServerApp is read only here, so setServerApp must be called before
        // onCreate to affect the volume.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
                isServerApp() ? 37 : ToneGenerator.MAX_VOLUME);
        initAppRandomId();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Each connector is touched only if it was set; the log stream is closed last, after the
        // exit line is written.
        if (wifiConnector != null) wifiConnector.unregisterReceiver();
        if (bluetoothConnector != null) bluetoothConnector.terminateBluetooth();
        CoreApplication.logMsg("CoreApplication.onTerminate() Exiting.");
        try { CoreApplication.logOutStream.close(); } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Restarts the app. It builds a fresh-task intent for the launcher activity, has AlarmManager
     * fire it 77 ms from now, then ends the process so the alarm brings the app up in a new
     * process.
     */
    public static void triggerRebirth() {
        CoreApplication.logMsg("CoreApplication.triggerRebirth()");

        Context context = instance().getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists from API 23 and is added only there. FLAG_CANCEL_CURRENT drops any
        // earlier pending intent with the same request code before this one is made.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2234, mainIntent,
                PendingIntent.FLAG_CANCEL_CURRENT |
                        (Build.VERSION.SDK_INT < 23 ? 0 : PendingIntent.FLAG_IMMUTABLE));
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long aftertime = System.currentTimeMillis() + 77;
        mgr.set(AlarmManager.RTC, aftertime, pendingIntent);
        // exit does not return, so nothing after the alarm is set runs in this process.
        Runtime.getRuntime().exit(0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Functions for memory analysis
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void memInfo() {
        // The loop walks backward from the end of the array, so it logs only the two outermost
        // frames of the current thread before the heap figures.
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for(int i = stack.length - 1, j = 2; i >= 0 && j > 0; i--, j--) {
            CoreApplication.logMsg(stack[i].toString(), true);
        }
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "CoreApplication.memInfo() totalMemory=%d, freeMemory=%d ",
                Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory()), true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Logging system - file log, logcat = adb logs and optionally UI log view
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean serverApp = false;
    public boolean isServerApp() {
        return serverApp;
    }
    public void setServerApp(boolean isServerApp) { serverApp = isServerApp; }

    /**
     * Base name for the log file; while it is null, logInit opens no file and lines stay in the
     * backlog.
     */
    private static String logFileName = null;
    private static File logFile = null;

    /**
     * Lines waiting for the log file to open. Once a stream exists, fileLogMsg writes them out in
     * order ahead of the next line.
     */
    private static final List<String> savedLines = new ArrayList<>();
    /**
     * Lines marked for the screen that arrived while no log view was attached; they are replayed
     * on the next UI log call that finds a view.
     */
    private static final List<String> savedUiLines = new ArrayList<>();

    private static FileOutputStream logOutStream = null;

    /**
     * Only stores the name; it takes effect at the next logInit or logReinit, such as the one in
     * onCreate.
     */
    public static void setApplicationLogFileName(String logFileName) {
        CoreApplication.logFileName = logFileName;
    }

    private EditText logList = null;
    private ScrollView logScroll = null;

    public EditText getLogList() {
        return logList;
    }
    public ScrollView getLogScroll() {
        return logScroll;
    }
    public void setLogList(ScrollView logScroll, final EditText logList) {
        this.logScroll = logScroll;
        this.logList = logList;
    }

    public static EditText getApplicationLogList() {
        CoreApplication app = CoreApplication.instance();
        if (app == null) {
            return null;
        }
        return app.getLogList();
    }

    /**
     * instance() must already be set. Once the views are passed here, later UI log calls append to
     * them on the main thread.
     */
    public static void logListAttach(ScrollView logScroll, final EditText logList) {
        CoreApplication.instance().setLogList(logScroll, logList);
    }

    public static void logListDetach() {
        CoreApplication.instance().setLogList(null, null);
    }

    public static void logReinit() {
        logInit(logFileName);
    }

    /**
     * Static synchronized like fileLogMsg, so the stream is not swapped while a line is being
     * written. A file opens only when both external storage permissions are granted and a name is
     * set; otherwise any current stream is kept.
     */
    public static synchronized void logInit(String fileName) {
        logFileName = fileName;

        Context context = instance().getApplicationContext();
        if (
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                logFileName != null) {

            SimpleDateFormat dateFormatLog = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH);
            String dateStr = dateFormatLog.format(new Date());
            // The file name is the base name, a dash, a timestamp down to the second and .log, so
            // starts in different seconds get separate files under the neoncore folder of external
            // storage.
            String logName = String.format(logFileName + "-%s.log", dateStr);

            File logsDir = Environment.getExternalStorageDirectory();

            File appDir = new File(logsDir.getAbsolutePath() + "/neoncore");
            appDir.mkdirs();

            logFile = new File(appDir, logName);

            try {
                // Closes any earlier stream before opening the new one in append mode. On failure
                // the stream becomes null, so later lines fall back into the backlog.
                if (logOutStream != null) logOutStream.close();
                logOutStream = new FileOutputStream(logFile, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                logOutStream = null;
            }
        }
    }

    public static void logMsg(String msg) {
        logMsg(msg, false);
    }

    private static boolean bStartLog = true;
    private static int msgNo = 0;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    private static final Handler UIHandler = new Handler(Looper.getMainLooper());

    /**
     * Every message goes to logcat under the app name and down the file path. The UI part is
     * posted to the main looper, so views are touched only there, and it runs after this call
     * returns.
     */
    public static synchronized void logMsg(final String msg, boolean bShowToUI) {
        Log.d(instance().getAppName(), msg);
        // A message "ready" becomes the date, the time to milliseconds, a space, then "ready".
        final String logText = String.format(Locale.ENGLISH, "%s %s", dateFormat.format(new Date()), msg);
        fileLogMsg(logText);
        runOnUiThread(() -> uilogMsg(logText, bShowToUI, msgNo++));
    }

    public static void runOnUiThread(Runnable runnable) {
        // Posts even when already on the main thread, so the runnable always runs later, in
        // posting order.
        UIHandler.post(runnable);
    }

    public static synchronized void fileLogMsg(String logText) {
        // Backlog lines are written first so the file keeps call order. A write error is printed
        // and that line is not retried.
        if (logOutStream != null) {
            try {
                if (!savedLines.isEmpty()) {
                    for (String s : savedLines) {
                        logOutStream.write(s.getBytes());
                        logOutStream.write("\n".getBytes());
                    }
                    savedLines.clear();
                }
                logOutStream.write(logText.getBytes());
                logOutStream.write("\n".getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // With no stream, every line is kept in memory until logInit succeeds.
            savedLines.add(logText);
        }
    }

    /**
     * Queued screen lines are flushed into a newly attached view first. Lines not meant for the
     * screen go to the four-argument form with no view, which then does nothing.
     */
    public static void uilogMsg(final String logText, boolean bShowToUI, int msgNo) {
        EditText logList = instance().getLogList();
        ScrollView logScroll = instance().getLogScroll();

        if (logList != null) {
            if (!savedUiLines.isEmpty()) {
                for (String line : savedUiLines) {
                    uilogMsg(line, logScroll, logList, msgNo);
                }
                savedUiLines.clear();
            }
        }

        if (bShowToUI) {
            if (logList == null) {
                // A line logged with true before any view is attached is queued here and shown as
                // soon as a later call finds a view.
                savedUiLines.add(logText);
            } else {
                uilogMsg(logText, logScroll, logList, msgNo);
            }
        } else {
            uilogMsg(logText, null, null, msgNo);
        }
    }

    /**
     * The first line shown gets no leading newline; later ones start on a new line. It scrolls the
     * view's parent right away, then posts a second scroll on logScroll so it runs again later
     * against the bottom after the append.
     */
    public static void uilogMsg(final String logText, final ScrollView logScroll, final EditText logList, int msgNo) {
        if (logList != null) {
            try {
                if (bStartLog) {
                    bStartLog = false;
                } else {
                    logList.append("\n");
                }
                logList.append(logText);


                ScrollView sv = (ScrollView) logList.getParent();
                if (sv != null) sv.smoothScrollTo(0, logList.getBottom());

                if (logScroll != null) {
                    logScroll.post(new Runnable() {
                        public void run() {
                            logScroll.smoothScrollTo(0, logList.getBottom());
                        }
                    });
                }
            } catch (Exception ex) {
                // A view error is printed and the message is skipped for the screen only; it has
                // already gone to logcat and the file path.
                ex.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// END library core
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Phone vibrator
     */
    private Vibrator vibrator;
    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Requires setWifiConnector to have been called first; returns whatever the connector's
     * getRemoteDevices gives.
     */
    public static Map<String, RemoteWifiDevice> getWifiDevices() {
        return wifiConnector.getRemoteDevices();
    }

    /**
     * Requires setBluetoothConnector to have been called first.
     */
    public static Set<RemoteBluetoothDevice> getBluetoothDevices() {
        return bluetoothConnector.getRemoteDevices();
    }

    public int iterations = 0;

    /**
     * Counts calls and forwards each one to the wifi connector when one is set.
     */
    public void Iterate() {
        ++iterations;
        if (wifiConnector != null) wifiConnector.Iterate();
    }

    /**
     * Launch description read by LoaderActivity.startNextActivity, which opens mainClass once
     * loading has finished and loaderClass otherwise.
     */
    static class CoreAppInfo {
        Class loaderClass;
        Class mainClass;
        String appName;
        Integer iconResource;

        CoreAppInfo(Class loader, Class main, String app_name, Integer icon_resource) {
            loaderClass = loader;
            mainClass = main;
            appName = app_name;
            iconResource = icon_resource;
        }
    }

    /**
     * Tone generator for game sounds
     */
    private ToneGenerator toneGenerator = null;

    /**
     * Sounds only while CoreActivity reports a visible activity, and relies on onCreate having
     * built the tone generator.
     */
    public static void playTone(int toneType, int duration) {
        if (CoreActivity.isActivityVisible()) {
            CoreApplication.instance().toneGenerator.startTone(toneType, duration);
        }
    }
}
