/*
 * Sorts one message, with its optional link, number, sender and channel, into a single verdict
 * kind, with matching English and Arabic reasons drawn only from the rule pack. classify pulls
 * links, hosts and phone numbers from the input and computes flags for lures, code requests,
 * remote access, transfers and reply tricks. It then runs the checks in a fixed order: blocklist,
 * free-hosting login, claimed entity, confirmed official, structural lure, hidden link and no
 * signs; the first check that returns decides the verdict. claims supplies the claimed entity, and
 * off builds the official contact block attached to a verdict. isBlocked and isBlockedHost apply
 * the same blocklist rules on their own.
 */
package ae.prirato.hami.core

/**
 * The decision engine. One input (the message text + optional structured
 * fields), one authority: the rule pack + official list. Same inputs → same
 * class + reasons, with evidence in English and Arabic.
 *
 * Classes: OFFICIAL · SCAM · SUSPICIOUS · HIDDEN_LINK · NO_SIGNS.
 * Conservative by design: never OFFICIAL on a mere name mention (only on
 * confirmed ownership), never SCAM on softer signs alone.
 */
class Classifier(val pack: RulePack) {

    // --- helpers -----------------------------------------------------------
    private val arabic = "[\u0600-\u06ff]"

    /**
     * True when any English word appears as a substring of the lowercased text, or any Arabic word
     * appears unchanged. There is no word boundary, so "pay" also matches "payment".
     */
    private fun any(text: String, w: WordList): Boolean {
        val low = text.lowercase()
        if (w.en.any { low.contains(it.lowercase()) }) return true
        return w.ar.any { text.contains(it) }
    }

    private fun hostOfficial(h: String, e: Entity): Boolean =
        e.hosts.any { h == it || h.endsWith(".$it") }

    /**
     * Returns, in pack order, every entity with at least one term found as a whole word. classify
     * uses only the first.
     */
    fun claims(text: String): List<Entity> {
        val low = text.lowercase()
        // Short terms count only when some context word appears anywhere in the text.
        val hasCtx = pack.uaeContext.any { low.contains(it.lowercase()) }
        return pack.entities.filter { e ->
            e.terms.any { t ->
                when {
                    // A short term needs the context flag and no Latin letter directly before or
                    // after it.
                    t in e.shortTerms ->
                        hasCtx && Rx.found("(?<![A-Za-z])${Rx.esc(t)}(?![A-Za-z])", text)
                    // Any term containing an Arabic letter takes this branch: it allows an
                    // optional "ال" prefix and requires that no Arabic letter touch either side.
                    Rx.found(arabic, t) ->
                        Rx.found("(?<!$arabic)(ال)?${Rx.esc(t)}(?!$arabic)", text)
                    else ->
                        Rx.found("(?<![A-Za-z])${Rx.esc(t)}(?![A-Za-z])", text, true)
                }
            }
        }
    }

    /**
     * Returns null for a null entity. Otherwise it keeps at most 6 hosts and 4 phones and shows
     * each phone with a leading "+".
     */
    private fun off(e: Entity?): Verdict.Official? = e?.let {
        Verdict.Official(it.id, it.nameEn, it.nameAr,
            it.hosts.take(6), it.phones.take(4).map { p -> "+$p" })
    }

