/*
 * Base activity that records display density, the device ID and visibility, keeps the window in
 * immersive fullscreen, pins a launcher shortcut and asks the user to enable Bluetooth. onCreate
 * registers the activity with CoreGame and bumps a static counter, and onDestroy unregisters it.
 * Density, visibility and run counts live in static fields shared by every instance and read
 * through static getters. Fullscreen handling goes through hideSystemUI and setFullscreen, both
 * gated by CoreGame.helper().enableFullscreen, and homeBarVisible tracks when the bars return.
 * Bluetooth enabling uses enableIntent as a guard so that at most one request is pending.
 */
package app;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import game.CoreGame;

import java.util.ArrayList;
import java.util.List;

public class CoreActivity extends Activity
{
    /**
     * metricsDensity holds the raw display density, and screenDensity holds the clamped value that
     * onCreate derives from it.
     */
    public static float metricsDensity = 1.0f;
    public static float screenDensity = 1.0f;

    /**
     * activityNo counts onCreate calls for the whole process and is never decremented.
     */
    private static int activityNo = 0;
    private static int appRuns = 0;
    private static boolean activityVisible = false;

    private String appVersion = null;
    private String androidID;
    private Boolean shortcutAdded = false;
    /**
     * homeBarVisible starts true, so the first updateUI hides the bars. hideSystemUI clears it,
     * and the listener in setFullscreen sets it again when the bars reappear.
     */
    private boolean homeBarVisible = true;

    private Intent enableIntent = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreGame.setActivity(this);
        activityNo++;

        super.onCreate(savedInstanceState);

