/*
 * Builds messages of Messages2, Messages3, SinkProtos and StatusProtos, writes them to bytes and
 * parses them back. It checks the field values and checks that getSerializedSize equals the
 * written length. Hand-written byte arrays in protobuf wire format cover packed and unpacked
 * repeated fields, unknown fields, null fields, rejected enum values and truncated input. bytes()
 * turns int literals into a byte array, so values above 127 can be written as they are.
 */
package eu.talvirix.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.a.a.i;
import org.junit.Test;

/** Every message writes itself and parses back. */
public class MessagesTest {
  private static byte[] bytes(int... b) {
    byte[] out = new byte[b.length];
    // The cast keeps the low eight bits, so 0xA0 (160) becomes the byte -96.
    for (int k = 0; k < b.length; k++) out[k] = (byte) b[k];
    return out;
  }

  @Test
  public void messages2RoundTrip() {
    Messages2.Envelope env = new Messages2.Envelope();
    env.request = new Messages2.Request();
    env.request.nonce = bytes(1, 2);
    env.request.heartbeat = new Messages2.Heartbeat();
    env.request.heartbeat.ping = new Messages2.Ping();
    env.request.wrapper = new Messages2.SampleWrapper();
    env.request.wrapper.sample = new Messages2.Sample();
    env.request.wrapper.sample.rate = 44100;
    env.metadata = new Messages2.Metadata();
    env.metadata.kind = 9;
    env.metadata.name = "track";
    env.metadata.size = -5;
    byte[] data = i.toByteArray(env);
    // The size computed beforehand must equal the number of bytes actually written.
    assertEquals(env.getSerializedSize(), data.length);

    Messages2.Envelope back = Messages2.Envelope.parseFrom(data);
    assertArrayEquals(bytes(1, 2), back.request.nonce);
    assertEquals(44100, (int) back.request.wrapper.sample.rate);
    assertEquals(9, (int) back.metadata.kind);
    assertEquals(-5, (int) back.metadata.size);
    assertEquals("track", back.metadata.name);
    // Fields that were never set, pong and token, come back as null rather than as defaults.
    assertNull(back.request.heartbeat.pong);
    assertNull(back.token);
    // Writing the parsed message again gives identical bytes, so nothing was lost or reordered.
    assertArrayEquals(data, i.toByteArray(back));
  }

  @Test
  public void messages3RoundTrip() {
    Messages3.Envelope env = new Messages3.Envelope();
    env.code = 7;
    // A value beyond int range exercises the 64-bit path.
    env.deadline = 1234567890123L;
    // The null element is left out when writing, so only "a" and "b" come back.
    env.keys = new String[] {"a", null, "b"};
    env.summary = new Messages3.Summary();
    // items[0] stays empty but is still written as an entry of its own, which is why two items
    // come back.
    env.summary.items = new Messages3.Stats[] {new Messages3.Stats(), new Messages3.Stats()};
    env.summary.items[1].codes = new long[] {3, -1};
    env.summary.items[1].labels = new String[] {"x"};
    env.record = new Messages3.Record();
    env.record.chunks = new Messages3.Chunk[] {new Messages3.Chunk()};
    env.record.chunks[0].name = "c0";
    env.record.header = new Messages3.Header();
    env.record.header.path = "/p";
    byte[] data = i.toByteArray(env);
    assertEquals(env.getSerializedSize(), data.length);

    Messages3.Envelope back = Messages3.Envelope.parseFrom(data);
    assertEquals(7, (int) back.code);
    assertEquals(1234567890123L, (long) back.deadline);
    assertArrayEquals(new String[] {"a", "b"}, back.keys);
    assertEquals(2, back.summary.items.length);
    assertArrayEquals(new long[] {3, -1}, back.summary.items[1].codes);
    assertArrayEquals(new String[] {"x"}, back.summary.items[1].labels);
    assertEquals("c0", back.record.chunks[0].name);
    assertEquals("/p", back.record.header.path);
  }

  @Test
  public void sinkProtosRoundTrip() {
    SinkProtos.SinkInfo info = new SinkProtos.SinkInfo();
    info.label = "Kitchen";
    info.type = -1; // sint32: zigzag keeps it at one byte
    SinkProtos.Payload empty = new SinkProtos.Payload();
    info.entries = new SinkProtos.Payload[] {empty, null, new SinkProtos.Payload()};
    info.entries[2].data = bytes(9);
    byte[] data = i.toByteArray(info);
    // The expected 18 bytes are: 9 for the label's tag, length and seven characters; 2 for the
    // zigzagged type; 2 for the empty entry's tag and zero length; and 5 for the entry holding one
    // byte, counting its tag, its length and its inner field. The null entry writes nothing.
    assertEquals(9 + 2 + 2 + 5, data.length);

    SinkProtos.SinkInfo back = i.a(new SinkProtos.SinkInfo(), data);
    assertEquals("Kitchen", back.label);
    assertEquals(-1, (int) back.type);
    // The null entry was dropped, so the entry that holds data now sits at index 1.
    assertEquals(2, back.entries.length);
    assertArrayEquals(bytes(9), back.entries[1].data);
  }

