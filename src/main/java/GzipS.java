/*
 * Compresses or decompresses each packet's payload with gzip, forwards the result to the next
 * node, and counts the bytes sent and received. The first packet picks the direction. Unless it
 * ends in the mark 1 and starts with gzip's 1f 8b, it is compressed and zip becomes 1; otherwise
 * it is decompressed. Later packets follow that choice: they are compressed when zip is 1 and
 * decompressed otherwise, and only the first compressed packet gets the two trailing bytes. Each
 * pass sends with sendANEPkt_next and then blocks in recv() for the next packet, which the loop
 * handles next.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * compress service
 * compress/decompress pkt payload
 *
 *
 */

class GzipS extends Service {
  static final boolean DBG = true;
  int sods=0; // size of data sent
  int sodr=0; // size of data received
  byte[] bufout;
  byte[] bufoutend = new byte[10000];
  /**
   * Scratch space reused by every decompression; GUNZIPdata stops once it is full, so at most
   * TANet.MAX_SIZE bytes come out of one packet.
   */
  byte[] bufoutzip = new byte[TANet.MAX_SIZE]; // max packet size
  /**
   * Set to 1 only when the first packet is compressed; it then decides the direction for every
   * later packet.
   */
  int zip=0;
  int nbrPkts=0;
  int gun;
  
  
  /**
   * Constructor 
   */
  GzipS() {
      System.out.println("GzipS : build");
  }

  /**
   * main loop
   */
  public void run() {
    name = "Compression Gzip";
    institution = "Example Lab";
    author = "jdoe";
    date = "2003";
    comment = "";
    serverbroker = "localhost";
    
    try {
      // An IOException from any step inside the loop leaves it at once and falls through to
      // net.close().
      while (!super.FINISHED) {
        
        System.out.println(net.getANEPkt().payload.length);

        // Only the first packet is tested for the mark; its outcome fixes zip for the rest of the
        // run.
        if(nbrPkts==0){
            System.out.println("aneppaquet : "+net.getANEPkt().payload[net.getANEPkt().payload.length-1]);
            // compressed data: gzip's 1f 8b first, the mark 1 last
            if (net.getANEPkt().payload[net.getANEPkt().payload.length-1] != 1
                || net.getANEPkt().payload[0] != 0x1f || net.getANEPkt().payload[1] != (byte) 0x8b) {
                System.out.println("GzipS: Compression...");
                zip=1;
			    bufout = GZIPdata(net.getANEPkt().payload);
			    // Two extra slots: index bufout.length keeps the array default 0 and the last
			    // index gets the mark 1, so 500 gzip bytes give a 502-byte payload ending 0, 1.
			    bufoutend = new byte[bufout.length+2];
			    int i;
			    for ( i=0; i<bufout.length;i++){
			        bufoutend[i]=bufout[i];
                }
                int k;
                bufoutend[i+1]=1;
                byte[] buff2 = new byte[i+2];
                for (k=0; k<=(i+1); k++){
                    buff2[k] = bufoutend[k];
                }
                System.out.println("buff : " + buff2[buff2.length-1]);
                // Gain is the percent saved against the incoming payload: 1000 bytes compressed to
                // 300 give 100 - 30000/1000 = 70.
                double gain = 100.0 - (100.0 * bufout.length) / getANEPkt().payload.length;
			    System.out.println("GzipS : gain = " + gain);
                //forward pkt
                net.makeANEPkt(net.serviceNameinBytes, net.srcId.getBytes(), net.destId.getBytes(), net.lastId.getBytes(), net.proxyTANId.getBytes(), buff2);
                net.sendANEPkt_next();
		    
			    // receive results from xxx to compress service 
			    recv();
			    // sods counts what was just sent, while sodr adds the length of the payload net
			    // holds after recv() returned.
			    sods += buff2.length;
			    sodr += net.getANEPkt().payload.length;
                }
            else {
                    System.out.println("GzipS : Décompression...");
                    
                    gun = GUNZIPdata(net.getANEPkt().payload,bufoutzip);
                    bufout = new byte[gun];
                    for (int i=0; i < gun; i++){
                    	bufout[i] = bufoutzip[i];
                    	}
                    
                    // Here the output is the larger side, so growth shows as a negative gain: 300
                    // bytes expanding to 1000 give 100 - 100000/300, about -233.3.
                    double gain = 100.0 - (100.0 * bufout.length) / getANEPkt().payload.length;
                    System.out.println("GunzipS : gain = " + gain);
                    
                    //forward pkt
                    net.makeANEPkt(net.serviceNameinBytes, net.srcId.getBytes(), net.destId.getBytes(), net.lastId.getBytes(), net.proxyTANId.getBytes(), bufout);
                    net.sendANEPkt_next();
    		    
    			    // receive results from xxx to compress service 
    			    recv();
    			    sods += bufout.length;
    			    sodr += net.getANEPkt().payload.length;
            	}
        } 
        else{
            // After the first packet, zip other than 1 means every later packet is decompressed.
            if (zip != 1) {
                System.out.println("GzipS : Décompression....");
                gun = GUNZIPdata(net.getANEPkt().payload,bufoutzip);
                bufout = new byte[gun];
                for (int i=0; i < gun; i++){
                    	bufout[i] = bufoutzip[i];
                }
                
                double gain = 100.0 - (100.0 * bufout.length) / getANEPkt().payload.length;
                System.out.println("GunzipS : gain = " + gain);
                
                //forward pkt
                net.makeANEPkt(net.serviceNameinBytes, net.srcId.getBytes(), net.destId.getBytes(), net.lastId.getBytes(), net.proxyTANId.getBytes(), bufout);
                net.sendANEPkt_next();
    		    
    			    // receive results from xxx to compress service 
   			    recv();
   			    System.out.println("bufin size : "+net.getANEPkt().payload.length);
   			    System.out.println("bufout size : "+ gun + "  "+ bufout.length);
   			    //Warning size of buffer
   			    sods += bufout.length;
   			    sodr += net.getANEPkt().payload.length;
                
            }
            else {
			    System.out.println("GzipS: Compression....");
			    bufout = GZIPdata(net.getANEPkt().payload);
			    double gain = 100.0 - (100.0 * bufout.length) / getANEPkt().payload.length;
			    System.out.println("GzipS : gain = " + gain);
			    //forward pkt
			    net.makeANEPkt(net.serviceNameinBytes, net.srcId.getBytes(), net.destId.getBytes(), net.lastId.getBytes(), net.proxyTANId.getBytes(), bufout);
			    net.sendANEPkt_next();
		    
			    // receive results from xxx to compress service 
			    recv();
			    System.out.println("bufin size : "+net.getANEPkt().payload.length);
			    System.out.println("bufout size : "+bufout.length);
			    sods += bufout.length;
			    sodr += net.getANEPkt().payload.length;
            }
            
             	

                
        }
                

	nbrPkts++;  
      } // while
    } catch (IOException e) {
      System.err.println("GzipS : run() " + e);
    }
    net.close();

    System.out.println("GzipS : run() thread done.");
  }

