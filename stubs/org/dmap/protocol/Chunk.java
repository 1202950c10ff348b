// Stand-in for the DMAP (Digital Media Access Protocol) library's chunk type, written for this
// project from its callers (AirPlayDeviceEntry's track metadata).
package org.dmap.protocol;

/**
 * One DMAP element: a four-letter tag and a payload.
 */
public abstract class Chunk {

    private final String tag;

    protected Chunk(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public abstract byte[] getPayload();
}
