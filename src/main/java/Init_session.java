/*
 * Sends session-initialisation packets naming the MulticastS service. Init_Req goes to the
 * multicast group through the socket the constructor opens on port 5432. Init_Resp goes to one
 * unicast address on Unicast_Sniffer.PORT. Both build an ANEP packet whose payload is the int 3
 * and whose destination, last and proxy ids are all the target address.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Init_session {
  ActiveSend as2;
  ActiveSendUnicast asu=null;
  String Multicast_address;
  int socket2;

  public Init_session(String multicastaddress) {
      Multicast_address = multicastaddress;
      as2 = new ActiveSend();
      socket2 = as2.init_socket(socket2,Multicast_address,5432);// socket multicast
  }
  public void  Init_Req() throws UnknownHostException, IOException,BadANEPversionException{
      int port = 5432;
      int TYPE = 3;
      byte[] srcId = InetAddress.getLocalHost().getHostAddress().getBytes();
      byte[] destId = Multicast_address.getBytes();
      byte[] URL = ("http://203.0.113.10" + "/" + "MulticastS").getBytes();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dfos = new DataOutputStream(baos);
      // DataOutputStream writes big-endian, so the payload is the four bytes 00 00 00 03.
      dfos.writeInt(TYPE);
      byte[] Type = baos.toByteArray();

      TANet net = new TANet();
      net.makeANEPkt(URL, srcId, destId, destId, destId, Type);

      byte[] sendBuffer = net.anepkt.marshall();
      as2.write(socket2, sendBuffer, sendBuffer.length, Multicast_address, port);
  }
  public void Init_Resp(String unicastaddress) throws IOException,BadANEPversionException {
      int TYPE = 3;

      // The unicast sender is created and opened on the first call only and reused by later calls.
      if(asu==null) {
            asu = new ActiveSendUnicast();
            asu.init_socket();
      }

      byte[] srcId = InetAddress.getLocalHost().getHostAddress().getBytes();
      byte[] destId = unicastaddress.getBytes();
      byte[] URL = ("http://203.0.113.10" + "/" + "MulticastS").getBytes();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dfos = new DataOutputStream(baos);
      dfos.writeInt(TYPE);
      byte[] Type = baos.toByteArray();

      TANet net = new TANet();
      net.makeANEPkt(URL, srcId, destId, destId, destId, Type);

      byte[] sendBuffer = net.anepkt.marshall();

      asu.write(unicastaddress, Unicast_Sniffer.PORT, sendBuffer, sendBuffer.length);
  }
}
