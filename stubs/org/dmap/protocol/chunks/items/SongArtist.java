// Stand-in for the DMAP library's song artist element (asar), written for this project from its
// callers.
package org.dmap.protocol.chunks.items;

import org.dmap.protocol.StringChunk;

public class SongArtist extends StringChunk {

    public SongArtist(String value) {
        super("asar", value);
    }
}
