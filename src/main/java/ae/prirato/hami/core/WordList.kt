package ae.prirato.hami.core

/**
 * Bilingual word list: English and Arabic phrases.
 */
data class WordList(
    val en: List<String>,
    val ar: List<String>
)
