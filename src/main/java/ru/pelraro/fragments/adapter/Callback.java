/*
 * Single-method callback that hands one typed argument to its receiver.
 */
package ru.pelraro.fragments.adapter;

public interface Callback<T> {
    void invoke(T arg);
}
