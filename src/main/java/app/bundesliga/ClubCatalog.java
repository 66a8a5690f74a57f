/*
 * Provides one shared catalogue of clubs and the lookups built on it. The static initialiser fills
 * the club list through create, so every club is a TeamFilter with a key, a short label, names,
 * lowercase title substrings, two colours and a league number of 1, 2 or 3. findClub and
 * groupByLeague work on these TeamFilter lists. clubsForUser turns a username into club keys that
 * findClub can resolve. isBroadcastGroup sorts channel group names by keyword, and
 * nextMidnightAfter returns a point in time no earlier than the next local midnight.
 */
package app.bundesliga;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import androidx.compose.ui.graphics.ColorKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

public final class ClubCatalog {
    /**
     * Static initialisers run in textual order, so INSTANCE must stay above the static block that
     * calls INSTANCE.create; declared below it, INSTANCE would still be null there and class
     * initialisation would fail with a NullPointerException.
     */
    public static final ClubCatalog INSTANCE = new ClubCatalog();
    /**
     * List order matters: findClub returns only the first entry whose key matches, so a later
     * entry with a repeated key could never be found. groupByLeague also keeps this order inside
     * each league.
     */
    private static final List clubs;
    /**
     * Keys are trimmed, lowercase usernames, because clubsForUser normalises its input that way
     * before the lookup; a key containing an uppercase letter could never be matched. Values are
     * lists of club keys from the clubs list.
     */
    private static final Map userFavourites;
    /**
     * isBroadcastGroup compares these against the Locale.ROOT-lowercased group name, so every
     * entry has to be lowercase to ever match.
     */
    private static final List broadcastKeywords = CollectionsKt.listOf("sport", "dazn", "sky", "magenta", "prime", "free tv", "hd+", "dyn", "del", "bundesliga", "fussball", "fußball", "at / ch", "at/ch");
    /**
     * Checked before broadcastKeywords and always wins. For example, "Sky Sport NFL" contains
     * "sky" but also "nfl", so it is rejected.
     */
    private static final List blockedKeywords = CollectionsKt.listOf("nfl");

