/*
 * Starts the multicast relay: builds a Unicast_Sniffer for the source id and a Multicast_Sniffer
 * tied to it and the destination group. It then starts both and spins while this thread is alive.
 */
import java.io.IOException;
import java.net.UnknownHostException;

class MulticastS extends Service{
  Unicast_Sniffer us;
  Multicast_Sniffer ms;
  Init_session is;

  public MulticastS() {
    System.out.println("Multicast Service Start");
  }
  
  public void run() {
    try {
        // Initialisation de la session	
        us = new Unicast_Sniffer(net.srcId);
        ms = new Multicast_Sniffer(us,net.srcId,net.destId);
        ms.start();
        us.start();
    } catch(UnknownHostException e) {
      System.out.println(e);
    } catch(IOException e) {
      System.out.println(e);
    }catch(BadANEPversionException e) {
      System.out.println(e);
    }
    while(isAlive());
  }
}
