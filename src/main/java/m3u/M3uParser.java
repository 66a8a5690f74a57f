package m3u;

import A3.p_2;

import F3.h_2;
import F3.k_2;

import G3.j_2;
import G3.l_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import m3.n_2;
import m3.u_2;

public final class M3uParser {
    public static final M3uParser INSTANCE = new M3uParser();
    private static final j_2 attributePattern = new j_2("([\\w-]+)=\"([^\"]*)\"");
    public static final int DEFAULT_SIZE;

    static {
        DEFAULT_SIZE = 8;
    }

    private M3uParser() {
    }

    private final String extractTitle(String str) {
        String afterColon = l_2.y0(str, ':', "");
        int iFindCommaIndex = findCommaIndex(afterColon);
        if (iFindCommaIndex < 0) {
            return "";
        }
        String strSubstring = afterColon.substring(iFindCommaIndex + 1);
        p_2.d(strSubstring, "substring(...)");
        return l_2.K0(strSubstring).toString();
    }

    // index of the first comma that is not inside double quotes, or -1
    private final int findCommaIndex(String str) {
        boolean inQuotes = false;
        int position = 0;
        int index = 0;
        while (position < str.length()) {
            char cCharAt = str.charAt(position);
            int next = index + 1;
            if (cCharAt == '\"') {
                inQuotes = !inQuotes;
            } else if (cCharAt == ',' && !inQuotes) {
                return index;
            }
            position++;
            index = next;
        }
        return -1;
    }

    // looks for an M3U tag within the first 50 lines
    private final boolean hasHeader(String str) {
        Iterator it = k_2.t(l_2.Z(str), 50).iterator();
        while (it.hasNext()) {
            String line = l_2.M0(l_2.K0((String) it.next()).toString(), (char) 65279);
            if (l_2.y(line, "#EXTM3U", true) || l_2.y(line, "#EXTINF", true)) {
                return true;
            }
        }
        return false;
    }

    public final List<Channel> parse(String content) {
        p_2.e(content, "content");
        String text = l_2.M0(content, (char) 65279);
        if (!hasHeader(text)) {
            throw new NotM3uException();
        }
        List channels = new ArrayList();
        boolean pending = false;
        String group = "";
        String logo = "";
        String tvgId = "";
        String title = "";

        Iterator lines = l_2.Z(text).iterator();
        while (lines.hasNext()) {
            String rawLine = (String) lines.next();
            String line = l_2.M0(l_2.K0(rawLine).toString(), (char) 65279);
            if (l_2.y(line, "#EXTINF", true)) {

                h_2 matches = j_2.d(attributePattern, line, 0, 2, null);
                Map attributes = new LinkedHashMap();
                Iterator it = matches.iterator();
                while (it.hasNext()) {
                    G3.h_2 match = (G3.h_2) it.next();

                    String key = ((String) match.a().get(1)).toLowerCase(Locale.ROOT);
                    p_2.d(key, "toLowerCase(...)");

                    n_2 entry = u_2.a(key, match.a().get(2));
                    attributes.put(entry.c(), entry.d());
                }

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

                title = extractTitle(line);
                if (title.length() == 0) {
                    if (attributes.get("tvg-name") == null) {
                        title = "";
                    } else {
                        title = (String) attributes.get("tvg-name");
                    }
                }

                pending = true;
            } else if (l_2.y(line, "#EXTGRP", true)) {

                group = l_2.K0(l_2.y0(line, ':', "")).toString();

            } else {
                if (line.length() != 0 && !l_2.A(line, "#", false, 2, null)) {
                    if (pending) {
                        String name = title.length() != 0 ? title : line;
                        channels.add(new Channel(name, line, group, logo, tvgId, 0, null, 96, null));
                        if (channels.size() >= 5000) {
                            return channels;
                        }
                        pending = false;
                        group = "";
                        logo = "";
                        tvgId = "";
                        title = "";
                    } else {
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

    public static final class NotM3uException extends IllegalArgumentException {
        public NotM3uException() {
            super("not an M3U playlist");
        }
    }
}
