/*
 * Stand-in for protobuf-nano's extendable message under its shrunk name com.google.a.a.c, written
 * for this project from its callers in eu.talvirix.messages: a = unknown fields, b = cached size.
 * Unknown fields are skipped with CodedInputByteBufferNano.skipField, not kept, so a stays null and
 * adds nothing to the write or the size.
 */
package com.google.a.a;

import com.google.protobuf.nano.FieldArray;
import java.io.IOException;

public abstract class c<M extends c<M>> extends i {
  protected FieldArray a;

  protected volatile int b = -1;

  /** Skips the field under tag; false on an end-group tag, which ends the message. */
  protected boolean a(a_2 input, int tag) {
    try {
      return input.in.skipField(tag);
    } catch (IOException e) {
      throw a_2.malformed(e);
    }
  }

  @Override
  public int getSerializedSize() {
    b = a();
    return b;
  }

  @Override
  public int getCachedSize() {
    if (b < 0) {
      getSerializedSize();
    }
    return b;
  }
}
