/*
 * Starts the app through NeonHost and checks the main screen, permissions, the configuration and
 * marker files under configDir(), the activity lifecycle and the log files. A second
 * NeonHost.start() in one test always follows host.stop(): it is the launcher tap with the process
 * still alive. Tests that change static game settings set them back before they end.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.BaseGame;
import game.NeonGame;
import game.NeonGameController;
import game.elements.PoliceAction;
import game.geometry.Polygon;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheMainScreenWithTheDemoRunning() {
        NeonHost host = NeonHost.start();
        // Identity, not equals: the activity the host built must be the one the game registered.
        assertTrue(host.activity == BaseGame.activity());
        assertTrue(BaseGame.state().isGameSelection());
        // Six seconds is ceil(6000 / 16) = 375 frames, and each frame moves the looper clock 16
        // ms, so the demo's game time really advances.
        host.seconds(6);
        assertFalse(((NeonGameController) BaseGame.game()).rooms.isEmpty());
    }

    @Test
    public void refusedPermissionsStillLeadToTheMainScreen() {
        // With allow false, no permission is granted and all-files access is left unset, yet the
        // loader still starts NeonActivity.
        NeonHost host = NeonHost.start(false);
        assertTrue(host.activity == BaseGame.activity());
        assertTrue(BaseGame.isInitialized());
    }

    @Test
    public void firstStartCopiesTheDefaultsAndTheConfigurationComesBackAfterStop() throws Exception {
        NeonHost host = NeonHost.start();
        // configDir() is the neonproject directory on external storage; the first start writes the
        // defaults there, one polygon among them.
        File preferences = new File(host.configDir(), "preferences.txt");
        assertTrue(new String(Files.readAllBytes(preferences.toPath())).contains("int PolygonCount=1"));
        Polygon room = BaseGame.polygonHelper().getPolygons().get(0);
        assertEquals(1, room.getTypeBits());
        // Kept to compare with the room read back after the restart.
        String points = room.getPointsString();

        BaseGame.state().setLocalPlayer(false);
        BaseGame.GAME_LEVEL = 2;
        host.stop();
        // Reset before the second start, so reading 2 afterwards shows the level came from the
        // saved configuration and not from the static field.
        BaseGame.GAME_LEVEL = 0;
        host = NeonHost.start();

        assertFalse(BaseGame.state().isLocalPlayer());
        assertEquals(2, BaseGame.GAME_LEVEL);
        assertEquals(1, BaseGame.polygonHelper().getPolygons().size());
        Polygon again = BaseGame.polygonHelper().getPolygons().get(0);
        assertEquals(points, again.getPointsString());
        assertEquals(1, again.getTypeBits());
        assertFalse(again.getPlaces().isEmpty());

        // the shortcut, added at the first start, stays marked as added
        host.stop();
        // The second stop writes the preferences again, and the flag must still be set.
        assertTrue(new String(Files.readAllBytes(preferences.toPath())).contains("boolean shortcutAdded=true"));
    }

    @Test
    public void markerFilesTakeEffect() throws Exception {
        boolean moon = BaseGame.ENABLE_MOON;
        float delay = BaseGame.SCENE_POLY_DELAY_MULTIPLE;
        // These statics outlive the test, so their values are saved here and restored at its end.
        int lives = NeonGame.PLAYER_LIVES, rooms = NeonGame.MAXROOM, policemen = PoliceAction.MAXPOLICEMEN;
        // configDir() only builds a path, so a bare NeonHost will do before any start.
        File dir = new NeonHost().configDir();
        dir.mkdirs();
        // The files are empty; only their presence counts.
        for (String marker : new String[]{"polygon-disable", "disable-moon", "polygon-stay-longer", "game-defaults", "more-cops"})
            new File(dir, marker + ".txt").createNewFile();
        NeonGame.PLAYER_LIVES = 5;
        // Set above 3 so the asserts below show that game-defaults brought them back to 3.
        NeonGame.MAXROOM = 5;
        NeonHost host = NeonHost.start();
        assertFalse(BaseGame.polygonDrawModeAllowed);
        assertFalse(BaseGame.ENABLE_MOON);
        assertEquals(3.0f, BaseGame.SCENE_POLY_DELAY_MULTIPLE, 0);
        assertEquals(3, NeonGame.PLAYER_LIVES);
        assertEquals(3, NeonGame.MAXROOM);
        assertEquals(4, PoliceAction.MAXPOLICEMEN);

        // Both polygon-disable and polygon-enable exist at the next start, and drawing mode must
        // end up allowed.
        new File(dir, "polygon-enable.txt").createNewFile();
        host.stop();
        NeonHost.start();
        assertTrue(BaseGame.polygonDrawModeAllowed);

        // The other tests in this process start without marker files.
        BaseGame.ENABLE_MOON = moon;
        BaseGame.SCENE_POLY_DELAY_MULTIPLE = delay;
        NeonGame.PLAYER_LIVES = lives;
        NeonGame.MAXROOM = rooms;
        PoliceAction.MAXPOLICEMEN = policemen;
    }

    /** The game view's GL thread pauses with the activity and resumes with it; a destroyed activity stops its timers. */
    @Test
    public void pauseReleasesTheRendererAndDestroyStopsTheTimers() {
        NeonHost host = NeonHost.start();
        host.controller.pause();
        assertNull(host.activity.getGlRenderer());
        host.controller.resume();
        assertNotNull(host.activity.getGlRenderer());
        host.stop();
        // a debug device keeps iterating while not visible, but not once the activity is gone
        BaseActivity.debugIterateOnPause = true;
        int iterations = host.activity.iterations;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared before the assert, so a failure leaves no flag behind for other tests.
        BaseActivity.debugIterateOnPause = false;
        assertEquals(iterations, host.activity.iterations);
    }

    /** Lines logged by two threads at once all reach the log file whole. */
    @Test
    public void logLinesFromTwoThreadsReachTheFileWhole() throws Exception {
        NeonHost.start();
        List<Thread> threads = new ArrayList<>();
        for (String tag : new String[]{"first", "second"}) {
            // Two threads of 5000 lines each make the 10000 counted below.
            Thread thread = new Thread(() -> { for (int i = 0; i < 5000; i++) CoreApplication.logMsg(tag + " " + i); });
            thread.start();
            threads.add(thread);
        }
        // Joined first, so every line has been written before the files are read.
        for (Thread thread : threads) thread.join();
        int lines = 0;
        for (File log : new File(Environment.getExternalStorageDirectory(), "neoncore").listFiles()) {
            // Every file in the log directory is read. A line only matches as a whole timestamp
            // followed by one tag and number, so lines that ran into each other are not counted.
            for (String line : Files.readAllLines(log.toPath()))
                if (line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} (first|second) \\d+")) lines++;
        }
        assertEquals(10000, lines);
    }
}
