package ae.prirato.hami

import ae.prirato.hami.core.CallingCode
import ae.prirato.hami.core.FamilyApps
import ae.prirato.hami.core.FamilyRules
import ae.prirato.hami.core.FamilySms
import ae.prirato.hami.core.FamilyState
import ae.prirato.hami.core.FamilyTrigger
import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract.PhoneLookup
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Family mode: settings and guardians, the saved [FamilyState] run through [FamilyRules],
 * the call, app and SMS triggers, and the alert (guardian SMS plus full-screen warning).
 */
object FamilyMode {
    data class Guardian(val name: String, val phone: String)

    private const val IMM = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    // --- settings -----------------------------------------------------------

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("family", Context.MODE_PRIVATE)
    fun consented(c: Context) = prefs(c).getBoolean("consented", false)
    fun enabled(c: Context) = consented(c) && prefs(c).getBoolean("enabled", false)
    // Written always; it counts only once consent is given.
    fun setEnabled(c: Context, on: Boolean) = prefs(c).edit().putBoolean("enabled", on).apply()
    fun slot(c: Context, i: Int) = Guardian(prefs(c).getString("g${i}_name", "").orEmpty(),
        prefs(c).getString("g${i}_phone", "").orEmpty())
    fun guardians(c: Context) = (1..3).map { slot(c, it) }.filter { cleanPhone(it.phone).isNotEmpty() }
    fun elderName(c: Context) = prefs(c).getString("elder_name", "").orEmpty()
    fun textLang(c: Context) = prefs(c).getString("text_lang", null) ?: if (uiLang(c) == "ar") "ar" else "en"
    fun set(c: Context, key: String): Set<String> = prefs(c).getStringSet(key, null)?.toSet() ?: emptySet()
    fun uiLang(c: Context) = Hami.lang(c)
    fun res(c: Context, lang: String): Resources = c.createConfigurationContext(
        Configuration(c.resources.configuration).apply { setLocale(Locale(lang)) }).resources
    fun has(c: Context, permission: String) =
        c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    fun usageAllowed(c: Context) = try {
        c.getSystemService(AppOpsManager::class.java)?.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.packageName) == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { false }
    fun isDebug(c: Context) = (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    fun cleanPhone(s: String): String {
        val t = FamilySms.asciiDigits(s.trim())
        return (if (t.startsWith("+")) "+" else "") + t.filter { it in '0'..'9' }
    }

    // --- state --------------------------------------------------------------

    fun now() = System.currentTimeMillis()
    fun rules() = FamilyRules()
    fun state(c: Context) = FamilyState.decode(prefs(c).getString("state", null))
    private fun save(c: Context, s: FamilyState) = prefs(c).edit().putString("state", s.encode()).apply()

    // --- calls --------------------------------------------------------------

    fun onIncomingCall(c: Context, number: String) {
        if (!enabled(c)) return
        val contact = fromContact(c, number)
        save(c, rules().callStarted(state(c), now(), contact, CallingCode.of(number, iso(c))))
        if (contact) return
        try { c.startForegroundService(Intent(c, FamilyWatchService::class.java)) }
        catch (_: Exception) { scheduleCheck(c) }
    }

    private fun iso(c: Context) =
        try { c.getSystemService(TelephonyManager::class.java)?.networkCountryIso } catch (_: Exception) { null }

    private fun fromContact(c: Context, number: String): Boolean =
        number.isNotBlank() && has(c, Manifest.permission.READ_CONTACTS) && try {
            c.contentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(PhoneLookup._ID), null, null, null)?.use { it.count > 0 } ?: false
        } catch (_: Exception) { false }

    @Suppress("DEPRECATION")
    fun callActive(c: Context): Boolean = has(c, Manifest.permission.READ_PHONE_STATE) && try {
        (c.getSystemService(TelephonyManager::class.java)?.callState ?: TelephonyManager.CALL_STATE_IDLE) !=
            TelephonyManager.CALL_STATE_IDLE
    } catch (_: SecurityException) { false }

    fun onCallAnswered(c: Context) = save(c, rules().callAnswered(state(c), now()))
    fun onCallEnded(c: Context) = endCall(c, true)

