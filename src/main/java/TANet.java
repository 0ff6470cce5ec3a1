/*
 * Carries ANEP packets over TCP or UDP; the constructor used decides the role. makeANEPkt or a
 * receive fills anepkt, recoverInfoFromANEPkt turns its five options into strings, and
 * buildP2Ppath picks nextHop. The *_next methods then open nextLink towards nextHop on the daemon
 * port the first time it is needed. Each send and receive through a Link, and each datagram
 * wrapped by the daemon constructor, updates TAMANOIRd's shared counters under a lock on that
 * class.
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * ANEP channel: a client's link to its proxy TAN, or, in a TAN, the link to the previous hop (an
 * accepted connection or a received datagram) and the path to the next hop of a service.
 * TCP frames each packet with an int length; UDP carries one packet a datagram.
 */
class TANet {

    static final int UDP = 1;
    static final int TCP = 2;
    static final int MAX_SIZE = 64 * 1024;

    /**
     * Computed once, at class load, so TAMANOIRd.frontendName and interfaceName must already be
     * set when TANet is first touched; later changes to them are not seen.
     */
    static InetAddress localhost = getlocalInetAddress();

    int proto = TCP;
    /**
     * Passed to setSoTimeout on each receive; 0 makes the receive block with no limit.
     */
    int timeout = 0; // ms, 0: for ever
    boolean isANEP = true;
    boolean isProxyTAN = false;

    ANEPacket anepkt;
    String serviceName, srcId, destId, lastId, proxyTANId;
    byte[] serviceNameinBytes;

    DatagramSocket dsr; // a client's UDP socket
    Link link;          // own channel
    Link nextLink;      // next hop, opened on first use
    InetAddress nextHop;

    /**
     * One end of a channel: a TCP connection, or a UDP socket and its peer.
     */
    static class Link {
        Socket sock;
        DataInputStream in;
        DataOutputStream out;
        DatagramSocket ds;
        SocketAddress peer;

        Link(Socket sock) throws IOException {
            this.sock = sock;
            // Nagle is off and the output is buffered, then flushed once per packet, so the length
            // and the body leave together without delay.
            sock.setTcpNoDelay(true);
            in = new DataInputStream(sock.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        }

        Link(DatagramSocket ds, SocketAddress peer) {
            this.ds = ds;
            this.peer = peer;
        }

        void send(byte[] buf) throws IOException {
            if (sock != null) {
                // TCP framing: a 61-byte packet goes out as a 4-byte big-endian 61 followed by the
                // 61 bytes; recv reads it back the same way.
                out.writeInt(buf.length);
                out.write(buf);
                out.flush();
            } else {
                ds.send(new DatagramPacket(buf, buf.length, peer));
            }
            count(sock != null ? TCP : UDP, true, buf.length);
        }

        byte[] recv(int timeout) throws IOException, InterruptedException {
            byte[] buf;
            try {
                if (sock != null) {
                    sock.setSoTimeout(timeout);
                    int length = in.readInt();
                    // Rejects a negative length or one over 64 KiB before allocating, so a corrupt
                    // length cannot request a huge array.
                    if (length < 0 || length > MAX_SIZE)
                        throw new IOException("invalid packet length: " + length);
                    buf = new byte[length];
                    in.readFully(buf);
                } else {
                    ds.setSoTimeout(timeout);
                    DatagramPacket dp = new DatagramPacket(new byte[MAX_SIZE], MAX_SIZE);
                    ds.receive(dp);
                    // Trimmed to the datagram's real length, so the buffer's unused tail never
                    // reaches unmarshall.
                    buf = Arrays.copyOf(dp.getData(), dp.getLength());
                }
            } catch (SocketTimeoutException e) {
                // A timeout surfaces as InterruptedException, which lets callers tell a silent
                // peer apart from a broken channel (IOException).
                throw new InterruptedException(e.getMessage());
            }
            count(sock != null ? TCP : UDP, false, buf.length);
            return buf;
        }

        void close() {
            try {
                if (sock != null) sock.close();
                else if (ds.isConnected()) ds.close(); // not a daemon's socket
            } catch (IOException e) {
                System.err.println("TANet : close() : " + e);
            }
        }
    }

    // builds and reads packets, no channel
    TANet() { }

    TANet(int proto, String proxyTAN, int port) {
        this(proto, proxyTAN, port, 0, null);
    }

    // a client's channel to its proxy TAN, bound to interfaceName when given
    TANet(int proto, String proxyTAN, int port, int timeout, String interfaceName) {
        this.proto = proto;
        this.timeout = timeout;
        // srcId is the given interface address, else this node's own address.
        srcId = interfaceName != null ? interfaceName : localhost.getHostAddress();
        try {
            InetSocketAddress local = new InetSocketAddress(
                    interfaceName == null ? null : InetAddress.getByName(interfaceName), 0);
            InetSocketAddress tan = new InetSocketAddress(proxyTAN, port);
            if (proto == UDP) {
                dsr = new DatagramSocket(local);
                // Connecting limits the socket to the TAN's address, which also makes Link.close()
                // close it.
                dsr.connect(tan);
                link = new Link(dsr, tan);
            } else {
                Socket s = new Socket();
                s.bind(local);
                s.connect(tan);
                link = new Link(s);
            }
        } catch (IOException e) {
            // On failure link stays null; later sends and receives then fail in opened() with "no
            // channel".
            System.err.println("TANet : " + proxyTAN + ":" + port + " : " + e);
        }
    }

