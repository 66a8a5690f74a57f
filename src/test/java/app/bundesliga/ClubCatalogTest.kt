/*
 * Checks the ClubCatalog singleton: how it groups clubs by league, how it maps a user name to club
 * keys, and which channel group names count as broadcast groups.
 */
package app.bundesliga

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClubCatalogTest {
    private val catalog = ClubCatalog.INSTANCE

    /**
     * The !! makes the test fail at once if a key is unknown to the catalog.
     */
    private fun clubs(vararg keys: String) = keys.map { catalog.findClub(it)!! }

    @Test
    fun groupByLeagueKeepsLeagueOrderAndInputOrderAndDropsEmptyLeagues() {
        @Suppress("UNCHECKED_CAST")
        val groups = catalog.groupByLeague(clubs("hansa", "bvb", "bayern")) as List<Pair<String, List<TeamFilter>>>
        // Leagues come in the catalog's order, not the order of the input: "hansa" is passed first
        // but its league comes last. Leagues with no club are left out.
        assertEquals(listOf("1. Bundesliga", "3. Liga"), groups.map { it.first })
        assertEquals(listOf("bvb", "bayern"), groups[0].second.map { it.key })
        assertTrue(catalog.groupByLeague(emptyList<TeamFilter>()).isEmpty())
    }

    @Test
    fun clubsForUserIgnoresCaseAndSpacesAndKnowsNobodyElse() {
        // Spaces are trimmed and case is ignored; an unknown name yields an empty list, not null.
        assertEquals(listOf("hansa"), catalog.clubsForUser("  Anna "))
        assertEquals(emptyList<String>(), catalog.clubsForUser("bob"))
    }

    @Test
    fun broadcastGroupsAreFoundByKeywordUnlessBlocked() {
        assertTrue(catalog.isBroadcastGroup("Sport HD"))
        assertTrue(catalog.isBroadcastGroup("DE | Fußball"))
        // "Sport NFL" contains a sport keyword but is still blocked.
        assertFalse(catalog.isBroadcastGroup("Sport NFL"))
        assertFalse(catalog.isBroadcastGroup("Nachrichten"))
    }
}
