/*
 * Stand-in for protobuf-nano's input buffer under its shrunk name com.google.a.a.a_2, written for
 * this project from its callers in eu.talvirix.messages: each call is handed on to
 * com.google.protobuf.nano.CodedInputByteBufferNano. The messages declare no checked exceptions,
 * so a malformed or truncated input comes out as an IllegalArgumentException holding the cause.
 */
package com.google.a.a;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import java.io.IOException;

public final class a_2 {
  final CodedInputByteBufferNano in;

  a_2(CodedInputByteBufferNano in) {
    this.in = in;
  }

  static IllegalArgumentException malformed(IOException e) {
    return new IllegalArgumentException("malformed message: " + e.getMessage(), e);
  }

  /** readTag; 0 at the end of the input or of the current message. */
  public int a() {
    try { return in.readTag(); } catch (IOException e) { throw malformed(e); }
  }

  /** readMessage: a length-delimited nested message merged into msg. */
  public void a(i msg) {
    try { in.readMessage(msg); } catch (IOException e) { throw malformed(e); }
  }

  /** readUInt64 */
  public long c() {
    try { return in.readUInt64(); } catch (IOException e) { throw malformed(e); }
  }

  /** readInt64 */
  public long d() {
    try { return in.readInt64(); } catch (IOException e) { throw malformed(e); }
  }

  /** pushLimit: returns the old limit for e(int). */
  public int d(int length) {
    try { return in.pushLimit(length); } catch (IOException e) { throw malformed(e); }
  }

  /** readInt32 */
  public int e() {
    try { return in.readInt32(); } catch (IOException e) { throw malformed(e); }
  }

  /** popLimit */
  public void e(int oldLimit) {
    in.popLimit(oldLimit);
  }

  /** readBool */
  public boolean f() {
    try { return in.readBool(); } catch (IOException e) { throw malformed(e); }
  }

  /** rewindToPosition */
  public void f(int position) {
    in.rewindToPosition(position);
  }

  /** readString */
  public String g() {
    try { return in.readString(); } catch (IOException e) { throw malformed(e); }
  }

  /** readBytes */
  public byte[] h() {
    try { return in.readBytes(); } catch (IOException e) { throw malformed(e); }
  }

  /** readUInt32 */
  public int i() {
    try { return in.readUInt32(); } catch (IOException e) { throw malformed(e); }
  }

  /** readSInt32 */
  public int j() {
    try { return in.readSInt32(); } catch (IOException e) { throw malformed(e); }
  }

  /** readRawVarint32 */
  public int k() {
    try { return in.readRawVarint32(); } catch (IOException e) { throw malformed(e); }
  }

  /** getBytesUntilLimit */
  public int o() {
    return in.getBytesUntilLimit();
  }

  /** getPosition */
  public int q() {
    return in.getPosition();
  }
}
