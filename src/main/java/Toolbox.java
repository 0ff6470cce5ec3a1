/**
 * Chronometer in microseconds, written in C (libToolbox, loaded by its user).
 */
public class Toolbox {

    public native void startChrono_micros();

    public native void stopChrono_micros();

    // time between the last start and stop, in microseconds
    public native long getChrono_micros();
}
