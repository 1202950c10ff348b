/*
 * Runs an embedded HTTP server on an OS-chosen port that takes DACP remote-control GET requests of
 * the form /ctrl-int/1/<command>. It matches each request's Active-Remote header to a published
 * Session and turns the command into calls on that session's controller, or on a matching AirPlay
 * sink for volume. publish advertises the server over DNS-SD as a _dacp._tcp service named from
 * the session id, and unpublish stops that advertisement. The registrations live in a static map
 * keyed by session, which serve searches, so only published sessions can be controlled.
 */
package eu.talvirix.remote;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import android.util.Log;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;

import eu.talvirix.remote2.Session;
import eu.talvirix.remote2.SpircLog;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.util.TalviRixUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DacpServer extends NanoHTTPD {
	
	/**
	 * Group 1 captures the command word, which serve upper-cases and looks up in DacpCommand.
	 */
	public static final Pattern commandPattern = Pattern.compile("\\/ctrl-int\\/1\\/(\\w+)");
	
	/**
	 * Static, so every DacpServer shares it. The concurrent map lets serve iterate the keys while
	 * publish and unpublish change the map.
	 */
	private static Map<Session, DNSSDRegistration> sessions = new ConcurrentHashMap<Session, DNSSDRegistration>();
	
	public DacpServer() throws IOException {
		// Port 0 lets the OS pick a free port. publish reads it back through getListeningPort, so
		// start() must have run before any publish.
		super(0); // random port
		start();
	}

	@Override
	public Response serve(IHTTPSession session) {
		Method method = session.getMethod();
    	String uri = session.getUri();
    	
    	TalviRixUtils.log(Log.DEBUG, "Received DACP-command: " + session.getUri());
    	
    	if(Method.GET.equals(method)) {
			Matcher matcher = commandPattern.matcher(uri);
			if(matcher.matches()) {
				// Find corresponding session / DACP-ID
				String activeRemote = session.getHeaders().get("active-remote");
				if(activeRemote != null) {
					// find session
					Session s = null;
					for(Session candidate : sessions.keySet()) {
						// The expected Active-Remote value is the absolute hash code of the
						// session id's first 10 characters, written in decimal. The id must have
						// at least 10 characters, or substring throws.
						String computedActiveRemote = String.valueOf(Math.abs(candidate.getId().substring(0, 10).hashCode()));
						if(computedActiveRemote.equals(activeRemote)) {
							s = candidate;
							break;
						}
					}

					if(s != null) {
		    			// For example, "/ctrl-int/1/playpause" yields "PLAYPAUSE". A name missing
		    			// from DacpCommand makes valueOf throw IllegalArgumentException, which is
		    			// caught below.
		    			String command = matcher.group(1).toUpperCase();
						try{
							DacpCommand dacpCommand = DacpCommand.valueOf(command);
							TalviRixUtils.log(Log.DEBUG, "Received DACP-command: " + dacpCommand);
							switch(dacpCommand) {
							case NEXTITEM:
								s.getController().next(true);
								break;
							case PLAY:
								s.getController().play();
								break;
							case PAUSE:
								s.getController().pause();
								break;
							case PREVITEM:
							// Going to the previous item and restarting the current one both map
							// to previous().
							case RESTARTITEM:
								s.getController().previous();
								break;
							// STOP only pauses the controller.
							case STOP:
								s.getController().pause();
								break;
							case PLAYPAUSE:
								// play status 1 means playing
								if (s.getState().getPlayStatus() != 1)
									s.getController().play();
								else
									s.getController().pause();
								break;
							// Flips the controller's current shuffle flag.
							case SHUFFLE_SONGS:
								boolean shuffle = s.getController().isShuffle();
								s.getController().setShuffle(!shuffle);
								break;
							case SETPROPERTY:
								Map<String, List<String>> parameters = session.getParameters();
								// The volume comes in as a request parameter. Only AirPlay sinks
								// whose client id, written in decimal, equals the Active-Remote
								// value are updated. A non-numeric value throws here and is logged
								// and reported, and the request still answers 204.
								if(parameters.containsKey("dmcp.device-volume")) {
									try {
										for(Sink sink : SinkRegistry.getSinks()) {
											if(sink instanceof AirPlayDeviceEntry) {
												if(String.valueOf(((AirPlayDeviceEntry)sink).getClientId()).equals(activeRemote)) {
													double volume = Double.valueOf(parameters.get("dmcp.device-volume").get(0));
													((AirPlayDeviceEntry)sink).onVolumeChanged(volume);
												}
											}
										}
									} catch (Exception e) {
										TalviRixUtils.log(Log.ERROR, "Failed to handle dmcp.device-volume!", e);
										TalviRixUtils.reportException(e);
									}
								}
								break;
							case VOLUMEUP:
								// Steps of 5, clamped to 0..100. For example, 98 becomes 100 and 3
								// becomes 0.
								s.getController().setVolume(Math.min(100, s.getState().getVolume()+5));
								break;
							case VOLUMEDOWN:
								s.getController().setVolume(Math.max(0, s.getState().getVolume()-5));
								break;
							// BEGINFF, BEGINREW, MUTETOGGLE and PLAYRESUME reach this branch: they
							// are accepted, nothing happens, and the request still answers 204.
							default:
								break;
							}
							// 204 with an empty body signals that the command was handled.
							return newFixedLengthResponse(Status.NO_CONTENT, "application/x-dmap-tagged", null);
						} catch(IOException|IllegalArgumentException e) {
							TalviRixUtils.log(Log.ERROR, "Got exception while handling DACP-command '" +command+ "'!", e);
							// A failed command also answers 204, but with a plain-text message.
							return newFixedLengthResponse(Status.NO_CONTENT, "text/plain", "Got exception while handling DACP-command '" +command+ "'!");
						}
					} else {
						// s is always null on this branch, so the log call receives no session.
						SpircLog.log(s, Log.ERROR, "Didn't find matching session for request: " + session.getHeaders());
					}
				}
			}
    	} else {
			TalviRixUtils.log(Log.WARN, "Server called without action: " + session.getUri());
    	}

    	// A non-GET request, a non-matching path, a missing Active-Remote header or an unknown
    	// session all end here with 404.
    	return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found");
	}

	/**
	 * Synchronized with publish so a check-and-put and a removal never interleave. If the session
	 * was never published, remove returns null and nothing is stopped.
	 */
	public synchronized void unpublish(Session session) {
		TalviRixUtils.log(Log.DEBUG, "Unpublishing DACP-server");
		DNSSDRegistration registration = sessions.remove(session);
		if(registration != null) {
			registration.stop();
		}
	}
	
	public synchronized void publish(Session session) {
		// Each session gets at most one registration; a repeated publish only logs a warning.
		if(!sessions.containsKey(session)) {
			TXTRecord txtRecord = new TXTRecord();
			try {
				// The service name is "iTunes_Ctrl_" plus the first 16 characters of the session
				// id, so the id needs at least 16 characters. The TXT record is empty and the port
				// is the server's listening port.
				DNSSDRegistration registration = DNSSD.register(0, DNSSD.ALL_INTERFACES, "iTunes_Ctrl_" + session.getId().substring(0, 16), "_dacp._tcp", null, null, getListeningPort(), txtRecord, new RegisterListener() {
			           public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
			               TalviRixUtils.log(Log.DEBUG, "DACP-server registered");
			           }
	
			           public void operationFailed(DNSSDService service, int errorCode) {
			        	   TalviRixUtils.log(Log.ERROR, "Failed to register DACP-server");
			           }
				});
				// The registration is stored as soon as register returns. operationFailed only
				// logs, so the entry remains until unpublish.
				sessions.put(session, registration);
			} catch (DNSSDException e) {
				// When register throws, nothing is stored, so a later publish for the same session
				// tries again.
				e.printStackTrace();
			}
		} else {
			TalviRixUtils.log(Log.WARN, "DACP-server already published via NSD!");
		}
	}
	
}