    private fun endCall(c: Context, remind: Boolean) {
        val (s, call) = rules().callEnded(state(c), now())
        save(c, s)
        // Only unknown calls are recorded, so an answered one is worth a report.
        if (remind && call?.answered == true) {
            val r = res(c, uiLang(c))
            post(c, 7102, channel(c), r.getString(R.string.family_report_title), r.getString(R.string.family_report_intro),
                PendingIntent.getActivity(c, 7102, Intent(c, FamilyReportActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), IMM))
        }
    }

    // --- triggers -----------------------------------------------------------

    fun checkApps(c: Context, from: Long, to: Long, now: Long) {
        if (enabled(c) && from <= to && usageAllowed(c)) {
            val ev = c.getSystemService(UsageStatsManager::class.java)?.queryEvents(from, to)
            val e = UsageEvents.Event()
            val pm = c.packageManager
            val (bOn, bOff, rOn, rOff) = listOf("bank_on", "bank_off", "remote_on", "remote_off").map { set(c, it) }
            while (ev != null && ev.hasNextEvent()) {
                ev.getNextEvent(e)
                if (e.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
                val pkg = e.packageName
                val label = try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() } catch (_: Exception) { pkg }
                event(c, FamilyApps.kind(pkg, label, bOn, bOff, rOn, rOff) ?: continue, e.timeStamp, now)
            }
        }
        prefs(c).edit().putLong("last_scan", to).apply()
    }

    fun onSms(c: Context, body: String) {
        if (!enabled(c)) return
        val t = now()
        event(c, FamilySms.kind(body) ?: return, t, t)
    }

    fun onReportYes(c: Context) {
        if (!enabled(c)) return
        val t = now()
        event(c, FamilyTrigger.REPORT_YES, t, t)
    }

    private fun event(c: Context, trigger: FamilyTrigger, at: Long, now: Long) {
        val d = rules().onEvent(state(c), trigger, at, now)
        save(c, d.state)
        if (d.fire) alert(c, trigger, d.call?.cc.orEmpty(), at, ctx = c)
    }

    /** One watch tick: end a call the phone no longer shows, then scan apps since the last scan. */
    fun catchUp(c: Context, fromReport: Boolean) {
        val now = now()
        if (rules().openCall(state(c), now) != null && !callActive(c)) endCall(c, !fromReport)
        val last = prefs(c).getLong("last_scan", 0L).takeIf { it > 0 }
            ?: state(c).calls.filter { rules().inWindow(it, now) }.minOfOrNull { it.start } ?: now
        checkApps(c, last, now, now)
    }

    fun scheduleCheck(c: Context) {
        c.getSystemService(JobScheduler::class.java)?.schedule(
            JobInfo.Builder(7727, ComponentName(c, FamilyCheckJobService::class.java))
                .setMinimumLatency(60_000L).setOverrideDeadline(120_000L).build())
    }

    fun watchNotification(c: Context): Notification =
        Notification.Builder(c, channel(c, "family_watch", NotificationManager.IMPORTANCE_LOW))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(res(c, uiLang(c)).getString(R.string.family_watching))
            .setOngoing(true).build()

    // --- alert --------------------------------------------------------------

