import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

/**
 * Multicast sender: UDP sockets, known by handle, that send out the interface of the TAN's own
 * address.
 */
class ActiveSend {

    Vector sockets = new Vector();

    int init_socket(int socket, String address, int port) {
        try {
            MulticastSocket ms = new MulticastSocket();
            sockets.addElement(ms);
            ms.setInterface(TANet.localhost);
        } catch (IOException e) {
            System.err.println("ActiveSend : init_socket() : " + e);
        }
        return sockets.size() - 1;
    }

    void write(int socket, byte[] buf, int len, String address, int port) throws IOException {
        ((MulticastSocket) sockets.elementAt(socket))
            .send(new DatagramPacket(buf, len, InetAddress.getByName(address), port));
    }
}
