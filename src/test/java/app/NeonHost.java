package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import display.GameGLRenderer;
import display.ProjectPresentation;
import game.BaseGame;
import game.GameView;
import network.DownloadTask;

/**
 * Plays the host's part for the app under Robolectric: the user's launcher tap and permission
 * answers, the system creating each activity the app starts, and the GL thread calling the
 * renderer at frame rate. Tests call start() and drive it; run as a test
 * (mvn test -Dtest=NeonHost -Dneon.seconds=N) it is the README's start command, which prints
 * the app's log and writes the control and score views to target/neon-start/*.png.
 *
 * Each test gets a new application from Robolectric, as a new process would; the static flags
 * that a new process starts with cleared are cleared in start(). A second start() in the same
 * test is the launcher tap with the process alive: stop() the activity first. The app's packages
 * are instrumented (robolectric.properties), so the game's clock is the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeonHost {
    public static final long FRAME_MILLIS = 16;
    private static Application started;

    public Application application;
    public NeonActivity activity;
    public ActivityController<NeonActivity> controller;
    public GameGLRenderer renderer;
    /** The start command paces frames to the wall clock, so people can play along. */
    public boolean realTime;
    private int surfaceWidth, surfaceHeight;

    public static NeonHost start() {
        return start(true);
    }

    /** Taps the launcher icon and answers the permission dialog with allow or deny. */
    public static NeonHost start(boolean allowPermissions) {
        NeonHost host = new NeonHost();
        host.application = RuntimeEnvironment.getApplication();
        String downloadUrl = System.getProperty("neon.download.url");
        if (downloadUrl != null) {
            // What the user types into Settings, "Download address".
            PreferenceManager.getDefaultSharedPreferences(host.application).edit()
                    .putString(DownloadTask.DOWNLOAD_URL_SETTING, downloadUrl).commit();
        }
        if (host.application != started) {
            // A new application is a new process: the loader runs again.
            started = host.application;
            BaseApplication.loadCompleted = false;
            BaseApplication.firstTime = true;
            BaseApplication.setLoaderActivity(null);
        }
        // The device's shared storage volume (Environment.isExternalStorageManager asks for it).
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        host.launch(allowPermissions);
        return host;
    }

    /** The launcher tap: the loader runs, or finds the game loaded, and the activity it starts is created. */
    public void launch(boolean allowPermissions) {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<LoaderActivity> loader = Robolectric.buildActivity(LoaderActivity.class, launcher).setup();
        answerPermissions(loader.get(), allowPermissions);
        Intent next = waitForStartedActivity(NeonActivity.class);
        controller = Robolectric.buildActivity(NeonActivity.class, next).setup();
        activity = controller.get();
        idle();
        frames(1);
    }

    private void answerPermissions(LoaderActivity loader, boolean allow) {
        idle();
        String[] permissions = CoreApplication.instance().getPermissions();
        if (allow) {
            shadowOf(application).grantPermissions(permissions);
            // All-files access is a switch on the settings screen that the loader opens.
            shadowOf(application.getSystemService(AppOpsManager.class)).setMode(
                    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
        Intent request;
        // The loader opens the all-files access screen and the permission dialog, nothing else.
        while ((request = shadowOf(loader).peekNextStartedActivity()) != null && request.getComponent() == null) {
            shadowOf(loader).getNextStartedActivity();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
                String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[asked.length];
                for (int i = 0; i < asked.length; i++)
                    results[i] = application.checkSelfPermission(asked[i]);
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(loader).receiveResult(request, android.app.Activity.RESULT_OK, answer);
            }
        }
        idle();
    }

    /** Runs the main looper until the app starts an activity of the given class (the loader thread runs meanwhile). */
    public Intent waitForStartedActivity(Class<?> activityClass) {
        long end = System.nanoTime() + 120_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activityClass.getName()))
                return intent;
            SystemClock.sleep(20);
        }
        throw new AssertionError("no " + activityClass.getSimpleName() + " was started");
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** n frames: the GL thread of the shown game view draws one, the main looper runs 1/60 s. */
    public void frames(int n) {
        try {
            drawFrames(n);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void drawFrames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (BaseGame.scene().getRenderer() != renderer) {
                // The game moved to another view (the projector's or back): its GL thread starts.
                renderer = BaseGame.scene().getRenderer();
                renderer.onSurfaceCreated(null, null);
                surfaceWidth = surfaceHeight = 0;
            }
            GameView view = shownGameView();
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0
                    && (view.getWidth() != surfaceWidth || view.getHeight() != surfaceHeight)) {
                surfaceWidth = view.getWidth();
                surfaceHeight = view.getHeight();
                renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
            }
            long frameStart = System.nanoTime();
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
            long left = FRAME_MILLIS - (System.nanoTime() - frameStart) / 1_000_000;
            if (realTime && left > 0) Thread.sleep(left);
        }
    }

    private GameView shownGameView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProjectPresentation && dialog.isShowing())
            return ((ProjectPresentation) dialog).getSurfaceView();
        return BaseGame.activity() != null ? activity.findViewById(cz.broukpytlik.neonbase.R.id.game_view) : null;
    }

    public void seconds(double seconds) {
        frames((int) Math.ceil(seconds * 1000 / FRAME_MILLIS));
    }

    /** A touch on a view at view coordinates, as the window delivers it. */
    public void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A tap: down and up at the same place. */
    public void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The user leaves the app: the activity is paused, stopped and destroyed. */
    public void stop() {
        controller.pause().stop().destroy();
        idle();
    }

    public File configDir() {
        return new File(Environment.getExternalStorageDirectory(), "neonproject");
    }

    public static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The README's start command. */
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        NeonHost host = start();
        host.realTime = true;
        host.seconds(Double.parseDouble(System.getProperty("neon.seconds", "5")));
        File dir = new File("target/neon-start");
        writePng(host.activity.findViewById(cz.broukpytlik.neonbase.R.id.control_view), new File(dir, "control.png"));
        writePng(host.activity.findViewById(cz.broukpytlik.neonbase.R.id.score_view), new File(dir, "score.png"));
        System.out.println("NeonHost: wrote " + dir.getAbsolutePath() + "/control.png and score.png");
    }
}
