/*
 * Implemented by SendMessageCommand, whose two builders differ only in the draft flag.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Makes the builder of a mail's parameters, for sending the mail or for saving it as a draft.
 */
public interface SendMailParamsFactory {

    SendMailParameters.Builder createSendBuilder();

    SendMailParameters.Builder createDraftBuilder();
}
