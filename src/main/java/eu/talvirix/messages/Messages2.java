/*
 * Defines message classes that each hold a few nullable fields, write them out by field number,
 * report their encoded size, and rebuild themselves from an input by looping over tags. Writing
 * goes through the fields in ascending field-number order and ends with the inherited writer, and
 * the size method adds up the same fields under the same null checks, so the two must be changed
 * together. Parsing runs through mergeFrom, which dispatches on each tag, where a tag equals field
 * number times 8 plus wire type (0 for varints, 2 for length-delimited data), so field 10 arrives
 * as 82. Nested messages are created on first sight and then reused, forming trees such as
 * Envelope to Request to SampleWrapper to Sample, and Config to Settings, TaggedWrapper and Flags.
 * Envelope and Metadata add a static parseFrom that builds a fresh instance from a byte array.
 */
package eu.talvirix.messages;

/**
 * Serves only as a namespace: classes nested in an interface are implicitly static, so each
 * message can be created without any outer instance.
 */
public interface Messages2 {
  /**
   * Message with a single optional integer at field 1, read from tag 8 (1 × 8 + 0, a varint).
   */
  public static final class IntValue extends com.google.a.a.c<IntValue> {
    /**
     * Null means the field is absent; the writer and the size method both skip it in that case.
     */
    public Integer value;

    public IntValue() {
      clear();
    }

    /**
     * Resets every declared field to null and also resets the inherited a and b, so a reused
     * instance carries nothing over from an earlier parse; returns this so calls can be chained,
     * as the constructor relies on.
     */
    public IntValue clear() {
      value = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Writes field 1 only when it is set, then lets the inherited writer add whatever it holds;
     * the inherited call comes last in every writer here.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (value != null)
        output.a(1, value);
      super.a(output);
    }

