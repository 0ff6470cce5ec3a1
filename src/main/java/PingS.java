/*
 * Runs an ANEP ping responder as a service thread: each received packet addressed to this host is
 * echoed back to its source, and any other packet is forwarded to the next hop. In TCP mode the
 * reply to a forwarded packet is awaited from the next hop and relayed back before the next packet
 * is read. The loop runs until FINISHED is set or an IOException ends it. ANEP version errors and
 * timeouts on one packet are logged, and the loop continues.
 */
import java.io.IOException;
import java.net.InetAddress;

class PingS extends Service
{
    static final boolean DBG = true;
    
    PingS ()
    {
        if(DBG) System.out.println("PingS : build");
    }
    
    
    public void process(){}
    
    public void run (){
        if(DBG) System.out.println("PingS : Thread Start");
        
        this.name = "Ping service";
        this.institution = "Example Institute";
        this.author = "example";
        this.date = "2003";
        this.comment = "";
        this.serverbroker = "localhost";
        
        
        try {
            while(!FINISHED){
                // The destination is compared as a resolved address, so a host name and the
                // numeric address of this host both count as local.
                if(TANet.localhost.equals(InetAddress.getByName(net.destId))){
                    if(DBG) System.out.println("PingS : ---- ping !!! ----");
                    
                    // send the payload back towards its source
                    net.makeANEPkt(net.serviceNameinBytes,
                                   net.destId.getBytes(),
                                   net.srcId.getBytes(),
                                   net.destId.getBytes(),
                                   net.proxyTANId.getBytes(),
                                   net.getANEPkt().payload);
                    net.sendANEPkt();
                    
                }else
                    try{
                        net.sendANEPkt_next();
                        if(DBG) System.out.println("PingS : forward ---->");
                        if(net.proto == TANet.TCP){
                            net.recvANEPkt_next();
                            if(DBG) System.out.println("PingS : <---- forward");
                            net.sendANEPkt();
                        }
                    } catch(BadANEPversionException e){
                        System.err.println("PingS : recvANEPkt() : Received unsupported ANEP version exception : "  + e );   
                    } catch(InterruptedException e)
                    {
                        System.err.println("PingS : timeout [>"+ net.timeout +"]");
                    }
                // Fetches the next packet, which the following pass then answers or forwards.
                recv();
            }
        } catch (IOException e) {System.err.println("PingS : run() : "  + e);}
        if(DBG) System.out.println("PingS : Thread done");
    }
}
