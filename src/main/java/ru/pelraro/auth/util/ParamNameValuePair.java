package ru.pelraro.auth.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

/**
 * A query parameter numbered in the order the pairs are made, so pairs with the same name can be
 * kept in their original order when sorted. toString() gives "name=value".
 */
public class ParamNameValuePair extends BasicNameValuePair {

    private static final AtomicInteger sCounter = new AtomicInteger();

    private final int mIndex;

    public ParamNameValuePair(String name, String value) {
        super(name, value);
        mIndex = sCounter.getAndIncrement();
    }

    public int getIndex() {
        return mIndex;
    }
}
