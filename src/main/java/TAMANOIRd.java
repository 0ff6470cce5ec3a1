/*
 * Starts the node daemon. main parses the command line into static settings and then builds a
 * TAMANOIRd, whose constructor prints a banner, sets the service file extension to .class, loads
 * the routing table for the local address and launches the TCP, raw and UDP daemons. The static
 * fields hold shared configuration: ServiceManager.download reads serviceBroker, service_path and
 * shared_obj_ext from here, and the per-protocol counters and queueSize are kept here as statics.
 * parseArgs must run first, because port and table_dat are read when the route and daemons are
 * built.
 */
import java.util.Properties;

public class TAMANOIRd {
   
    static final int VERSION = 0;
    static final int SUB_VERSION = 3;

    static boolean DBG = false;
    static final boolean RUN_IN_JVM = true;
       
    static int port = 5432;
    static final String SERVICE_BROKER_ADDRESS = "203.0.113.124";
    static String frontendName  = null;
    static String interfaceName = null;

    // Default input files
    static String table_dat = "../route/table.dat";
   
    static Route route;

    static ServiceManager serviceManager = new ServiceManager();

    // default
    static String serviceBroker = "http://"+SERVICE_BROKER_ADDRESS;

    static String service_path = "./";

    /**
     * Stays null until the constructor sets it; string concatenation in ServiceManager.download
     * would then append "null".
     */
    static String shared_obj_ext;

    // UDP Service counter
    static long recv_udp_counter = 0;
    static long send_udp_counter = 0;
    static long outputsize_udp_counter = 0;
    static long inputsize_udp_counter = 0;

    // TCP Service counter
    static long recv_tcp_counter = 0;
    static long send_tcp_counter = 0;
    static long outputsize_tcp_counter = 0;
    static long inputsize_tcp_counter = 0;

    static int queueSize = 100;

    public TAMANOIRd() {

        display_intro();

        // Set before the daemons start, so any download they trigger looks for .class files.
        shared_obj_ext = ".class"; // RUN is JVM

        // TAN routing table
        route = new Route(TANet.getlocalInetAddress(), table_dat);
        
        // TCP, RAW and UDP daemons
        new TANd_tcp(port).start();
        // The raw daemon takes the next port, so "-p 6000" puts TCP and UDP on 6000 and raw on
        // 6001.
        new TANd_raw(port+1).start();
        new TANd_udp(port);
        
    }

    static void display_intro() {
        System.out.println();
        System.out.println("*-------------------*");
        System.out.println("| TAMANOIRd - v 0.3 |");
        System.out.println("*-------------------*");

        Properties props = System.getProperties();
        System.out.print("Java version = "+props.getProperty("java.version"));
        if (RUN_IN_JVM) System.out.println(" [running in a JVM]");
        else System.out.println();
        System.out.println("System = "+props.getProperty("os.name")+" "
                    +props.getProperty("os.version")+"/"
                    +props.getProperty("os.arch"));
        System.out.println();
    }

    static void usage() {
        System.out.println("Usage : TAMANOIRd [-sb name] [-p port] "
                   +"[-r table.dat] [--help] -fe name");
        System.out.println();
        System.out.println("-sb ip : service broker hostname");
        System.out.println("-fe ip : front-end name (used with LVS)");
        System.out.println("-if ip : for multi IP system (used with loopback addresses for local test)");
    }

    static void parseArgs(String argv[]) {
        int i=0;

        // Each option with a value advances i to consume it. Such an option given last throws
        // ArrayIndexOutOfBoundsException, and a non-numeric -p throws NumberFormatException.
        for(i=0; i<argv.length; i++) {
            if(argv[i].equals("--help") || argv[i].equals("-h")) {
                usage();
            // Help exits with status 1, as an invalid argument does.
            System.exit(1);
            } else if(argv[i].equals("-p")) {
                i++;
                port = Integer.parseInt(argv[i]);
            } else if(argv[i].equals("-r")) {
                i++;
                table_dat = argv[i];
            } 
            else if (argv[i].equals("-sb")) {
                i++;
                serviceBroker = "http://"+argv[i];
            } else if (argv[i].equals("-fe")) {
                i++;
                frontendName = argv[i];
            } else if (argv[i].equals("-if")) {
                i++;
                interfaceName = argv[i];
            } else {
                System.out.println("Invalid argument : "+argv[i]);
                usage();
                System.exit(1);
            } 
        }
    } 

    public static void main(String argv[]) { 
        // Arguments are parsed before construction because the constructor reads port and
        // table_dat.
        parseArgs(argv);
        new TAMANOIRd();
    }
}
