/*
 * Drives MainActivity under Robolectric against a local HTTP server that each test starts on a
 * free loopback port, whose address is written into the app's preferences before any activity is
 * built. The server's handler records every request's method and path in reqs, keeps the last
 * non-empty request body, and replies with whatever answer returns for the path, so a test sets
 * answer before it acts. Work done off the main thread is awaited with until, which polls for at
 * most 5 s. The stored rule pack is deleted in up so no pack written by an earlier test remains.
 */
package ae.prirato.hami

import ae.prirato.hami.core.MiniJson
import ae.prirato.hami.core.Verdict
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written on the server's thread and read on the test thread, so both sides lock on the list
     * itself; reqs() hands out a copy.
     */
    private val reqs = mutableListOf<String>()
    @Volatile private var body = ""
    /**
     * Maps a request path to a status code and response text; the default answers 404 with an
     * empty body.
     */
    @Volatile private var answer: (String) -> Pair<Int, String> = { 404 to "" }
    private lateinit var srv: HttpServer

    @Before fun up() {
        srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The "/" context receives every path, so one handler serves both the rules and the report
        // endpoints.
        srv.createContext("/") { x ->
            val b = x.requestBody.readBytes().toString(Charsets.UTF_8)
            // The body is only replaced when non-empty, so a later GET does not wipe the last
            // POSTed report.
            synchronized(reqs) { reqs += "${x.requestMethod} ${x.requestURI.path}"; if (b.isNotEmpty()) body = b }
            val (code, out) = answer(x.requestURI.path)
            val o = out.toByteArray()
            // The length sent is the UTF-8 byte count, not the character count; the Arabic text in
            // the report answer takes more bytes than characters.
            x.sendResponseHeaders(code, o.size.toLong()); x.responseBody.use { it.write(o) }
        }
        srv.start()
        // Preferences are cleared so each test starts with none of the last test's settings;
        // commit writes synchronously, before the activity reads the server.
        Hami.prefs(app).edit().clear().putString("server", "http://127.0.0.1:${srv.address.port}/").commit()
        File(app.filesDir, "rule_pack.json").delete()
    }

    @After fun down() = srv.stop(0)

    private fun start(): View = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
    /**
     * last() throws when no Button has that text, which fails the test.
     */
    private fun View.button(s: String) = all().filterIsInstance<Button>().last { it.text.toString() == s }
    private fun s(id: Int) = app.getString(id)
    private fun until(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Each pass first asserts that the deadline has not passed, then sleeps 10 ms and calls
        // idle() before checking again.
        while (!f()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10); idle() }
    }
    private fun reqs() = synchronized(reqs) { reqs.toList() }

    // Job 1: scam and no-signs verdicts, an empty message refused, the report action pre-fills the Report tab.
    @Test fun check() {
        val v = start()
        v.button(s(R.string.check)).performClick(); idle()
        // The empty message is refused with an error on the message field, and no verdict line,
        // which starts with "●", is shown.
        assertEquals(s(R.string.check_input), v.byHint(s(R.string.check_hint)).error?.toString())
        assertFalse(v.texts().any { it.startsWith("●") })
        v.byHint(s(R.string.check_hint)).text = "See you at dinner tonight at 8"
        v.button(s(R.string.check)).performClick(); idle()
        assertTrue(v.texts().contains("● " + s(R.string.verdict_no_signs)))
        val scam = "Your parcel is on hold, track it at https://parcel-example.xyz/track"
        v.byHint(s(R.string.check_hint)).text = scam
        v.button(s(R.string.check)).performClick(); idle()
        assertTrue(v.texts().contains("● " + s(R.string.verdict_scam)))
        assertTrue(v.texts().contains("• the link parcel-example.xyz is on the confirmed scam list"))
        // The Report tab's message field has the same hint as the Check field, so byHint now finds
        // the carried-over text there.
        v.click(s(R.string.report_this))
        assertEquals(s(R.string.report_title), v.byText(s(R.string.report_title)).text.toString())
        assertEquals(scam, v.byHint(s(R.string.check_hint)).text.toString())
    }

    // Job 7: update lists from the server, stored and used; a server error says net_failed.
    @Test fun updateLists() {
        val pack = app.assets.open("starter_pack.json").bufferedReader().readText()
            .replace("\"starter-1\"", "\"t2-9\"").replace("\"domains\": [", "\"domains\": [\"newscam-example.top\", ")
        answer = { 200 to pack }
        val msg = "Your account is locked, see https://newscam-example.top/a"
        assertTrue(Hami.classifier(app).classify(text = msg).kind != Verdict.Kind.SCAM)
        val v = start()
        v.click(s(R.string.tab_settings))
        v.click(s(R.string.update_lists))
        until { v.texts().contains(app.getString(R.string.lists_version, "t2-9")) }
        // Exactly one request was made, a GET of the rules endpoint.
        assertEquals(listOf("GET /api/app/v1/rules"), reqs())
        assertEquals(pack, File(app.filesDir, "rule_pack.json").readText())
        assertEquals(Verdict.Kind.SCAM, Hami.classifier(app).classify(text = msg).kind)
        answer = { 500 to "down" }
        v.click(s(R.string.update_lists))
        until { v.texts().contains(s(R.string.net_failed)) }
    }

    // Job 8: consent required; the report posted as JSON and listed; a refresh notifies a confirmation once.
    @Test fun report() {
        // The /report POST returns id r7; any other path, the status lookup, answers confirmed
        // with English and Arabic messages.
        answer = { p -> 200 to if (p.endsWith("/report")) """{"id":"r7"}"""
            else """{"status":"confirmed","message_en":"Confirmed scam","message_ar":"احتيال مؤكد"}""" }
        val v = start()
        v.click(s(R.string.tab_report))
        val t = "Pay at https://fines-example.top\nhe said \"urgent\""
        v.byHint(s(R.string.check_hint)).text = t
        v.byHint(s(R.string.check_sender)).text = "AD-Bank"
        v.click(s(R.string.report_send))
        val box = v.all().first { it is CheckBox } as CheckBox
        assertEquals(s(R.string.report_consent), box.error?.toString())
        box.performClick()
        v.click(s(R.string.report_send))
        until { v.texts().contains(s(R.string.report_sent)) }
        assertEquals(listOf("POST /api/app/v1/report"), reqs())
        val m = MiniJson.parse(body) as Map<*, *>
        assertEquals(listOf(t, "AD-Bank", true), listOf(m["text"], m["sender"], m["consent"]))
        assertTrue(v.texts().contains("● queued"))
        // Re-opening the Report tab fetches the report's status.
        v.click(s(R.string.tab_report))
        until { v.texts().contains("● confirmed") }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(listOf("Confirmed scam"), shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        // With the notifications cleared, a second refresh of a confirmed report neither requests
        // its status again nor notifies again.
        nm.cancelAll()
        Hami.refreshReports(app)
        assertEquals(1, reqs().count { it == "GET /api/app/v1/report/r7" })
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    // Job 9: the search narrows the entities; an entity shows its numbers, site and never-rules.
    @Test fun contacts() {
        val v = start()
        v.click(s(R.string.tab_contacts))
        assertTrue(v.texts().contains("Emirates NBD"))
        // idle() lets the filter apply before the texts are read.
        v.byHint(s(R.string.contacts_search)).text = "police"; idle()
        val t = v.texts()
        assertFalse(t.contains("Emirates NBD"))
        assertTrue(t.containsAll(listOf("Dubai Police", "+971600000002", "dubaipolice.gov.ae", "| " + s(R.string.they_never),
            "• Dubai Police never asks you to pay fines through a link in a message.")))
    }

    // Job 10: the server address saved; Arabic chosen recreates the screen right to left, other screens follow.
    @Test fun settings() {
        // The controller is kept so the activity can be fetched again after the language change
        // recreates it.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        var v = c.get().window.decorView
        v.click(s(R.string.tab_settings))
        v.byHint(s(R.string.settings_server)).text = "http://127.0.0.1:9"
        v.click(s(R.string.family_save))
        assertEquals("http://127.0.0.1:9", Hami.server(app))
        (v.all().first { it is RadioButton && it.text == "العربية" }).performClick(); idle()
        assertEquals("ar", Hami.prefs(app).getString("lang", null))
        // The decor view is looked up again, since the old one belongs to the screen before
        // recreation.
        v = c.get().window.decorView
        assertTrue(v.texts().containsAll(listOf("فحص", "إبلاغ", "جهات الاتصال", "الإعدادات")))
        assertEquals(View.LAYOUT_DIRECTION_RTL, v.layoutDirection)
        // A separately built activity also comes up in Arabic, from the stored lang preference.
        val f = Robolectric.buildActivity(FamilySetupActivity::class.java).setup().get().window.decorView
        assertTrue(f.texts().any { it.startsWith("أوافق\n") })
    }
}
