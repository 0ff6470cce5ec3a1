/*
 * Listens on UDP port 5001 for ANEP packets and acts only on type-0 payloads whose sequence number
 * is still pending in the NS table. For each such packet it forwards the whole packet to every key
 * of LS and clears that number from NS and TS. The three tables are the objects held by the
 * Unicast_Sniffer passed in, so removals here are seen there. For each forwarded copy it appends a
 * line with the sequence number and the elapsed time, separated by a tab, to an output file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Repair_Recv extends Thread
{
	DatagramSocket ds;
	Hashtable NS, TS;
	Hashtable LS;
	Nack_Sender usend;
	ActiveSendUnicast asu;
	Unicast_Sniffer us;
	String File_Name = "Multicast-Repair.xls";
	File f;
	FileOutputStream out;
	
	/**
	 * Construction fails if port 5001 is taken; the output file is created, or truncated if it
	 * exists.
	 */
	public Repair_Recv(Unicast_Sniffer us) throws UnknownHostException,SocketException, FileNotFoundException
	{
		ds = new DatagramSocket(5001);
		NS = us.NS;
		TS = us.TS;
		LS = us.LS;
		this.us = us;
		asu = new ActiveSendUnicast();
		f = new File(File_Name);
		out = new FileOutputStream(f);
	}
	
	public void run()
	{
		byte[] buf = new byte[3655];
		DatagramPacket dp = new DatagramPacket(buf,buf.length);
		ANEPacket anep = null;
		DataInputStream dis = null;
		TANet net = new TANet();
    
		while (this.isAlive())
		{
			try
			{
				ds.receive(dp);
				long deb = new TimeC().TempsSys();
				anep = ANEPacket.unmarshall(dp.getData());
        ByteArrayInputStream bais = new ByteArrayInputStream(anep.payload);
        dis = new DataInputStream(bais);
        // The first int of the payload selects the message kind; only kind 0 is acted on.
        int type = dis.readInt();
        net.anepkt = anep;
        net.recoverInfoFromANEPkt();
        if (type==0)
        {
         // Fields are read in the sender's fixed order: an int, three longs of sequence numbers,
         // an int IP version and a long send time.
         dis.readInt();
         long seqnb = dis.readLong();
         long highestseqnb = dis.readLong();
         long lowestseqnb = dis.readLong();
         int ipVersion = dis.readInt();
         long timeSent = dis.readLong();
         // Keys are decimal strings of the sequence number, e.g. 42 is looked up as "42".
         if (NS.containsKey(Long.toString(seqnb)))
          {
	                  	  
               Enumeration e = LS.keys();
	           while (e.hasMoreElements())
	           {
	        	  String nom = (String)e.nextElement();// aqui tengo el nom de la persona al qual enviare el missing
	              
	              byte[] b = net.anepkt.marshall();
	              
              
	              NS.remove(Long.toString(seqnb));
	              TS.remove(Long.toString(seqnb));
	              long end = new TimeC().TempsSys();
			      // Each LS key is passed as the destination, with port 5001.
			      asu.write(nom,5001,b,b.length);
			      // deb and end both come from TimeC, and their difference is the handling time
			      // logged for this copy.
			      String chaine = ""+seqnb+'\t'+(end-deb)+'\n';
			      out.write(chaine.getBytes());
			   }
	    	  
	      }
			}     
	}
		 catch(IOException e){System.out.println(e);}
      catch(BadANEPversionException e){System.out.println(e);}
		}
	}
	

}
