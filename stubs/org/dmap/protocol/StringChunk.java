// Stand-in for the DMAP library's string element, written for this project from its callers.
package org.dmap.protocol;

import java.nio.charset.Charset;

/**
 * A DMAP element whose payload is a UTF-8 string without terminator.
 */
public class StringChunk extends Chunk {

    private final String value;

    protected StringChunk(String tag, String value) {
        super(tag);
        this.value = value;
    }

    @Override
    public byte[] getPayload() {
        return value.getBytes(Charset.forName("UTF-8"));
    }
}
