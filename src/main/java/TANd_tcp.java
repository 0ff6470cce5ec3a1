/*
 * Accepts TCP connections and gives each one its own thread, which reads the first ANEP packet,
 * copies its options into the TANet's strings and dispatches it. dispatch is shared with TANd_udp.
 * It takes the text after the last '/' of the service name as the class name. The first time a
 * name is seen, it downloads, instantiates and registers the class while holding the service
 * manager's lock, evicting the least recently used entry when add returns 0. It then starts a new
 * instance of the registered class on the channel.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP daemon of the TAN: each accepted connection runs the service that its first ANEP packet
 * names, loaded on demand through the service manager.
 */
class TANd_tcp extends Thread {

    ServerSocket ss;
    /**
     * Passed to every TANet this daemon creates; TANd_raw clears it in its constructor, before run
     * accepts anything.
     */
    boolean isANEP = true;

    TANd_tcp(int port) {
        try {
            // The backlog is TAMANOIRd.queueSize; a null bind address listens on every local
            // address.
            ss = new ServerSocket(port, TAMANOIRd.queueSize, bindAddress());
            System.out.println(getClass().getName() + " : listening on TCP port " + port);
        } catch (IOException e) {
            System.err.println(getClass().getName() + " : port " + port + " : " + e);
            // A daemon that cannot bind its port stops the whole process.
            System.exit(1);
        }
    }

    // the -if address, else every address
    static InetAddress bindAddress() throws IOException {
        return TAMANOIRd.interfaceName == null ? null : InetAddress.getByName(TAMANOIRd.interfaceName);
    }

    public void run() {
        while (true) {
            try {
                // Declared final so the anonymous thread can capture it; each connection is served
                // on its own thread, so a slow service never blocks accept().
                final Socket s = ss.accept();
                new Thread() {
                    public void run() {
                        serve(s);
                    }
                }.start();
            } catch (IOException e) {
                System.err.println(getClass().getName() + " : accept() : " + e);
            }
        }
    }

    /**
     * On success the started service owns the socket; on any failure before that, the socket is
     * closed here.
     */
    void serve(Socket s) {
        TANet net = null;
        try {
            net = new TANet(s, isANEP);
            net.recvANEPkt();
            net.recoverInfoFromANEPkt();
            dispatch(net);
        } catch (Exception e) {
            System.err.println(getClass().getName() + " : " + e);
            try {
                s.close();
            } catch (IOException ce) { }
        }
    }

    // runs a fresh instance of the service that net's packet names, loading its class when new
    static void dispatch(TANet net) throws Exception {
        String name = net.serviceName.substring(net.serviceName.lastIndexOf('/') + 1);
        ServiceManager sm = TAMANOIRd.serviceManager;
        Service service;
        synchronized (sm) {
            if (!sm.contains(name)) {
                sm.download(net.serviceName);
                Service loaded = (Service) Class.forName(name).getDeclaredConstructor().newInstance();
                if (sm.add(name, loaded) == 0) {
                    sm.deleteLRU();
                    sm.add(name, loaded);
                }
                sm.display();
            }
            service = sm.get(name).getClass().getDeclaredConstructor().newInstance();
        }
        service.init(net);
        service.start();
    }
}
