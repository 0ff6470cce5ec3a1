/*
 * Serves as the base thread for a network service bound to a TANet. init must run first: it stores
 * the TANet, caches the service name bytes and, for ANEP, builds the point-to-point path. recv and
 * recv_next read a packet through TANet and extract its fields, and forward sends the current
 * packet on, by payload on a proxy TAN and by whole ANEP packet otherwise. FINISHED marks the end
 * of input. In this class run and process do nothing.
 */
import java.io.EOFException;
import java.io.IOException;

class Service extends Thread {

    static final boolean DBG = false;

    String name = "Default";
    String institution = "";
    String author = "";
    String date = "";
    String comment = "";
    String serverbroker = "localhost";
    TANet net;
    /**
     * Set true on EOF, and by recv at once for UDP. Version, I/O and timeout errors are only
     * printed and leave it false.
     */
    boolean FINISHED;

    public void run() { 
        if(DBG) System.out.println("run() in class Service !");
    }

    public void init(TANet net) {
        this.FINISHED = false;
        this.net = net;

        // Encodes net.serviceName with the platform default charset and stores the bytes back into
        // net.
        net.serviceNameinBytes = net.serviceName.getBytes();

        if (net.isANEP){
            // The path is built only in ANEP mode, from the proxy TAN id to the destination id.
            net.buildP2Ppath(net.proxyTANId, net.destId);
        }
   }

    public void recv() { 

        // For UDP, recv reads nothing and just marks the service finished.
        if(net.proto == TANet.UDP) {
            this.FINISHED = true;
            return;
        }

        try {
            net.recvANEPkt();
		    net.recoverInfoFromANEPkt();
        } catch (BadANEPversionException e) {
            System.err.println("Service : recvANEPkt() (tcp) : Received unsupported ANEP version exception : "+e);
        } catch (EOFException e) {
            if(DBG) e.printStackTrace();
            this.FINISHED = true;
        } catch (IOException e) {
            System.err.println("Service : recvANEPkt() : "+e);
            if(DBG) e.printStackTrace();
        } catch (InterruptedException e) {
            System.err.println("Service (recv) : timeout [>"+net.timeout+"]");
        } 
    }

    public void recv_next() { 

        try {
            // Unlike recv, this has no UDP shortcut and always reads through recvANEPkt_next.
            net.recvANEPkt_next();
            net.recoverInfoFromANEPkt();
        } catch (BadANEPversionException e) {
            System.err.println("Service : recvANEPkt() (tcp) : Received unsupported ANEP version exception : "+e);
        } catch (EOFException e) {
            if(DBG) e.printStackTrace();
            this.FINISHED = true;
        } catch (IOException e) {
            System.err.println("Service : recvANEPkt() : "+e);
            if(DBG) e.printStackTrace();
        } catch (InterruptedException e) {
            System.err.println("Service (recv) : timeout [>"+net.timeout+"]");
        } 
    }
	 
	/**
	 * Unlike the receive methods, send failures propagate to the caller as IOException.
	 */
	public void forward() throws IOException {
        if(net.isProxyTAN) {
            net.sendPayload_next(); // default
        } else {
            net.sendANEPkt_next();
        }
    }

    public void process() {} 

    // *** Getters 
    public ANEPacket getANEPkt() {
        // Hands out the packet object held by the bound TANet, so init must have run.
        return net.anepkt;
    }
    // *** /Getters ***/ 


    public String getInfo() {
        return "Sorry No Info to display for this serice!!";
    }
}
