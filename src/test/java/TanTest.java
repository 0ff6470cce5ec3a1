import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two TANs on 127.0.0.2 and 127.0.0.3, the first routing to the second, pinged with Pingtan.
 */
public class TanTest {

    static Program tan2, tan3;

    @BeforeClass
    public static void startTans() throws Exception {
        File table = Program.table("# me to next\n127.0.0.2 127.0.0.3 127.0.0.3\n");
        tan2 = Program.tan(Program.CLASSES, "127.0.0.2", table, "127.0.0.1:9");
        tan3 = Program.tan(Program.CLASSES, "127.0.0.3", table, "127.0.0.1:9");
    }

    @AfterClass
    public static void stopTans() throws Exception {
        tan2.stop();
        tan3.stop();
    }

    static String pingtan(String... args) throws Exception {
        // The 11 default arguments come first and the test's own come after them; tests that
        // repeat -tan, -port, -c or -delay expect the later value to be used, for example "-c 2"
        // giving "2 packets transmitted".
        String[] all = new String[args.length + 11];
        System.arraycopy(new String[] {"Pingtan", "-tan", "127.0.0.2", "-port", "" + Program.PORT,
                "-if", "127.0.0.1", "-c", "3", "-delay", "10"}, 0, all, 0, 11);
        System.arraycopy(args, 0, all, 11, args.length);
        // Pingtan must exit by itself within 20 s; otherwise end() kills it and fails with its
        // output.
        return new Program(new File("."), all).end(20000);
    }

    @Test
    public void pingsTheTanOverTcp() throws Exception {
        String out = pingtan("-t", "127.0.0.2");
        assertTrue(out, out.contains("3 packets transmitted, 3 packets received"));
        assertTrue(out, out.contains("microsecondes = "));
    }

    @Test
    public void pingsTheTanOverUdp() throws Exception {
        String out = pingtan("-t", "127.0.0.2", "-udp");
        assertTrue(out, out.contains("3 packets transmitted, 3 packets received"));
    }

    @Test
    public void theAverageRoundTripCountsTheAnsweredPacketsOnly() throws Exception {
        try (DatagramSocket tan = new DatagramSocket(Program.PORT, InetAddress.getByName("127.0.0.8"))) {
            new Thread(() -> { // drops the first packet, echoes the others after 100 ms
                try {
                    for (int i = 0; i < 3; i++) {
                        DatagramPacket dp = new DatagramPacket(new byte[8192], 8192);
                        tan.receive(dp);
                        Thread.sleep(100);
                        if (i > 0) tan.send(dp);
                    }
                } catch (Exception e) { }
            }).start();
            // With two packets and a 500 ms timeout, the first goes unanswered and only the
            // second, echoed after about 100 ms, comes back.
            String out = pingtan("-tan", "127.0.0.8", "-t", "127.0.0.8", "-udp", "-c", "2", "-to", "500");
            Matcher m = Pattern.compile("min/avg/max = ([\\d.]+)/([\\d.]+)/").matcher(out);
            // If the lost packet were averaged in as well, 100 ms over 2 packets would give an
            // average near 50 ms, below the 100 ms minimum.
            assertTrue(out, m.find() && Double.parseDouble(m.group(2)) >= Double.parseDouble(m.group(1)));
        }
    }

    @Test
    public void withNoDelayPrintsTheBandwidth() throws Exception {
        // A delay of 0 sends the packets back to back, and the summary then also reports a
        // bandwidth.
        String out = pingtan("-t", "127.0.0.2", "-delay", "0");
        assertTrue(out, out.contains("3 packets received"));
        assertTrue(out, out.contains("Mbit/s"));
    }

    @Test
    public void rawDaemonAnswers() throws Exception {
        // The port just above the TAN port must answer the two pings as well.
        String out = pingtan("-t", "127.0.0.2", "-port", "" + (Program.PORT + 1), "-c", "2");
        assertTrue(out, out.contains("2 packets transmitted, 2 packets received"));
    }

    @Test
    public void forwardsByTheRouteAndRelaysTheAnswer() throws Exception {
        String out = pingtan("-t", "127.0.0.3");
        assertTrue(out, out.contains("3 packets transmitted, 3 packets received"));
        assertTrue(tan2.waitFor("PingS : <---- forward", 5000).contains("PingS : <---- forward"));
    }

    @Test
    public void badVersionIsPrintedAndTheTanGoesOn() throws Exception {
        try (Socket s = new Socket("127.0.0.2", Program.PORT)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // A 4-byte frame length of 8 followed by an 8-byte ANEP header whose first byte, the
            // version, is 2.
            out.writeInt(8);
            out.write(new byte[] {2, 0, 0, 0, 0, 2, 0, 8});
            out.flush();
            assertTrue(tan2.waitFor("unsupported ANEP version 2", 5000).contains("unsupported ANEP version 2"));
            // A read of -1 shows that the TAN closed this connection after printing the error.
            assertTrue(s.getInputStream().read() < 0);
        }
        String out = pingtan("-t", "127.0.0.2", "-c", "1");
        assertTrue(out, out.contains("1 packets received"));
    }

    @Test
    public void unknownServiceIsPrintedAndTheTanGoesOn() throws Exception {
        TANet net = new TANet(TANet.TCP, "127.0.0.2", Program.PORT, 2000, "127.0.0.1");
        net.makeANEPkt("NoSuchS".getBytes(), "127.0.0.1".getBytes(), "127.0.0.2".getBytes(),
                "127.0.0.1".getBytes(), "127.0.0.2".getBytes(), new byte[4]);
        net.sendANEPkt();
        // The TAN looks up the service by its class name, so an unknown name shows up in its
        // output as a ClassNotFoundException.
        assertTrue(tan2.waitFor("ClassNotFoundException: NoSuchS", 5000).contains("ClassNotFoundException: NoSuchS"));
        try {
            // Any packet received here would mean the connection is still open; only EOFException
            // shows that the TAN closed it.
            net.recvANEPkt();
            throw new AssertionError("the connection stays open");
        } catch (java.io.EOFException e) {
            // closed by the TAN
        } finally {
            net.close();
        }
        // This time the ping goes over UDP.
        String out = pingtan("-t", "127.0.0.2", "-c", "1", "-udp");
        assertTrue(out, out.contains("1 packets received"));
    }

    @Test
    public void withNoTanEveryPacketIsAnError() throws Exception {
        String out = pingtan("-tan", "127.0.0.9", "-t", "127.0.0.2");
        assertTrue(out, out.contains("0 packets transmitted, 0 packets received"));
        assertTrue(out, out.contains("3 timeout occurs."));
    }

    @Test
    public void anUnknownArgumentPrintsTheUsage() throws Exception {
        // An unknown option must print the usage and end the daemon within 10 s, before it prints
        // its version banner.
        String out = new Program(new File("."), "TAMANOIRd", "-x").end(10000);
        assertTrue(out, out.contains("Invalid argument : -x"));
        assertTrue(out, out.contains("Usage : TAMANOIRd"));
        assertFalse(out, out.contains("TAMANOIRd - v"));
    }
}
