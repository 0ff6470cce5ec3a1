import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TAN on 127.0.0.4 started in an empty folder, loading its services from a broker, and the test
 * as the end host 127.0.0.5.
 */
public class FwdTest {

    static final String TAN = "127.0.0.4", HOST = "127.0.0.5";
    static HttpServer broker;
    static File folder;
    static Program tan;

    @BeforeClass
    public static void start() throws Exception {
        broker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        broker.createContext("/", x -> {
            String name = x.getRequestURI().getPath();
            // CutS: its path is not in target/classes, so it takes the chunked branch and sends
            // the bytes of BrokerOnlyS.class.
            boolean cut = name.equals("/CutS.class"); // ends halfway through BrokerOnlyS
            Path file = new File("target/classes" + name).toPath();
            boolean chunked = !Files.exists(file); // test classes go with no length
            if (chunked) file = new File("target/test-classes" + (cut ? "/BrokerOnlyS.class" : name)).toPath();
            byte[] data = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            x.sendResponseHeaders(data.length > 0 ? 200 : 404, data.length == 0 ? -1 : chunked && !cut ? 0 : data.length);
            x.getResponseBody().write(data, 0, cut ? data.length / 2 : data.length);
            x.close();
        });
        broker.start();
        folder = Files.createTempDirectory("tan").toFile();
        tan = Program.tan(folder, TAN, Program.table("# none\n"), "127.0.0.1:" + broker.getAddress().getPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        tan.stop();
        broker.stop(0);
        for (File f : folder.listFiles()) f.delete();
        folder.delete();
    }

    static TANet send(String service, byte[] payload) throws Exception {
        TANet net = new TANet(TANet.TCP, TAN, Program.PORT, 5000, "127.0.0.1");
        // Options: service, source, destination HOST, last hop (the source again), proxy TAN.
        net.makeANEPkt(service.getBytes(), net.srcId.getBytes(), HOST.getBytes(), net.srcId.getBytes(),
                TAN.getBytes(), payload);
        net.sendANEPkt();
        return net;
    }

    @Test
    public void fwdsFromTheBrokerDeliversPayloadsToTheEndHost() throws Exception {
        // The test listens as the end host on the TAN port, because next() connects to the next
        // hop on TAMANOIRd.port.
        try (ServerSocket host = new ServerSocket(Program.PORT, 5, InetAddress.getByName(HOST))) {
            // dispatch keeps only the text after the last '/', so the class loaded is FwdS, and
            // the TAN's log shows the whole name it downloaded.
            TANet net = send("http://203.0.113.10/FwdS", "one".getBytes());
            // The second packet reuses the first packet's options on the same connection, so the
            // same FwdS instance forwards it.
            net.makeANEPkt(net.anepkt.options[0], net.anepkt.options[1], net.anepkt.options[2],
                    net.anepkt.options[3], net.anepkt.options[4], "two".getBytes());
            net.sendANEPkt();
            net.close();
            host.setSoTimeout(10000);
            Socket s = host.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (String expected : new String[] {"one", "two"}) {
                // FwdS delivers the payloads alone, each framed by a length int.
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                assertArrayEquals(expected.getBytes(), payload);
            }
            assertEquals(-1, in.read()); // FwdS closes once its sender does
            s.close();
        }
        String out = tan.out.toString();
        assertTrue(out, out.contains("Loading http://203.0.113.10/FwdSservice from http://127.0.0.1:"));
        assertTrue(new File(folder, "FwdS.class").exists());
    }

    @Test
    public void aServiceThatOnlyTheBrokerHoldsRuns() throws Exception {
        send("BrokerOnlyS", new byte[0]).close();
        assertTrue(tan.waitFor("BrokerOnlyS : run", 10000).contains("BrokerOnlyS : run for 127.0.0.1"));
    }

    @Test
    public void aServiceThatTheBrokerLacksIsPrintedAndTheTanGoesOn() throws Exception {
        send("MissingS", new byte[0]).close();
        String out = tan.waitFor("ClassNotFoundException: MissingS", 10000);
        assertTrue(out, out.contains("ServiceManager:download(): java.io.FileNotFoundException"));
        // Rerunning the broker-only test shows that the TAN still dispatches after a failed load.
        aServiceThatOnlyTheBrokerHoldsRuns();
    }

    @Test
    public void aDownloadCutShortIsNotKept() throws Exception {
        send("CutS", new byte[0]).close();
        String out = tan.waitFor("ClassNotFoundException: CutS", 10000);
        assertTrue(out, out.contains("ClassNotFoundException: CutS"));
        // A download cut short must leave no class file in the TAN's folder.
        assertFalse(new File(folder, "CutS.class").exists());
    }

    @Test
    public void senderResultReachesMapCenterThroughCatchQuery() throws Exception {
        send("MapCenterS", new byte[0]).close();
        tan.waitFor("waiting for connection on port 7654", 10000);
        // Sender's static fields are set before sendp runs.
        Sender.serverPort = Program.PORT + 10;
        Sender.ManagerHost = TAN;
        // Two rounds: 20000 bytes with a delay of 10, then 3 bytes with a delay of 0.
        for (int size : new int[] {20000, 3}) { // then again, with less than a time stamp and no delay
            Sender.result = null;
            String[] result = new String[1];
            try (ServerSocket host = new ServerSocket(Program.PORT, 5, InetAddress.getByName(HOST))) {
                Thread sender = new Thread(() -> result[0] = Sender.sendp(TAN, "TCP", size, size > 3 ? 10 : 0, 4096, "FwdS", 1));
                sender.start();
                Socket c = null;
                // Retries up to 101 times, 50 ms apart, until Sender's server socket accepts a
                // connection.
                for (int i = 0; c == null; i++) {
                    try {
                        c = new Socket(InetAddress.getLoopbackAddress(), Sender.serverPort);
                    } catch (java.net.ConnectException e) {
                        if (i == 100) throw e;
                        Thread.sleep(50);
                    }
                }
                DataOutputStream out = new DataOutputStream(c.getOutputStream());
                // The connection carries two UTF strings and an int, then closes.
                out.writeUTF(HOST);
                out.writeUTF(TAN);
                out.writeInt(Program.PORT);
                c.close();
                sender.join(10000);
                // Sender.ss is closed so that the next round can bind serverPort again.
                Sender.ss.close();
                host.setSoTimeout(10000);
                Socket s = host.accept();
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                int total = 0;
                // Reads length-framed chunks until the end of the stream, adding up their lengths;
                // the sum must equal the size sent.
                for (int length; (length = readLength(in)) >= 0; total += length) in.readFully(new byte[length]);
                assertEquals(size, total);
            }
            assertTrue(result[0], result[0].contains("Receiver::" + HOST));
        }
        String out = tan.waitFor("Mbits/sec", 10000);
        assertTrue(out, out.contains("MapCenter : R( Sender::"));
    }

    static int readLength(DataInputStream in) throws Exception {
        try {
            return in.readInt();
        } catch (java.io.EOFException e) {
            return -1;
        }
    }
}