    /**
     * Starts from the inherited size and adds field 1 under the same null check as the writer, so
     * the reported size matches the bytes the writer produces.
     */
    protected int a() {
      int size = super.a();
      if (value != null)
        size += com.google.a.a.b_2.d(1, value);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Reads tags until one of the two exits: a tag of 0, or the default branch refusing a tag.
     * Fields already set are overwritten by later occurrences rather than cleared first.
     */
    public IntValue mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          // A tag of 0 ends the loop and returns the object built so far.
          case 0:
            return this;

          // Any tag this class does not list goes to the inherited a(input, tag); parsing
          // continues only when that call returns true, otherwise mergeFrom returns at once.
          default:
            if (a(input, tag)) continue;
            return this;

          // Tag 8 is field 1 as a varint; a repeated occurrence replaces the earlier value.
          case 8:
            value = input.e();
            continue;
        }
      }
    }
  }

  /**
   * Same layout and encoding as IntValue (one optional integer at field 1, tag 8), kept as a
   * separate type so Container can tell the two apart at fields 10 and 20.
   */
  public static final class Ordinal extends com.google.a.a.c<Ordinal> {
    public Integer value;

    public Ordinal() {
      clear();
    }

    /**
     * Clears value and the inherited a and b, leaving the same empty state a fresh instance has.
     */
    public Ordinal clear() {
      value = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Emits field 1 only when set, followed by the inherited writer.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (value != null)
        output.a(1, value);
      super.a(output);
    }

    /**
     * Adds the size of field 1 only when set, mirroring the writer.
     */
    protected int a() {
      int size = super.a();
      if (value != null)
        size += com.google.a.a.b_2.d(1, value);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Accepts only tag 8; everything else is handed to the inherited a(input, tag) or ends the
     * parse.
     */
    public Ordinal mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 8:
            value = input.e();
            continue;
        }
      }
    }
  }

  /**
   * Pairs an Ordinal at field 10 with an IntValue at field 20, both written as nested
   * length-delimited messages.
   */
  public static final class Container extends com.google.a.a.c<Container> {
    public Ordinal ordinal;

    public IntValue intValue;

    public Container() {
      clear();
    }

    public Container clear() {
      ordinal = null;
      intValue = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Writes each nested message only when present, Ordinal before IntValue to keep field numbers
     * ascending.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (ordinal != null)
        output.a(10, ordinal);
      if (intValue != null)
        output.a(20, intValue);
      super.a(output);
    }

    /**
     * Uses the c form of the size helpers for both nested messages, the same form the other
     * classes here use for nested message fields.
     */
    protected int a() {
      int size = super.a();
      if (ordinal != null)
        size += com.google.a.a.b_2.c(10, ordinal);
      if (intValue != null)
        size += com.google.a.a.b_2.c(20, intValue);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Both fields are length-delimited, so they arrive as tags 82 (10 × 8 + 2) and 162 (20 × 8 +
     * 2).
     */
    public Container mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          // Creates the Ordinal only on first sight; a second occurrence is read into the same
          // object instead of replacing it.
          case 82:
            if (ordinal == null) {
              ordinal = new Ordinal();
            }
            input.a(ordinal);
            continue;

          // Same lazy create-then-read pattern for the IntValue at field 20.
          case 162:
            if (intValue == null) {
              intValue = new IntValue();
            }
            input.a(intValue);
            continue;
        }
      }
    }
  }

  /**
   * Holds one byte array at field 10, read from tag 82.
   */
  public static final class Payload extends com.google.a.a.c<Payload> {
    public byte[] data;

    public Payload() {
      clear();
    }

    public Payload clear() {
      data = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Writes data without a null check, and the size method counts it the same way, so writer and
     * size stay in step for whatever value the field holds.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, data);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, data);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 carries the byte array; a later occurrence replaces the earlier array.
     */
    public Payload mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            data = input.h();
            continue;
        }
      }
    }
  }

  /**
   * Wraps a single Payload as a nested message at field 10, which Frame stores at its field 20.
   */
  public static final class PayloadWrapper extends com.google.a.a.c<PayloadWrapper> {
    public Payload payload;

    public PayloadWrapper() {
      clear();
    }

    public PayloadWrapper clear() {
      payload = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * The wrapper is written only when a Payload is attached.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (payload != null)
        output.a(10, payload);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (payload != null)
        size += com.google.a.a.b_2.c(10, payload);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 creates the Payload if needed and reads into it, so repeated occurrences land in one
     * Payload.
     */
    public PayloadWrapper mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (payload == null) {
              payload = new Payload();
            }
            input.a(payload);
            continue;
        }
      }
    }
  }

  /**
   * Same shape as Payload: one byte array at field 10, written unconditionally and read from tag
   * 82.
   */
  public static final class Chunk extends com.google.a.a.c<Chunk> {
    public byte[] bytes;

    public Chunk() {
      clear();
    }

    public Chunk clear() {
      bytes = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Writes bytes at field 10, then the inherited content; the size method counts field 10
     * unconditionally to match.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, bytes);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, bytes);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 replaces bytes with the newly read array; unknown tags go to the inherited handler.
     */
    public Chunk mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            bytes = input.h();
            continue;
        }
      }
    }
  }

  /**
   * Wraps one Chunk at field 10; Frame holds this wrapper at its own field 10.
   */
  public static final class ChunkWrapper extends com.google.a.a.c<ChunkWrapper> {
    public Chunk chunk;

    public ChunkWrapper() {
      clear();
    }

    public ChunkWrapper clear() {
      chunk = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (chunk != null)
        output.a(10, chunk);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (chunk != null)
        size += com.google.a.a.b_2.c(10, chunk);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 reuses an existing Chunk when present, so two occurrences feed the same object.
     */
    public ChunkWrapper mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (chunk == null) {
              chunk = new Chunk();
            }
            input.a(chunk);
            continue;
        }
      }
    }
  }

  /**
   * Top-level holder for a ChunkWrapper (field 10), PayloadWrapper (field 20) and Container (field
   * 30), each optional.
   */
  public static final class Frame extends com.google.a.a.c<Frame> {
    public ChunkWrapper chunk;

    public PayloadWrapper payload;

    public Container container;

    public Frame() {
      clear();
    }

    public Frame clear() {
      chunk = null;
      payload = null;
      container = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Each branch is written only when set, so a Frame with nothing attached writes only the
     * inherited content.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (chunk != null)
        output.a(10, chunk);
      if (payload != null)
        output.a(20, payload);
      if (container != null)
        output.a(30, container);
      super.a(output);
    }

    /**
     * Sums the three nested sizes under the same null checks the writer uses.
     */
    protected int a() {
      int size = super.a();
      if (chunk != null)
        size += com.google.a.a.b_2.c(10, chunk);
      if (payload != null)
        size += com.google.a.a.b_2.c(20, payload);
      if (container != null)
        size += com.google.a.a.b_2.c(30, container);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tags 82, 162 and 242 are fields 10, 20 and 30 as length-delimited data; each creates its
     * child only when it is still null.
     */
    public Frame mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (chunk == null) {
              chunk = new ChunkWrapper();
            }
            input.a(chunk);
            continue;

          case 162:
            if (payload == null) {
              payload = new PayloadWrapper();
            }
            input.a(payload);
            continue;

          case 242:
            if (container == null) {
              container = new Container();
            }
            input.a(container);
            continue;
        }
      }
    }
  }

  /**
   * Carries an enum-like kind (field 10), two integers (fields 20 and 30) and a string name (field
   * 40).
   */
  public static final class Metadata extends com.google.a.a.c<Metadata> {
    public Integer kind;

    public Integer size;

    public Integer flags;

    public String name;

    public Metadata() {
      clear();
    }

    public Metadata clear() {
      kind = null;
      size = null;
      flags = null;
      name = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * kind is written on every call, while size, flags and name are written only when set; the
     * size method follows the same split.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, kind);
      if (size != null)
        output.a(20, size);
      if (flags != null)
        output.a(30, flags);
      if (name != null)
        output.a(40, name);
      super.a(output);
    }

    protected int a() {
      // The local size shadows the field of the same name, which is why the field is reached as
      // this.size in the checks below; dropping this. would test and add the running total
      // instead.
      int size = super.a();
      size += com.google.a.a.b_2.d(10, kind);
      if (this.size != null)
        size += com.google.a.a.b_2.d(20, this.size);
      if (flags != null)
        size += com.google.a.a.b_2.d(30, flags);
      if (name != null)
        size += com.google.a.a.b_2.b(40, name);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    public Metadata mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          // Tag 80 is field 10 as a varint. Only the listed codes are stored; for example a read
          // of 7 falls to default, so kind keeps whatever it held before, possibly null.
          case 80: {
            // Unknown enum values are ignored
            int value = input.e();
            switch (value) {
              case 0: case 2: case 5: case 9: case 11: case 12: case 13: case 14: case 15: case 16:
              case 17:
                kind = value;
                continue;
              default: continue;
            }
          }

          // Tag 160 is field 20 as a varint and sets the size field, not the local used in a().
          case 160:
            size = input.e();
            continue;

          // Tag 240 is field 30 as a varint.
          case 240:
            flags = input.e();
            continue;

          // Tag 322 is field 40 length-delimited, read as a string through g.
          case 322:
            name = input.g();
            continue;
        }
      }
    }

    /**
     * Builds a fresh Metadata and passes it with the bytes to the static i.a, returning the result
     * typed as Metadata.
     */
    public static Metadata parseFrom(byte[] b) {
      return com.google.a.a.i.<Metadata>a(new Metadata(), b);
    }
  }

  /**
   * Holds two byte arrays (fields 10 and 20) and an optional string label (field 30).
   */
  public static final class Token extends com.google.a.a.c<Token> {
    public byte[] id;

    public byte[] secret;

    public String label;

    public Token() {
      clear();
    }

    public Token clear() {
      id = null;
      secret = null;
      label = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * id and secret are written on every call; only label is guarded by a null check, and the size
     * method below matches that split.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, id);
      output.a(20, secret);
      if (label != null)
        output.a(30, label);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, id);
      size += com.google.a.a.b_2.b(20, secret);
      if (label != null)
        size += com.google.a.a.b_2.b(30, label);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tags 82, 162 and 242 map to id, secret and label; each later occurrence replaces the earlier
     * value.
     */
    public Token mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            id = input.h();
            continue;

          case 162:
            secret = input.h();
            continue;

          case 242:
            label = input.g();
            continue;
        }
      }
    }
  }

  /**
   * Carries an optional Pong at field 10 and an optional Ping at field 20, either or both of which
   * may be present.
   */
  public static final class Heartbeat extends com.google.a.a.c<Heartbeat> {
    public Pong pong;

    public Ping ping;

    public Heartbeat() {
      clear();
    }

    public Heartbeat clear() {
      pong = null;
      ping = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Writes Pong before Ping because that follows field-number order, not any order of the
     * exchange.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (pong != null)
        output.a(10, pong);
      if (ping != null)
        output.a(20, ping);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (pong != null)
        size += com.google.a.a.b_2.c(10, pong);
      if (ping != null)
        size += com.google.a.a.b_2.c(20, ping);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tags 82 and 162 create the Pong or Ping on first sight and read into the existing instance
     * afterwards.
     */
    public Heartbeat mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (pong == null) {
              pong = new Pong();
            }
            input.a(pong);
            continue;

          case 162:
            if (ping == null) {
              ping = new Ping();
            }
            input.a(ping);
            continue;
        }
      }
    }
  }

  /**
   * Message with no fields of its own; it does not override the writer or size method, so both
   * come entirely from the inherited class.
   */
  public static final class Ping extends com.google.a.a.c<Ping> {
    public Ping() {
      clear();
    }

    public Ping clear() {
      a = null;
      b = -1;
      return this;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * With no declared fields, every nonzero tag reaches the default branch and the inherited
     * a(input, tag).
     */
    public Ping mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;
        }
      }
    }
  }

  /**
   * Field-less like Ping, with the same parsing: 0 returns, anything else goes to the inherited
   * handler.
   */
  public static final class Pong extends com.google.a.a.c<Pong> {
    public Pong() {
      clear();
    }

    public Pong clear() {
      a = null;
      b = -1;
      return this;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    public Pong mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;
        }
      }
    }
  }

  /**
   * Describes a keyed range: a byte key (field 10) plus offset (field 20) and length (field 30) as
   * integers, all optional.
   */
  public static final class Record extends com.google.a.a.c<Record> {
    public byte[] key;

    public Integer offset;

    public Integer length;

    public Record() {
      clear();
    }

    public Record clear() {
      key = null;
      offset = null;
      length = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Writes only the fields that are set, in field order 10, 20, 30.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (key != null)
        output.a(10, key);
      if (offset != null)
        output.a(20, offset);
      if (length != null)
        output.a(30, length);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (key != null)
        size += com.google.a.a.b_2.b(10, key);
      if (offset != null)
        size += com.google.a.a.b_2.d(20, offset);
      if (length != null)
        size += com.google.a.a.b_2.d(30, length);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 is the key bytes; 160 and 240 are the varint fields 20 and 30.
     */
    public Record mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            key = input.h();
            continue;

          case 160:
            offset = input.e();
            continue;

          case 240:
            length = input.e();
            continue;
        }
      }
    }
  }

  /**
   * Wraps one Record at field 10; Request stores this wrapper at its field 30.
   */
  public static final class RecordWrapper extends com.google.a.a.c<RecordWrapper> {
    public Record record;

    public RecordWrapper() {
      clear();
    }

    public RecordWrapper clear() {
      record = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (record != null)
        output.a(10, record);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (record != null)
        size += com.google.a.a.b_2.c(10, record);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 creates the Record if needed and reads into it.
     */
    public RecordWrapper mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (record == null) {
              record = new Record();
            }
            input.a(record);
            continue;
        }
      }
    }
  }

  /**
   * One byte array at field 10, written and sized without a null check.
   */
  public static final class Data extends com.google.a.a.c<Data> {
    public byte[] content;

    public Data() {
      clear();
    }

    public Data clear() {
      content = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, content);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, content);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 replaces content with the newly read array.
     */
    public Data mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            content = input.h();
            continue;
        }
      }
    }
  }

  /**
   * Identical in encoding to Data; Pair keeps the two distinct by placing Bytes at field 10 and
   * Data at field 20.
   */
  public static final class Bytes extends com.google.a.a.c<Bytes> {
    public byte[] raw;

    public Bytes() {
      clear();
    }

    public Bytes clear() {
      raw = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, raw);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, raw);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 replaces raw; other tags go to the inherited handler or end the parse.
     */
    public Bytes mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            raw = input.h();
            continue;
        }
      }
    }
  }

  /**
   * Holds a Bytes at field 10 and a Data at field 20 as nested messages; either may be absent.
   */
  public static final class Pair extends com.google.a.a.c<Pair> {
    public Bytes raw;

    public Data data;

    public Pair() {
      clear();
    }

    public Pair clear() {
      raw = null;
      data = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Both parts are written only when present, Bytes first.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (raw != null)
        output.a(10, raw);
      if (data != null)
        output.a(20, data);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (raw != null)
        size += com.google.a.a.b_2.c(10, raw);
      if (data != null)
        size += com.google.a.a.b_2.c(20, data);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tags 82 and 162 create the Bytes or Data on first sight, then read into the kept instance.
     */
    public Pair mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (raw == null) {
              raw = new Bytes();
            }
            input.a(raw);
            continue;

          case 162:
            if (data == null) {
              data = new Data();
            }
            input.a(data);
            continue;
        }
      }
    }
  }

  /**
   * Holds a fingerprint byte array (field 10), an integer rate (field 20) and an extra byte array
   * (field 30).
   */
  public static final class Sample extends com.google.a.a.c<Sample> {
    public byte[] fingerprint;

    public Integer rate;

    public byte[] extra;

    public Sample() {
      clear();
    }

    public Sample clear() {
      fingerprint = null;
      rate = null;
      extra = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * All three fields are written on every call, with no null checks, and the size method counts
     * all three the same way.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      output.a(10, fingerprint);
      output.a(20, rate);
      output.a(30, extra);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, fingerprint);
      size += com.google.a.a.b_2.d(20, rate);
      size += com.google.a.a.b_2.b(30, extra);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 160 is field 20 as a varint; tags 82 and 242 are the two length-delimited byte fields.
     */
    public Sample mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            fingerprint = input.h();
            continue;

          case 160:
            rate = input.e();
            continue;

          case 242:
            extra = input.h();
            continue;
        }
      }
    }
  }

  /**
   * Wraps one Sample at field 10; Request keeps it at its field 10.
   */
  public static final class SampleWrapper extends com.google.a.a.c<SampleWrapper> {
    public Sample sample;

    public SampleWrapper() {
      clear();
    }

    public SampleWrapper clear() {
      sample = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (sample != null)
        output.a(10, sample);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (sample != null)
        size += com.google.a.a.b_2.c(10, sample);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 reads into a lazily created Sample.
     */
    public SampleWrapper mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (sample == null) {
              sample = new Sample();
            }
            input.a(sample);
            continue;
        }
      }
    }
  }

  /**
   * Holds a blob (field 10) and a priority (field 20).
   */
  public static final class Tagged extends com.google.a.a.c<Tagged> {
    public byte[] blob;

    public Integer priority;

    public Tagged() {
      clear();
    }

    public Tagged clear() {
      blob = null;
      priority = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      // priority uses output.b here, the e size helper and input.i when read, a different trio
      // from the a/d/e calls used for other Integer fields; the three must be changed together or
      // size and bytes will disagree.
      output.a(10, blob);
      output.b(20, priority);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      size += com.google.a.a.b_2.b(10, blob);
      size += com.google.a.a.b_2.e(20, priority);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 160 carries priority as field 20 with wire type 0, read through i rather than e.
     */
    public Tagged mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            blob = input.h();
            continue;

          case 160:
            priority = input.i();
            continue;
        }
      }
    }
  }

  /**
   * Wraps one Tagged at field 10; Config holds this wrapper at its field 50.
   */
  public static final class TaggedWrapper extends com.google.a.a.c<TaggedWrapper> {
    public Tagged tagged;

    public TaggedWrapper() {
      clear();
    }

    public TaggedWrapper clear() {
      tagged = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (tagged != null)
        output.a(10, tagged);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (tagged != null)
        size += com.google.a.a.b_2.c(10, tagged);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tag 82 reads into the existing Tagged or a newly created one.
     */
    public TaggedWrapper mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (tagged == null) {
              tagged = new Tagged();
            }
            input.a(tagged);
            continue;
        }
      }
    }
  }

  /**
   * Two optional booleans at fields 1 and 2, arriving as tags 8 and 16 (1 × 8 and 2 × 8, both
   * varints).
   */
  public static final class Flags extends com.google.a.a.c<Flags> {
    public Boolean enabled;

    public Boolean visible;

    public Flags() {
      clear();
    }

    public Flags clear() {
      enabled = null;
      visible = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Each flag is written only when it is non-null, so a flag set to false is still written,
     * while null leaves it out.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (enabled != null)
        output.a(1, enabled);
      if (visible != null)
        output.a(2, visible);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (enabled != null)
        size += com.google.a.a.b_2.b(1, enabled);
      if (visible != null)
        size += com.google.a.a.b_2.b(2, visible);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Reads enabled from tag 8 and visible from tag 16 through f; a repeated tag overwrites the
     * earlier value.
     */
    public Flags mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 8:
            enabled = input.f();
            continue;

          case 16:
            visible = input.f();
            continue;
        }
      }
    }
  }

  /**
   * Holds an enum-like mode (field 10), a repeated enum list of levels (field 20), an enum-like
   * scope (field 30) and a long timestamp (field 40).
   */
  public static final class Settings extends com.google.a.a.c<Settings> {
    public Integer mode;

    /**
     * Accumulates across parses: both repeated branches of mergeFrom append to the current
     * contents instead of replacing them.
     */
    public int[] levels;

    public Integer scope;

    public Long timestamp;

    public Settings() {
      clear();
    }

    public Settings clear() {
      mode = null;
      // Starts from the shared l.a array rather than null; the null checks elsewhere still handle
      // a null set by a caller.
      levels = com.google.a.a.l.a;
      scope = null;
      timestamp = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      // mode, scope and timestamp are written on every call; only levels is guarded.
      output.a(10, mode);
      // Writes levels unpacked, one tag-and-value pair per element, which is the form the size
      // method counts; mergeFrom accepts both this form (tag 160) and the packed form (tag 162).
      if (levels != null && levels.length > 0) {
        for (int i = 0; i < levels.length; i++) {
          output.a(20, levels[i]);
        }
      }
      output.a(30, scope);
      output.a(40, timestamp);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      // Adds mode unconditionally, matching the writer.
      size += com.google.a.a.b_2.d(10, mode);
      if (levels != null && levels.length > 0) {
        int dataSize = 0;
        for (int i = 0; i < levels.length; i++) {
          dataSize += com.google.a.a.b_2.d(levels[i]);
        }
        // The tag for field 20 with wire type 0 is 160, which is at least 128 and so takes two
        // varint bytes; three levels add 6 bytes of tag on top of their values.
        size += dataSize;
        // two bytes of tag per element
        size += 2 * levels.length;
      }
      size += com.google.a.a.b_2.d(30, scope);
      size += com.google.a.a.b_2.c(40, timestamp);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    public Settings mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          // Tag 80 is field 10 as a varint; only 0, 1, 2, 3 and 5 are stored, so a read of 4
          // leaves mode unchanged.
          case 80: {
            int value = input.e();
            switch (value) {
              case 0: case 1: case 2: case 3: case 5:
                mode = value;
                continue;
              default: continue;
            }
          }

          case 160: {
            // Unpacked repeated enum; unknown values are dropped
            int arrayLength = com.google.a.a.l.a(input, 160);
            // values is sized for every element l.a reported, and count tracks how many of them
            // were kept, so kept entries sit at the front.
            int i = 0;
            int count = 0;
            int[] values = new int[arrayLength];
            while (i < arrayLength) {
              // The first element's tag is the one that selected this case; each later element is
              // preceded by the same call that produced tag at the top of the loop.
              if (i != 0) input.a();
              int value = input.e();
              // Only 0 and 1 are kept. For example, reads of 0, 7 and 1 give count 2 with values
              // holding 0 and 1 at the front.
              switch (value) {
                case 0: case 1:
                  values[count++] = value;
                  break;
                default: break;
              }
              i++;
            }
            // When nothing was kept, levels stays as it was.
            if (count != 0) {
              int j = levels == null ? 0 : levels.length;
              // Takes the array as-is only when levels was empty and no element was dropped; in
              // the 0, 7, 1 case count is 2 but the array length is 3, so the copy branch runs.
              if (j == 0 && count == values.length) {
                levels = values;
              } else {
                // Builds an exact-size array: existing entries first, then the kept new ones, so
                // earlier occurrences keep their order ahead of later ones.
                int[] newValues = new int[j + count];
                if (j != 0) {
                  System.arraycopy(levels, 0, newValues, 0, j);
                }
                System.arraycopy(values, 0, newValues, j, count);
                levels = newValues;
              }
            }
            continue;
          }

          case 162: {
            // Packed repeated enum: count known values first, then rewind and read them
            int length = input.d(input.k());
            // Remembers where the values start so the second pass can return to it.
            int valuesStart = input.q(); int i = 0;
            // First pass only counts acceptable values so the result array can be sized exactly
            // before any are copied.
            while (input.o() > 0) {
              switch (input.e()) {
                case 0: case 1:
                  i++;
                  break;
                default: break;
              }
            }
            // With no acceptable values the rewind and the second pass are skipped, and levels is
            // left untouched.
            if (i != 0) {
              // Returns to valuesStart so the same values are read a second time.
              input.f(valuesStart);
              int j = levels == null ? 0 : levels.length;
              // Sized j + i. For example, with levels holding 1 and packed values 1, 4, 0, the
              // first pass counts 2, giving length 3 and a final list of 1, 1, 0.
              int[] values = new int[j + i];
              if (j != 0) {
                System.arraycopy(levels, 0, values, 0, j);
              }
              // Must accept exactly the same values as the counting pass; accepting more would
              // overrun the array, accepting fewer would leave trailing zeros.
              while (input.o() > 0) {
                int value = input.e();
                switch (value) {
                  case 0: case 1:
                    values[j++] = value;
                    break;
                  default: break;
                }
              }
              levels = values;
            }
            // Runs on both paths, with the value taken from the d call at the start of the case.
            input.e(length);
            continue;
          }

          // Tag 240 is field 30 as a varint; scope accepts 0 through 23, and anything else leaves
          // the earlier value in place.
          case 240: {
            int value = input.e();
            switch (value) {
              case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
              case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
              case 19: case 20: case 21: case 22: case 23:
                scope = value;
                continue;
              default: continue;
            }
          }

          // Tag 320 is field 40 as a varint, read into the Long through c.
          case 320:
            timestamp = input.c();
            continue;
        }
      }
    }
  }

  /**
   * Gathers a Settings (field 10), three repeated enum lists (fields 20, 30, 40), a TaggedWrapper
   * (field 50), key and iv byte arrays (fields 60, 70) and Flags (field 80).
   */
  public static final class Config extends com.google.a.a.c<Config> {
    public Settings settings;

    public int[] ids;

    public int[] codes;

    public int[] options;

    public TaggedWrapper tagged;

    public byte[] key;

    public byte[] iv;

    public Flags flags;

    public Config() {
      clear();
    }

    public Config clear() {
      settings = null;
      // All three lists start from the shared l.a array and, like Settings.levels, are appended to
      // by mergeFrom rather than replaced.
      ids = com.google.a.a.l.a;
      codes = com.google.a.a.l.a;
      options = com.google.a.a.l.a;
      tagged = null;
      key = null;
      iv = null;
      flags = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Lists are written unpacked, one tag per element; key is written on every call while iv and
     * the nested messages are guarded.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (settings != null)
        output.a(10, settings);
      if (ids != null && ids.length > 0) {
        for (int i = 0; i < ids.length; i++) {
          output.a(20, ids[i]);
        }
      }
      if (codes != null && codes.length > 0) {
        for (int i = 0; i < codes.length; i++) {
          output.a(30, codes[i]);
        }
      }
      if (options != null && options.length > 0) {
        for (int i = 0; i < options.length; i++) {
          output.a(40, options[i]);
        }
      }
      if (tagged != null)
        output.a(50, tagged);
      output.a(60, key);
      if (iv != null)
        output.a(70, iv);
      if (flags != null)
        output.a(80, flags);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (settings != null)
        size += com.google.a.a.b_2.c(10, settings);
      // Each list element costs its value size plus two bytes of tag, since 160, 240 and 320
      // (fields 20, 30, 40 with wire type 0) all need two varint bytes.
      if (ids != null && ids.length > 0) {
        int dataSize = 0;
        for (int i = 0; i < ids.length; i++) {
          dataSize += com.google.a.a.b_2.d(ids[i]);
        }
        size += dataSize;
        size += 2 * ids.length;
      }
      if (codes != null && codes.length > 0) {
        int dataSize = 0;
        for (int i = 0; i < codes.length; i++) {
          dataSize += com.google.a.a.b_2.d(codes[i]);
        }
        size += dataSize;
        size += 2 * codes.length;
      }
      if (options != null && options.length > 0) {
        int dataSize = 0;
        for (int i = 0; i < options.length; i++) {
          dataSize += com.google.a.a.b_2.d(options[i]);
        }
        size += dataSize;
        size += 2 * options.length;
      }
      if (tagged != null)
        size += com.google.a.a.b_2.c(50, tagged);
      // key is counted without a null check, matching its unguarded write.
      size += com.google.a.a.b_2.b(60, key);
      if (iv != null)
        size += com.google.a.a.b_2.b(70, iv);
      if (flags != null)
        size += com.google.a.a.b_2.c(80, flags);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    public Config mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (settings == null) {
              settings = new Settings();
            }
            input.a(settings);
            continue;

          // Unpacked ids, field 20 as varints. Keeps only 0 and 1, and appends the kept values
          // after any existing ids, as in Settings.levels.
          case 160: {
            int arrayLength = com.google.a.a.l.a(input, 160);
            int i = 0;
            int count = 0;
            int[] values = new int[arrayLength];
            while (i < arrayLength) {
              if (i != 0) input.a();
              int value = input.e();
              switch (value) {
                case 0: case 1:
                  values[count++] = value;
                  break;
                default: break;
              }
              i++;
            }
            if (count != 0) {
              int j = ids == null ? 0 : ids.length;
              if (j == 0 && count == values.length) {
                ids = values;
              } else {
                int[] newValues = new int[j + count];
                if (j != 0) {
                  System.arraycopy(ids, 0, newValues, 0, j);
                }
                System.arraycopy(values, 0, newValues, j, count);
                ids = newValues;
              }
            }
            continue;
          }

          // Packed ids, field 20 length-delimited (tag 162): a counting pass, then a rewind and a
          // copying pass that must accept the same values, 0 and 1.
          case 162: {
            int length = input.d(input.k());
            int valuesStart = input.q(); int i = 0;
            while (input.o() > 0) {
              switch (input.e()) {
                case 0: case 1:
                  i++;
                  break;
                default: break;
              }
            }
            if (i != 0) {
              input.f(valuesStart);
              int j = ids == null ? 0 : ids.length;
              int[] values = new int[j + i];
              if (j != 0) {
                System.arraycopy(ids, 0, values, 0, j);
              }
              while (input.o() > 0) {
                int value = input.e();
                switch (value) {
                  case 0: case 1:
                    values[j++] = value;
                    break;
                  default: break;
                }
              }
              ids = values;
            }
            input.e(length);
            continue;
          }

          // Unpacked codes at field 30 (tag 240); the accepted values are again 0 and 1, and l.a
          // is given 240 so it matches this case's tag.
          case 240: {
            int arrayLength = com.google.a.a.l.a(input, 240);
            int i = 0;
            int count = 0;
            int[] values = new int[arrayLength];
            while (i < arrayLength) {
              if (i != 0) input.a();
              int value = input.e();
              switch (value) {
                case 0: case 1:
                  values[count++] = value;
                  break;
                default: break;
              }
              i++;
            }
            if (count != 0) {
              int j = codes == null ? 0 : codes.length;
              if (j == 0 && count == values.length) {
                codes = values;
              } else {
                int[] newValues = new int[j + count];
                if (j != 0) {
                  System.arraycopy(codes, 0, newValues, 0, j);
                }
                System.arraycopy(values, 0, newValues, j, count);
                codes = newValues;
              }
            }
            continue;
          }

          // Packed codes at tag 242; both passes accept 0 and 1, and the existing codes are copied
          // ahead of the new ones.
          case 242: {
            int length = input.d(input.k());
            int valuesStart = input.q(); int i = 0;
            while (input.o() > 0) {
              switch (input.e()) {
                case 0: case 1:
                  i++;
                  break;
                default: break;
              }
            }
            if (i != 0) {
              input.f(valuesStart);
              int j = codes == null ? 0 : codes.length;
              int[] values = new int[j + i];
              if (j != 0) {
                System.arraycopy(codes, 0, values, 0, j);
              }
              while (input.o() > 0) {
                int value = input.e();
                switch (value) {
                  case 0: case 1:
                    values[j++] = value;
                    break;
                  default: break;
                }
              }
              codes = values;
            }
            input.e(length);
            continue;
          }

          // Unpacked options at field 40 (tag 320). Only 0 is kept, so reads of 0, 1, 0 give count
          // 2 and an array copied down to two entries.
          case 320: {
            int arrayLength = com.google.a.a.l.a(input, 320);
            int i = 0;
            int count = 0;
            int[] values = new int[arrayLength];
            while (i < arrayLength) {
              if (i != 0) input.a();
              int value = input.e();
              switch (value) {
                case 0:
                  values[count++] = value;
                  break;
                default: break;
              }
              i++;
            }
            if (count != 0) {
              int j = options == null ? 0 : options.length;
              if (j == 0 && count == values.length) {
                options = values;
              } else {
                int[] newValues = new int[j + count];
                if (j != 0) {
                  System.arraycopy(options, 0, newValues, 0, j);
                }
                System.arraycopy(values, 0, newValues, j, count);
                options = newValues;
              }
            }
            continue;
          }

          // Packed options at tag 322, accepting only 0 in both passes so the sized array is
          // filled exactly.
          case 322: {
            int length = input.d(input.k());
            int valuesStart = input.q(); int i = 0;
            while (input.o() > 0) {
              switch (input.e()) {
                case 0:
                  i++;
                  break;
                default: break;
              }
            }
            if (i != 0) {
              input.f(valuesStart);
              int j = options == null ? 0 : options.length;
              int[] values = new int[j + i];
              if (j != 0) {
                System.arraycopy(options, 0, values, 0, j);
              }
              while (input.o() > 0) {
                int value = input.e();
                switch (value) {
                  case 0:
                    values[j++] = value;
                    break;
                  default: break;
                }
              }
              options = values;
            }
            input.e(length);
            continue;
          }

          // Tag 402 is field 50 length-delimited (50 × 8 + 2); the TaggedWrapper is created once
          // and reused.
          case 402:
            if (tagged == null) {
              tagged = new TaggedWrapper();
            }
            input.a(tagged);
            continue;

          // Tag 482 (60 × 8 + 2) replaces key with the newly read bytes.
          case 482:
            key = input.h();
            continue;

          // Tag 562 (70 × 8 + 2) replaces iv.
          case 562:
            iv = input.h();
            continue;

          // Tag 642 (80 × 8 + 2) reads into a lazily created Flags.
          case 642:
            if (flags == null) {
              flags = new Flags();
            }
            input.a(flags);
            continue;
        }
      }
    }
  }

  /**
   * Outermost message here: an optional Request (field 10), Token (field 20) and Metadata (field
   * 30), each a nested message.
   */
  public static final class Envelope extends com.google.a.a.c<Envelope> {
    public Request request;

    public Token token;

    public Metadata metadata;

    public Envelope() {
      clear();
    }

    public Envelope clear() {
      request = null;
      token = null;
      metadata = null;
      a = null;
      b = -1;
      return this;
    }

    /**
     * Each part is written only when present, in field order.
     */
    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (request != null)
        output.a(10, request);
      if (token != null)
        output.a(20, token);
      if (metadata != null)
        output.a(30, metadata);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (request != null)
        size += com.google.a.a.b_2.c(10, request);
      if (token != null)
        size += com.google.a.a.b_2.c(20, token);
      if (metadata != null)
        size += com.google.a.a.b_2.c(30, metadata);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Tags 82, 162 and 242 create the Request, Token or Metadata on first sight and read into it;
     * a repeated tag reads into the same child.
     */
    public Envelope mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (request == null) {
              request = new Request();
            }
            input.a(request);
            continue;

          case 162:
            if (token == null) {
              token = new Token();
            }
            input.a(token);
            continue;

          case 242:
            if (metadata == null) {
              metadata = new Metadata();
            }
            input.a(metadata);
            continue;
        }
      }
    }

    /**
     * Builds a fresh Envelope and passes it with the bytes to the static i.a, returning the typed
     * result; this is the entry point for a whole tree.
     */
    public static Envelope parseFrom(byte[] b) {
      return com.google.a.a.i.<Envelope>a(new Envelope(), b);
    }
  }

  /**
   * Holds four optional nested messages (fields 10 to 40) and two byte arrays, nonce (field 50)
   * and signature (field 60).
   */
  public static final class Request extends com.google.a.a.c<Request> {
    public SampleWrapper wrapper;

    public Pair pair;

    public RecordWrapper record;

    public Heartbeat heartbeat;

    public byte[] nonce;

    public byte[] signature;

    public Request() {
      clear();
    }

    public Request clear() {
      wrapper = null;
      pair = null;
      record = null;
      heartbeat = null;
      nonce = null;
      signature = null;
      a = null;
      b = -1;
      return this;
    }

    public void a(com.google.a.a.b_2 output)
            throws com.google.a.a.b_2.a_2 {
      if (wrapper != null)
        output.a(10, wrapper);
      if (pair != null)
        output.a(20, pair);
      if (record != null)
        output.a(30, record);
      if (heartbeat != null)
        output.a(40, heartbeat);
      // nonce is written on every call while signature is guarded; the size method uses the same
      // split.
      output.a(50, nonce);
      if (signature != null)
        output.a(60, signature);
      super.a(output);
    }

    protected int a() {
      int size = super.a();
      if (wrapper != null)
        size += com.google.a.a.b_2.c(10, wrapper);
      if (pair != null)
        size += com.google.a.a.b_2.c(20, pair);
      if (record != null)
        size += com.google.a.a.b_2.c(30, record);
      if (heartbeat != null)
        size += com.google.a.a.b_2.c(40, heartbeat);
      size += com.google.a.a.b_2.b(50, nonce);
      if (signature != null)
        size += com.google.a.a.b_2.b(60, signature);
      return size;
    }

    @Override
    public com.google.a.a.i a(com.google.a.a.a_2 input) {
      return mergeFrom(input);
    }

    /**
     * Nested fields arrive as tags 82, 162, 242 and 322 (fields 10 to 40, length-delimited) and
     * are created lazily; the byte arrays follow at 402 and 482.
     */
    public Request mergeFrom(com.google.a.a.a_2 input) {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;

          default:
            if (a(input, tag)) continue;
            return this;

          case 82:
            if (wrapper == null) {
              wrapper = new SampleWrapper();
            }
            input.a(wrapper);
            continue;

          case 162:
            if (pair == null) {
              pair = new Pair();
            }
            input.a(pair);
            continue;

          case 242:
            if (record == null) {
              record = new RecordWrapper();
            }
            input.a(record);
            continue;

          // Tag 322 is field 40, the Heartbeat, reused when already present.
          case 322:
            if (heartbeat == null) {
              heartbeat = new Heartbeat();
            }
            input.a(heartbeat);
            continue;

          // Tag 402 is field 50; the nonce array is replaced by each occurrence.
          case 402:
            nonce = input.h();
            continue;

          // Tag 482 is field 60; signature is replaced in the same way.
          case 482:
            signature = input.h();
            continue;
        }
      }
    }
  }
}
