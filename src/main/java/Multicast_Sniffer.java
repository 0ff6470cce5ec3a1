/*
 * Relays a sequenced multicast data stream and asks for packets found missing. The constructor
 * opens a sender to the destination group and a receiving socket on port 4000, then sends the
 * session Init_Req. run() receives until the Unicast_Sniffer reports session_end and hands each
 * type 0 packet to dataPktHandler. That method finds gaps in sequence numbers, calls lostHandler
 * for each missing one, and resends the packet to the group. lostHandler records the gap in TS and
 * in the Unicast_Sniffer's NS table and requests it through that sniffer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.LinkedList;

class Multicast_Sniffer extends Thread {
  Hashtable NS = new Hashtable();
  Hashtable TS = new Hashtable();

  static final int MAX_SIZE = 4000;
  /**
   * Static, so one receive buffer is shared by every instance and overwritten by each receive.
   */
  static byte[] payload = new byte[MAX_SIZE];
  static int port = 4000;
  static String interfaceName = null;
  static DatagramSocket ds,ds2;
  int type;
  /**
   * next is the sequence number expected after the last one handled, starting at 1.
   */
  long seq,next=1;
  TANet net;
  ActiveSend as;
  int socket;
  Init_session is;
  String Multicast_Address=null,srcId=null,desId=null;
  InetAddress multicast_address;
  MulticastSocket ms;

  Unicast_Sniffer us;
  File f;
  FileOutputStream out=null;
  String File_Name = "Multicast.xls";

  /**
   * Constructeur du Multicast_Sniffer
   */
  public Multicast_Sniffer(Unicast_Sniffer us1, String srcid, String desid) throws SocketException,
  IOException, BadANEPversionException {
      net = new TANet();
      as = new ActiveSend();
      socket = as.init_socket(socket,desid,port);
      ds = new DatagramSocket(port);

      srcId = srcid;
      desId = desid;
      is = new Init_session(desId);
      is.Init_Req();
      us = us1;
  }


  public void dataPktHandler(byte[] msg, int msgl, long sequence) throws IOException, UnknownHostException {
      // Example: with next at 3, sequence 6 reports 3, 4 and 5 lost and sets next to 7; an older
      // sequence lowers next and is relayed with no loss report.
      if(sequence>next) {
            for (long i = next; i < sequence; i++){
                  lostHandler(i);
            }
      }
      next = sequence+1;
      as.write(socket, msg, msgl,desId,port);
  }
  public void lostHandler(long sequence){
      // The 750 ms receive timeout is set only when packet 1 is reported lost; from then on, run()
      // wakes after a quiet spell and rechecks session_end.
      if(sequence==1)
      try {
            ds.setSoTimeout(750);
      } catch (SocketException ex) {
            System.out.println(ex);
      }
      NackCache nc = new NackCache(sequence);
      TS.put(Long.toString(sequence),nc);
      LinkedList l = new LinkedList();
      Recepteur r = new Recepteur();
      r.RecepteurOriginaire = us.srcId;
      r.lo = 0;
      r.lr = 0;
      r.maxseq = 0;
      l.add(r);
      us.NS.put(Long.toString(sequence),l);
      try {
            us.usend.Send(srcId, sequence, 0, 0, 0);
      } catch (UnknownHostException ex) {
            System.out.println(ex);
      } catch (IOException ex) {
            System.out.println(ex);
      }
      System.out.println("Le paquet " + sequence + " est perdue");
  }

  public void run(){
        try {
            while(this.isAlive()&&!us.session_end) {
                  DatagramPacket pk = new DatagramPacket(payload, MAX_SIZE);
                  try {
                        ds.receive(pk);
                  } catch (SocketTimeoutException ex) {
                        continue; // a pause in the data
                  }
                  byte[] buffer = pk.getData();
                  ANEPacket anepkt = ANEPacket.unmarshall(buffer);
                  net.anepkt = anepkt;
                  net.recoverInfoFromANEPkt();
                  ByteArrayInputStream bais = new ByteArrayInputStream(anepkt.payload);
                  DataInputStream dfis = new DataInputStream(bais);
                  // Payload layout: an int type, then for type 0 an int version and a long
                  // sequence; other types are ignored.
                  type = dfis.readInt();
                  if(type==0){
                        int version = dfis.readInt();
                        seq = dfis.readLong();
                        byte[] sendBuffer = net.anepkt.marshall();
                        dataPktHandler(sendBuffer, sendBuffer.length,seq);
                  }
            }
        } catch(IOException e) {
            System.out.println(e);
        } catch (BadANEPversionException ex) {
            System.out.println(ex);
        }
        ds.close();
  }

}
