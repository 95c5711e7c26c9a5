/*
 * Stand-in for the phone controller app (the real one is another program, not part of this
 * project). It plays a phone over Wi-Fi: it connects to the tablet's game, which makes it join as
 * a player, sends the moves typed at it and prints every line the game sends.
 *
 *   java stubs/PhoneController.java HOST PORT      (e.g. 127.0.0.1 1666)
 *
 * Type l, r, u, d (left, right, up, down) or n (none: stop), s (start a game) or x (back to the
 * selection screen after a game over), then Enter; q or end of input quits.
 * The line protocol is described in the README.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PhoneController {

    private static final String HELP = "moves: l r u d n, s starts a game, x back to selection, q quits";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/PhoneController.java HOST PORT");
            System.exit(2);
        }
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread printer = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null) System.out.println("< " + line);
                } catch (IOException e) {
                    // the socket closed
                }
                System.out.println("connection closed");
                System.exit(0);
            });
            printer.setDaemon(true);
            printer.start();
            System.out.println("connected to " + args[0] + ":" + args[1] + "; " + HELP);

            BufferedReader keys = new BufferedReader(new InputStreamReader(System.in));
            String key;
            while ((key = keys.readLine()) != null) {
                String line;
                switch (key.trim().toLowerCase()) {
                    case "l": line = "MOVE LEFT"; break;
                    case "r": line = "MOVE RIGHT"; break;
                    case "u": line = "MOVE UP"; break;
                    case "d": line = "MOVE DOWN"; break;
                    case "n": line = "MOVE NONE"; break;
                    case "s": line = "START"; break;
                    case "x": line = "SELECTION"; break;
                    case "q": return;
                    default: System.out.println(HELP); continue;
                }
                out.println(line);
                System.out.println("> " + line);
            }
        }
    }
}
