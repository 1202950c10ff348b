package eu.talvirix.util.codec.ogg;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import eu.talvirix.d.stream.SeekableInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an Ogg Vorbis stream to 16-bit little-endian stereo PCM (a mono stream is doubled) over
 * JOrbis. Positions count in samples per channel, 4 bytes each.
 * <p>
 * A seek reads the page headers from the first audio page on without decoding, then decodes from
 * the last-but-one page whose granule position lies at or before the target. The sample position
 * of the decoded PCM is unknown until a packet that ends a page, whose granule position is the
 * sample at which the PCM returned so far ends; everything before the target is dropped.
 */
public class OggDecodingInputStream extends InputStream {

    /**
     * Not a constant, so reading it (NotificationService does at start) loads this class and
     * JOrbis before the first track is decoded.
     */
    public static final String preloadClassName = Info.class.getName();

    /** Ogg pages are at most 65307 bytes, so the last page lies within this many bytes. */
    private static final int TAIL = 65536;
    private static final int CHUNK = 8192;

    private final SeekableInputStream source;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();
    private DspState dsp;
    private Block block;
    private final float[][][] pcm = new float[1][][];
    private int[] index;

    /** Source offset of the byte after those given to the sync state. */
    private long fed;
    /** Source offset of the page the last nextPage() returned. */
    private long pageOffset;
    private final long audioStart;
    private final long totalSamples;
    /** Sample at which the next decoded PCM starts, -1 while unknown. */
    private long position;
    /** Decoded samples before this one are dropped. */
    private long target;
    /** Bytes returned by read since the start of the PCM. */
    private long pcmPos;

    private byte[] buffer = new byte[CHUNK];
    private int bufferPos;
    private int bufferLen;

    public OggDecodingInputStream(SeekableInputStream source) throws IOException {
        this.source = source;
        sync.init();
        info.init();
        comment.init();
        if (!nextPage()) {
            throw new EOFException("No Ogg page");
        }
        stream.init(page.serialno());
        stream.pagein(page);
        // The three header packets come first; audio starts on the page after the last of them.
        for (int headers = 0; headers < 3; ) {
            int result = stream.packetout(packet);
            if (result == 1) {
                if (info.synthesis_headerin(comment, packet) < 0) {
                    throw new IOException("Not a Vorbis stream");
                }
                headers++;
            } else if (result < 0 || !nextPage()) {
                throw new IOException("Broken Vorbis headers");
            } else {
                stream.pagein(page);
            }
        }
        audioStart = fed - (sync.getBufferOffset() - sync.getDataOffset());

        // The granule position of the last page is the length in samples.
        long total = 0;
        load(Math.max(audioStart, source.getLength() - TAIL));
        while (nextPage()) {
            if (page.granulepos() >= 0) {
                total = page.granulepos();
            }
        }
        totalSamples = total;
        restart(0);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (bufferPos == bufferLen && !decode()) {
            return -1;
        }
        int n = Math.min(len, bufferLen - bufferPos);
        System.arraycopy(buffer, bufferPos, b, off, n);
        bufferPos += n;
        pcmPos += n;
        return n;
    }

    public long totalSamples() {
        return totalSamples;
    }

    public long tellSamples() {
        return pcmPos / 4;
    }

    public long tellMs() {
        return tellSamples() * 1000 / info.rate;
    }

    /**
     * Moves to a byte of the PCM, e.g. 1000 is the first byte of sample 250.
     */
    public void seek(long pcmByte) throws IOException {
        restart(pcmByte / 4);
        pcmPos = pcmByte;
        if (pcmByte % 4 != 0 && decode()) {
            bufferPos = (int) (pcmByte % 4);
        }
    }

    public void seekMs(long ms) throws IOException {
        seek(ms * info.rate / 1000 * 4);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private void restart(long sample) throws IOException {
        long start = audioStart;
        if (sample > 0) {
            long last = audioStart;
            load(audioStart);
            while (nextPage() && page.granulepos() <= sample) {
                if (page.granulepos() >= 0) {
                    // The packet that ends the last such page starts on or after the page
                    // before, so decoding from there learns the position in time.
                    start = last;
                    last = pageOffset;
                }
            }
        }
        load(start);
        stream.reset();
        dsp = new DspState();
        dsp.synthesis_init(info);
        block = new Block(dsp);
        index = new int[info.channels];
        position = start == audioStart ? 0 : -1;
        target = sample;
        pcmPos = 0;
        bufferPos = bufferLen = 0;
    }

    private void load(long offset) throws IOException {
        source.seek(offset);
        sync.reset();
        fed = offset;
    }

    private boolean nextPage() throws IOException {
        while (true) {
            int n = sync.pageseek(page);
            if (n > 0) {
                pageOffset = fed - (sync.getBufferOffset() - sync.getDataOffset()) - n;
                return true;
            }
            if (n == 0) {
                int offset = sync.buffer(CHUNK);
                int read = source.read(sync.data, offset, CHUNK);
                if (read <= 0) {
                    return false;
                }
                sync.wrote(read);
                fed += read;
            }
        }
    }

    /**
     * Fills the buffer with the next PCM; false at the end of the stream.
     */
    private boolean decode() throws IOException {
        bufferPos = bufferLen = 0;
        while (true) {
            int samples = dsp.synthesis_pcmout(pcm, index);
            if (samples > 0) {
                convert(samples);
                dsp.synthesis_read(samples);
                if (bufferLen > 0) {
                    return true;
                }
            } else {
                int result = stream.packetout(packet);
                if (result == 1) {
                    if (block.synthesis(packet) == 0) {
                        dsp.synthesis_blockin(block);
                        if (position < 0 && packet.granulepos >= 0) {
                            position = packet.granulepos - dsp.synthesis_pcmout(pcm, index);
                        }
                    }
                } else if (result == 0) {
                    if (!nextPage()) {
                        return false;
                    }
                    stream.pagein(page);
                }
            }
        }
    }

    private void convert(int samples) {
        int first = 0;
        if (position < 0) {
            first = samples;
        } else if (position < target) {
            first = (int) Math.min(samples, target - position);
        }
        // JOrbis trims the padding after the last granule position only when it knew the position
        // before the last page (not in a stream of one audio page), so the length is capped here.
        int end = position < 0 ? samples : (int) Math.max(first, Math.min(samples, totalSamples - position));
        if (buffer.length < (end - first) * 4) {
            buffer = new byte[(end - first) * 4];
        }
        for (int i = first; i < end; i++) {
            for (int channel = 0; channel < 2; channel++) {
                int c = Math.min(channel, info.channels - 1);
                int value = (int) (pcm[0][c][index[c] + i] * 32767f);
                value = Math.max(-32768, Math.min(32767, value));
                buffer[bufferLen++] = (byte) value;
                buffer[bufferLen++] = (byte) (value >> 8);
            }
        }
        if (position >= 0) {
            position += samples;
        }
    }
}
