/*
 * Command-line ping tool: options are parsed into static fields, a payload buffer is filled, the
 * settings are printed, and then a worker thread is started. That thread opens a TANet connection
 * to the proxy and loops, building an ANEP packet, sending it and waiting for its reply. Each
 * iteration is timed in milliseconds, and the send and receive are also timed in microseconds with
 * the Toolbox chrono, while min and max are tracked. A summary of sent, received and timed-out
 * packets ends the run, as round-trip min/avg/max or, when delay is zero, as a bandwidth figure.
 * main and parseArgs set the static fields before start(), and run() reads them on the worker
 * thread.
 */
import java.io.IOException;

//************************************************************************
// Ping-TAN : sends ping packets through a proxy TAN and reports round-trip statistics
//************************************************************************
public class Pingtan extends Thread {
	final static String VERSION  = "0.1";
	final static boolean DBG     = true;
	/**
	 * Start value for timeMin; the summary compares against it to know whether any reply was
	 * timed.
	 */
	final static double INFINITE = 9999999.0;
	
	//------------------------------------------------------------------------
	static String serviceName       = "PingS";
	static String serviceBroker     = "http://203.0.113.124";
	static int    delay             = 500;
	static int    timeout           = 1000;                       	// Timeout in Ms
	static boolean infiniteLoop     = true;
    static String proxyTAN          = null;                           
    static int    proxyTANport      = 5432;
	static String interfaceName     = null;                       // For DNS
	/**
	 * run() builds a connection only for TANet.UDP or TANet.TCP, the two values parseArgs can
	 * assign.
	 */
	static int    proto             = TANet.TCP;                    // TCP protocol by default
	static String  destId		    = null;
	/**
	 * Zero means no -c option was given, and sendPingPackets then loops until the process is
	 * stopped.
	 */
	static int    nbrPingPackets    = 0;
	
	byte[] 		 srvNameinBytes;
	byte[] 		 srcIdinBytes,
					 	 destIdinBytes, 
					 	 lastIdinBytes,
					 	 proxyTANIdinBytes;
	/**
	 * Length of the payload array allocated in main; the delay-zero bandwidth formula multiplies
	 * it by 8 to get bits.
	 */
	static int    payloadSize = 4096;
	static byte[] payload;
	static Toolbox tb;			                                      
	TANet 		 net;
		
	static {
		// Runs when the class is initialized, before main; if the library cannot be found,
		// loadLibrary throws UnsatisfiedLinkError.
		System.loadLibrary("Toolbox");
	}

	Pingtan() {}
	
	static void usage() {
		System.out.println("Pingtan - v " + VERSION);
		System.out.println("------------------------");
		System.out.println("Usage : Pingtan [-h] [-size s] [-delay d] [-port p] [-to timeout]");
		System.out.println("        [-udp | -tcp] [-c count] -tan proxyTAN -t target");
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
		System.out.println("  -c count : send count ping packets and exit");
		System.out.println("  -if IP   : local adress (for DNS problem)");
		System.out.println("ex: ...");
		System.out.println();
	}
	
	//------------------------------------------------------------------------
	// parse args
	static void parseArgs (String args[]) {
		int i;		
		
		if (args.length == 0) {
			usage();
			System.exit(1);
		}
		
		// Value options consume the next argument through ++i, so a missing value throws
		// ArrayIndexOutOfBoundsException and a non-numeric one makes parseInt throw
		// NumberFormatException. Later options override earlier ones, so "-udp -tcp" ends with
		// TCP.
		for (i = 0; i < args.length; i++ ) 			{
			if (args[i].equals("--help") || args[i].equals("-h")) {
				//===========================================================
				usage();
				System.exit(1);	// in all cases
			} // end help
			
			else if (args[i].equals("-size")){
				payloadSize = Integer.parseInt(args[++i]);
			}
			
			else if (args[i].equals("-delay")){
				delay = Integer.parseInt(args[++i]);
			}
			
			else if (args[i].equals("-port")){
				proxyTANport = Integer.parseInt(args[++i]);
			}
			
		    else if (args[i].equals("-tan")){
			    proxyTAN = args[++i];
		    }
		
			else if (args[i].equals("-udp"))
				proto = TANet.UDP;
			
			else if (args[i].equals("-tcp"))
				proto = TANet.TCP;
			
			else if (args[i].equals("-to")){
				timeout = Integer.parseInt(args[++i]);
			}
			
			else if (args[i].equals("-c")){
				nbrPingPackets = Integer.parseInt(args[++i]);
			}
				
			else if (args[i].equals("-t")){
				destId = args[++i];
		    }
		    
		   else if (args[i].equals("-if")){
			    interfaceName = args[++i];
		    }
		   
			else {
				//===========================================================
				System.out.println("Invalid argument : " + args[i]);
				usage();
				System.exit(1);
			}
		} // end for args		

	}
	
