/*
 * Runs M3uParser.INSTANCE.parse on short playlists and checks the channels it returns. The cases
 * are attributes read from #EXTINF lines, a quoted group-title that holds a comma, a group taken
 * from #EXTGRP, a leading byte order mark, rejection of text without the #EXTM3U header, a bare
 * URL line kept as a channel, and the 5000-channel cap.
 */
package m3u

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class M3uParserTest {
    @Test
    fun readsAttributesQuotedCommasAndExtgrp() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-id="one.de" tvg-logo="http://logo/1.png" group-title="Sport, Live",Das Erste HD
            http://stream/1
            #EXTINF:-1 tvg-name="ZDF",
            #EXTGRP:Nachrichten
            http://stream/2
        """.trimIndent()
        val list = M3uParser.INSTANCE.parse(text)
        // The second entry has nothing after its comma, so its name comes from tvg-name.
        assertEquals(listOf("Das Erste HD", "ZDF"), list.map { it.name })
        assertEquals(listOf("Sport, Live", "Nachrichten"), list.map { it.group })
        assertEquals("one.de", list[0].tvgId)
        assertEquals("http://logo/1.png", list[0].logo)
        assertEquals("http://stream/2", list[1].url)
    }

    @Test
    fun acceptsBomAndRejectsBodiesWithoutHeader() {
        assertEquals(1, M3uParser.INSTANCE.parse("\uFEFF#EXTM3U\n#EXTINF:-1,A\nhttp://a").size)
        assertThrows(M3uParser.NotM3uException::class.java) {
            M3uParser.INSTANCE.parse("<html><body>http://a</body></html>")
        }
    }

    @Test
    fun bareUrlLineWithoutExtinfIsItsOwnChannel() {
        val list = M3uParser.INSTANCE.parse("#EXTM3U\n#EXTINF:-1,A\nhttp://a\nhttp://bare")
        assertEquals("http://bare", list[1].name)
        assertEquals("http://bare", list[1].url)
    }

    @Test
    fun stopsAt5000Channels() {
        // 5001 entries are built, one more than the number the parser keeps.
        val text = "#EXTM3U\n" + (1..5001).joinToString("\n") { "#EXTINF:-1,C$it\nhttp://s/$it" }
        assertEquals(5000, M3uParser.INSTANCE.parse(text).size)
    }
}
