import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An ANEP packet, big-endian: version, flags, type id, header length (32-bit words), packet length
 * (bytes); then five text options (service name, source id, destination id, last-hop id, proxy
 * TAN id), each a type, a length in words with its own head, the value and zero padding; then the
 * payload.
 */
class ANEPacket {

    static final int VERSION = 1;
    static final int TYPE_ID = 0x7A4E;
    static final int NB_OPTIONS = 5;

    byte[][] options;
    byte[] payload;

    ANEPacket(byte[] serviceName, byte[] srcId, byte[] destId, byte[] lastId, byte[] proxyTANId,
              byte[] payload) {
        this.options = new byte[][] {serviceName, srcId, destId, lastId, proxyTANId};
        this.payload = payload;
    }

    static int padded(int length) {
        return (length + 3) & ~3;
    }

    byte[] marshall() {
        int headerLength = 8;
        for (int i = 0; i < NB_OPTIONS; i++) headerLength += 4 + padded(options[i].length);

        ByteBuffer b = ByteBuffer.allocate(headerLength + payload.length);
        b.put((byte) VERSION).put((byte) 0).putShort((short) TYPE_ID);
        b.putShort((short) (headerLength / 4)).putShort((short) (headerLength + payload.length));
        for (int i = 0; i < NB_OPTIONS; i++) {
            int length = padded(options[i].length);
            b.putShort((short) (i + 1)).putShort((short) (1 + length / 4)).put(options[i]);
            b.position(b.position() + length - options[i].length); // zero padding
        }
        b.put(payload);
        return b.array();
    }

    // reads the packet at the start of buf, which may hold more bytes than the packet
    static ANEPacket unmarshall(byte[] buf) throws IOException, BadANEPversionException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        int version = in.readUnsignedByte();
        if (version != VERSION) throw new BadANEPversionException(version);
        in.readByte();
        in.readShort();
        int headerLength = in.readUnsignedShort() * 4;
        int packetLength = in.readUnsignedShort();

        byte[][] options = new byte[NB_OPTIONS][];
        for (int i = 0; i < NB_OPTIONS; i++) {
            in.readShort();
            byte[] value = new byte[in.readUnsignedShort() * 4 - 4];
            in.readFully(value);
            int length = value.length;
            while (length > 0 && value[length - 1] == 0) length--;
            options[i] = new byte[length];
            System.arraycopy(value, 0, options[i], 0, length);
        }
        byte[] payload = new byte[packetLength - headerLength];
        in.readFully(payload);
        return new ANEPacket(options[0], options[1], options[2], options[3], options[4], payload);
    }
}
