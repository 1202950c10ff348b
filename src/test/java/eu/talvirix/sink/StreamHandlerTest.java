/*
 * Checks how StreamHandler answers stream requests: WAV as a 44-byte header plus the decoded PCM,
 * LPCM as byte-swapped PCM with no header, byte ranges, and the statuses for an unknown codec or a
 * method other than GET. The private serveStream and serveSeekable are invoked by reflection with
 * a fresh handler each time. They receive a proxy IHTTPSession that answers only getMethod, getUri
 * and getHeaders and throws on anything else. Content length is read from Response's private
 * field.
 */
package eu.talvirix.sink;

import static eu.talvirix.util.codec.CodecTest.open;
import static eu.talvirix.util.codec.CodecTest.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import eu.talvirix.d.stream.SeekableInputStream;
import eu.talvirix.util.codec.AudioCodec;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The stream server's rules. serve() reaches the decoded streams only through a session's
 * TrackManager, so the range rules call serveStream with a decoder of the test track, and
 * serveSeekable with bytes in memory, directly.
 */
public class StreamHandlerTest {

    /**
     * Decoded size of the test track: 66150 stereo 16-bit samples × 4 bytes = 264600, as CodecTest
     * asserts.
     */
    private static final int PCM = 66150 * 4;

    @Test
    public void wavRangeStartingInsideTheHeader() throws Exception {
        byte[] full = readAll(stream(AudioCodec.WAV, null).getData(), 4096);
        // 44 header bytes + 264600 = 264644, so the last byte index in the ranges below is 264643.
        assertEquals(44 + PCM, full.length);
        // Byte 20 lies inside the header, so the body is the header's last 24 bytes followed by
        // all the PCM.
        Response res = stream(AudioCodec.WAV, "bytes=20-");
        assertEquals(Status.PARTIAL_CONTENT, res.getStatus());
        assertEquals("bytes 20-" + (44 + PCM - 1) + "/" + (44 + PCM), res.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(full, 20, full.length), readAll(res.getData(), 4096));
    }

    @Test
    public void wavRangeStartingPastTheHeaderSeeksThePcm() throws Exception {
        byte[] pcm = readAll(open(), 4096);
        // 1044 − 44 header bytes = PCM byte 1000, so the body must match the decoded PCM from byte
        // 1000 on.
        Response res = stream(AudioCodec.WAV, "bytes=1044-");
        assertEquals("bytes 1044-" + (44 + PCM - 1) + "/" + (44 + PCM), res.getHeader("Content-Range"));
        assertEquals("audio/wav", res.getMimeType());
        assertArrayEquals(Arrays.copyOfRange(pcm, 1000, pcm.length), readAll(res.getData(), 4096));
        res = stream(AudioCodec.WAV, "bytes=1044-1143");
        assertEquals("bytes 1044-1143/" + (44 + PCM), res.getHeader("Content-Range"));
        assertEquals(100L, length(res));
    }

    @Test
    public void oggRangeEndPastTheLengthEndsAtTheLength() throws Exception {
        java.lang.reflect.Method serveSeekable = StreamHandler.class.getDeclaredMethod("serveSeekable",
                IHTTPSession.class, SeekableInputStream.class, AudioCodec.class);
        serveSeekable.setAccessible(true);
        Response res = (Response) serveSeekable.invoke(new StreamHandler(null),
                request(Method.GET, "/", "bytes=10-999"), SeekableInputStream.of(new byte[100]), AudioCodec.OGG);
        assertEquals("bytes 10-99/100", res.getHeader("Content-Range"));
        assertEquals(90L, length(res));
    }

    @Test
    public void lpcmIsBigEndianWithoutHeader() throws Exception {
        byte[] pcm = readAll(open(), 4096);
        Response res = stream(AudioCodec.LPCM, null);
        assertEquals(Status.OK, res.getStatus());
        assertEquals("audio/L16;rate=44100;channels=2", res.getMimeType());
        assertEquals("bytes", res.getHeader("Accept-Ranges"));
        byte[] lpcm = readAll(res.getData(), 4096);
        assertEquals(PCM, lpcm.length);
        // The decoder's PCM is little-endian and L16 is big-endian, so the two bytes of each
        // sample trade places; 4000 is even, so it is the start of a sample.
        assertArrayEquals(new byte[] {pcm[4001], pcm[4000]}, Arrays.copyOfRange(lpcm, 4000, 4002));
    }

    @Test
    public void suffixRangeIsNotSatisfiable() throws Exception {
        // "-500" asks for the last 500 bytes; the handler answers it with 416 instead of serving
        // it.
        assertEquals(Status.RANGE_NOT_SATISFIABLE, stream(AudioCodec.WAV, "bytes=-500").getStatus());
    }

    @Test
    public void unknownCodecIsAnInternalErrorAndOtherMethodsAreRefused() {
        StreamHandler handler = new StreamHandler(null);
        // A .MP3 path gets 500, while POST and DELETE get 405 on paths of either shape.
        assertEquals(Status.INTERNAL_ERROR, handler.serve(request(Method.GET, "/ab01/cd02.MP3", null)).getStatus());
        assertEquals(Status.METHOD_NOT_ALLOWED, handler.serve(request(Method.POST, "/ab01/cd02.WAV", null)).getStatus());
        assertEquals(Status.METHOD_NOT_ALLOWED, handler.serve(request(Method.DELETE, "/ab01.jpeg", null)).getStatus());
    }

    private static Response stream(AudioCodec codec, String range) throws Exception {
        java.lang.reflect.Method serveStream = StreamHandler.class.getDeclaredMethod("serveStream",
                IHTTPSession.class, OggDecodingInputStream.class, AudioCodec.class);
        serveStream.setAccessible(true);
        // Each call opens a new decoder of track.ogg, so every response starts from a fresh
        // stream; a null range sends no range header.
        return (Response) serveStream.invoke(new StreamHandler(null), request(Method.GET, "/", range), open(), codec);
    }

    private static Object length(Response res) throws Exception {
        Field length = Response.class.getDeclaredField("contentLength");
        length.setAccessible(true);
        return length.get(res);
    }

    private static IHTTPSession request(final Method method, final String uri, String range) {
        // The header name is keyed in lower case, as NanoHTTPD stores request headers. The single
        // range entry is copied into a mutable map.
        final Map<String, String> headers = range == null ? Collections.<String, String>emptyMap()
                : new HashMap<String, String>(Collections.singletonMap("range", range));
        return (IHTTPSession) Proxy.newProxyInstance(IHTTPSession.class.getClassLoader(),
                new Class<?>[] {IHTTPSession.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
                        switch (m.getName()) {
                            case "getMethod": return method;
                            case "getUri": return uri;
                            case "getHeaders": return headers;
                            default: throw new UnsupportedOperationException(m.getName());
                        }
                    }
                });
    }
}