    // --- main classify -----------------------------------------------------
    fun classify(text: String = "", sender: String = "",
                 url: String = "", phone: String = "", channel: String = ""): Verdict {

        // Links and numbers are searched in text, url and phone joined by spaces. The lure, code,
        // remote and transfer checks below look at text only.
        val blob = listOf(text, url, phone).filter { it.isNotEmpty() }.joinToString(" ")
        val links = Rx.all(pack.linkRx, blob, true)
            .filter { !Rx.found("\\.(png|jpe?g|gif|pdf)$", it, true) && Norm.host(it).contains('.') }
        // Hosts and phones are deduplicated, so each is judged and reported once.
        val hosts = links.map { Norm.host(it) }.distinct()
        val phones = Rx.all(pack.phoneRx, blob).map { Norm.phone(it) }.distinct()

        // Holds the lure keys whose words occur. The code below tests the keys "payment", "shop"
        // and "support".
        val lureKinds = pack.lures.filter { (_, w) -> any(text, w) }.keys
        // A code pattern does not count when notAskingRx also matches, for example in a text
        // warning the reader not to share a code.
        val asksCode = Rx.found(pack.codeRx, text) && !Rx.found(pack.notAskingRx, text)
        val remote = any(text, pack.remoteWords)
        val iban = Rx.found(pack.ibanRx, text)
        val transfer = iban || any(text, pack.transferWords)
        val replyY = Rx.found(pack.replyRx, text)

        val bl = pack.blocklist
        val blDomains = bl.domains.toSet()
        val blPhones = bl.phones.toSet()
        val claim = claims(text)
        // When several entities match, only the first in pack order is judged.
        val claimed = claim.firstOrNull()
        val reasons = mutableListOf<String>()
        val reasonsAr = mutableListOf<String>()
        // Adds to both lists together, so English and Arabic reasons keep the same index.
        fun say(en: String, ar: String) { reasons.add(en); reasonsAr.add(ar) }
        // Copies the reasons at call time; anything said afterwards is not included.
        fun out(k: Verdict.Kind, o: Entity?) =
            Verdict(k, reasons.toList(), reasonsAr.toList(), o?.id, off(o))

        // 0. Absolute blocklist — a confirmed scam link/number is a scam.
        for (h in hosts) {
            // The first blocklisted host, matched exactly or as a subdomain, ends the check with
            // SCAM and is the only host named.
            if (h in blDomains || blDomains.any { h.endsWith(".$it") }) {
                say("the link $h is on the confirmed scam list",
                    "الرابط $h على قائمة الاحتيال المؤكدة")
                return out(Verdict.Kind.SCAM, claimed)
            }
        }
        // A phone is blocked only on an exact match of its normalized form.
        for (p in phones) if (p in blPhones) {
            say("the number +$p is on the confirmed scam list",
                "الرقم +$p على قائمة الاحتيال المؤكدة")
            return out(Verdict.Kind.SCAM, claimed)
        }

        // a free-hosting page asking you to log in is treated as a scam:
        // anyone can create such a page.
        if (hosts.any { h -> pack.freeHosts.any { h == it || h.endsWith(".$it") } }) {
            // Only the first free-hosting host is named.
            val free = hosts.first { h ->
                pack.freeHosts.any { h == it || h.endsWith(".$it") }
            }
            // An empty loginRx turns this check off. A free host without a login request falls
            // through to the later checks.
            if (pack.loginRx.isNotEmpty() && Rx.found(pack.loginRx, text)) {
                say("$free is a free hosting page anyone can make, and it asks you to log in",
                    "$free صفحة على استضافة مجانية يستطيع أي أحد إنشاءها، وتطلب منك تسجيل الدخول")
                return out(Verdict.Kind.SCAM, claimed)
            }
        }

        // Soft signs (never produce OFFICIAL).
        val sigEn = mutableListOf<String>(); val sigAr = mutableListOf<String>()
        // Soft signs are collected apart from the reasons so they can follow the entity-specific
        // reasons on the claimed path, or be added later when nothing is claimed.
        if (remote) {
            sigEn.add("it asks you to install a remote access app (hang up; no real service asks this)")
            sigAr.add("تطلب منك تثبيت تطبيق تحكم عن بعد (أغلق الخط؛ لا تطلب أي خدمة حقيقية ذلك)")
        }
        if (asksCode) {
            sigEn.add("it asks for a one time code or card security code (official entities never ask for codes)")
            sigAr.add("تطلب رمز تحقق أو رمز أمان البطاقة (الجهات الرسمية لا تطلب الرموز أبدا)")
        }
        if (replyY) {
            sigEn.add("it asks you to reply Y or 1, a trick that makes the link tappable")
            sigAr.add("تطلب منك الرد بحرف Y أو رقم 1، وهي حيلة لجعل الرابط قابلا للضغط")
        }
        // A transfer counts only together with the "shop" lure.
        if (transfer && "shop" in lureKinds) {
            sigEn.add("it asks for a deposit or advance by bank transfer before you see the item (a common sign in impersonation of official services and fake offers: the money goes to a personal account)")
            sigAr.add("تطلب عربونا أو دفعة مقدمة بتحويل بنكي قبل أن ترى السلعة (علامة شائعة في انتحال صفة الخدمات الرسمية والعروض الوهمية: يذهب المال إلى حساب شخصي)")
        }

        // CLASS A — impersonation of a claimed entity.
        if (claimed != null) {
            val en = claimed.nameEn ?: claimed.id
            // The Arabic name falls back to the English name, then to the id.
            val ar = claimed.nameAr ?: claimed.nameEn ?: claimed.id
            val badHosts = hosts.filter { !hostOfficial(it, claimed) }
            // A phone must match an official number exactly; there is no suffix rule as there is
            // for hosts.
            val badPhones = phones.filter { it !in claimed.phones }
            // True only on the "whatsapp" channel, for a bank, exchange or finance entity, and
            // when the message asks for a code or carries any lure.
            val bankOnWA = channel == "whatsapp" &&
                (claimed.category ?: "") in setOf("bank", "exchange", "finance") &&
                (asksCode || lureKinds.isNotEmpty())

            badHosts.firstOrNull()?.let {
                say("it says it is $en, but $it is not on $en's official list",
                    "تقول إنها من $ar، لكن $it ليس على القائمة الرسمية")
            }
            badPhones.firstOrNull()?.let {
                say("it says it is $en, but +$it is not on our list of its official numbers",
                    "تقول إنها من $ar، لكن الرقم +$it ليس على قائمتنا لأرقامها الرسمية")
            }
            // Strips a case-insensitive "AD-" prefix and lowercases the sender, so "AD-XBank "
            // becomes "xbank".
            val s = sender.trim().replace(Regex("(?i)^ad-"), "").trim().lowercase()
            // Skipped when the sender is empty, the entity lists no senders, or the sender looks
            // like a phone number, such as "+971 50 123 4567".
            if (sender.isNotEmpty() && claimed.senders.isNotEmpty() &&
                s !in claimed.senders.map { it.lowercase() } && !Rx.whole("\\+?\\d[\\d\\s-]{6,}", sender)) {
                say("the sender $sender is not on $en's published sender list",
                    "المرسل $sender ليس على قائمة المرسلين المنشورة")
            }
            if ("payment" in lureKinds) {
                say("it pushes you to pay or act now (a fine, toll, fee, parcel or suspension)",
                    "تضغط عليك للدفع أو التصرف فورا (مخالفة أو رسوم أو طرد أو إيقاف)")
            }
            // Soft signs are placed after the entity-specific reasons.
            reasons.addAll(sigEn); reasonsAr.addAll(sigAr)
            if (bankOnWA) {
                say("banks in the UAE may not use WhatsApp for financial services or codes since 30 April 2026",
                    "لا يجوز للبنوك في الإمارات استخدام واتساب للخدمات المالية أو الرموز منذ 30 أبريل 2026")
            }
            // Only the entity's first "never" advice is added.
            if (badHosts.isNotEmpty() || badPhones.isNotEmpty() || remote || asksCode) {
                claimed.never.firstOrNull()?.let { r ->
                    say("official advice: ${r.en ?: ""}", "إرشاد رسمي: ${r.ar ?: r.en ?: ""}")
                }
            }
            // A foreign link that also uses the lures of an attack crosses the
            // line to scam (a payment lure, a code request, a reply trick, a URL shortener).
            if (badHosts.isNotEmpty()) {
                // An off-list host together with a payment lure, a code request, a reply trick or
                // a shortener is escalated to SCAM.
                if ("payment" in lureKinds || asksCode || replyY) return out(Verdict.Kind.SCAM, claimed)
                if (badHosts.any { it in pack.shorteners }) return out(Verdict.Kind.SCAM, claimed)
            }
            if (remote || asksCode) {
                // Remote access or a code request together with any off-list host or number is
                // SCAM; with a support lure or bankOnWA it is SCAM even without one.
                if (badHosts.isNotEmpty() || badPhones.isNotEmpty()) return out(Verdict.Kind.SCAM, claimed)
                if ("support" in lureKinds || bankOnWA) return out(Verdict.Kind.SCAM, claimed)
            }
            // Any remaining mismatch or request is SUSPICIOUS.
            if (badHosts.isNotEmpty() || badPhones.isNotEmpty() || remote || asksCode) {
                return out(Verdict.Kind.SUSPICIOUS, claimed)
            }
            // OFFICIAL here carries a new single reason instead of the collected ones. A claim
            // with no links or numbers falls through to the later checks.
            if (hosts.isNotEmpty() || phones.isNotEmpty()) {
                return Verdict(Verdict.Kind.OFFICIAL,
                    listOf("every link and number belongs to $en"),
                    listOf("كل الروابط والأرقام تابعة لـ$ar"), claimed.id, off(claimed))
            }
        }

        // CLASS O — confirmed-official content (needs entities + on-list links).
        if (hosts.isNotEmpty() && pack.entities.isNotEmpty() && !remote && !asksCode && !transfer &&
            phones.all { p -> pack.entities.any { p in it.phones } }) {
            // Every host and number must belong to some entity. The owner of the first host is
            // reported even when the hosts belong to different entities.
            val owners = hosts.map { h -> pack.entities.firstOrNull { hostOfficial(h, it) } }
            // Every host must have an owner, but they may belong to different entities.
            if (owners.all { it != null }) {
                // owners[0] is non-null because of the check just above it.
                val o = owners[0]!!; val en = o.nameEn ?: o.id; val ar = o.nameAr ?: o.id
                return Verdict(Verdict.Kind.OFFICIAL,
                    listOf("every link is on $en's official list"),
                    listOf("كل الروابط على القائمة الرسمية لـ$ar"), o.id, off(o))
            }
        }

        // soft signs were already added on the claimed-entity path
        if (claimed == null) {
            reasons.addAll(sigEn); reasonsAr.addAll(sigAr)
        }

        // CLASS B — scam content by structure: lure + link on a risky TLD or shortener.
        if (remote && ("support" in lureKinds || "payment" in lureKinds)) return out(Verdict.Kind.SCAM, null)
        // The TLD is whatever follows the last dot, so "pay.example.xyz" is tested as "xyz"; a
        // shortener host also counts as risky.
        val risky = hosts.filter { it.substringAfterLast('.') in pack.riskyTlds || it in pack.shorteners }
        // Only the first risky host is named.
        if (lureKinds.isNotEmpty() && risky.isNotEmpty()) {
            say("lure words with a risky link (${risky[0]})", "كلمات استدراج مع رابط خطر (${risky[0]})")
            return out(Verdict.Kind.SUSPICIOUS, null)
        }

        // CLASS C — hidden link (a URL shortener hides the real address).
        // Never overridden to HIDDEN_LINK when the full attack pattern is present.
        if (remote || asksCode || replyY || (transfer && "shop" in lureKinds)) return out(Verdict.Kind.SUSPICIOUS, null)
        // Reached only when no soft sign applies, because those cases have already returned
        // SUSPICIOUS.
        hosts.firstOrNull { it in pack.shorteners }?.let { sh ->
            return Verdict(Verdict.Kind.HIDDEN_LINK,
                listOf("hidden link ($sh): the real address is hidden, so check before tapping"),
                listOf("رابط مخفي ($sh): العنوان الحقيقي مخفي، فتحقق قبل الضغط"),
                claimed?.id, off(claimed))
        }
        // A claimed entity with no links, numbers or signs still ends here, and keeps its id and
        // official block.
        return Verdict(Verdict.Kind.NO_SIGNS,
            listOf("no known scam signs; a new scam can still pass, so never tap links in messages"),
            listOf("لا علامات احتيال معروفة؛ قد يمر احتيال جديد، فلا تضغط الروابط في الرسائل"),
            claimed?.id, off(claimed))
    }

    /**
     * Blocked only when the normalized number equals a blocklist entry exactly.
     */
    fun isBlocked(phone: String) = Norm.phone(phone) in pack.blocklist.phones

    fun isBlockedHost(host: String): Boolean {
        val h = Norm.host(host)
        // Uses the same exact-or-subdomain rule as the blocklist check in classify.
        return pack.blocklist.domains.any { h == it || h.endsWith(".$it") }
    }
}
