import java.io.ByteArrayOutputStream;

/**
 * Writes values into a byte stream.
 */
class Marshalling {

    static void putByte(ByteArrayOutputStream out, byte b) {
        out.write(b);
    }
}
