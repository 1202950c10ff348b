// Stand-in for the DMAP library's encoder, written for this project from its callers: the DMAP
// tagged encoding of application/x-dmap-tagged bodies.
package org.dmap.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Writes a chunk as its 4-byte ASCII tag, its payload's length as a 4-byte big-endian number and
 * the payload.
 */
public class DmapEncoder {

    /**
     * With payloadOnly the chunk's own tag and length are left out (e.g. only a container's
     * elements).
     */
    public static byte[] encode(Chunk chunk, boolean payloadOnly) {
        byte[] payload = chunk.getPayload();
        if (payloadOnly) {
            return payload;
        }
        return ByteBuffer.allocate(8 + payload.length)
                .put(chunk.getTag().getBytes(Charset.forName("US-ASCII")))
                .putInt(payload.length)
                .put(payload)
                .array();
    }
}
