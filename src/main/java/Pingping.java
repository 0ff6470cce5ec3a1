/*
 * Measures ANEP round trips through a proxy node from the command line: main reads the options,
 * fills the payload with 'I' bytes and starts one thread, whose run opens a TANet link to the
 * proxy and calls send_recvPingPackets. That method opens a local listener on the proxy port
 * number, builds one ANEP packet around the payload and sends it nbrPingPackets times. It then
 * closes the link, has recv count the same number of returned packets, and prints loss, packets
 * per second and Mbit/s. Options, the payload and the UDP socket are static fields shared by these
 * steps.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Client thread. It sends nbrPingPackets copies of one ANEP packet through proxyTAN towards
 * destId, listening on proxyTANport from before the first send. It then reads the same number of
 * packets and prints throughput.
 */
public class Pingping extends Thread{
	
    static final String VERSION = "0.1";
    
    static final boolean DBG = false;
    
    // in ms
    static final double INFINITE = 9999999.0;
    
    /**
     * Upper bound on one received packet: a TCP length prefix above it is rejected, and a longer
     * UDP datagram is cut to this size.
     */
    static final int MAX_SIZE = 64*1024;
    
    // default options
    static String serviceName = "FwdS";
    static String serviceBroker = "http://203.0.113.10";
    static int delay = 500;
    static int timeout = 1000;
    static String proxyTAN = null;
    static int proxyTANport = 5432;
    static int proto = TANet.TCP;
    static String destId = null;
    static int nbrPingPackets = 100;
    
    
    byte[] srvNameinBytes;
    byte[] srcIdinBytes;
    byte[] destIdinBytes;
    byte[] lastIdinBytes;
    byte[] proxyTANIdinBytes;
    
    static int payloadSize = 4*1024;
    static byte[] payload;
    
    static DatagramSocket ds;
    
    TANet net;
    
