package ae.prirato.hami.core

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Tiny, terse helper over java.util.regex.
 * Compiles every pattern through one static cache.
 */
object Rx {

    /**
     * Keys combine the ci flag and pattern text, so each case mode compiles and caches separately.
     */
    private val cache = ConcurrentHashMap<String, Pattern>()

    /** Compile/fetch a cached Pattern. ci = case-insensitive. */
    fun p(rx: String, ci: Boolean = false): Pattern =
        cache.getOrPut("$ci|$rx") {
            // Makes \w, \d and \b match Arabic and other Unicode letters and digits, not only
            // ASCII.
            var flags = Pattern.UNICODE_CHARACTER_CLASS
            // Without UNICODE_CASE, case-insensitive matching folds only ASCII letters.
            if (ci) flags = flags or Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            Pattern.compile(rx, flags)
        }

    /** All non-overlapping matches of rx in s. */
    fun all(rx: String, s: String, ci: Boolean = false): List<String> {
        val m = p(rx, ci).matcher(s)
        val out = ArrayList<String>()
        while (m.find()) out.add(m.group())
        return out
    }

    /** True if rx is found anywhere in s. */
    fun found(rx: String, s: String, ci: Boolean = false): Boolean =
        p(rx, ci).matcher(s).find()

    /** True if rx matches the whole string s. */
    fun whole(rx: String, s: String): Boolean =
        p(rx, false).matcher(s).matches()

    /** Quote a literal for embedding in a pattern. */
    fun esc(s: String): String = Pattern.quote(s)
}
