package com.android.internal.util;

/**
 * Stand-in for the platform's internal Predicate, which android-all 15 no longer holds.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
