/*
 * Checks, under Robolectric, the utilities the app rests on: credential serialization, an LRU
 * cache, the device name built from Build fields, the local address, and RSA public-key decoding
 * with signature checks.
 */
package eu.talvirix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Base64;

import eu.talvirix.cache.LruCache;
import eu.talvirix.remote2.Payload;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The utilities the app rests on (UrlSpanHelper and AudioPrefs are in AppTest). */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void credentialsSurviveBase64SerializationAndGarbageGivesNull() {
        // The round trip is checked by serializing again and comparing the strings, so no equals
        // on Payload is needed.
        String stored = Base64Serializer.serialize(new Payload("alice", "token"));
        Payload payload = (Payload) Base64Serializer.deserialize(stored);
        assertEquals(stored, Base64Serializer.serialize(payload));
        // Three bytes that are not a serialized object come back as null rather than an exception.
        assertNull(Base64Serializer.deserialize(Base64.encodeToString(new byte[]{1, 2, 3}, 0)));
    }

    @Test
    public void cacheEvictsTheLeastRecentlyUsed() {
        LruCache<String, Integer> cache = new LruCache<String, Integer>(2, "test");
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it the most recent, so with capacity 2, putting "c" evicts "b" and not
        // "a".
        cache.get("a");
        cache.put("c", 3);
        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertEquals(Integer.valueOf(3), cache.remove("c"));
        assertNull(cache.get("c"));
    }

    @Test
    public void deviceNameDoesNotRepeatTheMaker() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "maker");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "maker x1");
        // The model "maker x1" already starts with the maker, so only the model is used, with its
        // first letter raised.
        assertEquals("Maker x1", TalviRixUtils.getDeviceName());
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "X1");
        // With model "X1" the maker is put in front, capitalised, giving "Maker X1".
        assertEquals("Maker X1", TalviRixUtils.getDeviceName());
    }

    @Test
    public void localAddressIsANonLoopbackIpv4Address() {
        InetAddress address = TalviRixUtils.getLocalAddress();
        // Needs the test host to have a non-loopback IPv4 interface; four address bytes mean IPv4.
        assertFalse(address.isLoopbackAddress());
        assertEquals(4, address.getAddress().length);
    }

    @Test
    public void signatureChecksAcceptTheKeysOwnSignatureOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        int flags = Base64.NO_PADDING | Base64.NO_WRAP;
        PublicKey key = TalviRixUtils.decodePublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), flags));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("licensed".getBytes());
        String signature = Base64.encodeToString(signer.sign(), flags);
        assertTrue(TalviRixUtils.verifySignature(key, "licensed", signature));
        // Changing one character of the signed text makes the same signature fail.
        assertFalse(TalviRixUtils.verifySignature(key, "licensed!", signature));
        try {
            // Two bytes are not an encoded key, so decoding must throw; assertTrue(false) fails
            // the test if it returns.
            TalviRixUtils.decodePublicKey(Base64.encodeToString(new byte[]{1, 2}, flags));
            assertTrue(false);
        } catch (IllegalArgumentException expected) {
        }
    }
}
