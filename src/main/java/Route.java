/*
 * Keeps a next-hop table for the local host, loaded from a text file of lines of the form "me to
 * next". It answers which address to forward to for a given destination. The constructor sets the
 * static localhost and reloads the table, so every instance shares one table and the last
 * construction wins. Lookups scan entries in file order and return the first match.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Route
{
  final static boolean DBG = false;

  static InetAddress localhost;
	
  static Vector routeTable; // vector containing object of class Entry

  Route(InetAddress localhost, String routeTableFileName)
  { 
    this.localhost = localhost;
    updateRouteTableFromFile(routeTableFileName);
  }


  static void display()
  {
    System.out.println("Route : to -> next");
    Enumeration e = routeTable.elements();
    Entry tmpEntry ;
    while(e.hasMoreElements())
    {
      tmpEntry = (Entry)e.nextElement();
      System.out.println("Route : "+tmpEntry.to.toString()+" -> "+tmpEntry.next.toString());
    }
    System.out.println("Route : "+routeTable.size()+" entries.");
  }

  
  /**
   * Linear search using InetAddress.equals; returns null when no entry matches, e.g. a destination
   * absent from the file.
   */
  static InetAddress routeToNode(InetAddress to)
  {
    Enumeration e = routeTable.elements();
    Entry tmpEntry ;
    while(e.hasMoreElements())
    {
      tmpEntry = (Entry)e.nextElement();
      if (tmpEntry.to.equals(to))
        return tmpEntry.next;
    }
    return null;
  }

  
  // take a host name in parameter and return the next InetAdress
  static InetAddress routeToNode(String hostName)
  {
    try
    {
      // The name is resolved first; an unknown host is logged and yields null, the same result as
      // a missing route.
      return routeToNode(InetAddress.getByName(hostName));
    }
    catch (UnknownHostException uhe)  {
        System.err.println("Route : "+uhe);
        return null;
    }
  }

  
  // read a route file
  static void updateRouteTableFromFile(String fileName)
  {
    // The table is replaced before reading, so a failed read leaves it empty or partial.
    routeTable = new Vector(); // clear the table
   
    try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
    {
      String line=null;
    
      while((line=br.readLine())!=null)
      {
        line = line.trim();
        
        // ignore comments and empty lines
        if (line.startsWith("#") || line.length()==0) continue;

        // Tokens are split on whitespace; e.g. on hostA the line "hostA hostB hostC" adds the
        // route hostB -> hostC, while lines whose first token is another host are skipped.
        StringTokenizer st = new StringTokenizer(line);
          
        // read the line
        String me = st.nextToken();
                
        // is it me ?
        if (InetAddress.getByName(me).equals(localhost)) 
        {
          // Lines with fewer than two tokens after the first are skipped; tokens beyond the third
          // are ignored.
          if (st.countTokens() < 2) continue; // not "me to next"

          String to = st.nextToken();
        
          String next = st.nextToken();
        
          routeTable.addElement(new Entry(InetAddress.getByName(to), 
                                          InetAddress.getByName(next)));
        }
      }
    }
    catch(UnknownHostException uhe) {
      // An unresolvable name on any line stops reading the rest of the file, keeping only the
      // entries added so far.
      System.out.println("Route : "+uhe);
    }
    catch(IOException ioe) {
      System.out.println("Route : (updateRouteTableFromFile) "+ioe);
      // A missing or unreadable route file ends the whole process.
      System.exit(1);
    }
  }
    

}
