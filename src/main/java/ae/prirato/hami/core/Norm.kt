package ae.prirato.hami.core

/**
 * Normal forms the pack is written in: lower-case hosts and phone numbers as international
 * digits without '+'.
 */
object Norm {
    /** The host of a link or bare domain: no scheme, user, port, path, query or trailing dot. */
    fun host(link: String): String {
        var h = link.trim().lowercase().replace(Regex("^[a-z][a-z0-9+.-]*://"), "")
        h = h.substringBefore('/').substringBefore('?').substringBefore('#')
        h = h.substringAfterLast('@').substringBefore(':')
        return h.trimEnd('.')
    }

    /** International digits without '+': `050 123 4567`, `+971 50 123 4567` and `00971501234567` all give `971501234567`. */
    fun phone(p: String): String {
        val d = FamilySms.asciiDigits(p).filter { it in '0'..'9' }
        return when {
            d.startsWith("00") -> d.substring(2)
            d.startsWith("0") -> "971" + d.substring(1)
            else -> d
        }
    }
}
