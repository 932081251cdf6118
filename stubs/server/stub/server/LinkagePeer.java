// Stand-in for the linked PC client that the app's linkage (com.dm.mmc.linkage.LinkageClient) asks for card numbers and passwords.
package stub.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The PC side of the linkage: each message is cmdId (1 byte), payload length (4 bytes, big-endian), payload.
 * A card number request (24: bossId, storeId) is acknowledged (25, status byte 0) and answered (39: length, text)
 * with the next card number swiped on the PC (swipe); a password request (26) likewise (27, then 40) with the next
 * password typed on the PC's keypad (keypad); a print request (28) is answered done (29, status 0). With nothing
 * swiped or typed the request is refused (status 1). The app reads the peer's address from the system properties
 * linkage.host and linkage.port, which shared() sets once for the JVM (the app keeps the address it first read);
 * LinkageRelay.shared() then points them at the relay, which passes these requests on to the peer.
 */
public class LinkagePeer {

    private static LinkagePeer shared;

    private final ServerSocket socket;
    private final Deque<String> cards = new ArrayDeque<>();
    private final Deque<String> passwords = new ArrayDeque<>();
    private final List<String> requests = new ArrayList<>();

    private LinkagePeer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "linkage-peer");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized LinkagePeer shared() {
        if (shared == null) {
            try {
                shared = new LinkagePeer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("linkage.host", shared.socket.getInetAddress().getHostAddress());
            System.setProperty("linkage.port", String.valueOf(shared.socket.getLocalPort()));
        }
        return shared;
    }

    /** Where the PC listens. */
    InetSocketAddress address() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    /** A card swiped on the PC: the next card number request gets it. */
    public synchronized void swipe(String cardNumber) {
        cards.add(cardNumber);
    }

    /** A password typed on the PC's keypad: the next password request gets it. */
    public synchronized void keypad(String password) {
        passwords.add(password);
    }

    /** The requests received, as "cmdId:bossId:storeId", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clear() {
        cards.clear();
        passwords.clear();
        requests.clear();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> session(s), "linkage-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (true) {
                int cmd = in.read();
                if (cmd < 0) {
                    return;
                }
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                String from = data.length >= 8 ? ":" + java.nio.ByteBuffer.wrap(data).getInt(0) + ":"
                        + java.nio.ByteBuffer.wrap(data).getInt(4) : "";
                String answer = null;
                synchronized (this) {
                    requests.add(cmd + from);
                    if (cmd == 24) {
                        answer = cards.poll();
                    } else if (cmd == 26) {
                        answer = passwords.poll();
                    }
                }
                if (cmd == 24 || cmd == 26) {
                    write(out, cmd + 1, new byte[]{(byte) (answer == null ? 1 : 0)});
                    if (answer != null) {
                        byte[] text = answer.getBytes(StandardCharsets.UTF_8);
                        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text);
                        write(out, cmd == 24 ? 39 : 40, b.array());
                    }
                } else if (cmd == 28) {
                    write(out, 29, new byte[]{0});
                }
            }
        } catch (IOException e) {
            // the app closed the session
        }
    }

    private static void write(DataOutputStream out, int cmd, byte[] payload) throws IOException {
        out.write(cmd);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }
}
