/*
 * Receives datagrams in a loop that the constructor starts itself. Each datagram becomes a TANet
 * whose replies go to its sender; its options are read and it is dispatched through
 * TANd_tcp.dispatch on this same thread. Errors are printed and the loop goes on.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * UDP daemon of the TAN: each datagram runs the service that its ANEP packet names. It starts
 * itself.
 */
class TANd_udp extends Thread {

    DatagramSocket ds;

    TANd_udp(int port) {
        try {
            ds = new DatagramSocket(new InetSocketAddress(TANd_tcp.bindAddress(), port));
            System.out.println("TANd_udp : listening on UDP port " + port);
        } catch (IOException e) {
            System.err.println("TANd_udp : port " + port + " : " + e);
            System.exit(1);
        }
        start();
    }

    public void run() {
        while (true) {
            try {
                // MAX_SIZE, 65536 bytes, is larger than any UDP payload, so a datagram is never
                // truncated.
                DatagramPacket dp = new DatagramPacket(new byte[TANet.MAX_SIZE], TANet.MAX_SIZE);
                ds.receive(dp);
                TANet net = new TANet(ds, dp);
                net.recoverInfoFromANEPkt();
                TANd_tcp.dispatch(net);
            } catch (Exception e) {
                System.err.println("TANd_udp : " + e);
            }
        }
    }
}
