// Stand-in for the IBP client library (outside code that no registry here serves): an in-process
// depot that keeps the written bytes in the capability's allocation. It contacts no host.
package ibp;

import java.io.IOException;

public class WriteCap {

    IBPCaps caps;

    WriteCap(IBPCaps caps) {
        this.caps = caps;
    }

    // appends len bytes of buf to the allocation; returns the bytes written
    public long write(byte[] buf, int len) throws IBPException, IOException {
        synchronized (caps) {
            if (caps.length + len > caps.data.length)
                throw new IBPException("write of " + len + " bytes past the " + caps.data.length
                        + "-byte allocation (" + caps.length + " used) in " + caps.depot.host);
            System.arraycopy(buf, 0, caps.data, caps.length, len);
            caps.length += len;
            return len;
        }
    }
}
