/*
 * Checks the pieces a sent mail is built from: the address line view, the three validators and the
 * attachments editor. Each test builds its own objects on the application context and needs no
 * server.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttachEntryWrapper;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.util.email.ContactItem;

/**
 * What the writing screen sends rests on: the address lines, the checks before sending, and the
 * files the editor holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientsAndFilesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void typedAddressesBecomeRecipientsWrittenAsTheHeaderWantsThem() {
        CompoundLetterView line = new CompoundLetterView(mContext, null);
        // Text ending in a comma is taken as an entry. The later addItem with the same address but
        // another name still yields "Ann", so the first entry for an address wins.
        line.getInputView().setText("Ann <ann@x.example>,");
        line.addItem(new RecipientItem("ann@x.example", "Ann again"));
        // Text left uncommitted in the input still counts: it shows up as the last address.
        line.getInputView().setText("bob@y.example");
        assertEquals("\"Ann\" <ann@x.example>, bob@y.example", line.getAddresses());

        // The replacement keeps the entry's position but not its display name.
        line.replaceAddress("ann@x.example", "carol@z.example");
        assertEquals("carol@z.example, bob@y.example", line.getAddresses());
    }

    @Test
    public void sendingNeedsARecipientAndWellFormedAddresses() {
        List<ContactItem> none = new ArrayList<ContactItem>();
        // All three lists are empty, so there is no recipient at all.
        assertEquals("Add a recipient", new RecipientsValidator().validate(new MailRecipients(none, none, none)).getErrorMessage(mContext));

        // The first list holds a well-formed address and the third holds "bob", which has no
        // domain.
        MailRecipients recipients = new MailRecipients(Arrays.<ContactItem>asList(new RecipientItem("ann@x.example")), none,
                Arrays.<ContactItem>asList(new RecipientItem("bob")));
        // RecipientsValidator looks only for at least one recipient, so this passes even though
        // one entry is malformed.
        assertFalse(new RecipientsValidator().validate(recipients).isError());
        // The address check names the offending entry in its message.
        assertEquals("Not an address: bob", new EmailAddressesValidator().validate(recipients).getErrorMessage(mContext));
        // One byte past MAX_SIZE is already an error.
        assertTrue(new AttachmentsSizeValidator().validate(AttachmentsSizeValidator.MAX_SIZE + 1).isError());
    }

    @Test
    public void theEditorKeepsRemovedFilesOffAndDropsAScaleOnceTheFilesChange() {
        // Two local files of 10 and 1000, used below as sizes.
        MailAttacheEntry shared = new MailAttacheEntryLocalFile(10, "shared.txt", "/s");
        shared.setData("file:///s");
        MailAttacheEntry photo = new MailAttacheEntryLocalFile(1000, "photo.jpg", "/p");
        photo.setData("file:///p");
        AttachmentsEditor editor = new AttachmentsEditor();
        editor.rememberAddedAttachmentsIgnoreRemoved(Arrays.asList(shared));
        // A first add is not yet an edit.
        assertFalse(editor.isEdit());
        editor.rememberRemovedAttachmentIndex(shared);
        // Once an entry is marked removed, adding it again through the ignore-removed path keeps
        // it out, and that counts as an edit.
        editor.rememberAddedAttachmentsIgnoreRemoved(Arrays.asList(shared));
        assertFalse(editor.hasAttaches());
        assertTrue(editor.isEdit());

        // photo is added twice; the total of 1000 at the end shows it is counted once.
        editor.rememberAddedAttachments(Arrays.asList(photo, photo));
        // The scaled wrapper's 100 replaces photo's 1000 in the total.
        editor.setScaledAttachments(Arrays.<MailAttacheEntry>asList(new MailAttachEntryWrapper(photo, 4, 100)));
        assertEquals(100, editor.getFullSize());
        // Even an empty add counts as a change of files and drops the scaled copy, so the total
        // goes back to 1000.
        editor.rememberAddedAttachments(new ArrayList<MailAttacheEntry>());
        assertEquals(1000, editor.getFullSize());
    }
}
