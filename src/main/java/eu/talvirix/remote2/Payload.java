package eu.talvirix.remote2;

import java.io.Serializable;

/**
 * Credentials for the music service: a user and a password, or the token that a sign-in gave.
 * The sink stores them serialized.
 */
public class Payload implements Serializable {
    private static final long serialVersionUID = 1L;

    final String user;
    final String secret;

    public Payload(String user, String secret) {
        this.user = user;
        this.secret = secret;
    }
}
