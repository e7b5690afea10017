/*
 * Derives a calling-code prefix such as "+44" from a phone number, using a home-region table only
 * when the number has no international prefix, and returns an empty string when no code can be
 * found.
 */
package ae.prirato.hami.core

object CallingCode {
    /**
     * Prefixes listed here are taken as two-digit codes, and any other prefix not starting with 1
     * or 7 takes three digits.
     */
    private val TWO = setOf("20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98")

    // Home-region code (without "+"), used only when a number is written with no country code.
    val HOME = mapOf(
        "ae" to "971", "sa" to "966", "om" to "968", "qa" to "974", "kw" to "965",
        "bh" to "973", "eg" to "20", "jo" to "962", "lb" to "961", "in" to "91",
        "pk" to "92", "bd" to "880", "lk" to "94", "np" to "977", "ph" to "63",
        "gb" to "44", "us" to "1", "ca" to "1",
    )

    fun of(number: String, homeIso: String? = null): String {
        val n = number.trim()
        val d = FamilySms.asciiDigits(n).filter { it in '0'..'9' }
        if (d.isEmpty()) return ""

        val intl = when {
            n.startsWith("+") -> d
            d.startsWith("00") -> d.substring(2)
            else -> {
                // This returns from the function directly, so "050 123" with "AE" gives "+971". A
                // null or unknown region gives an empty string.
                val cc = homeIso?.lowercase()?.let { HOME[it] } ?: return ""
                return "+$cc"
            }
        }
        if (intl.isEmpty() || intl[0] == '0') return ""
        return when (intl[0]) {
            '1', '7' -> "+${intl[0]}"
            else -> {
                // For example, "+44 20 7946" gives "+44", while "00971 50" strips to "97150"; "97"
                // is not listed, so the result is "+971".
                if (intl.length >= 2 && intl.substring(0, 2) in TWO) "+${intl.substring(0, 2)}"
                else if (intl.length >= 3) "+${intl.substring(0, 3)}"
                else ""
            }
        }
    }
}
