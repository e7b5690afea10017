/*
 * Classifies an installed app as a bank app or a remote-access app from its package and label.
 * kind() checks the user's on sets first, then the built-in looksRemote and looksBank checks, so
 * remote wins over bank at each stage.
 */
package ae.prirato.hami.core

// What counts as a bank or remote-access app.
object FamilyApps {

    /**
     * These are matched as plain substrings, so "pay" also hits any label containing it, such as
     * "paypal".
     */
    val BANK_WORDS_EN = listOf("bank", "banking", "pay", "wallet", "money", "exchange", "finance", "card")
    val BANK_WORDS_AR = listOf("بنك", "مصرف", "محفظة", "دفع", "صرافة")

    // Names of four characters or fewer match as whole words only.
    val UAE_NAMES = listOf(
        "ENBD", "Emirates NBD", "ADCB", "FAB", "Mashreq", "ADIB",
        "DIB", "RAKBANK", "CBD", "NBF", "Emirates Islamic", "Wio", "Liv",
        "e& money", "Payit",
    )

    // Known remote/screen-sharing apps.
    val REMOTE_PACKAGES = setOf(
        "com.anydesk.anydeskandroid",
        "com.teamviewer.quicksupport.market",
        "com.teamviewer.teamviewer.market.mobile",
        "com.carriez.flutter_hbb",
        "com.sand.airdroid",
        "com.sand.airmirror",
        "com.google.chromeremotedesktop",
    )
    val REMOTE_WORDS = listOf(
        "AnyDesk", "TeamViewer", "QuickSupport", "RustDesk", "AirDroid", "AirMirror",
        "Remote Desktop", "Splashtop", "remote support", "screen share",
    )

  // short forms can't hide inside a longer word
    private fun whole(label: String, w: String): Boolean =
        Regex("(?<![\\p{L}\\p{N}])${Regex.escape(w.lowercase())}(?![\\p{L}\\p{N}])").containsMatchIn(label)

    fun looksBank(label: String): Boolean {
        val l = label.lowercase()
        if (BANK_WORDS_EN.any { l.contains(it) }) return true
        // Each Arabic word is expanded by FamilySms.arForms, and every resulting form is tried as
        // a substring.
        if (BANK_WORDS_AR.flatMap(FamilySms::arForms).any { l.contains(it) }) return true
        // For example, "FAB" matches "FAB Mobile" but not "fabric", while a longer name like
        // "Mashreq" matches anywhere in the label.
        return UAE_NAMES.any { if (it.length <= 4) whole(l, it) else l.contains(it.lowercase()) }
    }

    fun looksRemote(pkg: String, label: String): Boolean {
        val l = label.lowercase()
        return pkg in REMOTE_PACKAGES || REMOTE_WORDS.any { l.contains(it.lowercase()) }
    }

    // Explicit on/off sets take precedence over the built-in checks
    fun kind(
        pkg: String, label: String,
        bankOn: Set<String>, bankOff: Set<String>, remoteOn: Set<String>, remoteOff: Set<String>,
    ): FamilyTrigger? = when {
        pkg in remoteOn -> FamilyTrigger.REMOTE_APP
        pkg in bankOn -> FamilyTrigger.BANK_APP
        // An off entry only skips the built-in check, so a package in remoteOff can still be
        // classed as a bank app by the next branch.
        pkg !in remoteOff && looksRemote(pkg, label) -> FamilyTrigger.REMOTE_APP
        pkg !in bankOff && looksBank(label) -> FamilyTrigger.BANK_APP
        else -> null
    }
}
