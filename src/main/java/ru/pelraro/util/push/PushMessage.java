/*
 * Common base of the push message kinds. It holds the account login as profile id, which ORMLite
 * maps to the profile_id column, and it is Serializable so a message can ride in an intent extra.
 */
package ru.pelraro.util.push;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A message the push service brought for one account (profile id = its login).
 */
public abstract class PushMessage implements Serializable {

    private static final long serialVersionUID = 2739134478461307781L;

    @DatabaseField(columnName = "profile_id")
    private String mProfileId;

    /**
     * The no-argument constructor leaves the profile id null; ORMLite builds rows through such a
     * constructor.
     */
    PushMessage() {
    }

    PushMessage(String profileId) {
        mProfileId = profileId;
    }

    public String getProfileId() {
        return mProfileId;
    }
}
