package eu.talvirix.util.codec;

/**
 * The formats a DLNA track is served in. The order is that of R.array.dlna_codec, and the names
 * appear in the stream URLs and in the DLNA.ORG_PN parameter.
 */
public enum AudioCodec {
    LPCM("audio/L16;rate=44100;channels=2"),
    WAV("audio/wav"),
    OGG("audio/ogg");

    private final String mimeType;

    AudioCodec(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
