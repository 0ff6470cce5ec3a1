/**
 * A service that only the test's broker serves: the TAN's class path lacks it.
 */
class BrokerOnlyS extends Service {

    public void run() {
        System.out.println("BrokerOnlyS : run for " + net.srcId);
    }
}
