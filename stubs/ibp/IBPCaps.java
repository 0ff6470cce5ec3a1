// Stand-in for the IBP client library (outside code that no registry here serves): an in-process
// depot that keeps the written bytes in the capability's allocation. It contacts no host.
package ibp;

import java.io.IOException;

// an allocation of size bytes in a depot, and its capabilities
public class IBPCaps {

    IBPDepot depot;
    CapAttribute attr;
    byte[] data;
    int length = 0;

    public IBPCaps(IBPDepot depot, int size, CapAttribute attr, int a, int b) throws IBPException, IOException {
        if (size <= 0) throw new IBPException("allocation of " + size + " bytes refused");
        this.depot = depot;
        this.attr = attr;
        data = new byte[size];
    }

    public WriteCap getWriteCap() {
        return new WriteCap(this);
    }

    public ReadCap getReadCap() {
        return new ReadCap(this);
    }
}
