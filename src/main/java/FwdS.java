import java.io.IOException;

/**
 * Forwarding service: each packet goes on to the next hop (its payload alone from the proxy TAN),
 * until the previous hop ends the stream.
 */
class FwdS extends Service {

    FwdS() {
        System.out.println("FwdS : build");
    }

    public void run() {
        name = "Forward service";

        try {
            while (!FINISHED) {
                forward();
                recv();
            }
        } catch (IOException e) {
            System.err.println("FwdS : run() : " + e);
        }
        net.close();

        System.out.println("FwdS : run() thread done.");
    }
}
