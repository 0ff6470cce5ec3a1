/*
 * Reports the daemon's traffic counters back to the packet's origin at a fixed period. The first
 * four bytes of the starting packet's payload give that period in milliseconds. Each loop pass
 * packs eight counters into a 64-byte payload, sends it with source and destination swapped, and
 * sleeps for the period. An interruption or I/O error ends the loop, and net is closed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class MonitorS to evaluate performances of TAMANOIR
 * 
 *
 *
 */
class MonitorS extends Service {
  static final boolean DBG = true;
  int delay = 1000;
  static final int LONG_SIZE = 8;

  MonitorS() {
    System.out.println("MonitorS : build");
  }

  /**
   * main loop
   */
  public void run() {
    System.out.println("MonitorS : Thread Start");
    // service needs info between recv and forward....
    try {
      
      // must decode payload to get delay
      ByteArrayInputStream bais = new ByteArrayInputStream(net.getANEPkt().payload);
      DataInputStream dfis = new DataInputStream(bais);
      // A payload shorter than four bytes throws EOFException here, which ends the service before
      // any report is sent.
      delay = dfis.readInt();
      System.out.println("MonitorS: delay = " + delay);
      dfis.close();
      bais.close();

      while(!super.FINISHED) {
	// compute payload
	ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * LONG_SIZE);
	DataOutputStream dfos = new DataOutputStream(baos);
	// Fixed order: UDP received count, input size, sent count, output size, then the same four for
	// TCP, each written as an 8-byte long.
	dfos.writeLong(TAMANOIRd.recv_udp_counter);
	dfos.writeLong(TAMANOIRd.inputsize_udp_counter);
	dfos.writeLong(TAMANOIRd.send_udp_counter);
	dfos.writeLong(TAMANOIRd.outputsize_udp_counter);
	dfos.writeLong(TAMANOIRd.recv_tcp_counter);
	dfos.writeLong(TAMANOIRd.inputsize_tcp_counter);
	dfos.writeLong(TAMANOIRd.send_tcp_counter);
	dfos.writeLong(TAMANOIRd.outputsize_tcp_counter);
	// call to TANET::makeANEPkt
	net.makeANEPkt
	  (net.serviceNameinBytes, net.destId.getBytes(),
	   net.srcId.getBytes(), net.destId.getBytes(),
	   net.proxyTANId.getBytes(), baos.toByteArray());
	
	// send message
	net.sendANEPkt();
	// wait
	Thread.sleep(delay);
      } // while

    } catch(InterruptedException e) {
      System.err.println("MonitorS : timeout [>" + net.timeout + "]");
    } catch(IOException e) {
      System.err.println("MonitorS : run() : " + e);
    }
    
    net.close();
    

    System.out.println("MonitorS : Thread done");
  }

  /**
   * function to process in the payload
   */
  public void process() {
    
  }

}
