/*
 * Tests the game's selection screen under Robolectric. Each test starts the app with
 * NeonHost.start() and finds the control view. It draws that view into a bitmap, which makes the
 * UI helper fill listRectMap with every item's current rectangle. It then taps at points taken
 * from those rectangles and checks the game state, the started activities or the saved preferences
 * file. The static helpers are public so that other tests, such as the polygon editor tests, can
 * drive the same menu. Item positions are only known after a draw, so listRect draws before every
 * lookup.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.internal.DoNotInstrument;

import app.NeonHost;
import app.SettingsHelper;
import cz.broukpytlik.neonbase.R;

/**
 * Native graphics mode makes Bitmap and Canvas really render, so draw() returns real pixels that
 * the colour checks can compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionScreenTest {

    /**
     * Looks the control view up in the host's current activity, so it always returns the view of
     * whatever activity is running now.
     */
    public static ControlView controlView(NeonHost host) {
        return host.activity.findViewById(R.id.control_view);
    }

    /** The view draws, as on each frame; the list places its items then. */
    public static Bitmap draw(View view) {
        // The view must already be laid out, because Bitmap.createBitmap rejects a width or height
        // of zero. ARGB_8888 keeps full 32-bit colour, so a pixel can be compared exactly with a
        // player's colour value.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The UI helper holds what the control view computed on its last draw: the item rectangles,
     * the right bar and the selected item.
     */
    static GameHelper.UIHelper ui(NeonHost host) {
        return controlView(host).getUiHelper();
    }

    /** Where the list item is drawn now. */
    public static Rect listRect(NeonHost host, String key) {
        draw(controlView(host));
        // Null when no drawn item has this key, for example once the list has replaced the item,
        // as the exit test checks.
        return ui(host).listRectMap.get(key);
    }

    /** Taps the list item's right end, away from a colour square. */
    public static void tapItem(NeonHost host, String key) {
        Rect r = listRect(host, key);
        // Rect's right edge is exclusive, so r.right - 2 lies just inside the item; the vertical
        // centre keeps the tap clear of neighbouring rows.
        host.tap(controlView(host), r.right - 2, r.centerY());
    }

    public static void tapStart(NeonHost host) {
        // rRightBar comes from a draw, so callers tap an item or draw the view before calling
        // this.
        host.tap(controlView(host), ui(host).rRightBar.centerX(), ui(host).rRightBar.centerY());
    }

    /**
     * On the "local" item, a tap on the text toggles the local player, and a tap on its colour
     * square changes the colour and leaves the player on.
     */
    @Test
    public void theLocalItemTurnsTheLocalPlayerOnAndOffAndItsSquareChangesItsColour() {
        NeonHost host = NeonHost.start();
        // on at the first start (default preferences)
        assertTrue(BaseGame.state().isLocalPlayer());
        tapItem(host, "local");
        assertFalse(BaseGame.state().isLocalPlayer());

        tapItem(host, "local");
        assertTrue(BaseGame.state().isLocalPlayer());
        ServerPlayerInfo local = BaseGame.state().getLocalPlayerInfo();
        // Once the player is on, its info is among the sorted players, which the score view draws.
        assertTrue(BaseGame.state().getSortedPlayers().contains(local));
        // the score view lists the player in its colour
        int colorPixels = 0;
        // Counts score-view pixels exactly equal to the player's colour. More than ten shows that
        // the entry was drawn in that colour, not that a single pixel happened to match.
        for (int pixel : pixels(draw(host.activity.findViewById(R.id.score_view))))
            if (pixel == local.getPlayerColorValue()) colorPixels++;
        assertTrue(colorPixels > 10);

        // The colour before the square is tapped, kept for the comparison afterwards.
        int color = local.getPlayerColor();
        // a tap on the drawn square
        Rect r = listRect(host, "local");
        Bitmap drawn = draw(controlView(host));
        // Scans the item's centre row from x = 0 for the first pixel in the player's colour, which
        // is the square's left edge. x + 2 then lands just inside the square.
        int x = 0;
        while (drawn.getPixel(x, r.centerY()) != local.getPlayerColorValue()) x++;
        host.tap(controlView(host), x + 2, r.centerY());
        assertTrue(BaseGame.state().isLocalPlayer());
        assertNotEquals(color, local.getPlayerColor());

        tapItem(host, "local");
        assertFalse(BaseGame.state().isLocalPlayer());
        // The local player was the only player, so turning it off leaves the player list empty.
        assertEquals(0, BaseGame.state().getPlayers().size());
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * A start tap without any player leaves the selection screen open. Once the local player is
     * back on, the same tap starts the game.
     */
    @Test
    public void theStartButtonStartsAGameOnceThereIsAPlayer() {
        NeonHost host = NeonHost.start();
        draw(controlView(host));
        // The local player is on by default, so this first tap turns it off.
        tapItem(host, "local");
        tapStart(host);
        assertTrue(BaseGame.state().isGameSelection());

        tapItem(host, "local");
        tapStart(host);
        assertTrue(BaseGame.state().isGameRunning());
    }

    @Test
    public void aChangedSettingTakesEffectWhenTheScreenClosesAndStaysAfterARestart() throws Exception {
        NeonHost host = NeonHost.start();
        // With default preferences the cross-mark flag starts as true.
        assertTrue(BaseGame.SHOW_CROSS_MARKS);
        tapItem(host, "game-settings");
        // Robolectric only records the intent sent by the "game-settings" item, so the test builds
        // the settings activity from that recorded intent.
        Intent intent = shadowOf(host.application).getNextStartedActivity();
        ActivityController<SettingsHelper.SettingsActivity> settings =
                Robolectric.buildActivity(SettingsHelper.SettingsActivity.class, intent).setup();
        // The game activity pauses and stops, as it does when the settings screen covers it.
        host.controller.pause().stop();
        // The settings activity shows its PreferenceFragment in the content frame. Unchecking
        // "cross_marks" there persists the new boolean value.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference("cross_marks")).setChecked(false);

        settings.get().finish();
        settings.pause().stop().destroy();
        // BaseGame is checked only after the game activity restarts and resumes, since that is the
        // step after which the flag must hold the new value.
        host.controller.restart().resume();
        assertFalse(BaseGame.SHOW_CROSS_MARKS);
        assertFalse(BaseGame.state().isSettingsFragmentActive());

        host.stop();
        // The static flag is set back to true, so the check after the next start shows that the
        // value was read from the saved preferences and not left over in the static.
        BaseGame.SHOW_CROSS_MARKS = true;
        host = NeonHost.start();
        assertFalse(BaseGame.SHOW_CROSS_MARKS);
        // The config directory's preferences.txt stores each setting with its type, for example
        // "boolean cross_marks=false".
        String saved = new String(Files.readAllBytes(new File(host.configDir(), "preferences.txt").toPath()));
        assertTrue(saved.contains("boolean cross_marks=false"));
    }

    @Test
    public void exitAsksForAConfirmationThenSavesTheConfigurationAndEnds() throws Exception {
        NeonHost host = NeonHost.start();
        // The file is deleted first, so its reappearance proves that exiting wrote the
        // configuration.
        File preferences = new File(host.configDir(), "preferences.txt");
        assertTrue(preferences.delete());

        // The first exit item only asks for confirmation. Nothing is saved yet, and after a redraw
        // the item is gone from the list.
        tapItem(host, "game-exit-to-confirm");
        assertFalse(preferences.exists());
        draw(controlView(host));
        assertNull(ui(host).listRectMap.get("game-exit-to-confirm"));

        // System.exit must not end the test's JVM: the trap turns it into an exception.
        SecurityManager previous = System.getSecurityManager();
        // The previous manager is saved before the trap is installed, so it can be restored
        // afterwards.
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            tapItem(host, "game-exit");
        } catch (SecurityException expected) {
        } finally {
            // The finally block restores the previous manager even when the exit throws, so later
            // tests do not run with the trap in place.
            System.setSecurityManager(previous);
        }
        // Status 0 is the value the app passed to System.exit. The field would still be -1 if exit
        // had never been called.
        assertEquals(0, trap.exitStatus);
        assertTrue(preferences.exists());
    }

    /** Allows everything but System.exit; not instrumented, so its checks do not recurse. */
    @DoNotInstrument
    static class ExitTrap extends SecurityManager {
        /**
         * Starts at -1 so that an exit that never happened can be told apart from exit(0).
         */
        int exitStatus = -1;

        /**
         * An empty check grants every permission, so exit is the only thing refused.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status is stored before the throw, so the test can read it after the exception
            // has unwound.
            exitStatus = status;
            // Throwing refuses the exit. The exception unwinds out of the tap and into the test's
            // catch block.
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * A tap on empty menu space must leave the selection, the players, the polygon mode and the
     * screen as they were, and start no activity.
     */
    @Test
    public void aTapOutsideEveryItemChangesNothing() {
        NeonHost host = NeonHost.start();
        ControlView view = controlView(host);
        draw(view);
        GameHelper.UIHelper ui = ui(host);
        // a point of the list area that no item covers
        float x = 0, y = 0;
        // Scans the inner control rectangle row by row in steps of 3 pixels. The labelled break
        // leaves both loops at the first point that no drawn item contains.
        search:
        for (y = ui.rControlIn.top + 1; y < ui.rControlIn.bottom; y += 3)
            for (x = ui.rControlIn.left + 1; x < ui.rControlIn.right; x += 3) {
                boolean onItem = false;
                // The |= keeps onItem true once any item's rectangle contains the point.
                for (Rect r : ui.listRectMap.values()) onItem |= r.contains((int) x, (int) y);
                if (!onItem) break search;
            }
        // The selected key before the tap, compared with the key afterwards.
        String selected = ui.selectedItemKey;

        host.tap(view, x, y);
        assertEquals(selected, ui.selectedItemKey);
        assertTrue(BaseGame.state().isLocalPlayer());
        // Polygon draw mode must stay off, because the tap reached no item, including the polygon
        // item.
        assertFalse(BaseGame.isPolygonDrawModeEnabled());
        assertTrue(BaseGame.state().isGameSelection());
        assertNull(shadowOf(host.application).getNextStartedActivity());
    }
}