    // a TAN's side of an accepted connection
    TANet(Socket s, boolean isANEP) throws IOException {
        this.isANEP = isANEP;
        link = new Link(s);
    }

    // a TAN's side of a received datagram: replies go to its sender
    TANet(DatagramSocket ds, DatagramPacket dp) throws IOException, BadANEPversionException {
        proto = UDP;
        link = new Link(ds, dp.getSocketAddress());
        // Counted here because the daemon received this datagram directly, not through Link.recv.
        count(UDP, false, dp.getLength());
        anepkt = ANEPacket.unmarshall(Arrays.copyOf(dp.getData(), dp.getLength()));
    }

    // the node's own address: the front end's, else the interface's, else the host's
    static InetAddress getlocalInetAddress() {
        try {
            if (TAMANOIRd.frontendName != null) return InetAddress.getByName(TAMANOIRd.frontendName);
            if (TAMANOIRd.interfaceName != null) return InetAddress.getByName(TAMANOIRd.interfaceName);
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            System.err.println("TANet : " + e);
            // When no name resolves, the node falls back to the loopback address.
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Four counter pairs, chosen by protocol and direction: UDP sent, UDP received, TCP sent, TCP
     * received; each call adds one packet and its bytes.
     */
    static void count(int proto, boolean sent, int bytes) {
        synchronized (TAMANOIRd.class) {
            if (proto == UDP && sent) {
                TAMANOIRd.send_udp_counter++;
                TAMANOIRd.outputsize_udp_counter += bytes;
            } else if (proto == UDP) {
                TAMANOIRd.recv_udp_counter++;
                TAMANOIRd.inputsize_udp_counter += bytes;
            } else if (sent) {
                TAMANOIRd.send_tcp_counter++;
                TAMANOIRd.outputsize_tcp_counter += bytes;
            } else {
                TAMANOIRd.recv_tcp_counter++;
                TAMANOIRd.inputsize_tcp_counter += bytes;
            }
        }
    }

    ANEPacket makeANEPkt(byte[] serviceName, byte[] srcId, byte[] destId, byte[] lastId,
                         byte[] proxyTANId, byte[] payload) {
        anepkt = new ANEPacket(serviceName, srcId, destId, lastId, proxyTANId, payload);
        return anepkt;
    }

    ANEPacket getANEPkt() {
        return anepkt;
    }

    void recoverInfoFromANEPkt() {
        serviceName = new String(anepkt.options[0]);
        srcId = new String(anepkt.options[1]);
        destId = new String(anepkt.options[2]);
        lastId = new String(anepkt.options[3]);
        proxyTANId = new String(anepkt.options[4]);
    }

    static Link opened(Link l) throws IOException {
        if (l == null) throw new IOException("TANet : no channel");
        return l;
    }

    void sendANEPkt() throws IOException {
        opened(link).send(anepkt.marshall());
    }

    void recvANEPkt() throws IOException, BadANEPversionException, InterruptedException {
        anepkt = ANEPacket.unmarshall(opened(link).recv(timeout));
    }

    // the next hop is the route towards destId, else destId itself, on the TAN port
    void buildP2Ppath(String proxyTANId, String destId) {
        try {
            // True when the proxy TAN id resolves to this node's own address; services use it to
            // send only the payload on to end hosts.
            isProxyTAN = localhost.equals(InetAddress.getByName(proxyTANId));
            nextHop = Route.routeToNode(destId);
            // With no route entry, the destination itself is the next hop.
            if (nextHop == null) nextHop = InetAddress.getByName(destId);
        } catch (UnknownHostException e) {
            System.err.println("TANet : buildP2Ppath() : " + e);
        }
    }

    Link next() throws IOException {
        if (nextLink == null) {
            if (nextHop == null) throw new IOException("TANet : no next hop");
            // Always TAMANOIRd.port on the next hop, whatever port the current channel uses; the
            // channel is opened once and reused for every later packet.
            InetSocketAddress to = new InetSocketAddress(nextHop, TAMANOIRd.port);
            if (proto == UDP) {
                DatagramSocket ds = new DatagramSocket();
                ds.connect(to);
                nextLink = new Link(ds, to);
            } else {
                nextLink = new Link(new Socket(nextHop, TAMANOIRd.port));
            }
        }
        return nextLink;
    }

    void sendANEPkt_next() throws IOException {
        next().send(anepkt.marshall());
    }

    // the payload alone, for an end host
    void sendPayload_next() throws IOException {
        // Only the payload, still with the TCP length prefix, so the end host never parses an ANEP
        // header.
        next().send(anepkt.payload);
    }

    void recvANEPkt_next() throws IOException, BadANEPversionException, InterruptedException {
        anepkt = ANEPacket.unmarshall(next().recv(timeout));
    }

    /**
     * Closes both directions; the next-hop side is closed only when it was opened.
     */
    void close() {
        if (link != null) link.close();
        if (nextLink != null) nextLink.close();
    }
}
