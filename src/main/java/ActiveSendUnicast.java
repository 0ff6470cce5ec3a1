import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Unicast UDP sender; its socket opens on first use when init_socket() was not called.
 */
class ActiveSendUnicast {

    DatagramSocket ds;

    void init_socket() throws SocketException {
        ds = new DatagramSocket();
    }

    void write(String address, int port, byte[] buf, int len) throws IOException {
        if (ds == null) init_socket();
        ds.send(new DatagramPacket(buf, len, InetAddress.getByName(address), port));
    }
}
