/*
 * Checks the classifier against the bundled starter pack, so every expected verdict follows that
 * JSON file and changes with it. The tests cover verdict kinds, with the English reasons, entity
 * and official contacts a verdict carries. They also cover entity claims in English and Arabic,
 * blocklist matching across spellings of numbers and hosts, pack parsing with optional and
 * required fields, and which texts the small JSON parser accepts or refuses.
 */
package ae.prirato.hami.core

import ae.prirato.hami.core.Verdict.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.File

class ClassifierTest {
    /**
     * The relative path resolves against the working directory, so these tests expect to run from
     * the module directory.
     */
    private val raw = File("src/main/assets/starter_pack.json").readText()
    private val c = Classifier(RulePack.parse(raw))

    /**
     * Shorthand that keeps only the verdict kind; sender and channel default to empty strings.
     */
    private fun kind(text: String, sender: String = "", channel: String = "") =
        c.classify(text = text, sender = sender, channel = channel).kind

    @Test fun blocklistAndFreeHostsAreScams() {
        val v = c.classify(text = "Your traffic file has a problem, see www.fines-example.top")
        assertEquals(Kind.SCAM, v.kind)
        assertEquals(listOf("the link www.fines-example.top is on the confirmed scam list"), v.reasonsEn)
        // The number is written in Arabic-Indic digits with a 00 prefix, so it must be normalised
        // to the same blocklisted number that blockedNumbersAndHostsInEveryForm checks in Latin
        // digits.
        assertEquals(Kind.SCAM, kind("اتصل بنا على ٠٠٩٧١٦٠٠٠٠٠٠٩٩"))
        // The same free-hosting link is a scam when the text asks the reader to log in, yet shows
        // no signs in a harmless sentence, so a free host alone never decides.
        assertEquals(Kind.SCAM, kind("Your mailbox is full. Log in at https://mail-example.weebly.com to keep it"))
        assertEquals(Kind.NO_SIGNS, kind("My photos are at https://mail-example.weebly.com"))
    }

    @Test fun impersonationWithAForeignLink() {
        val v = c.classify(text = "Dubai Police: you have an unpaid traffic fine. Pay now at https://dubaipolice-fines.example.com/pay")
        assertEquals(Kind.SCAM, v.kind)
        assertEquals("dubai_police", v.entity)
        assertEquals(listOf("+971600000002"), v.official!!.phones)
        // The first reason names the foreign host and the entity's display name; a separate reason
        // carries the entity's own advice.
        assertTrue(v.reasonsEn.first().contains("dubaipolice-fines.example.com is not on Dubai Police's official list"))
        assertTrue(v.reasonsEn.any { it.startsWith("official advice:") })
        assertEquals(Kind.SCAM, kind("RTA Dubai: your Salik toll is unpaid, pay here https://bit.ly/3xYz"))
        // Claiming an entity and adding a foreign link does not always reach SCAM: for this entity
        // and wording the expected kind is only SUSPICIOUS.
        assertEquals(Kind.SUSPICIOUS, kind("Emirates Post: track your parcel at https://post-track.example.com"))
        // An unlisted number combined with a request for the code pushes the bank claim to SCAM.
        assertEquals(Kind.SCAM, kind("Emirates NBD: call +971 600 000 098 and give the OTP"))
        // a bank asking for a code on WhatsApp crosses the line, elsewhere it stays suspicious
        val otp = "Emirates NBD: your card is blocked, send the OTP to unblock it"
        assertEquals(Kind.SCAM, kind(otp, channel = "whatsapp"))
        assertEquals(Kind.SUSPICIOUS, kind(otp))
    }

    @Test fun softSignsAreSuspiciousOrHidden() {
        assertEquals(Kind.SCAM, kind("Technical support: install AnyDesk so we can fix your phone"))
        // Without the support claim, the remote-access request alone stays suspicious.
        assertEquals(Kind.SUSPICIOUS, kind("Install AnyDesk so I can help you"))
        assertEquals(Kind.SUSPICIOUS, kind("Reply Y to claim your prize"))
        assertEquals(Kind.SUSPICIOUS, kind("Special offer! 70% discount at https://deals-example.top"))
        assertEquals(Kind.SUSPICIOUS, kind("Car for sale, send a deposit by bank transfer to AE070331234567890123456 to reserve it"))
        // A shortened link with no other sign gets its own kind, distinct from both SUSPICIOUS and
        // NO_SIGNS.
        assertEquals(Kind.HIDDEN_LINK, kind("See the photos here: https://bit.ly/3AbCdE"))
        // A code message that tells the reader not to share it is not a request for the code, so
        // it carries no signs.
        assertEquals(Kind.NO_SIGNS, kind("Emirates NBD: your OTP is 482913. We will never ask for it; do not share it."))
        assertEquals(Kind.NO_SIGNS, kind("See you at dinner tonight at 8"))
    }

