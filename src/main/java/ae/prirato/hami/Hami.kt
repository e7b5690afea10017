/*
 * Holds app-wide helpers built on the SharedPreferences file "hami": language choice and localized
 * contexts, the rule pack behind the call classifier, a small HTTP client and a line-based log of
 * user reports. The rule pack is read from a downloaded file when present, else from the bundled
 * asset, and parsed into a Classifier cached by content. sendReport posts a report and stores it
 * as queued; refreshReports later polls each non-final report, writes back new status and
 * messages, and notifies when one becomes confirmed. Network calls block, so callers must run them
 * off the main thread.
 */
package ae.prirato.hami

import ae.prirato.hami.core.Classifier
import ae.prirato.hami.core.MiniJson
import ae.prirato.hami.core.RulePack
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Shared state and helpers: settings, rule pack, HTTP, report log and
 * notifications, in plain HttpURLConnection.
 */
object Hami {
    private const val PREFS = "hami"
    // report log field separator: the ASCII unit separator, which no field holds
    private const val SEP = "\u001f"

    val LANGS = listOf(
        "en" to "English",
        "ar" to "العربية",
        "tl" to "Tagalog",
    )

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun server(c: Context): String = prefs(c).getString("server", "http://192.168.1.10:8100")!!
    fun lang(c: Context): String {
        val p = prefs(c)
        // An explicit "lang" string wins; otherwise a stored "arabic" boolean picks "ar" or "en";
        // otherwise the device language is used.
        p.getString("lang", null)?.let { return it }
        if (p.contains("arabic")) return if (p.getBoolean("arabic", false)) "ar" else "en"
        var d = Locale.getDefault().language
        if (d == "") d = ""
        // Device languages outside LANGS fall back to English, e.g. a French device gives "en".
        return if (LANGS.any { it.first == d }) d else "en"
    }
    fun arabic(c: Context): Boolean = lang(c) == "ar"
    // Context whose resources and layout direction follow the chosen language.
    fun localized(base: Context): Context {
        // Copies the current configuration so only locale and layout direction change; "ar" thus
        // yields a right-to-left layout.
        val conf = Configuration(base.resources.configuration)
        val loc = Locale(lang(base))
        conf.setLocale(loc)
        conf.setLayoutDirection(loc)
        return base.createConfigurationContext(conf)
    }

    // rule pack: bundled starter, updated from the server and cached
    private fun packFile(c: Context): File = File(c.filesDir, "rule_pack.json")

    // Parse the pack once per distinct content; later calls reuse the
    // cached Classifier.
    @Volatile private var cached: Pair<String, Classifier>? = null
    fun classifier(c: Context): Classifier {
        val raw = packFile(c).takeIf { it.exists() }?.readText()
            ?: c.assets.open("starter_pack.json").bufferedReader().use { it.readText() }
        // The key is the hash of the pack text, so a file with different content makes the next
        // call parse again.
        val key = raw.hashCode().toString()
        cached?.takeIf { it.first == key }?.let { return it.second }
        return Classifier(RulePack.parse(raw)).also { cached = key to it }
    }

    /** Downloads the rule pack, stores it and returns the pack version. */
    fun updateLists(c: Context): String {
        val body = http("GET", "${server(c).trimEnd('/')}/api/app/v1/rules", null)
        // Parsing happens before the write, so a body that RulePack.parse rejects by throwing
        // leaves the stored pack untouched.
        val p = RulePack.parse(body)
        packFile(c).writeText(body)
        cached = null   // invalidate — don't serve stale rules under the new pack
        return p.version
    }

    // minimal HTTP: optional JSON body, returns the response text, throws on non-2xx
    fun http(method: String, url: String, json: String?): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 8000; readTimeout = 15000
            if (json != null) {
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(json.toByteArray()) }
            }
        }
        // Reading responseCode sends the request; a 2xx reads the body, otherwise the error
        // stream, which may be null and then gives an empty string.
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) throw RuntimeException("HTTP $code")
        return text
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled; a"b becomes "a\"b".
     */
    fun jsonString(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r") + "\""

    // local report log (for tracking confirmations)
    data class Report(val id: String, val preview: String, var status: String,
                      var msgEn: String, var msgAr: String)
    fun reports(c: Context): MutableList<Report> {
        val raw = prefs(c).getString("reports", "") ?: ""
        /**
         * Blank lines and lines that do not split into exactly five fields are dropped rather than
         * failing the whole load.
         */
        return raw.lines().filter { it.isNotBlank() }.mapNotNull {
            val f = it.split(SEP)
            if (f.size == 5) Report(f[0], f[1], f[2], f[3], f[4]) else null
        }.toMutableList()
    }
    fun saveReports(c: Context, list: List<Report>) = prefs(c).edit()
        .putString("reports", list.joinToString("\n") {
            listOf(it.id, it.preview, it.status, it.msgEn, it.msgAr)
                .joinToString(SEP) { f -> f.replace("\n", " ").replace("\r", " ") }
        }).apply()

    /** Sends a report with the user's consent. Returns the report id. */
    fun sendReport(c: Context, text: String, sender: String): String {
        val j = http("POST", "${server(c).trimEnd('/')}/api/app/v1/report",
            """{"text":${jsonString(text)},"sender":${jsonString(sender)},"consent":true}""")
        val o = MiniJson.parse(j) as Map<*, *>
        val id = o["id"].toString()
        // New reports go to index 0, so the log is newest first; only the first 80 characters of
        // the text are kept as preview.
        val list = reports(c).apply { add(0, Report(id, text.take(80), "queued",
            "Queued for a check from inside the UAE.", "في طابور الفحص من داخل الإمارات.")) }
        saveReports(c, list)
        return id
    }

    /** Pull fresh outcomes for non-final reports + notify on confirmations. */
    fun refreshReports(c: Context) {
        val list = reports(c)
        for (r in list) {
            // These statuses are final, so such reports are not polled again.
            if (r.status in setOf("confirmed", "cleared", "official", "no_links")) continue
            val o = try {
                MiniJson.parse(http("GET",
                    "${server(c).trimEnd('/')}/api/app/v1/report/${r.id}", null)
                ) as Map<*, *>
            } catch (_: Exception) { continue }
            val was = r.status
            // Fields missing from the response keep their previous values.
            r.status = o["status"]?.toString() ?: r.status
            r.msgEn = o["message_en"]?.toString() ?: r.msgEn
            r.msgAr = o["message_ar"]?.toString() ?: r.msgAr
            // Notifies only on the change into confirmed, in the user's chosen language.
            if (r.status == "confirmed" && was != "confirmed")
                notify(c, if (arabic(c)) r.msgAr else r.msgEn)
        }
        saveReports(c, list)
    }

    fun notify(c: Context, text: String) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not add a second one, so repeating this on
        // every call leaves one channel.
        nm.createNotificationChannel(NotificationChannel("hami", "Zero-Scam", NotificationManager.IMPORTANCE_HIGH))
        val n = Notification.Builder(c, "hami")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(c.getString(R.string.app_name)).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text)).setAutoCancel(true).build()
        // Using the text's hash as the id makes a repeat of the same text replace the earlier
        // notification; a SecurityException from posting is swallowed.
        try { nm.notify(text.hashCode(), n) } catch (_: SecurityException) {}
    }
}
