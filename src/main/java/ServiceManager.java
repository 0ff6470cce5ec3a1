/*
 * Keeps a registry of loaded services in a static Hashtable shared by every instance, keyed by
 * name and capped at NUMBER_MAX_OF_SERVICE entries. add records a service with its birth time, get
 * counts a hit, and delete and deleteLRU remove entries while keeping numberOfService in step.
 * deleteLRU evicts the entry with the earliest birth time, whatever its hits. download fetches a
 * service's class file from TAMANOIRd.serviceBroker when no readable local copy exists and writes
 * it to disk.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ServiceManager {

    static boolean DBG = false;

    static final int NUMBER_MAX_OF_SERVICE = 50;
    static int numberOfService = 0;

    /**
     * Shared by all ServiceManager instances, like numberOfService.
     */
    static Hashtable services = new Hashtable();

    int number() { 
        return numberOfService;
    } 

    /**
     * An unknown name makes services.get return null, so incHits throws NullPointerException;
     * callers need contains first.
     */
    Service get(String sname) {
        ServiceDefinition sdef = (ServiceDefinition)services.get(sname);
        sdef.incHits();
        return sdef.getService();
    }

 /* Cette méthode permet de télecharger un service :*/
    void download(String serviceName) { 

        String sname = serviceName;
        if (sname.startsWith("http:")) { // pseudo URL
            StringTokenizer stk = new StringTokenizer(sname, "/");
            stk.nextToken();
            stk.nextToken();
            sname = stk.nextToken();

            if (DBG) System.out.println("Service Manager: sn = "+sname);
        }

        // With the defaults the local check is for "./Foo.class"; the download runs only when that
        // file cannot be read.
        if (!(new File(TAMANOIRd.service_path+sname+TAMANOIRd.shared_obj_ext)).canRead()) {
            try {
                System.out.println("Loading "+serviceName+"service from "+TAMANOIRd.serviceBroker);
                URL url = new URL(TAMANOIRd.serviceBroker+"/"+sname+TAMANOIRd.shared_obj_ext);
                URLConnection connexion = url.openConnection();
                connexion.getContentType();
                int cl = connexion.getContentLength();

                InputStream in = connexion.getInputStream();
                // getContentLength is -1 when the length is unknown, and Math.max keeps the array
                // size from going negative.
                byte data[] = new byte[Math.max(cl, 0)];
                if (DBG) System.out.println("ServiceManager: cl = "+cl);
                int c = 0;
                int count = 0;
                // With no length given, all bytes are read here and cl equals count, so the loop
                // is skipped and the length check passes.
                if (cl < 0) cl = count = (data = in.readAllBytes()).length; // no length given: read to the end

                while (count<cl) {
                    c = in.read(data, count, cl-count);
                    if (DBG) System.out.println("ServiceManager:download(): count = "+count+", c = "+c);
                    // Read loops until cl bytes are in or the stream ends early (-1), which the
                    // count check below catches.
                    if (c < 0) break;
                    count += c;
                }
                in.close();
                if (count != cl) {
                    System.err.println("ServiceManager:download():Error: Only "+count+" bytes read");
                    System.err.println("but "+cl+" should be read.");
                    return; // a partial class is not kept
                }

                String currentFile = url.getFile();
                // Keeps only the part after the last slash and writes it relative to the working
                // directory.
                currentFile = currentFile.substring(((currentFile.lastIndexOf("/"))+1));
                if (DBG) System.out.println("currentFile = "+currentFile);
                FileOutputStream fout = new FileOutputStream(currentFile);
                fout.write(data);
                fout.close();
            } catch (FileNotFoundException e) {
                System.err.println("ServiceManager:download(): "+e);
            } catch (IOException e) {
                System.err.println("ServiceManager:download(): "+e);
            } 
       } else {
            if (DBG) {
                System.out.println("ServiceManager:download(): "+sname+
                                   " already available on local disk");
            } 
       }
    }

    boolean contains(String sname) { 
        return services.containsKey(sname);
    } 

    void delete(String name) {
        if (contains(name)) { 
            services.remove(name);
            // The count is decremented only when the key existed, so it stays equal to the table
            // size.
            numberOfService--;
        }
    } 

    /**
     * Starts from the current time and keeps the strictly smallest birth. On ties the first entry
     * enumerated wins, and an empty table yields "", which delete ignores unless "" is a key.
     */
    String findOlder() {
        long l = System.currentTimeMillis();
        String olderName = "";
        
        Enumeration me = services.keys();
        while (me.hasMoreElements()) {
            String name = (String) me.nextElement();
        ServiceDefinition s = (ServiceDefinition)services.get(name);
        if (l > s.getBirth()) {
            l = s.getBirth();
            olderName = name;
        } 
        } 
        return olderName;
    } 

   // Removes the oldest loaded service
    void deleteLRU()
    {
        delete(findOlder());
    }


    // Adding a new service
    int add(String sname, Service srv) {

        // Returns 0 when the cap is reached, otherwise the new count (1 to 50). Adding an existing
        // name replaces its entry but still increments the count.
        if (numberOfService == NUMBER_MAX_OF_SERVICE) return 0;
        services.put(sname, new ServiceDefinition(srv)); 
            numberOfService++;
        return numberOfService;
    } 

    // Displaying loaded services
    void display() {
        ServiceDefinition s;
        String name;
        long nbSec;
        int i = 1;

        System.out.println("Number of service(s) : "+numberOfService);

        // Hashtable enumeration order is unspecified, so the printed numbers follow enumeration
        // order, not load order.
        Enumeration me = services.keys();
        while (me.hasMoreElements()) {      
            name = (String) me.nextElement();
            s = (ServiceDefinition)services.get(name);
            nbSec = s.getAge_ms()/1000;
            System.out.println(i+") "+name+" : "+ s.getHits()+" times used, "+nbSec+" old seconds"); 
            i++;
        }  

    }

}
