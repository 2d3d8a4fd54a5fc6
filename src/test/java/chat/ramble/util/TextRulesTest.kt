package chat.ramble.util

import chat.ramble.domain.model.NodeProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextRulesTest {
    @Test
    fun budgetsNeverSplitACharacter() {
        // "é" is 2 UTF-8 bytes, "😀" is 4 bytes and one code point made of two chars.
        assertEquals("a", "aé".takeUtf8Bytes(2))
        // Six bytes hold "a" (1) and "é" (2), a total of 3, but adding the 4-byte emoji would need
        // 7. The cut therefore falls before the emoji, never inside it.
        assertEquals("aé", "aé😀".takeUtf8Bytes(6))
        assertEquals("aé😀", "aé😀".takeUtf8Bytes(7))
        // Counted by code points, the emoji's two chars are one unit, so a budget of two keeps the
        // emoji and "é".
        assertEquals("😀é", "😀éxyz".takeCodePoints(2))
        assertEquals("😀", "😀x".firstCodePointString())
        assertEquals("", "".firstCodePointString())
    }

    @Test
    fun shortcodesExpandOutsideCode() {
        // A flag is two code points joined from the "1F1FA-1F1F8" entry.
        assertEquals("ok \uD83D\uDC4D \uD83C\uDDFA\uD83C\uDDF8", EmojiShortcodes.expand("ok :+1: :flag-us:"))
        // Neither the shortcode inside backticks nor the colon-separated time is expanded, so the
        // string comes back unchanged.
        assertEquals("`:+1:` and 12:30:45", EmojiShortcodes.expand("`:+1:` and 12:30:45"))
        assertEquals("+1", EmojiShortcodes.suggestions("+1").first().name)
    }

    @Test
    fun mentionsNeedWordBoundaries() {
        assertTrue(Mentions.mentionsSelf("hi @[Ada Lovelace]!", "ADA", "Ada Lovelace"))
        assertTrue(Mentions.mentionsSelf("ping @Ada please", "AL", "Ada Lovelace"))
        // The text after @ begins with "Ada" but runs on into more letters, so no word edge
        // follows it and it is not a mention.
        assertFalse(Mentions.mentionsSelf("ping @Adamant", "AL", "Ada Lovelace"))
        // On Meshtastic, "1b2c", the node id's last four hex digits, counts as a mention. The next
        // line expects the same text and id to give no mention on MeshCore.
        assertTrue(Mentions.mentionsSelf("yo 1b2c", "", "", NodeProtocol.MESHTASTIC, "!4f4a1b2c"))
        assertFalse(Mentions.mentionsSelf("yo 1b2c", "", "", NodeProtocol.MESHCORE, "!4f4a1b2c"))
        assertTrue(Mentions.mentionsCallsign("@n0call-9 hello", "N0CALL"))
        // A "-9" suffix after the callsign still matches, but "-9a" is expected not to.
        assertFalse(Mentions.mentionsCallsign("@n0call-9a hello", "N0CALL"))
    }

    @Test
    fun messageLinksParseAndReject() {
        val body = "see ramble://mt/869.618/62.5x8/1a2b3c4d/0000abcd."
        val link = MessageLinks.find(body).single()
        assertEquals(NodeProtocol.MESHTASTIC, link.protocol)
        // The field 869.618 is read in MHz, giving 869,618,000 Hz. "62.5x8" splits into a 62.5 kHz
        // bandwidth and spreading factor 8.
        assertEquals(869_618_000L, link.frequencyHz)
        assertEquals(62_500, link.bandwidthHz)
        assertEquals(8, link.spreadFactor)
        assertEquals("1a2b3c4d", link.keyPrefix)
        assertEquals("0000abcd", link.packetId)
        // Removing the link keeps the surrounding text, including the period that followed it,
        // which was not part of the link.
        assertEquals("see .", MessageLinks.bodyWithoutLinks(body, listOf(link)))
        // With "-" radio fields and a one-letter key, a link under the tag "xx" and one whose
        // packet id has four hex digits instead of eight are both expected to parse to null.
        assertNull(MessageLinks.parse("ramble://xx/-/-x-/k/0000abcd"))
        assertNull(MessageLinks.parse("ramble://mt/-/-x-/k/abcd"))
    }
}
