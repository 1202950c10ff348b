/*
 * Models one playback output device that a remote Session controls through the Player listener
 * built here. Remote commands arrive on that listener and are forwarded to the abstract playback
 * hooks that each subclass implements. Per-device volume, alias, password, playlist, pairing flag
 * and login credentials live in the shared preferences, with the device id appended to each key.
 * One PairingServer, held statically and shared by every sink, advertises each sink's Session;
 * publish registers it and unpublish withdraws it. State changes are sent out as an app-wide
 * broadcast and can remove the sink from SinkRegistry.
 */
package eu.talvirix.sink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import eu.talvirix.rating.Playback;
import eu.talvirix.d.nsd.PairingServer;
import eu.talvirix.messages.Schema;
import eu.talvirix.remote2.Payload;
import eu.talvirix.remote2.Player;
import eu.talvirix.remote2.Session;
import eu.talvirix.trial.R;
import eu.talvirix.util.AudioPrefs;
import eu.talvirix.util.Base64Serializer;

import java.io.IOException;
import java.util.HashMap;

import static eu.talvirix.TalviRixApplication.getAppContext;
import static eu.talvirix.TalviRixApplication.getPreferences;
import static eu.talvirix.sink.Sink.State.CONNECTED;
import static eu.talvirix.sink.Sink.State.DISCONNECTED;
import static eu.talvirix.sink.Sink.State.ERROR;
import static eu.talvirix.util.TalviRixUtils.getDeviceName;
import static eu.talvirix.util.TalviRixUtils.getTintedDrawable;
import static eu.talvirix.util.TalviRixUtils.isTrial;
import static eu.talvirix.util.TalviRixUtils.log;

public abstract class Sink implements Comparable {
    public static enum State {
        CONNECTED,
        DISCONNECTED,
        ERROR
    }

    /**
     * Shared by all sinks and created lazily by the first publish call, so it stays null until
     * then.
     */
    private static PairingServer pairingServer;

    /**
     * Built once when the class initializes, so the application context must already be available
     * when Sink is first loaded.
     */
    public final static HashMap<State, Integer> stateColors = new HashMap<State, Integer>() {{
        put(DISCONNECTED, ContextCompat.getColor(getAppContext(), R.color.sink_state_DISCONNECTED));
        put(CONNECTED, ContextCompat.getColor(getAppContext(), R.color.sink_state_CONNECTED));
        put(ERROR, ContextCompat.getColor(getAppContext(), R.color.sink_state_ERROR));
    }};
    private final String deviceId;
    private final String defaultName;
    private final Session connection;
    private volatile State state = DISCONNECTED;
    private boolean passwordRequired = false;
    private String password;
    private boolean pairingSupported = false;
    private boolean removeOnDisconnect = false;
    /**
     * Position, last-activity time and play status are read by the listener's getters and reported
     * to the remote through connection.updatePlaystate.
     */
    int position;
    long lastActive = System.currentTimeMillis();
    /**
     * Starts at 2, the same value that onEndOfTrack and deselection set.
     */
    int playStatus = 2;
    public boolean trackEnded = false;

