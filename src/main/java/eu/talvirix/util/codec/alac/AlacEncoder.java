package eu.talvirix.util.codec.alac;

/**
 * Packs 16-bit stereo PCM into ALAC frames as announced in the SDP (fmtp 352 0 16 40 10 14 2 255
 * 0 0 44100: 352 samples a frame, 16 bits, 2 channels). Each frame is an uncompressed ("escape")
 * channel pair element: element tag 1 (3 bits), instance tag 0 (4 bits), 12 unused bits, the
 * partial-frame flag, 2 bits of shifted bytes (0) and the escape flag 1; with the partial flag a
 * 32-bit sample count; then the samples left, right, left, ... as 16-bit values and the end tag 7
 * (3 bits), padded to a whole byte. 352 samples give 1412 bytes.
 */
public class AlacEncoder {

    private static final int FRAME_LENGTH = 352;

    /**
     * Encodes the little-endian PCM in pcm (4 bytes a sample) into out, which must hold
     * pcm.length + 8 bytes, and returns the frame's length in bytes.
     */
    public int encode(byte[] pcm, byte[] out) {
        int samples = pcm.length / 4;
        int pos = write(out, 0, 1, 3);
        pos = write(out, pos, 0, 4 + 12);
        pos = write(out, pos, samples == FRAME_LENGTH ? 1 : 9, 4);
        if (samples != FRAME_LENGTH) {
            pos = write(out, pos, samples, 32);
        }
        for (int i = 0; i < samples * 4; i += 2) {
            pos = write(out, pos, (pcm[i + 1] << 8) | (pcm[i] & 0xff), 16);
        }
        pos = write(out, pos, 7, 3);
        // Clear the padding bits of the last byte.
        return (write(out, pos, 0, (8 - pos % 8) % 8) + 7) / 8;
    }

    /**
     * Nothing is held between frames.
     */
    public void release() {
    }

    private static int write(byte[] out, int pos, int value, int bits) {
        for (int i = bits - 1; i >= 0; i--, pos++) {
            int mask = 0x80 >>> (pos & 7);
            if (((value >>> i) & 1) != 0) {
                out[pos >> 3] |= mask;
            } else {
                out[pos >> 3] &= ~mask;
            }
        }
        return pos;
    }
}
