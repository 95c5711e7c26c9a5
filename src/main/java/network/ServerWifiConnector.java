package network;

import app.CoreApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the application's port (CoreApplication.listeningPort()) and serves one connection
 * per phone, each as a RemoteWifiDevice.
 */
public class ServerWifiConnector extends WifiConnector {

    /**
     * The process listens on one socket; a new connector closes the one before it.
     */
    private static ServerSocket serverSocket = null;

    private final ControlServerHandler controlHandler;
    private Thread listeningThread = null;
    private boolean terminated = false;
    private int iterations = 0;

    public ServerWifiConnector(ControlServerHandler controlHandler) {
        super();
        this.controlHandler = controlHandler;
        startListening();
    }

    private synchronized void startListening() {
        if (terminated || (listeningThread != null && listeningThread.isAlive())) return;
        listeningThread = new Thread(this::listen, "ServerWifiConnector");
        listeningThread.setDaemon(true);
        listeningThread.start();
    }

    private void listen() {
        ServerSocket ss;
        try {
            synchronized (ServerWifiConnector.class) {
                if (serverSocket != null) serverSocket.close();
                serverSocket = null;
                ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(CoreApplication.instance().listeningPort()));
                serverSocket = ss;
            }
            CoreApplication.logMsg("ServerWifiConnector: listening on port " + ss.getLocalPort(), true);
            while (true) {
                Socket socket = ss.accept();
                RemoteWifiDevice device = new RemoteWifiDevice(controlHandler, socket);
                remoteDevices.put(device.getAddress(), device);
                device.start();
            }
        } catch (IOException e) {
            CoreApplication.logMsg("ServerWifiConnector: " + e.getMessage(), true);
        }
    }

    /**
     * Restarts listening about every 3 s while it is down (the port was busy, or the socket
     * failed). It only starts a thread, so the main thread does not block.
     */
    @Override
    public void Iterate() {
        if (++iterations % 10 == 0) startListening();
    }

    /**
     * Drops the phones that have disconnected.
     */
    public void cleanupRemoteDevices() {
        for (RemoteWifiDevice device : remoteDevices.values()) {
            if (!device.isConnected()) remoteDevices.remove(device.getAddress());
        }
    }

    /**
     * At the return to the selection screen the phones still connected join the new round;
     * listening restarts if it is down.
     */
    public void resetConnectionThreads() {
        startListening();
        for (RemoteWifiDevice device : remoteDevices.values()) {
            controlHandler.deviceConnected(device);
        }
    }

    @Override
    public void unregisterReceiver() {
        super.unregisterReceiver();
        synchronized (this) {
            terminated = true;
        }
        synchronized (ServerWifiConnector.class) {
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
                CoreApplication.logMsg("ServerWifiConnector: " + e.getMessage());
            }
            serverSocket = null;
        }
        for (RemoteWifiDevice device : remoteDevices.values()) {
            device.close();
        }
    }
}
