/**
 * Raw daemon of the TAN, on TCP port+1: its services answer on the same connection and build no
 * path to a next hop.
 */
class TANd_raw extends TANd_tcp {

    TANd_raw(int port) {
        super(port);
        isANEP = false;
    }
}
