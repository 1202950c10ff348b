package eu.talvirix.util.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns 16-bit little-endian PCM (the WAV byte order) into big-endian LPCM (audio/L16) by
 * swapping the two bytes of every sample. A read that ends inside a sample keeps the rest of it
 * for the next read.
 */
public class LpcmStream extends FilterInputStream {

    private final byte[] pair = new byte[2];
    private int pairPos = 2;

    public LpcmStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        if (pairPos == 2) {
            int low = in.read();
            if (low < 0) {
                return -1;
            }
            int high = in.read();
            // A lone last byte is passed on as it is.
            pair[0] = (byte) (high < 0 ? low : high);
            pair[1] = (byte) low;
            pairPos = high < 0 ? 1 : 0;
        }
        return pair[pairPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pairPos < 2 || len == 1) {
            int c = read();
            if (c < 0) {
                return -1;
            }
            b[off] = (byte) c;
            return 1;
        }
        int read = in.read(b, off, len & ~1);
        if (read < 0) {
            return -1;
        }
        for (int i = off; i + 1 < off + read; i += 2) {
            byte low = b[i];
            b[i] = b[i + 1];
            b[i + 1] = low;
        }
        if (read % 2 != 0) {
            // The last byte is a sample's low byte: put its high byte first, keep the low byte.
            int high = in.read();
            if (high >= 0) {
                pair[1] = b[off + read - 1];
                pairPos = 1;
                b[off + read - 1] = (byte) high;
            }
        }
        return read;
    }
}
