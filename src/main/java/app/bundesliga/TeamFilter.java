package app.bundesliga;

import A3.h_2;
import A3.p_2;

import G3.l_2;

import c0.r0_2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A team that programme titles can be matched against.
 *
 * [matches] checks case-insensitive substrings against lowercased [needles].
 * An empty [needles] list matches no programme title.
 *
 * @param key Stable id of the club.
 * @param needles Lowercase substrings that identify the club in a programme title.
 * @param primary Primary club colour as a packed colour value.
 * @param secondary Secondary club colour as a packed colour value.
 * @param article Alternative club name; the full name unless given otherwise.
 * @param league 1 = 1. Bundesliga, 2 = 2. Bundesliga, 3 = 3. Liga.
 */
public final class TeamFilter {
    private final String key;
    private final String label;
    private final String fullName;
    private final List needles;
    private final long primary;
    private final long secondary;
    private final String article;
    private final int league;

    /**
     * The marker argument is ignored. Every field comes from the other arguments, passed straight
     * to the private constructor.
     */
    public TeamFilter(String key, String label, String fullName, List needles, long primary, long secondary, String article, int league, h_2 marker) {
        this(key, label, fullName, needles, primary, secondary, article, league);
    }

    private TeamFilter(String key, String label, String fullName, List needles, long primary, long secondary, String article, int league) {
        p_2.e(key, "key");
        p_2.e(label, "label");
        p_2.e(fullName, "fullName");
        p_2.e(needles, "needles");
        p_2.e(article, "article");
        this.key = key;
        this.label = label;
        this.fullName = fullName;
        this.needles = needles;
        this.primary = primary;
        this.secondary = secondary;
        this.article = article;
        this.league = league;
    }

    public final String getFullName() {
        return this.fullName;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getLeague() {
        return this.league;
    }

    public final long getPrimary() {
        return this.primary;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof TeamFilter)) {
                return false;
            }
            TeamFilter teamFilter = (TeamFilter) obj;
            // Colours are compared through r0_2.m, while the other fields use p_2.a or ==. A field
            // added here must also be added to hashCode.
            if (!p_2.a(this.key, teamFilter.key) || !p_2.a(this.label, teamFilter.label) || !p_2.a(this.fullName, teamFilter.fullName) || !p_2.a(this.needles, teamFilter.needles) || !r0_2.m(this.primary, teamFilter.primary) || !r0_2.m(this.secondary, teamFilter.secondary) || !p_2.a(this.article, teamFilter.article) || this.league != teamFilter.league) {
                return false;
            }
        }
        return true;
    }

    public final long getSecondary() {
        return this.secondary;
    }

    /** True when [title] contains any of the lowercase [needles] (case-insensitive). */
    public final boolean matches(String title) {
        p_2.e(title, "title");
        // Locale.ROOT keeps the lowercasing independent of the device language. Needles are not
        // lowercased here, so they must already be lowercase or they never match.
        String lowerCase = title.toLowerCase(Locale.ROOT);
        p_2.d(lowerCase, "toLowerCase(...)");
        List list = this.needles;
        // A null or empty needle list returns false for every title.
        if (list != null && !list.isEmpty()) {
            for (Object obj : list) {
                // Needles are tried in list order, and the first hit ends the search.
                if (l_2.F(lowerCase, (String) obj, false, 2, null)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same eight fields as equals, with colours going through r0_2.s to match r0_2.m
        // there.
        return (((((((((((((this.key.hashCode() * 31) + this.label.hashCode()) * 31) + this.fullName.hashCode()) * 31) + this.needles.hashCode()) * 31) + r0_2.s(this.primary)) * 31) + r0_2.s(this.secondary)) * 31) + this.article.hashCode()) * 31) + Integer.hashCode(this.league);
    }

    public String toString() {
        String key = this.key;
        String label = this.label;
        String fullName = this.fullName;
        List list = this.needles;
        String primaryText = r0_2.t(this.primary);
        String secondaryText = r0_2.t(this.secondary);
        return "TeamFilter(key=" + key + ", label=" + label + ", fullName=" + fullName + ", needles=" + list + ", primary=" + primaryText + ", secondary=" + secondaryText + ", article=" + this.article + ", league=" + this.league + ")";
    }

    public final String getArticle() {
        return this.article;
    }
}
