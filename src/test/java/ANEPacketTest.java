/*
 * Checks ANEP marshalling: word padding of the options, the header length and packet length
 * fields, reading a packet back from a longer buffer, and refusing another version.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ANEPacketTest {

    @Test
    public void optionsArePaddedToWordsAndReadBackFromALongerBuffer() throws Exception {
        byte[] payload = {1, 2, 3, 4, 5};
        byte[] bytes = new ANEPacket("FwdS".getBytes(), "127.0.0.1".getBytes(), "10.1.2.3".getBytes(),
                "a".getBytes(), "".getBytes(), payload).marshall();
        // 8 + (4+4) + (4+12) + (4+8) + (4+4) + 4 header bytes, then the payload
        assertEquals(56 / 4, bytes[5]);
        assertEquals(56 + 5, bytes[7]);

        // The buffer is padded to 4000 zero bytes: the padding is stripped from each option and
        // the bytes beyond the packet length are never read.
        ANEPacket p = ANEPacket.unmarshall(Arrays.copyOf(bytes, 4000));
        assertArrayEquals("127.0.0.1".getBytes(), p.options[1]);
        assertArrayEquals("a".getBytes(), p.options[3]);
        assertArrayEquals(new byte[0], p.options[4]);
        assertArrayEquals(payload, p.payload);
    }

    @Test(expected = BadANEPversionException.class)
    public void anotherVersionIsRefused() throws Exception {
        byte[] bytes = new ANEPacket(new byte[1], new byte[1], new byte[1], new byte[1], new byte[1],
                new byte[1]).marshall();
        // Only the version byte changes, so the version check alone causes the failure.
        bytes[0] = 2;
        ANEPacket.unmarshall(bytes);
    }
}
