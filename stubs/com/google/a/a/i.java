/*
 * Stand-in for protobuf-nano's message base under its shrunk name com.google.a.a.i, written for
 * this project from its callers in eu.talvirix.messages. It is a
 * com.google.protobuf.nano.MessageNano whose nano calls (writeTo, mergeFrom) run the message's own
 * a(b_2) and a(a_2), so MessageNano.toByteArray and nested messages work through nano.
 */
package com.google.a.a;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import java.io.IOException;

public abstract class i extends MessageNano {
  /** Merges the fields read from input into this message. */
  public abstract i a(a_2 input);

  /** Writes the fields; the messages write theirs, then call this. */
  public void a(b_2 output) throws b_2.a_2 {
  }

  /** Counts exactly the bytes a(b_2) writes. */
  protected int a() {
    return 0;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    a(new b_2(output));
  }

  @Override
  public MessageNano mergeFrom(CodedInputByteBufferNano input) {
    return a(new a_2(input));
  }

  /** MessageNano.mergeFrom(msg, data); bad data gives an IllegalArgumentException. */
  public static <T extends i> T a(T msg, byte[] data) {
    try {
      return MessageNano.mergeFrom(msg, data);
    } catch (InvalidProtocolBufferNanoException e) {
      throw a_2.malformed(e);
    }
  }
}
