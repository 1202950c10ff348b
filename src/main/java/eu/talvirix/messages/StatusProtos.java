/*
 * Defines the Status message, with a name and two integer fields, state and level. It follows the
 * same reset, write, size and merge pattern as the classes in SinkProtos and adds a static
 * parseFrom(byte[]) entry point.
 */
package eu.talvirix.messages;

import com.google.a.a.i;

public interface StatusProtos {

    public final static class Status extends com.google.a.a.c<Status> {

        public String name;

        public Integer state;

        public Integer level;

        @Override
        public i a(com.google.a.a.a_2 input) {
            return mergeFrom(input);
        }

        public Status() {
            reset();
        }

        public Status reset() {
            name = null;
            state = null;
            level = null;
            a = null;
            b = -1;
            return this;
        }

        @Override
        public void a(com.google.a.a.b_2 output) throws com.google.a.a.b_2.a_2 {
            if (this.name != null) {
                output.a(1, name);
            }
            // state and level are boxed Integers so that null can mean unset, and only set values
            // are written or counted in the size method.
            if (this.state != null) {
                output.a(2, state);
            }
            if (this.level != null) {
                output.a(3, level);
            }
            super.a(output);
        }

        @Override
        protected int a() {
            int size = super.a();
            if (this.name != null) {
                size += com.google.a.a.b_2.b(1, name);
            }
            if (this.state != null) {
                // Both integers are sized with b_2.d and written with output.a; these calls have
                // to stay matched with those in a(output).
                size += com.google.a.a.b_2.d(2, state);
            }
            if (this.level != null) {
                size += com.google.a.a.b_2.d(3, level);
            }
            return size;
        }

        public Status mergeFrom(com.google.a.a.a_2 input) {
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
                        this.name = input.g();
                        break;
                    }
                    // state is read at tag 16 and level at tag 24, both through input.e(); if a
                    // tag appears twice, the later value is kept.
                    case 16: {
                        this.state = input.e();
                        break;
                    }
                    case 24: {
                        this.level = input.e();
                        break;
                    }
                }
            }
        }

        public static Status parseFrom(
                byte[] data)
            {
        // A new Status is built on each call, so no field values carry over from an earlier parse.
        return i.a(new Status(), data);
        }

    }

}
