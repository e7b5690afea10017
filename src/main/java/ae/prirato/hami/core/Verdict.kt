/*
 * Carries one classification result: a kind, the same reasons in English and Arabic, an optional
 * entity and optional official contact details.
 */
package ae.prirato.hami.core

data class Verdict(
    val kind: Kind,
    /** Reasons in English. */
    val reasonsEn: List<String>,
    /** Same reasons in Arabic. */
    val reasonsAr: List<String>,
    val entity: String?,
    val official: Official?
) {
    /**
     * Each kind pairs with a lowercase wire string, such as HIDDEN_LINK with "hidden_link".
     */
    enum class Kind(val wire: String) { SCAM("scam"), SUSPICIOUS("suspicious"), OFFICIAL("official"), HIDDEN_LINK("hidden_link"), NO_SIGNS("no_signs") }

    data class Official(
        val entity: String,
        val nameEn: String?,
        val nameAr: String?,
        val hosts: List<String>,
        val phones: List<String>
    )
}