  @Test
  public void statusRoundTrip() {
    StatusProtos.Status status = new StatusProtos.Status();
    status.name = "playing";
    status.level = 3;
    StatusProtos.Status back = StatusProtos.Status.parseFrom(i.toByteArray(status));
    assertEquals("playing", back.name);
    // state was never set, so it parses back as null.
    assertNull(back.state);
    assertEquals(3, (int) back.level);
  }

  @Test
  public void packedAndUnpackedRepeatedIntsReadAlike() {
    // Config.ids, field 20: values 1, 4, 0; 4 is not an accepted value and is dropped.
    byte[] unpacked = bytes(0xA0, 1, 1, 0xA0, 1, 4, 0xA0, 1, 0);
    // The packed form uses tag 0xA2 instead of 0xA0: one length of 3 is followed by the three
    // values.
    byte[] packed = bytes(0xA2, 1, 3, 1, 4, 0);
    assertArrayEquals(new int[] {1, 0}, i.a(new Messages2.Config(), unpacked).ids);
    assertArrayEquals(new int[] {1, 0}, i.a(new Messages2.Config(), packed).ids);
    // Both forms in one message append in arrival order; Config writes unpacked.
    byte[] mixed = bytes(0xA2, 1, 1, 1, 0xA0, 1, 0, 0xA2, 1, 2, 4, 1);
    Messages2.Config config = i.a(new Messages2.Config(), mixed);
    // The values come out as packed [1], unpacked 0, then packed [4, 1] with the 4 dropped, giving
    // 1, 0, 1.
    assertArrayEquals(new int[] {1, 0, 1}, config.ids);
    // Although two of the three groups came in packed, all three values are written back unpacked.
    assertArrayEquals(bytes(0xA0, 1, 1, 0xA0, 1, 0, 0xA0, 1, 1), i.toByteArray(config));

    // Stats.codes, field 2 (int64): unpacked tag 16, packed tag 18.
    assertArrayEquals(new long[] {5, 300},
        i.a(new Messages3.Stats(), bytes(16, 5, 16, 0xAC, 2)).codes);
    assertArrayEquals(new long[] {5, 300},
        i.a(new Messages3.Stats(), bytes(18, 3, 5, 0xAC, 2)).codes);
  }

  @Test
  public void unknownFieldsAreSkipped() {
    // name "n", unknown fields 9 (varint), 10 (bytes), 11 (fixed32), 12 (fixed64), level 2.
    byte[] data = bytes(10, 1, 'n', 72, 0x96, 1, 82, 2, 7, 7, 93, 1, 2, 3, 4,
        97, 1, 2, 3, 4, 5, 6, 7, 8, 24, 2);
    StatusProtos.Status status = StatusProtos.Status.parseFrom(data);
    assertEquals("n", status.name);
    assertEquals(2, (int) status.level);
    // Writing the message again keeps only the two known fields, so the unknown fields are not
    // preserved.
    assertArrayEquals(bytes(10, 1, 'n', 24, 2), i.toByteArray(status));
    // An unknown nested message inside a known one is skipped too.
    Messages2.Heartbeat beat = i.a(new Messages2.Heartbeat(), bytes(162, 1, 2, 8, 1));
    // The ping parses as an empty message, and an empty message writes zero bytes.
    assertEquals(0, i.toByteArray(beat.ping).length);
  }

  @Test
  public void nullFieldsAreLeftOutOfWriteAndSize() {
    // Payload, Metadata and Sample write their fields without null checks of their own.
    Messages2.Payload payload = new Messages2.Payload();
    // With every field null, both the computed size and the output are zero bytes.
    assertEquals(0, payload.getSerializedSize());
    assertEquals(0, i.toByteArray(payload).length);
    Messages2.Sample sample = new Messages2.Sample();
    sample.extra = bytes(1);
    // Only extra is written: a two-byte tag, a length of 1, then the byte, 4 bytes in all,
    // matching the size below.
    assertArrayEquals(bytes(242, 1, 1, 1), i.toByteArray(sample));
    assertEquals(4, sample.getSerializedSize());
    Messages2.Settings settings = new Messages2.Settings();
    settings.timestamp = 1L;
    assertArrayEquals(bytes(0xC0, 2, 1), i.toByteArray(settings));
    Messages2.Sample back = i.a(new Messages2.Sample(), i.toByteArray(sample));
    // Fields that were absent from the input stay null after parsing.
    assertNull(back.fingerprint);
    assertNull(back.rate);
  }

  @Test
  public void rejectedEnumValuesAndBadInput() {
    // Metadata.kind accepts 9 but not 10; a rejected value keeps the earlier one.
    assertEquals(9, (int) Messages2.Metadata.parseFrom(bytes(80, 9, 80, 10)).kind);
    try {
      // The length prefix promises 5 bytes, but only 'a' follows, so parsing must throw
      // IllegalArgumentException.
      Messages2.Metadata.parseFrom(bytes(0xC2, 2, 5, 'a'));
      fail("truncated string accepted");
    } catch (IllegalArgumentException expected) {
    }
  }
}
