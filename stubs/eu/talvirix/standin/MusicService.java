/*
 * Stand-in for the music service (sign-in, the controller's commands, track metadata, Ogg
 * Vorbis audio and JPEG covers), written for this project from the app's calls in
 * eu.talvirix.remote2, and for the controller a person uses. Accounts come from a properties file
 * of user=password; the catalogue from a folder with index.txt (lines id|name|artist|album|cover
 * file), <id>.ogg (quality 0; <id>.1.ogg and <id>.2.ogg are the higher ones, when present) and
 * the covers. A device signs in with a password or with a token an earlier sign-in gave, then
 * takes its commands by long poll (POST /commands) and reports its state (POST /state). As the
 * controller, it finds the devices published on the LAN (_music-device._tcp, by JmDNS), hands
 * one credentials, picks it and sends it commands.
 * Run: MusicService <port> <accounts.properties> <catalogue folder>, then type commands (see main).
 */
package eu.talvirix.standin;

import com.apple.dnssd.DNSSDEmbedded;
import com.jcraft.jorbis.JOrbisException;
import com.jcraft.jorbis.VorbisFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import fi.iki.elonen.NanoHTTPD;

public class MusicService extends NanoHTTPD {
    private final Properties accounts = new Properties();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // token -> user
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>(); // id -> signed-in device
    private final Map<String, String> tracks = new HashMap<String, String>(); // hex id -> metadata
    private final Map<String, File> files = new HashMap<String, File>(); // hex file id -> file
    private final Map<String, String> found = new ConcurrentHashMap<String, String>(); // id -> device's URL
    private final SecureRandom random = new SecureRandom();
    private JmDNS jmdns;
    private String active;

    private static class Device {
        final String name;
        final String token;
        final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
        final Properties state = new Properties();

        Device(String name, String token) {
            this.name = name;
            this.token = token;
        }
    }

    private MusicService(int port, File accountsFile, File catalogue) throws IOException {
        super(port);
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(in);
        }
        for (String line : Files.readAllLines(new File(catalogue, "index.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 4) {
                continue;
            }
            Properties doc = new Properties();
            doc.setProperty("id", hex(f[0]));
            doc.setProperty("name", f[1]);
            doc.setProperty("artist", f[2]);
            doc.setProperty("album", f[3]);
            if (f.length > 4) {
                doc.setProperty("cover", add(new File(catalogue, f[4])));
            }
            StringBuilder list = new StringBuilder();
            for (int quality = 0; quality < 3; quality++) {
                File ogg = new File(catalogue, f[0] + (quality == 0 ? "" : "." + quality) + ".ogg");
                if (ogg.isFile()) {
                    list.append(list.length() == 0 ? "" : ",").append(add(ogg)).append(':').append(quality);
                }
            }
            doc.setProperty("files", list.toString());
            try {
                VorbisFile vorbis = new VorbisFile(new File(catalogue, f[0] + ".ogg").getPath());
                doc.setProperty("duration", String.valueOf((int) (vorbis.time_total(-1) * 1000)));
                vorbis.close();
            } catch (JOrbisException e) {
                throw new IOException("Not an Ogg Vorbis file: " + f[0] + ".ogg", e);
            }
            StringWriter text = new StringWriter();
            doc.store(text, null);
            tracks.put(hex(f[0]), text.toString());
        }
    }

    /** Starts the service on the port (0: any free one, see getListeningPort()). */
    public static MusicService start(int port, File accounts, File catalogue) throws IOException {
        MusicService service = new MusicService(port, accounts, catalogue);
        service.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return service;
    }

