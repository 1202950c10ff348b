// Part of the AirPlay receiver stand-in: decodes the uncompressed ("escape") ALAC frames that
// eu.talvirix.util.codec.alac.AlacEncoder sends. Written for this project from its callers.
package eu.talvirix.standin;

/**
 * Decodes one ALAC frame made of a 16-bit stereo channel pair element with the escape flag (the
 * samples stored as they are) and the end tag. Other frames (compressed, mono, shifted bytes)
 * are refused with an IllegalArgumentException.
 */
public class AlacFrames {

    /** Samples in a frame without the partial-frame flag, as the SDP's fmtp announces. */
    private static final int FRAME_LENGTH = 352;

    /**
     * Returns the frame's PCM as 16-bit little-endian stereo, 4 bytes a sample.
     */
    public static byte[] decode(byte[] frame) {
        Bits bits = new Bits(frame);
        if (bits.read(3) != 1) {
            throw new IllegalArgumentException("Not a channel pair element");
        }
        bits.read(4);
        if (bits.read(12) != 0) {
            throw new IllegalArgumentException("Unused header bits set");
        }
        int header = bits.read(4);
        if ((header & 7) != 1) {
            throw new IllegalArgumentException("Not an uncompressed 16-bit frame");
        }
        int samples = (header & 8) != 0 ? bits.read(32) : FRAME_LENGTH;
        if (samples < 0 || samples > FRAME_LENGTH) {
            throw new IllegalArgumentException("Bad sample count " + samples);
        }
        byte[] pcm = new byte[samples * 4];
        for (int i = 0; i < pcm.length; i += 2) {
            int value = bits.read(16);
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        if (bits.read(3) != 7) {
            throw new IllegalArgumentException("No end tag");
        }
        return pcm;
    }

    private static class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] data) {
            this.data = data;
        }

        int read(int count) {
            if (pos + count > data.length * 8) {
                throw new IllegalArgumentException("Frame too short");
            }
            int value = 0;
            for (int i = 0; i < count; i++, pos++) {
                value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
            }
            return value;
        }
    }
}
