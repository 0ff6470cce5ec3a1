import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * simple server waiting for connections;
 * each query is handled in its own thread.
 *
 *
 */
class MapCenterS extends Service {
  static final boolean DBG = true;
  static int serverPort = 7654;
  

  /**
   * Constructor 
   */
  MapCenterS() {
    System.out.println("MapCenterS : build...");
  }

  /**
   * main loop
   */
  public void run() {
    ServerSocket ss;
    int ok = 0;

    System.out.println("MapCenter : Thread Start");

    name = "MapCenter Monitor";
    institution = "Example Lab";
    author = "jdoe";
    date = "2003";
    comment = "";
    serverbroker = "localhost";
     
    try {

      ss = new ServerSocket(serverPort);
      
      while(true) {
	System.out.println("MapCenter : waiting for connection on port " +
			   serverPort);

	Socket sc = ss.accept();
	
	// to avoid to loose some important connection we create
	// new thread
	new CatchQuery(sc).start() ;
      }    

    } catch(IOException e) {
      System.err.println("MapCenter: " + e);
    } 

    System.out.println("MapCenter : Thread done");
  }

  /**
   * sample function to process some data in payload
   */
  public void process() {
    // here we must insert or remove data in the payload
    // Knowing that net contains all sources and destinations

    // info about this service can be inserted here
    // as a copyright for example
  }

  /**
   * function to display some information of the service
   */
  public String getInfo() {
    return "<h1>No Info to display for " + name + " service</h1>";
  }

}
