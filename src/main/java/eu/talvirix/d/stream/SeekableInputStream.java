package eu.talvirix.d.stream;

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
}
