package app.bundesliga;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;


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
 * @param officialName Official club name; the full name unless given otherwise.
 * @param league 1 = 1. Bundesliga, 2 = 2. Bundesliga, 3 = 3. Liga.
 */
public final class TeamFilter {
    private final String key;
    private final String label;
    private final String fullName;
    private final List needles;
    private final long primary;
    private final long secondary;
    private final String officialName;
    private final int league;

    /**
     * The marker argument is ignored. Every field comes from the other arguments, passed straight
     * to the private constructor.
     */
    public TeamFilter(String key, String label, String fullName, List needles, long primary, long secondary, String officialName, int league, DefaultConstructorMarker marker) {
        this(key, label, fullName, needles, primary, secondary, officialName, league);
    }

    private TeamFilter(String key, String label, String fullName, List needles, long primary, long secondary, String officialName, int league) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(fullName, "fullName");
        Intrinsics.checkNotNullParameter(needles, "needles");
        Intrinsics.checkNotNullParameter(officialName, "officialName");
        this.key = key;
        this.label = label;
        this.fullName = fullName;
        this.needles = needles;
        this.primary = primary;
        this.secondary = secondary;
        this.officialName = officialName;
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
            // Colours are compared as packed values with ==, the other fields with Intrinsics.areEqual. A field
            // added here must also be added to hashCode.
            if (!Intrinsics.areEqual(this.key, teamFilter.key) || !Intrinsics.areEqual(this.label, teamFilter.label) || !Intrinsics.areEqual(this.fullName, teamFilter.fullName) || !Intrinsics.areEqual(this.needles, teamFilter.needles) || this.primary != teamFilter.primary || this.secondary != teamFilter.secondary || !Intrinsics.areEqual(this.officialName, teamFilter.officialName) || this.league != teamFilter.league) {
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
        Intrinsics.checkNotNullParameter(title, "title");
        // Locale.ROOT keeps the lowercasing independent of the device language. Needles are not
        // lowercased here, so they must already be lowercase or they never match.
        String lowerCase = title.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // A null or empty needle list returns false for every title.
        if (this.needles != null && !this.needles.isEmpty()) {
            for (Object needle : this.needles) {
                // Needles are tried in list order, and the first hit ends the search.
                if (StringsKt.contains(lowerCase, (String) needle, false)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same eight fields as equals, with colours hashed as packed values to match ==
        // there.
        return (((((((((((((this.key.hashCode() * 31) + this.label.hashCode()) * 31) + this.fullName.hashCode()) * 31) + this.needles.hashCode()) * 31) + Long.hashCode(this.primary)) * 31) + Long.hashCode(this.secondary)) * 31) + this.officialName.hashCode()) * 31) + Integer.hashCode(this.league);
    }

    public String toString() {
        return "TeamFilter(key=" + this.key + ", label=" + this.label + ", fullName=" + this.fullName + ", needles=" + this.needles + ", primary=" + Long.toHexString(this.primary) + ", secondary=" + Long.toHexString(this.secondary) + ", officialName=" + this.officialName + ", league=" + this.league + ")";
    }

    public final String getOfficialName() {
        return this.officialName;
    }
}
