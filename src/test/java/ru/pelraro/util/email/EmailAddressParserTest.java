/*
 * Checks the address-list parser on named, quoted, bare and commented entries and on empty input,
 * and that a ContactItem's toString parses back to the same name and address.
 */
package ru.pelraro.util.email;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailAddressParserTest {

    @Test
    public void parsesNamedQuotedAndPlainAddresses() {
        // Both comma and semicolon separate entries, while the comma inside the quoted name does
        // not.
        ContactItem[] items = EmailAddressParser.parse("Test <a@test.me>, \"Doe, John\" <j@x.org>; b@test.me");

        assertEquals(3, items.length);
        assertEquals("Test", items[0].getName());
        assertEquals("a@test.me", items[0].getEmail());
        assertEquals("Doe, John", items[1].getName());
        assertEquals("j@x.org", items[1].getEmail());
        // A bare address gets an empty name, not null.
        assertEquals("", items[2].getName());
        assertEquals("b@test.me", items[2].getEmail());
    }

    @Test
    public void commentsAndDomainLessNamesAreKeptAsAddresses() {
        // A parenthesised comment after the address becomes its name.
        ContactItem[] items = EmailAddressParser.parse("<a@b.com> (work)");
        assertEquals(1, items.length);
        assertEquals("a@b.com", items[0].getEmail());
        assertEquals("work", items[0].getName());

        // Text without @ is still kept whole as the address.
        items = EmailAddressParser.parse("test");
        assertEquals("test", items[0].getEmail());
    }

    @Test
    public void emptyListGivesNoContacts() {
        assertEquals(0, EmailAddressParser.parse("").length);
        assertEquals(0, EmailAddressParser.parse(" ").length);
    }

    @Test
    public void savedContactParsesBackToTheSameAddress() {
        ContactItem saved = EmailAddressParser.parse("\"Doe, John\" <j@x.org>")[0];
        ContactItem restored = EmailAddressParser.parse(saved.toString())[0];
        assertEquals("Doe, John", restored.getName());
        assertEquals("j@x.org", restored.getEmail());
    }
}
