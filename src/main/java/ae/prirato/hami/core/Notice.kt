package ae.prirato.hami.core

/**
 * A dated notice from the pack, shown while `from <= day <= until` (ISO days).
 */
data class Notice(
    val id: String,
    val tEn: String,
    val tAr: String,
    val whyEn: String?,
    val whyAr: String?,
    val from: String,
    val until: String,
)
