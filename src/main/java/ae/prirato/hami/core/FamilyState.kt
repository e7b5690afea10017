/*
 * Stores recent calls and alert times as one string: encode writes calls separated by ";" with
 * five comma fields, then "|" and the alert times, and decode reads it back, skipping bad rows.
 */
package ae.prirato.hami.core

/**
 * The persisted set of recent calls and the timestamps of recently
 * sent alerts.
 */
data class FamilyState(
    val calls: List<FamilyCall> = emptyList(),
    val alerts: List<Long> = emptyList(),
) {
    /**
     * `start,end,cc,answered,alerted;…|alert1,alert2` in epoch ms
     * (`-` stands in for a missing call end).
     */
    fun encode(): String {
        val c = calls.joinToString(";") { call ->
            "${call.start},${call.end ?: "-"},${call.cc},${if (call.answered) 1 else 0},${if (call.alerted) 1 else 0}"
        }
        return "$c|${alerts.joinToString(",")}"
    }

    companion object {
        fun decode(s: String?): FamilyState {
            if (s.isNullOrBlank()) return FamilyState()
            val parts = s.split("|", limit = 2)
            // With no calls, the first part is empty; it splits into one single-field row, which
            // the size check drops.
            val calls = parts[0].split(";").mapNotNull { r ->
                val f = r.split(",")
                if (f.size != 5) null
                else {
                    // A "-" end becomes null through toLongOrNull, and cc keeps only "+" and
                    // digits, cut to five characters.
                    val start = f[0].toLongOrNull()
                    if (start == null) null
                    else FamilyCall(start, f[1].toLongOrNull(),
                        f[2].filter { it == '+' || it in '0'..'9' }.take(5), f[3] == "1", f[4] == "1")
                }
            }
            val alerts = parts.getOrElse(1) { "" }.split(",").mapNotNull { it.toLongOrNull() }
            return FamilyState(calls, alerts)
        }
    }
}
