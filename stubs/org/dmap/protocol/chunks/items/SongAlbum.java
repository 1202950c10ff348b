// Stand-in for the DMAP library's song album element (asal), written for this project from its
// callers.
package org.dmap.protocol.chunks.items;

import org.dmap.protocol.StringChunk;

public class SongAlbum extends StringChunk {

    public SongAlbum(String value) {
        super("asal", value);
    }
}
