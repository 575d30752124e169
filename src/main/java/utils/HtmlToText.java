/*
 * Strips the html, body and center tags from a text by editing one StringBuffer in place through
 * StringUtils.removeAll and StringUtils.replaceAllIn, then returns it. The steps run in a fixed
 * order, and each works on the text the earlier ones left.
 */
package utils;

public abstract class HtmlToText {

    public static String htmlToText(String text) {
        final StringBuffer buffer = new StringBuffer(text);
        StringUtils.removeAll(buffer, "<html>");
        StringUtils.removeAll(buffer, "<body>");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "<center>");
        StringUtils.removeAll(buffer, "</center>");
        StringUtils.replaceAllIn(buffer, "", "\n");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "");
        StringUtils.removeAll(buffer, "</body>");
        StringUtils.removeAll(buffer, "</html>");
        StringUtils.replaceAllIn(buffer, "", "\n");
        StringUtils.replaceAllIn(buffer, "", " * ");
        StringUtils.replaceAllIn(buffer, "", "\n");
        StringUtils.replaceAllIn(buffer, "", "\n");
        // Runs after the tag deletions, so spaces that those deletions bring together merge as
        // well: "a   b" becomes "a b".
        StringUtils.replaceAllIn(buffer, "  ", " ");
        StringUtils.replaceAllIn(buffer, "", "\n");
        return buffer.toString();
    }
}
