// Stand-in for the linkage relay (TCP over Apache MINA, reached through system properties "linkage.host"/"linkage.port").
package stub.server;

import com.dm.mmc.linkage.protocol.CommunicationItem;
import com.dm.mmc.linkage.protocol.CommunicationItemDecoder;
import com.dm.mmc.linkage.protocol.CommunicationItemEncoder;
import com.dm.mmc.linkage.protocol.DataUtil;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Joins a store's SMS sending phone with the phones that send SMS through it. Messages are CommunicationItems
 * whose payload starts with bossId and storeId. The sending phone registers (42, answered 43 with status 0) for
 * one store or, with storeId -1, all stores of the boss. A phone's batch (44, the JSON after the ids) is answered
 * 45 (status 0, or 1 when the store has no sending phone) and passed on to the sending phone with the JSON's
 * length before it; the sending phone's progress (47) goes back to the asking phone as it is, its result (46,
 * JSON after the ids) with the JSON's length before it. Other requests (a card number, a password, a print) go on
 * to the store's linked PC, and its answers back. start() points the app at the relay; stop() clears that.
 */
public class LinkageRelay extends IoHandlerAdapter {

    private static LinkageRelay shared;

    private NioSocketAcceptor acceptor;
    /** The linked PC's address; null: no PC is linked. */
    private InetSocketAddress pc;
    private final Map<String, IoSession> senders = new HashMap<>();
    private final Map<String, IoSession> asking = new HashMap<>();

    public static LinkageRelay start() {
        LinkageRelay r = new LinkageRelay();
        r.acceptor = new NioSocketAcceptor();
        r.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CommunicationItemEncoder(), new CommunicationItemDecoder()));
        r.acceptor.setHandler(r);
        try {
            r.acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("linkage.host", "127.0.0.1");
        System.setProperty("linkage.port", String.valueOf(r.acceptor.getLocalAddress().getPort()));
        return r;
    }

    /** The JVM's relay, started once, with the linked PC (LinkagePeer.shared()) behind it. */
    public static synchronized LinkageRelay shared() {
        if (shared == null) {
            InetSocketAddress pc = LinkagePeer.shared().address();
            shared = start();
            shared.pc = pc;
        }
        return shared;
    }

    public void stop() {
        acceptor.dispose(true);
        System.clearProperty("linkage.host");
        System.clearProperty("linkage.port");
    }

    /** Whether a phone has registered as the SMS sending device of that store (or of all the boss's stores). */
    public synchronized boolean hasSender(int bossId, int storeId) {
        return sender(bossId, storeId) != null;
    }

    private IoSession sender(int bossId, int storeId) {
        IoSession s = senders.get(bossId + ":" + storeId);
        return s != null && s.isConnected() ? s : senders.get(bossId + ":-1");
    }

    @Override
    public void sessionOpened(IoSession session) {
        System.out.println("[linkage-relay] connected " + session.getRemoteAddress());
    }

    @Override
    public synchronized void messageReceived(IoSession session, Object message) {
        CommunicationItem item = (CommunicationItem) message;
        if (item.cmdLen < 8) {
            session.write(new CommunicationItem(21)); // the keep-alive ping, answered
            return;
        }
        int bossId = item.getIntValue(0);
        int storeId = item.getIntValue(4);
        System.out.println("[linkage-relay] command " + item.cmdId + " boss " + bossId + " store " + storeId);
        switch (item.cmdId) {
            case 42:
                senders.put(bossId + ":" + storeId, session);
                session.write(new CommunicationItem(43, 1, new byte[]{0}));
                break;
            case 44: {
                IoSession sender = sender(bossId, storeId);
                session.write(new CommunicationItem(45, 1, new byte[]{(byte) (sender == null ? 1 : 0)}));
                if (sender != null) {
                    asking.put(bossId + ":" + storeId, session);
                    sender.write(withLength(44, item));
                }
                break;
            }
            case 46:
            case 47: {
                IoSession client = item.cmdId == 46 ? asking.remove(bossId + ":" + storeId) : asking.get(bossId + ":" + storeId);
                if (client != null) {
                    client.write(item.cmdId == 46 ? withLength(46, item) : item);
                }
                break;
            }
            default:
                if (pc != null) {
                    toPc(session, item);
                }
                break;
        }
    }

    /** Passes a phone's request on to the linked PC, over a connection of that phone's own. */
    private void toPc(IoSession session, CommunicationItem item) {
        try {
            Socket c = (Socket) session.getAttribute(Socket.class);
            if (c == null) {
                Socket s = new Socket(pc.getAddress(), pc.getPort());
                session.setAttribute(Socket.class, s);
                Thread t = new Thread(() -> fromPc(s, session), "linkage-relay-pc");
                t.setDaemon(true);
                t.start();
                c = s;
            }
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            out.write(item.cmdId);
            out.writeInt(item.cmdLen);
            out.write(item.cmdData, 0, item.cmdLen);
            out.flush();
        } catch (IOException e) {
            session.closeNow();
        }
    }

    /** The PC's answers go back to the phone as they come. */
    private static void fromPc(Socket pc, IoSession session) {
        try (Socket c = pc) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            for (int cmd = in.read(); cmd >= 0; cmd = in.read()) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                session.write(new CommunicationItem(cmd, data.length, data));
            }
        } catch (IOException e) {
            // the phone or the PC closed the connection
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws IOException {
        Socket c = (Socket) session.getAttribute(Socket.class);
        if (c != null) {
            c.close();
        }
    }

    /** The ids, then the bytes a phone wrote after them (its payload ends with 4 unused bytes), length first. */
    private static CommunicationItem withLength(int cmdId, CommunicationItem in) {
        int len = in.cmdLen - 12;
        byte[] out = new byte[12 + len];
        System.arraycopy(in.cmdData, 0, out, 0, 8);
        DataUtil.addIntValue(out, 8, len);
        System.arraycopy(in.cmdData, 8, out, 12, len);
        return new CommunicationItem(cmdId, out.length, out);
    }
}
