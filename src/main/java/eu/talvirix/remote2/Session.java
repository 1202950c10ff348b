package eu.talvirix.remote2;

import android.util.Log;

import eu.talvirix.d.stream.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sink's device at the music service, whose address is the system property
 * talvirix.service. Signed in, it takes the controller's commands for this device from the
 * service (one long poll after the other) and drives the Player with them, keeping the track
 * list the controller loaded; it reports the player's state back. It is its own controller and
 * state for the speaker's remote.
 */
public class Session {
    private final String name;
    private final String id;
    private final Player player;
    private final TrackManager trackManager = new TrackManager(this);
    /**
     * Reports and the moves at a track's end run here, off the threads of the sink.
     */
    private final ExecutorService reports = Executors.newSingleThreadExecutor();
    private volatile String user;
    /**
     * Given by each sign-in; a poll goes on while the token it began with is the current one.
     */
    private volatile String token;
    private List<String> queue = new ArrayList<String>();
    /**
     * The queue's order before shuffling; null while not shuffled.
     */
    private List<String> unshuffled;
    private int index;

    public Session(String name, Player player) {
        this.name = name;
        this.player = player;
        try {
            // The same name gives the same id at each start.
            this.id = Hex.toHex(MessageDigest.getInstance("SHA-1").digest(name.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The signed-in user, or null.
     */
    public String getUser() {
        return user;
    }

    public TrackManager getTrackManager() {
        return trackManager;
    }

    public Session getController() {
        return this;
    }

    public Session getState() {
        return this;
    }

    /**
     * Success hands the player the token to sign in with again; a refusal, or no answer (code
     * null), goes to player.onLoginFailed.
     */
    public void login(Payload payload) {
        try {
            String token = new String(request("login", "device", id, "name", name, "user", payload.user, "secret", payload.secret), "UTF-8");
            this.user = payload.user;
            this.token = token;
            player.onLoggedIn(new Payload(payload.user, token));
            poll(token);
        } catch (Refused e) {
            player.onLoginFailed(e.code, e.getMessage());
        } catch (IOException e) {
            SpircLog.log(this, Log.ERROR, "Login failed: " + e);
            player.onLoginFailed(null, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Signs out: the device leaves the service.
     */
    public void unpublish() {
        String token = this.token;
        this.token = null;
        this.user = null;
        if (token != null) {
            try {
                request("logout", "device", id, "token", token);
            } catch (IOException e) {
                SpircLog.log(this, Log.WARN, "Logout failed: " + e);
            }
        }
    }

    /**
     * Reports the player's state; when its track has ended, the queue moves on first.
     */
    public void updatePlaystate() {
        reports.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player.isTrackEnded()) {
                        next(true);
                    } else {
                        report();
                    }
                } catch (IOException | RuntimeException e) {
                    SpircLog.log(Session.this, Log.WARN, "Failed to report the play state: " + e);
                }
            }
        });
    }

    public void notifyVolumeChanged() {
        updatePlaystate();
    }

    /**
     * Stays on the last track when there is none after it.
     */
    public synchronized void next(boolean play) throws IOException {
        if (index + 1 < queue.size()) {
            index++;
            startTrack(play, 0);
        } else {
            report();
        }
    }

    public synchronized void previous() throws IOException {
        if (!queue.isEmpty()) {
            index = Math.max(0, index - 1);
            startTrack(true, 0);
        }
    }

    public void play() throws IOException {
        player.play();
        report();
    }

    public void pause() throws IOException {
        player.pause();
        report();
    }

    public synchronized boolean isShuffle() {
        return unshuffled != null;
    }

    /**
     * Shuffling mixes the tracks after the current one; unshuffling brings the order back and
     * keeps the current track.
     */
    public synchronized void setShuffle(boolean shuffle) throws IOException {
        if (shuffle && unshuffled == null && !queue.isEmpty()) {
            unshuffled = new ArrayList<String>(queue);
            Collections.shuffle(queue.subList(index + 1, queue.size()));
        } else if (!shuffle && unshuffled != null) {
            index = unshuffled.indexOf(queue.get(index));
            queue = unshuffled;
            unshuffled = null;
        }
        report();
    }

    public void setVolume(int volume) throws IOException {
        player.setVolume(volume);
        report();
    }

    public int getPlayStatus() {
        return player.getPlayStatus();
    }

    public int getVolume() {
        return player.getVolume();
    }

    /**
     * A command of the controller: select, deselect, load (index, position, play 1/0, the
     * track ids in hex joined by commas), play, pause, seek (ms), volume (0..100), next, prev,
     * shuffle (1/0).
     */
    private synchronized void handle(String[] command) throws IOException {
        switch (command[0]) {
            case "select":
                player.setSelected(true);
                break;
            case "deselect":
                player.setSelected(false);
                break;
            case "load":
                queue = new ArrayList<String>(Arrays.asList(command[4].split(",")));
                unshuffled = null;
                index = Integer.parseInt(command[1]);
                player.setPlaylistId(command[4]);
                startTrack("1".equals(command[3]), Integer.parseInt(command[2]));
                return;
            case "play":
                player.play();
                break;
            case "pause":
                player.pause();
                break;
            case "seek":
                player.seekTo(Integer.parseInt(command[1]));
                break;
            case "volume":
                player.setVolume(Integer.parseInt(command[1]));
                break;
            case "next":
                next(true);
                return;
            case "prev":
                previous();
                return;
            case "shuffle":
                setShuffle("1".equals(command[1]));
                return;
            default:
                SpircLog.log(this, Log.WARN, "Unknown command: " + command[0]);
        }
        report();
    }

    private void startTrack(boolean play, int position) throws IOException {
        player.loadTrackAt(trackManager.getDocument(queue.get(index)), play, position);
        if (index + 1 < queue.size()) {
            player.loadTrack(trackManager.getDocument(queue.get(index + 1)));
        }
        report();
    }

    private void poll(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (token.equals(Session.this.token)) {
                    String[] commands;
                    try {
                        commands = new String(request("commands", "device", id, "token", token), "UTF-8").split("\n");
                    } catch (Refused e) {
                        SpircLog.log(Session.this, Log.WARN, "The service ended the session: " + e.getMessage());
                        return;
                    } catch (IOException e) {
                        SpircLog.log(Session.this, Log.WARN, "Failed to get commands: " + e);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            return;
                        }
                        continue;
                    }
                    for (String command : commands) {
                        try {
                            if (!command.isEmpty()) {
                                handle(command.split(" "));
                            }
                        } catch (IOException | RuntimeException e) {
                            SpircLog.log(Session.this, Log.ERROR, "Command '" + command + "' failed: " + e);
                        }
                    }
                }
            }
        }, "Session " + name).start();
    }

    private void report() throws IOException {
        String token = this.token;
        if (token != null) {
            String track;
            synchronized (this) {
                track = index < queue.size() ? queue.get(index) : "";
            }
            request("state", "device", id, "token", token, "status", String.valueOf(player.getPlayStatus()),
                    "position", String.valueOf(player.getPosition()), "timestamp", String.valueOf(player.getTimestamp()),
                    "volume", String.valueOf(player.getVolume()), "volumeSteps", String.valueOf(player.getVolumeSteps()),
                    "track", track, "shuffle", String.valueOf(isShuffle()),
                    "context", String.valueOf(player.getPlaylistId()));
        }
    }

    /**
     * A file or a track's metadata, fetched with this session's token.
     */
    byte[] fetch(String path) throws IOException {
        return request(path, "token", String.valueOf(token));
    }

    /**
     * POSTs the form (names and values in turn) to the service; an answer of 400 or more throws
     * Refused with the service's reason.
     */
    private byte[] request(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        URL url = new URL(System.getProperty("talvirix.service", "http://127.0.0.1:4070") + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; in != null && (read = in.read(buffer)) > -1; ) {
            data.write(buffer, 0, read);
        }
        if (in != null) {
            in.close();
        }
        if (code >= 400) {
            throw new Refused(code, data.toString("UTF-8"));
        }
        return data.toByteArray();
    }

    static class Refused extends IOException {
        final int code;

        Refused(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }
}