    Pingping(){
    }
    
    
    static void usage( ){
        System.out.println("Pingping - v "+ VERSION); 
        System.out.println("------------------------");
        System.out.println("Usage : Pingping [-h] [-size s] [-delay d] [-port p] [-to timeout]");
        System.out.println("        [-udp | -tcp] [-n nbr] -tan proxyTAN -t target");
        System.out.println("");
        System.out.println("");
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
     * Each value option consumes the following argument through ++i, so a trailing option without
     * its value raises ArrayIndexOutOfBoundsException and a non-numeric value raises
     * NumberFormatException. Later occurrences overwrite earlier ones; for example, "-udp -tcp"
     * leaves TCP. Help and unknown arguments both exit with status 1.
     */
    static void parseArgs(String [] args ){
                // Options 
                if (args.length == 0) {
                        usage();
                        System.exit(1);
                }
                        
                for (int i=0;i<args.length;i++) {
            if (args[i].equals("--help") || args[i].equals("-h")) {
                                usage();
                                System.exit(1);
                        } else if (args[i].equals("-size")) {
                        	payloadSize = Integer.parseInt(args[++i]);
                        } else if (args[i].equals("-delay")) {
                        	delay = Integer.parseInt(args[++i]);
                        } else if (args[i].equals("-port")) {
                        	proxyTANport = Integer.parseInt(args[++i]);
                        } else if (args[i].equals("-tan")) {
                        	proxyTAN = args[++i];
                        } else if (args[i].equals("-udp")) {
                        	proto = TANet.UDP;
                        } else if (args[i].equals("-tcp")) {
                        	proto = TANet.TCP;
                        } else if (args[i].equals("-to")) {
                            timeout = Integer.parseInt(args[++i]);
                        } else if (args[i].equals("-n")) {
                            nbrPingPackets = Integer.parseInt(args[++i]);
                        } else if (args[i].equals("-t")) {
                        	destId = args[++i];
                        } else {
                                System.out.println("Invalid argument : "+args[i]);
                                usage();
                                System.exit(1);
                        }
                        }        
                }
    
    
    public static void displayOptions(){
        System.out.println("Service Name   : " + serviceName);
        System.out.println("Service Broker : " + serviceBroker);
        System.out.println("Delay          : " + delay);     
        System.out.println("proxy TAN      : "+proxyTAN);
        System.out.println("port  TAN      : "+proxyTANport);   
        System.out.println("target         : "+destId);      
        System.out.print("Protocole      : ");      
        switch(proto){
            case TANet.UDP: System.out.println("UDP"); break;
            case TANet.TCP: System.out.println("TCP"); break;
            default: System.out.println("unknown"); break;
        }

        System.out.println("Payload size : " + payloadSize);
        System.out.println("Timeout (ms) : " + timeout);
    }
    
    /**
     * Counts incoming packets until the configured number has arrived or an IOException stops
     * reading, and returns the count in both cases so the caller can report loss. The local copy
     * of nbrPingPackets leaves the static option unchanged. It replaces the static payload with a
     * fresh MAX_SIZE buffer, so it must run after the outgoing packet has been built.
     */
    public int recv(DataInputStream dsock){
        int lpayload;
        int nbrPingPackets = Pingping.nbrPingPackets;
        int nbrPkts = 0;
        int offset = 0;
        
        payload = new byte[MAX_SIZE];
        System.out.println("Waiting for "+ Pingping.nbrPingPackets + " packets");
        try {
            
            while(nbrPingPackets>0){
                switch(proto){
                    case TANet.UDP:
                        DatagramPacket dp = new DatagramPacket(payload, MAX_SIZE);
                        // No timeout is set on ds, so a missing datagram leaves this call blocked.
                        ds.receive(dp);
                        lpayload = dp.getLength();
                        if (DBG) System.out.println("------------ <- " + lpayload + " bytes received by UDP !!!");
                        break;
                    case TANet.TCP:
                        // length-prefixed packet
                        lpayload = dsock.readInt();
                        // A 4-byte big-endian length precedes each packet; for example, a prefix
                        // of 4096 followed by 4096 bytes is one packet, while a negative prefix or
                        // one over 64 KiB ends reading through the catch below.
                        if(lpayload < 0 || lpayload > MAX_SIZE)
                            throw new IOException("invalid packet length: " + lpayload);
                        offset = 0;
                        while(offset < (lpayload)){
                            int rc = dsock.read(payload, offset, lpayload - offset);
                            // End of stream stops filling, but the partial packet is still
                            // counted; the next readInt then throws EOFException, which ends recv.
                            if(rc < 0) break;
                            offset += rc;
                        }
                        if (DBG) System.out.println("------------ <- " + lpayload + " bytes received by TCP !!!");
                        break;
                    default: break;
                }
                nbrPingPackets--;
                nbrPkts++;
            }
            
            return nbrPkts;
        } catch(IOException e) {System.err.println("Pingping : recvANEPkt() [1]: "  + e );}
        return nbrPkts;
    }
    
    
    /**
     * Timing starts before the first send and ends after the last reply is read, so the elapsed
     * time covers sending, waiting for the connection and receiving.
     */
    public int send_recvPingPackets(){
        
        this.srvNameinBytes=(serviceBroker+"/"+serviceName).getBytes();
        this.srcIdinBytes=net.srcId.getBytes();
        this.destIdinBytes=destId.getBytes();
        this.lastIdinBytes=srcIdinBytes;
        this.proxyTANIdinBytes=proxyTAN.getBytes();
        
        double Pkt_s;
        double rtt;
        int nbrPingPackets = Pingping.nbrPingPackets;
        double bandwidth;
        int nbrPktSent = 0;
        int nbrPktRecv = 0;
        
        long start =0, end=0;
        
        // Listens before sending, as replies may come back while packets are still being sent.
        ServerSocket ss = null;
        try{
            // Binds locally to the same port number given for the proxy; if binding fails, the
            // socket stays null and the receive phase below prints a problem instead of counting.
            if(proto == TANet.UDP) ds = new DatagramSocket(proxyTANport);
            if(proto == TANet.TCP) ss = new ServerSocket(proxyTANport);
        } catch (IOException e) { System.err.println("Pingping : " + e);}
        
        // The packet is built once and resent unchanged, with this host's id as both source and
        // last hop.
        net.makeANEPkt(srvNameinBytes,srcIdinBytes,destIdinBytes,lastIdinBytes,proxyTANIdinBytes,payload);
        System.out.println("Pingping: sending "+ Pingping.nbrPingPackets + " packets...");
        start = System.currentTimeMillis();
        try{
            
            while(nbrPingPackets > 0){
                if(DBG) System.out.println("Pingping(SEND): payload = "+ payload.length + " bytes send !!!" );
                net.sendANEPkt();
                nbrPktSent++;
                if(DBG) System.out.println();
                nbrPingPackets--;
            }
           
            // The sending connection is closed before the replies are read.
            net.close(); 
             
            
        } catch (IOException e) { System.err.println("Pingping : " + e);}
        
        nbrPingPackets = Pingping.nbrPingPackets;
        System.out.println("Pingping: Waiting for "+ Pingping.nbrPingPackets + " packets");
        try{
            switch(proto){
                case TANet.UDP:
                    if(ds != null){
                        nbrPktRecv = recv(null);
                    }else{
                        System.err.println("Pingping (udp): problem !");
                    }
                    break;
                case TANet.TCP:
                    // All TCP replies are expected on the single connection accepted here, and
                    // accept blocks until the returning side connects.
                    Socket nextSock = ss == null ? null : ss.accept();
                    if(nextSock != null){
                        nbrPktRecv = recv(new DataInputStream(nextSock.getInputStream()));
                        nextSock.close();
                        ss.close();
                    }else{
                        System.err.println("Pingping (tcp): problem !");
                    }
                    break;
                default: break;
            }
        } catch (IOException e) { System.err.println("Pingping : " + e);}
        
        end = System.currentTimeMillis();
        System.out.println("--- "+destId+" Pingping statistics ---"); 
        // Loss is simply sent minus received, so a receive failure after some packets leaves a
        // positive figure.
        System.out.println(nbrPktSent +" packets transmitted, "+ nbrPktRecv + " packets received, "+ (nbrPktSent-nbrPktRecv) + " packets loss");
        // Half the elapsed time is used as the round-trip basis. For example, 100 packets of 4096
        // bytes over 2000 ms give rtt 1000, 1000*100/1000 = 100 Pkts/s and 100*4096*8/(1000*1000)
        // = 3.2768 Mbit/s. If the elapsed time is 0, the figures print as Infinity, or NaN when
        // the packet count is also 0.
        rtt = (double)(end - start)/2;
        Pkt_s = 1000*Pingping.nbrPingPackets/rtt;
        // The numerator is an int product, formed before the conversion to double.
        bandwidth = (double)(Pingping.nbrPingPackets*payloadSize*8)/(double)(rtt*1000);
        System.out.println("Bandwidth = "+ Pkt_s + " Pkts/s,  "+ bandwidth +" Mbit/s"); 
        
    return 0;
    }
    
    /**
     * Only UDP and TCP are handled, and these are the only values parseArgs sets. The channel is
     * closed again here after the exchange, although send_recvPingPackets has already closed it
     * once.
     */
    public void run() {
        switch(proto){
            case TANet.UDP:
                net = new TANet(TANet.UDP, proxyTAN, proxyTANport, timeout, null);
                break;
            case TANet.TCP:
                net = new TANet(TANet.TCP, proxyTAN, proxyTANport, timeout, null);
                break;
            default: break;
        }
        
        send_recvPingPackets();
        net.close();
    }
    
    public static void main(String argv[])  {
        parseArgs(argv);
        // A proxy and a target are both required, since send_recvPingPackets turns each into
        // bytes.
        if (proxyTAN == null || destId == null) {
            usage();
            System.exit(1);
        }
        if(DBG) displayOptions();
        
        // The payload is sized from -size and filled before the thread starts, because the thread
        // wraps this array in its packet.
        payload = new byte[payloadSize];
        for (int i =0; i<payloadSize; i++){
            payload[i]=(byte)'I';
        }
        new Pingping().start();
        
    }
    
    
}
