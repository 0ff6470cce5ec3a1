/*
 * Runs a ping reflector. Command-line options are parsed into static fields. Each round waits on
 * proxyTANport for a batch of nbrPingPackets packets over UDP or TCP. It then opens a TANet
 * channel to the proxy TAN and sends the same number of ANEP packets back toward the target id.
 * main fills the payload and starts the thread, and run repeats the receive-then-send round until
 * an IOException escapes, rebinding the port each time. The static payload buffer is shared by
 * receiving and sending, so the packet sent back is built from bytes left there by the last
 * received packet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class Reflector extends Thread
{
  final static String VERSION = "0.1";
  final static boolean DBG = false;
  
  /**
   * Initial buffer size only; once main replaces payload with payloadSize bytes, the TCP length
   * check compares against payloadSize instead.
   */
  final static int MAX_SIZE = 64*1024;
  /**
   * Shared receive buffer and send payload; main reallocates it so its length equals payloadSize.
   */
  static byte[] payload = new byte[MAX_SIZE];
  
  static String serviceName = "FwdS";
  static String serviceBroker = "http://203.0.113.10";
  static int delay = 500;
  static int timeout = 1000;
  static String proxyTAN = null;
  static int proxyTANport = 5432;
  /**
   * Transport for both receiving and sending; when -udp and -tcp are both given, the last one
   * wins.
   */
  static int proto = TANet.TCP;
  static String destId = null;
  static int nbrPingPackets = 100;
  
  /**
   * Header fields for the ANEP packet, rebuilt each round from the service name, the local TANet
   * id, the target and the proxy.
   */
  byte[] srvNameinBytes, 
         srcIdinBytes, destIdinBytes, lastIdinBytes, proxyTANIdinBytes; 
  
  static int payloadSize = 4096;
  static DatagramSocket ds; // used for udp
  TANet net;        

  Reflector() { }
  
  
  static void usage() 
  {
    System.out.println("Reflector - v "+VERSION);
    System.out.println("------------------------");
    System.out.println("Usage : Reflector [-h] [-size s] [-delay d] [-port p] [-to timeout]");
    System.out.println("        [-udp | -tcp] [-n nbr] -tan proxyTAN -t target");
    System.out.println();
    System.out.println();
    System.out.println("  -h       : this help");
    System.out.println("  -tan t   : this host must be connected to a proxyTAN");
    System.out.println("  -t target: ping pakets are sent towards target");
    System.out.println("  -size s  : payload size of ANEP packets");
    System.out.println("  -delay d : delay (ms) between each ping packet");    
    System.out.println("  -port p  : send data on port p of proxyTAN");    
    System.out.println("  -udp     : send data on a UDP channel");    
    System.out.println("  -tcp     : send data on a TCP channel (default)");
    System.out.println("  -n nbr   : send nbr ping packets and exit");
    System.out.println();
    System.out.println("ex: ...");
    System.out.println();
  }
    
    
  /**
   * Scans options left to right; options with a value consume the next argument via ++i, so a
   * trailing option without a value throws ArrayIndexOutOfBoundsException and a non-numeric value
   * throws NumberFormatException. An empty argument list, -h, or any unknown argument prints usage
   * and exits with status 1. A repeated option keeps its last value, e.g. -n 5 -n 10 leaves
   * nbrPingPackets at 10.
   */
  static void parseArgs(String[] args)
  {
    if (args.length == 0)
    {
      usage();
      System.exit(1);
    }
    
    for (int i=0; i<args.length; i++)
    {
      if (args[i].equals("--help") || args[i].equals("-h"))
      {
        usage();
        System.exit(1);
      }
      else if (args[i].equals("-size"))
        payloadSize = Integer.parseInt(args[++i]);
      else if (args[i].equals("-delay"))
        delay = Integer.parseInt(args[++i]);
      else if (args[i].equals("-port"))
        proxyTANport = Integer.parseInt(args[++i]);
      else if (args[i].equals("-tan"))
        proxyTAN = args[++i];
      else if (args[i].equals("-udp"))
        proto = TANet.UDP;
      else if (args[i].equals("-tcp"))
        proto = TANet.TCP;
      else if (args[i].equals("-to"))
        timeout = Integer.parseInt(args[++i]);
      else if (args[i].equals("-n"))
        nbrPingPackets = Integer.parseInt(args[++i]);
      else if (args[i].equals("-t"))
        destId = args[++i];
      else
      {
        System.out.println("Invalid argument : "+args[i]);
        usage();
        System.exit(1);
      }
    }
  }
    
    
  public static void displayOptions()
  {
    System.out.println("Service Name   : "+serviceName);
    System.out.println("Service Broker : "+serviceBroker);
    System.out.println("Delay          : "+delay);
    System.out.println("proxy TAN      : "+proxyTAN);
    System.out.println("port  TAN      : "+proxyTANport);
    System.out.println("target         : "+destId);
    System.out.print("Protocole      : ");
    switch (proto)
    {
      case TANet.UDP : System.out.println("UDP"); break;
      case TANet.TCP : System.out.println("TCP"); break;
      default		   : System.out.println("unknown"); break;
    }
    System.out.println("Payload size : "+payloadSize);
    System.out.println("Timeout (ms) : "+timeout);
  }
    
  
  /**
   * Runs one round: first consumes nbrPingPackets incoming packets, then sends nbrPingPackets
   * copies of a single ANEP packet. A failure in the receive phase is only logged, so the send
   * phase still runs; the method returns 0 in every case.
   */
  public int recv_sendPingPackets(DataInputStream dis)
  {
    int nbrPktsLeft = nbrPingPackets;
    
    try
    {
      int len=0, read=0;
      DatagramPacket dp = null;

      // Counts packets, not bytes: each UDP datagram or each length-prefixed TCP frame counts as
      // one.
      while (nbrPktsLeft>0)
      {
        // reseting
        read = 0;

        // receiving
        switch (proto)
        {
          // A datagram larger than the payload buffer is cut to payload.length bytes.
          case TANet.UDP : dp = new DatagramPacket(payload, payload.length);
                   ds.receive(dp);
                   len = dp.getLength();	      
                   break;
          // TCP frames are a 4-byte big-endian length followed by that many bytes; a length
          // outside 0..payload.length ends the receive phase with an IOException.
          case TANet.TCP : len = dis.readInt();
                   if (len < 0 || len > payload.length)
                     throw new IOException("invalid packet length "+len);
                   // read() may return fewer bytes than asked, so the loop repeats until len bytes
                   // are in; e.g. len 4096 arriving as 1460, 1460 and 1176 bytes takes three
                   // reads.
                   while (read < len)
                   {
                     int nbrBytesRead = dis.read(payload, read, len-read);
                     if (nbrBytesRead < 0)		// connexion closed
                       break;
                     read += nbrBytesRead;
                   }
                   break;
        }
          
        // A frame cut short by a closed stream still counts here; the next readInt then fails at
        // end of stream and ends the receive phase.
        nbrPktsLeft--;
      }
      // In UDP mode dis is null, so only the TCP stream is closed here.
      if (dis != null)
        dis.close();
    }
    catch (IOException ioe1) { System.err.println("Reflector : recv  [1]: "+ioe1); }
    
    try
    {
      // send back nbrPingPackets to destId
      long timeStart = 0;
      long timeEnd = 0;

      // The measured interval covers opening the TANet channel and building the packet, not the
      // sends.
      timeStart = System.currentTimeMillis();
      switch (proto)
      {
        // The channel goes to proxyTANport on the proxy, the same port number this side listened
        // on.
        case TANet.UDP : net = new TANet(TANet.UDP, proxyTAN, proxyTANport);
                 break;
        case TANet.TCP : net = new TANet(TANet.TCP, proxyTAN, proxyTANport);
                 break;
      }
      
      // add the ANEP header
      srvNameinBytes   = (serviceBroker+"/"+serviceName).getBytes();
      srcIdinBytes     = net.srcId.getBytes();
      destIdinBytes    = destId.getBytes();
      // The local id serves as both source and last hop.
      lastIdinBytes    = srcIdinBytes;
      proxyTANIdinBytes= proxyTAN.getBytes();
      
      // The whole payload array is handed over, including bytes written into it by the last
      // received packet.
      net.makeANEPkt(srvNameinBytes, srcIdinBytes, destIdinBytes, lastIdinBytes,
          proxyTANIdinBytes, payload);

      timeEnd = System.currentTimeMillis();
      System.out.println("Reflector: time for building ANEP pkt = "+(timeEnd-timeStart)+" ms.");

      int nbrPktsToSend = nbrPingPackets;

      // The same prebuilt packet is sent nbrPingPackets times with no pause between sends.
      while (nbrPktsToSend>0)
      {
        nbrPktsToSend--;
        
        // send the ANEP packet
        net.sendANEPkt();
      }
      
      net.close();
      
    } catch (IOException ioe2) { System.err.println("Reflector : recvANEPkt() [2]: "+ioe2); net.close(); }
    
    return 0;
  }


  /**
   * Each pass binds proxyTANport afresh, serves one batch through recv_sendPingPackets, then
   * closes what it opened. An IOException from binding, accepting or closing ends the thread.
   */
  public void run()
  {
    try
    {
      ServerSocket ss = null;	// used for TCP
      Socket s = null;
      
      while (true)
      {
        switch (proto)
        {
          // The static ds is set before recv_sendPingPackets reads from it, and no stream is
          // passed in UDP mode.
          case TANet.UDP : ds = new DatagramSocket(proxyTANport);
                   if (ds != null)
                     recv_sendPingPackets(null);
                   else System.err.println("Reflector (udp): problem !");
                   break;
          case TANet.TCP : ss = new ServerSocket(proxyTANport);
                   System.err.println("Reflector: waiting for "+
                                      nbrPingPackets+" packets on port "+
                                      proxyTANport);
                   // Blocks until a client connects; only this one connection is read in the
                   // round.
                   s = ss.accept();
                   if (s != null)
                     recv_sendPingPackets(new DataInputStream(s.getInputStream()));
                   else System.err.println("Reflector (tcp): problem !");
                   break;
        }
        // The sockets are closed at the end of each round so the next round can bind proxyTANport
        // again.
        if (ss != null) ss.close();
        if (s != null) s.close();
        if (ds != null) ds.close();
      }
    }
    catch(IOException ioe) { System.err.println("Reflector [3]: "+ioe); }
  }
  
  
  /**
   * Both -tan and -t are required; without either, usage is printed and the process exits with
   * status 1. The payload is sized and filled before the thread starts, e.g. -size 100 gives 100
   * bytes of 'I'.
   */
  public static void main(String[] args)
  {
    parseArgs(args);
    
    if (proxyTAN==null || destId==null)
    {
      usage();
      System.exit(1);
    }      
    
    payload = new byte[payloadSize];
    for (int i=0; i<payloadSize; i++)
      payload[i] = 'I';
  
    new Reflector().start();
  }
}
