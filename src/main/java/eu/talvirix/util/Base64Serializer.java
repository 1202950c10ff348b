/*
 * Converts any Serializable to a Base64 string through Java object serialization, and back. Both
 * directions swallow failures and return null after printing the stack trace: serialize does so on
 * IOException, and deserialize on IOException, an unknown class or a result that is not
 * Serializable.
 */
package eu.talvirix.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Base64Serializer {
    public static String serialize(Serializable object) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(object);
            // Closing flushes the object stream's buffered bytes into bo before they are read out.
            so.close();
            return Base64.encodeToString(bo.toByteArray(),Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Serializable deserialize(String encodedSerialized) {
            // Malformed Base64 throws IllegalArgumentException here, which no catch below handles,
            // so it reaches the caller.
            byte[] serialized = Base64.decode(encodedSerialized,Base64.DEFAULT);
            Serializable object = null;
        try {
            ObjectInputStream si = new ObjectInputStream(new ByteArrayInputStream(serialized));
            object = (Serializable) si.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return object;
    }
}
