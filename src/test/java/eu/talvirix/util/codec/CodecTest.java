package eu.talvirix.util.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.talvirix.d.stream.SeekableInputStream;
import eu.talvirix.standin.AlacFrames;
import eu.talvirix.util.codec.alac.AlacEncoder;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.dmap.protocol.DmapEncoder;
import org.dmap.protocol.chunks.items.ItemName;
import org.dmap.protocol.chunks.items.ListingItem;
import org.dmap.protocol.chunks.items.SongAlbum;
import org.dmap.protocol.chunks.items.SongArtist;
import org.junit.Test;

/**
 * track.ogg: 1.5 s (66150 samples) of 44.1 kHz stereo, a chirp from 440 Hz on the left and
 * 660 Hz on the right, made with oggenc -q -1 and its packets put eight to a page, so that a
 * seek crosses pages.
 */
public class CodecTest {

    @Test
    public void wavHeaderIsRiffForPcm() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WavHeader((short) 1, (short) 2, 44100, (short) 16, 1000).writeTo(out);
        assertEquals("52494646" + "0c040000" + "57415645" + "666d7420" + "10000000" + "0100" + "0200"
                + "44ac0000" + "10b10200" + "0400" + "1000" + "64617461" + "e8030000", hex(out.toByteArray()));
    }

    @Test
    public void lpcmSwapsEverySampleAcrossShortReads() throws IOException {
        byte[] wav = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // The source hands out 3 bytes at most, so samples are split between reads.
        InputStream source = new FilterInputStream(new ByteArrayInputStream(wav)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        LpcmStream lpcm = new LpcmStream(source);
        assertEquals(2, lpcm.read());
        assertArrayEquals(new byte[] {1, 4, 3, 6, 5, 8, 7, 10, 9}, readAll(lpcm, 4));
    }

    @Test
    public void oggDecodesToStereoPcm() throws IOException {
        OggDecodingInputStream ogg = open();
        assertEquals(66150, ogg.totalSamples());
        byte[] pcm = readAll(ogg, 4096);
        assertEquals(66150 * 4, pcm.length);
        assertEquals(1500, ogg.tellMs());
        // Both channels carry their tone at about 8000 / sqrt(2) RMS, and they differ.
        double left = 0, right = 0;
        for (int i = 0; i < pcm.length; i += 4) {
            left += Math.pow((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff)), 2);
            right += Math.pow((short) ((pcm[i + 3] << 8) | (pcm[i + 2] & 0xff)), 2);
        }
        assertEquals(5657, Math.sqrt(left / 66150), 600);
        assertEquals(5657, Math.sqrt(right / 66150), 600);
        assertTrue(Math.abs(left - right) > 1e6);
    }

    @Test
    public void oggSeeksToTheSamePcm() throws IOException {
        byte[] full = readAll(open(), 4096);
        OggDecodingInputStream ogg = open();
        ogg.seekMs(1000);
        assertEquals(44100, ogg.tellSamples());
        assertArrayEquals(Arrays.copyOfRange(full, 176400, full.length), readAll(ogg, 4096));
        // Into the first page, then back, and to an odd byte in the middle of a sample.
        for (long pcmByte : new long[] {6002, 0, 200001}) {
            ogg.seek(pcmByte);
            assertArrayEquals(Arrays.copyOfRange(full, (int) pcmByte, full.length), readAll(ogg, 1000));
        }
        ogg.seek(full.length);
        assertEquals(-1, ogg.read());
    }

    @Test
    public void alacFramesDecodeToTheSamePcm() throws IOException {
        AlacEncoder encoder = new AlacEncoder();
        byte[] pcm = new byte[1408];
        new Random(7).nextBytes(pcm);
        byte[] frame = new byte[pcm.length + 10];
        Arrays.fill(frame, (byte) 0xff);
        int length = encoder.encode(pcm, frame);
        // 23 header bits, 352 * 2 samples of 16 bits, the end tag: 11290 bits.
        assertEquals(1412, length);
        // Channel pair 001, instance 0000, 12 unused zero bits, header 0001 (escape), sample bits.
        assertEquals(0x20, frame[0] & 0xff);
        assertEquals(0, frame[1]);
        assertEquals(0x02, frame[2] & 0xfe);
        assertArrayEquals(pcm, AlacFrames.decode(Arrays.copyOf(frame, length)));
        // A shorter block is a partial frame with its sample count.
        byte[] part = Arrays.copyOf(pcm, 400);
        length = encoder.encode(part, frame);
        // 23 + 32 + 100 * 32 + 3 = 3258 bits.
        assertEquals(408, length);
        assertArrayEquals(part, AlacFrames.decode(Arrays.copyOf(frame, length)));
        encoder.release();
    }

    @Test
    public void dmapListingIsTagLengthPayload() {
        ListingItem track = new ListingItem();
        track.add(new ItemName("Sö"));
        track.add(new SongArtist("A"));
        track.add(new SongAlbum(""));
        assertEquals("6d6c6974" + "0000001c"
                + "6d696e6d" + "00000003" + "53c3b6"
                + "61736172" + "00000001" + "41"
                + "6173616c" + "00000000", hex(DmapEncoder.encode(track, false)));
    }

    /**
     * A decoder of track.ogg, for the stream server's tests too.
     */
    public static OggDecodingInputStream open() throws IOException {
        return open(readAll(CodecTest.class.getResourceAsStream("track.ogg"), 4096));
    }

    /**
     * A decoder of Ogg Vorbis bytes, for the playback tests too.
     */
    public static OggDecodingInputStream open(final byte[] data) throws IOException {
        return new OggDecodingInputStream(SeekableInputStream.of(data));
    }

    public static byte[] readAll(InputStream in, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[chunk];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
