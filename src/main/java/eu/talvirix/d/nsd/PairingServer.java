/*
 * Runs an HTTP server on a port the system chooses and advertises each published Session through
 * DNS-SD on that port, so controllers can find it. A map guarded by this object's lock ties each
 * session to its registration; publish adds at most one per session and unpublish stops it. serve
 * finds the session under the lock, then signs in outside it, so a POST is answered only after
 * login returns.
 */
package eu.talvirix.d.nsd;

import android.util.Log;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;

import eu.talvirix.remote2.Payload;
import eu.talvirix.remote2.Session;
import eu.talvirix.util.TalviRixUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Publishes sessions on the LAN as "_music-device._tcp", each named by its session id, and
 * answers controllers at /<session id>: GET reads the device's info (id, name and the signed-in
 * user, as name=value lines); POST with user and password hands it credentials, which it signs
 * in with before answering.
 */
public class PairingServer extends NanoHTTPD {

    /**
     * Session defines no equals, so keys match by identity: two Sessions with the same name are
     * separate entries.
     */
    private final Map<Session, DNSSDRegistration> sessions = new HashMap<Session, DNSSDRegistration>();

    public PairingServer() throws IOException {
        // Port 0 lets the system choose; getListeningPort gives the real port that publish
        // advertises.
        super(0); // random port
        start();
    }

    @Override
    public Response serve(IHTTPSession request) {
        Session session = null;
        // The lock covers only the lookup, so a slow sign-in below does not hold up publish or
        // unpublish.
        synchronized (this) {
            for (Session published : sessions.keySet()) {
                // Ids are 40 hex characters from SHA-1, so only "/" plus the exact id matches; a
                // trailing slash gives 404.
                if (request.getUri().equals("/" + published.getId())) {
                    session = published;
                }
            }
        }
        if (session == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        if (Method.POST.equals(request.getMethod())) {
            try {
                // parseBody reads the form so that getParms sees its fields; the map it is given
                // only collects uploaded files and is dropped.
                request.parseBody(new HashMap<String, String>());
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
            Map<String, String> parameters = request.getParms();
            // If either field is missing, sign-in is skipped and the POST is answered like a GET.
            if (parameters.get("user") != null && parameters.get("password") != null) {
                session.login(new Payload(parameters.get("user"), parameters.get("password")));
            }
        }
        // Read after any sign-in, so a successful POST answers with the new user, while a failed
        // one shows the earlier user or an empty value.
        String user = session.getUser();
        return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=UTF-8",
                "id=" + session.getId() + "\nname=" + session.getName() + "\nuser=" + (user == null ? "" : user) + "\n");
    }

    public synchronized void publish(Session session) throws DNSSDException {
        if (!sessions.containsKey(session)) {
            // Registers under the session id, with the default domain and host (the nulls) and an
            // empty TXT record.
            DNSSDRegistration registration = DNSSD.register(0, DNSSD.ALL_INTERFACES, session.getId(), "_music-device._tcp", null, null, getListeningPort(), new TXTRecord(), new RegisterListener() {
                public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
                    TalviRixUtils.log(Log.DEBUG, "Published " + serviceName);
                }

                public void operationFailed(DNSSDService service, int errorCode) {
                    TalviRixUtils.log(Log.ERROR, "Failed to publish a session: " + errorCode);
                }
            });
            // Stored before the listener answers, so a failure reported later is only logged and
            // the entry stays.
            sessions.put(session, registration);
        }
    }

    public synchronized void unpublish(Session session) {
        // An unknown session gives null, so a second unpublish does nothing.
        DNSSDRegistration registration = sessions.remove(session);
        if (registration != null) {
            registration.stop();
        }
    }
}
