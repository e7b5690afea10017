/*
 * Describes one known entity with English and Arabic names, matching terms, hosts, phones,
 * senders, a category and never-rules.
 */
package ae.prirato.hami.core

data class Entity(
    val id: String,
    val nameEn: String?,
    val nameAr: String?,
    val terms: List<String>,
    val hosts: List<String>,
    val phones: List<String>,
    val senders: List<String>,
    val shortTerms: List<String>,
    val category: String?,
    val never: List<NeverRule>,
)
