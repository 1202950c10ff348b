package eu.talvirix.util.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte RIFF/WAVE header in front of PCM data: the RIFF chunk, a 16-byte "fmt " chunk and
 * the head of the "data" chunk. All numbers are little-endian.
 */
public class WavHeader {

    private final short format;
    private final short channels;
    private final int sampleRate;
    private final short bitsPerSample;
    private final long dataLength;

    public WavHeader(short format, short channels, int sampleRate, short bitsPerSample, long dataLength) {
        this.format = format;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.dataLength = dataLength;
    }

    public void writeTo(OutputStream out) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + dataLength)).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort(format).putShort(channels).putInt(sampleRate);
        // Bytes per second and bytes per frame, e.g. 44100 * 2 * 16 / 8 = 176400 and 4.
        header.putInt(sampleRate * channels * bitsPerSample / 8).putShort((short) (channels * bitsPerSample / 8));
        header.putShort(bitsPerSample);
        header.put("data".getBytes("US-ASCII")).putInt((int) dataLength);
        out.write(header.array());
    }
}
