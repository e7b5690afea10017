package ae.prirato.hami.core

/**
 * The on-device SMS content rule behind the `code_sms` / `bank_sms`
 * triggers.
 *
 * Pure Kotlin, no Android dependencies.
 */
object FamilySms {
    /** Matched as whole words, so "barcode" does not read as "code". */
    val CODE_WORDS_EN = listOf(
        "code", "otp", "verification", "passcode", "pin", "password", "one time"
    )
    val CODE_WORDS_AR = listOf(
        "رمز", "رمز التحقق", "كلمة المرور", "كلمة السر", "الرقم السري", "لمرة واحدة"
    )
    val BANK_WORDS_EN = listOf(
        "bank", "card", "account", "transaction", "transfer", "approve", "debit"
    )
    val BANK_WORDS_AR = listOf("بنك", "بطاقة", "حساب", "عملية", "تحويل", "موافقة", "خصم")

    /**
     * Lookarounds reject runs inside longer numbers, so a 12-digit account number yields no match
     * instead of a 4–8 digit slice of it.
     */
    private val digitRun = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

    /** English keywords as whole words with short word-level variation:
     *  the joined words tolerate one space OR hyphen ("one-time"),
     *  optionally followed by a small inflection set (so "passwords",
     *  "debited"/"approved" count) — but the match still *starts* at a
     *  word boundary, so "barcode" stays false. */
    private fun englishWordRegex(w: String) =
        Regex("(?<![a-z])" + w.split(" ").joinToString("[ -]?") + "(?:s|es|d|ed|ing|red|ring)?(?![a-z])")

    /** Arabic forms for a word: the word as given, plus its ت spelling
     *  when it ends in ة (as in بطاقتك). */
    internal fun arForms(w: String): List<String> {
        if (!w.endsWith('ة')) return listOf(w)
        // بطاقة also becomes بطاقت, which then matches inside بطاقتك as a substring.
        return listOf(w, w.dropLast(1) + "ت")
    }

    /** Arabic-Indic and Extended Arabic-Indic (Persian) digits fold to
     *  ASCII, so "رمزك ٨٤١٢" reads the same as "رمزك 8412". */
    fun asciiDigits(s: String): String = buildString(s.length) {
        for (ch in s) append(
            when {
                // '٨' (U+0668) maps to 0x08 + '0', which is '8'.
                ch in '\u0660'..'\u0669' -> ch - 0x0660 + '0'.code
                ch in '\u06F0'..'\u06F9' -> ch - 0x06F0 + '0'.code
                else -> ch
            }
        )
    }

    private val arCode = CODE_WORDS_AR.flatMap { arForms(it) }
    private val arBank = BANK_WORDS_AR.flatMap { arForms(it) }
    private val enCode = CODE_WORDS_EN.map(::englishWordRegex)
    private val enBank = BANK_WORDS_EN.map(::englishWordRegex)

    /** Every keyword occurrence as a span: whole-word/inflection matches
     *  for English, raw substring offsets for Arabic. */
    private fun spans(t: String, en: List<Regex>, ar: List<String>): List<IntRange> {
        val out = mutableListOf<IntRange>()
        en.forEach { r -> r.findAll(t).forEach { out.add(it.range) } }
        ar.forEach { w ->
            var i = t.indexOf(w)
            while (i >= 0) {
                out.add(i until i + w.length)
                // Searching again from i + 1 also records overlapping hits. "رمز التحقق" also
                // yields a span for "رمز".
                i = t.indexOf(w, i + 1)
            }
        }
        return out
    }

    private fun gap(a: IntRange, b: IntRange): Int = when {
        // Counts the characters strictly between the spans: a = 10..12 and b = 3..5 gives 10 - 5 -
        // 1 = 4.
        a.first > b.last -> a.first - b.last - 1
        b.first > a.last -> b.first - a.last - 1
        else -> 0
    }

    /** Max distance (chars) between a keyword and its number for the
     *  SMS to count as carrying a code. */
    internal const val NEAR = 40

    /** Does the message read like one carrying a code/PIN — one of these
     *  words with a 4–8 digit number within [NEAR] characters of it? */
    fun hasCode(text: String): Boolean {
        // Digits are folded first so Arabic-Indic digits match digitRun. Lowercasing lets the
        // lowercase-only English patterns match capitalised text.
        val t = asciiDigits(text).lowercase()
        val words = spans(t, enCode, arCode)
        if (words.isEmpty()) return false
        // Overlapping or touching spans have gap 0. Any one digit run near any one keyword is
        // enough.
        return digitRun.findAll(t).any { d -> words.any { gap(d.range, it) <= NEAR } }
    }

    /** Does the message read like a bank/card alert? */
    fun hasBankWords(text: String): Boolean {
        val t = text.lowercase()
        return spans(t, enBank, arBank).isNotEmpty()
    }

    /** The strongest applicable trigger for this SMS, or null. */
    fun kind(text: String): FamilyTrigger? = when {
        // The code check runs first, so a message matching both rules yields CODE_SMS.
        hasCode(text) -> FamilyTrigger.CODE_SMS
        hasBankWords(text) -> FamilyTrigger.BANK_SMS
        else -> null
    }
}
