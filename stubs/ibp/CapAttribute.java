// Stand-in for the IBP client library (outside code that no registry here serves): an in-process
// depot that keeps the written bytes in the capability's allocation. It contacts no host.
package ibp;

public class CapAttribute {

    int duration, reliability, type;

    public CapAttribute(int duration, int reliability, int type) {
        this.duration = duration;
        this.reliability = reliability;
        this.type = type;
    }
}
