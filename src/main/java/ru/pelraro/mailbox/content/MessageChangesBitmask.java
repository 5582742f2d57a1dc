/*
 * An immutable int bit set: every change returns a new instance and leaves the original untouched.
 */
package ru.pelraro.mailbox.content;

/**
 * The "changes" column of a message: one bit per kind of local change not yet sent to the server
 * (the bit index comes from MarkMessageCommand.MARK_OPERATION.getBitIndex()).
 */
public class MessageChangesBitmask {

    private final int mValue;

    public MessageChangesBitmask(int value) {
        mValue = value;
    }

    public MessageChangesBitmask setBit(int index, boolean set) {
        // Example: value 5 (101), setBit(1, true) gives 7 (111); setBit(0, false) gives 4 (100).
        return new MessageChangesBitmask(set ? mValue | (1 << index) : mValue & ~(1 << index));
    }

    public int getValue() {
        return mValue;
    }
}
