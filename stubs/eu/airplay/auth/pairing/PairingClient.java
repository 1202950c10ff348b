/*
 * Stand-in for the Apple TV PIN-pairing client library the app calls (no registry serves it),
 * written for this project from its callers. Its wire form is this project's own, spoken by the
 * receiver stand-in eu.talvirix.standin.RtspReceiver:
 *   POST /pair-pin-start                                  -> the receiver shows a new PIN
 *   POST /pair-setup-pin with X-Client-Id, X-Public-Key, X-Pin -> 200 when the PIN matches, else 470
 * The keys come from the auth string as in eu.pairing.auth.core.PairingAuth.
 */
package eu.airplay.auth.pairing;

import eu.pairing.auth.core.PairingAuth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PairingClient {
    private final InetSocketAddress address;
    private final String auth;

    public PairingClient(InetSocketAddress address, String auth) {
        this.address = address;
        this.auth = auth;
    }

    /** Asks the Apple TV to show a PIN. */
    public void startPairing() throws IOException {
        post("/pair-pin-start", new HashMap<String, String>());
    }

    /** Sends the PIN with the client's id and public key; throws when the Apple TV refuses it. */
    public void submitPin(String pin) throws IOException, GeneralSecurityException {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client-Id", PairingAuth.clientId(auth));
        headers.put("X-Public-Key", Base64.getEncoder().encodeToString(PairingAuth.keyPair(auth).getPublic().getEncoded()));
        headers.put("X-Pin", pin);
        post("/pair-setup-pin", headers);
    }

    private void post(String path, Map<String, String> headers) throws IOException {
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(30000);
            socket.connect(address, 30000);
            PairingAuth.request(socket, path, headers);
        } finally {
            socket.close();
        }
    }
}
