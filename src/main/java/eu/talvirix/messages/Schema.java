package eu.talvirix.messages;

/**
 * A track as the music service describes it.
 */
public final class Schema {

    /**
     * The track: its artists are the modules, its album the bundle, duration is in
     * milliseconds and files are its audio files, one for each quality.
     */
    public static class Document {
        public byte[] id;
        public String name;
        public Module[] modules;
        public Bundle bundle;
        public int duration;
        public Attachment[] files;
    }

    public static class Module {
        public String name;
    }

    public static class Bundle {
        public String name;
        public Covers covers;
    }

    public static class Covers {
        public Image[] images;
    }

    public static class Image {
        public byte[] fileId;
    }

    /**
     * An audio file; quality counts up from 0 as PlaybackQuality does (see Sink.loadTrack).
     */
    public static class Attachment {
        public byte[] fileId;
        public int quality;
    }
}
