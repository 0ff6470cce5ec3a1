import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;

/**
 * A host of a multicast session through the TAN T, printing what it gets:
 *   start T GROUP ME PORT : the source and a receiver; starts MulticastS on T (TAN port PORT),
 *                           sends seq 2 and, a second later, 4, NACKs 3 and 9, repairs 3
 *   resp T GROUP          : answers the session (Init_Resp), then waits for a repair
 *   repair T SEQ          : the source repairs SEQ and, as a receiver, gets it back
 *   echo T DEST PORT N    : sends each of N packets back to DEST through T as soon as it gets it
 */
class McHost {

    public static void main(String[] a) throws Exception {
        String tan = a[1];
        if (a[0].equals("echo")) {
            DataInputStream in = new DataInputStream(new ServerSocket(Integer.parseInt(a[3])).accept().getInputStream());
            TANet net = new TANet(TANet.TCP, tan, Integer.parseInt(a[3]));
            for (int i = 0; i < Integer.parseInt(a[4]); i++) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                net.makeANEPkt("FwdS".getBytes(), net.srcId.getBytes(), a[2].getBytes(), net.srcId.getBytes(),
                        tan.getBytes(), payload);
                net.sendANEPkt();
            }
            net.close();
            return;
        }
        DatagramSocket repairs = new DatagramSocket(5001);
        if (a[0].equals("resp")) {
            new Init_session(a[2]).Init_Resp(tan);
            System.out.println("repair " + seq(repairs));
        } else if (a[0].equals("repair")) {
            send(repairs, tan, 5001, Long.parseLong(a[2]));
            System.out.println("repair " + seq(repairs));
        } else {
            String group = a[2], me = a[3];
            MulticastSocket session = join(group, 5432), data = join(group, 4000);
            DatagramSocket nacks = new DatagramSocket(5000);
            TANet net = new TANet(TANet.UDP, tan, Integer.parseInt(a[4]), 0, me);
            net.makeANEPkt("MulticastS".getBytes(), me.getBytes(), group.getBytes(), me.getBytes(),
                    tan.getBytes(), new byte[0]);
            net.sendANEPkt();
            System.out.println("session type " + receive(session).readInt());
            for (long seq : new long[] {2, 4}) { // seq 1 lost, then a pause
                send(data, tan, 4000, seq);
                Thread.sleep(1000);
            }
            for (int i = 0; i < 2; i++) System.out.println("data " + seq(data));
            for (int i = 0; i < 2; i++) System.out.println("nack " + nack(nacks));
            Nack_Sender receiver = new Nack_Sender();
            receiver.Send(tan, 3, 0, 0, 0);
            nacks.setSoTimeout(1000);
            try {
                System.out.println("nack " + nack(nacks));
            } catch (java.net.SocketTimeoutException e) {
                System.out.println("no nack");
            }
            receiver.Send(tan, 9, 0, 0, 0);
            System.out.println("nack " + nack(nacks));
            send(repairs, tan, 5001, 3);
            System.out.println("repair " + seq(repairs));
        }
    }

    static MulticastSocket join(String group, int port) throws Exception {
        MulticastSocket s = new MulticastSocket(port);
        s.joinGroup(InetAddress.getByName(group));
        return s;
    }

    static DataInputStream receive(DatagramSocket s) throws Exception {
        if (s.getSoTimeout() == 0) s.setSoTimeout(10000);
        DatagramPacket dp = new DatagramPacket(new byte[4000], 4000);
        s.receive(dp);
        return new DataInputStream(new java.io.ByteArrayInputStream(ANEPacket.unmarshall(dp.getData()).payload));
    }

    // a data or repair packet's type and seq
    static String seq(DatagramSocket s) throws Exception {
        DataInputStream in = receive(s);
        int type = in.readInt();
        in.readInt();
        return "type " + type + " seq " + in.readLong();
    }

    static String nack(DatagramSocket s) throws Exception {
        DataInputStream in = receive(s);
        return "type " + in.readInt() + " seq " + in.readLong();
    }

    // a data packet: type 0, version, seq, highest, lowest, ipVersion, timeSent, data
    static void send(DatagramSocket s, String tan, int port, long seq) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(1);
        out.writeLong(seq);
        out.writeLong(seq);
        out.writeLong(1);
        out.writeInt(4);
        out.writeLong(System.currentTimeMillis());
        out.write(new byte[100]);
        byte[] pkt = new ANEPacket("MulticastS".getBytes(), new byte[0], new byte[0], new byte[0],
                new byte[0], bytes.toByteArray()).marshall();
        s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(tan), port));
    }
}
