/*
 * Sends a GET to the banner's click URL as given, adding nothing to it.
 */
package ru.pelraro.adman.network;

/**
 * Reports a click on a banner; a 200 reply holds the URL to open.
 */
public class BannerClickRequest extends Request {

    public BannerClickRequest(String clickUrl) {
        super(clickUrl);
    }
}
