/**
 * Pairs a Service with its creation time in milliseconds and a use counter, which ServiceManager
 * uses for age, hit reports and eviction of the oldest.
 */
class ServiceDefinition  {

    long birth;
    long hits=0;

    Service service;

    // **--> Methods <--**
    
    // *** Getters & Setters 
   void incHits() { this.hits++; }
    
   long getHits() { return hits; }
   long getBirth() { return birth; }
   long getAge_ms() { return (System.currentTimeMillis()-birth); }

   Service getService() { return service; }

    // *** Constructor ***
    ServiceDefinition(Service s) {
        this.birth=System.currentTimeMillis();
        this.service=s;
    }
}
