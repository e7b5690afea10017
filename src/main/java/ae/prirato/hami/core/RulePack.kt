package ae.prirato.hami.core

import java.time.LocalDate
import java.time.ZoneId

/**
 * The whole rule pack, decoded from its JSON into types.
 * `parse` makes a pack the rest of the app reads through this one model.
 *
 * @param entities    the known entities with their terms, hosts, phones and senders
 * @param lures       category -> word lists (en + ar)
 * @param notAskingRx pattern for text saying something is not being asked for
 * @param replyRx     pattern for replies
 * @param phoneRx     pattern for phone numbers
 * @param freeHosts   free hosting domains
 * @param loginRx     pressure to log in or verify the account
 */
data class RulePack(
    val version: String,
    val note: String?,
    val entities: List<Entity>,
    val lures: Map<String, WordList>,
    val remoteWords: WordList,
    val transferWords: WordList,
    val codeRx: String,
    val notAskingRx: String,
    val replyRx: String,
    val ibanRx: String,
    val linkRx: String,
    val phoneRx: String,
    val shorteners: List<String>,
    val riskyTlds: List<String>,
    val uaeContext: List<String>,
    val blocklist: Blocklist,
    val freeHosts: List<String> = emptyList(),
    val loginRx: String = "",
    val notices: List<Notice> = emptyList(),
) {
    /** The first notice in force on this day, if any. */
    fun activeNotice(day: String): Notice? =
        notices.firstOrNull { it.from <= day && day <= it.until }

    /**
     * uaeDay gives an ISO `YYYY-MM-DD` string, so the plain string comparisons in activeNotice
     * order days correctly.
     */
    companion object {
        /** Today in the UAE, as a `YYYY-MM-DD` date. */
        fun uaeDay(): String =
            LocalDate.now(ZoneId.of("Asia/Dubai")).toString()

        @Suppress("UNCHECKED_CAST")
        private fun obj(v: Any?): Map<String, Any?> = v as? Map<String, Any?> ?: emptyMap()
        private fun list(v: Any?): List<Any?> = v as? List<Any?> ?: emptyList()
        private fun strings(v: Any?): List<String> = list(v).filterIsInstance<String>()

        private fun words(v: Any?): WordList {
            val o = obj(v)
            return WordList(strings(o["en"]), strings(o["ar"]))
        }

        /** Parse a rule pack file (rule_pack.json or the bundled starter_pack.json). */
        fun parse(json: String): RulePack {
            val root = obj(MiniJson.parse(json))
            // In phone_labels, entries whose value is not a string are dropped rather than failing
            // the parse.
            val bl = obj(root["blocklist"])
            // Required fields use hard casts, so a missing or non-string value makes parse throw
            // instead of returning a partial pack. Optional ones use `as?` with a default.
            return RulePack(
                version = root["version"] as? String ?: "",
                note = root["note"] as? String,
                entities = list(root["entities"]).map { raw ->
                    val o = obj(raw)
                    // Only id is required for an entity. A missing or non-string id fails the
                    // whole parse, while the names and category may be null.
                    Entity(
                        id = o["id"] as String,
                        nameEn = o["name_en"] as? String,
                        nameAr = o["name_ar"] as? String,
                        terms = strings(o["terms"]),
                        hosts = strings(o["hosts"]),
                        phones = strings(o["phones"]),
                        senders = strings(o["senders"]),
                        shortTerms = strings(o["short_terms"]),
                        category = o["category"] as? String,
                        never = list(o["never"]).map { n ->
                            val nn = obj(n)
                            // NeverRule takes en, ar and source by position, and any of them may
                            // be null.
                            NeverRule(nn["en"] as? String, nn["ar"] as? String, nn["source"] as? String)
                        },
                    )
                },
                lures = obj(root["lures"]).mapValues { words(it.value) },
                remoteWords = words(root["remote_words"]),
                transferWords = words(root["transfer_words"]),
                codeRx = root["code_rx"] as String,
                notAskingRx = root["not_asking_rx"] as String,
                replyRx = root["reply_rx"] as String,
                ibanRx = root["iban_rx"] as String,
                linkRx = root["link_rx"] as String,
                phoneRx = root["phone_rx"] as String,
                shorteners = strings(root["shorteners"]),
                riskyTlds = strings(root["risky_tlds"]),
                uaeContext = strings(root["uae_context"]),
                blocklist = Blocklist(
                    domains = strings(bl["domains"]),
                    phones = strings(bl["phones"]),
                    phoneLabels =
                        obj(bl["phone_labels"]).mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap(),
                ),
                // Optional in the file.
                freeHosts = strings(root["free_hosts"]),
                loginRx = root["login_rx"] as? String ?: "",
                notices = list(root["notices"]).map { raw ->
                    val o = obj(raw)
                    // Every Notice field is optional. Missing id, texts, from and until become
                    // empty strings, and the why texts stay null.
                    Notice(
                        id = o["id"] as? String ?: "",
                        tEn = o["en"] as? String ?: "",
                        tAr = o["ar"] as? String ?: "",
                        whyEn = o["why_en"] as? String,
                        whyAr = o["why_ar"] as? String,
                        from = o["from"] as? String ?: "",
                        until = o["until"] as? String ?: "",
                    )
                },
            )
        }
    }
}
