/*
 * Stand-in for protobuf-nano's InternalNano under its shrunk name com.google.a.a.g, written for
 * this project from its callers in eu.talvirix.messages: c is nano's lazy-init lock.
 */
package com.google.a.a;

import com.google.protobuf.nano.InternalNano;

public final class g {
  public static final Object c = InternalNano.LAZY_INIT_LOCK;

  private g() {
  }
}
