/*
 * Starts two TAMANOIRd processes that share one route table and drives their services as a TCP
 * client, while the test itself plays the end host by listening on the TAN port at the host's
 * address. Each test prepares one ANEP packet with client() and sends it several times with only
 * the payload changed. What reaches the end host is read as length-prefixed frames, each holding a
 * marshalled ANEP packet whose payload is compared with what was sent. Other results are read from
 * the lines the TANs print. Both TANs live for the whole class, so their counters and output carry
 * over from one test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GzipS, MonitorS and Ibp_testS on two TANs, 127.0.0.10 routing to the end host 127.0.0.12
 * through 127.0.0.11; the test is the client and the end hosts.
 */
public class ServicesTest {

    static final String TAN = "127.0.0.10", NEXT = "127.0.0.11", HOST = "127.0.0.12";
    static Program tan, next;

    @BeforeClass
    public static void startTans() throws Exception {
        // The only line belongs to the first TAN, which sends HOST's traffic through NEXT; NEXT
        // finds no line of its own and so delivers to the host directly.
        java.io.File table = Program.table(TAN + " " + HOST + " " + NEXT + "\n");
        tan = Program.tan(Program.CLASSES, TAN, table, "127.0.0.1:9");
        next = Program.tan(Program.CLASSES, NEXT, table, "127.0.0.1:9");
    }

    @AfterClass
    public static void stopTans() throws Exception {
        tan.stop();
        next.stop();
    }

    static TANet client(String service, String dest) {
        TANet net = new TANet(TANet.TCP, TAN, Program.PORT, 5000, "127.0.0.1");
        net.makeANEPkt(service.getBytes(), "127.0.0.1".getBytes(), dest.getBytes(),
                "127.0.0.1".getBytes(), TAN.getBytes(), new byte[0]);
        return net;
    }

    static void send(TANet net, byte[] payload) throws Exception {
        // The payload is replaced in place, so every packet of a session carries the same service
        // and addresses.
        net.anepkt.payload = payload;
        net.sendANEPkt();
    }

    // the frames that reach the end host until the TAN closes
    static DataInputStream frames(ServerSocket host) throws Exception {
        // Both timeouts make a TAN that never connects or stalls fail the test after 10 s instead
        // of hanging it.
        host.setSoTimeout(10000);
        Socket s = host.accept();
        s.setSoTimeout(10000);
        return new DataInputStream(s.getInputStream());
    }

    static byte[] frame(DataInputStream in) throws Exception {
        // A frame is a 4-byte big-endian length followed by that many bytes; readInt or readFully
        // throws EOFException if the connection closes part way through.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    @Test
    public void gzipsCompressesOnOneTanAndDecompressesOnTheNext() throws Exception {
        // The fixed seed repeats the same payloads on every run, and their four-letter alphabet
        // lets gzip shrink them.
        Random random = new Random(1);
        byte[][] sent = new byte[3][4096];
        for (byte[] payload : sent)
            for (int i = 0; i < payload.length; i++) payload[i] = (byte) ('a' + random.nextInt(4));
        byte[] large = new byte[64100]; // more than gzip can shrink
        random.nextBytes(large);
        for (byte[][] session : new byte[][][] {sent, {large}, {{'a', 'b', 1}}}) { // last: the mark's value
            // A new listening socket for each session takes the onward connection of that session;
            // closing it at the end of the block lets the next session bind the same address and
            // port.
            try (ServerSocket host = new ServerSocket(Program.PORT, 5, InetAddress.getByName(HOST))) {
                TANet net = client("GzipS", HOST);
                for (byte[] payload : session) send(net, payload);
                // The client closes before the test accepts, so NEXT's connection waits in the
                // backlog and its frames stay buffered until they are read.
                net.close();
                DataInputStream in = frames(host);
                // The payloads must come back byte for byte and in order, which shows that the
                // second TAN undid the first TAN's compression.
                for (byte[] payload : session) assertArrayEquals(payload, ANEPacket.unmarshall(frame(in)).payload);
            }
        }
        assertTrue(tan.waitFor("GzipS : gain = ", 5000).contains("GzipS : gain = "));
        assertTrue(next.waitFor("GunzipS : gain = ", 5000).contains("GunzipS : gain = "));
    }

    @Test
    public void monitorsReportsTheCountersUntilTheClientCloses() throws Exception {
        TANet net = client("MonitorS", TAN);
        send(net, ByteBuffer.allocate(4).putInt(200).array());
        // Each report is a packet of counters sent back on the client's own connection.
        long[] first = counters(net);
        TANet ping = new TANet(TANet.TCP, TAN, Program.PORT, 5000, "127.0.0.1");
        ping.makeANEPkt("PingS".getBytes(), "127.0.0.1".getBytes(), TAN.getBytes(),
                "127.0.0.1".getBytes(), TAN.getBytes(), new byte[100]);
        ping.sendANEPkt();
        ping.recvANEPkt();
        ping.close();
        counters(net); // may have left before the ping
        long[] second = counters(net);
        assertEquals(first[4] + 1, second[4]);          // TCP packets received
        assertEquals(first[5] + ping.anepkt.marshall().length, second[5]); // and their bytes
        assertTrue(second[6] > first[6]);               // TCP packets sent: the answers
        net.close();
        assertTrue(tan.waitFor("MonitorS : Thread done", 5000).contains("MonitorS : Thread done"));
    }

    /**
     * Reads one report: eight big-endian longs taken from the start of the payload.
     */
    static long[] counters(TANet net) throws Exception {
        net.recvANEPkt();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(net.anepkt.payload));
        long[] c = new long[8];
        for (int i = 0; i < 8; i++) c[i] = in.readLong();
        return c;
    }

    @Test
    public void ibpTestSWritesInTheDepotUntilItsAllocationIsFull() throws Exception {
        byte[] payload = new byte[60000];
        // no route: the payloads go straight to the end host
        try (ServerSocket host = new ServerSocket(Program.PORT, 5, InetAddress.getByName("127.0.0.13"))) {
            TANet net = client("Ibp_testS", "127.0.0.13");
            // Each write adds 60000 bytes, so the 18th write would bring the total to 1080000.
            for (int i = 0; i < 18; i++) send(net, payload); // 17 fill 1020000 of 1024000 bytes
            net.close();
            DataInputStream in = frames(host);
            // Only the 17 payloads that fit are read.
            for (int i = 0; i < 17; i++) assertEquals(60000, frame(in).length);
        }
        String out = tan.waitFor("IBPException", 5000);
        assertTrue(out, out.contains("Ibp_testS: write in depot.example depot : 60000 bytes"));
        // With 1020000 bytes already used, 1020000 + 60000 > 1024000, so WriteCap refuses the 18th
        // write with this message.
        assertTrue(out, out.contains("Ibp_testS 2: ibp.IBPException: write of 60000 bytes past"));
    }
}
