/*
 * Exercises the family-alert rules as a pure state machine over FamilyState. callStarted and
 * callEnded record calls from non-contacts; onEvent decides whether a trigger fires and returns a
 * new state along with the reason and the call it attached to. Each test threads the returned
 * state into the next call. A fixed UTC zone keeps day boundaries predictable. The file also
 * covers pruning, the text encoding of state, SMS and app classification, and calling-code
 * extraction.
 */
package ae.prirato.hami.core

import ae.prirato.hami.core.FamilyRules.Companion.HOUR
import ae.prirato.hami.core.FamilyRules.Companion.MINUTE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset

class FamilyCoreTest {
    /**
     * With UTC, the daily cap resets at UTC midnight, which is why t0 plus 24 hours counts afresh.
     */
    private val rules = FamilyRules(zone = ZoneOffset.UTC)
    /**
     * Subtracting the remainder modulo one day snaps the fixed instant to UTC midnight, and adding
     * 8 hours gives 08:00. Offsets of up to 16 hours therefore stay on the same day.
     */
    private val t0 = 1_780_000_000_000L - 1_780_000_000_000L % (24 * HOUR) + 8 * HOUR // 08:00 UTC

    /**
     * The false argument marks the caller as not a contact; callEnded returns a pair whose first
     * element is the updated state.
     */
    private fun endedCall(at: Long = t0, len: Long = MINUTE): FamilyState =
        rules.callEnded(rules.callStarted(FamilyState(), at, false, "+44"), at + len).first

    @Test fun windowOpensOnUnknownCallAndClosesAfterFifteenMinutes() {
        val s = endedCall()
        // The call ends at t0+1min. A trigger at t0+11min fires, one at t0+17min does not, and one
        // before the call never fires.
        assertTrue(rules.onEvent(s, FamilyTrigger.BANK_APP, t0 + 11 * MINUTE).fire)
        assertEquals("no unknown call in the window",
            rules.onEvent(s, FamilyTrigger.BANK_APP, t0 + 17 * MINUTE).why)
        assertFalse(rules.onEvent(s, FamilyTrigger.BANK_APP, t0 - MINUTE).fire)
        // a contact's call is not recorded
        val c = rules.callStarted(FamilyState(), t0, true, "+971")
        assertFalse(rules.onEvent(c, FamilyTrigger.CODE_SMS, t0 + MINUTE).fire)
        // an open call watches until three hours after its start plus the window
        val open = rules.callStarted(FamilyState(), t0, false, "+44")
        // While the call is open, watchUntil depends only on its start (start + 3h + 15min), not
        // on the current time passed in.
        assertEquals(t0 + 3 * HOUR + 15 * MINUTE, rules.watchUntil(open, t0 + HOUR))
    }

    @Test fun onceACallAndThreeADay() {
        val d = rules.onEvent(endedCall(), FamilyTrigger.BANK_APP, t0 + 2 * MINUTE)
        assertTrue(d.fire); assertTrue(d.call!!.alerted); assertEquals("+44", d.call!!.cc)
        assertEquals("already alerted for this call",
            rules.onEvent(d.state, FamilyTrigger.CODE_SMS, t0 + 3 * MINUTE).why)

        // Each alert needs a fresh call because a call alerts only once; three alerts in one day
        // use up the cap, so the fourth call is refused.
        var s = FamilyState()
        repeat(3) { i ->
            val at = t0 + i * HOUR
            s = rules.callStarted(s, at, false, "+44")
            val e = rules.onEvent(s, FamilyTrigger.REMOTE_APP, at + MINUTE)
            assertTrue(e.fire); s = e.state
        }
        s = rules.callStarted(s, t0 + 4 * HOUR, false, "+44")
        assertEquals("daily cap reached", rules.onEvent(s, FamilyTrigger.REMOTE_APP, t0 + 4 * HOUR + MINUTE).why)
        // the next day counts afresh
        s = rules.callStarted(s, t0 + 24 * HOUR, false, "+44")
        assertTrue(rules.onEvent(s, FamilyTrigger.REMOTE_APP, t0 + 24 * HOUR + MINUTE).fire)
    }

    @Test fun reportYesAttachesWithinADayOfTheCallEnd() {
        val s = endedCall()
        // The call ended at t0+1min, so a report 20 hours later attaches to it and one 25 hours
        // later does not. A report still fires with no call, even on empty state.
        val late = rules.onEvent(s, FamilyTrigger.REPORT_YES, t0 + 20 * HOUR)
        assertTrue(late.fire); assertEquals(t0, late.call!!.start)
        val tooLate = rules.onEvent(s, FamilyTrigger.REPORT_YES, t0 + 25 * HOUR)
        assertTrue(tooLate.fire); assertNull(tooLate.call)
        val none = rules.onEvent(FamilyState(), FamilyTrigger.REPORT_YES, t0)
        assertTrue(none.fire); assertNull(none.call)
    }

