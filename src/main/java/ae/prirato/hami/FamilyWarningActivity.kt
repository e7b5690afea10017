package ae.prirato.hami

import ae.prirato.hami.core.FamilyTrigger
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The full-screen warning, shown over the lock screen.
 *
 * When a guardian is set up, the call button comes before the report button.
 *
 * Everything in the warning appears once in the UI language and once in the
 * other one (Arabic/English).
 */
class FamilyWarningActivity : Activity() {
    private val uiLang get() = FamilyMode.uiLang(this)
    /**
     * Any UI language other than "ar" pairs with Arabic, so the two blocks never show the same
     * language unless the UI language is Arabic-only.
     */
    private val otherLang get() = if (uiLang == "ar") "en" else "ar"

    private fun res(lang: String) = FamilyMode.res(this, lang)
    /**
     * UI language first, then the other, joined by exactly one "\n"; renderStatus() splits the
     * sent line on that newline to mark each language.
     */
    private fun both(id: Int): String =
        "${res(uiLang).getString(id)}\n${res(otherLang).getString(id)}"

    private var text: String = ""
    private var demo = false
    private var alertId = 0L
    private var status: LinearLayout? = null

    /**
     * Held in a field so onPause() unregisters the same instance that onResume() registered.
     */
    private val prefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                // Status only: the rest of the screen is not redrawn.
                "alert_status" -> renderStatus()
            }
        }

    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(Hami.localized(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wake the screen and appear over the lock screen.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        render(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() on the newest alert, so a later recreation shows it and not the first
        // one.
        setIntent(intent)
        // Rebuilds the whole screen; alertId, text and demo are taken again from the new intent.
        render(intent)
    }

    override fun onResume() {
        super.onResume()
        FamilyMode.prefs(this).registerOnSharedPreferenceChangeListener(prefsListener)
        // Changes written while paused went unheard, so the status is re-read on every resume.
        renderStatus()
    }

    override fun onPause() {
        FamilyMode.prefs(this).unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onPause()
    }

    private fun render(i: Intent) {
        // A missing or unknown trigger still shows a warning, using the REPORT_YES reason.
        val trigger = FamilyTrigger.of(i.getStringExtra("family_trigger") ?: "")
            ?: FamilyTrigger.REPORT_YES
        // Without the extra this is 0; renderStatus() then matches only a stored alert_id of 0.
        alertId = i.getLongExtra("family_alert_id", 0L)
        text = i.getStringExtra("family_text").orEmpty()
        demo = i.getBooleanExtra("family_demo", false)

        val pad = FamilyUi.dp(this, 22)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        if (demo) col.addView(FamilyUi.testMark(this))

        // The warning itself, once per language, separated by a hairline.
        col.addView(block(uiLang, trigger))
        col.addView(FamilyUi.hairline(this))
        col.addView(block(otherLang, trigger))

        // Delivery status of the alert message, filled in by renderStatus().
        status = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(status)
        // Must follow the assignment of status, or renderStatus() returns without drawing.
        renderStatus()

        // Only the first guardian gets a call button; with none, the report button comes first.
        val g = FamilyMode.guardians(this).firstOrNull()
        if (g != null) {
            col.addView(
                FamilyUi.bigButton(this, both(R.string.family_alert_call_guardian), primary = true) {
                    startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", FamilyMode.cleanPhone(g.phone), null))
                    )
                }
            )
        }
        col.addView(
            FamilyUi.bigButton(this, both(R.string.family_alert_report)) {
                startActivity(Intent(this, FamilyReportActivity::class.java))
            }
        )
        col.addView(
            FamilyUi.link(this, both(R.string.family_alert_safe)) {
                // A test leaves notification 7101 in place.
                if (!demo) getSystemService(NotificationManager::class.java)
                    ?.cancel(7101)
                finish()
            }
        )

        // In a test, show the text that came out.
        if (demo && text.isNotBlank()) {
            col.addView(TextView(this).apply {
                this.text = this@FamilyWarningActivity.text
                textSize = 17f
                setTextColor(FamilyUi.INK)
                textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                typeface = FamilyUi.font(this@FamilyWarningActivity, FamilyUi.Face.MONO)
                background = FamilyUi.boxed(FamilyUi.PANEL, this@FamilyWarningActivity)
                val p = FamilyUi.dp(this@FamilyWarningActivity, 14)
                setPadding(p, p, p, p)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = FamilyUi.dp(this@FamilyWarningActivity, 18) }
            })
        }

        // Replaces any earlier content, so a new intent does not stack a second screen.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(FamilyUi.BG)
            addView(col)
        })
    }

    /**
     * The warning in one language, laid out in that language's direction.
     */
    private fun block(lang: String, trigger: FamilyTrigger): View {
        val r = res(lang)
        val rtl = lang == "ar"
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            setPadding(0, FamilyUi.dp(this@FamilyWarningActivity, 10), 0,
                FamilyUi.dp(this@FamilyWarningActivity, 14))
        }
        // One view per line.
        col.addView(blockLine(rtl, r.getString(R.string.family_alert_label),
            size = 22f, color = FamilyUi.SCAM, head = true))
        col.addView(blockLine(rtl, r.getString(R.string.family_warn_title), size = 30f, head = true))
        // Literal placeholder swap; a translation without "{reason}" shows no reason.
        val head = r.getString(R.string.family_reason_line)
            .replace("{reason}", r.getString(FamilyMode.reasonRes(trigger)))
        col.addView(blockLine(rtl, head, size = 17f, bold = true))
        col.addView(blockLine(rtl, r.getString(R.string.family_warn_body1), size = 17f))
        col.addView(blockLine(rtl, r.getString(R.string.family_warn_body2), size = 17f, bold = true))
        return col
    }

    private fun blockLine(rtl: Boolean, s: CharSequence, size: Float,
                          color: Int = FamilyUi.INK, bold: Boolean = false,
                          head: Boolean = false) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(color)
        typeface = FamilyUi.font(
            this@FamilyWarningActivity,
            when {
                head -> FamilyUi.Face.HEAD
                bold -> FamilyUi.Face.SEMI
                else -> FamilyUi.Face.BODY
            },
            rtl)
        textDirection = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        // START, not CENTER: start follows the reading direction.
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        setLineSpacing(0f, 1.15f)
        setPadding(0, FamilyUi.dp(this@FamilyWarningActivity, 5),
            0, FamilyUi.dp(this@FamilyWarningActivity, 5))
    }

    /**
     * Shows the delivery state of this alert's message: a confirmation when it
     * was sent, a button to the pre-filled SMS when it failed or was only prefilled.
     */
    private fun renderStatus() {
        // Null until render() has built the status container.
        val col = status ?: return
        val p = FamilyMode.prefs(this)
        val id = p.getLong("alert_id", -1L)
        // Only states of THIS alert count.
        val st = if (id == alertId)
            p.getString("alert_status", "").orEmpty() else ""
        // Cleared first so repeated calls from the listener and onResume() do not stack views.
        col.removeAllViews()
        when (st) {
            "sent" -> col.addView(TextView(this).apply {
                // One mark per language line.
                text = FamilyUi.dotted(
                    "● " + both(R.string.family_sent).replace("\n", "\n● "),
                    color = FamilyUi.OK)
                textSize = 17f
                setTextColor(FamilyUi.PAPER)
                typeface = FamilyUi.font(this@FamilyWarningActivity, FamilyUi.Face.SEMI)
                setPadding(0, FamilyUi.dp(this@FamilyWarningActivity, 10), 0, 0)
            })
            "failed", "prefill" -> col.addView(
                FamilyUi.bigButton(this, both(R.string.family_prefilled), primary = true) {
                    // Opens the SMS app with the text; failures are ignored.
                    try { startActivity(FamilyMode.smsIntent(this, text)) } catch (e: Exception) {}
                }
            )
        }
    }
}
