/*
 * start launches a writer thread and a reader thread on the accepted socket, then reports the
 * device to the ControlServerHandler. The reader posts each received line to the handler; the
 * writer takes queued lines and writes each as UTF-8 followed by a newline. Whichever thread ends
 * first calls close, which runs its body once: it closes the socket, interrupts the writer and
 * reports the disconnection.
 */
package network;

import app.CoreApplication;

import game.RemoteDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A phone connected over Wi-Fi: one socket, a thread reading its lines and a thread writing the
 * queued ones.
 */
public class RemoteWifiDevice implements RemoteDevice {

    private final ControlServerHandler handler;
    private final Socket socket;
    private final String address;
    private final BlockingQueue<String> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Starts true because the socket is already connected when the object is made.
     */
    private volatile boolean connected = true;
    /**
     * Kept so close can interrupt the writer while it waits in take.
     */
    private Thread writer;

    RemoteWifiDevice(ControlServerHandler handler, Socket socket) {
        this.handler = handler;
        this.socket = socket;
        this.address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    void start() {
        writer = new Thread(this::write, "RemoteWifiDevice-tx " + address);
        writer.setDaemon(true);
        writer.start();
        Thread reader = new Thread(this::read, "RemoteWifiDevice-rx " + address);
        reader.setDaemon(true);
        reader.start();
        // Reported after both threads run, so a reply queued by the join is picked up by the
        // writer.
        handler.deviceConnected(this);
    }

    private void read() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handler.rxLine(this, line);
            }
        } catch (IOException e) {
            CoreApplication.logMsg("RemoteWifiDevice " + address + " read: " + e.getMessage());
        }
        // The end of the stream and a read error both end the connection.
        close();
    }

    private void write() {
        try {
            OutputStream out = socket.getOutputStream();
            while (connected) {
                // Blocks until a line is queued; the interrupt from close ends the wait with
                // InterruptedException.
                String line = sendQueue.take();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            CoreApplication.logMsg("RemoteWifiDevice " + address + " write: " + e.getMessage());
        }
        close();
    }

    /**
     * Queues a line for the phone; lines to a closed connection are dropped.
     */
    @Override
    public void send(String line) {
        if (connected) sendQueue.add(line);
    }

    void close() {
        synchronized (this) {
            if (!connected) return;
            // The flag is checked and set under the lock, so when both threads or an outside
            // caller close at once, only the first goes on.
            connected = false;
        }
        try {
            // Closing the socket also makes a blocked readLine in the reader fail, whose close
            // call then returns early.
            socket.close();
        } catch (IOException e) {
            CoreApplication.logMsg("RemoteWifiDevice " + address + " close: " + e.getMessage());
        }
        if (writer != null) writer.interrupt();
        // Reported once per device, after the socket is closed.
        handler.deviceDisconnected(this);
    }

    @Override
    public String toString() {
        return "wifi " + address;
    }
}
