/*
 * Loader screen that runs network setup and game loading on a background thread while LoaderView
 * shows the current Progress step. onCreate uses the BaseApplication lock and flags so that only
 * one loader runs, and a finished load goes straight to the game. On API 23 and later, if runtime
 * permissions are missing, the thread waits for the permission callback. loadCompleted always runs
 * at the end: it clears the loader, marks the load done and launches the main activity.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import game.BaseGame;

import java.util.Locale;

public class LoaderActivity extends Activity {

    /**
     * Loading steps in order, from 0 for NONE to 9 for COMPLETED; LoaderView draws the description
     * of the current step.
     */
    public enum Progress {
        NONE(0, "NONE", "-"),
        INIT_GAME(1, "INIT_GAME", "InitGame"),
        LOAD_TEXTURES(2, "LOAD_TEXTURES", "Loading textures..."),
        GAME_SCENE(3, "GAME_SCENE", "GameScene"),
        GAME_CONTROLLER(4, "GAME_CONTROLLER", "GameController"),
        GAME_STATE(5, "GAME_STATE", "GameState"),
        MEDIA(6, "MEDIA", "Loading media..."),
        DOWNLOAD(7, "DOWNLOAD", "Download manager..."),
        CONTROL(8, "CONTROL", "Init network..."),
        COMPLETED(9, "COMPLETED", "Load completed...");

        private int value;
        private String name;
        private String description;

        private Progress(int value, String name, String description) {
            this.value = value;
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }
    }

    private Thread loaderThread  = null;
    private boolean threadNotStarted = false;

    private LoaderView loaderView = null;

    public LoaderActivity() {
        super();
        CoreApplication.logMsg("LoaderActivity()");
    }

    @Override
    protected void onDestroy() {
        CoreApplication.logMsg("LoaderActivity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        CoreApplication.logMsg("LoaderActivity.onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        CoreApplication.logMsg("LoaderActivity.onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        CoreApplication.logMsg("LoaderActivity.onResume");
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.logMsg("LoaderActivity.onCreate()");
        super.onCreate(savedInstanceState);

        // Locks the same object as loadCompleted, so the loader reference and the completion flag
        // are read and written together.
        synchronized (BaseApplication.instance()) {
            // loaderActivity instance has been already initialized
            if (BaseApplication.loaderActivity() != null) {
                finish();
                return;
            }
            // if completed
            else if (BaseApplication.loadCompleted) {
                // and there is not initialized game activity, then start it
                if (BaseGame.activity() == null) {
                    // No game activity exists yet, so the main activity is started directly
                    // instead of loading again.
                    finish();
                    startNextActivity(true);
                }
                // otherwise there is initialized game activity in progress
                // finish activity and do not start next one
                finish();
                return;
            }
            else {
                // Becomes the running loader; any loader created later finishes at the first
                // branch above until loadCompleted clears this.
                BaseApplication.setLoaderActivity(this);
            }
        }

        setContentView(loaderView = new LoaderView(this));

        final LoaderActivity loaderActivityInstance = this;

        // Created here but started either right away or from the permission callback. The finally
        // block runs loadCompleted, and with it the switch to the game, even when initNetwork or
        // loadGame throws.
        loaderThread = new Thread() {
            @Override
            public void run() {
                try {
                    BaseApplication.instance().initNetwork(loaderActivityInstance);
                    BaseApplication.instance().loadGame(loaderActivityInstance);
                    CoreApplication.memInfo();
                    setProgress(Progress.COMPLETED);
                } catch (Exception ex) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "LoaderActivity load thread err=%s", ex.getMessage()));
                } finally {
                    loadCompleted();
                }
            }
        };

        // Below API 23 permissions are granted at install, so the check is skipped and loading
        // starts at once.
        boolean requestPermissions =
                Build.VERSION.SDK_INT >= 23 &&
                        !PermissionsHelper.checkPermissions(CoreApplication.instance().getPermissions());

        if (requestPermissions) {
            // Marks the thread as waiting, so the callback starts it only once.
            threadNotStarted = true;

            // Check for permission to access all files
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11 and later the all-files access settings screen is opened alongside
                // the runtime permission request.
                if (!Environment.isExternalStorageManager()) {
                    // We don't have permission so prompt the user
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }

            PermissionsHelper.requestPermissions(CoreApplication.instance().getPermissions(),
                    permissionFragmentReceiverCallback);
        } else {
            loaderThread.start();
        }
    }

    public Progress getProgress() {
        if (loaderView != null) { return loaderView.getProgress(); }
        return Progress.NONE;
    }

    /**
     * Called from the loader thread. LoaderView redraws through postInvalidate, so the drawing
     * happens on the UI thread.
     */
    public synchronized void setProgress(Progress progress) {
        CoreApplication.logMsg("LoaderActivity.setProgress: " + progress.getName());
        if (loaderView != null) { loaderView.setProgress(progress); }
    }

    /**
     * started picks the target: true opens the main class, false the loader class from
     * CoreAppInfo. NEW_TASK is required because the intent starts from the application context,
     * not from an activity.
     */
    public static void startNextActivity(boolean started) {

        CoreApplication.logMsg("LoaderActivity.startNextActivity(" + started + ")");

        CoreApplication.CoreAppInfo appInfo = CoreApplication.instance().getAppInfo();

        Class nextActivityClass = started ? appInfo.mainClass : appInfo.loaderClass;

        Intent intent = new Intent(CoreApplication.instance().getApplicationContext(), nextActivityClass);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        CoreApplication.instance().getApplicationContext().startActivity(intent);
    }

    /**
     * Runs on the loader thread. Because the loader is cleared and loadCompleted is set under the
     * lock, a loader created afterwards takes the completed branch in onCreate.
     */
    protected void loadCompleted() {
        CoreApplication.logMsg("LoaderActivity.loadCompleted()");
        synchronized (BaseApplication.instance()) {
            BaseApplication.setLoaderActivity(null);
            BaseApplication.loadCompleted = true;
        }
        finish();
        LoaderActivity.startNextActivity(true);
    }

    /**
     * Notification receiver for PermissionsHelper.requestPermissions() to notify
     * about dialogs results.
     */
    private final PermissionsHelper.PermissionFragmentReceiver.Callback permissionFragmentReceiverCallback = new PermissionsHelper.PermissionFragmentReceiver.Callback() {

        @Override
        public void onReceiveResult(int requestCode, Bundle resultData) {
            // When the result reports a change, the log is reopened so that a file can open if
            // storage access was just granted.
            if (resultData.containsKey("changed") && resultData.getBoolean("changed")) {
                CoreApplication.logReinit();
            }

            // if there are not already granted permissions and loader thread has been created
            if (loaderThread != null && threadNotStarted) {

                // Cleared before start, so a second callback cannot start the same thread again,
                // which Thread does not allow.
                threadNotStarted = false;

                // loader thread will be started
                loaderThread.start();
            }
        }
    };
}
