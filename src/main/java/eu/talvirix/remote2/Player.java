package eu.talvirix.remote2;

import eu.talvirix.messages.Schema;

/**
 * What a Session drives: the sink.
 */
public interface Player {
    /** Starts or resumes playback. */
    void play();

    /** Pauses playback. */
    void pause();

    /** The volume, 0..100. */
    int getVolume();

    /** Sets the volume, 0..100. */
    void setVolume(int volume);

    /** Seeks to a position in milliseconds. */
    void seekTo(int position);

    /** The play status: 1 playing, 2 not. */
    int getPlayStatus();

    /** The position in milliseconds, as of getTimestamp(). */
    int getPosition();

    /** When the position was taken (System.currentTimeMillis()). */
    long getTimestamp();

    /** The number of volume steps, 0 when the volume cannot be set. */
    long getVolumeSteps();

    /** Whether the track has ended. */
    boolean isTrackEnded();

    /** The controller picked this device (true) or dropped it (false). */
    void setSelected(boolean selected);

    /** The context (track list) played last. */
    String getPlaylistId();

    /** Keeps the context (track list) being played. */
    void setPlaylistId(String playlistId);

    /** Signed in: credentials to sign in with again. */
    void onLoggedIn(Payload credentials);

    /** Sign-in failed: the service's code (null when it did not answer) and reason. */
    void onLoginFailed(Integer code, String reason);

    /** Fetches the track that comes next ahead of time. */
    void loadTrack(Schema.Document track);

    /** Loads a track, at a position in milliseconds, and plays it if asked to. */
    void loadTrackAt(Schema.Document track, boolean play, int position);
}
