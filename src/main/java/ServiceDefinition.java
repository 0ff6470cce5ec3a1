class ServiceDefinition  {

    long birth;
    long hint=0;

    Service service;

    // **--> Methods <--**
    
    // *** Getters & Setters 
   void incHint() { this.hint++; }
    
   long getHint() { return hint; }
   long getBirth() { return birth; }
   long getAge_ms() { return (System.currentTimeMillis()-birth); }

   Service getService() { return service; }

    // *** Constructor ***
    ServiceDefinition(Service s) {
        this.birth=System.currentTimeMillis();
        this.service=s;
    }
}
