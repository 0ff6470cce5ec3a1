/**
 * Thrown when a packet's ANEP version is not the one this node speaks.
 */
class BadANEPversionException extends Exception {

    BadANEPversionException(int version) {
        super("unsupported ANEP version " + version);
    }
}