    fun alert(c: Context, trigger: FamilyTrigger, cc: String, at: Long,
              demo: Boolean = false, sendRealSms: Boolean = true, ctx: Context? = null) {
        val text = guardianText(c, textLang(c), trigger, cc, at, demo)
        val id = send(c, text, sendRealSms)
        val i = Intent(c, FamilyWarningActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("family_trigger", trigger.wire).putExtra("family_alert_id", id)
            .putExtra("family_text", text).putExtra("family_demo", demo)
        val r = res(c, uiLang(c))
        post(c, 7101, channel(c), r.getString(R.string.family_warn_title), r.getString(reasonRes(trigger)),
            PendingIntent.getActivity(c, 7101, i, IMM), full = true)
        if (ctx is Activity) ctx.startActivity(i)
    }

    /** The setup's test message to the guardians. */
    fun sendTest(c: Context) {
        send(c, guardianText(c, textLang(c), FamilyTrigger.BANK_APP,
            CallingCode.of("0", iso(c)), now(), true), true)
    }

    /** Sends [text] to every guardian under a new alert id; `prefill` where it can't be sent. */
    private fun send(c: Context, text: String, real: Boolean): Long {
        val id = now()
        val gs = guardians(c)
        val ok = real && gs.isNotEmpty() && has(c, Manifest.permission.SEND_SMS)
        prefs(c).edit().putLong("alert_id", id).putString("alert_text", text)
            .putString("alert_status", if (ok) "sending" else "prefill").apply()
        if (!ok) return id
        try {
            @Suppress("DEPRECATION")
            val sm = (try { c.getSystemService(SmsManager::class.java) } catch (_: Exception) { null }) ?: SmsManager.getDefault()
            val parts = try { sm.divideMessage(text) } catch (_: Exception) { null } ?: arrayListOf(text)
            var n = 0
            fun sent() = PendingIntent.getBroadcast(c, 7200 + n++,
                Intent(c, FamilySmsStatusReceiver::class.java).putExtra("family_alert_id", id), IMM)
            for (g in gs) {
                val to = cleanPhone(g.phone)
                if (parts.size > 1) sm.sendMultipartTextMessage(to, null, parts, ArrayList(parts.map { sent() }), null)
                else sm.sendTextMessage(to, null, text, sent(), null)
            }
        } catch (_: Exception) {
            prefs(c).edit().putString("alert_status", "failed").apply()
            postPrefillPrompt(c)
        }
        return id
    }

    fun guardianText(c: Context, lang: String, trigger: FamilyTrigger, cc: String, at: Long, test: Boolean): String {
        val r = res(c, lang)
        val t = r.getString(R.string.family_sms).replace("{name}", elderName(c))
            .replace("{event}", r.getString(eventRes(trigger))).replace("{cc}", cc.ifBlank { "?" })
            .replace("{time}", DateTimeFormatter.ofPattern("HH:mm", Locale.US)
                .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())))
        return if (test) r.getString(R.string.family_demo_prefix).trimEnd() + " " + t else t
    }

    fun reasonRes(trigger: FamilyTrigger) = when (trigger) {
        FamilyTrigger.CODE_SMS -> R.string.family_reason_code_sms
        FamilyTrigger.BANK_SMS -> R.string.family_reason_bank_sms
        FamilyTrigger.BANK_APP -> R.string.family_reason_bank_app
        FamilyTrigger.REMOTE_APP -> R.string.family_reason_remote_app
        FamilyTrigger.REPORT_YES -> R.string.family_reason_report_yes
    }

    private fun eventRes(trigger: FamilyTrigger) = when (trigger) {
        FamilyTrigger.CODE_SMS -> R.string.family_event_code_sms
        FamilyTrigger.BANK_SMS -> R.string.family_event_bank_sms
        FamilyTrigger.BANK_APP -> R.string.family_event_bank_app
        FamilyTrigger.REMOTE_APP -> R.string.family_event_remote_app
        FamilyTrigger.REPORT_YES -> R.string.family_event_report_yes
    }

    fun smsIntent(c: Context, text: String) = Intent(Intent.ACTION_SENDTO,
        Uri.parse("smsto:" + guardians(c).joinToString(";") { cleanPhone(it.phone) })).putExtra("sms_body", text)

    /** Notification 7104: opens the SMS app with the current alert's text. */
    fun postPrefillPrompt(c: Context) {
        val text = prefs(c).getString("alert_text", "").orEmpty()
        post(c, 7104, channel(c), res(c, uiLang(c)).getString(R.string.family_prefilled), text,
            PendingIntent.getActivity(c, 7104, smsIntent(c, text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), IMM))
    }

    // --- notifications ------------------------------------------------------

    private fun channel(c: Context, id: String = "family", importance: Int = NotificationManager.IMPORTANCE_HIGH): String {
        c.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(id, "Family", importance))
        return id
    }

    private fun post(c: Context, id: Int, ch: String, title: String, text: String, pi: PendingIntent, full: Boolean = false) {
        val b = Notification.Builder(c, ch).setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title).setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(!full)
        if (full) b.setCategory(Notification.CATEGORY_ALARM).setFullScreenIntent(pi, true)
        try { c.getSystemService(NotificationManager::class.java)?.notify(id, b.build()) } catch (_: SecurityException) {}
    }
}
