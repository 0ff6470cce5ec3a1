/*
 * Stores each packet's payload in an IBP depot and then forwards the packet. The constructor
 * connects to the depot and allocates a capability set, keeping its write and read capabilities.
 * If any of those steps fails, the error is only printed and wc can stay null. Each loop pass
 * writes the payload through wc, forwards, and then waits in recv() for the next packet.
 */
import ibp.CapAttribute;
import ibp.IBPCaps;
import ibp.IBPDepot;
import ibp.IBPException;
import ibp.ReadCap;
import ibp.WriteCap;

import java.io.IOException;
import java.net.UnknownHostException;

class Ibp_testS extends Service {
  static final boolean DBG = true;
  static final String IBP_DEPOT_NAME = "depot.example";
  static final int IBP_DEPOT_PORT = 6716;
  static final int CAP_SIZE = 1000;
  static final int TAMANOIR_Port = 5432;
  IBPDepot dpt; // Depot Server 
  CapAttribute attr; // Cap Attributes 
  IBPCaps caps; // IBP capability container 
  WriteCap wc; // IBP write capability 
  ReadCap rc; // IBP read capability 

  Ibp_testS(){
    try {
      dpt = new IBPDepot(IBP_DEPOT_NAME, IBP_DEPOT_PORT);
      attr = new CapAttribute(0, 2, 1);
      caps = new IBPCaps(dpt, 1024000, attr, 0, 0);
      wc = caps.getWriteCap();
      rc = caps.getReadCap();
    }
    catch(java.net.UnknownHostException e) {
      System.err.println("###->" +e);
    }
    catch(ibp.IBPException e) {
      System.err.println("###->" +e);
    }
    catch(java.io.IOException e) {
      System.err.println("###->" +e);
    }
    
    System.out.println("Ibp_testS : build");
  }

  /**
   * main loop
   */
  public void run() {

    long written;
    
    while (!super.FINISHED) {

      try {
    // perform write operation into Depot
    if (wc == null) throw new IOException("no write capability in " + IBP_DEPOT_NAME);
    written = wc.write(getANEPkt().payload, getANEPkt().payload.length);
    System.err.println("Ibp_testS: write in " + IBP_DEPOT_NAME + " depot : " + written + " bytes");
    forward();
      } catch (java.io.IOException e) {
	System.err.println("Ibp_testS 1: " + e);
      } catch(ibp.IBPException e) {
	System.err.println("Ibp_testS 2: " + e);
      }
      // retrieve results and send to the next receiver		
      recv();
    }
    net.close();
    
    System.out.println("Ibp_testS : run() thread done.");
  }

public void process() {

  }

}
