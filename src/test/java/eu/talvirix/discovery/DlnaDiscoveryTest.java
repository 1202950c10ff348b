/*
 * Feeds hand-built jUPnP RemoteDevice objects straight into DlnaDiscovery's add and remove
 * callbacks, passing a null registry, and checks which devices SinkRegistry lists and when they
 * leave. Sinks are keyed by the identifier string of each device's random UDN. setState() calls
 * Sink's setState by reflection to act out connecting and disconnecting. The tests expect that
 * removing a connected sink waits until it turns DISCONNECTED, except for SoundSeeder models,
 * which leave at once.
 */
package eu.talvirix.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.talvirix.sink.DlnaSink;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.robolectric.RobolectricTestRunner;

/** DlnaDiscovery's rules on what the UPnP registry reports: which devices become sinks, and when they go. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDiscoveryTest {
    private final DlnaDiscovery discovery = new DlnaDiscovery();

    @After
    public void tearDown() {
        // SinkRegistry is static; clearing it keeps one test's sinks out of the next test's size
        // checks.
        SinkRegistry.removeAll(true);
    }

    private static RemoteDevice device(String name, String type, int version, String model, RemoteDevice... embedded) throws Exception {
        // Every device shares the same descriptor URL and identity values, and only the random UDN
        // differs. Each call therefore gives a distinct registry key.
        return new RemoteDevice(new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 1800, new URL("http://10.77.0.2:1/d.xml"), null, null),
                new UDADeviceType(type, version), new DeviceDetails(name, new ManufacturerDetails("Maker"), new ModelDetails(model)),
                (RemoteService[]) null, embedded);
    }

    private static String udn(RemoteDevice device) {
        // Gives the key under which the test expects DlnaDiscovery to register the device.
        return device.getIdentity().getUdn().getIdentifierString();
    }

    private static void setState(Sink sink, Sink.State state) throws Exception {
        // getDeclaredMethod finds setState only if Sink itself declares it, and setAccessible lets
        // it be called even when it is not public. Calling the method, rather than setting a
        // field, lets Sink react to the change, and the deferred removal below depends on that.
        Method method = Sink.class.getDeclaredMethod("setState", Sink.State.class);
        method.setAccessible(true);
        method.invoke(sink, state);
    }

    @Test
    public void renderersOfAnyVersionAreListedAlsoEmbeddedButNoOtherDevice() throws Exception {
        RemoteDevice embedded = device("Hall speaker", "MediaRenderer", 1, "Box");
        // The root is a Basic device and is not a renderer itself; its embedded renderer must
        // still be listed.
        RemoteDevice root = device("Hall hub", "Basic", 1, "Hub", embedded);
        // A version 3 MediaRenderer counts the same as version 1.
        RemoteDevice v3 = device("Kitchen", "MediaRenderer", 3, "Box");
        discovery.remoteDeviceAdded(null, root);
        discovery.remoteDeviceAdded(null, v3);
        discovery.remoteDeviceAdded(null, device("Files", "MediaServer", 1, "NAS"));

        // Only the embedded renderer and Kitchen are listed; the MediaServer is not.
        assertEquals(2, SinkRegistry.getSinks().size());
        assertEquals("Hall speaker", SinkRegistry.getSink(udn(embedded)).getAlias());
        assertEquals("dlna", SinkRegistry.getSink(udn(embedded)).getSinkType());
        assertEquals("Kitchen", SinkRegistry.getSink(udn(v3)).getAlias());
        assertNull(SinkRegistry.getSink(udn(root)));

        // Removing the root also removes its embedded renderer, which leaves only Kitchen.
        discovery.remoteDeviceRemoved(null, root);
        assertNull(SinkRegistry.getSink(udn(embedded)));
        assertEquals(1, SinkRegistry.getSinks().size());
    }

    @Test
    public void connectedSinkLeavesOnlyAfterDisconnectUnlessItCameBack() throws Exception {
        RemoteDevice renderer = device("Den", "MediaRenderer", 1, "Box");
        discovery.remoteDeviceAdded(null, renderer);
        Sink sink = SinkRegistry.getSink(udn(renderer));
        setState(sink, Sink.State.CONNECTED);

        discovery.remoteDeviceRemoved(null, renderer);
        // While connected, the same sink object stays in the registry and is only marked for
        // removal.
        assertSame(sink, SinkRegistry.getSink(udn(renderer)));
        assertTrue(sink.getRemoveOnDisconnect());
        setState(sink, Sink.State.DISCONNECTED);
        // Turning DISCONNECTED carries out the pending removal.
        assertNull(SinkRegistry.getSink(udn(renderer)));

        // Seen again before it disconnects: the same sink stays, its removal called off.
        discovery.remoteDeviceAdded(null, renderer);
        sink = SinkRegistry.getSink(udn(renderer));
        setState(sink, Sink.State.CONNECTED);
        discovery.remoteDeviceRemoved(null, renderer);
        // Adding the device again while it is still connected cancels the removal. The size check
        // shows that no second sink was created.
        discovery.remoteDeviceAdded(null, renderer);
        setState(sink, Sink.State.DISCONNECTED);
        assertSame(sink, SinkRegistry.getSink(udn(renderer)));
        assertEquals(1, SinkRegistry.getSinks().size());
    }

    @Test
    public void soundSeederLeavesAtOnceEvenWhenConnected() throws Exception {
        RemoteDevice renderer = device("Phone", "MediaRenderer", 1, "SoundSeeder Speaker");
        discovery.remoteDeviceAdded(null, renderer);
        DlnaSink sink = (DlnaSink) SinkRegistry.getSink(udn(renderer));
        // The model name "SoundSeeder Speaker" is what marks this sink as a SoundSeeder.
        assertTrue(sink.isSoundSeeder());
        setState(sink, Sink.State.CONNECTED);

        discovery.remoteDeviceRemoved(null, renderer);
        // The sink is gone straight away, even though it was CONNECTED.
        assertNull(SinkRegistry.getSink(udn(renderer)));
    }
}
