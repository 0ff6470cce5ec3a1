import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One connection to MapCenterS: prints the result string that Sender.sendResult writes.
 */
class CatchQuery extends Thread {

    Socket sc;

    CatchQuery(Socket sc) {
        this.sc = sc;
    }

    public void run() {
        try {
            DataInputStream dis = new DataInputStream(sc.getInputStream());
            System.out.println("MapCenter : " + dis.readUTF());
            sc.close();
        } catch (IOException e) {
            System.err.println("CatchQuery : " + e);
        }
    }
}