    @Override
    public void stop() {
        super.stop();
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public Response serve(IHTTPSession request) {
        try {
            request.parseBody(new HashMap<String, String>());
            Map<String, String> p = request.getParms();
            String[] path = request.getUri().split("/");
            String call = path.length > 1 ? path[1] : "";
            String arg = path.length > 2 ? path[2] : "";
            if (call.equals("login")) {
                return login(p.get("device"), p.get("name"), p.get("user"), p.get("secret"));
            }
            if (!tokens.containsKey(String.valueOf(p.get("token")))) {
                return text(Response.Status.UNAUTHORIZED, "Not signed in");
            }
            if (call.equals("track") && tracks.containsKey(arg)) {
                return text(Response.Status.OK, tracks.get(arg));
            }
            if (call.equals("file") && files.containsKey(arg)) {
                File file = files.get(arg);
                String mime = file.getName().endsWith(".ogg") ? "audio/ogg" : "image/jpeg";
                return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
            }
            Device device = devices.get(String.valueOf(p.get("device")));
            if (device == null || !device.token.equals(p.get("token"))) {
                return text(call.equals("track") || call.equals("file") ? Response.Status.NOT_FOUND : Response.Status.UNAUTHORIZED, "Not found");
            }
            if (call.equals("commands")) {
                StringBuilder commands = new StringBuilder();
                String command = device.commands.poll(20, TimeUnit.SECONDS);
                for (; command != null; command = device.commands.poll()) {
                    commands.append(command).append('\n');
                }
                // signed out or in again meanwhile
                if (devices.get(p.get("device")) != device) {
                    return text(Response.Status.UNAUTHORIZED, "Signed out");
                }
                return text(Response.Status.OK, commands.toString());
            }
            if (call.equals("state")) {
                p.remove("token");
                device.state.putAll(p);
                return text(Response.Status.OK, "");
            }
            if (call.equals("logout")) {
                devices.remove(p.get("device"));
                device.commands.add("");
                return text(Response.Status.OK, "");
            }
            return text(Response.Status.NOT_FOUND, "Not found");
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response login(String device, String name, String user, String secret) {
        if (device == null || user == null || secret == null) {
            return text(Response.Status.BAD_REQUEST, "Missing device, user or secret");
        }
        if (!secret.equals(accounts.getProperty(user)) && !user.equals(tokens.get(secret))) {
            return text(Response.Status.FORBIDDEN, "Bad credentials");
        }
        String token = new BigInteger(128, random).toString(16);
        tokens.put(token, user);
        Device signedIn = new Device(name, token);
        Device old = devices.put(device, signedIn);
        if (old != null) {
            old.commands.drainTo(signedIn.commands);
            old.commands.add("");
        }
        return text(Response.Status.OK, token);
    }

    /** The devices published on the LAN, found within waitMs: id -> name. */
    public Map<String, String> findDevices(int waitMs) throws IOException {
        if (jmdns == null) {
            jmdns = JmDNS.create(DNSSDEmbedded.address(), "controller");
        }
        Map<String, String> result = new HashMap<String, String>();
        for (ServiceInfo info : jmdns.list("_music-device._tcp.local.", waitMs)) {
            try {
                String url = "http://" + info.getHostAddresses()[0] + ":" + info.getPort() + "/" + info.getName();
                result.put(info.getName(), call(url, null).getProperty("name"));
                found.put(info.getName(), url);
            } catch (IOException | RuntimeException e) {
                // gone meanwhile, or not resolved yet
            }
        }
        return result;
    }

    /** Hands a found device credentials; answers whether it signed in with them. */
    public boolean pair(String deviceId, String user, String password) throws IOException {
        String url = found.get(deviceId);
        if (url == null) {
            throw new IllegalArgumentException("Not found: " + deviceId);
        }
        String form = "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        return user.equals(call(url, form).getProperty("user"));
    }

    /** The signed-in devices: id -> name. */
    public Map<String, String> signedIn() {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, Device> device : devices.entrySet()) {
            result.put(device.getKey(), device.getValue().name);
        }
        return result;
    }

    /** Plays on this device from now on: the one picked before is dropped. */
    public synchronized void pick(String deviceId) {
        if (active != null && !active.equals(deviceId) && devices.containsKey(active)) {
            send(active, "deselect");
        }
        send(deviceId, "select");
        active = deviceId;
    }

    /** Loads tracks (ids of index.txt) on the device, at an index and a position (ms). */
    public void load(String deviceId, int index, int positionMs, boolean play, String... trackIds) {
        StringBuilder ids = new StringBuilder();
        for (String id : trackIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(hex(id));
        }
        send(deviceId, "load " + index + " " + positionMs + " " + (play ? 1 : 0) + " " + ids);
    }

    /** A command for the device: play, pause, seek <ms>, volume <0-100>, next, prev, shuffle 1|0. */
    public void send(String deviceId, String command) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("Not signed in: " + deviceId);
        }
        device.commands.add(command);
    }

    /** What the device reported last: status (1 playing, 2 not), position, volume, track... */
    public Properties state(String deviceId) {
        Device device = devices.get(deviceId);
        Properties state = new Properties();
        if (device != null) {
            state.putAll(device.state);
        }
        return state;
    }

    private String add(File file) {
        files.put(hex(file.getName()), file);
        return hex(file.getName());
    }

    private static String hex(String text) {
        return new BigInteger(1, text.getBytes(StandardCharsets.UTF_8)).toString(16);
    }

    private static Response text(Response.Status status, String text) {
        return newFixedLengthResponse(status, "text/plain; charset=UTF-8", text);
    }

    private static Properties call(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Properties result = new Properties();
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            result.load(in);
        }
        return result;
    }

    /** Serves until "quit" (or, without input, for good) and takes the controller's commands. */
    public static void main(String[] args) throws Exception {
        MusicService service = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Music service on port " + service.getListeningPort() + ". Commands: devices | pair <device> <user> <password>"
                + " | signedin | pick <device> | load <device> <index> <ms> <track>... | state <device> | <device> <command> | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] a = line.trim().split("\\s+");
            try {
                switch (a[0]) {
                    case "devices":
                        System.out.println(service.findDevices(3000));
                        break;
                    case "pair":
                        System.out.println(service.pair(a[1], a[2], a[3]) ? "signed in" : "refused");
                        break;
                    case "signedin":
                        System.out.println(service.signedIn());
                        break;
                    case "pick":
                        service.pick(a[1]);
                        break;
                    case "load":
                        service.load(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]), true, Arrays.copyOfRange(a, 4, a.length));
                        break;
                    case "state":
                        System.out.println(service.state(a[1]));
                        break;
                    default:
                        service.send(a[0], line.trim().substring(a[0].length()).trim());
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        if (line == null) {
            Thread.currentThread().join();
        }
        service.stop();
    }
}
