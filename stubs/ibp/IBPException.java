// Stand-in for the IBP client library (outside code that no registry here serves): an in-process
// depot that keeps the written bytes in the capability's allocation. It contacts no host.
package ibp;

public class IBPException extends Exception {

    public IBPException(String message) {
        super(message);
    }
}
