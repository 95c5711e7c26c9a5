package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private static final String FILE = "music/downloaded.mp3";

    private final HttpServer server;
    private final byte[] body = new byte[100_000];
    private float progress, total;
    private int finished;
    private boolean finishedOnMain;

    public DownloadTaskTest() throws Exception {
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        System.setProperty(DownloadTask.DOWNLOAD_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/media");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(DownloadTask.DOWNLOAD_URL_PROPERTY);
    }

    /** Runs a download of FILE and the main looper until its post-execute callback has come. */
    private void download() throws Exception {
        DownloadTask task = new DownloadTask();
        task.setOnProgressCallback(() -> {
            progress = task.getProgress();
            total = task.getTotalValue();
        });
        task.setPostExecuteCallback(() -> {
            finished++;
            finishedOnMain = Looper.myLooper() == Looper.getMainLooper();
        });
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), FILE);
        for (int i = 0; i < 500 && finished == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished);
        assertTrue(finishedOnMain);
    }

    private File target() {
        return new File(Environment.getExternalStorageDirectory(), "neonproject/" + FILE);
    }

    @Test
    public void missingFileIsDownloadedIntoTheConfigFolderWithProgressUpToTheTotal() throws Exception {
        server.start();
        assertFalse(target().exists());
        download();
        assertArrayEquals(body, Files.readAllBytes(target().toPath()));
        assertEquals(body.length, total, 0);
        assertEquals(total, progress, 0);
    }

    @Test
    public void callbackStillComesWhenTheServerIsDown() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty(DownloadTask.DOWNLOAD_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/media");
        download();
        assertFalse(target().exists());
    }
}
