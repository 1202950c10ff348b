/*
 * Reads and writes two enum settings in the app preferences, stored by constant name: playback
 * quality, which defaults to NORMAL, and DLNA codec, which defaults to WAV.
 */
package eu.talvirix.util;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.util.codec.AudioCodec;

public class AudioPrefs {
    public static PlaybackQuality getPlaybackQuality() {
        // valueOf throws IllegalArgumentException if the stored string names no constant.
        return PlaybackQuality.valueOf(TalviRixApplication.getPreferences().getString("playbackQuality", PlaybackQuality.NORMAL.name()));
    }

    public static void setPlaybackQuality(PlaybackQuality quality) {
        TalviRixApplication.getPreferences().edit().putString("playbackQuality",quality.name()).commit();
    }

    public static AudioCodec getDlnaCodec() {
        return AudioCodec.valueOf(TalviRixApplication.getPreferences().getString("dlnaCodec", AudioCodec.WAV.name()));
    }

    public static void setDlnaCodec(AudioCodec codec) {
        TalviRixApplication.getPreferences().edit().putString("dlnaCodec",codec.name()).commit();
    }
}