    static {
        // Entries are listed league 1 first, then 2, then 3. Arguments follow create's order: key,
        // label, full name, lowercase needles, two colours, official name, league. Needles are
        // plain substrings, so the "hoffenheim" and "vfb stuttgart" needles also match titles that
        // name the II teams. The official name usually equals the full name but not always, for
        // example for the Ulm entry and for "hoffenheim-ii".
        clubs = CollectionsKt.listOf(INSTANCE.create("bayern", "FCB", "FC Bayern München", CollectionsKt.listOf("bayern münchen", "fc bayern"), 4292609325L, 4294112245L, "FC Bayern München", 1), INSTANCE.create("bvb", "BVB", "Borussia Dortmund", CollectionsKt.listOf("borussia dortmund", "bvb"), 4294828288L, 4279572251L, "Borussia Dortmund", 1), INSTANCE.create("leipzig", "RBL", "RB Leipzig", CollectionsKt.listOf("rb leipzig"), 4292675393L, 4294112245L, "RB Leipzig", 1), INSTANCE.create("leverkusen", "B04", "Bayer 04 Leverkusen", CollectionsKt.listOf("leverkusen"), 4293075481L, 4279572251L, "Bayer 04 Leverkusen", 1), INSTANCE.create("frankfurt", "SGE", "Eintracht Frankfurt", CollectionsKt.listOf("eintracht frankfurt"), 4279900698L, 4292935695L, "Eintracht Frankfurt", 1), INSTANCE.create("stuttgart", "1893", "VfB Stuttgart", CollectionsKt.listOf("vfb stuttgart"), 4293075481L, 4294112245L, "VfB Stuttgart", 1), INSTANCE.create("gladbach", "BMG", "Borussia Mönchengladbach", CollectionsKt.listOf("mönchengladbach", "gladbach"), 4279900698L, 4278233423L, "Borussia Mönchengladbach", 1), INSTANCE.create("wolfsburg", "WOB", "VfL Wolfsburg", CollectionsKt.listOf("wolfsburg"), 4284855086L, 4294112245L, "VfL Wolfsburg", 1), INSTANCE.create("bremen", "SVW", "SV Werder Bremen", CollectionsKt.listOf("werder bremen", "werder"), 4280127571L, 4294112245L, "SV Werder Bremen", 1), INSTANCE.create("freiburg", "SCF", "SC Freiburg", CollectionsKt.listOf("sc freiburg", "freiburg"), 4293001242L, 4294112245L, "SC Freiburg", 1), INSTANCE.create("hoffenheim", "TSG", "TSG Hoffenheim", CollectionsKt.listOf("hoffenheim"), 4280050615L, 4294112245L, "TSG Hoffenheim", 1), INSTANCE.create("mainz", "M05", "1. FSV Mainz 05", CollectionsKt.listOf("mainz 05", "mainz"), 4292935695L, 4294112245L, "1. FSV Mainz 05", 1), INSTANCE.create("augsburg", "FCA", "FC Augsburg", CollectionsKt.listOf("augsburg"), 4278217023L, 4292935695L, "FC Augsburg", 1), INSTANCE.create("union", "FCU", "1. FC Union Berlin", CollectionsKt.listOf("union berlin"), 4292935695L, 4294828288L, "1. FC Union Berlin", 1), INSTANCE.create("koeln", "EFC", "1. FC Köln", CollectionsKt.listOf("1. fc köln", "fc köln"), 4292935695L, 4294112245L, "1. FC Köln", 1), INSTANCE.create("hsv", "HSV", "Hamburger SV", CollectionsKt.listOf("hamburger sv", "hsv"), 4279131814L, 4279572251L, "Hamburger SV", 1), INSTANCE.create("heidenheim", "HDH", "1. FC Heidenheim", CollectionsKt.listOf("heidenheim"), 4292935695L, 4279654052L, "1. FC Heidenheim", 1), INSTANCE.create("st-pauli", "FCSP", "FC St. Pauli", CollectionsKt.listOf("st. pauli", "st pauli"), 4285219875L, 4294112245L, "FC St. Pauli", 1), INSTANCE.create("schalke", "S04", "FC Schalke 04", CollectionsKt.listOf("schalke"), 4278209949L, 4294112245L, "FC Schalke 04", 2), INSTANCE.create("hertha", "BSC", "Hertha BSC", CollectionsKt.listOf("hertha"), 4278209949L, 4294112245L, "Hertha BSC", 2), INSTANCE.create("duesseldorf", "F95", "Fortuna Düsseldorf", CollectionsKt.listOf("fortuna düsseldorf"), 4292935695L, 4294112245L, "Fortuna Düsseldorf", 2), INSTANCE.create("nuernberg", "FCN", "1. FC Nürnberg", CollectionsKt.listOf("nürnberg"), 4287306266L, 4294112245L, "1. FC Nürnberg", 2), INSTANCE.create("kaiserslautern", "FCK", "1. FC Kaiserslautern", CollectionsKt.listOf("kaiserslautern"), 4292935695L, 4294112245L, "1. FC Kaiserslautern", 2), INSTANCE.create("karlsruhe", "KSC", "Karlsruher SC", CollectionsKt.listOf("karlsruher sc", "ksc"), 4278212005L, 4294112245L, "Karlsruher SC", 2), INSTANCE.create("hannover", "H96", "Hannover 96", CollectionsKt.listOf("hannover 96"), 4278233423L, 4294112245L, "Hannover 96", 2), INSTANCE.create("paderborn", "SCP", "SC Paderborn 07", CollectionsKt.listOf("paderborn"), 4278209949L, 4294112245L, "SC Paderborn 07", 2), INSTANCE.create("magdeburg", "FCM", "1. FC Magdeburg", CollectionsKt.listOf("magdeburg"), 4278942270L, 4294112245L, "1. FC Magdeburg", 2), INSTANCE.create("elversberg", "SVE", "SV Elversberg", CollectionsKt.listOf("elversberg"), 4279900698L, 4292935695L, "SV Elversberg", 2), INSTANCE.create("darmstadt", "SV98", "SV Darmstadt 98", CollectionsKt.listOf("darmstadt"), 4278210206L, 4294112245L, "SV Darmstadt 98", 2), INSTANCE.create("braunschweig", "BTSV", "Eintracht Braunschweig", CollectionsKt.listOf("braunschweig"), 4294828288L, 4278210206L, "Eintracht Braunschweig", 2), INSTANCE.create("bochum", "BOC", "VfL Bochum", CollectionsKt.listOf("bochum"), 4278213801L, 4294112245L, "VfL Bochum", 2), INSTANCE.create("muenster", "SCPM", "Preußen Münster", CollectionsKt.listOf("preußen münster", "münster"), 4278218812L, 4294112245L, "Preußen Münster", 2), INSTANCE.create("fuerth", "SGF", "SpVgg Greuther Fürth", CollectionsKt.listOf("greuther fürth", "fürth"), 4278233423L, 4294112245L, "SpVgg Greuther Fürth", 2), INSTANCE.create("holstein", "KSV", "Holstein Kiel", CollectionsKt.listOf("holstein kiel"), 4278210206L, 4292935695L, "Holstein Kiel", 2), INSTANCE.create("dresden", "SGD", "Dynamo Dresden", CollectionsKt.listOf("dynamo dresden"), 4294828288L, 4279572251L, "Dynamo Dresden", 2), INSTANCE.create("bielefeld", "DSC", "Arminia Bielefeld", CollectionsKt.listOf("arminia bielefeld", "bielefeld"), 4278211487L, 4294112245L, "Arminia Bielefeld", 2), INSTANCE.create("hansa", "FCH", "FC Hansa Rostock", CollectionsKt.listOf("hansa"), 4278931106L, 4294112245L, "FC Hansa Rostock", 3), INSTANCE.create("saarbruecken", "FCS", "1. FC Saarbrücken", CollectionsKt.listOf("saarbrücken"), 4278931106L, 4279572251L, "1. FC Saarbrücken", 3), INSTANCE.create("aue", "FCE", "Erzgebirge Aue", CollectionsKt.listOf("erzgebirge aue"), 4286319106L, 4294112245L, "Erzgebirge Aue", 3), INSTANCE.create("cottbus", "FCEC", "Energie Cottbus", CollectionsKt.listOf("energie cottbus", "cottbus"), 4292935695L, 4294112245L, "Energie Cottbus", 3), INSTANCE.create("essen", "RWE", "Rot-Weiss Essen", CollectionsKt.listOf("rot-weiss essen", "rot weiss essen"), 4292935695L, 4294112245L, "Rot-Weiss Essen", 3), INSTANCE.create("duisburg", "MSV", "MSV Duisburg", CollectionsKt.listOf("msv duisburg", "duisburg"), 4278210206L, 4294112245L, "MSV Duisburg", 3), INSTANCE.create("mannheim", "SVWM", "SV Waldhof Mannheim", CollectionsKt.listOf("waldhof mannheim", "waldhof"), 4278931106L, 4294112245L, "SV Waldhof Mannheim", 3), INSTANCE.create("wehen", "SVWW", "SV Wehen Wiesbaden", CollectionsKt.listOf("wehen wiesbaden", "wehen"), 4292935695L, 4279572251L, "SV Wehen Wiesbaden", 3), INSTANCE.create("ulm", "SSV", "SSV Ulm 1846", CollectionsKt.listOf("ssv ulm"), 4292935695L, 4294112245L, "SSV Ulm 1846 Fußball", 3), INSTANCE.create("regensburg", "SSVJ", "SSV Jahn Regensburg", CollectionsKt.listOf("jahn regensburg", "regensburg"), 4292935695L, 4294112245L, "SSV Jahn Regensburg", 3), INSTANCE.create("verl", "SCV", "SC Verl", CollectionsKt.listOf("sc verl"), 4278218812L, 4294112245L, "SC Verl", 3), INSTANCE.create("viktoria", "VKÖ", "Viktoria Köln", CollectionsKt.listOf("viktoria köln"), 4292935695L, 4294112245L, "Viktoria Köln", 3), INSTANCE.create("havelse", "TSVH", "TSV Havelse", CollectionsKt.listOf("havelse"), 4278210206L, 4294112245L, "TSV Havelse", 3), INSTANCE.create("schweinfurt", "FC05", "1. FC Schweinfurt 05", CollectionsKt.listOf("schweinfurt"), 4278233423L, 4294112245L, "1. FC Schweinfurt 05", 3), INSTANCE.create("osnabrueck", "VfLO", "VfL Osnabrück", CollectionsKt.listOf("osnabrück"), 4285148303L, 4294112245L, "VfL Osnabrück", 3), INSTANCE.create("aachen", "ALE", "Alemannia Aachen", CollectionsKt.listOf("alemannia aachen", "aachen"), 4294828288L, 4279572251L, "Alemannia Aachen", 3), INSTANCE.create("ingolstadt", "FCI", "FC Ingolstadt 04", CollectionsKt.listOf("ingolstadt"), 4292935695L, 4279572251L, "FC Ingolstadt 04", 3), INSTANCE.create("wuppertal", "WSV", "Wuppertaler SV", CollectionsKt.listOf("wuppertaler sv"), 4292935695L, 4278931106L, "Wuppertaler SV", 3), INSTANCE.create("stuttgart-ii", "VfB2", "VfB Stuttgart II", CollectionsKt.listOf("vfb stuttgart ii"), 4293075481L, 4279572251L, "VfB Stuttgart II", 3), INSTANCE.create("hoffenheim-ii", "TSG2", "TSG Hoffenheim II", CollectionsKt.listOf("hoffenheim ii"), 4280050615L, 4279572251L, "TSG 1899 Hoffenheim", 3));
        // Two fixed users, each mapped to one club key that findClub resolves against the list
        // above.
        userFavourites = MapsKt.mapOf(TuplesKt.to("anna", CollectionsKt.listOf("hansa")), TuplesKt.to("peterk", CollectionsKt.listOf("stuttgart")));
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ClubCatalog() {
    }

    /**
     * Both colour literals pass through ColorKt.Color, so TeamFilter holds the converted values, not the
     * raw longs. The marker is always null.
     */
    private final TeamFilter create(String key, String label, String fullName, List needles, long primary, long secondary, String officialName, int league) {
        return new TeamFilter(key, label, fullName, needles, ColorKt.Color(primary), ColorKt.Color(secondary), officialName, league, null);
    }

    /**
     * Linear scan in list order using exact, case-sensitive key equality. For example, "bayern"
     * returns the first entry, while "Bayern" or an unknown key returns null.
     */
    public final TeamFilter findClub(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        for (Object club : getClubs()) {
            if (Intrinsics.areEqual(((TeamFilter) club).getKey(), key)) {
                return (TeamFilter) club;
            }
        }
        return null;
    }

    /**
     * Works on any TeamFilter list, not only the catalogue. It makes one filtering pass per
     * league, and each pass keeps the input order. A club whose league is not 1, 2 or 3 ends up in
     * no group. For example, a list holding one league-2 club yields just [("2. Bundesliga",
     * [club])], and an empty list yields an empty list.
     */
    public final List groupByLeague(List clubs) {
        Intrinsics.checkNotNullParameter(clubs, "clubs");
        Collection firstLeague = new ArrayList();
        for (Object club : clubs) {
            if (((TeamFilter) club).getLeague() == 1) {
                firstLeague.add(club);
            }
        }
        Pair firstPair = TuplesKt.to("1. Bundesliga", firstLeague);
        Collection secondLeague = new ArrayList();
        for (Object club : clubs) {
            if (((TeamFilter) club).getLeague() == 2) {
                secondLeague.add(club);
            }
        }
        Pair secondPair = TuplesKt.to("2. Bundesliga", secondLeague);
        Collection thirdLeague = new ArrayList();
        for (Object club : clubs) {
            if (((TeamFilter) club).getLeague() == 3) {
                thirdLeague.add(club);
            }
        }
        // The groups always come out in the fixed order 1. Bundesliga, 2. Bundesliga, 3. Liga,
        // whatever order the input had.
        Iterable leagues = CollectionsKt.listOf(firstPair, secondPair, TuplesKt.to("3. Liga", thirdLeague));
        ArrayList nonEmpty = new ArrayList();
        Iterator it = leagues.iterator();
        while (true) {
            if (!it.hasNext()) {
                return nonEmpty;
            }
            Object league = it.next();
            // Leagues with no clubs are left out, so callers never get a heading with an empty
            // list.
            if (!((Collection) ((Pair) league).getSecond()).isEmpty()) {
                nonEmpty.add(league);
            }
        }
    }

    /**
     * The name is trimmed, then gets Locale.ROOT lowercasing before the lookup. This means
     * "Name" and "name" find the same entry.
     */
    public final List clubsForUser(String username) {
        Intrinsics.checkNotNullParameter(username, "username");
        String lowerCase = StringsKt.trim(username).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // The stored list of club keys is returned as is. Callers get keys, not TeamFilter
        // objects, and resolve them with findClub.
        List clubKeys = (List) userFavourites.get(lowerCase);
        // Unknown users get CollectionsKt.emptyList() instead of null.
        return clubKeys == null ? CollectionsKt.emptyList() : clubKeys;
    }

    /**
     * Returns the same list instance on every call.
     */
    public final List getClubs() {
        return clubs;
    }

    /**
     * The group name is lowercased once. Blocked keywords are tested first and a hit returns false
     * at once. Otherwise the first broadcast keyword found as a substring returns true. For
     * example, "Sky Bundesliga HD" gives true, and an empty string contains no keyword and gives
     * false.
     */
    public final boolean isBroadcastGroup(String group) {
        Intrinsics.checkNotNullParameter(group, "group");
        String lowerCase = group.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (!blockedKeywords.isEmpty()) {
            Iterator it = blockedKeywords.iterator();
            while (it.hasNext()) {
                if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                    return false;
                }
            }
        }
        if (!broadcastKeywords.isEmpty()) {
            Iterator it = broadcastKeywords.iterator();
            while (it.hasNext()) {
                if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calendar.getInstance uses the default time zone, so "midnight" means local midnight of the
     * day after the given time.
     */
    public final long nextMidnightAfter(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Adding one day this way also rolls over month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The result is at least three hours (10800000 ms) after time. For example, at 22:30 the
        // next midnight is only 1.5 h away, so 01:30 is returned. At 10:00 midnight is 14 h away
        // and is returned unchanged.
        return Math.max(calendar.getTimeInMillis(), time + 10800000);
    }
}
