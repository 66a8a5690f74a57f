/*
 * Tells whether a title is filler text, not a real programme, by looking for any of three fixed
 * phrases in the Locale.ROOT-lowercased title.
 */
package app.bundesliga;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Locale;

public abstract class PlaceholderTitles {
    public static final boolean isPlaceholderTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        String lowerCase = title.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // For example, "Keine Informationen" lowercases to a string containing "keine information"
        // and counts as a placeholder.
        return StringsKt.contains(lowerCase, "kein programm", false) || StringsKt.contains(lowerCase, "keine information", false) || StringsKt.contains(lowerCase, "no information", false);
    }
}
