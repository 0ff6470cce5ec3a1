/*
 * Runs end-to-end tests that need root and ip. It builds three network namespaces joined by veth
 * pairs and starts TAMANOIRd in T, bound to T's address with a route table that has no entries.
 * Pingping, Reflector and McHost then run in S and R. When root or ip is missing the class is
 * skipped through assumeTrue, and the namespaces and the temporary folder are deleted afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TAN T with the end hosts S and R, each in a network namespace of its own: S and R are linked
 * to T, and S's link carries the multicast.
 */
public class EndHostsTest {

    static final String T = "198.18.0.1", S = "198.18.0.2", GROUP = "239.1.2.3";
    static File folder;
    static Program tan;

    static int sh(String script) throws Exception {
        // inheritIO shows the script's output in the test log; the result is the shell's exit
        // status.
        return new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor();
    }

    static Program in(String ns, String... args) throws Exception {
        // Runs the program inside namespace ns by prefixing "ip netns exec ns".
        return new Program(new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns)), folder, args);
    }

    // McHost, from the test classes
    static Program host(String ns, String... args) throws Exception {
        return in(ns, concat(new String[] {"-cp", Program.CLASSES + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath(), "McHost"}, args));
    }

    @BeforeClass
    public static void start() throws Exception {
        assumeTrue("network namespaces need root and ip", sh("[ $(id -u) = 0 ] && ip netns list") == 0);
        // Namespaces left by an aborted run are deleted first so that ip netns add cannot fail;
        // with set -e any failing step gives a non-zero status.
        assertEquals(0, sh("set -e; for n in tanmc_t tanmc_s tanmc_r; do ip netns del $n 2>/dev/null || true;"
                + " ip netns add $n; ip -n $n link set lo up; done\n"
                + "ip link add ts netns tanmc_t type veth peer name eth0 netns tanmc_s\n"
                + "ip link add tr netns tanmc_t type veth peer name eth0 netns tanmc_r\n"
                + "ip -n tanmc_t addr add " + T + "/24 dev ts; ip -n tanmc_t link set ts up\n"
                + "ip -n tanmc_t addr add 198.18.1.1/24 dev tr; ip -n tanmc_t link set tr up\n"
                + "ip -n tanmc_s addr add " + S + "/24 dev eth0; ip -n tanmc_s link set eth0 up\n"
                + "ip -n tanmc_s route add default via " + T + "\n"
                + "ip -n tanmc_r addr add 198.18.1.2/24 dev eth0; ip -n tanmc_r link set eth0 up\n"
                + "ip -n tanmc_r route add default via 198.18.1.1\n"));
        folder = Files.createTempDirectory("tan").toFile();
        // The route table holds only a comment, so buildP2Ppath falls back to each destination
        // address itself.
        tan = in("tanmc_t", "TAMANOIRd", "-if", T, "-p", "" + Program.PORT, "-sb", "127.0.0.1:9",
                "-r", Program.table("# none\n").getPath());
        // The test waits until the UDP daemon has reported that it is listening.
        tan.waitFor("TANd_udp : listening", 10000);
    }

    @AfterClass
    public static void stop() throws Exception {
        // tan is null when setup stopped before starting the TAN, for example when the test was
        // skipped; then nothing was created.
        if (tan == null) return;
        tan.stop();
        sh("for n in tanmc_t tanmc_s tanmc_r; do ip netns del $n; done");
        for (File f : folder.listFiles()) f.delete();
        folder.delete();
    }

    @Test
    public void pingpingGetsBackWhatTheReflectorSends() throws Exception {
        // The same five-packet exchange runs once over TCP and once over UDP, with a fresh
        // Reflector each time.
        for (String proto : new String[] {"-tcp", "-udp"}) {
            String[] options = {"-port", "" + Program.PORT, "-n", "5", proto};
            Program r = in("tanmc_r", concat(new String[] {"Reflector", "-tan", T, "-t", S}, options));
            String out = pingping(options);
            r.stop();
            assertTrue(out, out.contains("5 packets transmitted, 5 packets received"));
        }
        // an end host that answers while Pingping still sends
        Program r = host("tanmc_r", "echo", T, S, "" + Program.PORT, "300");
        String out = pingping(new String[] {"-port", "" + Program.PORT, "-n", "300", "-size", "16000"});
        r.end(10000);
        assertTrue(out, out.contains("300 packets transmitted, 300 packets received"));
    }

    // Pingping on S to R, once R listens
    static String pingping(String[] options) throws Exception {
        // Polls up to 100 times, 0.1 s apart, until a socket in R listens on the port, and fails
        // after about 10 s.
        assertEquals(0, sh("for i in $(seq 100); do ip netns exec tanmc_r ss -lntu | grep -q :"
                + Program.PORT + " && exit 0; sleep 0.1; done; exit 1"));
        return in("tanmc_s", concat(new String[] {"Pingping", "-tan", T, "-t", "198.18.1.2"}, options)).end(30000);
    }

    static String[] concat(String[] a, String[] b) {
        ArrayList<String> all = new ArrayList<>(Arrays.asList(a));
        all.addAll(Arrays.asList(b));
        return all.toArray(new String[0]);
    }

    @Test
    public void sessionDataNacksAndRepairsGoThroughTheTan() throws Exception {
        String out = host("tanmc_s", "start", T, GROUP, S, "" + Program.PORT).end(30000);
        // The expected order: the session answer, data seq 2 and 4, NACKs for 1 and 3, a step with
        // no NACK, a NACK for 9, then the repair of seq 3.
        assertTrue(out, out.contains("session type 3\ndata type 0 seq 2\ndata type 0 seq 4\n"
                + "nack type 1 seq 1\nnack type 1 seq 3\nno nack\nnack type 1 seq 9\nrepair type 0 seq 3\n"));
        // The repair log must hold exactly one line: seq 3, a tab and a number.
        assertTrue(new String(Files.readAllBytes(new File(folder, "Multicast-Repair.xls").toPath()))
                .matches("3\t\\d+\n"));

        Program r = host("tanmc_r", "resp", T, GROUP);
        // R counts as registered once Unicast_Sniffer prints its type 3 join; only then is the
        // repair of seq 9 sent, and both S and R must see it.
        tan.waitFor("198.18.1.2 joins the session", 10000);
        out = host("tanmc_s", "repair", T, "9").end(20000);
        assertTrue(out, out.contains("repair type 0 seq 9"));
        out = r.end(10000);
        assertTrue(out, out.contains("repair type 0 seq 9"));
    }
}
