/**
 * System clock in ms.
 */
class TimeC {

    long TempsSys() {
        return System.currentTimeMillis();
    }
}
