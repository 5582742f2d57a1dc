/*
 * Carries a compose screen's starting state as one Serializable object, so it can travel in an
 * intent extra. The nested builder fills a single instance field by field, and build() hands out
 * that same instance. Every field except attachments starts as null.
 */
package ru.pelraro.share;

import java.io.Serializable;
import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;

/**
 * What a new mail starts with (extra "extra_new_mail_params"): the mail it answers or forwards,
 * or, when something is shared into the app, the addresses, the subject, the text and the attached
 * files.
 */
public class NewMailParameters implements Serializable {

    /**
     * Pins the serialization id, so the stream does not depend on one computed from the class's
     * shape.
     */
    private static final long serialVersionUID = 1L;

    private String messageId;
    /**
     * This value is written along with the rest of the object, so it must be serializable at run
     * time for the extra to be written.
     */
    private MailViewFragment.HeaderInfo<?> headerInfo;
    private String[] to;
    private String[] cc;
    private String[] bcc;
    private String bodyText;
    private String subject;
    /**
     * Starts as an empty list, so getAttachments returns null only if setAttachments was given
     * null.
     */
    private ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
    /**
     * Set only together with the list, through setAttachments.
     */
    private String attachSizeLabel;

    public String getMessageId() {
        return messageId;
    }

    public String[] getTo() {
        return to;
    }

    public String[] getCc() {
        return cc;
    }

    public String[] getBcc() {
        return bcc;
    }

    /**
     * Returns the stored list itself, so callers that change it change these parameters.
     */
    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    public String getAttachSizeLabel() {
        return attachSizeLabel;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getSubject() {
        return subject;
    }

    public static class NewMailParametersBuilder {
        /**
         * There is one object per builder. build() returns it without copying, so setters called
         * after build() still change what it returned, and a second build() gives the same object.
         */
        private final NewMailParameters params = new NewMailParameters();

        public NewMailParametersBuilder setMessageId(String messageId) {
            params.messageId = messageId;
            return this;
        }

        public NewMailParametersBuilder setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
            params.headerInfo = headerInfo;
            return this;
        }

        public NewMailParametersBuilder setTo(String[] to) {
            params.to = to;
            return this;
        }

        public NewMailParametersBuilder setCc(String[] cc) {
            params.cc = cc;
            return this;
        }

        public NewMailParametersBuilder setBcc(String[] bcc) {
            params.bcc = bcc;
            return this;
        }

        public NewMailParametersBuilder setBodyText(String bodyText) {
            params.bodyText = bodyText;
            return this;
        }

        public NewMailParametersBuilder setSubject(String subject) {
            params.subject = subject;
            return this;
        }

        /**
         * The list is stored as given, not copied, so later changes to it show up in the
         * parameters.
         */
        public NewMailParametersBuilder setAttachments(ArrayList<MailAttacheEntry> attachments, String attachSizeLabel) {
            params.attachments = attachments;
            params.attachSizeLabel = attachSizeLabel;
            return this;
        }

        public NewMailParameters build() {
            return params;
        }
    }
}
