/*
 * Turns M3U playlist text into Channel records. parse first rejects text with no #EXTM3U or
 * #EXTINF tag in its first 50 lines, then walks every line. An #EXTINF line stores group, logo,
 * tvg-id and title as pending state, and an #EXTGRP line overwrites the group. Each non-comment
 * line becomes a channel URL that consumes the pending state, and output stops once 5000 channels
 * are collected.
 */
package m3u;

import kotlin.jvm.internal.Intrinsics;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class M3uParser {
    public static final M3uParser INSTANCE = new M3uParser();
    /**
     * Matches key="value" pairs where the key is word characters or hyphens and the value contains
     * no double quote; for example, group-title="News" yields group-title and News.
     */
    private static final Regex attributePattern = new Regex("([\\w-]+)=\"([^\"]*)\"");
    public static final int DEFAULT_SIZE;

    static {
        DEFAULT_SIZE = 8;
    }

    private M3uParser() {
    }

    /**
     * Returns the trimmed text after the first unquoted comma that follows the first colon. For
     * example, #EXTINF:-1 tvg-name="A, B",News HD gives News HD, because the comma inside quotes
     * is skipped. With no colon or no such comma the result is empty.
     */
    private final String extractTitle(String line) {
        String afterColon = StringsKt.substringAfter(line, ':', "");
        int commaIndex = findCommaIndex(afterColon);
        if (commaIndex < 0) {
            return "";
        }
        String title = afterColon.substring(commaIndex + 1);
        Intrinsics.checkNotNullExpressionValue(title, "substring(...)");
        return StringsKt.trim(title).toString();
    }

    // index of the first comma that is not inside double quotes, or -1
    private final int findCommaIndex(String text) {
        boolean inQuotes = false;
        int position = 0;
        int index = 0;
        while (position < text.length()) {
            char ch = text.charAt(position);
            int next = index + 1;
            // Each quote toggles the state, so an unbalanced quote hides every comma after it.
            if (ch == '\"') {
                inQuotes = !inQuotes;
            } else if (ch == ',' && !inQuotes) {
                return index;
            }
            position++;
            index = next;
        }
        return -1;
    }

    // looks for an M3U tag within the first 50 lines
    private final boolean hasHeader(String text) {
        Iterator it = SequencesKt.take(StringsKt.lineSequence(text), 50).iterator();
        while (it.hasNext()) {
            // Whitespace and byte order marks are stripped from each line, and the tag check
            // ignores case.
            String line = StringsKt.trimStart(StringsKt.trim((String) it.next()).toString(), '\uFEFF');
            if (StringsKt.startsWith(line, "#EXTM3U", true) || StringsKt.startsWith(line, "#EXTINF", true)) {
                return true;
            }
        }
        return false;
    }

    public final List<Channel> parse(String content) {
        Intrinsics.checkNotNullParameter(content, "content");
        // Removes leading byte order marks before the header check, so a marked file is still
        // accepted.
        String text = StringsKt.trimStart(content, '\uFEFF');
        if (!hasHeader(text)) {
            throw new NotM3uException();
        }
        List channels = new ArrayList();
        // pending is true from an #EXTINF line until the URL line it describes; the four strings
        // hold that entry's metadata.
        boolean pending = false;
        String group = "";
        String logo = "";
        String tvgId = "";
        String title = "";

        Iterator lines = StringsKt.lineSequence(text).iterator();
        while (lines.hasNext()) {
            String rawLine = (String) lines.next();
            String line = StringsKt.trimStart(StringsKt.trim(rawLine).toString(), '\uFEFF');
            if (StringsKt.startsWith(line, "#EXTINF", true)) {

                Sequence matches = attributePattern.findAll(line, 0);
                Map attributes = new LinkedHashMap();
                Iterator it = matches.iterator();
                while (it.hasNext()) {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) it.next();

                    // Attribute names are lowercased, so TVG-LOGO and tvg-logo match alike; if a
                    // name repeats, its last value wins.
                    String key = ((String) match.getGroupValues().get(1)).toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");

                    attributes.put(key, match.getGroupValues().get(2));
                }

                // A missing attribute sets the field to an empty string, so any #EXTGRP value seen
                // before this #EXTINF line is discarded.
                if (attributes.get("group-title") == null) {
                    group = "";
                } else {
                    group = (String) attributes.get("group-title");
                }

                if (attributes.get("tvg-logo") == null) {
                    logo = "";
                } else {
                    logo = (String) attributes.get("tvg-logo");
                }

                if (attributes.get("tvg-id") == null) {
                    tvgId = "";
                } else {
                    tvgId = (String) attributes.get("tvg-id");
                }

                // tvg-name is used only when the text after the comma is empty.
                title = extractTitle(line);
                if (title.length() == 0) {
                    if (attributes.get("tvg-name") == null) {
                        title = "";
                    } else {
                        title = (String) attributes.get("tvg-name");
                    }
                }

                pending = true;
            } else if (StringsKt.startsWith(line, "#EXTGRP", true)) {

                // Takes everything after the first colon, trimmed. The group stays for every
                // following bare URL until an #EXTINF line, or a channel that consumed one, resets
                // it.
                group = StringsKt.trim(StringsKt.substringAfter(line, ':', "")).toString();

            } else {
                // Any non-empty line not starting with # counts as a stream URL. Other # lines,
                // such as unknown tags, are skipped and leave the pending state intact.
                if (line.length() != 0 && !StringsKt.startsWith(line, "#", false)) {
                    if (pending) {
                        // When the title is empty the URL doubles as the name; mask 96 defaults
                        // backendId to 0 and streamKey to empty.
                        String name = title.length() != 0 ? title : line;
                        channels.add(new Channel(name, line, group, logo, tvgId, 0, null, 96, null));
                        // Returns as soon as 5000 channels are collected and ignores the rest of
                        // the text.
                        if (channels.size() >= 5000) {
                            return channels;
                        }
                        pending = false;
                        group = "";
                        logo = "";
                        tvgId = "";
                        title = "";
                    } else {
                        // A URL with no pending #EXTINF uses itself as the name, keeps the current
                        // group and has no logo; mask 112 defaults tvgId, backendId and streamKey.
                        channels.add(new Channel(line, line, group, "", null, 0, null, 112, null));
                        if (channels.size() >= 5000) {
                            return channels;
                        }
                    }
                }
            }
        }
        return channels;
    }

    /**
     * Thrown by parse when the header check fails; because it extends IllegalArgumentException,
     * callers catching that type also catch it.
     */
    public static final class NotM3uException extends IllegalArgumentException {
        public NotM3uException() {
            super("not an M3U playlist");
        }
    }
}
