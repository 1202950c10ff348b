/*
 * Stand-in for the platform interface that ACRA 4.9.2 filters lines with; newer Android
 * platforms (and so the host's android-all) no longer hold it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
