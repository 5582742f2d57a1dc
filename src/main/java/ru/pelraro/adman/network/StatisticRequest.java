/*
 * Sends a GET to the statistic URL as it was stored.
 */
package ru.pelraro.adman.network;

/**
 * Calls a show or click statistic URL; 200 and 204 count as sent.
 */
public class StatisticRequest extends Request {

    public StatisticRequest(String url) {
        super(url);
    }
}
