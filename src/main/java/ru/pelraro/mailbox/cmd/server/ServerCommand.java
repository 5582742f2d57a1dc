/*
 * Fetches the address book: sends any Param fields of the MailboxContextHolder, then turns each
 * object of the reply's "body" array into a Contact owned by the account login.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Asks for the account's address book.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "contacts", "list"})
public class ServerCommand extends MailboxServerCommand<MailboxContextHolder, ServerCommand.Result> {

    public ServerCommand(Context context, MailboxContextHolder params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A "body" that is not an array fails with PostExecuteException.
            JSONArray body = new JSONObject(response.getResponseString()).getJSONArray("body");
            List<Contact> contacts = new ArrayList<Contact>();
            for (int i = 0; i < body.length(); i++) {
                JSONObject contact = body.getJSONObject(i);
                // Every contact gets the account's login as its first argument; a missing "email"
                // fails the whole list, while a missing "name" becomes "" through optString.
                contacts.add(new Contact(getMailboxContext().getProfile().getLogin(), contact.getString("email"), contact.optString("name")));
            }
            return new Result(contacts);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {
        private final List<Contact> mContacts;

        public Result(List<Contact> contacts) {
            mContacts = contacts;
        }

        public List<Contact> getContacts() {
            return mContacts;
        }
    }
}
