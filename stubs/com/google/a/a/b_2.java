/*
 * Stand-in for protobuf-nano's output buffer under its shrunk name com.google.a.a.b_2, written for
 * this project from its callers in eu.talvirix.messages: each call is handed on to
 * com.google.protobuf.nano.CodedOutputByteBufferNano. The three integer encodings are int32
 * (write a, size d, read e), uint32 (b, e, i) and sint32 (c, f, j); the two 64-bit ones uint64
 * (a, c, c()) and int64 (b, d, d()). A null value is an absent field: it is neither written nor
 * counted.
 */
package com.google.a.a;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import java.io.IOException;

public final class b_2 {
  /** The buffer ran out of space (or another write failed). */
  public static class a_2 extends IOException {
    a_2(IOException cause) {
      super(cause.getMessage(), cause);
    }
  }

  private final CodedOutputByteBufferNano out;

  b_2(CodedOutputByteBufferNano out) {
    this.out = out;
  }

  /** writeInt32 */
  public void a(int field, Integer value) throws a_2 {
    try {
      if (value != null) out.writeInt32(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeUInt64 */
  public void a(int field, Long value) throws a_2 {
    try {
      if (value != null) out.writeUInt64(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeBool */
  public void a(int field, Boolean value) throws a_2 {
    try {
      if (value != null) out.writeBool(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeString */
  public void a(int field, String value) throws a_2 {
    try {
      if (value != null) out.writeString(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeBytes */
  public void a(int field, byte[] value) throws a_2 {
    try {
      if (value != null) out.writeBytes(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeMessage */
  public void a(int field, i value) throws a_2 {
    try {
      if (value != null) out.writeMessage(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeUInt32 */
  public void b(int field, Integer value) throws a_2 {
    try {
      if (value != null) out.writeUInt32(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeInt64 */
  public void b(int field, Long value) throws a_2 {
    try {
      if (value != null) out.writeInt64(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** writeSInt32 */
  public void c(int field, Integer value) throws a_2 {
    try {
      if (value != null) out.writeSInt32(field, value);
    } catch (IOException e) {
      throw new a_2(e);
    }
  }

  /** computeStringSize */
  public static int b(int field, String value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeStringSize(field, value);
  }

  /** computeBytesSize */
  public static int b(int field, byte[] value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeBytesSize(field, value);
  }

  /** computeBoolSize */
  public static int b(int field, Boolean value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeBoolSize(field, value);
  }

  /** computeStringSizeNoTag */
  public static int b(String value) {
    return CodedOutputByteBufferNano.computeStringSizeNoTag(value);
  }

  /** computeMessageSize */
  public static int c(int field, i value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeMessageSize(field, value);
  }

  /** computeUInt64Size */
  public static int c(int field, Long value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeUInt64Size(field, value);
  }

  /** computeInt32Size */
  public static int d(int field, Integer value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeInt32Size(field, value);
  }

  /** computeInt64Size */
  public static int d(int field, Long value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeInt64Size(field, value);
  }

  /** computeInt32SizeNoTag */
  public static int d(int value) {
    return CodedOutputByteBufferNano.computeInt32SizeNoTag(value);
  }

  /** computeInt64SizeNoTag */
  public static int d(long value) {
    return CodedOutputByteBufferNano.computeInt64SizeNoTag(value);
  }

  /** computeUInt32Size */
  public static int e(int field, Integer value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeUInt32Size(field, value);
  }

  /** computeSInt32Size */
  public static int f(int field, Integer value) {
    return value == null ? 0 : CodedOutputByteBufferNano.computeSInt32Size(field, value);
  }
}
