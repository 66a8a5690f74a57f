/*
 * Checks ChannelController with a real PlayerController, SourceRepository, DeviceAuthClient and
 * ChannelRepository. Channels and guides come from the StubServer or from local HttpServers,
 * loaded through the source with the main looper idled until its callback fires. The tests cover
 * channel cycling with wrap-around, the hold-off before retuning a channel just stopped, audio
 * track switching, club match search with LIVE/SOON/NONE signals, how failed refreshes map to
 * error kinds, and the three-team limit. Most waiting is done by idling Robolectric's main looper,
 * either until a condition holds or by a set amount of looper time.
 */
package dev.velrevel.tv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.bundesliga.ChannelRepository
import app.bundesliga.Programme
import app.bundesliga.SourceRepository
import com.sun.net.httpserver.HttpServer
import dev.velrevel.tv.ChannelController.ErrorKind
import dev.velrevel.tv.ChannelController.TeamHit
import dev.velrevel.tv.ChannelController.TeamSignal
import dev.velrevel.tv.ChannelController.Urgency
import device.auth.DeviceAuthClient
import m3u.Channel
import media.player.PlayerController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.StubServer
import testsupport.idleUntil
import java.net.ConnectException
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var state: ChannelController
    /**
     * The stub starts only in tests that read stub; release closes it only if it was started.
     */
    private val startedStub = lazy { StubServer() }
    private val stub by startedStub

    @Before
    fun build() {
        val auth = DeviceAuthClient(context)
        // The player callback reads state only when it runs, after the lateinit field has been
        // assigned here.
        state = ChannelController(context, PlayerController(context) { state.refreshState() }, SourceRepository(context), auth, ChannelRepository(context, auth))
    }

    @After
    fun release() {
        state.player.release()
        if (startedStub.isInitialized()) stub.close()
    }

    /**
     * Waits up to 10 s; if no result arrives, result!! throws instead of the test hanging.
     */
    private fun loadSource(m3u: String, epg: String = "") {
        var result: Result<Int>? = null
        state.source.load(m3u, epg) { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        result!!.getOrThrow()
    }

    @Test
    fun cycleChannelWrapsBothWaysAndStartsAtTheFirstChannelWhenTheCurrentIsUnknown() {
        loadSource("${stub.baseUrl}/playlist.m3u")
        val list = state.sourceChannels
        // With no current channel, one step forward lands on the first channel.
        state.cycleChannel(1)
        assertEquals(list.first(), state.currentChannel)
        // One step back from the first channel wraps to the last, and one step forward from the
        // last wraps to the first.
        state.cycleChannel(-1)
        assertEquals(list.last(), state.currentChannel)
        state.cycleChannel(1)
        assertEquals(list.first(), state.currentChannel)
        state.cycleChannel(1)
        assertEquals(list[1], state.currentChannel)
        // This channel is not in the list, so a step back starts at the first channel, not the
        // last.
        state.currentChannel = Channel("Elsewhere", "http://127.0.0.1:1/other", "", "", "", 0, "")
        state.cycleChannel(-1)
        assertEquals(list.first(), state.currentChannel)
        // The player's title follows the chosen channel's name.
        assertEquals(list.first().name, state.player.title)
    }

    @Test
    fun tuningTheChannelJustStoppedWaitsUntilTwoAndAHalfSecondsAfterTheStop() {
        loadSource("${stub.baseUrl}/playlist.m3u")
        val (first, second) = state.sourceChannels
        state.playChannel(first)
        state.closePlayer()
        state.playChannel(first)
        // Replaying the channel that was just stopped does not load it; the status reads
        // "reconnecting" instead.
        assertEquals("reconnecting", state.status)
        // idleMainLooper advances looper time: at 2.4 s nothing is playing yet, and 100 ms later,
        // 2.5 s after the stop, the channel loads.
        ShadowLooper.idleMainLooper(2_400, TimeUnit.MILLISECONDS)
        assertEquals("reconnecting", state.status)
        assertEquals("", state.player.title)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(first.name, state.player.title)

        // Another channel plays at once, and the held-off load does not replace it later.
        state.closePlayer()
        state.playChannel(first)
        // Another channel plays at once, and the later looper time shows the held-off load of the
        // first one is dropped.
        state.playChannel(second)
        assertEquals(second.name, state.player.title)
        ShadowLooper.idleMainLooper(2_500, TimeUnit.MILLISECONDS)
        assertEquals(second.name, state.player.title)

        // Once 2.5 s have passed since the stop, the same channel plays at once.
        state.closePlayer()
        // Here 2.5 s of wall time pass, not looper time, before the same channel is tuned again.
        Thread.sleep(2_500)
        state.playChannel(second)
        assertEquals(second.name, state.player.title)
    }

    @Test
    fun shiftPlayerIndexSwitchesBetweenTheStubStreamsAudioTracksAndWraps() {
        loadSource("${stub.baseUrl}/playlist.m3u")
        state.playChannel(state.sourceChannels.first())
        // The stub's first stream carries two audio tracks, German selected first; idleUntil idles
        // for up to 20 s until the player reports them.
        assertTrue(idleUntil(20_000) { state.audioTracks.size == 2 })
        assertEquals(listOf(PlayerController.AudioTrack("Deutsch", true), PlayerController.AudioTrack("Englisch", false)), state.audioTracks)
        // Forward from the first track selects the second, forward again wraps to the first, and
        // back wraps to the second.
        state.cycleAudioTrack(1)
        assertTrue(idleUntil(20_000) { state.audioTracks[1].selected })
        state.cycleAudioTrack(1)
        assertTrue(idleUntil(20_000) { state.audioTracks[0].selected })
        state.cycleAudioTrack(-1)
        assertTrue(idleUntil(20_000) { state.audioTracks[1].selected })
        assertFalse(state.audioTracks[0].selected)
    }

    @Test
    fun theStubGuidesMatchesAreLiveSoonOrNone() {
        loadSource("${stub.baseUrl}/playlist.m3u", "${stub.baseUrl}/epg.xml")
        val live = state.findMatches("bayern")
        // Each match pairs a channel with a TeamHit: the programme found and the count of further
        // matches on that channel, here 0.
        assertEquals(listOf("Sportkanal 1 HD" to "FC Bayern München – Borussia Dortmund"), live.map { it.first.name to it.second.programme.title })
        assertEquals(0, live.single().second.further)
        val liveStart = live.single().second.programme.start
        // A running match gives LIVE, carrying that programme's start time.
        assertEquals(TeamSignal(Urgency.LIVE, liveStart), state.selectSignal(live))

        // Starts within the coming quarter hour.
        val soon = state.findMatches("hsv")
        assertEquals(TeamSignal(Urgency.SOON, soon.single().second.programme.start), state.selectSignal(soon))
        // Starts 45 to 60 minutes from now.
        val later = state.findMatches("stuttgart")
        assertEquals("Fußball Extra HD", later.single().first.name)
        // 45 to 60 minutes ahead is too far for SOON, so the signal is NONE with time 0.
        assertEquals(TeamSignal(Urgency.NONE, 0L), state.selectSignal(later))

        // A running match wins over an earlier SOON entry; of several SOON starts the earliest counts.
        assertEquals(TeamSignal(Urgency.LIVE, liveStart), state.selectSignal(soon + live))
        val channel = live.single().first
        // Makes a two-hour programme that starts the given number of minutes from now, on the live
        // channel.
        fun startingIn(minutes: Int): Pair<Channel, TeamHit> {
            val start = System.currentTimeMillis() + minutes * 60_000L
            return channel to TeamHit(Programme(start, start + 7_200_000, "Match"), 0)
        }
        val in30 = startingIn(30)
        // A match 30 minutes ahead is SOON and one 31 minutes ahead is NONE, so the SOON window
        // ends between them.
        assertEquals(TeamSignal(Urgency.SOON, in30.second.programme.start), state.selectSignal(listOf(startingIn(31), in30)))
        val in10 = startingIn(10)
        // Both 10 and 20 minutes ahead are SOON; the earlier start counts even though it is listed
        // second.
        assertEquals(TeamSignal(Urgency.SOON, in10.second.programme.start), state.selectSignal(listOf(startingIn(20), in10)))
        assertEquals(TeamSignal(Urgency.NONE, 0L), state.selectSignal(listOf(startingIn(31))))
    }

    @Test
    fun findMatchesKeepsBroadcastGroupsDropsPlaceholdersAndCountsFurtherMatches() {
        // All times are whole minutes from this base, written in UTC as "+0000".
        val base = System.currentTimeMillis() / 60_000 * 60_000
        val utc = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun show(channel: String, from: Int, to: Int, title: String) =
            """<programme start="${utc.format(base + from * 60_000L)} +0000" stop="${utc.format(base + to * 60_000L)} +0000" channel="$channel"><title>$title</title></programme>"""
        // Channel a has a placeholder running now, a match at +20 to +140 and highlights after it.
        // Channel b runs a club title in the "Kinder" group, and channel c has a match at +5 to
        // +60.
        val files = mapOf(
            "/list.m3u" to """
                #EXTM3U
                #EXTINF:-1 tvg-id="a" group-title="Sport",Sport A
                http://127.0.0.1:1/a
                #EXTINF:-1 tvg-id="b" group-title="Kinder",Kids B
                http://127.0.0.1:1/b
                #EXTINF:-1 tvg-id="c" group-title="Sky Bundesliga",Sport C
                http://127.0.0.1:1/c
            """.trimIndent(),
            "/guide.xml" to listOf(
                "<tv>",
                show("a", -30, 10, "Kein Programm: FC Bayern"),
                show("a", 20, 140, "FC Bayern – 1. FSV Mainz 05"),
                show("a", 140, 170, "Highlights: FC Bayern"),
                show("b", -10, 20, "FC Bayern Kinderreporter"),
                show("c", 5, 60, "FC Bayern – 1. FC Köln"),
                "</tv>",
            ).joinToString("\n"),
        )
        // A local server serves these two files; it is stopped once loading is done, since the
        // guide has already been read.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, body) in files) server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            loadSource("$url/list.m3u", "$url/guide.xml")
        } finally {
            server.stop(0)
        }
        // Sport C comes first because its match starts at +5, before Sport A's at +20; Sport A's
        // further count is 1. Kids B is missing because its group is not a broadcast group.
        val matches = state.findMatches("bayern")
        assertEquals(
            listOf(Triple("Sport C", "FC Bayern – 1. FC Köln", 0), Triple("Sport A", "FC Bayern – 1. FSV Mainz 05", 1)),
            matches.map { Triple(it.first.name, it.second.programme.title, it.second.further) })
        // The running placeholder and the children's channel do not make it LIVE.
        assertEquals(TeamSignal(Urgency.SOON, base + 5 * 60_000L), state.selectSignal(matches))
    }

    @Test
    fun aFailedRefreshWithNoChannelListIsServerOnlineOfflineWithoutInternetAndNotLoggedInIsAlwaysRelogin() {
        // Signed in to a TV server that does not answer.
        context.getSharedPreferences("auth", 0).edit().putString("server_url", "http://127.0.0.1:1").putString("refresh_token", "r").commit()
        val network = context.getSystemService(ConnectivityManager::class.java)!!
        // Sets the active network's capabilities with or without INTERNET, clears the error, runs
        // the action and waits up to 10 s for an error kind to appear.
        fun refreshed(internet: Boolean, refresh: () -> Unit): ErrorKind {
            val caps = ShadowNetworkCapabilities.newInstance()
            if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, caps)
            state.errorState = ErrorKind.NONE
            refresh()
            assertTrue(idleUntil(10_000) { state.errorState != ErrorKind.NONE })
            return state.errorState
        }
        // Switching to SourceMode.DISPATCHARR triggers a refresh; with internet but no server
        // answer, the error is SERVER.
        assertEquals(ErrorKind.SERVER, refreshed(internet = true) { state.changeSourceMode(ChannelController.SourceMode.DISPATCHARR) })
        // The same failure without internet is reported as OFFLINE.
        assertEquals(ErrorKind.OFFLINE, refreshed(internet = false) { state.refresh() })

        // With a channel list, other failures leave it usable; a lost sign-in asks for a new one.
        state.dispatcharr.channels.value = listOf(Channel("Eins", "http://127.0.0.1:1/1", "", "", "", 1, ""))
        state.errorState = ErrorKind.NONE
        // With channels present, applyResult with a ConnectException leaves the error at NONE.
        state.applyResult(Result.failure(ConnectException()))
        assertEquals(ErrorKind.NONE, state.errorState)
        // clearSession drops the sign-in, and the refresh then gives RELOGIN even though channels
        // are present.
        state.auth.clearSession()
        assertEquals(ErrorKind.RELOGIN, refreshed(internet = true) { state.refresh() })
    }

    @Test
    fun toggleTeamAllowsThreeTeamsAndAlwaysAllowsRemoval() {
        // Teams start empty; the first three additions return true and a fourth returns false,
        // leaving the set unchanged.
        assertEquals(emptySet<String>(), state.teams)
        assertTrue(state.toggleTeam("bayern"))
        assertTrue(state.toggleTeam("bvb"))
        assertTrue(state.toggleTeam("hsv"))
        assertFalse(state.toggleTeam("koeln"))
        assertEquals(setOf("bayern", "bvb", "hsv"), state.teams)

        state.selectedTeam = "bvb"
        // Removing a team is always allowed, and removing one that is not selected keeps
        // selectedTeam.
        assertTrue(state.toggleTeam("hsv"))
        assertEquals("bvb", state.selectedTeam)
        // Removing the selected team resets selectedTeam to null.
        assertTrue(state.toggleTeam("bvb"))
        assertEquals(null, state.selectedTeam)
        // After the removals only two teams remain, so a new one fits again.
        assertTrue(state.toggleTeam("koeln"))
        assertEquals(setOf("bayern", "koeln"), state.teams)
    }
}
