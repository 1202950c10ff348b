/*
 * Defines seven message classes that each turn their fields into a keyed binary form and back. In
 * every class, a(output) writes each non-null field and each non-null array entry in ascending
 * field-number order and then calls super.a(output). a() adds up the same entries, so a caller can
 * learn the output size first. mergeFrom reads keys in a loop until it sees 0 or the inherited
 * handler returns false. Nested fields link the classes: Envelope holds a Summary, a Tag and a
 * Record; Summary holds Stats items; Record holds Chunk entries and a Header. Each constructor
 * calls reset(), so null means a field is absent and it is skipped on output.
 */
package eu.talvirix.messages;

import com.google.a.a.i;
import com.google.a.a.l;

/**
 * Used only as a namespace: classes nested in an interface are implicitly public and static, so
 * callers write Messages3.Envelope without an outer instance.
 */
public interface Messages3 {

    /**
     * Top-level message of the group and the only one with parseFrom. Each case value in mergeFrom
     * equals the field number used in a(output) times 8, plus 2 for strings, bytes and nested
     * messages or plus 0 for numeric and boolean ones. For example, url is field 2 and arrives
     * under 18, and deadline is field 17 and arrives under 136. Changing a field number means
     * changing a(output), a() and mergeFrom together.
     */
    final class Envelope extends com.google.a.a.c<Envelope> {

        /**
         * Boxed types let null mean "never set". reset() puts every scalar back to null and
         * a(output) skips nulls, so an explicitly set zero is still written.
         */
        public Integer code;
        public String url;

        public String host;
        public Integer port;

        public Integer status;
        /**
         * Nested messages. When the same key appears more than once on input, mergeFrom reuses the
         * existing object, so later occurrences merge into it instead of replacing it.
         */
        public Summary summary;
        public Tag tag;
        public Record record;
        public Integer retries;
        public Integer limit;
        public Long deadline;
        
        /**
         * Repeated field 18. reset() sets it to l.f rather than null, but the writer and the size
         * code both test for null and for zero length, so either leaves nothing on output. Null
         * entries inside the array are skipped by both.
         */
        public String[] keys;

        public byte[] blob;
        public String token;

        /**
         * Calling reset() puts a new instance in the same all-absent state as one that was reset
         * for reuse.
         */
        public Envelope() {
            reset();
        }

        /**
         * Returns this so calls can chain, as when one object is reused across parses. The last
         * two assignments clear the inherited fields a and b, setting b to -1; keep them at the
         * end when adding fields.
         */
        public Envelope reset() {
            this.code = null;
            this.url = null;
            this.host = null;
            this.port = null;
            this.status = null;
            this.summary = null;
            this.tag = null;
            this.record = null;
            this.retries = null;
            this.limit = null;
            this.deadline = null;
            this.keys = l.f;
            this.blob = null;
            this.token = null;
            this.a = null;
            this.b = -1;
            return this;
        }

        /**
         * Writes fields in ascending field number. Whatever this method writes, a() must count the
         * same way, or a size computed beforehand will not match the bytes written. Field numbers
         * 6, 8 to 10, 15 and 16 are never written here.
         */
        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (code != null) {
                output.b(1, code);
            }
            if (url != null) {
                output.a(2, url);
            }
            if (host != null) {
                output.a(3, host);
            }
            if (port != null) {
                output.b(4, port);
            }
            if (status != null) {
                output.a(5, status);
            }
            if (summary != null) {
                output.a(7, summary);
            }
            if (tag != null) {
                output.a(11, tag);
            }
            if (record != null) {
                output.a(12, record);
            }
            if (retries != null) {
                output.b(13, retries);
            }
            if (limit != null) {
                output.b(14, limit);
            }
            if (deadline != null) {
                output.b(17, deadline);
            }
            // Each non-null key goes out as its own field-18 entry, one after another, not as one
            // block. Case 146 of mergeFrom reads them back and appends them.
            if (keys != null && keys.length > 0) {
                for (int i = 0; i < keys.length; i++) {
                    String value = keys[i];
                    if (value != null) {
                        output.a(18, value);
                    }
                }
            }
            if (blob != null) {
                output.a(19, blob);
            }
            if (token != null) {
                output.a(20, token);
            }
            // Runs after all known fields, so whatever the superclass writes comes last.
            super.a(output);
        }

