/*
 * Builds a small binary message (an int type of 1, a sequence number, a second long value, then
 * this host's address text) and sends it by unicast wrapped in an ANEP packet. The constructor
 * records the local address and opens the unicast sender, so it must finish before Send is called.
 * Each Send also stores seq and lo in fields and replaces the destination bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public  class Nack_Sender {
	
	/**
	 * Service name placed in the header of every ANEP packet that Send builds.
	 */
	byte[] srvNameinBytes=("http://203.0.113.10"+"/"+"MulticastS").getBytes();
    byte[] srcIdinBytes;
    byte[] desIdinBytes;
    
    DatagramSocket ds;
    String srcId;
    TANet net;
    long seq;
    long lo;
    long lr;
    long maxseq;
    ActiveSendUnicast asu;
    
    
    public Nack_Sender() throws java.net.UnknownHostException,SocketException {
        srcId = InetAddress.getLocalHost().getHostAddress();
        
        srcIdinBytes=srcId.getBytes();
        ds = new DatagramSocket();
        net = new TANet();
        asu=new ActiveSendUnicast();
        asu.init_socket();
        
        
    }
    
    
    public void Send(String s,long seq, long lo, long lr, long maxseq) throws java.net.UnknownHostException,IOException {
    	int type = 1;
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
    	
		this.seq=seq;
		this.lo=lo;
		
    	desIdinBytes=s.getBytes();
    	
    	
    	out.writeInt(type);
    	out.writeLong(seq);
    	out.writeLong(lo);
    	
    	// The address bytes follow the 20 header bytes (a 4-byte int plus two 8-byte longs) with
    	// no length prefix, so only the end of the data marks their length.
    	for(int i=0;i< srcIdinBytes.length;i++)
		{
			Marshalling.putByte(bytes, srcIdinBytes[i]);
		}
    	byte[] data=bytes.toByteArray();
    	
    	// The destination string fills the destination, last-hop and proxy fields alike.
    	byte[] pkt=net.makeANEPkt(srvNameinBytes,srcIdinBytes,desIdinBytes,desIdinBytes,desIdinBytes,data).marshall();
    	asu.write(s,Unicast_Sniffer.PORT,pkt, pkt.length);
    	
    }
    
    
    
}
