// Stand-in for the DMAP library's item name element (minm, the track title), written for this
// project from its callers.
package org.dmap.protocol.chunks.items;

import org.dmap.protocol.StringChunk;

public class ItemName extends StringChunk {

    public ItemName(String value) {
        super("minm", value);
    }
}
