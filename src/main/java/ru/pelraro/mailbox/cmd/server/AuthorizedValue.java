/*
 * Pairs a string value with the Authorization that applies to it; both are fixed at construction.
 */
package ru.pelraro.mailbox.cmd.server;

public class AuthorizedValue {
    private final String value;
    private final Authorization authorization;

    public AuthorizedValue(String value, Authorization authorization) {
        this.value = value;
        this.authorization = authorization;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public String getValue() {
        return value;
    }
}