    @Test fun officialOnlyWhenEveryLinkAndNumberBelongs() {
        val v = c.classify(text = "Emirates NBD: your statement is ready at https://www.emiratesnbd.com/statements",
            sender = "AD-EmiratesNBD")
        assertEquals(Kind.OFFICIAL, v.kind)
        assertEquals("enbd", v.entity)
        assertEquals(Kind.OFFICIAL, kind("Emirates Post: questions? call +971 600 000 004"))
        assertEquals(Kind.OFFICIAL, kind("Renew your vehicle at https://www.rta.ae"))
        // A single foreign link beside an official one drops the verdict to NO_SIGNS, not to
        // SUSPICIOUS.
        assertEquals(Kind.NO_SIGNS, kind("Renew at https://www.rta.ae and https://rta-renew.top"))
        // an official link does not vouch for a number that no entity lists
        assertNotEquals(Kind.OFFICIAL, kind("Your parcel fee is overdue, pay now: https://www.emiratespost.ae or call +971 50 123 4567"))
    }

    @Test fun claimsNeedContextForShortTermsAndWholeArabicWords() {
        // A bare short term like RTA counts only with extra context, here UAE; in a sentence or
        // inside a longer word such as ARTA it is no claim.
        assertEquals(listOf("rta"), c.claims("RTA UAE: your toll is unpaid").map { it.id })
        assertTrue(c.claims("RTA: your toll is unpaid").isEmpty())
        assertTrue(c.claims("Meet at the rta office in Dubai").isEmpty())
        assertTrue(c.claims("Dubai ARTA gallery").isEmpty())
        assertEquals(listOf("dubai_police"), c.claims("من الشرطة دبي: راجع الرابط").map { it.id })
        // The Arabic name joined to a prefix letter is not a whole word, so nothing is claimed.
        assertTrue(c.claims("بشرطة دبي: راجع الرابط").isEmpty())
        assertEquals(listOf("enbd"), c.claims("emirates nbd here").map { it.id })
    }

    @Test fun blockedNumbersAndHostsInEveryForm() {
        // The international +971 form, the 00971 form and the local 0 form must all match one
        // blocklist entry.
        assertTrue(c.isBlocked("+971 600 000 099"))
        assertTrue(c.isBlocked("00971600000099"))
        assertTrue(c.isBlocked("0600000099"))
        assertFalse(c.isBlocked("+971600000001"))
        // Host matching ignores scheme, user info, letter case, a trailing dot, port, path and
        // query. The domain must match at a label boundary, so a name that merely ends in the same
        // letters is not blocked.
        assertTrue(c.isBlockedHost("https://user@WWW.Fines-Example.top.:443/x?y"))
        assertFalse(c.isBlockedHost("rta.ae"))
        assertFalse(c.isBlockedHost("notfines-example.top"))
    }

    @Test fun packParsesRequiredAndOptionalFields() {
        val p = c.pack
        assertEquals("starter-1", p.version)
        // activeNotice compares ISO date strings: the notice is active at both later dates and
        // absent before its start.
        assertEquals("never-share-codes", p.activeNotice("2026-12-17")!!.id)
        assertEquals("never-share-codes", p.activeNotice("2027-12-31")!!.id)
        assertNull(p.activeNotice("2025-12-31"))
        // Only the regex keys are given, so every optional field must fall back to an empty string
        // or an empty collection.
        val bare = RulePack.parse("""{"code_rx":"a","not_asking_rx":"b","reply_rx":"c","iban_rx":"d",
            "link_rx":"e","phone_rx":"f","blocklist":{"phone_labels":{"97150":"x","97151":1}}}""")
        assertEquals("", bare.version)
        assertEquals("", bare.loginRx)
        assertTrue(bare.entities.isEmpty() && bare.freeHosts.isEmpty() && bare.notices.isEmpty())
        // A label whose value is not a string is dropped rather than converted.
        assertEquals(mapOf("97150" to "x"), bare.blocklist.phoneLabels)
        // Renaming a required key, or giving an entity id a number instead of a string, must
        // throw; any RuntimeException subclass satisfies the test.
        for (broken in listOf(raw.replace("\"code_rx\"", "\"code_rx_\""), raw.replace("\"id\": \"enbd\"", "\"id\": 7"))) {
            try { RulePack.parse(broken); fail("parsed a pack without a required field") } catch (_: RuntimeException) {}
        }
    }

    @Test fun miniJsonReadsEscapesAndRefusesMalformedText() {
        assertEquals(mapOf("a" to listOf(1L, 2.5, true, null), "s" to "é\n\"/\\"),
            MiniJson.parse("""{"a": [1, 2.5, true, null], "s": "\u00e9\n\"\/\\"}"""))
        // Object keys must keep their order in the text.
        assertEquals(listOf("b", "a"), (MiniJson.parse("""{"b":1,"a":2}""") as Map<*, *>).keys.toList())
        // Rejected cases: an unclosed object, a trailing comma, a missing colon, an unterminated
        // string, a partial literal, trailing text, an unknown escape and a leading zero.
        for (bad in listOf("{", "[1,]", "{\"a\" 1}", "\"x", "tru", "{} x", "\"\\q\"", "01")) {
            try { MiniJson.parse(bad); fail("parsed $bad") } catch (_: IllegalArgumentException) {}
        }
    }
}
