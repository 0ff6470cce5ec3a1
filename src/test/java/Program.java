import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One of the project's programs run as a user runs it, in a JVM of its own, its output collected.
 */
class Program {

    static final File CLASSES = new File("target/classes").getAbsoluteFile();
    static final File NATIVE = new File("target/native").getAbsoluteFile();
    static final int PORT = 25432;

    final Process process;
    final StringBuffer out = new StringBuffer();

    Program(File dir, String... args) throws IOException {
        this(new ArrayList<>(), dir, args);
    }

    // run by the command prefix, such as "ip netns exec NAME"
    Program(List<String> cmd, File dir, String... args) throws IOException {
        cmd.addAll(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + NATIVE,
                "-cp", CLASSES + File.pathSeparator + "."));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
            } catch (IOException e) { }
        });
        reader.setDaemon(true);
        reader.start();
    }

    // a TAN on address, started in dir, routing by table, loading what dir lacks from broker
    static Program tan(File dir, String address, File table, String broker) throws Exception {
        Program tan = new Program(dir, "TAMANOIRd", "-if", address, "-p", "" + PORT,
                "-r", table.getAbsolutePath(), "-sb", broker);
        tan.waitFor("TANd_udp : listening", 10000);
        return tan;
    }

    // a route table of these lines
    static File table(String lines) throws IOException {
        File table = File.createTempFile("table", ".dat");
        table.deleteOnExit();
        try (FileWriter w = new FileWriter(table)) {
            w.write(lines);
        }
        return table;
    }

    // the output once text is in it, or at the end of the wait
    String waitFor(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (out.indexOf(text) < 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        return out.toString();
    }

    // the whole output once the program ends by itself
    String end(long ms) throws InterruptedException {
        boolean ended = process.waitFor(ms, TimeUnit.MILLISECONDS);
        stop();
        if (!ended) throw new AssertionError("still running:\n" + out);
        return waitFor("\u0000", 100);
    }

    void stop() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }
}
