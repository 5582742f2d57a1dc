/*
 * Lets callers read ad content from a command without knowing its class.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.AdvertisingContent;

/**
 * A command that ends with the in-mail ads to show, or null.
 */
public interface AdvertisingCommand {

    AdvertisingContent getAdvertisingContent();
}
