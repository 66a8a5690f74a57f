package app.bundesliga;

import A3.p_2;

import G3.l_2;

import java.util.Locale;

public abstract class PlaceholderTitles {
    /**
     * Lowercases with Locale.ROOT so all three phrases are found in any capitalisation.
     */
    public static final boolean isPlaceholderTitle(String title) {
        p_2.e(title, "title");
        String lowerCase = title.toLowerCase(Locale.ROOT);
        p_2.d(lowerCase, "toLowerCase(...)");
        return l_2.F(lowerCase, "kein programm", false, 2, null) || l_2.F(lowerCase, "keine information", false, 2, null) || l_2.F(lowerCase, "no information", false, 2, null);
    }
}
