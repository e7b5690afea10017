package ae.prirato.hami

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract.PhoneLookup
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSmsManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = app.getString(id)
    private val CODE = "Your verification code is 482913"
    private val p get() = FamilyMode.prefs(app)
    private fun sm(c: Context): ShadowSmsManager = shadowOf(c.getSystemService(SmsManager::class.java))
    private fun View.b(t: String) = all().first { it is Button && it.text == t }
    private fun adv(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun nm() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun fam() {
        p.edit().putBoolean("consented", true).putBoolean("enabled", true).putString("g1_name", "Sara")
            .putString("g1_phone", "+971501234567").putString("elder_name", "Mariam").putString("text_lang", "en").apply()
        shadowOf(app).grantPermissions(SEND_SMS)
    }

    // The sent result the system broadcasts for the last SMS sent from [c].
    private fun result(c: Context, code: Int) { sm(c).lastSentTextMessageParams.sentIntent.send(app, code, null); idle() }

    // Consent opens the form and checklist; fields saved; no own name refused; test SMS prefilled, then sent.
    @Test fun setupConsentFormAndTestMessage() {
        val c = Robolectric.buildActivity(FamilySetupActivity::class.java).setup()
        val a = c.get()
        val v = a.window.decorView
        assertTrue(s(R.string.family_consent) in v.texts())
        v.click(s(R.string.family_agree))
        assertTrue(FamilyMode.enabled(app))
        assertEquals(FamilyChecklistActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        v.byHint(s(R.string.family_name)).text = "Sara"
        v.byHint(s(R.string.family_phone)).text = "+971 50 123 4567"
        v.b(Hami.LANGS.first { it.first == "ar" }.second).performClick()
        val me = v.byHint(s(R.string.family_your_name)) as EditText
        v.click(s(R.string.family_send_test))
        assertEquals(s(R.string.family_your_name), me.error)
        assertNull(p.getString("alert_status", null))
        c.pause().resume()
        assertEquals(FamilyMode.Guardian("Sara", "+971 50 123 4567"), FamilyMode.slot(app, 1))
        assertEquals(1, FamilyMode.guardians(app).size)
        assertEquals("ar", FamilyMode.textLang(app))
        me.setText("Mariam")
        v.click(s(R.string.family_send_test))
        assertEquals("Mariam", FamilyMode.elderName(app))
        assertEquals("prefill", p.getString("alert_status", ""))
        assertTrue(s(R.string.family_prefilled) in v.texts())
        shadowOf(app).grantPermissions(SEND_SMS)
        v.click(s(R.string.family_send_test))
        val m = sm(a).lastSentTextMessageParams
        assertEquals("+971501234567", m.destinationAddress)
        assertTrue(m.text.contains("Mariam"))
        result(a, Activity.RESULT_OK)
        c.pause().resume()
        assertTrue(s(R.string.family_sent) in v.texts())
    }

    // A granted permission is done; a missing one is asked for.
    @Test fun checklistShowsDoneAndAsksForMissing() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val a = Robolectric.buildActivity(FamilyChecklistActivity::class.java).setup().get()
        val v = a.window.decorView
        val done = v.b(s(R.string.family_perm_contacts))
        assertFalse(done.isEnabled)
        assertTrue(s(R.string.family_done) in (done.parent as View).texts())
        val mic = v.b(s(R.string.family_perm_microphone))
        assertTrue(s(R.string.family_needed) in (mic.parent as View).texts())
        mic.performClick()
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    // Unknown call starts the watch; a bank app in its tick alerts once; the sent result shows on the warning.
    @Test fun watchBankAppAlertsOnceAndShowsSent() {
        fam()
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.fab.mobile"
            applicationInfo = ApplicationInfo().apply { packageName = "com.fab.mobile"; nonLocalizedLabel = "FAB Mobile" } })
        FamilyMode.onIncomingCall(app, "+447700900123")
        assertEquals(FamilyWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val st = FamilyMode.state(app).calls.single().start
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent("com.fab.mobile", st, ACTIVITY_RESUMED)
        while (FamilyMode.now() <= st) Thread.yield()
        val svc = Robolectric.buildService(FamilyWatchService::class.java).create().startCommand(0, 1).get()
        idle()
        assertEquals(7103, shadowOf(svc).lastForegroundNotificationId)
        val m = sm(svc).lastSentTextMessageParams
        assertEquals("+971501234567", m.destinationAddress)
        for (w in listOf("Mariam", s(R.string.family_event_bank_app), "+44")) assertTrue(m.text, m.text.contains(w))
        val w = shadowOf(nm().getNotification(7101).fullScreenIntent).savedIntent
        assertEquals(FamilyWarningActivity::class.java.name, w.component!!.className)
        assertEquals("bank_app", w.getStringExtra("family_trigger"))
        result(svc, Activity.RESULT_OK)
        sm(app).clearLastSentTextMessageParams()
        FamilyMode.onSms(app, CODE)
        assertNull(sm(app).lastSentTextMessageParams)
        assertEquals("sent", p.getString("alert_status", ""))
        val a = Robolectric.buildActivity(FamilyWarningActivity::class.java, w).setup().get()
        assertTrue(a.window.decorView.texts().any { it.contains(s(R.string.family_sent)) })
    }

    // A contact's call opens no window; a code SMS after an unknown call alerts; a failure offers the prefilled SMS.
    @Test fun watchContactIgnoredCodeSmsAlertsFailureOffersPrefill() {
        fam()
        shadowOf(app).grantPermissions(READ_CONTACTS)
        shadowOf(app.contentResolver).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+971509999999")),
            object : BaseCursor() { override fun getCount() = 1; override fun close() {} })
        FamilyMode.onIncomingCall(app, "+971509999999")
        assertNull(shadowOf(app).nextStartedService)
        FamilyMode.onSms(app, CODE)
        assertNull(sm(app).lastSentTextMessageParams)
        FamilyMode.onIncomingCall(app, "+447700900123")
        FamilyMode.onSms(app, CODE)
        assertTrue(sm(app).lastSentTextMessageParams.text.contains(s(R.string.family_event_code_sms)))
        val w = shadowOf(nm().getNotification(7101).fullScreenIntent).savedIntent
        assertEquals("code_sms", w.getStringExtra("family_trigger"))
        result(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals("failed", p.getString("alert_status", ""))
        val i = shadowOf(nm().getNotification(7104).contentIntent).savedIntent
        assertEquals(Intent.ACTION_SENDTO, i.action)
        assertEquals("smsto:+971501234567", i.dataString)
    }

    // The first yes alerts once; saving keeps the answers as a note (the shadow recorder writes no audio file).
    @Test fun reportYesAlertsOnceAndKeepsNote() {
        fam()
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val a = Robolectric.buildActivity(FamilyReportActivity::class.java).setup().get()
        val v = a.window.decorView
        val yes = v.all().filter { it is RadioButton && it.text == s(R.string.family_yes) }
        yes[0].performClick(); idle()
        assertNotEquals(0L, p.getLong("alert_id", 0))
        assertNotNull(sm(a).lastSentTextMessageParams)
        sm(a).clearLastSentTextMessageParams()
        yes[1].performClick(); idle()
        assertNull(sm(a).lastSentTextMessageParams)
        assertEquals(FamilyWarningActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        v.b(s(R.string.family_report_rec)).performClick()
        assertTrue(v.b(s(R.string.family_stop)).isEnabled)
        v.b(s(R.string.family_save)).performClick(); idle()
        assertEquals("yy----", FamilyNotes.list(app).single().answers)
        assertEquals(FamilyNotesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    // Notes list their answers, prune by the keep-for setting and delete after confirming.
    @Test fun notesListDeleteAndPrune() {
        val now = FamilyMode.now()
        FamilyNotes.save(app, now - 3_600_000, 0, "yn")
        FamilyNotes.save(app, now - 40 * 86_400_000L, 0, "u")
        val v = Robolectric.buildActivity(FamilyNotesActivity::class.java).setup().get().window.decorView
        val q1 = "${s(R.string.family_q1)}: ${s(R.string.family_yes)}"
        assertTrue(q1 in v.texts())
        assertTrue("${s(R.string.family_q2)}: ${s(R.string.family_no)}" in v.texts())
        assertEquals(2, FamilyNotes.list(app).size)
        v.b(s(R.string.family_days_30)).performClick(); idle()
        assertEquals(listOf(now - 3_600_000), FamilyNotes.list(app).map { it.id })
        v.b(s(R.string.family_delete)).performClick(); idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(FamilyNotes.list(app).isEmpty())
        assertFalse(q1 in v.texts())
    }

    // The demo closes in release; in debug it runs its steps and a test alert, real SMS only when switched on.
    @Test fun demoRunsOnlyInDebugWithTestMark() {
        fam()
        assertTrue(Robolectric.buildActivity(FamilyDemoActivity::class.java).setup().get().isFinishing)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val a = Robolectric.buildActivity(FamilyDemoActivity::class.java).setup().get()
        val v = a.window.decorView
        val go = v.b(s(R.string.family_demo))
        go.performClick(); adv(3000)
        val t = v.texts()
        for (id in listOf(R.string.family_demo_step1, R.string.family_demo_step2, R.string.family_demo_step3))
            assertTrue(s(id) in t)
        val pre = s(R.string.family_demo_prefix).trim()
        assertTrue(t.any { it.startsWith(pre) })
        val w = shadowOf(a).nextStartedActivity
        assertEquals(FamilyWarningActivity::class.java.name, w.component!!.className)
        assertTrue(w.getBooleanExtra("family_demo", false))
        assertNull(sm(a).lastSentTextMessageParams)
        (v.all().first { it is Switch } as Switch).isChecked = true
        go.performClick(); adv(3000)
        assertTrue(sm(a).lastSentTextMessageParams.text.startsWith(pre))
    }
}
