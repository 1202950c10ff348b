/*
 * Defines two message classes, Payload and SinkInfo, that follow one pattern. reset() clears every
 * field, a(output) writes each set field under its field number, and a() adds up the size of those
 * same fields. mergeFrom() reads values until the value stored in tag is 0 or a(input, tag)
 * returns false. SinkInfo nests Payload objects in entries: they are written one by one under
 * field 6 and read back by growing that array. A null field counts as absent; it is neither
 * written nor sized, and a field that is not seen while merging keeps its old value.
 */
package eu.talvirix.messages;

import com.google.a.a.g;
import com.google.a.a.i;
import com.google.a.a.l;

public interface SinkProtos {

    public final static class Payload extends com.google.a.a.c<Payload> {

        /**
         * A zero-length array shared by every caller of getEmptyArray(). It is volatile so the
         * unlocked first null check sees a fully published array.
         */
        private static volatile Payload[] _emptyArray;

        public String name;

        public byte[] data;

        @Override
        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        public static Payload[] getEmptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (g.c) {
                    // The null check is repeated inside the lock so that two threads which both
                    // saw null still create only one array.
                    if (_emptyArray == null) {
                        _emptyArray = new Payload[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * The constructor goes through reset(), so a new object starts with the same field values
         * as a reset one.
         */
        public Payload() {
            reset();
        }

        public Payload reset() {
            name = null;
            data = null;
            a = null;
            b = -1;
            return this;
        }

        @Override
        public void a(
                com.google.a.a.b_2 output)
                throws com.google.a.a.b_2.a_2 {
            if (this.name != null) {
                output.a(1, name);
            }
            if (this.data != null) {
                output.a(2, data);
            }
            super.a(output);
        }

        @Override
        protected int a() {
            // This must check the same fields under the same conditions as a(output) above. A
            // field written there but left out here, or the other way round, makes the computed
            // size disagree with the bytes actually written.
            int size = super.a();
            if (this.name != null) {
                size += com.google.a.a.b_2.b(
                        1, name);
            }
            if (this.data != null) {
                size += com.google.a.a.b_2.b(
                        2, data);
            }
            return size;
        }

        public Payload mergeFrom(
                com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                // Case order does not matter in a Java switch: a tag of 10 or 18 reaches its own
                // case even though default is listed first, and break leaves only the switch, so
                // the loop goes on to the next value.
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!a(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // Tag 10 is where name is read back, the field a(output) writes under number
                    // 1; tag 18 reads data, written under number 2. A repeated tag overwrites the
                    // earlier value.
                    case 10: {
                        this.name = input.g();
                        break;
                    }
                    case 18: {
                        this.data = input.h();
                        break;
                    }
                }
            }
        }

    }

    public final static class SinkInfo extends com.google.a.a.c<SinkInfo> {

        public String label;

        public String address;

        public String token;

        public Integer type;

        public Payload[] entries;

        @Override
        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        public SinkInfo() {
            reset();
        }

        public SinkInfo reset() {
            label = null;
            address = null;
            token = null;
            type = null;
            // entries starts as the shared empty array rather than null, so reading entries.length
            // after reset() needs no null check.
            entries = Payload.getEmptyArray();
            a = null;
            b = -1;
            return this;
        }

        @Override
        public void a(
                com.google.a.a.b_2 output)
                throws com.google.a.a.b_2.a_2 {
            if (this.label != null) {
                output.a(1, label);
            }
            if (this.address != null) {
                output.a(2, address);
            }
            if (this.token != null) {
                output.a(3, token);
            }
            if (this.type != null) {
                output.c(4, type);
            }
            // Null slots in entries are skipped here and in the size method, so a partly filled
            // array writes only its non-null elements.
            if (this.entries != null && this.entries.length > 0) {
                for (int i = 0; i < this.entries.length; i++) {
                    Payload element = this.entries[i];
                    if (element != null) {
                        output.a(6, element);
                    }
                }
            }
            super.a(output);
        }

        @Override
        protected int a() {
            int size = super.a();
            if (this.label != null) {
                size += com.google.a.a.b_2.b(
                        1, label);
            }
            if (this.address != null) {
                size += com.google.a.a.b_2.b(
                        2, address);
            }
            if (this.token != null) {
                size += com.google.a.a.b_2.b(
                        3, token);
            }
            if (this.type != null) {
                // type is sized with b_2.f and written with output.c, unlike the string fields;
                // changing either call means changing the other.
                size += com.google.a.a.b_2.f(
                        4, type);
            }
            if (this.entries != null && this.entries.length > 0) {
                for (int i = 0; i < this.entries.length; i++) {
                    Payload element = this.entries[i];
                    if (element != null) {
                        size += com.google.a.a.b_2.c(
                                6, element);
                    }
                }
            }
            return size;
        }

        public SinkInfo mergeFrom(
                com.google.a.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!a(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        this.label = input.g();
                        break;
                    }
                    case 18: {
                        this.address = input.g();
                        break;
                    }
                    case 26: {
                        this.token = input.g();
                        break;
                    }
                    case 32: {
                        this.type = input.j();
                        break;
                    }
                    // Field-6 data is appended to entries instead of replacing it. For example,
                    // with 2 existing entries and arrayLength 3, newArray gets 5 slots, the old 2
                    // are copied over, the loop fills slots 2 and 3, and slot 4 is filled after
                    // the loop.
                    case 50: {
                        int arrayLength = l.a(input,
                                50);
                        int i = this.entries == null ? 0 : this.entries.length;
                        Payload[] newArray = new Payload[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.entries, 0, newArray, 0, i);
                        }
                        // Each element except the last is followed by an extra input.a() call
                        // inside this loop. The call after the last element is left to the top of
                        // the outer while loop, which stores its result in tag.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Payload();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Payload();
                        input.a(newArray[i]);
                        this.entries = newArray;
                        break;
                    }
                }
            }
        }

    }

}
