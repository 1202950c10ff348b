/*
 * Controls a UPnP/DLNA renderer by sending it AVTransport and RenderingControl actions, and
 * follows its state through GENA events. isAvailable starts a local HTTP server, a five-second
 * position poll and the event subscriptions; playTrack then builds track and cover URLs on that
 * server and sends them with DIDL metadata through setAvTransportUri. Events from the subscription
 * callbacks update the stored volume and play status, and report the end of a track.
 * lastSetUriTime is shared between sending a URI and the STOPPED handler, which ignores stops for
 * five seconds after a new URI. minVolume and maxVolume are shared by readVolumeRange, sendVolume
 * and onVolumeChanged.
 */
package eu.talvirix.sink;

import android.util.Log;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.discovery.DlnaDiscovery;
import eu.talvirix.messages.Schema.Document;
import eu.talvirix.util.TalviRixUtils;
import eu.talvirix.util.AudioPrefs;
import eu.talvirix.util.codec.AudioCodec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

import static eu.talvirix.util.TalviRixUtils.log;

/**
 * Plays tracks on a UPnP/DLNA renderer through its AVTransport and RenderingControl services. The
 * tracks are served by a local StreamHandler HTTP server. GENA events from the renderer drive the
 * play status, volume and end-of-track handling.
 */
public class DlnaSink extends Sink {
    /**
     * getSinkType returns this prefix as the sink type.
     */
    public static final String SINK_PREFIX = "dlna";

    /**
     * The service types are looked up with device.findService on every action rather than cached.
     * RenderingControl carries volume and AVTransport carries the transport actions.
     */
    private static final UDAServiceType renderingControlType = new UDAServiceType("RenderingControl");
    private static final UDAServiceType avTransportType = new UDAServiceType("AVTransport");
    /**
     * Created by startHttpServer and set back to null when stopped or when starting fails, so
     * isAvailable reports false in that case. playTrack builds both URLs from it.
     */
    private StreamHandler httpServer;

    /**
     * Written on the thread that sends SetAVTransportURI and read on the GENA event thread, hence
     * volatile. The STOPPED handler compares it with the current time.
     */
    private volatile long lastSetUriTime;

    /**
     * Kept so cancelSubscriptions can end them; subscribe replaces both on every call.
     */
    SubscriptionCallback renderingSubscription = null;
    SubscriptionCallback avTransportSubscription = null;

