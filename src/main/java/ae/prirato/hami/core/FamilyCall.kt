package ae.prirato.hami.core

/** One observed incoming call. [end] stays null until the call ends. */
data class FamilyCall(
    val start: Long,
    val end: Long? = null,
    val cc: String = "",
    val answered: Boolean = false,
    val alerted: Boolean = false,
)