    /**
     * Callback target for the Session. Remote commands go through here to the subclass hooks.
     * Callbacks with empty bodies ignore the outcome.
     */
    final Player listener = new Player() {
        @Override
        public void play() {
            startPlayback(new SinkCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }
            });
        }

        @Override
        public void pause() {
            pausePlayback(new SinkCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }
            });
        }

        @Override
        public int getVolume() {
            // The volume stored for this device, or 50 when none has been saved yet.
            return getPreferences().getInt("deviceVolume" + getDeviceId(), 50);
        }

        @Override
        public void setVolume(int volume) {
            // commit writes the value synchronously before the new volume is passed to the device.
            getPreferences().edit().putInt("deviceVolume" + getDeviceId(), volume).commit();
            applyVolume(volume);
        }

        @Override
        public void seekTo(int position) {
            seekPlayback(position);
        }

        @Override
        public int getPlayStatus() {
            return playStatus;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public long getTimestamp() {
            return lastActive;
        }

        @Override
        public long getVolumeSteps() {
            // Reports 0 steps when the device cannot take volume commands, whatever the subclass
            // returns.
            return supportsVolume() ? Sink.this.getVolumeSteps() : 0L;
        }

        @Override
        public boolean isTrackEnded() {
            return trackEnded;
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                log(Log.INFO, "Activating sink " + getAlias());
                // An available sink gets its subclass-stored volume reapplied and turns CONNECTED.
                // An unavailable one is stopped and withdrawn, and its state is left as it was.
                if (isAvailable()) {
                    setVolume(getStoredVolume());
                    setState(CONNECTED);
                } else {
                    stop();
                    unpublish();
                }

            } else {
                // Stopping resets the play status to 2 and ends in DISCONNECTED. Playback is told
                // only outside trial builds.
                log(Log.INFO, "Stopping sink " + getAlias());
                setPlayStatus(2);
                stop();
                setState(DISCONNECTED);
                if (!isTrial()) {
                    Playback.tryShow(getAppContext());
                }
            }

        }

        @Override
        public String getPlaylistId() {
            return getPreferences().getString("playlist-" + getDeviceId(), null);
        }

        @Override
        public void setPlaylistId(String playlistId) {
            getPreferences().edit().putString("playlist-" + getDeviceId(), playlistId).apply();
        }

        @Override
        public void onLoggedIn(Payload credentials) {
            // Saving the credentials lets a later publish log in again automatically.
            getPreferences().edit().putString("credentials-" + getDeviceId(), Base64Serializer.serialize(credentials)).apply();
            // pendingLogin is set only by an explicit login call, so automatic logins from publish
            // show no toast.
            if(pendingLogin) {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getAppContext(), R.string.force_login_success, Toast.LENGTH_SHORT).show();;
                    }
                });
                pendingLogin = false;
            }
        }

        @Override
        public void onLoginFailed(Integer code, final String reason) {
            // The credentials are removed before republishing, so the publish below finds none and
            // does not retry the failed login.
            getPreferences().edit().remove("credentials-" + getDeviceId()).apply();
            unpublish();
            publish();

            if (pendingLogin) {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getAppContext(), getAppContext().getString(R.string.force_login_failure, reason), Toast.LENGTH_LONG).show();;
                    }
                });
                pendingLogin = false;
            }
        }

        @Override
        public void loadTrack(Schema.Document document) {
            int quality;
            // Maps the quality setting to the number the track manager takes: HIGH gives 1,
            // EXTREME gives 2, and any other value gives 0.
            switch (AudioPrefs.getPlaybackQuality()) {
                case HIGH:
                    quality = 1;
                    break;
                case EXTREME:
                    quality = 2;
                    break;
                default:
                    quality = 0;
                    break;
            }
            getConnection().getTrackManager()
                    .load(document, quality);
        }

        @Override
        public void loadTrackAt(Schema.Document document, final boolean playWhenReady, final int startPosition) {
            // Clears any end-of-track flag left over from the previous track before the new one
            // loads.
            trackEnded = false;
            playTrack(document, new SinkCallback() {
                @Override
                public void onSuccess() {
                    // A start position of 0 skips the seek. For example, (doc, true, 0) only
                    // plays, while (doc, false, 3000) seeks and then waits.
                    if (startPosition > 0) {
                        seekTo(startPosition);
                    }
                    if (playWhenReady) {
                        play();
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }
    };
    boolean pendingLogin;

    /**
     * deviceId and defaultName must be assigned before the Session is built, because getAlias
     * reads both. The listener field is already initialized at this point, so the Session receives
     * a non-null listener.
     */
    public Sink(String deviceId, String defaultName) {
        this.deviceId = deviceId;
        this.defaultName = defaultName;
        this.connection = new Session(getAppContext().getString(R.string.device_name, getAlias(), getName(), getDeviceName()), listener);
    }

    void publish() {
        // If the server cannot be created, the failure is logged and the publish attempt below
        // runs anyway.
        if (pairingServer == null) {
            try {
                pairingServer = new PairingServer();
            } catch (IOException e) {
                log(Log.ERROR, "Failed to start NSD due to exception!", e);
            }
        }
        try {
            pairingServer.publish(connection);
        } catch (Throwable e) {
            log(Log.ERROR, "Failed to publish " + getAlias() + " via NSD due to exception!", e);
        }
        // Stored credentials trigger an automatic login. They are absent after onLoginFailed
        // removes them, so a republish there does not log in again.
        String storedCredentials = getPreferences().getString("credentials-" + getDeviceId(), null);
        if (storedCredentials != null) {
            // A stored string that deserializes to null is skipped without any login.
            Payload payload = (Payload) Base64Serializer.deserialize(storedCredentials);
            if (payload != null) {
                log(Log.DEBUG, "Using stored credentials..");
                connection.login(payload);
            }
        }
    }

    /**
     * The login runs on a new thread. pendingLogin is set first so that onLoggedIn or
     * onLoginFailed know to show the result toast.
     */
    public void login(final String username, final String password) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                pendingLogin = true;
                connection.login(new Payload(username, password));
            }
        })).start();
    }

    /**
     * Every position change also refreshes lastActive and pushes the new play state.
     */
    public void updatePosition(int position) {
        this.position = position;
        lastActive = System.currentTimeMillis();
        connection.updatePlaystate();
    }

    /**
     * Every status change is pushed to the remote straight away through the connection.
     */
    protected void setPlayStatus(int playStatus) {
        this.playStatus = playStatus;
        connection.updatePlaystate();
    }

    /**
     * trackEnded stays true until loadTrackAt clears it. Remote callers can read it through
     * isTrackEnded.
     */
    public void onEndOfTrack() {
        log(Log.INFO, "End Of Track - next track!");
        trackEnded = true;
        setPlayStatus(2);
    }

    /**
     * The Session is unpublished first. Any failure from the pairing server is only logged, so the
     * caller carries on.
     */
    void unpublish() {
        connection.unpublish();
        try {
            pairingServer.unpublish(connection);
        } catch (Throwable e) {
            log(Log.WARN, "Got exception while unpublishing via MDNS", e);
        }

    }

    @Override
    public int compareTo(Object o) {
        return compareAlias((Sink) o);
    }

    /**
     * Layers, bottom to top: the common base tinted as DISCONNECTED, the type icon tinted by
     * state, then the lock and its border. The lock and border are fully visible when locked and
     * transparent otherwise. Resource names are built from the lowercased sink type.
     */
    public static Drawable createIcon(Sink sink, State state, boolean locked) {
        Resources res = getAppContext().getResources();
        Drawable[] drawables = new Drawable[4];
        final String sinkType = sink.getSinkType().toLowerCase();
        drawables[0] = getTintedDrawable(res.getIdentifier("ic_sink_common_" + sinkType, "drawable", getAppContext().getPackageName()), stateColors.get(DISCONNECTED));
        drawables[0].mutate();
        drawables[1] = getTintedDrawable(res.getIdentifier("ic_sink_" + sinkType, "drawable", getAppContext().getPackageName()), stateColors.get(state));
        drawables[1].mutate();
        //Lock
        drawables[2] = getTintedDrawable(R.drawable.ic_sink_lock, stateColors.get(DISCONNECTED));
        drawables[2].setAlpha(locked ? 255 : 0);
        drawables[2].mutate();
        //Lock Border
        drawables[3] = getTintedDrawable(R.drawable.ic_sink_lock_border, ContextCompat.getColor(getAppContext(), R.color.colorWindowBackground));
        drawables[3].setAlpha(locked ? 255 : 0);
        drawables[3].mutate();
        return new LayerDrawable(drawables);
    }

    public String getDeviceId() {
        return deviceId;
    }

    protected abstract String getName();
    protected abstract void pausePlayback(SinkCallback callback);
    protected abstract boolean playTrack(Schema.Document track, SinkCallback callback);
    protected abstract int getStoredVolume();
    protected abstract void seekPlayback(int position);
    protected abstract void startPlayback(SinkCallback callback);
    protected abstract void sendVolume(int volume);
    protected abstract void stop();
    protected abstract boolean isAvailable();
    protected abstract boolean supportsVolume();
    protected  abstract long getVolumeSteps();


    public abstract String getSinkType();
    public int compareAlias(Sink that) {
        return getAlias().compareTo(that.getAlias());
    }

    @Override
    public boolean equals(Object o) {
        // Identity counts as equal. Otherwise both device ids must be non-null and equal.
        return this == o || o instanceof Sink && getDeviceId() != null && ((Sink) o).getDeviceId() != null && getDeviceId().equals(((Sink) o).getDeviceId());
    }

    @Override
    public int hashCode() {
        // Based on the device id, like equals.
        return getDeviceId().hashCode();
    }

    @Override
    public String toString() {
        return getAlias();
    }

    public String getAlias() {
        // A user-set alias overrides the default name passed to the constructor.
        return getPreferences().getString("deviceAlias" + getDeviceId(), defaultName);
    }

    public Drawable getIcon() {
        // The icon is rebuilt on each call from the current state and password requirement.
        return createIcon(this, getState(), isPasswordRequired());
    }

    public State getState() {
        return state;
    }

    protected void setState(State state) {
        // Repeating the current state does nothing, so setting CONNECTED twice sends only one
        // broadcast.
        if (getState() != state) {
            this.state = state;
            broadcastStateChange();
            // Removal happens only on a transition into DISCONNECTED or ERROR, after the broadcast
            // has gone out.
            if (getRemoveOnDisconnect() && (getState() == DISCONNECTED || getState() == ERROR)) {
                log(Log.INFO, "Sink " + this + " should be removed after disconnect, doing this now!");
                SinkRegistry.removeSink(getDeviceId(), false);
            }
        }
    }

    private void broadcastStateChange() {
        Intent intent = new Intent("eu.talvirix.BROADCAST_ACTION_STATE_CHANGED");
        getAppContext().sendBroadcast(intent);
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    private void applyVolume(int volume) {
        log(Log.DEBUG, "Should set volume of " + this);
        if (supportsVolume()) {
            sendVolume(volume);
        } else {
            log(Log.INFO, "Device doesn't support volume-command or feature is globally disabled");
        }
    }

    public String getPassword() {
        // Reads only the stored value, never the in-memory field that setPassword also assigns.
        return getPreferences().getString("devicePassword" + getDeviceId(), null);
    }

    public void setPassword(String password) {
        this.password = password;
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("devicePassword" + getDeviceId(), password);
        edit.apply();
    }

    protected void reset() {
        // Acts only when this instance was last given a non-null password through setPassword. It
        // then clears that password, stops, unpublishes and ends in ERROR.
        if (password != null) {
            setPassword(null);
            stop();
            unpublish();
            setState(ERROR);
        }
    }

    public boolean getRemoveOnDisconnect() {
        return removeOnDisconnect;
    }

    public void setRemoveOnDisconnect(boolean onDisconnect) {
        this.removeOnDisconnect = onDisconnect;
    }

    protected Session getConnection() {
        return connection;
    }

    /**
     * Only sinks that require a password need one. A null or empty stored password counts as missing.
     */
    public boolean needsPassword() {
        return isPasswordRequired() && TextUtils.isEmpty(getPassword());
    }

    protected boolean getPairingSupported()  {
        return pairingSupported;
    }

    public void setPairingSupported(boolean pairingSupported) {
        this.pairingSupported = pairingSupported;
    }

    /**
     * Removing the paired flag makes needsPairing true again for sinks that support pairing. The
     * sink is then stopped, withdrawn and set to ERROR.
     */
    protected void forget() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.remove("devicePaired" + getDeviceId());
        edit.apply();
        stop();
        unpublish();
        setState(ERROR);
    }

    public void markPaired() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("devicePaired" + getDeviceId(), true);
        edit.apply();
    }

    public boolean needsPairing() {
        // Uses contains, so any stored value counts as paired. markPaired only ever stores true.
        return getPairingSupported() && !getPreferences().contains("devicePaired" + getDeviceId());
    }

}
