/*
 * A push with two unread counts, set once at construction.
 */
package ru.pelraro.util.push;

/**
 * The unread counts changed: over all accounts, and of this account.
 */
public class CountPush extends PushMessage {

    /**
     * Fixed so that serialized CountPush objects stay readable when the class changes.
     */
    private static final long serialVersionUID = 6106503530532453129L;

    /**
     * Unread count over all accounts; mCounterAccount is this account's.
     */
    private final int mCounter;
    private final int mCounterAccount;

    public CountPush(String profileId, int counter, int counterAccount) {
        super(profileId);
        mCounter = counter;
        mCounterAccount = counterAccount;
    }

    public int getCounter() {
        return mCounter;
    }

    public int getCounterAccount() {
        return mCounterAccount;
    }
}
