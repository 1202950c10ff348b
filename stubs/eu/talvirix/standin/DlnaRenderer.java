/*
 * Stand-in for a DLNA/UPnP MediaRenderer (a device on the LAN), written for this project from its
 * callers DlnaDiscovery and DlnaSink, on jUPnP and its support module. It announces itself (or a
 * root device holding it as an embedded device) with AVTransport and RenderingControl, fetches the
 * URI it is given over HTTP when told to play, keeps the bytes it got, runs a play clock against the
 * track duration from the DIDL-Lite metadata, and reports transport state, position and volume by
 * GENA LastChange events: STOPPED and then NO_MEDIA_PRESENT when the track has played out. Its
 * volume runs 0..60, as on many TV sets.
 *
 * Run: java -cp target/classes:$(cat target/cp.txt) eu.talvirix.standin.DlnaRenderer
 *          "Friendly Name" "Model Name" [--embedded] [--not-renderer] [--out FILE]
 * (inside a network namespace with a non-loopback interface: jUPnP never uses loopback.)
 */
package eu.talvirix.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.DLNACaps;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class DlnaRenderer {

    /** One HTTP request the renderer made for the track, and what came back. */
    public static final class Fetch {
        public final long offset;
        public final int status;
        public final String contentType;
        public final String contentRange;
        final boolean acceptsRanges;
        final long length;
        public final byte[] body;

        Fetch(long offset, int status, String contentType, String contentRange, boolean acceptsRanges, long length, byte[] body) {
            this.offset = offset;
            this.status = status;
            this.contentType = contentType;
            this.contentRange = contentRange;
            this.acceptsRanges = acceptsRanges;
            this.length = length;
            this.body = body;
        }
    }

    private static final UnsignedIntegerFourBytes INSTANCE_ID = new UnsignedIntegerFourBytes(0);
    public static final int MAX_VOLUME = 60;

    private final String friendlyName;
    private final File out;
    private final UpnpService upnp;
    private final LocalDevice rendererDevice;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final Transport transport = new Transport();
    private final Rendering rendering = new Rendering();
    private LastChangeAwareServiceManager<Transport> transportManager;
    private LastChangeAwareServiceManager<Rendering> renderingManager;

    // Transport state; guarded by this.
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private TransportStatus status = TransportStatus.OK;
    private String uri = "";
    private String metadata = "";
    private String coverUri;
    private long durationMs = -1;
    private long positionMs;
    private long playingSince;
    private boolean endReported;
    private int generation;
    private boolean fetched;
    private Fetch full;
    private byte[] cover;
    private final List<Fetch> fetches = new ArrayList<Fetch>();
    private int volume = 50;
    private boolean mute;

    /**
     * Starts a renderer on the LAN and announces it. With embedded set, it is the embedded device
     * of a root device (a Basic device, not a renderer) of the same friendly name plus " (root)".
     */
    public static DlnaRenderer start(String friendlyName, String modelName, boolean embedded) throws Exception {
        return new DlnaRenderer(friendlyName, modelName, embedded, true, null);
    }

    /** Starts a device that is not a renderer (a Basic device without services). */
    public static DlnaRenderer startNonRenderer(String friendlyName) throws Exception {
        return new DlnaRenderer(friendlyName, "Not a renderer", false, false, null);
    }

    public DlnaRenderer(String friendlyName, String modelName, boolean embedded, boolean renderer, File out) throws Exception {
        this.friendlyName = friendlyName;
        this.out = out;
        DeviceDetails details = new DeviceDetails(friendlyName, new ManufacturerDetails("TalviRix stand-ins"),
                new ModelDetails(modelName, "DLNA renderer stand-in", "1"),
                new DLNADoc[]{new DLNADoc("DMR", DLNADoc.Version.V1_5)}, (DLNACaps) null);
        UDN udn = new UDN(UUID.nameUUIDFromBytes(("renderer:" + renderer + ":" + friendlyName).getBytes(StandardCharsets.UTF_8)));
        LocalDevice root;
        if (renderer) {
            rendererDevice = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1), details,
                    new LocalService[]{createTransportService(), createRenderingService()});
            root = rendererDevice;
            if (embedded) {
                UDN rootUdn = new UDN(UUID.nameUUIDFromBytes(("root:" + friendlyName).getBytes(StandardCharsets.UTF_8)));
                root = new LocalDevice(new DeviceIdentity(rootUdn), new UDADeviceType("Basic", 1),
                        new DeviceDetails(friendlyName + " (root)", new ManufacturerDetails("TalviRix stand-ins"),
                                new ModelDetails("Root of " + modelName)),
                        (LocalService[]) null, new LocalDevice[]{rendererDevice});
            }
        } else {
            rendererDevice = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("Basic", 1), details, (LocalService[]) null);
            root = rendererDevice;
        }

        final OwnJettyContainer container = new OwnJettyContainer();
        // The (int, int, false) constructor skips the runtime check that refuses to run where
        // android.os.Build is on the class path (Robolectric, or android-all on the class path).
        upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(container, networkAddressFactory.getStreamListenPort()));
            }
        });
        upnp.startup();
        upnp.getRegistry().addDevice(root);
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    tick();
                } catch (Throwable t) {
                    log("tick failed: " + t);
                }
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
        log("announced as " + (renderer ? "MediaRenderer" : "Basic device") + (embedded ? " embedded in a root device" : "") + ", UDN " + getUdn());
    }

    @SuppressWarnings("unchecked")
    private LocalService<Transport> createTransportService() {
        LocalService<Transport> service = new AnnotationLocalServiceBinder().read(Transport.class);
        transportManager = new LastChangeAwareServiceManager<Transport>(service, new AVTransportLastChangeParser()) {
            @Override
            protected Transport createServiceInstance() {
                return transport;
            }
        };
        service.setManager(transportManager);
        return service;
    }

    @SuppressWarnings("unchecked")
    private LocalService<Rendering> createRenderingService() {
        // Its volume runs 0..MAX_VOLUME, as on many TV sets, not jUPnP's 0..100: callers must scale.
        LocalService<Rendering> service = new AnnotationLocalServiceBinder() {
            @Override
            protected Map<StateVariable, StateVariableAccessor> readStateVariables(Class<?> clazz, Set<Class> types) throws LocalServiceBindingException {
                Map<StateVariable, StateVariableAccessor> variables = super.readStateVariables(clazz, types);
                for (StateVariable variable : new ArrayList<StateVariable>(variables.keySet())) {
                    if (variable.getName().equals("Volume")) {
                        variables.put(new StateVariable(variable.getName(), new StateVariableTypeDetails(variable.getTypeDetails().getDatatype(),
                                null, null, new StateVariableAllowedValueRange(0, MAX_VOLUME)), variable.getEventDetails()), variables.remove(variable));
                    }
                }
                return variables;
            }
        }.read(Rendering.class);
        renderingManager = new LastChangeAwareServiceManager<Rendering>(service, new RenderingControlLastChangeParser()) {
            @Override
            protected Rendering createServiceInstance() {
                return rendering;
            }
        };
        service.setManager(renderingManager);
        return service;
    }

    /** Says byebye and shuts the device's UPnP service down. */
    public void stop() {
        synchronized (this) {
            generation++;
        }
        ticker.shutdownNow();
        try {
            upnp.getRegistry().removeAllLocalDevices();
        } finally {
            upnp.shutdown();
        }
        log("stopped");
    }

    public String getUdn() {
        return rendererDevice.getIdentity().getUdn().getIdentifierString();
    }

    public synchronized TransportState getTransportState() {
        return state;
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    public synchronized long getPositionMs() {
        return position();
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Turns the volume at the device itself, as its own buttons do; subscribers get the change. */
    public void setOwnVolume(int newVolume) throws RenderingControlException {
        rendering.setVolume(INSTANCE_ID, Channel.Master.name(), new UnsignedIntegerTwoBytes(newVolume));
    }

    /** The body of the last complete fetch of the track from its start, or null. */
    public synchronized byte[] getReceived() {
        return fetched ? full.body : null;
    }

    /** The album art fetched from the metadata's upnp:albumArtURI, or null. */
    public synchronized byte[] getCover() {
        return cover;
    }

    /** Every fetch of the track, in order, including the Range requests made on Seek. */
    public synchronized List<Fetch> getFetches() {
        return new ArrayList<Fetch>(fetches);
    }

    /** Waits until the transport is in the given state; returns whether it got there in time. */
    public synchronized boolean awaitState(TransportState wanted, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state != wanted) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private long position() {
        long p = positionMs;
        if (state == TransportState.PLAYING) {
            p += System.currentTimeMillis() - playingSince;
        }
        return durationMs >= 0 ? Math.min(p, durationMs) : p;
    }

    private void setState(TransportState newState, TransportStatus newStatus) {
        state = newState;
        status = newStatus;
        transport.getLastChange().setEventedValue(INSTANCE_ID,
                new AVTransportVariable.TransportState(newState),
                new AVTransportVariable.TransportStatus(newStatus),
                new AVTransportVariable.RelativeTimePosition(ModelUtil.toTimeString(position() / 1000)),
                new AVTransportVariable.CurrentTransportActions(actions()));
        logAs(newState + (newStatus != TransportStatus.OK ? " (" + newStatus + ")" : "") + " at " + position() + " ms");
        notifyAll();
    }

    private TransportAction[] actions() {
        switch (state) {
            case PLAYING:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case PAUSED_PLAYBACK:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
            case STOPPED:
                return new TransportAction[]{TransportAction.Play, TransportAction.Seek};
            default:
                return new TransportAction[0];
        }
    }

    /**
     * Runs every 200 ms: ends the track when it is fetched and the clock has reached its duration
     * (STOPPED, and NO_MEDIA_PRESENT on the next tick), then sends what changed as LastChange.
     */
    private void tick() {
        synchronized (this) {
            // The track ends by wall clock measured against the DIDL-Lite duration once the whole
            // body has downloaded, not when the received bytes run out; with no duration in the
            // metadata (durationMs -1), it ends on the first tick after the download completes.
            if (state == TransportState.PLAYING && fetched && (durationMs < 0 || position() >= durationMs)) {
                positionMs = position();
                setState(TransportState.STOPPED, TransportStatus.OK);
                endReported = true;
            } else if (endReported && state == TransportState.STOPPED) {
                endReported = false;
                uri = "";
                metadata = "";
                durationMs = -1;
                positionMs = 0;
                setState(TransportState.NO_MEDIA_PRESENT, TransportStatus.OK);
            }
        }
        if (transportManager != null) {
            transportManager.fireLastChange();
            renderingManager.fireLastChange();
        }
    }

    private void startFetch(final String url, final long offset) {
        final int gen = generation;
        final String art = offset == 0 ? coverUri : null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (art != null) {
                    try {
                        Fetch c = get(art, 0, gen);
                        synchronized (DlnaRenderer.this) {
                            cover = c.status == 200 ? c.body : null;
                        }
                    } catch (IOException e) {
                        log("cover fetch failed: " + e);
                    }
                }
                try {
                    Fetch f = get(url, offset, gen);
                    synchronized (DlnaRenderer.this) {
                        if (gen != generation) {
                            return;
                        }
                        fetches.add(f);
                        if (offset == 0) {
                            if (f.status / 100 == 2) {
                                full = f;
                                fetched = true;
                                logAs("fetched " + f.body.length + " bytes (" + f.contentType + ")");
                            } else {
                                setState(TransportState.STOPPED, TransportStatus.ERROR_OCCURRED);
                            }
                        }
                    }
                    if (offset == 0 && f.status / 100 == 2 && out != null) {
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            fos.write(f.body);
                        } finally {
                            fos.close();
                        }
                    }
                } catch (InterruptedIOException e) {
                    // Superseded by a newer URI, Stop or shutdown.
                } catch (IOException e) {
                    log("fetch failed: " + e);
                    synchronized (DlnaRenderer.this) {
                        if (gen == generation && offset == 0) {
                            setState(TransportState.STOPPED, TransportStatus.ERROR_OCCURRED);
                        }
                    }
                }
            }
        }, "DlnaRenderer-fetch");
        thread.setDaemon(true);
        thread.start();
    }

    /** One GET as a DLNA renderer makes it, with a Range header from the offset when it is not 0. */
    private Fetch get(String url, long offset, int gen) throws IOException {
        // The whole body is buffered in memory and only recorded after the last byte is read, so
        // nothing counts as received while the response is still streaming.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            c.setRequestProperty("transferMode.dlna.org", "Streaming");
            c.setRequestProperty("getcontentFeatures.dlna.org", "1");
            if (offset > 0) {
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        synchronized (this) {
                            if (gen != generation) {
                                throw new InterruptedIOException("superseded");
                            }
                        }
                        body.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            return new Fetch(offset, code, c.getContentType(), c.getHeaderField("Content-Range"),
                    "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges")), c.getContentLengthLong(), body.toByteArray());
        } finally {
            c.disconnect();
        }
    }

    private static void log(String text) {
        System.out.println("[DlnaRenderer] " + text);
    }

    private void logAs(String text) {
        log(friendlyName + ": " + text);
    }

    public class Transport extends AbstractAVTransportService {

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{INSTANCE_ID};
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
            if (currentURI == null || !(currentURI.startsWith("http://") || currentURI.startsWith("https://"))) {
                throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, "Not an HTTP URI: " + currentURI);
            }
            long duration = -1;
            String art = null;
            if (currentURIMetaData != null && !currentURIMetaData.isEmpty() && !"NOT_IMPLEMENTED".equals(currentURIMetaData)) {
                try {
                    DIDLContent didl = new DIDLParser().parse(currentURIMetaData);
                    if (!didl.getItems().isEmpty()) {
                        Item item = didl.getItems().get(0);
                        if (item.getFirstResource() != null && item.getFirstResource().getDuration() != null) {
                            duration = ModelUtil.fromTimeString(item.getFirstResource().getDuration()) * 1000;
                        }
                        URI artUri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
                        art = artUri != null ? artUri.toString() : null;
                    }
                } catch (Exception e) {
                    logAs("unreadable DIDL-Lite metadata: " + e);
                }
            }
            synchronized (DlnaRenderer.this) {
                logAs("SetAVTransportURI " + currentURI);
                generation++;
                fetched = false;
                full = null;
                cover = null;
                endReported = false;
                uri = currentURI;
                metadata = currentURIMetaData == null ? "" : currentURIMetaData;
                durationMs = duration;
                coverUri = art;
                positionMs = 0;
                String durationText = ModelUtil.toTimeString(Math.max(duration, 0) / 1000);
                getLastChange().setEventedValue(INSTANCE_ID,
                        new AVTransportVariable.AVTransportURI(URI.create(currentURI)),
                        new AVTransportVariable.AVTransportURIMetaData(metadata),
                        new AVTransportVariable.CurrentTrackURI(URI.create(currentURI)),
                        new AVTransportVariable.CurrentTrackMetaData(metadata),
                        new AVTransportVariable.CurrentTrackDuration(durationText),
                        new AVTransportVariable.CurrentMediaDuration(durationText),
                        new AVTransportVariable.NumberOfTracks(new UnsignedIntegerFourBytes(1)));
                setState(TransportState.STOPPED, TransportStatus.OK);
            }
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) throws AVTransportException {
            // Gapless queuing, like Next, Previous and Record, is refused with a transition error,
            // so this device only ever holds one track.
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No gapless playback");
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (DlnaRenderer.this) {
                return new MediaInfo(uri, metadata, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                        ModelUtil.toTimeString(Math.max(durationMs, 0) / 1000), StorageMedium.NETWORK);
            }
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (DlnaRenderer.this) {
                return new TransportInfo(state, status);
            }
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (DlnaRenderer.this) {
                String time = ModelUtil.toTimeString(position() / 1000);
                // RelCount and AbsCount are Integer.MAX_VALUE, which UPnP AVTransport uses to mean
                // not implemented; RelTime and AbsTime both carry the same clock value.
                return new PositionInfo(uri.isEmpty() ? 0 : 1, ModelUtil.toTimeString(Math.max(durationMs, 0) / 1000),
                        metadata, uri, time, time, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings(PlayMode.NORMAL);
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            synchronized (DlnaRenderer.this) {
                logAs("Stop");
                if (state == TransportState.NO_MEDIA_PRESENT) {
                    return;
                }
                generation++;
                endReported = false;
                positionMs = 0;
                setState(TransportState.STOPPED, TransportStatus.OK);
            }
        }

        /**
         * The Speed argument is ignored, so every Play runs the clock at normal rate; a UPnP
         * AVTransport renderer plays at the requested speed or refuses one it lacks with error
         * 717.
         */
        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            synchronized (DlnaRenderer.this) {
                logAs("Play");
                if (state == TransportState.NO_MEDIA_PRESENT) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
                }
                if (state == TransportState.PLAYING) {
                    return;
                }
                if (state == TransportState.STOPPED) {
                    if (durationMs >= 0 && positionMs >= durationMs) {
                        positionMs = 0;
                    }
                    generation++;
                    fetched = false;
                    endReported = false;
                    // Each Play from STOPPED downloads the track again from byte 0, even after a
                    // Seek while stopped, while the clock starts at the seek target kept in
                    // positionMs.
                    startFetch(uri, 0);
                }
                playingSince = System.currentTimeMillis();
                setState(TransportState.PLAYING, TransportStatus.OK);
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            synchronized (DlnaRenderer.this) {
                logAs("Pause");
                if (state == TransportState.PAUSED_PLAYBACK) {
                    return;
                }
                if (state != TransportState.PLAYING) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing");
                }
                positionMs = position();
                setState(TransportState.PAUSED_PLAYBACK, TransportStatus.OK);
            }
        }

        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
            SeekMode mode = SeekMode.valueOrExceptionOf(unit);
            if (mode != SeekMode.REL_TIME && mode != SeekMode.ABS_TIME) {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
            long targetMs;
            try {
                targetMs = ModelUtil.fromTimeString(target) * 1000;
            } catch (RuntimeException e) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            }
            synchronized (DlnaRenderer.this) {
                logAs("Seek " + target);
                if (state == TransportState.NO_MEDIA_PRESENT || (durationMs >= 0 && targetMs > durationMs)) {
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
                }
                positionMs = targetMs;
                playingSince = System.currentTimeMillis();
                getLastChange().setEventedValue(INSTANCE_ID, new AVTransportVariable.RelativeTimePosition(ModelUtil.toTimeString(targetMs / 1000)));
                // A renderer that streams asks for the bytes from the new place, if the server
                // takes ranges; the offset is the same share of the length as the time of the duration.
                if (fetched && full.acceptsRanges && full.length > 0 && durationMs > 0) {
                    // The byte offset is a straight proportion of length to duration, whatever the
                    // media format. For example, a 6,000,000-byte body lasting 300,000 ms, seeked
                    // to 60,000 ms, asks for bytes=1200000-. The reply is only added to fetches;
                    // the play clock moves to the target whatever comes back.
                    startFetch(uri, full.length * targetMs / durationMs);
                }
            }
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "One track only");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "One track only");
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No recording");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            if (!PlayMode.NORMAL.name().equals(newPlayMode)) {
                throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
            }
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            synchronized (DlnaRenderer.this) {
                return actions();
            }
        }
    }

    public class Rendering extends AbstractAudioRenderingControl {

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{INSTANCE_ID};
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        private void checkChannel(String channelName) throws RenderingControlException {
            if (!Channel.Master.name().equals(channelName)) {
                throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unknown channel " + channelName);
            }
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            checkChannel(channelName);
            synchronized (DlnaRenderer.this) {
                return mute;
            }
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
            checkChannel(channelName);
            synchronized (DlnaRenderer.this) {
                mute = desiredMute;
                getLastChange().setEventedValue(INSTANCE_ID, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, desiredMute)));
            }
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            checkChannel(channelName);
            synchronized (DlnaRenderer.this) {
                return new UnsignedIntegerTwoBytes(volume);
            }
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
            checkChannel(channelName);
            if (desiredVolume.getValue() > MAX_VOLUME) {
                throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "Volume above " + MAX_VOLUME);
            }
            synchronized (DlnaRenderer.this) {
                volume = desiredVolume.getValue().intValue();
                logAs("SetVolume " + volume);
                getLastChange().setEventedValue(INSTANCE_ID, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DlnaRenderer FRIENDLY_NAME MODEL_NAME [--embedded] [--not-renderer] [--out FILE]");
            System.exit(2);
        }
        // target/cp.txt holds android-all, whose android.os.Build cannot load outside Robolectric;
        // jUPnP probes for it through the context class loader, so that loader hides android.*.
        Thread.currentThread().setContextClassLoader(new ClassLoader(DlnaRenderer.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("android.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        });
        boolean embedded = false;
        boolean renderer = true;
        File out = null;
        for (int i = 2; i < args.length; i++) {
            if ("--embedded".equals(args[i])) {
                embedded = true;
            } else if ("--not-renderer".equals(args[i])) {
                renderer = false;
            } else if ("--out".equals(args[i]) && i + 1 < args.length) {
                out = new File(args[++i]);
            }
        }
        final DlnaRenderer device = new DlnaRenderer(args[0], args[1], embedded, renderer, out);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                device.stop();
            }
        }));
        Thread.currentThread().join();
    }
}
