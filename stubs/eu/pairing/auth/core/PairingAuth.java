/*
 * Stand-in for the Apple TV pairing-auth library the app calls (no registry serves it), written
 * for this project from its callers. Its wire form is this project's own, spoken by the receiver
 * stand-in eu.talvirix.standin.RtspReceiver:
 *   POST /pair-verify with X-Client-Id            -> 200 with X-Nonce (Base64), or 470
 *   POST /pair-verify with X-Client-Id, X-Signature (Ed25519 over the nonce) -> 200, or 470
 * The auth string is "CLIENT_ID@PRIVATE_KEY": the Ed25519 key pair is the one whose seed is the
 * SHA-256 of the text after '@', so the same string always gives the same keys.
 */
package eu.pairing.auth.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PairingAuth {
    private final InetSocketAddress remote;
    private final String auth;

    public PairingAuth(InetSocketAddress remote, String auth) {
        this.remote = remote;
        this.auth = auth;
    }

    /** Opens the RTSP socket and proves the client id on it; the receiver then serves it. */
    public Socket connect() throws IOException, GeneralSecurityException {
        Socket socket = new Socket();
        socket.setSoTimeout(60000);
        socket.connect(remote, 60000);
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Client-Id", clientId(auth));
            byte[] nonce = Base64.getDecoder().decode(request(socket, "/pair-verify", headers).get("x-nonce"));
            Signature signer = Signature.getInstance("Ed25519", "SunEC");
            signer.initSign(keyPair(auth).getPrivate());
            signer.update(nonce);
            headers.put("X-Signature", Base64.getEncoder().encodeToString(signer.sign()));
            request(socket, "/pair-verify", headers);
            return socket;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    public static String clientId(String auth) {
        return auth.substring(0, auth.indexOf('@'));
    }

    /** The key pair the auth string stands for (seed = SHA-256 of its private-key part). */
    public static KeyPair keyPair(String auth) throws GeneralSecurityException {
        final byte[] seed;
        try {
            seed = MessageDigest.getInstance("SHA-256").digest(auth.substring(auth.indexOf('@') + 1).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        // SunEC draws the 32-byte seed from the given random, which hands out the derived seed.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519", "SunEC");
        generator.initialize(255, new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                System.arraycopy(seed, 0, bytes, 0, bytes.length);
            }
        });
        return generator.generateKeyPair();
    }

    /**
     * Sends one bodiless POST on the socket and returns the response headers (lower-case names);
     * any status but 200 throws.
     */
    public static Map<String, String> request(Socket socket, String path, Map<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder("POST " + path + " RTSP/1.0\r\nCSeq: 0\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Content-Length: 0\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.flush();
        // Read byte by byte so that nothing after this response is buffered away from the socket.
        String status = readLine(socket);
        Map<String, String> response = new HashMap<>();
        for (String line; (line = readLine(socket)).length() > 0; ) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                response.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if (!status.startsWith("RTSP/1.0 200")) {
            throw new IOException("Pairing refused: " + status);
        }
        return response;
    }

    private static String readLine(Socket socket) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = socket.getInputStream().read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
