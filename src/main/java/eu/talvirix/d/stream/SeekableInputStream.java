package eu.talvirix.d.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of a file's bytes that can move to any offset.
 */
public abstract class SeekableInputStream extends InputStream {

    /**
     * The next read starts at this byte offset.
     */
    public abstract void seek(long position) throws IOException;

    /**
     * The file's length in bytes.
     */
    public abstract long getLength();

    /**
     * A stream over bytes held in memory.
     */
    public static SeekableInputStream of(final byte[] data) {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new SeekableInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public int available() {
                return in.available();
            }

            @Override
            public void seek(long position) {
                in.reset();
                in.skip(position);
            }

            @Override
            public long getLength() {
                return data.length;
            }
        };
    }
}
