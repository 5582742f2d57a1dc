/*
 * Splits free text of recipients into ContactItem entries. The text goes through two stages.
 * First, a character scan in parse cuts the text into one chunk per recipient at ',' or ';'. Then
 * parseToken tries a series of regular expressions on each chunk, from the most specific to the
 * least, to pull out a display name and an address. Each chunk always yields one ContactItem, so
 * no chunk is dropped at the second stage.
 */
package ru.pelraro.util.email;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAddressParser {

    /**
     * Check if value is "Foo <a@b.com>"-style string.
     */
    private static final Pattern NAME_ADDR_PATTERN = Pattern.compile("^\\s*(.*)<(.+)>\\s*$");

    /**
     * "Foo <a@b.com> (custom comment)"
     */
    private static final Pattern NAME_ADDR_COMMENT_PATTERN = Pattern.compile("^\\s*(.+)<(.+)>\\s*\\(.*\\)\\s*$");

    /**
     * "<a@b.com> (Custom comment)"
     */
    private static final Pattern ADDR_COMMENT_PATTERN = Pattern.compile("^\\s*<([^>]+)>\\s*\\((.*)\\)\\s*$");

    /**
     * "a@b.com (Custom comment)"
     */
    private static final Pattern ADDR_PAREN_PATTERN = Pattern.compile("^\\s*(.*)\\((.*)\\)\\s*$");

    /**
     * "<a@b.com>"
     */
    private static final Pattern ANGLE_ADDR_PATTERN = Pattern.compile("<(.+)>.*");

    /**
     * Finds the first run that has an '@' with no space or '<' before it and no space or '>' after
     * it. It can occur anywhere in the chunk.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[^ <]+@[^ >]+");

    /**
     * Parses input text into email address list.
     *
     * Known address formats:
     *   1) simple addres: a@test.me
     *   2) named address: Test <a@test.me>,
     *   2.1) double-quoted name: "Test" <a@test.me>
     *   3) domain-less address: test
     *
     * Addresses in the list are separated by "," or ";".
     *
     * @param recips value to be parsed
     * @return parsed contact items
     */
    public static ContactItem[] parse(CharSequence recips) {

        // items holds the raw chunks. fromStart is where the current chunk begins, toStart is the
        // position of its latest '@', and secondHalf is set once an '@' has been seen in the
        // current chunk.
        List<ContactItem> rv = new ArrayList<ContactItem>();
        List<String> items = new ArrayList<String>();
        int fromStart = 0;
        int toStart = 0;
        boolean secondHalf = false;
        boolean allowBreak = false;
        boolean inQuotedToken = false;

        // Break string into email address-token-sized chunks.
        // Item can be real email address, name-email address pair or simply name
        for (int i = 0; i < recips.length(); i++) {
            char c = recips.charAt(i);
            // Inside a quoted name, separators and '@' are ignored until a closing quote that has
            // no backslash before it. i - 1 is always valid here, because entering this state
            // needs an earlier quote.
            if (inQuotedToken) {
                if (c == '"' && recips.charAt(i - 1) != '\\') {
                    inQuotedToken = false;
                }
            } else {
                if (c == '"') {
                    inQuotedToken = true;
                }
                if (c == '@') {
                    toStart = i;
                    secondHalf = true;
                }
                if (c == '.' && secondHalf && i - toStart > 1) {
                    if (recips.length() < fromStart || recips.length() < i) {
                        continue;
                    }
                    String s = String.valueOf(recips).substring(fromStart, i).trim();
                    boolean hasSpace = s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0;
                    boolean hasAngle = s.indexOf('<') >= 0;
                    // A separator may end the token only once its domain part has been seen
                    if (hasAngle || !hasSpace) {
                        allowBreak = true;
                    }
                }
                if ((c == ',' || c == ';') && allowBreak && recips.length() >= fromStart && recips.length() >= i) {
                    String s = String.valueOf(recips).substring(fromStart, i);

                    if (s.length() > 0) {
                        items.add(s.trim());
                        fromStart = i + 1;
                        secondHalf = false;
                        allowBreak = false;
                    }
                }
            }
        }

        // The text after the last split becomes the final chunk. A chunk of one character or an
        // empty chunk is dropped after trimming.
        if (recips.length() >= fromStart) {
            String token = String.valueOf(recips).substring(fromStart).trim();
            if (token.length() > 1) {
                items.add(token);
            }
        }

        for (String item : items) {
            rv.add(parseToken(item));
        }
        return rv.toArray(new ContactItem[rv.size()]);
    }

    /**
     * Returns a ContactItem whose comment argument is always empty. Every pattern path fills items
     * with the full match, then the name, then the address, so items.get(1) and items.get(2) are
     * the name and the address.
     */
    private static ContactItem parseToken(String item) {
        List<String> items = new ArrayList<String>();

        // Check for Name <a@b.com>, optionally followed by (custom comment)
        Matcher nameMatcher = NAME_ADDR_PATTERN.matcher(item);
        Matcher nameCommentMatcher = NAME_ADDR_COMMENT_PATTERN.matcher(item);
        MatchResult m = nameMatcher.matches() ? nameMatcher.toMatchResult() : null;
        MatchResult comment = nameCommentMatcher.matches() ? nameCommentMatcher.toMatchResult() : null;
        // NAME_ADDR_PATTERN has exactly two groups, so a plain "Name <addr>" match always replaces
        // the commented match. The commented match is used only when text follows the '>'.
        if (m != null && m.groupCount() >= 2) {
            comment = m;
        }
        if (comment != null && comment.groupCount() > 0) {
            for (int i = 0; i <= comment.groupCount(); i++) {
                items.add(item.substring(comment.start(i), comment.end(i)));
            }
        } else {
            // Check for <a@b.com> (custom comment) or a@b.com (custom comment)
            Matcher prefixCommentMatcher = ADDR_COMMENT_PATTERN.matcher(item);
            Matcher prefixParenMatcher = ADDR_PAREN_PATTERN.matcher(item);
            comment = prefixCommentMatcher.matches() ? prefixCommentMatcher.toMatchResult() : null;
            m = prefixParenMatcher.matches() ? prefixParenMatcher.toMatchResult() : null;
            if (comment != null && comment.groupCount() >= 2) {
                m = comment;
            }
            if (m != null && m.groupCount() >= 2) {
                items.add(item.substring(m.start(0), m.end(0)));
                items.add(item.substring(m.start(2), m.end(2)));
                items.add(item.substring(m.start(1), m.end(1)));
            }
        }

        if (items.size() > 2) {
            String name = items.get(1).trim();
            // Strips any number of leading and trailing double or single quotes. For example,
            // "\"Test\"" becomes Test, and "'Bob'" becomes Bob.
            while (name.indexOf('\"') == 0 || name.indexOf('\'') == 0) {
                name = name.substring(1);
            }
            while (name.length() > 0 &&
                    (name.lastIndexOf('\"') == (name.length()-1) || name.lastIndexOf('\'') == (name.length() - 1))) {
                name = name.substring(0, name.length() - 1);
            }
            name = name.trim();

            String address = items.get(2).trim();
            return new ContactItem(name, address, "");
        }

        // matches() requires the chunk to begin with '<'. This works because chunks are already
        // trimmed.
        Matcher angleMatcher = ANGLE_ADDR_PATTERN.matcher(item);
        if (angleMatcher.matches() && angleMatcher.groupCount() >= 1) {
            String address = item.substring(angleMatcher.start(1), angleMatcher.end(1));
            return new ContactItem("", address, "");
        }

        Matcher emailMatcher = EMAIL_PATTERN.matcher(item);
        if (emailMatcher.find() && emailMatcher.groupCount() >= 0) {
            String address = item.substring(emailMatcher.start(0), emailMatcher.end(0));
            return new ContactItem("", address, "");
        }

        // A domain-less chunk such as "test" is kept whole as the address.
        return new ContactItem("", item, "");
    }
}
