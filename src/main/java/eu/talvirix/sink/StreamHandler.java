/*
 * Serves one session's audio tracks and cover images over HTTP on an OS-chosen port. getAudioUrl
 * and getCoverUrl build URLs whose paths hold hex ids and a codec name, and serve parses those
 * paths back and fetches the data through the session's track manager. OGG requests get the stored
 * bytes directly. WAV and LPCM requests get Ogg decoded to 16-bit stereo PCM, either behind a
 * 44-byte WAV header or wrapped by LpcmStream. Both audio paths honour a single byte range by
 * positioning the underlying stream and answering 206 with Content-Range. A HEAD request builds
 * the same response, then closes its body.
 */
package eu.talvirix.sink;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import android.os.Process;
import android.util.Log;
import eu.talvirix.TalviRixApplication;
import eu.talvirix.remote2.Session;
import eu.talvirix.messages.Schema.Attachment;
import eu.talvirix.messages.Schema.Document;
import eu.talvirix.d.stream.Hex;
import eu.talvirix.d.stream.SeekableInputStream;
import eu.talvirix.util.TalviRixUtils;
import eu.talvirix.util.codec.AudioCodec;
import eu.talvirix.util.codec.LpcmStream;
import eu.talvirix.util.codec.WavHeader;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StreamHandler extends NanoHTTPD {

	private final Session session;
	/**
	 * The groups are the hex track id, the hex file id and the codec name. (?i) lets a lowercase
	 * codec pass the pattern, but AudioCodec.valueOf is case-sensitive and throws, which serve
	 * answers with 500.
	 */
	private static final Pattern audioPattern = Pattern.compile("(?i)\\/([a-z\\d]+)\\/([a-z\\d]+)\\.([A-Z\\d]+)");
	private static final Pattern imagePattern = Pattern.compile("(?i)\\/([a-z\\d]+)\\.jpeg");
	/**
	 * Only "bytes=start-" and "bytes=start-end" match. A suffix form such as "bytes=-500" does not
	 * match and gets 416.
	 */
	private static final Pattern rangePattern = Pattern.compile("(?i)bytes=([\\d]+)-([\\d]*)");
	
	private StreamHandler(Session session, int port) {
		// Port 0 lets the OS choose; the built URLs read the actual port through getListeningPort.
		super(port);
		this.session = session;
	}
	
	StreamHandler(Session session) {
		this(session, 0);
	}
	
	/**
	 * Returns null when the track has no file at this quality, or when the lookup is interrupted,
	 * fails or times out.
	 */
	String getAudioUrl(Document doc, int quality, String host, AudioCodec codec) {
		try {
			// The lookup can block; an interruption, an I/O failure or a timeout all end in null
			// below.
			Attachment file = session.getTrackManager().getFile(doc, quality);
			if(file != null) {
				return buildAudioUrl(host, doc.id, file.fileId, codec);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The path mirrors audioPattern (hex track id, hex file id, codec enum name), so a URL built
	 * here parses back in serve(). Returns null if URL construction fails.
	 */
	private String buildAudioUrl(String host, byte[] trackId, byte[] fileId, AudioCodec codec) {
		String servicePath = null;
		try {
			// The path has the form "/<hex track id>/<hex file id>.<CODEC>", using the enum name
			// so valueOf in serve accepts it.
			URL url = new URL("http",
					host, 
					getListeningPort(),
					"/" + Hex.toHex(trackId) + "/" + Hex.toHex(fileId) + "." + codec.name());
			servicePath = url.toExternalForm();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return servicePath;
	}
	
	@Override
	public Response serve(IHTTPSession session) {
		Method method = session.getMethod();
    	String uri = session.getUri();
    	
    	if(TalviRixApplication.debug)
			TalviRixUtils.log(Log.DEBUG, "Got request: " + uri);
    	
	    // Only allow GET and HEAD
    	if(method == Method.GET || method == Method.HEAD) {
    		Response res = null;
    		try {
		    	// Check if uri matches audio requests
		    	Matcher matcher = audioPattern.matcher(uri);
		    	// matches() requires the whole URI to fit, so paths with extra segments fall
		    	// through to 404.
		    	if(matcher.matches()) {
		    		AudioCodec codec = AudioCodec.valueOf(matcher.group(3));
		    		res = serveAudio(session, Hex.fromHex(matcher.group(1)), Hex.fromHex(matcher.group(2)), codec);
		    	}
		    	
		    	// Check if uri matches image requests
		    	Matcher matcher2 = imagePattern.matcher(uri);
		    	// An image URI has one path segment, so it cannot fit audioPattern's two-segment
		    	// form. When neither pattern matches, res stays null and the answer is 404.
		    	if(matcher2.matches()) {
		    		res = serveImage(Hex.fromHex(matcher2.group(1)));
		    	}
		    	if(res != null) {
			    	if(method == Method.HEAD) {
						// For HEAD the body stream, and with it the opened track stream, is
						// closed, while the length and headers stay on the response.
						res.getData().close();
			    	}
			    	return res;
		    	}
    		} catch (Exception e) {
    			// Any failure, such as bad hex, an unknown codec or a failed lookup, becomes a
    			// 500.
    			return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "An interal error occured!");
    		}
    		return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not found");
    	}
    	
    	return newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain", "Not allowed");
	}
	
	private Response serveImage(byte[] trackId) throws IOException, InterruptedException {
		// The whole image is held in memory.
		byte[] buffer = session.getTrackManager().getImage(trackId);
		
		ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
		// available() on a fresh ByteArrayInputStream is the full image size, which becomes the
		// fixed content length.
		return newFixedLengthResponse(Status.OK, "image/jpeg", stream, stream.available());
	}
	
	private Response serveAudio(IHTTPSession session, byte[] trackId, byte[] fileId, AudioCodec codec) throws IOException, InterruptedException {
		// Raises the priority of the request thread for the rest of this request.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Get stream
		SeekableInputStream stream = this.session.getTrackManager().openStream(trackId, fileId);
		
		// Return requested audio
		switch (codec) {
		case LPCM:
		case WAV:
			// LPCM and WAV both decode the Ogg data to PCM; OGG passes the stored bytes through
			// with byte seeking.
			OggDecodingInputStream decoder = new OggDecodingInputStream(stream);
			return serveStream(session, decoder, codec);
		case OGG:
			return serveSeekable(session, stream, codec);
		default:
			return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not found");
		}
	}

	private Response serveStream(IHTTPSession session, OggDecodingInputStream stream, AudioCodec codec) throws IOException {
		
		// Length derives from the sample count. For example, 441000 samples × 16 bits × 2 channels
		// / 8 gives 1764000 bytes.
		long contentLength = pcmByteLength(stream.totalSamples(), 16, 2);

		// Create header if needed
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
		int headerSize = 0;
		if(codec == AudioCodec.WAV) {
			// PCM format, stereo, 44.1 kHz, 16 bit
			WavHeader header = new WavHeader((short) 1, (short) 2, 44100, (short) 16, contentLength);
			header.writeTo(headerStream);
			// This must equal what WavHeader writes, because the range logic below uses headerSize
			// to split offsets between the header and the PCM data.
			headerSize = 44;
		}
		
		// Use a SequenceInputStream to forward read calls to the 1st (header) or the 2nd (pcm-stream) stream
		ByteArrayInputStream headerInputStream = new ByteArrayInputStream(headerStream.toByteArray());
		// For LPCM headerSize stays 0, so the length is just the PCM byte count.
		long actualLength = contentLength + headerSize;
		InputStream actualInputStream = new SequenceInputStream(headerInputStream, stream);
		
		// Convert to LPCM stream if necessary
		if(codec == AudioCodec.LPCM) {
			// Wrap input stream, convert it to LPCM
			actualInputStream = new LpcmStream(actualInputStream);
		}
		
		// Return wav or lpcm
		Response res = newFixedLengthResponse(Status.OK, codec.getMimeType(), actualInputStream, actualLength);
		
		// Implement range request
		if(session.getHeaders().containsKey("range")) {
			Matcher matcher = rangePattern.matcher(session.getHeaders().get("range"));
			if(matcher.matches()) {
				long rangeBegin = Long.parseLong(matcher.group(1));
				long rangeEnd;
				try {
					// rangeEnd is exclusive. For example, "bytes=100-199" with length 1000 gives
					// 200, and an end of 5000 is clamped to 999 + 1 = 1000. An empty end makes
					// parseLong throw, which selects the full length.
					rangeEnd = Math.min(Long.parseLong(matcher.group(2)), actualLength - 1) + 1;
				} catch (NumberFormatException e) {
					rangeEnd = actualLength;
				}
				// A start of 0 keeps the full 200 response, even if an end was given.
				if(rangeBegin > 0) {
					if(rangeBegin >= rangeEnd) {
						stream.close();
						return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range not satisfiable");
					}
					// Skipping inside the header and then seeking the decoder places the sequence
					// stream at rangeBegin. For example, for WAV with rangeBegin 100, all 44
					// header bytes are skipped and the decoder is sought to PCM byte 56.
					headerInputStream.skip(Math.min(headerSize, rangeBegin));
					if(rangeBegin > headerSize) {
						stream.seek(Math.min(contentLength, (rangeBegin - headerSize)));
					}
					// The 206 response reuses the same stream with length rangeEnd - rangeBegin;
					// the 200 response built above is discarded.
					res = newFixedLengthResponse(Status.PARTIAL_CONTENT, codec.getMimeType(), actualInputStream, rangeEnd - rangeBegin);
					// For example, "bytes 100-199/1000".
					res.addHeader("Content-Range", "bytes " + rangeBegin + "-" + (rangeEnd-1) + "/" + actualLength);
				}
			} else {
				// range not satisfieable!
				stream.close();
				// A Range header that doesn't fit rangePattern closes the decoder and answers 416.
				return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range not satisfiable");
			}
		}
    	// DLNA.ORG_OP=01 announces byte-based seeking, consistent with Accept-Ranges below.
    	res.addHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=" + codec.name() + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
    	res.addHeader("Cache-Control", "no-cache,no-store,must-revalidate,max-age=0");
    	res.addHeader("Accept-Ranges", "bytes");
		
		return res;
		
	}
	
	/**
	 * Serve a seekable InputStream as audio data
	 */
	private Response serveSeekable(IHTTPSession session, SeekableInputStream stream, AudioCodec codec) throws IOException {
		
		// OGG responses use the stored stream's byte length; there is no header.
		long totalLength = stream.getLength();
		
		// Return
		Response res = newFixedLengthResponse(Status.OK, codec.getMimeType(), stream, totalLength);
		
		// Implement range request
		if(session.getHeaders().containsKey("range")) {
			Matcher matcher = rangePattern.matcher(session.getHeaders().get("range"));
			if(matcher.matches()) {
				long rangeBegin = Long.parseLong(matcher.group(1));
				long rangeEnd;
				try {
					rangeEnd = Math.min(Long.parseLong(matcher.group(2)), totalLength - 1) + 1;
				} catch (NumberFormatException e) {
					rangeEnd = totalLength;
				}
				if(rangeBegin > 0) {
					if(rangeBegin >= rangeEnd) {
						stream.close();
						return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range not satisfiable");
					}
					// The same range rules as serveStream apply, but without a header, so the
					// stream seeks straight to rangeBegin.
					stream.seek(Math.min(totalLength, rangeBegin));
					res = newFixedLengthResponse(Status.PARTIAL_CONTENT, codec.getMimeType(), stream, rangeEnd - rangeBegin);
					res.addHeader("Content-Range", "bytes " + rangeBegin + "-" + (rangeEnd-1) + "/" + totalLength);
				}
			} else {
				// range not satisfieable!
				stream.close();
				return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range not satisfiable");
			}
		}
    	res.addHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=" + codec.name() + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
    	res.addHeader("Cache-Control", "no-cache,no-store,must-revalidate,max-age=0");
    	res.addHeader("Accept-Ranges", "bytes");
		
		return res;
		
	}
	
	private long pcmByteLength(long samples, int bits, int channels) {
		// For example, 100 samples × 16 bits × 2 channels / 8 gives 400 bytes.
		return (samples * bits * channels) / 8;
	}

	String getCoverUrl(Document doc, String hostname) {
		// Without covers there is no URL and the result is null. Otherwise only the first image is
		// used.
		if(doc.bundle.covers != null) {
			try {
				// The path is the hex file id plus ".jpeg", which imagePattern parses back before
				// serveImage hands those bytes to getImage.
				return new URL("http",
						hostname,
						getListeningPort(),
						"/" + Hex.toHex(doc.bundle.covers.images[0].fileId) + ".jpeg"
						).toExternalForm();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
