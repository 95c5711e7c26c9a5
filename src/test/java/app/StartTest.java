package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
        assertTrue(host.activity == BaseGame.activity());
        assertTrue(BaseGame.state().isGameSelection());
        host.seconds(6);
        assertFalse(((NeonGameController) BaseGame.game()).rooms.isEmpty());
    }

    @Test
    public void refusedPermissionsStillLeadToTheMainScreen() {
        NeonHost host = NeonHost.start(false);
        assertTrue(host.activity == BaseGame.activity());
        assertTrue(BaseGame.isInitialized());
    }

    @Test
    public void firstStartCopiesTheDefaultsAndTheConfigurationComesBackAfterStop() throws Exception {
        NeonHost host = NeonHost.start();
        File preferences = new File(host.configDir(), "preferences.txt");
        assertTrue(new String(Files.readAllBytes(preferences.toPath())).contains("int PolygonCount=1"));
        Polygon room = BaseGame.polygonHelper().getPolygons().get(0);
        assertEquals(1, room.getTypeBits());
        String points = room.getPointsString();

        BaseGame.state().setLocalPlayer(false);
        BaseGame.GAME_LEVEL = 2;
        host.stop();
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
        assertTrue(new String(Files.readAllBytes(preferences.toPath())).contains("boolean shortcutAdded=true"));
    }

    @Test
    public void markerFilesTakeEffect() throws Exception {
        boolean moon = BaseGame.ENABLE_MOON;
        float delay = BaseGame.SCENE_POLY_DELAY_MULTIPLE;
        int lives = NeonGame.PLAYER_LIVES, rooms = NeonGame.MAXROOM, policemen = PoliceAction.MAXPOLICEMEN;
        File dir = new NeonHost().configDir();
        dir.mkdirs();
        for (String marker : new String[]{"polygon-disable", "disable-moon", "polygon-stay-longer", "game-defaults", "more-cops"})
            new File(dir, marker + ".txt").createNewFile();
        NeonGame.PLAYER_LIVES = 5;
        NeonGame.MAXROOM = 5;
        NeonHost host = NeonHost.start();
        assertFalse(BaseGame.polygonDrawModeAllowed);
        assertFalse(BaseGame.ENABLE_MOON);
        assertEquals(3.0f, BaseGame.SCENE_POLY_DELAY_MULTIPLE, 0);
        assertEquals(3, NeonGame.PLAYER_LIVES);
        assertEquals(3, NeonGame.MAXROOM);
        assertEquals(4, PoliceAction.MAXPOLICEMEN);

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
}