    @Test fun pruneDropsOldCallsAndAlertsAndKeepsThirty() {
        val s = FamilyState(listOf(FamilyCall(t0, t0 + MINUTE)), listOf(t0))
        // The call ended at t0+1min: it is kept at t0+24h and dropped at t0+25h. The alert at t0
        // is gone by t0+49h.
        assertEquals(1, rules.prune(s, t0 + 24 * HOUR).calls.size)
        assertEquals(0, rules.prune(s, t0 + 25 * HOUR).calls.size)
        assertEquals(0, rules.prune(s, t0 + 49 * HOUR).alerts.size)
        val many = FamilyState((1..40).map { FamilyCall(t0 + it * MINUTE) })
        // Of 40 calls at minutes 1 through 40, the last 30 survive, so the earliest kept starts at
        // minute 11.
        assertEquals(t0 + 11 * MINUTE, rules.prune(many, t0 + HOUR).calls.first().start)
    }

    @Test fun stateRoundTripsThroughItsEncoding() {
        val s = FamilyState(listOf(FamilyCall(t0, null, "+971", answered = true),
            FamilyCall(t0 + 5, t0 + 9, "+44", alerted = true)), listOf(t0, t0 + 1))
        assertEquals(s, FamilyState.decode(s.encode()))
        assertEquals(FamilyState(), FamilyState.decode(""))
        // Calls and alerts are separated by '|'. A record with a non-numeric start, one with too
        // few fields and a non-numeric alert are all skipped; '-' stands for a missing end.
        assertEquals(FamilyState(listOf(FamilyCall(7, null, "+1")), emptyList()),
            FamilyState.decode("x,1;7,-,+1,0,0;1,2|y"))
    }

    @Test fun smsWordsAreWholeInflectedAndArabicAware() {
        assertEquals(FamilyTrigger.CODE_SMS, FamilySms.kind("Your OTP is 482913"))
        // Inflected forms such as the plural must match, while a word merely containing code, like
        // barcode, must not.
        assertEquals(FamilyTrigger.CODE_SMS, FamilySms.kind("Your one-time passwords: 4821"))
        assertNull(FamilySms.kind("Scan the barcode 48213 at the gate"))
        assertEquals(FamilyTrigger.CODE_SMS, FamilySms.kind("رمزك ٨٤١٢"))
        assertEquals(FamilyTrigger.BANK_SMS, FamilySms.kind("تم خصم مبلغ من بطاقتك"))
        assertEquals(FamilyTrigger.BANK_SMS, FamilySms.kind("AED 300 debited from your account"))
        // the number is too far from the word to be its code
        assertFalse(FamilySms.hasCode("code " + "x".repeat(45) + " 4821"))
        assertFalse(FamilySms.hasCode("pin 123456789012"))
    }

    @Test fun appChoicesWinOverTheLabelsAndRemoteOverBank() {
        val none = emptySet<String>()
        assertEquals(FamilyTrigger.REMOTE_APP, FamilyApps.kind("a", "Notes", setOf("a"), none, setOf("a"), none))
        assertEquals(FamilyTrigger.REMOTE_APP, FamilyApps.kind("com.anydesk.anydeskandroid", "Bank", none, setOf("com.anydesk.anydeskandroid"), none, none))
        // A package in the last set yields null even though its label names a remote app, so
        // explicit choices outrank label matching.
        assertNull(FamilyApps.kind("com.anydesk.anydeskandroid", "AnyDesk", none, none, none, setOf("com.anydesk.anydeskandroid")))
        assertEquals(FamilyTrigger.BANK_APP, FamilyApps.kind("b", "FAB Mobile", none, none, none, none))
        // Labels match on whole words: FAB matches in FAB Mobile but not inside Fabric.
        assertNull(FamilyApps.kind("b", "Fabric", none, none, none, none))
        assertNull(FamilyApps.kind("b", "My Wallet", none, setOf("b"), none, none))
        assertEquals(FamilyTrigger.BANK_APP, FamilyApps.kind("b", "محفظتي", none, none, none, none))
    }

    @Test fun callingCodeOfNumbers() {
        assertEquals("+971", CallingCode.of("+971 50 123 4567"))
        // Both + and 00 prefixes are accepted, and calling codes of one to three digits are
        // recognised.
        assertEquals("+44", CallingCode.of("0044 20 7946 0000"))
        assertEquals("+1", CallingCode.of("+1 212 555 0100"))
        assertEquals("+880", CallingCode.of("+880 17 1234 5678"))
        assertEquals("+971", CallingCode.of("050 123 4567", "AE"))
        // A local number resolves only when a region is given; calling codes never start with 0,
        // so +0123 also yields an empty string.
        assertEquals("", CallingCode.of("050 123 4567"))
        assertEquals("", CallingCode.of("+0123"))
    }
}