        this.logOnCreateInfo();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        metricsDensity = metrics.density;
        // Density is clamped to 1..2: 0.75 gives 1, 1.5 stays 1.5 and 2.625 gives 2. Above 3, for
        // example 3.5, the value is replaced by 2.3, while exactly 3 stays 2.
        screenDensity = Math.min(Math.max(metricsDensity,1),2);
        screenDensity = metricsDensity > 3 ? 2.3f : screenDensity;
    }

    public String getAndroidID()
    {
        return androidID;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public void setAppVersion(String version)
    {
        this.appVersion = version;
    }

    public Boolean getShortcutAdded()
    {
        return shortcutAdded;
    }

    public void setShortcutAdded(Boolean shortcutAdded)
    {
        this.shortcutAdded = shortcutAdded;
    }

    public static int getActivityNo()
    {
        return activityNo;
    }

    public static void setAppRuns(int runs)
    {
        appRuns = runs;
    }

    public static int getAppRuns()
    {
        return appRuns;
    }

    private void logOnCreateInfo()
    {
        CoreApplication.logMsg("CoreActivity: Title = " + this.getTitle(), true);

        CoreApplication.logMsg("activityNo=" + getActivityNo());
        // androidID is assigned only here, so getAndroidID returns null until onCreate has run.
        androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        CoreApplication.logMsg("AndroidID=" + androidID);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Hiding is reapplied every time the window regains focus, for example after a dialog
        // closes.
        if (hasFocus)
        {
            hideSystemUI();
        }
    }

    public void updateUI()
    {
        if (homeBarVisible)
        {
            hideSystemUI();
        }
    }

    private void hideSystemUI()
    {
        // With fullscreen disabled, the method returns early and homeBarVisible keeps its value,
        // so updateUI keeps calling it.
        if(!CoreGame.helper().enableFullscreen) return;

        View decorView = getWindow().getDecorView();
        // The non-sticky IMMERSIVE flag lets a swipe bring the bars back until hiding runs again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        homeBarVisible = false;
    }

    private void showSystemUI()
    {
        // Only the layout flags are kept. Dropping the hide flags shows the bars while content
        // stays laid out behind them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    void setFullscreen()
    {
        if(!CoreGame.helper().enableFullscreen) return;

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // The listener only marks the bars visible when neither the hide-navigation bit nor the
        // fullscreen bit is set. It never hides them itself and leaves that to updateUI.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Navigation and status bar are shown again
            if((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0)
            {
                homeBarVisible = true;
            }
        });
    }

    public void addShortcut()
    {
        CoreApplication.CoreAppInfo appInfo = CoreApplication.instance().getAppInfo();
        Intent startIntent = new Intent(getApplicationContext(), appInfo.loaderClass);
        startIntent.setAction(Intent.ACTION_MAIN);

        // Below API 26, a legacy INSTALL_SHORTCUT broadcast goes to the launcher, and the
        // "duplicate" extra set to false asks it not to add a second copy.
        if(Build.VERSION.SDK_INT < 26)
        {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.appName);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), appInfo.iconResource));

            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("duplicate", false);

            getApplicationContext().sendBroadcast(intent);
        }
        else
        {
            ShortcutManager sMgr = getSystemService(ShortcutManager.class);

            if (sMgr.isRequestPinShortcutSupported())
            {
                List<ShortcutInfo> pinnedShortcuts = sMgr.getPinnedShortcuts();
                List<ShortcutInfo> result = new ArrayList<>();

                // The shortcut ID is the package name, so a shortcut this code pinned earlier is
                // recognised by ID.
                ShortcutInfo sInfo = new ShortcutInfo.Builder(getApplicationContext(), getApplicationContext().getPackageName())
                        .setIcon(Icon.createWithResource(getApplicationContext(), appInfo.iconResource))
                        .setIntent(startIntent)
                        .setShortLabel(appInfo.appName)
                        .build();

                // When a pinned shortcut has the same ID, the rebuilt info is queued, and the
                // branch below updates it instead of asking to pin again.
                for(ShortcutInfo pinnedShortcut : pinnedShortcuts)
                {
                    if(pinnedShortcut.getId().equals(sInfo.getId()))
                    {
                        result.add(sInfo);
                        continue;
                    }
                }

                if(result.isEmpty())
                {
                    // The callback PendingIntent reuses the start intent with request code 0.
                    // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31.
                    PendingIntent pinnedShortcutCallbackIntent = PendingIntent.getBroadcast(getApplicationContext(), /*request code*/0, startIntent, PendingIntent.FLAG_IMMUTABLE);
                    sMgr.requestPinShortcut(sInfo, pinnedShortcutCallbackIntent.getIntentSender());
                }
                else
                {
                    sMgr.updateShortcuts(result);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        CoreApplication.logMsg("CoreActivity.onResume()");
        super.onResume();

        // activityVisible is static and shared, so whichever instance ran onResume or onPause last
        // decides the value.
        activityVisible = true;
    }

    @Override
    protected void onPause()
    {
        CoreApplication.logMsg("CoreActivity.onPause()");
        activityVisible = false;

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        CoreApplication.logMsg("CoreActivity.onStop()");

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        CoreApplication.logMsg("CoreActivity onDestroy()");
        // The activity is unregistered from CoreGame and log listing is detached before the
        // framework teardown.
        CoreGame.resetCoreActivity(this);
        CoreApplication.logListDetach();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 1 matches the enable request sent by requestBluetoothOn.
            case 1:
            {
                CoreApplication.logMsg("NEON_REQUEST_BT_ENABLE", true);

                // enableIntent is cleared 7 seconds after the result, not at once, so
                // requestBluetoothOn ignores calls in that window. The lambda's this is the
                // activity, so the lock matches requestBluetoothOn.
                new Handler().postDelayed(()-> {
                    synchronized (this)
                    {
                        enableIntent = null;
                    }
                }, 7000);
            }
            break;

            case 2:
            {
                CoreApplication.logMsg("NEON_REQUEST_BT_DISCOVERABLE", true);

                // A nonzero result code turns on discoverable mode and starts discovery, and the
                // status info is refreshed in either case.
                if (resultCode != 0)
                {
                    CoreApplication.getBluetoothConnector().setDiscoverable(true);
                    CoreApplication.getBluetoothConnector().startDiscovery();
                }

                CoreApplication.getBluetoothConnector().updateStatusInfo();
            }
            break;
        }
    }

    // return activity status
    public static boolean isActivityVisible()
    {
        return activityVisible;
    }


    public void requestBluetoothOn()
    {
        boolean noRequestPending;

        // A request starts only when none is pending. enableIntent stays set until seven seconds
        // after onActivityResult receives code 1.
        synchronized (this)
        {
            noRequestPending = enableIntent == null;
        }
        if(noRequestPending)
        {
            Intent intent;
            synchronized (this)
            {
                intent = enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            }
            startActivityForResult(intent, 1);
        }
    }
}
