/*
 * Holds the body string parsed from a token-check response.
 */
package ru.pelraro.mailbox.cmd.server;

public class CheckRegTokenResult {

    private final String body;

    public CheckRegTokenResult(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
