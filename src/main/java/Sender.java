/*
 * Runs the sending side of a throughput test. sendp stores the test settings in static fields,
 * listens on serverPort and starts one Sender thread per accepted connection until numberOfStreamS
 * streams exist, then joins them all. Each thread's run reads the receiver name, proxy name and
 * port from its control connection, closes it, opens a TANet of the chosen protocol and calls
 * sendFix. sendFix pushes fix_size bytes as ANEP packets of payloadSize bytes and times the
 * transfer, and sendResult reports the rate line to the manager over TCP. All streams share the
 * static settings and the static result, which sendp returns.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class Sender extends Thread {
        
    static final String VERSION = "0.1";
    static final boolean DBG = true;

    static String serviceName = "FwdS";
    /**
     * Every modulo-th packet gets a time stamp and a debug line, so with 100 that is packets 0,
     * 100, 200 and so on.
     */
    static int modulo = 100;
    /**
     * Pause after each full-size packet; 0 skips the sleep entirely.
     */
    static int delay = 500; // msec
    static String proxyTAN = null;
    static int proxyTANport = 5432; // default TAN port

    static int serverPort = 5432; // Default port

   // used for the tcp option to send back the name of
    // receiver and proxy TAN to the peer
    static int fix_size;
    /**
     * Filled by run from the control connection, read in this order: receiver name, proxy name,
     * proxy port.
     */
    String hostNameClient;
    String proxyTANclient;
    int    proxyTANportClient;

    /**
     * sendp leaves this unchanged when its protocol string is neither "TCP" nor "UDP".
     */
    static int proto = TANet.TCP;
    static String srcFileName = null;
    static int payloadSize = 4096;
    static byte[] payload;

    static final int SIZEOF_LONG = 8;

    static int numberOfStreams = 1; 

    static ServerSocket ss;
    Socket cc;
    TANet net;

    /**
     * Zero-based stream index in accept order, used only to tag log lines and the result string.
     */
    int num = 0;
    static int num_of_stream = 1;
    /**
     * Count of accepted control connections, reset by each sendp call.
     */
    static int num_cc = 0;
    /**
     * Overwritten by each stream's sendFix, so it holds the last stream's line; it stays the
     * string "null" if no stream gets that far.
     */
    static String result = "null";

    static int ManagerPort = 7654;
    static String ManagerHost = "203.0.113.59";

    Sender() {}

    Sender(Socket cc, int num) {
        this.cc = cc;      
        this.num = num;
    }

    public static void displayOptions() {
        System.out.println("Service Name : "+serviceName);
        System.out.println("Delay        : "+delay);
        System.out.println("proxy TAN    : "+proxyTAN);
        System.out.println("port  TAN    : "+proxyTANport);
        System.out.print("source       : ");
        if( srcFileName == null ) {
            System.out.println("stdin");
        } else {
            System.out.println(srcFileName);
        }

        System.out.print("Protocole    : ");
        switch( proto ) {
            case TANet.UDP:
                System.out.println("UDP");
                break;
            case TANet.TCP:
                System.out.println("TCP");
                break;
            default:
                System.out.println("unknown");
                break;
        }
        System.out.println("Payload size : "+payloadSize);
    }
       
    /**
     * Returns 0 on every path that returns; an IOException instead ends the whole JVM through
     * System.exit(1), not just this stream.
     */
    public int sendFix() {
        byte[] srvNameinBytes = serviceName.getBytes();
        byte[] payload = new byte[payloadSize]; // this stream's own

        byte[] destAddr = hostNameClient.getBytes();
        byte[] proxyTANid = proxyTANclient.getBytes();
        byte[] srcId;
        byte[] traceId;
 
        srcId = net.srcId.getBytes();
        // The same byte array serves as both source id and trace id.
        traceId = srcId;
 
        int i=0;
        
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(baos);

        try {
            // Every byte starts as 73; only the leading 8 bytes are later overwritten by time
            // stamps.
            for(i=0; i<payloadSize; i++) {
                payload[i]=73;
            }

	         int someBytes=fix_size;
    
            int sentPackets = 0;
            int rest;
			long timeStart;
    
            rest = someBytes;
			timeStart=System.currentTimeMillis();
            // The strict > leaves the last chunk, even a full one, to the tail branch. With
            // fix_size 10000 and payloadSize 4096 the loop sends two packets (rest 10000, 5904,
            // 1808) and the tail sends 1808 bytes; with 8192 the loop sends one and the tail a
            // full 4096.
            while (rest > payloadSize) {
                // every modulo packets, stamp the payload with the current time
                if (sentPackets % modulo == 0) {
                    // Resetting baos makes toByteArray hold only this 8-byte big-endian long. The
                    // stamp stays in the reused buffer, so later packets repeat it until the next
                    // stamp.
                    baos.reset();
                    dos.writeLong(System.currentTimeMillis());
                    System.arraycopy(baos.toByteArray(), 0, payload, 0, SIZEOF_LONG);
                    
                }
                net.makeANEPkt(srvNameinBytes, srcId, destAddr, traceId, proxyTANid, payload);
                net.sendANEPkt();
                
                // Tested before the increment, so it fires on the stamped packets but prints the
                // new count: #1, #101, and so on.
                if (sentPackets++ % modulo == 0) {
                    if (DBG) System.out.println("[# "+num+"]Sender : #"+sentPackets);
                }

                rest -= payloadSize;

                if(delay != 0) 
                    try { Thread.sleep(delay); } catch (InterruptedException ie) {}

            }
            if(rest != 0) {
                byte[] finalPayload = new byte[rest];
                // The tail takes the leading rest bytes of the buffer. The stamp is clipped by
                // Math.min, so when rest is 5 only the 5 high-order bytes of the time fit.
                System.arraycopy(payload, 0, finalPayload, 0, rest);
                baos.reset();
                
                dos.writeLong(System.currentTimeMillis());
                System.arraycopy(baos.toByteArray(), 0, finalPayload, 0, Math.min(SIZEOF_LONG, rest));

                net.makeANEPkt(srvNameinBytes, srcId, destAddr, traceId, proxyTANid, finalPayload);
                net.sendANEPkt();
            }

				// Flooring elapsed time at 1 ms keeps the rate divisions below from dividing by
				// zero.
				long t=Math.max(1, System.currentTimeMillis()-timeStart); // at least a millisecond

            // Bits over milliseconds, divided by 1000, gives Mbit/s in integer arithmetic:
            // 10,000,000 bytes in 2000 ms gives 80,000,000 / 2,000,000 = 40.
            result = "R( Sender::"+InetAddress.getLocalHost().getHostAddress()+" -> Receiver::"+hostNameClient+")," +" [stream # "+num+"]=> "+ (someBytes*8)/(1000*t)+" Mbits/sec.";
            sendResult(result);
             if (DBG){
            
                System.err.println("[# "+num+"]Sender : "+t+"ms for "+someBytes+"Bytes.");
                System.err.println("[# "+num+"]=> "+(someBytes*8)/(1000*t)+" Mbits/sec.");
                // Only whole payloads are counted, so 10000 bytes at 4096 count as 2 packets.
                System.err.println("[# "+num+"]=> "+(someBytes/payloadSize)*1000/t+" packets/sec.");
             }

        } catch (FileNotFoundException e) {
            System.out.println("Sender : "+e); 
        } catch (EOFException e) {
            System.err.println("Sender : EOF '"+srcFileName+"'");

	    } catch (IOException e) {
			System.err.println("Sender : "+e);
            System.exit(1);
        }
        return 0;
    }
    
    /**
     * Opens a new TCP connection to ManagerHost:ManagerPort on each call and writes result as one
     * writeUTF string. Lookup and connection failures are only printed, so the report is lost but
     * the caller carries on.
     */
    public void sendResult(String result) {

        try {

            InetAddress mng = InetAddress.getByName(ManagerHost);
            try (Socket s = new Socket(mng, ManagerPort)) {
            s.setTcpNoDelay(true);
            DataOutputStream dos = new DataOutputStream(s.getOutputStream());           
            dos.writeUTF(result);
            if (DBG) System.err.println("results transmitted...");
            dos.close();
            }
        }
        catch (UnknownHostException e){
            System.err.println("Client : "+e);
        }
        catch (IOException e){
            System.err.println("Client : "+e);
        }
    }
  
    public void run() {
        try {
            // The peer must send writeUTF host, writeUTF proxy name and writeInt port in that
            // order. An I/O error ends this thread before any data is sent and leaves result
            // unchanged.
            DataInputStream dis = new DataInputStream(cc.getInputStream());
            hostNameClient = dis.readUTF();
            proxyTANclient = dis.readUTF();
            proxyTANportClient = dis.readInt();
            System.out.println("[# "+num+"]Sender : (new cnx) client:"+hostNameClient
                    +" proxyTAN:"+proxyTANclient
                    +" ("+proxyTANportClient+")");
            dis.close();
            cc.close();
        } catch (IOException e) {
            System.err.println("Sender (tcp): "+e);
            return;
        }
        switch(proto) {
            case TANet.UDP:
                // Packets go to this side's static proxyTAN host, but on the port the peer
                // supplied; proxyTANclient is only carried inside each packet.
                net = new TANet(TANet.UDP, proxyTAN, proxyTANportClient);
                break;
            case TANet.TCP:
                net = new TANet(TANet.TCP, proxyTAN, proxyTANportClient);
                break;
            default:
                break;
        }
        sendFix();
      
        net.close();
        if( net.dsr != null ) net.dsr.close();
        if (DBG) System.out.println("[# "+num+"]Sender : run() thread done.");
    }

    public static String sendp(String proxyTANS, String protoS, int fix_sizeS, int delayS, int payloadSizeS, String serviceNameS, int numberOfStreamS) {
        try {
            // Closing the listener from an earlier call frees serverPort so it can be bound again.
            if(ss!=null) ss.close();
        } catch(IOException e) {
            System.err.println("Send : "+e); 
        }        
        if("TCP".equals(protoS)) {
            proto = TANet.TCP;  
        } else if("UDP".equals(protoS)) {
                proto = TANet.UDP;
        }
        
        proxyTAN = proxyTANS;
        fix_size = fix_sizeS;
        delay = delayS;
        payloadSize = payloadSizeS;
        serviceName = serviceNameS;
        num_of_stream = numberOfStreamS;   
        payload = new byte[payloadSize]; 
        num_cc = 0;
        Sender[] streams = new Sender[num_of_stream];
       
        try {
            ss = new ServerSocket(serverPort);
           
            // Blocks in accept until numberOfStreamS connections have arrived; each one gets its
            // own thread at once, tagged with its accept index.
            while(num_cc < num_of_stream) {
                if (DBG) System.out.println("Sender (tcp): waiting for connection on port "+serverPort);
                Socket cc = ss.accept();           
                (streams[num_cc] = new Sender(cc, num_cc)).start();
                System.err.println("Sender started...");
                num_cc++;
            }
            // Waits for every stream, so the returned result is whatever the last stream assigned.
            // If accept or a join fails, the value result already held is returned.
            for (Sender s : streams) s.join(); // the result of this run
        } catch (IOException | InterruptedException ex) {
            System.err.println("Sender : "+ex);
        }
        return result;
    }
    
}
