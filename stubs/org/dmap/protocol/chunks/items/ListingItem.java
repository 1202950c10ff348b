// Stand-in for the DMAP library's listing item (mlit), written for this project from its callers.
package org.dmap.protocol.chunks.items;

import org.dmap.protocol.Chunk;
import org.dmap.protocol.DmapEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The "mlit" container: its payload is its elements, each encoded whole, in the order added.
 */
public class ListingItem extends Chunk {

    private final List<Chunk> chunks = new ArrayList<Chunk>();

    public ListingItem() {
        super("mlit");
    }

    public void add(Chunk chunk) {
        chunks.add(chunk);
    }

    @Override
    public byte[] getPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Chunk chunk : chunks) {
            byte[] encoded = DmapEncoder.encode(chunk, false);
            out.write(encoded, 0, encoded.length);
        }
        return out.toByteArray();
    }
}
