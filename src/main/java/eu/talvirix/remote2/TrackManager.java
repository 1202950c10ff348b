package eu.talvirix.remote2;

import eu.talvirix.cache.LruCache;
import eu.talvirix.d.stream.Hex;
import eu.talvirix.d.stream.SeekableInputStream;
import eu.talvirix.messages.Schema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fetches tracks' metadata, audio files and cover images from the music service. Downloads run
 * in the background and are cached, running or done, so a track fetched ahead (load) and its
 * later use share one download.
 */
public class TrackManager {
    private final Session session;
    private final ExecutorService downloads = Executors.newCachedThreadPool();
    private final LruCache<String, Future<byte[]>> cache = new LruCache<String, Future<byte[]>>(8, "download");

    TrackManager(Session session) {
        this.session = session;
    }

    /**
     * Starts fetching the track's file for the quality, and returns at once.
     */
    public void load(Schema.Document doc, int quality) {
        Schema.Attachment file = pick(doc, quality);
        if (file != null) {
            download("file/" + Hex.toHex(file.fileId));
        }
    }

    /**
     * The track's file for the quality, once its bytes are here; null when the track has none.
     */
    public Schema.Attachment getFile(Schema.Document doc, int quality) throws InterruptedException, IOException, TimeoutException {
        Schema.Attachment file = pick(doc, quality);
        if (file != null) {
            get("file/" + Hex.toHex(file.fileId));
        }
        return file;
    }

    public SeekableInputStream openTrack(Schema.Document doc, int quality) throws IOException, InterruptedException {
        Schema.Attachment file = pick(doc, quality);
        if (file == null) {
            throw new IOException("No audio file for " + doc.name);
        }
        return openStream(doc.id, file.fileId);
    }

    public SeekableInputStream openStream(byte[] trackId, byte[] fileId) throws IOException, InterruptedException {
        return SeekableInputStream.of(bytes("file/" + Hex.toHex(fileId)));
    }

    public byte[] getImage(byte[] fileId) throws IOException, InterruptedException {
        return bytes("file/" + Hex.toHex(fileId));
    }

    /**
     * The track's metadata: lines id, name, artist, album, cover (optional), duration (ms) and
     * files (fileId:quality, joined by commas), ids in hex.
     */
    Schema.Document getDocument(String trackId) throws IOException {
        Properties p = new Properties();
        try {
            p.load(new InputStreamReader(new ByteArrayInputStream(bytes("track/" + trackId)), "UTF-8"));
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted fetching track " + trackId);
        }
        Schema.Document doc = new Schema.Document();
        doc.id = Hex.fromHex(p.getProperty("id"));
        doc.name = p.getProperty("name");
        doc.modules = new Schema.Module[] {new Schema.Module()};
        doc.modules[0].name = p.getProperty("artist");
        doc.bundle = new Schema.Bundle();
        doc.bundle.name = p.getProperty("album");
        if (p.getProperty("cover") != null) {
            doc.bundle.covers = new Schema.Covers();
            doc.bundle.covers.images = new Schema.Image[] {new Schema.Image()};
            doc.bundle.covers.images[0].fileId = Hex.fromHex(p.getProperty("cover"));
        }
        doc.duration = Integer.parseInt(p.getProperty("duration"));
        String[] files = p.getProperty("files").split(",");
        doc.files = new Schema.Attachment[files.length];
        for (int i = 0; i < files.length; i++) {
            doc.files[i] = new Schema.Attachment();
            doc.files[i].fileId = Hex.fromHex(files[i].split(":")[0]);
            doc.files[i].quality = Integer.parseInt(files[i].split(":")[1]);
        }
        return doc;
    }

    /**
     * The best file not above the quality, else the first.
     */
    private static Schema.Attachment pick(Schema.Document doc, int quality) {
        Schema.Attachment pick = null;
        for (Schema.Attachment file : doc.files) {
            if (pick == null || file.quality <= quality && (file.quality > pick.quality || pick.quality > quality)) {
                pick = file;
            }
        }
        return pick;
    }

    private Future<byte[]> download(final String path) {
        synchronized (cache) {
            Future<byte[]> download = cache.get(path);
            if (download == null) {
                download = downloads.submit(new Callable<byte[]>() {
                    @Override
                    public byte[] call() throws IOException {
                        return session.fetch(path);
                    }
                });
                cache.put(path, download);
            }
            return download;
        }
    }

    /**
     * A failed download leaves the cache, so the next call tries again.
     */
    private byte[] get(String path) throws IOException, InterruptedException, TimeoutException {
        try {
            return download(path).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            cache.remove(path);
            throw new IOException("Failed to fetch " + path, e.getCause());
        }
    }

    private byte[] bytes(String path) throws IOException, InterruptedException {
        try {
            return get(path);
        } catch (TimeoutException e) {
            throw new IOException("Timed out fetching " + path, e);
        }
    }
}
