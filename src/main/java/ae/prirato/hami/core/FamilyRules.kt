package ae.prirato.hami.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The Family Button rules — a pure, stateless decision core.
 *
 * It takes state in and returns state out, so it can be tested with fake clocks and has no
 * Android imports.
 */
class FamilyRules(
    /** Grace window after a call ends (default 15 min). */
    val windowMs: Long = 15 * MINUTE,
    /** Daily alert cap (default 3). */
    val dailyCap: Int = 3,
    /** A call with no end after this long is treated as ended (default 3 h). */
    val maxOpenMs: Long = 3 * HOUR,
    /** A Report-Yes this soon after a call's end belongs to that call (default 24 h). */
    val reportMs: Long = 24 * HOUR,
    /** How long to keep a call after its window closes (default 24 h). */
    val keepMs: Long = 24 * HOUR,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** The moment a call's watch window closes. */
    fun windowEnd(c: FamilyCall): Long = (c.end ?: (c.start + maxOpenMs)) + windowMs

    /** Is time [t] inside call [c]'s watch window? */
    fun inWindow(c: FamilyCall, t: Long): Boolean = t >= c.start && t <= windowEnd(c)

    /** Record a new call. Calls from known contacts are not recorded. */
    fun callStarted(s: FamilyState, at: Long, fromContact: Boolean, cc: String): FamilyState {
        // Prunes even for contact calls, so stale history is dropped on every call.
        val p = prune(s, at)
        if (fromContact) return p
        return p.copy(calls = p.calls + FamilyCall(start = at, cc = cc))
    }

    /** The open (un-ended) call, within [maxOpenMs] of [now]. */
    fun openCall(s: FamilyState, now: Long): FamilyCall? =
        s.calls.lastOrNull { it.end == null && now >= it.start && now - it.start <= maxOpenMs }

    /** Stamp the open call as answered. */
    fun callAnswered(s: FamilyState, now: Long): FamilyState {
        val c = openCall(s, now) ?: return s
        return replace(s, c, c.copy(answered = true))
    }

    /** Close the open call at [now]. Returns the state and the closed call (or null). */
    fun callEnded(s: FamilyState, now: Long): Pair<FamilyState, FamilyCall?> {
        val c = openCall(s, now) ?: return s to null
        val e = c.copy(end = now)
        return replace(s, c, e) to e
    }

    /** The latest window end among calls whose window covers [now], or null. */
    fun watchUntil(s: FamilyState, now: Long): Long? =
        s.calls.filter { inWindow(it, now) }.maxOfOrNull { windowEnd(it) }

    /** Alerts already sent today. */
    fun alertsOn(s: FamilyState, now: Long): Int {
        val d = day(now)
        return s.alerts.count { day(it) == d }
    }

    /**
     * Decide whether an alert should fire for [trigger] observed at [at].
     *
     * [at] is when the trigger happened; [now] is the current time (caps + pruning). They default to
     * the same value.
     *
     * A Report-Yes attaches to the latest call that started before [at] and ended no more than
     * [reportMs] before it; others take the most recent unalerted call whose window covers [at].
     * Then: alerted? daily cap? → allow + stamp the alert.
     */
    fun onEvent(s: FamilyState, trigger: FamilyTrigger, at: Long, now: Long = at): FamilyDecision {
        // Pruning uses [now], so a late event whose call is older than its window plus keepMs
        // finds nothing.
        val st = prune(s, now)
        val call = if (trigger == FamilyTrigger.REPORT_YES) {
            // An open call is measured from its start here, not from start plus maxOpenMs. The
            // match may be an already-alerted call, which is then rejected below.
            st.calls.lastOrNull { at >= it.start && at - (it.end ?: it.start) <= reportMs }
        } else {
            val open = st.calls.filter { inWindow(it, at) }
            // Falls back to an alerted call so the reason given is "already alerted" rather than
            // "no unknown call".
            open.lastOrNull { !it.alerted } ?: open.lastOrNull()
        }
        // A Report-Yes with no matching call still goes on to the cap check and can fire with a
        // null call.
        if (call == null && trigger != FamilyTrigger.REPORT_YES)
            return FamilyDecision(false, trigger, null, st, "no unknown call in the window")
        if (call != null && call.alerted)
            return FamilyDecision(false, trigger, call, st, "already alerted for this call")
        // The cap is counted by the day of [now], not [at], and the alert is stamped with [now].
        if (alertsOn(st, now) >= dailyCap)
            return FamilyDecision(false, trigger, call, st, "daily cap reached")
        val marked = call?.copy(alerted = true)
        val base = if (call != null && marked != null) replace(st, call, marked) else st
        return FamilyDecision(true, trigger, marked, base.copy(alerts = base.alerts + now), "alert")
    }

    /**
     * Drop calls whose window closed more than [keepMs] ago, keeping only the most recent 30 calls
     * and the last two days of alerts.
     */
    fun prune(s: FamilyState, now: Long): FamilyState {
        // The age filter runs before takeLast. An open call starting at 0 has its window end at
        // 3h15m and is kept until 27h15m by default.
        val calls = s.calls.filter { windowEnd(it) + keepMs >= now }.takeLast(30)
        // Two days always covers every alert that can fall on today's local date.
        val alerts = s.alerts.filter { now - it <= 2 * DAY }
        return FamilyState(calls, alerts)
    }

    private fun day(t: Long): LocalDate = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()

    private fun replace(s: FamilyState, old: FamilyCall, call: FamilyCall): FamilyState {
        // Matches by data-class equality, so if identical entries exist only the last is replaced.
        // Not found leaves the state unchanged.
        val i = s.calls.lastIndexOf(old)
        if (i < 0) return s
        val list = s.calls.toMutableList()
        list[i] = call
        return s.copy(calls = list)
    }

    companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