  public void process() {
    // here we must insert or remove data in the payload
    // Knowing that net contains all sources and destinations

    // info about this service can be inserted here
    // as a copyright for example
  }


    /**
     * Returns the whole gzip stream for data, header and trailer included; close() must run before
     * toByteArray() because it finishes the deflater and writes the trailer.
     */
    public static byte[] GZIPdata(byte[] data) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream;
        byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        // class GZIPOutputStream extends DeflaterOutputStream
        // compress
        gzipOutputStream.write(data, 0, data.length);
        gzipOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Inflates data into buf and returns the number of bytes produced; anything beyond buf.length
     * is left unread. A payload that is not a gzip stream makes the GZIPInputStream constructor
     * throw an IOException.
     */
    public static int GUNZIPdata(byte[] data, byte[] buf) throws IOException {

      ByteArrayInputStream bis = new ByteArrayInputStream(data) ;
      GZIPInputStream gunzip = new GZIPInputStream(bis);
      System.out.println("bufin size before gunzip :" + data.length);
      // a single read may return only part of the data
      int total = 0;
      int n;
      // read returns -1 at end of stream, so the loop stops there or once total reaches
      // buf.length, which also keeps the requested length positive.
      while (total < buf.length && (n = gunzip.read(buf, total, buf.length - total)) > 0) {
          total += n;
      }
      System.out.println("bufout size after gunzip :" + buf.length);
      gunzip.close();
      return total;
    }

  /**
   * function to display some information of the service
   */
  public String getInfo() {
      return "<html><head><meta http-equiv=\"refresh\" content=\"3\">"
      + "<title>GzipS Informations</title>"
      + "<TABLE BORDER=4 CELLSPACING=2 CELLPADDING=2>"
      + "<tr><td>Data size received</td><td>" + sodr + "</td></tr>"
      + "<tr><td>Data size sent</td><td>" + sods + "</td></tr>";
  }

}
