package ae.prirato.hami.core

/**
 * Something an entity never asks for, in English and Arabic, with where that is published.
 */
data class NeverRule(
    val en: String?,
    val ar: String?,
    val source: String?,
)
