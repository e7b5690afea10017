/*
 * Holds blocked domains and phone numbers, with labels keyed by phone string.
 */
package ae.prirato.hami.core

data class Blocklist(
    val domains: List<String>,
    val phones: List<String>,
    val phoneLabels: Map<String, String>,
)
