/*
 * Tests the polygon editor that opens from the selection screen's "polygon" item. The tests tap
 * menu items through SelectionScreenTest's helpers and touch the game view to add or drag
 * vertices. They advance time with host.seconds and host.frames, so held arrows and double-tap
 * timing behave as they would on a device. The shared state is BaseGame's static PolygonHelper,
 * whose list begins with one default polygon. The tests check that list, the saved
 * preferences.txt, and what a restart with NeonHost.start() loads back. The later tests also carry
 * edits into a game started from the right bar.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.NeonHost;
import cz.broukpytlik.neonbase.R;
import game.BaseGame;
import game.ControlView;
import game.GameHelper;
import game.GameView;
import game.NeonGameController;
import game.SelectionScreenTest;
import game.elements.PolygonRoom;
import game.elements.Room;
import game.elements.ScenePolygon;

@RunWith(RobolectricTestRunner.class)
public class PolygonEditTest {

    private static PolygonHelper polygons() {
        return BaseGame.polygonHelper();
    }

    private static NeonHost startInPolygonMode() {
        // The helper is static, so the edit mode is set explicitly before the "polygon" item is
        // tapped.
        NeonHost host = NeonHost.start();
        // the helper is static: a new process starts in the edit mode
        polygons().polygonEditMode = PolygonHelper.POLYGON_DRAW_EDIT_MODE;
        SelectionScreenTest.tapItem(host, "polygon");
        // Two frames after the tap let the editor finish switching before the first edit.
        host.frames(2);
        return host;
    }

    /** "Add New Polygon", three taps on the projection's view, then save. */
    private static Polygon addTriangle(NeonHost host, float[] xy) {
        SelectionScreenTest.tapItem(host, "polygon-next");
        GameView gameView = host.activity.findViewById(R.id.game_view);
        for (int i = 0; i < xy.length; i += 2) {
            // GameView takes a second touch within 300 ms for a double tap
            host.seconds(0.35);
            // Points are given as fractions of the view's size, so (0.5, 0.5) is the view's centre
            // whatever its size in pixels.
            host.tap(gameView, xy[i] * gameView.getWidth(), xy[i + 1] * gameView.getHeight());
        }
        SelectionScreenTest.tapItem(host, "polygon-save");
        // The polygon just saved is the last one in the list.
        return polygons().getPolygons().get(polygons().getPolygons().size() - 1);
    }

    /** A triangle over the left of the projection, typed a room and saved. */
    private static Polygon addRoomTriangle(NeonHost host) {
        // A triangle spanning 5% to 60% of the view's width and 5% to 95% of its height.
        Polygon room = addTriangle(host, new float[]{0.05f, 0.05f, 0.6f, 0.05f, 0.05f, 0.95f});
        // The type item makes the polygon a room, as the tests assert afterwards. The second save
        // stores that change.
        SelectionScreenTest.tapItem(host, "polygon-type");
        SelectionScreenTest.tapItem(host, "polygon-save");
        return room;
    }

    @Test
    public void threeVerticesAddedByTouchesAreSavedAndComeBackAtTheNextStart() throws Exception {
        NeonHost host = startInPolygonMode();
        // Vertices at (10%, 10%), (40%, 10%) and (25%, 50%) of the view.
        Polygon added = addTriangle(host, new float[]{0.1f, 0.1f, 0.4f, 0.1f, 0.25f, 0.5f});
        assertEquals(3, added.getPoints().size());
        String points = added.getPointsString();

        host.stop();
        String saved = new String(Files.readAllBytes(new File(host.configDir(), "preferences.txt").toPath()));
        // The new polygon is the second one, so it is stored under the key Polygon2 with its
        // points string as the value.
        assertTrue(saved.contains("String Polygon2=" + points));
        // The restart loads both the default polygon and the new one, with the same points string.
        NeonHost.start();
        assertEquals(2, polygons().getPolygons().size());
        assertEquals(points, polygons().getPolygons().get(1).getPointsString());
    }

    @Test
    public void theArrowsMoveTheSelectedVertexWhileHeldAndStopOnRelease() {
        NeonHost host = startInPolygonMode();
        SelectionScreenTest.tapItem(host, "polygon-move-vertex");
        // the right half of the item selects the next vertex: the first
        SelectionScreenTest.tapItem(host, "polygon-select-vertex");
        Vertex vertex = polygons().getPolygons().get(0).getPoints().get(0);
        // The starting position, for measuring the move.
        double x = vertex.x, y = vertex.y;

        ControlView view = SelectionScreenTest.controlView(host);
        Rect arrows = SelectionScreenTest.listRect(host, "polygon-move-arrows");
        // A press on the arrows item's right end moves the vertex towards larger x. It is held for
        // one second of game time.
        host.touch(view, MotionEvent.ACTION_DOWN, arrows.right - 2, arrows.centerY());
        host.seconds(1);
        host.touch(view, MotionEvent.ACTION_UP, arrows.right - 2, arrows.centerY());
        // PolygonHelper moves the held vertex 33 units a second
        double moved = vertex.x - x;
        // The tolerance of 3 absorbs the frame steps in the one-second hold, while y must not
        // change at all.
        assertEquals(33, moved, 3);
        assertEquals(y, vertex.y, 1e-6);
        // Another half second after the release must not move the vertex, because ACTION_UP ended
        // the hold.
        host.seconds(0.5);
        assertEquals(x + moved, vertex.x, 1e-6);
    }

    @Test
    public void anUnsavedMoveIsSavedAtStopWithPlacesOfTheNewShape() {
        NeonHost host = startInPolygonMode();
        SelectionScreenTest.tapItem(host, "polygon-move-vertex");
        SelectionScreenTest.tapItem(host, "polygon-select-vertex");
        Rect arrows = SelectionScreenTest.listRect(host, "polygon-move-arrows");
        ControlView view = SelectionScreenTest.controlView(host);
        host.touch(view, MotionEvent.ACTION_DOWN, arrows.right - 2, arrows.centerY());
        // Three seconds at about 33 units a second move the vertex about 99 units.
        host.seconds(3);
        host.touch(view, MotionEvent.ACTION_UP, arrows.right - 2, arrows.centerY());
        // No save item is tapped, so host.stop() alone has to write the moved shape.
        host.stop();

        NeonHost.start();
        Polygon room = polygons().getPolygons().get(0);
        assertEquals(249, room.getPoints().get(0).x, 10);
        // Every place of the reloaded room must lie inside the new outline, which shows the places
        // were worked out again for the moved shape.
        for (Vertex place : room.getPlaces()) assertTrue(room.contains(place.x, place.y));
    }

    @Test
    public void aTouchNearTwoVerticesDragsTheNearerOne() {
        NeonHost host = startInPolygonMode();
        Polygon room = polygons().getPolygons().get(0);
        Vertex near = room.getPoints().get(0);
        // the second vertex 50 units right of the first: a touch between them is near both
        room.movePoint(1, near.x + 50, near.y);
        SelectionScreenTest.tapItem(host, "polygon-move-vertex");
        GameView view = host.activity.findViewById(R.id.game_view);
        // Converts game units to view pixels. The game is 1000 units wide and GAME_HEIGHT tall, so
        // game x 500 is half the view's width.
        float sx = view.getWidth() / 1000f, sy = view.getHeight() / (float) GameHelper.GAME_HEIGHT;
        // The touch lands 10 units from the first vertex and 40 units from the second.
        host.touch(view, MotionEvent.ACTION_DOWN, (float) (near.x + 10) * sx, (float) near.y * sy);
        host.touch(view, MotionEvent.ACTION_MOVE, 500 * sx, 300 * sy);
        host.touch(view, MotionEvent.ACTION_UP, 500 * sx, 300 * sy);
        // The nearer first vertex followed the drag to game x 500.
        assertEquals(500, near.x, 1);
    }

    @Test
    public void theRightBarCyclesTheEditModeAndStartsNoGame() {
        NeonHost host = startInPolygonMode();
        int mode = polygons().polygonEditMode;
        // In the editor, the start tap lands on the right bar, which switches to another edit
        // mode.
        SelectionScreenTest.tapStart(host);
        assertNotEquals(mode, polygons().polygonEditMode);
        assertTrue(BaseGame.state().isGameSelection());
    }

    @Test
    public void aSwipeOnTheMenuPagesToNoEmptyColumn() {
        NeonHost host = startInPolygonMode();
        ControlView view = SelectionScreenTest.controlView(host);
        Rect first = SelectionScreenTest.listRect(host, "polygon");
        // A y coordinate 20 pixels below the vertex-select item, which is still within the menu.
        float y = SelectionScreenTest.listRect(host, "polygon-select-vertex").bottom + 20;
        // A swipe of 105 pixels to the left that starts just right of the "polygon" item.
        host.touch(view, MotionEvent.ACTION_DOWN, first.right + 5, y);
        host.touch(view, MotionEvent.ACTION_UP, first.right - 100, y);
        // both filled columns are in view, so there is nothing to page to
        assertNotNull(SelectionScreenTest.listRect(host, "polygon"));
    }

    @Test
    public void deletingAsksTwiceAndNeverDeletesTheLastPolygon() {
        NeonHost host = startInPolygonMode();
        // With only the default polygon present, delete removes nothing.
        SelectionScreenTest.tapItem(host, "polygon-delete");
        assertEquals(1, polygons().getPolygons().size());

        addTriangle(host, new float[]{0.1f, 0.1f, 0.4f, 0.1f, 0.25f, 0.5f});
        // The first tap only asks, with a message ending in "?", and both polygons stay. The
        // second tap deletes one.
        SelectionScreenTest.tapItem(host, "polygon-delete");
        assertEquals(2, polygons().getPolygons().size());
        assertTrue(polygons().deletePolygonMessage().endsWith("?"));
        SelectionScreenTest.tapItem(host, "polygon-delete");
        assertEquals(1, polygons().getPolygons().size());
        // Two more taps on the single remaining polygon leave it in place.
        SelectionScreenTest.tapItem(host, "polygon-delete");
        SelectionScreenTest.tapItem(host, "polygon-delete");
        assertEquals(1, polygons().getPolygons().size());
    }

    @Test
    public void aRoomPolygonWithEnoughPlacesIsWhereTheNextGameOpensItsRooms() {
        NeonHost host = startInPolygonMode();
        Polygon room = addRoomTriangle(host);
        assertTrue(room.getType().contains(Polygon.PolygonType.ROOM));
        // the default room goes: back to it, and delete asks twice
        SelectionScreenTest.tapItem(host, "polygon-prev");
        SelectionScreenTest.tapItem(host, "polygon-delete");
        SelectionScreenTest.tapItem(host, "polygon-delete");
        assertEquals(1, polygons().getPolygons().size());

        // After a second tap on "polygon", the right bar starts a game instead of switching the
        // edit mode.
        SelectionScreenTest.tapItem(host, "polygon");
        SelectionScreenTest.tapStart(host);
        NeonGameController game = (NeonGameController) BaseGame.game();
        // Rooms can open some time into the game, so the test waits up to 20 simulated seconds,
        // checking once per second.
        for (int i = 0; i < 20 && game.rooms.isEmpty(); i++) host.seconds(1);
        assertFalse(game.rooms.isEmpty());
        // Every room must be a PolygonRoom built on this very triangle object.
        for (Room r : game.rooms) assertTrue(r instanceof PolygonRoom && ((PolygonRoom) r).getPolygon() == room);
    }

    @Test
    public void aRoomListsAnOverlappingRoomOnceAfterAGameAndTheSelection() {
        NeonHost host = startInPolygonMode();
        Polygon room = addRoomTriangle(host);
        SelectionScreenTest.tapItem(host, "polygon");
        SelectionScreenTest.tapStart(host);
        // The overlaps are read after a game has started and the demo has begun. singletonList
        // requires the triangle to appear exactly once, with no duplicate entry.
        BaseGame.state().startDemo();
        // places of the default room lie in the triangle
        assertEquals(Collections.singletonList(room), polygons().getPolygons().get(0).getOverflowPolygons());
    }

    @Test
    public void aLightningPolygonFlashesLongerThanAFrame() {
        NeonHost.start();
        // A ScenePolygon wraps the default polygon; getAlpha() shows whether it is visible.
        ScenePolygon lightning = new ScenePolygon(polygons().getPolygons().get(0));
        // the first step hides it for 3 to 10 s, then a flash starts
        lightning.gameStep(0.016);
        // A single 10-second step reaches the end of even the longest hide.
        lightning.gameStep(10);
        assertTrue(lightning.getAlpha() > 0);
        // One more 16 ms frame must still show the flash.
        lightning.gameStep(0.016);
        assertTrue(lightning.getAlpha() > 0);
    }
}