	// --------------------------------------------------------
	// display current configuration settings
	public static void displayOptions(){
		//-----------------------------------------
		System.out.println("Service Name   : " + serviceName);
		System.out.println("Service Broker : " + serviceBroker);
		System.out.println("Delay          : " + delay);
		System.out.println("proxy TAN      : " + proxyTAN);
		System.out.println("port  TAN      : " + proxyTANport);
		System.out.println("target         : " + destId);
		System.out.print	("Protocole      : ");
		switch (proto){
			case TANet.UDP: System.out.println("UDP"); break;
			case TANet.TCP: System.out.println("TCP"); break;
			default :       System.out.println("unknown");
		}
		System.out.println("Payload size : " + payloadSize);
		System.out.println("Timeout (ms) : " + timeout);
		//-----------------------------------------
	}
	
	//-----------------------------------------------------------	
	// send ping packets
	public int sendPingPackets(){
		// encore des conversions !
		srvNameinBytes   = serviceName.getBytes();
	
	// Relies on run() having created net before this method is called.
	System.out.println("net.srcId = " + net.srcId );	
    srcIdinBytes     = net.srcId.getBytes();
   	destIdinBytes    = destId.getBytes();
    // The last-id array is the same array object as the source id.
    lastIdinBytes    = srcIdinBytes;
	proxyTANIdinBytes = proxyTAN.getBytes();

		int count = 0;                  // Number of sent packets
		int    countR       = 0;
		int    timeoutCount = 0;
		long   timeEnd    = 0;
		double timeTm    = 0;
		long   timeStart = 10;
		double timeAvg   = 0.0;
		double timeMin   = INFINITE;
		double timeMax   = 0;

        // calculate the number of packets to send
        int nbrOfPackets = nbrPingPackets;
        
        // infinite loop if no number of packets specified
        if (nbrPingPackets != 0) infiniteLoop = false;
        
        long start = System.currentTimeMillis();

		while (nbrOfPackets > 0 || infiniteLoop) {
			try {
				timeStart = System.currentTimeMillis();
				net.makeANEPkt(	srvNameinBytes,
													srcIdinBytes,
													destIdinBytes,
													lastIdinBytes,
													proxyTANIdinBytes,	
													payload);
				
				// With delay zero, timeEnd is read right after the packet is built, so timeTm
				// measures only packet creation. With a delay, timeEnd is read after the reply, so
				// timeTm is the full round trip.
				if (delay == 0) timeEnd = System.currentTimeMillis();
                
                // The chrono brackets only the send and the receive, independently of the
                // millisecond readings.
                tb.startChrono_micros();
				net.sendANEPkt();		
				count++;                                    // increment sent pkts counter
				net.recvANEPkt();
				countR++;
				tb.stopChrono_micros();
				
				if (delay != 0) timeEnd = System.currentTimeMillis();
	                                 
				// Both readings come from currentTimeMillis, so timeTm is always a whole number of
				// milliseconds.
				timeTm = (timeEnd - timeStart);
				
				if ( timeTm < timeMin )  timeMin = timeTm;
				if ( timeTm > timeMax )  timeMax = timeTm;

				if (delay != 0){
					System.out.println("Pingtan : #" + count + " round-trip min/max = " 
					                      + timeMin + "/" + timeMax + " ms   time= "  + (timeTm)+ " ms");
				}

				if(delay != 0)System.out.println("microsecondes = " + tb.getChrono_micros());
							
				// In endless mode neither the sum nor the counter changes, so timeAvg stays 0.
				if  (infiniteLoop)  {
					// do NOT accumulate timers
				}
				else {
					// timeAvg holds a running sum here; it is divided by countR only when printed.
					timeAvg = timeAvg + timeTm;               // accumulate sum of round trip times in average                    
					nbrOfPackets--;                   // do NOT test agains <0				
				}
			
                if (delay !=0){
					try {
						Thread.sleep(delay);
					} catch(InterruptedException e) {}
				}

				
				
			} catch(BadANEPversionException e) {
			    System.err.println (
			    "Pingtan : recvANEPkt() : Received unsupported ANEP version exception : " 
			    + e);
			    
		    } catch(IOException e) {
			    // If the send succeeded before the failure, count was already incremented but
			    // countR was not, so the summary reports that packet as lost.
			    System.err.println ("Pingtan : recvANEPkt() : " + e);
			    timeoutCount++;
			   	if(!infiniteLoop) nbrOfPackets--; 
				
			} catch ( InterruptedException e ) {
				System.err.println ("Pingtan : timeout [>" + timeout + "]");
				timeoutCount++;                    				
			}
			
		}

		// end minus start spans the whole loop, sleeps included.
		long end = System.currentTimeMillis();

		System.out.println("--- " + destId +  " Pingtan statistics ---");
		System.out.println(count + " packets transmitted, " + countR  + " packets received, " + (count - countR)  + " packets loss" );

		if (delay == 0) {
		   System.out.println("Total time consuming by packets creation = " + timeAvg + " ms (is about of)");
		   
		   // Half the elapsed time, less the summed creation time, is the divisor. Example: 2000
		   // ms elapsed, 100 ms of creation, and 50 replies of 4096 bytes give time 1000, then
		   // 50000/900 ≈ 55.6 pkts/s and 1638400/900000 ≈ 1.82 Mbit/s.
		   double time       = (end - start)/2.0;  // en ms
		   double bandwidth  = 0.0;
		   double bandwidthM = 0.0;
		   bandwidth  = 1000*countR/(time - timeAvg);           // pkts/seconde
           bandwidthM = (countR*payloadSize*8)/((time - timeAvg)*1000.0); // les donnees en Mbits
           System.out.println("Bandwidth = " + bandwidth  + " Pkts/s,  " +  bandwidthM + " Mbit/s");
		}
		else if (timeMin != INFINITE){
			System.out.println("round-trip min/avg/max = " + timeMin + "/" 
			                   + (timeAvg/countR) + "/" + timeMax + " ms");
		}
		System.out.println(timeoutCount + " timeout occurs.");	
		return 0;	
	}
	

	/**
	 * Runs on the started thread: it opens the connection with the chosen protocol, runs the ping
	 * loop to completion, then closes the connection.
	 */
	public void run(){
		switch (proto){
			case TANet.UDP: net = new TANet(TANet.UDP, proxyTAN, proxyTANport, timeout, interfaceName); break;
			case TANet.TCP: net = new TANet(TANet.TCP, proxyTAN, proxyTANport, timeout, interfaceName); break;
		}	
		sendPingPackets ();
		net.close();
	}

	//-----------------------------------------------------------
	public static void main (String args[]){
		
		// parseArgs exits the process on -h, on an unknown option or when there are no arguments.
		parseArgs(args);

		// Test mandatory parameters otherwise display usage
		if(proxyTAN == null || destId == null) 
		{
			usage();
			System.exit(1);
		}	
		
		
		// Every byte gets the same constant, and this one array is passed with every packet.
		payload = new byte [payloadSize];
		for (int i=0; i< payloadSize; i++) {
			payload[i] = (byte) 0x55;
		}
		
		displayOptions();
		// tb is assigned before start(), so the worker thread finds it set when it uses the
		// chrono.
		tb = new Toolbox();
	    new Pingtan().start();
	}

}
