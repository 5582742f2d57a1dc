/*
 * A push naming one message by id; its profile id goes to the PushMessage constructor.
 */
package ru.pelraro.util.push;

/**
 * A message of the account was read or removed elsewhere: its notification is to go.
 */
public class DeleteNotificationPush extends PushMessage {

    private static final long serialVersionUID = -1739851380640383745L;

    /**
     * Identifies which shown notification goes away.
     */
    private final String mMessageId;

    public DeleteNotificationPush(String profileId, String messageId) {
        super(profileId);
        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }
}
