/*
 * Round-trips contacts through ContactShareLink.forContact and ShareLinkParser.parse: a repeater
 * identified by a public key, and a node known only by its hex id. It then parses a station web
 * link into an APRS contact and rejects one malformed contact link.
 */
package chat.ramble.protocol

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareLinkRulesTest {
    @Test
    fun contactLinksRoundTripThroughTheParser() {
        // Each of the 32 key bytes is its index times 7, so the bytes differ and a reordering
        // would show.
        val key = ByteArray(32) { (it * 7).toByte() }
        val repeater = Contact(
            id = Contact.idFromPublicKey(key),
            publicKey = key,
            hexUserId = Contact.idFromPublicKey(key).take(12),
            longName = "Hill Top",
            role = ContactRole.REPEATER,
            protocol = NodeProtocol.MESHCORE,
        )
        // forContact returns null for some contacts, and the !! asserts that this one yields a
        // link.
        val parsed = (ShareLinkParser.parse(ContactShareLink.forContact(repeater)!!) as ShareLink.AddContact).contact
        assertArrayEquals(key, parsed.publicKey)
        assertEquals("Hill Top", parsed.longName)
        assertEquals(ContactRole.REPEATER, parsed.role)

        val node = Contact(
            id = Contact.provisionalMeshtasticId("a1b2c3d4"),
            hexUserId = "a1b2c3d4",
            shortName = "AB",
            longName = "Alpha Base",
            hardwareModel = "43",
            protocol = NodeProtocol.MESHTASTIC,
        )
        // The node has no key, so the round trip rests on hexUserId and the named fields.
        val back = (ShareLinkParser.parse(ContactShareLink.forContact(node)!!) as ShareLink.AddContact).contact
        assertEquals("a1b2c3d4", back.hexUserId)
        assertEquals("Alpha Base", back.longName)
        assertEquals("43", back.hardwareModel)

        val station = (ShareLinkParser.parse("https://aprs.fi/info/a/n0call-9") as ShareLink.AddContact).contact
        // The callsign from the link is upper-cased into the aprs: contact id.
        assertEquals("aprs:N0CALL-9", station.id)
        // A contact link whose public_key is only four hex digits parses to null.
        assertNull(ShareLinkParser.parse("meshcore://contact/add?name=x&public_key=abcd"))
    }
}