    /**
     * Null means no polling is running. startPositionPolling only creates an executor when this is
     * null, so repeated isAvailable calls do not add more pollers.
     */
    private volatile ScheduledExecutorService positionExecutor = null;
    /**
     * Each run builds a fresh GetPositionInfo and hands it to the control point's executor, so the
     * scheduler thread does not wait for the renderer's reply.
     */
    private Runnable positionPoller = new Runnable() {

        @Override
        public void run() {
            GetPositionInfo getPos = new GetPositionInfo(device.findService(avTransportType)) {

                @Override
                public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                    // Elapsed seconds are cast to int and scaled, so 83 seconds become 83000 ms
                    // and any fraction of a second is lost.
                    int time = (int) positionInfo.getTrackElapsedSeconds();
                    updatePosition(time * 1000);
                    log(Log.DEBUG, "Current position: " + listener.getPosition());
                }

                @Override
                public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
                    // A failed poll is only logged; the next one follows five seconds later.
                    log(Log.WARN, "Failed to get current position!");
                }

            };
            // Executes asynchronous in the background
            DlnaDiscovery.getUpnpService().getControlPoint().execute(getPos);
        }

    };

    /**
     * The renderer whose services every action looks up.
     */
    private final Device device;
    /**
     * Fixed at construction from the model name. When true, playTrack always sends OGG.
     */
    private final boolean isSoundSeeder;

    public DlnaSink(String id, Device device) {
    	// The device's friendly name is passed to the superclass together with the id.
    	super(id, device.getDetails().getFriendlyName());
        this.device = device;
        // Model details and model name can each be absent; in either case the flag is false.
        if (device.getDetails().getModelDetails() != null && device.getDetails().getModelDetails().getModelName() != null) {
            isSoundSeeder = device.getDetails().getModelDetails().getModelName().contains("SoundSeeder");
        } else {
            isSoundSeeder = false;
        }
        // Field initializers run before the constructor body, so the range and support flag set
        // here are not overwritten by the defaults at the field declarations.
        readVolumeRange();
    }

    @Override
    protected String getName() {
        return "DLNA";
    }

    @Override
    protected int getStoredVolume() {
        // The same key is written by onVolumeChanged, so a volume evented by the renderer becomes
        // the stored value. The default is 50 when nothing is stored.
        return TalviRixApplication.getPreferences().getInt("deviceVolume" + getDeviceId(), 50);
    }

    /**
     * Brings up the HTTP server, position polling and GENA subscriptions each time it is called.
     * It reports false when the HTTP server could not be started.
     */
    @Override
    protected boolean isAvailable() {
    	// The server starts first because track URLs are built from it. subscribe(false) cancels
    	// any existing subscriptions before creating new ones, so repeated calls replace them
    	// rather than adding more.
    	startHttpServer();
        startPositionPolling();
        subscribe(false);
        return httpServer != null;
    }

    @Override
    protected void stop() {
        // Event subscriptions and polling are shut down before Stop is sent, and the HTTP server
        // is stopped last, after the Stop request.
        cancelSubscriptions();
    	stopPositionPolling();
    	sendStop();
    	stopHttpServer();
    }

    @Override
    protected long getVolumeSteps() {
        // The renderer's volume is exposed as 30 steps.
        return 30L;
    }

    /**
     * Sends an AVTransport Seek. The position is in milliseconds and
     * formatted as a relative time.
     */
    @Override
    protected void seekPlayback(int positionMs) {
        Service avTrans = device.findService(avTransportType);

        // A renderer that does not declare Seek only gets a log entry.
        if (avTrans != null && avTrans.getAction("Seek") != null) {
            String position = formatTime(positionMs);
            SeekMode unit = SeekMode.REL_TIME;

            // These callbacks only log; no SinkCallback is informed of the outcome.
            Seek seek = new Seek(avTrans, unit, position) {

                @Override
                public void success(ActionInvocation invocation) {
                    log(Log.DEBUG, "Successfully sent SEEK-command to client!");
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    log(Log.ERROR, "Failed to send SEEK-command to client: " + new Exception(defaultMsg));
                }
            };

            seek.setControlPoint(DlnaDiscovery.getUpnpService().getControlPoint());
            // run() invokes the action on the calling thread and returns after the reply. Methods
            // that use execute() instead hand the action to the control point's executor.
            seek.run();

        } else {
            log(Log.ERROR, "Cannot retrieve AVTransport on " + this + " or is has no action for 'Seek'. Ignoring!");
        }

    }

    /**
     * Converts milliseconds to HH:MM:SS. The time is rounded to whole seconds, which carry into
     * minutes and hours, and hours wrap at 24. For example, 3725400 ms gives "01:02:05" and 59600
     * ms gives "00:01:00". Locale.US keeps the digits ASCII.
     */
    private String formatTime(int time) {
        // Rounding happens on the double, so 59600 ms becomes 59.6 seconds, which rounds to 60.
        long rounded = Math.round(time / 1000.0);
        int seconds = (int) (rounded % 60);
        long minutes = (rounded / 60) % 60;
        long hours = (rounded / 3600) % 24;

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public String getSinkType() {
        if(isSoundSeeder) {
        }
        // The same prefix is returned for every device.
        return SINK_PREFIX;
    }

    /**
     * Volume counts as supported only when RenderingControl has a SetVolume action. The range
     * comes from the Volume state variable's allowed range. Without a range, minVolume stays at -1
     * and maxVolume at 100, and sendVolume resolves them later.
     */
    private void readVolumeRange() {
        Service renderCon = device.findService(renderingControlType);
        // Reset first so a missing service or action leaves the flag false.
        volumeSupported = false;
        if (renderCon != null && renderCon.getAction("SetVolume") != null) {
            volumeSupported = true;

            if (renderCon.getStateVariable("Volume") != null) {
                StateVariableAllowedValueRange range = renderCon.getStateVariable("Volume").getTypeDetails().getAllowedValueRange();
                if (range != null) {
                    // The range bounds are long values narrowed to int.
                    minVolume = Long.valueOf(range.getMinimum()).intValue();
                    maxVolume = Long.valueOf(range.getMaximum()).intValue();
                }
            }
        }
    }

    /**
     * Default upper bound, used when the renderer declares no range.
     */
    private int maxVolume = 100;
    /**
     * -1 marks a range that has not been read yet; sendVolume checks for it.
     */
    private int minVolume = -1;
    /**
     * Always assigned by readVolumeRange in the constructor, which happens before supportsVolume
     * unboxes it.
     */
    private Boolean volumeSupported = null;

    /**
     * Maps the preference to a stream quality index: 0 by default, 1 for HIGH, 2 for EXTREME. The
     * track duration is passed both as the elapsed time and as the DIDL duration.
     */
    @Override
    protected boolean playTrack(final Document track, final SinkCallback callback) {
    	// Any preference other than HIGH or EXTREME leaves quality at 0.
    	int quality = 0;
		switch (AudioPrefs.getPlaybackQuality()) {
		case HIGH:
			quality = 1;
			break;
		case EXTREME:
			quality = 2;
			break;
		}

        // The codec preference applies to every renderer except SoundSeeder models.
        AudioCodec codec = AudioPrefs.getDlnaCodec();
        if(isSoundSeeder) {
            codec = AudioCodec.OGG;
        }
		// Both URLs use the phone's local address so the renderer can reach the HTTP server.
		final String hostAddress = TalviRixUtils.getLocalAddress().getHostAddress();
		// The first module's name is used as the performer and the bundle's name as the album, so
		// track.modules needs at least one entry.
		setAvTransportUri(httpServer.getAudioUrl(track, quality, hostAddress, codec),
				httpServer.getCoverUrl(track, hostAddress),
				track.name,
				track.modules[0].name,
				track.bundle.name,
				track.duration,
				callback,
				codec,
				track.duration,
				false);

    	// Returns true whatever setAvTransportUri reports; the outcome reaches the caller only
    	// through the callback.
    	return true;
    }

    private boolean setAvTransportUri(final String audioUrl,
    		final String coverUrl,
    		final String trackName,
    		final String channelName,
    		final String albumName,
    		final Integer elapsedMS,
            final SinkCallback callback,
            final AudioCodec codec,
            final Integer duration,
            final boolean retried) {
        Service avTrans = device.findService(avTransportType);
        // Stays true unless the service or its SetAVTransportURI action is missing.
        boolean started = true;

        log(Log.DEBUG, "Sending AVTransportURI");

        if (avTrans != null && avTrans.getAction("SetAVTransportURI") != null) {

        	DIDLContent didl = new DIDLContent();
        	// The channel name is attached as a creator with the role "Performer".
        	PersonWithRole creator = new PersonWithRole(channelName, "Performer");

        	Res resource = new Res();
        	// Protocol info is HTTP GET on any network with the codec's MIME type. The last field
        	// is built from the codec's enum name plus fixed DLNA parameters.
        	resource.setProtocolInfo(new ProtocolInfo(Protocol.HTTP_GET,
        			"*",
        			codec.getMimeType(),
        			"DLNA.ORG_PN=" + codec.name() + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"));

        	// Fixed stereo 16-bit 44.1 kHz values are sent whatever the codec: 44100 × 2 × 16 / 8
        	// = 176400 bytes per second.
        	resource.setBitrate((44100l * 2 * 16) / 8);
        	resource.setBitsPerSample(16l);
        	resource.setNrAudioChannels(2l);
        	resource.setSampleFrequency(44100l);
        	resource.setValue(audioUrl);
        	// Example: 215000 ms gives "00:03:35".
        	resource.setDuration(formatTime(duration));

        	// The item id and parent id are both "0".
        	MusicTrack track = new MusicTrack("0", "0", trackName, channelName, albumName, creator, resource);
        	if (coverUrl != null) {
        		try {
                    URL url = new URL(coverUrl);
        			// Rebuilding through the multi-argument URI constructor quotes characters that
        			// are illegal in a URI, so a space in the path becomes %20. If parsing fails,
        			// the stack trace is printed and the track is sent without album art.
        			URI ciURI = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        			track.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(ciURI));
        		} catch (URISyntaxException e) {
        			e.printStackTrace();
        		} catch (MalformedURLException e) {
        		    e.printStackTrace();
                }
        	}
        	didl.addItem(track);

        	SetAVTransportURI transportURI = null;
        	try {
        		// The DIDL content is serialized to XML by DIDLParser.generate; any exception
        		// there is caught below.
        		transportURI = new SetAVTransportURI(avTrans, audioUrl, new DIDLParser().generate(didl)) {

        			@Override
        			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        				log(Log.ERROR, "Failed to set AVTransportURI on " + DlnaSink.this + ": " + defaultMsg);
        				// Only one retry is made. The first failure sends Stop, waits 100 ms and
        				// resends the same metadata with retried set. A second failure drops the
        				// play status to 2.
        				if (retried) {
        				    setPlayStatus(2);
                        } else {
                            log(Log.ERROR, "Retrying..");
                            sendStop();
                            try {Thread.sleep(100);} catch (InterruptedException e) {}
                            setAvTransportUri(audioUrl, coverUrl, trackName, channelName, albumName, elapsedMS, callback, codec, elapsedMS, true);
                        }
        			}

                    @Override
        			public void success(ActionInvocation invocation) {
        				log(Log.DEBUG, "Successfully set AVTransportURI on " + DlnaSink.this);
    					// The callback is told only about success; failures go to the retry path.
    					callback.onSuccess();
        			}
        		};
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}

        	// Recorded just before the request, so for five seconds afterwards a STOPPED event is
        	// not treated as the end of the track.
        	lastSetUriTime = System.currentTimeMillis();
    		transportURI.setControlPoint(DlnaDiscovery.getUpnpService().getControlPoint());
    		// Because run() is synchronous, a failure and its retry, including the 100 ms sleep,
    		// happen within this call.
    		transportURI.run();

        } else {
            log(Log.ERROR, "Cannot retrieve AVTransport on " + this + " or is has no action for 'SetAVTransportURI'. Ignoring!");
        	started = false;
        }

        return started;
    }

    /**
     * Sends Pause. Success and failure both lower the play status to 2 after informing the callback.
     */
    @Override
    protected void pausePlayback(final SinkCallback callback) {
		// Unlike the other actions, Pause is sent without checking that the service or action
		// exists.
		Service avTrans = device.findService(avTransportType);

        Pause pause = new Pause(avTrans) {
            @Override
            public void success(ActionInvocation invocation) {
                log(Log.DEBUG, "Successfully sent PAUSE-command to client!");
                callback.onSuccess();
                setPlayStatus(2);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                log(Log.ERROR, "Failed to send PAUSE-command to client: " + new Exception(defaultMsg));
                callback.onFailure();
                setPlayStatus(2);
            }
        };

        pause.setControlPoint(DlnaDiscovery.getUpnpService().getControlPoint());
        pause.run();
	}

	/**
	 * The first poll comes five seconds after start and then every five seconds. If scheduling
	 * throws, stopPositionPolling shuts down and clears the partly created executor.
	 */
	private void startPositionPolling() {
        if (positionExecutor == null) {
            try {
                positionExecutor = Executors.newSingleThreadScheduledExecutor();
                positionExecutor.scheduleAtFixedRate(positionPoller, 5, 5, TimeUnit.SECONDS);
            } catch (Exception ex) {
                log(Log.ERROR, "Cannot start GetPositionInfo due to exception!", ex);
                stopPositionPolling();
            }
        }
    }

    private void stopPositionPolling() {
        if (positionExecutor != null) {
            try {
                // shutdownNow interrupts a running poll, and the wait is capped at one second.
                // Clearing the field lets the next startPositionPolling create a new executor; an
                // interrupt during the wait is swallowed.
                positionExecutor.shutdownNow();
                try {
                    positionExecutor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {}
                
                positionExecutor = null;
            } catch (Exception ex) {
                log(Log.ERROR, "Cannot stop GetPositionInfo due to exception!", ex);
            }
        }
    }

    @Override
    protected void startPlayback(final SinkCallback callback) {

        // The first attempt is made with retry false, which allows one retry.
        playInternal(callback, false);

    }

    /**
     * Sends Play. After one failure it waits 100 ms and retries once with retry set; a second
     * failure lowers the play status to 2.
     */
    private void playInternal(final SinkCallback callback, final boolean retry) {

        log(Log.DEBUG, "Sending Play to sink " + this);
        Service avTrans = device.findService(avTransportType);

        if (avTrans != null && avTrans.getAction("Play") != null) {
            Play play = new Play(avTrans) {

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    log(Log.ERROR, "Failed to execute Play on " + DlnaSink.this + " with '" + defaultMsg);
                    if (retry) {
                        setPlayStatus(2);
                    } else {
                        log(Log.ERROR, "Retrying..");
                        // The sleep and retry run on the thread that called play.run(), because
                        // run() invokes synchronously.
                        try {Thread.sleep(100);} catch (InterruptedException e) {}
                        playInternal(callback, true);
                    }
                }

                @Override
                public void success(ActionInvocation invocation) {
                    log(Log.DEBUG, "Successfully executed Play on " + DlnaSink.this);
                    callback.onSuccess();
                }
            };

            play.setControlPoint(DlnaDiscovery.getUpnpService().getControlPoint());
            play.run();
        } else {
            log(Log.ERROR, "Cannot retrieve AVTransport on " + this + " or is has no action for 'Play'. Ignoring!");
        }

    }

    /**
     * Used by stop() and by the SetAVTransportURI retry; the result is only logged.
     */
    protected void sendStop() {
        log(Log.DEBUG, "Stopping sink " + this);
        Service avTrans = device.findService(avTransportType);

        if (avTrans != null && avTrans.getAction("Stop") != null) {
            Stop stop = new Stop(avTrans) {

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    log(Log.ERROR, "Failed to execute Stop on " + DlnaSink.this + " with '" + defaultMsg + "'. Ignoring!");
                }

                @Override
                public void success(ActionInvocation invocation) {
                    log(Log.DEBUG, "Successfully executed Stop on " + DlnaSink.this);
                }
            };

            stop.setControlPoint(DlnaDiscovery.getUpnpService().getControlPoint());
            stop.run();
        } else {
            log(Log.ERROR, "Cannot retrieve AVTransport on " + this + " or is has no action for 'Stop'. Ignoring!");
        }
    }

    @Override
    public void sendVolume(int progress) {
        Service renderer = device.findService(renderingControlType);

        // The range is read here when the constructor could not read it. Without a declared range,
        // minVolume becomes 0 and maxVolume keeps its current value.
        if (minVolume == -1) {
            minVolume = 0;
            if (renderer.getStateVariable("Volume") != null) {
                StateVariableAllowedValueRange range = renderer.getStateVariable("Volume").getTypeDetails().getAllowedValueRange();
                if (range != null) {
                    minVolume = Long.valueOf(range.getMinimum()).intValue();
                    maxVolume = Long.valueOf(range.getMaximum()).intValue();
                }
            }
        }
        // The product is truncated: with range 0–100 and progress 40 the result is 40, and with
        // range 0–30 and progress 55 it is 16.5, which becomes 16. The result is the span times
        // the fraction; minVolume is not added to it.
        long volume = (long) ((maxVolume - minVolume) * (progress/100.0));
        log(Log.DEBUG, "Volume-range: " + minVolume + " - " + maxVolume + ". Setting volume to: " + volume);

        // Passes the absolute device value to the overload below.
        sendVolume(volume);
    }

    protected void sendVolume(long volume) {
        Service renderer = device.findService(renderingControlType);
        // Handed to the control point's executor; the outcome is only logged.
        SetVolume setVol = new SetVolume(renderer, volume) {

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                log(Log.ERROR, "Failed to set volume with '" + defaultMsg + "'");
            }

            @Override
            public void success(ActionInvocation invocation) {
                log(Log.DEBUG, "Successfully set volume");
            }
        };

        DlnaDiscovery.getUpnpService().getControlPoint().execute(setVol);
    }

    @Override
    protected boolean supportsVolume() {
        // readVolumeRange has already set this in the constructor, so unboxing finds a value.
        return volumeSupported;
    }

    private void startHttpServer() {
    	if (httpServer == null) {
    	    // The sink's connection is given to the server. On IOException, stopHttpServer clears
    	    // the field, so isAvailable returns false and the next call tries again.
    	    httpServer = new StreamHandler(getConnection());
            try {
                httpServer.start();
            } catch (IOException ex) {
                ex.printStackTrace();
                stopHttpServer();
            }
        }
    }

    private void stopHttpServer() {
		if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }

    /**
     * Each subscription is ended on its own. An exception from one is logged, its field is still
     * cleared and the other is still ended.
     */
    private void cancelSubscriptions() {
        if (renderingSubscription != null) {
            try {
                renderingSubscription.end();
            } catch (Exception ex) {
                log(Log.ERROR, "Failed to stop subscription due to exception!", ex);
            }
            renderingSubscription = null;
        }

        if (avTransportSubscription != null) {
            try {
                avTransportSubscription.end();
            } catch (Exception ex) {
                log(Log.ERROR, "Failed to stop subscription due to exception!", ex);
            }
            avTransportSubscription = null;
        }

    }

    /**
     * The retried flag limits retries to one round. A failure on the rendering subscription
     * returns right after the retry, because the recursive call has already subscribed both
     * services. A failure on AVTransport retries the whole method, which cancels the rendering
     * subscription and subscribes both again.
     */
    private void subscribe(boolean retried) {
        log(Log.DEBUG, "Subscribing to GENA..");
        cancelSubscriptions();

        Service renderingService = device.findService(renderingControlType);
        if (renderingService != null) {
            try {
                renderingSubscription = createSubscriptionCallback(renderingService, retried);
                DlnaDiscovery.getUpnpService().getControlPoint().execute(renderingSubscription);
            } catch (Exception ex) {
                 log(Log.ERROR, "Failed to subscribe to GENA due to exception!", ex);
                 if (!retried) {
                     log(Log.ERROR, "Retrying..");
                     subscribe(true);
                     return;
                 }
            }
        }

        Service avTransportService = device.findService(avTransportType);
        if (avTransportService != null) {
            try {
                avTransportSubscription = createSubscriptionCallback(avTransportService, retried);
                DlnaDiscovery.getUpnpService().getControlPoint().execute(avTransportSubscription);
            } catch (Exception ex) {
                log(Log.ERROR, "Failed to subscribe to GENA due to exception!", ex);
                if (!retried) {
                    log(Log.ERROR, "Retrying..");
                    subscribe(true);
                }
            }
        }
    }

    public void onVolumeChanged(int volume) {
        log(Log.DEBUG, "Updating volume from receiver: " + volume);
        // The evented value is scaled against maxVolume only: 37 of 100 gives 37, and 15 of 30
        // gives 50.
        double rawProgress = ((double) volume / maxVolume);
        int progress = (int) (rawProgress * 100.0);
        // commit() writes the preference synchronously before the connection is told the volume
        // changed.
        TalviRixApplication.getPreferences().edit().putInt("deviceVolume" + this.getDeviceId(), progress).commit();
        this.getConnection().notifyVolumeChanged();
    }

    private SubscriptionCallback createSubscriptionCallback(Service service, final boolean retried) {
        // A subscription lasting 600 seconds is requested for the given service.
        return new SubscriptionCallback(service, 600) {

            // Each callback has its own parsers and its own last seen transport state.
            final LastChangeParser renderingParser = new RenderingControlLastChangeParser();
            final AVTransportLastChangeParser avTransportParser = new AVTransportLastChangeParser();

            private TransportState lastState;

            @Override
            public void established(GENASubscription sub) {
                log(Log.DEBUG, "Successfully subscribed to GENA!");
            }

            @Override
            public void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception) {
                log(Log.ERROR, "Failed to subscribe to GENA due to exception!", exception);
                if (!retried) {
                    log(Log.ERROR, "Retrying..");
                    subscribe(true);
                }
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                log(Log.ERROR, "Failed to subscribe to GENA due to exception!", exception);
                if (!retried) {
                    log(Log.ERROR, "Retrying..");
                    subscribe(true);
                }
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                log(Log.WARN, "GENA subscription ended with reason :" + reason);

                // A resubscription with a fresh retry allowance happens only when renewal failed
                // while the sink is connected; other reasons only log.
                if (reason == CancelReason.RENEWAL_FAILED && getState() == State.CONNECTED) {
                    log(Log.WARN, "Restarting GENA subscription!");
                    subscribe(false);
                }
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                Map values = sub.getCurrentValues();

                if (values != null && values.containsKey("LastChange")) {
                    // The LastChange text is changed before parsing: every "Channel" becomes
                    // "channel" and every comma-space becomes a bare comma. Both parsers read this
                    // changed text.
                    String lastChange = String.valueOf(values.get("LastChange")).replaceAll("Channel", "channel").replace(", ", ",");
                    try {
                        // Both parsers run on every event from either service. A value that is
                        // absent from the event comes back null and is skipped. Only instance 0 is
                        // read.
                        LastChange change = new LastChange(renderingParser, lastChange);

                        RenderingControlVariable.Volume eventedValue = change.getEventedValue(0, RenderingControlVariable.Volume.class);
                        if (eventedValue != null && eventedValue.getValue() != null) {
                            ChannelVolume volume = eventedValue.getValue();
                            onVolumeChanged(volume.getVolume());
                        }

                        change = new LastChange(avTransportParser, lastChange);
                        AVTransportVariable.TransportState eventedState = change.getEventedValue(0, AVTransportVariable.TransportState.class);
                        // Only a change from the previous transport state is acted on, so a
                        // repeated PLAYING event does nothing.
                        if (eventedState != null && eventedState.getValue() != null && !eventedState.getValue().equals(lastState)) {
                            log(Log.DEBUG, "Got GENA update: " + eventedState);
                            switch (eventedState.getValue()) {
                                case PAUSED_PLAYBACK: {
                                    setPlayStatus(2);
                                    break;
                                }
                                case PLAYING: {
                                    setPlayStatus(1);
                                    break;
                                }
                                case STOPPED: {
                                    AVTransportVariable.AVTransportURI eventedStoppedURI = change.getEventedValue(0, AVTransportVariable.AVTransportURI.class);

                                    // Example: a URI set at 10000 ms and a STOPPED event at 13000
                                    // ms give 15000 > 13000, so the stop is ignored; a STOPPED
                                    // event at 16000 ms would count.
                                    boolean isTooCloseToLastSetAVTransportURI = (lastSetUriTime + 5000) > System.currentTimeMillis();

                                    log(Log.INFO, "isTooCloseToLastSetAVTransportURI: " + isTooCloseToLastSetAVTransportURI);

                                    // End of track is reported only if the listener still shows
                                    // status 1, which is playing.
                                    if ((listener.getPlayStatus() == 1) && (!isTooCloseToLastSetAVTransportURI)) {
                                        onEndOfTrack();
                                    }
                                    break;
                                }
                                case NO_MEDIA_PRESENT: {
                                    // Here there is no five-second window; any NO_MEDIA_PRESENT
                                    // while playing ends the track.
                                    if (listener.getPlayStatus() == 1) {
                                        onEndOfTrack();
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Updated for every new state, including ones that fall to the default
                            // branch, so a return to the same state is noticed again.
                            lastState = eventedState.getValue();
                        }


                    } catch (Exception e) {
                        // An exception from either parser is caught here, so a failed volume parse
                        // also skips the transport-state handling.
                        log(Log.ERROR, "Exception caught parsing rendering control last change: " + e);
                    }
                }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                // Do Nothing
            }

        };
    }

    public boolean isSoundSeeder() {
        return isSoundSeeder;
    }

}
