/*
 * Walks the matches of a Matcher over a source string and rebuilds the string with each match
 * replaced. reset rewinds the matcher and looks for a first match, recording in matched whether
 * one exists; findNext advances and tracks the current match bounds. replaceAllTo feeds each match
 * to appendReplacement and then adds the tail after the last match.
 */
package LanveZa;

import java.util.regex.Matcher;

class RegexReplacer {
    private Matcher matcher;
    private int matchStart;
    private int matchEnd;
    private int lastEnd;
    private boolean matched;
    private String input;

    public RegexReplacer(String source, Matcher regexMatcher) {
        matcher = null;
        matchStart = 0;
        matchEnd = 0;
        lastEnd = 0;
        matched = false;
        input = "";
        input = source;
        matcher = regexMatcher;
        reset();
    }

    public boolean isMatched() {
        return matched;
    }

    public boolean findNext() {
        boolean found = false;

        if (matcher != null) {
            found = matcher.find();

            if (found) {
                lastEnd = matchEnd;
                matchStart = matcher.start();
                matchEnd = matcher.end();
            }
        }

        return found;
    }

    public boolean isGroupEmpty(int index) {
        String value = group(index);

        return (value == null) || (value.length() == 0);
    }

    public String group(int index) {
        return matcher.group(index);
    }

    public void reset() {
        if (matcher != null) {
            matcher.reset();
        }

        matchStart = 0;
        matchEnd = 0;
        lastEnd = 0;
        matched = findNext();
    }

    public void appendReplacement(StringBuffer sb, String replacement) {
        matcher.appendReplacement(sb, replacement);
    }

    /**
     * Text after the latest match end; with no match matchEnd is 0, giving the whole input.
     */
    public String remainingInput() {
        return input.substring(matchEnd);
    }

    /**
     * Example: input a1b2c, pattern \d, replacement #: a# and b# are appended, then tail c, giving
     * a#b#c. The replacement follows Matcher.appendReplacement rules, so $ and backslash are
     * special; the final reset leaves the matcher at its first match.
     */
    public void replaceAllTo(StringBuffer buffer, String replacement) {
        reset();

        if (matched) {
            do {
                appendReplacement(buffer, replacement);
            } while (findNext());
        }

        buffer.append(remainingInput());

        reset();
    }

    public String replaceAll(String str) {
        StringBuffer buffer = new StringBuffer();
        replaceAllTo(buffer, str);

        return buffer.toString();
    }
}
