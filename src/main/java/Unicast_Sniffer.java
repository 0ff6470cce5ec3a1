/*
 * Collects the UDP messages of a multicast session's receivers on port 5000. Each datagram is an
 * ANEP packet whose payload starts with an int type. A type 1 NACK records its receiver, and only
 * the first NACK for a given seq is forwarded to the source; the NACKs after it are just queued in
 * NS. A type 3 message only registers its receiver in LS. The repair receiver is built in the
 * constructor and started when run begins.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Takes the NACKs (type 1) and session answers (type 3) of a multicast session's receivers on UDP
 * 5000: it registers the receivers and aggregates the NACKs, the first of each seq going up to
 * the source. It starts the repair receiver.
 */
class Unicast_Sniffer extends Thread {

    static final int PORT = 5000;

    String srcId;
    Hashtable NS = new Hashtable(); // seq as text -> LinkedList of Recepteur
    Hashtable TS = new Hashtable(); // seq as text -> NackCache
    /**
     * Keyed by the sender's address text, so a newer message from the same receiver replaces its
     * entry.
     */
    Hashtable LS = new Hashtable(); // receiver address -> its Recepteur
    Nack_Sender usend;
    boolean session_end = false;
    DatagramSocket ds;
    Repair_Recv rr;

    Unicast_Sniffer(String srcId) throws IOException {
        this.srcId = srcId;
        usend = new Nack_Sender();
        ds = new DatagramSocket(PORT);
        rr = new Repair_Recv(this);
    }

    public void run() {
        rr.start();
        byte[] buf = new byte[TANet.MAX_SIZE];
        // Checked only between datagrams, since receive blocks until the next one arrives.
        while (!session_end) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                ds.receive(dp);
                // The whole reused buffer is passed in: unmarshall reads only the packet at its
                // start and ignores the stale bytes after it.
                ANEPacket anep = ANEPacket.unmarshall(dp.getData());
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(anep.payload));
                // Payload layout: int type, then for a NACK a long seq and a long lo.
                int type = dis.readInt();
                Recepteur r = new Recepteur();
                r.RecepteurOriginaire = dp.getAddress().getHostAddress();
                if (type == 1) {
                    r.maxseq = dis.readLong();
                    r.lo = dis.readLong();
                    LS.put(r.RecepteurOriginaire, r);
                    String seq = Long.toString(r.maxseq);
                    LinkedList l = (LinkedList) NS.get(seq);
                    // Example: receivers A and B both NACK seq 3. A's NACK creates the list and
                    // the NackCache and goes to srcId; B's finds the list and is only added to it.
                    if (l == null) {
                        l = new LinkedList();
                        NS.put(seq, l);
                        TS.put(seq, new NackCache(r.maxseq));
                        usend.Send(srcId, r.maxseq, r.lo, 0, 0);
                        System.out.println("Unicast_Sniffer : NACK " + seq + " from " + r.RecepteurOriginaire + " sent to " + srcId);
                    } else {
                        System.out.println("Unicast_Sniffer : NACK " + seq + " from " + r.RecepteurOriginaire + " aggregated");
                    }
                    l.add(r);
                } else if (type == 3) {
                    LS.put(r.RecepteurOriginaire, r);
                    System.out.println("Unicast_Sniffer : " + r.RecepteurOriginaire + " joins the session");
                }
            } catch (IOException e) {
                System.out.println(e);
            } catch (BadANEPversionException e) {
                System.out.println(e);
            }
        }
    }
}
