/*
 * Runs the app through NeonHost and plays phones over Wi-Fi with real sockets to port 1666 on the
 * loopback address, checking the line protocol both ways: WELCOME and INFO on joining, MOVE and
 * START from the phone, STATE and INFO updates back, REFUSED FULL, and the dropping of phones
 * whose socket closes. Phone.next and until advance the game a frame at a time while they wait, so
 * the server keeps running meanwhile, and each gives up after 600 frames.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.BaseApplication;
import app.NeonHost;
import game.BaseGame;
import game.CoreGame;
import game.PlayerInfo;
import game.ServerPlayerInfo;
import game.elements.player.Player;

/**
 * Phones over Wi-Fi, played by plain sockets on 127.0.0.1 against the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPlayersTest {

    private NeonHost host;

    /** A phone: the socket and its incoming lines. */
    private class Phone {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Phone() throws Exception {
            Socket s = null;
            // The server binds on the loader thread; give it a moment.
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", 1666);
                } catch (IOException e) {
                    if (i > 50) throw e;
                    host.frames(5);
                }
            }
            socket = s;
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Auto-flush sends each println at once, so a command reaches the game without an
            // explicit flush.
            out = new PrintWriter(s.getOutputStream(), true);
        }

        /** Runs frames until the next line from the game arrives. */
        String next() throws Exception {
            for (int i = 0; i < 600 && !in.ready(); i++) {
                host.frames(1);
                Thread.sleep(1);
            }
            // Gives null when nothing arrived within 600 frames, so a missing line shows up as
            // null instead of a hang.
            return in.ready() ? in.readLine() : null;
        }

        /** Skips lines until one starts with the prefix. */
        String await(String prefix) throws Exception {
            String line;
            // Lines before the match are discarded, and null comes back when next times out first.
            while ((line = next()) != null && !line.startsWith(prefix)) { }
            return line;
        }
    }

    /** Runs frames until the condition holds (at most about 10 s of game time). */
    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            host.frames(1);
            Thread.sleep(1);
        }
        // Asserting again after the loop makes a condition that never came true fail the test.
        assertTrue(condition.getAsBoolean());
    }

    private ServerPlayerInfo remotePlayer() {
        for (PlayerInfo info : BaseGame.state().getSortedPlayers())
            if (info.getRemote() != null) return (ServerPlayerInfo) info;
        return null;
    }

    @Test
    public void phoneJoinsPlaysAndHearsItsScoreAndStates() throws Exception {
        host = NeonHost.start();
        Phone phone = new Phone();
        String welcome = phone.await("WELCOME");
        assertTrue(welcome, welcome.startsWith("WELCOME NEON_PROJECT "));
        ServerPlayerInfo info = remotePlayer();
        assertNotNull(info);
        assertTrue(welcome.endsWith(BaseApplication.getAppRandomIdStr()));
        // Right after WELCOME comes the phone's own INFO line: its number, its color, score 0, its
        // lives, then 1 and 0.00.
        assertEquals("INFO " + info.playerNumber + " " + info.getPlayerColor() + " 0 " + info.getLives() + " 1 0.00", phone.next());

        phone.out.println("START");
        // START from the phone starts the game, which the phone hears as STATE PLAYING.
        assertEquals("STATE PLAYING", phone.await("STATE"));
        Player player = info.getPlayer();
        phone.out.println("MOVE LEFT");
        until(player::isMoving);
        // MOVE LEFT gives a direction of 180 degrees, and MOVE NONE must stop the player again.
        assertEquals(180f, player.getControllerDirection(), 0.01f);
        phone.out.println("MOVE NONE");
        until(() -> !player.isMoving());

        info.addScore(5);
        player.sendScore();
        // The score goes out when sendScore is called, and the line then carries 5.
        assertTrue(phone.await("INFO").startsWith("INFO " + info.playerNumber + " " + info.getPlayerColor() + " 5 "));

        BaseGame.state().togglePauseGame(false);
        assertEquals("STATE PAUSED", phone.await("STATE"));
    }

    @Test
    public void aPhoneLeavingDuringAGameLeavesItAndTheGameEndsWhenTheLocalPlayerIsOut() throws Exception {
        host = NeonHost.start();
        Phone phone = new Phone();
        phone.await("WELCOME");
        BaseGame.state().requestStartGame();
        phone.await("STATE");
        phone.socket.close();
        // Closing the socket mid-game removes the phone's player, leaving only the local one.
        until(() -> BaseGame.state().getPlayers().size() == 1);

        Player local = BaseGame.state().getLocalPlayerInfo().getPlayer();
        // Taking all PLAYER_LIVES lives from the last player left must end the game.
        for (int i = 0; i < CoreGame.PLAYER_LIVES; i++) local.lostLife();
        until(() -> BaseGame.state().isGameOver());
    }

    @Test
    public void joinIsRefusedWhenEightPlayersAreIn() throws Exception {
        host = NeonHost.start();
        // Players are added until the game accepts no more, so the phone connects to a full game;
        // its first line must be the refusal and no remote player may appear.
        while (BaseGame.state().canAddPlayerInfo())
            BaseGame.state().addPlayer(BaseGame.state().createPlayerInfo());
        assertEquals("REFUSED FULL", new Phone().next());
        assertNull(remotePlayer());
    }

    @Test
    public void disconnectedPhoneIsDroppedAtTheNextSelectionAndAConnectedOneStays() throws Exception {
        host = NeonHost.start();
        // Without the local player the phones are the only players, so a count of one means only
        // the staying phone is left.
        BaseGame.state().setLocalPlayer(false);
        Phone leaving = new Phone();
        leaving.await("WELCOME");
        Phone staying = new Phone();
        staying.await("WELCOME");
        BaseGame.state().requestStartGame();
        staying.await("STATE");
        leaving.socket.close();
        until(() -> BaseGame.state().getSortedPlayers().size() == 1);

        BaseGame.state().startDemo();
        // Going back to the demo sends the staying phone a new WELCOME and drops the closed
        // phone's device, leaving one device and one connected player.
        assertTrue(staying.await("WELCOME").startsWith("WELCOME"));
        assertEquals(1, BaseApplication.getWifiDevices().size());
        assertEquals(1, BaseGame.state().getPlayers().size());
        assertTrue(remotePlayer().getRemote().isConnected());
    }
}
