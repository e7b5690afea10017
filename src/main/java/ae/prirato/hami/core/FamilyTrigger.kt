package ae.prirato.hami.core

/** The local triggers, each with its wire name. */
enum class FamilyTrigger(val wire: String) {
    CODE_SMS("code_sms"),
    BANK_SMS("bank_sms"),
    BANK_APP("bank_app"),
    REMOTE_APP("remote_app"),
    REPORT_YES("report_yes");

    companion object {
        /**
         * Returns null for an unknown wire name.
         */
        fun of(w: String): FamilyTrigger? = values().firstOrNull { it.wire == w }
    }
}