        /**
         * Mirrors a(output) field for field, starting from the superclass's share, and returns the
         * total.
         */
        protected int a() {
            int size = super.a();
            if (code != null) {
                size += com.google.a.a.b_2.e(1, code);
            }
            if (url != null) {
                size += com.google.a.a.b_2.b(2, url);
            }
            if (host != null) {
                size += com.google.a.a.b_2.b(3, host);
            }
            if (port != null) {
                size += com.google.a.a.b_2.e(4, port);
            }
            if (status != null) {
                size += com.google.a.a.b_2.d(5, status);
            }
            if (summary != null) {
                size += com.google.a.a.b_2.c(7, summary);
            }
            if (tag != null) {
                size += com.google.a.a.b_2.c(11, tag);
            }
            if (record != null) {
                size += com.google.a.a.b_2.c(12, record);
            }
            if (retries != null) {
                size += com.google.a.a.b_2.e(13, retries);
            }
            if (limit != null) {
                size += com.google.a.a.b_2.e(14, limit);
            }
            if (deadline != null) {
                size += com.google.a.a.b_2.d(17, deadline);
            }
            if (keys != null && keys.length > 0) {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < keys.length; i++) {
                    String element = keys[i];
                    if (element != null) {
                        dataCount++;
                        dataSize += com.google.a.a.b_2.b(element);
                    }
                }
                // Each non-null key adds what b_2.b(element) returns for it, plus 2 for its key.
                // Key 146 is above 127, so it needs two seven-bit bytes. Null keys add nothing,
                // which matches the writer. Example: keys whose b_2.b values are 4 and 6, plus one
                // null, add 4 + 6 + 2 × 2 = 14.
                size += dataSize;
                size += 2 * dataCount;
            }
            if (blob != null) {
                size += com.google.a.a.b_2.b(19, blob);
            }
            if (token != null) {
                size += com.google.a.a.b_2.b(20, token);
            }
            return size;
        }

        /**
         * Bridges the inherited signature to mergeFrom, so code that only knows type i still
         * parses into this class.
         */
        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * Merges into the current contents instead of clearing them. Scalars and strings take the
         * last occurrence, nested messages are merged, and repeated keys are appended. Call
         * reset() first to parse a fresh message into a reused object.
         */
        public Envelope mergeFrom(com.google.a.a.a_2 input) {
            // Each pass takes one value from input.a() and dispatches on it. The method returns
            // only on 0 or when the default branch gets false back.
            while (true) {
                // This local shadows the field tag of type Tag, which is why case 90 must write
                // this.tag.
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        code = input.i();
                        break;
                    case 18:
                        url = input.g();
                        break;
                    case 26:
                        host = input.g();
                        break;
                    case 32:
                        port = input.i();
                        break;
                    // Only the listed values are stored. Any other number is read and dropped,
                    // leaving status as it was, so an unlisted value never overwrites an earlier
                    // one. Accepting a new value means adding a case here.
                    case 40:
                        int value = input.e();
                        switch (value) {
                            case 1:
                            case 2:
                            case 3:
                            case 10:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                                status = value;
                                break;
                        }
                        break;
                    // Creates the Summary only on first sight and lets input fill it. A second
                    // field-7 entry keeps filling the same object.
                    case 58:
                        if (summary == null) {
                            summary = new Summary();
                        }
                        input.a(summary);
                        break;
                    case 90:
                        if (this.tag == null) {
                            this.tag = new Tag();
                        }
                        input.a(this.tag);
                        break;
                    case 98:
                        if (record == null) {
                            record = new Record();
                        }
                        input.a(record);
                        break;
                    case 104:
                        retries = input.i();
                        break;
                    case 112:
                        limit = input.i();
                        break;
                    case 136:
                        deadline = input.d();
                        break;
                    // Appends a run of field-18 entries to keys. The count from l.a sizes a new
                    // array of the old length plus that count, and old entries are copied to the
                    // front. The loop fills every slot but the last with input.g() followed by
                    // input.a(). The last slot is read after the loop, so input.a() runs one time
                    // fewer than there are new slots, and the call at the top of the outer loop
                    // takes its place. Example: 2 existing keys and a count of 3 give length 5;
                    // slots 2 and 3 are filled in the loop and slot 4 after it.
                    case 146:
                        int arrayLength = com.google.a.a.l.a(input, 146);
                        int i = this.keys == null ? 0 : this.keys.length;
                        String[] newArray = new String[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.keys, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = input.g();
                            input.a();
                            i++;
                        }
                        newArray[i] = input.g();
                        this.keys = newArray;
                        break;
                    case 154:
                        blob = input.h();
                        break;
                    case 162:
                        token = input.g();
                        break;
                    // Any other key goes to the inherited a(input, tag). True keeps the loop
                    // going; false returns the message as read so far.
                    default:
                        if (!a(input, tag)) {
                            return this;
                        }
                }
            }
        }

        /**
         * Parses a whole byte array through i.a into a newly built Envelope, so each result is its
         * own instance.
         */
        public static Envelope parseFrom(byte[] data) {
            return com.google.a.a.i.a(new Envelope(), data);
        }
    }

    /**
     * Nested under field 7 of Envelope. Its field numbers are 1 and 10 to 17. Numbers 2 to 9 are
     * neither written nor matched, so input under those keys goes to the inherited handler in
     * mergeFrom.
     */
    final class Summary extends com.google.a.a.c<Summary> {

        public String name;
        public Boolean flag;
        public Boolean enabled;
        public Integer count;
        public String comment;
        public Integer size;
        public Long timestamp;
        public String note;

        /**
         * Repeated nested messages under field 17. reset() points this at the shared zero-length
         * array from Stats.emptyArray(), so a reset makes no new array.
         */
        public Stats[] items;

        public Summary() {
            reset();
        }

        public Summary reset() {
            this.name = null;
            this.flag = null;
            this.enabled = null;
            this.count = null;
            this.comment = null;
            this.size = null;
            this.timestamp = null;
            this.note = null;
            this.items = Stats.emptyArray();
            this.a = null;
            this.b = -1;
            return this;
        }

        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (name != null) {
                output.a(1, name);
            }
            if (flag != null) {
                output.a(10, flag);
            }
            if (enabled != null) {
                output.a(11, enabled);
            }
            if (count != null) {
                output.b(12, count);
            }
            if (comment != null) {
                output.a(13, comment);
            }
            if (size != null) {
                output.b(14, size);
            }
            if (timestamp != null) {
                output.b(15, timestamp);
            }
            if (note != null) {
                output.a(16, note);
            }
            // Each non-null Stats goes out as its own field-17 entry. Null slots are skipped here
            // and in a(), which keeps the two in step.
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    Stats element = items[i];
                    if (element != null) {
                        output.a(17, element);
                    }
                }
            }
            super.a(output);
        }

        /**
         * Same order and skips as a(output). Each Stats entry adds what b_2.c returns for it.
         */
        protected int a() {
            int size = super.a();
            if (name != null) {
                size += com.google.a.a.b_2.b(1, name);
            }
            if (flag != null) {
                size += com.google.a.a.b_2.b(10, flag);
            }
            if (enabled != null) {
                size += com.google.a.a.b_2.b(11, enabled);
            }
            if (count != null) {
                size += com.google.a.a.b_2.e(12, count);
            }
            if (comment != null) {
                size += com.google.a.a.b_2.b(13, comment);
            }
            // The local size shadows the field of the same name, so the field must be reached as
            // this.size; a plain size here would mean the int total.
            if (this.size != null) {
                size += com.google.a.a.b_2.e(14, this.size);
            }
            if (timestamp != null) {
                size += com.google.a.a.b_2.d(15, timestamp);
            }
            if (note != null) {
                size += com.google.a.a.b_2.b(16, note);
            }
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    Stats element = items[i];
                    if (element != null) {
                        size += com.google.a.a.b_2.c(17, element);
                    }
                }
            }
            return size;
        }

        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * Merges like Envelope.mergeFrom: later scalar keys overwrite and field-17 runs append.
         * Cases follow the same rule, e.g. note is field 16 and arrives under 130, and items is
         * field 17 under 138.
         */
        public Summary mergeFrom(com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        name = input.g();
                        break;
                    case 80:
                        flag = input.f();
                        break;
                    case 88:
                        enabled = input.f();
                        break;
                    case 96:
                        count = input.i();
                        break;
                    case 106:
                        comment = input.g();
                        break;
                    case 112:
                        size = input.i();
                        break;
                    case 120:
                        timestamp = input.d();
                        break;
                    case 130:
                        note = input.g();
                        break;
                    // Appends new Stats objects. Each new slot gets a fresh Stats filled by
                    // input.a, with input.a() between entries but not after the last, as in
                    // Envelope's case 146. Earlier items stay in front, so separate runs of field
                    // 17 combine into one array.
                    case 138:
                        int arrayLength = com.google.a.a.l.a(input, 138);
                        int i = items == null ? 0 : items.length;
                        Stats[] newArray = new Stats[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(items, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = new Stats();
                            input.a(newArray[i]);
                            input.a();
                            i++;
                        }
                        newArray[i] = new Stats();
                        input.a(newArray[i]);
                        this.items = newArray;
                        break;
                    default:
                        if (!a(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }
    
    /**
     * Single-string message nested under field 11 of Envelope. Its label is field 1 and is read
     * back under key 10.
     */
    final class Tag extends com.google.a.a.c<Tag> {
        public String label;

        public Tag() {
            reset();
        }

        public Tag reset() {
            this.label = null;
            this.a = null;
            this.b = -1;
            return this;
        }

        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (label != null) {
                output.a(1, label);
            }
            super.a(output);
        }

        protected int a() {
            int size = super.a();
            if (label != null) {
                size += com.google.a.a.b_2.b(1 ,label);
            }
            return size;
        }

        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * Takes the last label seen; any other key goes to the inherited handler.
         */
        public Tag mergeFrom(com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        label = input.g();
                        break;
                    default:
                        if (!a(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    /**
     * Element type of Summary.items. It holds repeated longs, repeated labels and an optional
     * kind.
     */
    final class Stats extends com.google.a.a.c<Stats> {
        /**
         * Primitive longs, so entries cannot be null and the writer and size code need no
         * per-entry null check, unlike labels.
         */
        public long[] codes;
        public String[] labels;
        public Integer kind;

        public Stats() {
            reset();
        }

        /**
         * Returns one zero-length array shared by every caller. The outer null check skips the
         * lock once the array exists. The inner check stops two threads that both saw null from
         * each storing an array. Because the array has no slots, sharing it carries no changes
         * between objects.
         */
        public static Stats[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (com.google.a.a.g.c) {
                    if (_emptyArray == null) {
                        _emptyArray = new Stats[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * codes and labels are set to l.b and l.f rather than null; the writer and size code treat
         * null and empty alike.
         */
        public Stats reset() {
            this.kind = null;
            this.codes = l.b;
            this.labels = l.f;
            this.a = null;
            this.b = -1;
            return this;
        }

        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (kind != null) {
                output.a(1, kind);
            }
            // Every long goes out as its own field-2 entry, never as one block, although mergeFrom
            // accepts both layouts.
            if (codes != null && codes.length > 0) {
                for (int i = 0; i < codes.length; i++) {
                    output.b(2, codes[i]);
                }
            }
            if (labels != null && labels.length > 0) {
                for (int i = 0; i < labels.length; i++) {
                    String element = labels[i];
                    if (element != null) {
                        output.a(3, element);
                    }
                }
            }
            super.a(output);
        }

        protected int a() {
            int size = super.a();
            if (kind != null) {
                size += com.google.a.a.b_2.d(1, kind);
            }
            // Each long adds what b_2.d returns for it, plus one key byte, since key 16 is below
            // 128. No count is kept because there are no null entries to skip. Example: three
            // values with b_2.d results 1, 1 and 3 add 5 + 3 = 8.
            if (codes != null && codes.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < codes.length; i++) {
                    dataSize += com.google.a.a.b_2.d(codes[i]);
                }
                size += dataSize;
                size += 1 * codes.length;
            }
            // Same scheme as Envelope's keys, but with one key byte per non-null label, since key
            // 26 is below 128.
            if (labels != null && labels.length > 0) {
                int dataSize = 0;
                int dataCount = 0;
                for (int i = 0; i < labels.length; i++) {
                    String element = labels[i];
                    if (element != null) {
                        dataCount++;
                        dataSize += com.google.a.a.b_2.b(element);
                    }
                }
                size += dataSize;
                size += 1 * dataCount;
            }
            return size;
        }

        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * Field 2 arrives in two layouts: key 16 carries one value per entry, and key 18 carries a
         * length-delimited block of many values. Both append to codes, so mixed input keeps every
         * value in arrival order.
         */
        public Stats mergeFrom(com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    // kind keeps only values 1 to 11. Other values are read and dropped, and kind
                    // stays unchanged.
                    case 8:
                        int value = input.e();
                        switch (value) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                kind = value;
                                break;
                        }
                        break;
                    case 16:
                        int arrayLength = com.google.a.a.l.a(input, 16);
                        int i = codes == null ? 0 : codes.length;
                        long[] newArray = new long[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(codes, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = input.d();
                            input.a();
                            i++;
                        }
                        newArray[i] = input.d();
                        codes = newArray;
                        break;
                    case 18:
                        // packed codes: count the values first, then rewind and read them
                        int limit = input.d(input.k());
                        // limit and arrayLimit are both taken before the counting pass. arrayLimit
                        // goes back to input.f right after counting, and limit goes back to
                        // input.e after all values are read. Keep the two calls paired, in this
                        // order.
                        int arrayLimit = input.q();
                        int arrayLength0 = 0;
                        // Counting pass: it reads and discards values while input.o() stays above
                        // zero, so the array is sized once. Example: a block of three values gives
                        // arrayLength0 = 3.
                        while (input.o() > 0) {
                            input.d();
                            arrayLength0++;
                        }
                        input.f(arrayLimit);
                        // Old codes go first, then the new values. Example: 2 existing codes plus
                        // a block of 3 give length 5, with slots 2 to 4 read below. Unlike case
                        // 16, every slot is read inside the loop and no input.a() comes between
                        // values.
                        int i0 = codes == null ? 0 : codes.length;
                        long[] newArray0 = new long[i0 + arrayLength0];
                        if (i0 != 0) {
                            System.arraycopy(codes, 0, newArray0, 0, i0);
                        }
                        while (i0 < newArray0.length) {
                            newArray0[i0] = input.d();
                            i0++;
                        }
                        codes = newArray0;
                        input.e(limit);
                        break;
                    case 26:
                        // Appends labels the same way Envelope appends keys: old entries first,
                        // then input.a() between new reads but not after the last.
                        int arrayLength2 = com.google.a.a.l.a(input, 26);
                        int i2 = labels == null ? 0 : labels.length;
                        String[] newArray2 = new String[i2 + arrayLength2];
                        if (i2 != 0) {
                            System.arraycopy(labels, 0, newArray2, 0, i2);
                        }
                        while (i2 < newArray2.length - 1) {
                            newArray2[i2] = input.g();
                            input.a();
                            i2++;
                        }
                        newArray2[i2] = input.g();
                        labels = newArray2;
                        break;
                    default:
                        if (!a(input, tag)) {
                            return this;
                        }
                }
            }
        }

        /**
         * Filled lazily by emptyArray(). It is volatile so the double-checked read there sees the
         * stored array.
         */
        private static volatile Stats[] _emptyArray;
    }

    /**
     * Nested under field 12 of Envelope, with field numbers from 2 to 28 and many gaps. The chunks
     * and header fields link it to Chunk and Header.
     */
    final class Record extends com.google.a.a.c<Record> {
        public String title;
        public Integer kind;
        public Integer level;
        public Integer mode;
        /**
         * stamp is written with output.a, sized with b_2.c and read under key 56 with input.c.
         * That trio differs from the one used for the Long fields of Envelope and Summary, so do
         * not copy their handling when changing it.
         */
        public Long stamp;
        public String source;
        public Boolean active;
        public Boolean hidden;
        public String locale;
        public Integer priority;
        public Boolean verified;
        public Integer width;
        public Integer height;

        public Chunk[] chunks;

        public Header header;

        public Record() {
            reset();
        }

        public Record reset() {
            this.title = null;
            this.kind = null;
            this.level = null;
            this.mode = null;
            this.stamp = null;
            this.source = null;
            this.active = null;
            this.hidden = null;
            this.locale = null;
            this.priority = null;
            this.verified = null;
            this.width = null;
            this.height = null;
            this.chunks = Chunk.emptyArray();
            this.header = null;
            this.a = null;
            this.b = -1;
            return this;
        }

        /**
         * Writes in ascending field number. Chunks go out one per field-27 entry, skipping nulls,
         * before the header at 28.
         */
        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (title != null) {
                output.a(2, title);
            }
            if (kind != null) {
                output.b(3, kind);
            }
            if (level != null) {
                output.b(4, level);
            }
            if (mode != null) {
                output.a(5, mode);
            }
            if (stamp != null) {
                output.a(7, stamp);
            }
            if (source != null) {
                output.a(8, source);
            }
            if (active != null) {
                output.a(13, active);
            }
            if (hidden != null) {
                output.a(14, hidden);
            }
            if (locale != null) {
                output.a(20, locale);
            }
            if (priority != null) {
                output.b(21, priority);
            }
            if (verified != null) {
                output.a(24, verified);
            }
            if (width != null) {
                output.b(25, width);
            }
            if (height != null) {
                output.b(26, height);
            }
            if (chunks != null && chunks.length > 0) {
                for (int i = 0; i < chunks.length; i++) {
                    Chunk element = chunks[i];
                    if (element != null) {
                        output.a(27, element);
                    }
                }
            }
            if (header != null) {
                output.a(28, header);
            }
            super.a(output);
        }

        /**
         * Matches a(output) entry for entry. Each chunk and the header add what b_2.c returns for
         * them.
         */
        protected int a() {
            int size = super.a();
            if (title != null) {
                size += com.google.a.a.b_2.b(2, title);
            }
            if (kind != null) {
                size += com.google.a.a.b_2.e(3, kind);
            }
            if (level != null) {
                size += com.google.a.a.b_2.e(4, level);
            }
            if (mode != null) {
                size += com.google.a.a.b_2.d(5, mode);
            }
            if (stamp != null) {
                size += com.google.a.a.b_2.c(7, stamp);
            }
            if (source != null) {
                size += com.google.a.a.b_2.b(8, source);
            }
            if (active != null) {
                size += com.google.a.a.b_2.b(13, active);
            }
            if (hidden != null) {
                size += com.google.a.a.b_2.b(14, hidden);
            }
            if (locale != null) {
                size += com.google.a.a.b_2.b(20, locale);
            }
            if (priority != null) {
                size += com.google.a.a.b_2.e(21, priority);
            }
            if (verified != null) {
                size += com.google.a.a.b_2.b(24, verified);
            }
            if (width != null) {
                size += com.google.a.a.b_2.e(25, width);
            }
            if (height != null) {
                size += com.google.a.a.b_2.e(26, height);
            }
            if (chunks != null && chunks.length > 0) {
                for (int i = 0; i < chunks.length; i++) {
                    Chunk element = chunks[i];
                    if (element != null) {
                        size += com.google.a.a.b_2.c(27, element);
                    }
                }
            }
            if (header != null) {
                size += com.google.a.a.b_2.c(28, header);
            }
            return size;
        }

        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * Same merge rules as the other classes: scalars overwrite, chunks append and header
         * merges into an existing object.
         */
        public Record mergeFrom(com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 18:
                        title = input.g();
                        break;
                    case 24:
                        kind = input.i();
                        break;
                    case 32:
                        level = input.i();
                        break;
                    // mode accepts 0 to 3. Other values are read and dropped, so mode keeps its
                    // earlier value or stays null.
                    case 40:
                        int value = input.e();
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                mode = value;
                                break;
                        }
                        break;
                    case 56:
                        stamp = input.c();
                        break;
                    case 66:
                        source = input.g();
                        break;
                    case 104:
                        active = input.f();
                        break;
                    case 112:
                        hidden = input.f();
                        break;
                    // Keys grow with field number, e.g. locale is 20 × 8 + 2 = 162 and height is
                    // 26 × 8 + 0 = 208, as written by a(output).
                    case 162:
                        locale = input.g();
                        break;
                    case 168:
                        priority = input.i();
                        break;
                    case 192:
                        verified = input.f();
                        break;
                    case 200:
                        width = input.i();
                        break;
                    case 208:
                        height = input.i();
                        break;
                    case 218:
                        // Appends Chunk objects the same way Summary appends Stats. Each new slot
                        // gets a fresh Chunk filled by input.a, and earlier chunks stay in front.
                        int arrayLength13 = com.google.a.a.l.a(input, 218);
                        int i13 = chunks == null ? 0 : chunks.length;
                        Chunk[] newArray13 = new Chunk[i13 + arrayLength13];
                        if (i13 != 0) {
                            System.arraycopy(chunks, 0, newArray13, 0, i13);
                        }
                        while (i13 < newArray13.length - 1) {
                            newArray13[i13] = new Chunk();
                            input.a(newArray13[i13]);
                            input.a();
                            i13++;
                        }
                        newArray13[i13] = new Chunk();
                        input.a(newArray13[i13]);
                        chunks = newArray13;
                        break;
                    // header is created once and merged into on later field-28 entries, so a
                    // second header's set fields overlay the first's.
                    case 226:
                        if (header == null) {
                            header = new Header();
                        }
                        input.a(header);
                        break;
                    // The explicit break goes on to the next key. That matches the other classes,
                    // whose default branches simply fall out of the switch.
                    default:
                        if (!a(input, tag)) {
                            return this;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    /**
     * Element type of Record.chunks: a byte array, a name, a flag and a string value under fields
     * 1 to 4.
     */
    final class Chunk extends com.google.a.a.c<Chunk> {
        public byte[] data;
        public String name;
        public Boolean enabled;
        public String value;
        public Chunk() {
            reset();
        }

        /**
         * Same shared zero-length array scheme as Stats.emptyArray(); Record.reset() uses it for
         * chunks.
         */
        public static Chunk[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (com.google.a.a.g.c) {
                    if (_emptyArray == null) {
                        _emptyArray = new Chunk[0];
                    }
                }
            }
            return _emptyArray;
        }

        public Chunk reset() {
            this.data = null;
            this.name = null;
            this.enabled = null;
            this.value = null;
            this.a = null;
            this.b = -1;
            return this;
        }

        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (data != null) {
                output.a(1, data);
            }
            if (name != null) {
                output.a(2, name);
            }
            if (enabled != null) {
                output.a(3, enabled);
            }
            if (value != null) {
                output.a(4, value);
            }
            super.a(output);
        }

        protected int a() {
            int size = super.a();
            if (data != null) {
                size += com.google.a.a.b_2.b(1, data);
            }
            if (name != null) {
                size += com.google.a.a.b_2.b(2, name);
            }
            if (enabled != null) {
                size += com.google.a.a.b_2.b(3, enabled);
            }
            if (value != null) {
                size += com.google.a.a.b_2.b(4, value);
            }
            return size;
        }

        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * Each field takes the last occurrence of its key. The class has no repeated or nested
         * fields, so nothing is appended.
         */
        public Chunk mergeFrom(com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        data = input.h();
                        break;
                    case 18:
                        name = input.g();
                        break;
                    case 24:
                        enabled = input.f();
                        break;
                    case 34:
                        value = input.g();
                        break;
                    default:
                        if (!a(input, tag)) {
                            return this;
                        } else {
                            break;
                        }
                }
            }
        }
        /**
         * Filled lazily by emptyArray(). It is volatile so the double-checked read there sees the
         * stored array.
         */
        private static volatile Chunk[] _emptyArray;
    }

    /**
     * Nested under field 28 of Record: a sequence number, three byte arrays, flags and four
     * strings under fields 1 to 9.
     */
    final class Header extends com.google.a.a.c<Header> {
        public Integer sequence;
        public byte[] payload;
        public byte[] signature;
        public Integer flags;
        public String host;
        public String path;
        public String method;
        public String agent;
        public byte[] body;

        public Header() {
            reset();
        }

        public Header reset() {
            this.sequence = null;
            this.payload = null;
            this.signature = null;
            this.flags = null;
            this.host = null;
            this.path = null;
            this.method = null;
            this.agent = null;
            this.body = null;
            this.a = null;
            this.b = -1;
            return this;
        }

        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (sequence != null) {
                output.a(1, sequence);
            }
            if (payload != null) {
                output.a(2, payload);
            }
            if (signature != null) {
                output.a(3, signature);
            }
            if (flags != null) {
                output.a(4, flags);
            }
            if (host != null) {
                output.a(5, host);
            }
            if (path != null) {
                output.a(6, path);
            }
            if (method != null) {
                output.a(7, method);
            }
            if (agent != null) {
                output.a(8, agent);
            }
            if (body != null) {
                output.a(9, body);
            }
            super.a(output);
        }

        /**
         * Each field adds its share only when set. sequence and flags use b_2.d, unlike the b_2.e
         * used for most Integer fields in Envelope and Record.
         */
        protected int a() {
            int size = super.a();
            if (sequence != null) {
                size += com.google.a.a.b_2.d(1, sequence);
            }
            if (payload != null) {
                size += com.google.a.a.b_2.b(2, payload);
            }
            if (signature != null) {
                size += com.google.a.a.b_2.b(3, signature);
            }
            if (flags != null) {
                size += com.google.a.a.b_2.d(4, flags);
            }
            if (host != null) {
                size += com.google.a.a.b_2.b(5, host);
            }
            if (path != null) {
                size += com.google.a.a.b_2.b(6, path);
            }
            if (method != null) {
                size += com.google.a.a.b_2.b(7, method);
            }
            if (agent != null) {
                size += com.google.a.a.b_2.b(8, agent);
            }
            if (body != null) {
                size += com.google.a.a.b_2.b(9, body);
            }
            return size;
        }

        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        /**
         * sequence and flags are read with input.e() and written with output.a, the same calls
         * Envelope and Record use for their filtered values, while most other Integer fields use
         * input.i() and output.b. Keep the reader, the writer and a() on matching calls if either
         * field changes.
         */
        public Header mergeFrom(com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        sequence = input.e();
                        break;
                    case 18:
                        payload = input.h();
                        break;
                    case 26:
                        signature = input.h();
                        break;
                    case 32:
                        flags = input.e();
                        break;
                    case 42:
                        host = input.g();
                        break;
                    case 50:
                        path = input.g();
                        break;
                    case 58:
                        method = input.g();
                        break;
                    case 66:
                        agent = input.g();
                        break;
                    case 74:
                        body = input.h();
                        break;
                    default:
                        if (!a(input, tag)) {
                            return this;
                        } else {
                            break;
                        }
                }
            }
        }
    }
}
