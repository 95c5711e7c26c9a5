/*
 * Runs the app under Robolectric with shadow media players and a shadow sound pool. It checks
 * effects, background music, ambient noise and media downloads. Before each test, every created
 * player of this package's MediaPlayer type is collected into players, so tests can find a track
 * by its path or by whether it is playing. place() writes files into the config directory so those
 * tracks count as present. The download tests serve files from a local HttpServer, and the serve
 * latch holds back its responses. Private fields and methods are reached by reflection.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;

import app.NeonHost;
import game.BaseGame;
import game.Controller;
import game.NeonGame;
import game.NeonSpriteFactory;
import game.elements.DownloadVisualizer;
import game.elements.Element;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.ProgressVisualizer;
import game.elements.player.Player;
import media.MediaManager.Media;
import network.DownloadTask;

/**
 * Issue 10: sound effects, music and media downloads in the running app. The shadow media player
 * takes every file as a one-minute track; downloads run on their own thread, so the waits below
 * run frames until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Paths relative to the config directory, also used as URL paths on the test server.
     */
    private static final String MUSIC = Media.BG_MUSIC_NEON1.getPath();
    private static final String AMBIENT = Media.BG_MUSIC_PSYTRANCE.getPath();

    private NeonHost host;
    /**
     * Copy-on-write, so the list can be iterated while a player created on another thread is
     * added.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private final CountDownLatch serve = new CountDownLatch(1);

    @Before
    public void shadowPlayers() {
        // The zero is the preparation delay, so preparing completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (player instanceof MediaPlayer) players.add((MediaPlayer) player);
        });
    }

    @After
    public void stopServer() {
        serve.countDown();
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private boolean framesUntil(double seconds, BooleanSupplier condition) throws InterruptedException {
        // The limit uses wall-clock time because download threads run in real time, not in frames.
        // The method returns false on timeout so that callers can assert on the result.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.frames(1);
            Thread.sleep(5);
        }
        return true;
    }

    /**
     * The first collected player whose file path equals path, or null.
     */
    private MediaPlayer player(String path) {
        for (MediaPlayer p : players)
            if (path.equals(p.getFilePath())) return p;
        return null;
    }

    /**
     * The first collected player that is playing now, or null.
     */
    private MediaPlayer playing() {
        for (MediaPlayer p : players)
            if (p.isPlaying()) return p;
        return null;
    }

    private File configFile(String path) {
        // A fresh NeonHost is used only to get the config directory, so files can be placed before
        // the app starts.
        return new File(new NeonHost().configDir(), path);
    }

    /**
     * The declaring class is passed separately, so a field declared on a superclass, such as a
     * shadow's base class, can be read.
     */
    private static Object field(Class<?> owner, Object object, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private void place(String... paths) throws Exception {
        for (String path : paths) {
            configFile(path).getParentFile().mkdirs();
            // Only the file's presence matters here; it holds 100 zero bytes.
            Files.write(configFile(path).toPath(), new byte[100]);
        }
    }

    private Player startGame() {
        // Turns the local player on, runs frames, then requests the start. Two more frames let the
        // game create the player that is returned.
        BaseGame.state().setLocalPlayer(true);
        host.frames(2);
        BaseGame.state().requestStartGame();
        assertTrue(BaseGame.state().isGameRunning());
        host.frames(2);
        return BaseGame.state().getLocalPlayerInfo().getPlayer();
    }

    @Test
    public void eatingABeerPlaysItsSound() throws Exception {
        host = NeonHost.start();
        Player player = startGame();
        // The manager's private SoundPool is read by reflection. Its shadow records every play,
        // and the record is cleared so that only the beer's sound counts.
        ShadowSoundPool pool = shadowOf((SoundPool) field(MediaManager.class, BaseGame.mediaManager(), "soundPool"));
        pool.clearPlayed();
        PacFood beer = NeonSpriteFactory.CreateFood(Food.Type.BEER);
        // The beer is placed 30 units right of the player on the same row, so moving right reaches
        // it.
        beer.getPosition().set(player.getPosition().x + 30, player.getPosition().y);
        NeonGame.game().foodElements.add(beer);
        // the right arrow of the pad held, as the control view passes it on
        player.getPlayerInfo().getController().setPointerButton(0, Controller.Button.RIGHT);
        player.getPlayerInfo().controllerChanged();
        // A score above zero within 3 seconds shows that the beer was eaten.
        assertTrue(framesUntil(3, () -> player.getPlayerInfo().getScore() > 0));
        // a missing asset would leave no sound id, and play() would only log "unknown sound"
        List<?> played = (List<?>) field(ShadowSoundPool.class, pool, "playedSounds");
        // Exactly one sound was played, at FX_INFOTRON's volume.
        assertEquals(1, played.size());
        assertEquals(Media.FX_INFOTRON.getVolume(), ((ShadowSoundPool.Playback) played.get(0)).leftVolume, 0);
    }

    @Test
    public void aMissingTrackIsDownloadedShownAndPreparedFromTheFile() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        // Both tracks are served as 50000 bytes; this length is later compared with the
        // visualizer's totals.
        byte[] track = new byte[50_000];
        new File(served, MUSIC).getParentFile().mkdirs();
        Files.write(new File(served, MUSIC).toPath(), track);
        // a name with spaces, downloaded while the tablet is on Wi-Fi
        Files.write(new File(served, AMBIENT).toPath(), track);
        // Robolectric's connectivity shadow reports a connected Wi-Fi network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Port 0 lets the system choose a free port, which getAddress() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Each request waits here until serve is counted down, so the visualizer can be
                // checked while no bytes have been sent.
                serve.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The request path is resolved under the served directory. A missing file gets 404,
            // and the length -1 means no response body.
            File file = new File(served, exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile()) exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            exchange.close();
        });
        server.start();
        // The download base URL setting points to the local server. commit() writes it
        // synchronously before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DownloadTask.DOWNLOAD_URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        assertFalse(configFile(MUSIC).exists());

        host = NeonHost.start();
        host.frames(2);
        DownloadVisualizer visualizer = null;
        // Searches the scene's triangle elements for the visualizer whose filename is the music
        // track.
        for (Element e : BaseGame.scene().triangleElements.getElements())
            if (e instanceof DownloadVisualizer && MUSIC.equals(((DownloadVisualizer) e).filename))
                visualizer = (DownloadVisualizer) e;
        assertNotNull(visualizer);
        assertTrue(visualizer.getSize().x > 0);
        // Releasing the server lets the track download; its player is then prepared from the saved
        // file.
        serve.countDown();
        MediaPlayer music = player(MUSIC);
        assertTrue(framesUntil(10, music::isPrepared));

        assertTrue(configFile(MUSIC).exists());
        // The player's source is the downloaded file in the config directory.
        assertEquals(configFile(MUSIC).getAbsolutePath(), shadowOf(music).getSourceUri().getPath());
        assertEquals(track.length, visualizer.getTotalValue(), 0);
        // The visualizer's private progress reached the full 50000 bytes.
        assertEquals(track.length, (float) field(ProgressVisualizer.class, visualizer, "progress"), 0);
        // The second track, whose name contains spaces, is downloaded and prepared as well.
        assertTrue(framesUntil(10, player(AMBIENT)::isPrepared));
    }

    @Test
    public void withTheServerDownTheDownloadStillEnds() throws Exception {
        int port;
        // Opens and then closes a socket on a free port, so nothing listens there and connections
        // to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DownloadTask.DOWNLOAD_URL_SETTING, "http://127.0.0.1:" + port).commit();
        host = NeonHost.start();
        MediaPlayer music = player(MUSIC);
        // The download must end, without leaving a prepared player or a file.
        assertTrue(framesUntil(10, () -> !music.isDownloading()));
        assertFalse(music.isPrepared());
        assertFalse(configFile(MUSIC).exists());
    }

    @Test
    public void musicPlaysDuringTheGameAndTheAmbientOutsideItAndNeitherWhileStopped() throws Exception {
        // Both tracks are present, so no download is needed.
        place(MUSIC, AMBIENT);
        host = NeonHost.start();
        MediaManager media = BaseGame.mediaManager();
        // Outside a game, the ambient noise plays and the game music does not.
        assertTrue(framesUntil(2, () -> media.isPlaying(Media.BG_NOISE)));
        assertFalse(media.isPlaying(Media.BG_MUSIC));

        Player player = startGame();
        assertTrue(media.isPlaying(Media.BG_MUSIC));
        assertFalse(media.isPlaying(Media.BG_NOISE));

        // Game over for the only player ends the game. The music stops and the ambient noise
        // returns.
        BaseGame.state().playerGameOver(player.getPlayerInfo());
        assertTrue(BaseGame.state().isGameOver());
        assertFalse(media.isPlaying(Media.BG_MUSIC));
        assertTrue(media.isPlaying(Media.BG_NOISE));

        // After the host stops, neither plays.
        host.stop();
        assertFalse(media.isPlaying(Media.BG_MUSIC));
        assertFalse(media.isPlaying(Media.BG_NOISE));
    }

    @Test
    public void withOnlyTheSecondTrackAtHandTheGamePlaysThatOne() throws Exception {
        // Only the second track exists in the config directory, and BG_MUSIC still plays from it.
        place(Media.BG_MUSIC_NEON2.getPath());
        host = NeonHost.start();
        startGame();
        assertTrue(BaseGame.mediaManager().isPlaying(Media.BG_MUSIC));
    }

    @Test
    public void whenATrackEndsTheOtherOnePlays() throws Exception {
        place(MUSIC, Media.BG_MUSIC_NEON2.getPath());
        host = NeonHost.start();
        startGame();
        MediaPlayer first = playing();
        // Firing the completion listener of the playing track stands for its end. A different
        // player must then be playing.
        shadowOf(first).invokeCompletionListener();
        MediaPlayer second = playing();
        assertNotNull(second);
        assertNotSame(first, second);
    }

    @Test
    public void aNewDownloadWhileTheSlotsAreRenumberedBreaksNothing() throws Exception {
        host = NeonHost.start();
        // A separate DownloadManager. getDownloadVisualizer is private, so it is called by
        // reflection.
        DownloadManager downloads = new DownloadManager();
        Method visualizer = DownloadManager.class.getDeclaredMethod("getDownloadVisualizer", String.class);
        visualizer.setAccessible(true);
        visualizer.invoke(downloads, MUSIC);
        DownloadVisualizer second = (DownloadVisualizer) visualizer.invoke(downloads, AMBIENT);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // updateVisualizers runs on another thread. Any exception it throws is kept for the
        // assertion at the end.
        Thread renumbering = new Thread(() -> {
            try {
                downloads.updateVisualizers();
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        // the renumbering waits at the second slot while a third file is requested
        synchronized (second) {
            // Holding second's lock blocks the renumbering when it synchronizes on that
            // visualizer. The loop waits until the thread is actually BLOCKED.
            renumbering.start();
            while (renumbering.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            // A third visualizer is requested while the renumbering is held midway.
            visualizer.invoke(downloads, Media.BG_MUSIC_NEON2.getPath());
        }
        // Leaving the synchronized block lets the renumbering finish, and it must not have thrown.
        renumbering.join();
        assertNull(failure.get());
    }

    @Test
    public void returningASoundBankStopsItsLoopingPlasmaBurst() throws Exception {
        place(Media.FX_PLASMA_BURST2.getPath());
        host = NeonHost.start();
        MediaManagerSoundBank bank = new MediaManagerSoundBank();
        // The bank's private burst player, read by reflection.
        MediaPlayer burst = (MediaPlayer) field(MediaManagerSoundBank.class, bank, "soundPlasmaBurst2");
        assertTrue(framesUntil(2, burst::isPrepared));
        // the shadow player has no playback params to carry a pitch, so the burst starts without one
        burst.setPitchRatio(0);
        burst.setSpeedRatio(0);
        bank.play(Media.FX_PLASMA_BURST2);
        assertTrue(bank.isPlaying(Media.FX_PLASMA_BURST2));
        // Returning the bank to the manager must stop the burst that bank.play started.
        BaseGame.mediaManager().returnSoundBank(bank);
        assertFalse(bank.isPlaying(Media.FX_PLASMA_BURST2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSecondWagonStartedWithFadingPausesAndStops() throws Exception {
        host = NeonHost.start();
        MediaManager media = BaseGame.mediaManager();
        // A player for the second wagon effect, prepared here and put into the manager's private
        // media map under that effect.
        MediaPlayer wagon = new MediaPlayer();
        wagon.setDataSource(Media.FX_TRAFFIC_WAGEN2.getPath());
        wagon.prepare();
        assertTrue(framesUntil(2, wagon::isPrepared));
        ((Map<Media, MediaPlayer>) field(MediaManager.class, media, "mediaMap")).put(Media.FX_TRAFFIC_WAGEN2, wagon);
        // A fade over 10000 ms, yet the player plays at once.
        media.playWithFading(Media.FX_TRAFFIC_WAGEN2, 10000);
        assertTrue(wagon.isPlaying());
        // Pause halts it. A second fading start followed by stop must end playback too.
        media.pause(Media.FX_TRAFFIC_WAGEN2);
        assertFalse(wagon.isPlaying());
        media.playWithFading(Media.FX_TRAFFIC_WAGEN2, 10000);
        media.stop(Media.FX_TRAFFIC_WAGEN2);
        assertFalse(wagon.isPlaying());
    }

    /** Records the streams paused and stopped; the shadow pool starts every sound as stream 1. */
    @Implements(SoundPool.class)
    public static class StreamsSoundPool extends ShadowSoundPool {
        /**
         * Stream ids passed to pause and stop, in call order.
         */
        final List<Integer> paused = new ArrayList<>();
        final List<Integer> stopped = new ArrayList<>();

        /**
         * Only pause and stop are overridden; every other call goes to ShadowSoundPool.
         */
        @Implementation
        protected void pause(int streamId) {
            paused.add(streamId);
        }

        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    @Test
    @Config(shadows = StreamsSoundPool.class)
    public void pausingAndStoppingAnEffectReachItsStream() throws Exception {
        host = NeonHost.start();
        MediaManager media = BaseGame.mediaManager();
        // Shadow.extract returns the custom shadow that @Config installed for the manager's pool.
        StreamsSoundPool pool = Shadow.extract(field(MediaManager.class, media, "soundPool"));
        // The shadow gives the played sound stream 1, so pause and stop must each pass that id to
        // the pool.
        media.play(Media.FX_INFOTRON);
        media.pause(Media.FX_INFOTRON);
        media.stop(Media.FX_INFOTRON);
        assertEquals(List.of(1), pool.paused);
        assertEquals(List.of(1), pool.stopped);
    }
}
