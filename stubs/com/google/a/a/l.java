/*
 * Stand-in for protobuf-nano's WireFormatNano under its shrunk name com.google.a.a.l, written for
 * this project from its callers in eu.talvirix.messages: nano's shared empty arrays and the length
 * of a run of one repeated field.
 */
package com.google.a.a;

import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class l {
  public static final int[] a = WireFormatNano.EMPTY_INT_ARRAY;

  public static final long[] b = WireFormatNano.EMPTY_LONG_ARRAY;

  public static final String[] f = WireFormatNano.EMPTY_STRING_ARRAY;

  private l() {
  }

  /** getRepeatedFieldArrayLength: how many fields in a row carry tag, the current one included. */
  public static int a(a_2 input, int tag) {
    try {
      return WireFormatNano.getRepeatedFieldArrayLength(input.in, tag);
    } catch (IOException e) {
      throw a_2.malformed(e);
    }
  }
}
