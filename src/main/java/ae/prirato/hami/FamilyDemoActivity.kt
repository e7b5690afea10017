package ae.prirato.hami

import ae.prirato.hami.core.FamilyRules
import ae.prirato.hami.core.FamilyState
import ae.prirato.hami.core.FamilyTrigger

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.ScrollView

/**
 * Debug-only demonstration: a call starting, ending and a bank app opening,
 * run through the real [FamilyRules] engine and [FamilyMode.alert] with the
 * timing compressed to seconds. Sending a real SMS is off by default and must
 * be switched on.
 */
class FamilyDemoActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Hami.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Debug builds only.
        if (!FamilyMode.isDebug(this)) { finish(); return }

        val ui = Ui(this)
        val col = ui.col()
        col.addView(FamilyUi.testMark(this))
        col.addView(ui.text(getString(R.string.family_demo), 22f, bold = true))

        val realSms = Switch(this).apply {
            text = getString(R.string.family_demo_real_sms)
            textSize = 17f
            isChecked = false                     // off unless switched on
            minHeight = FamilyUi.dp(this@FamilyDemoActivity, 48)
        }
        col.addView(realSms)

        val log = ui.col()
        col.addView(FamilyUi.bigButton(this, getString(R.string.family_demo), primary = true) {
            play(ui, log, realSms.isChecked)
        })
        col.addView(log)

        val scroll = ScrollView(this).apply {
            setBackgroundColor(FamilyUi.BG)
            addView(col)
        }
        setContentView(scroll)
    }

    /**
     * Simulate a call starting, ending a minute later, then a bank app
     * opening, and show each step as it is run through the rules.
     */
    private fun play(ui: Ui, log: LinearLayout, sendReal: Boolean) {
        // Drops steps still pending from an earlier press, so two runs never interleave in one
        // log.
        main.removeCallbacksAndMessages(null)
        log.removeAllViews()
        // A fresh engine and an empty state each run, separate from FamilyMode.state.
        val rules = FamilyRules()
        // Simulated times are offsets from t0: the call ends at +60 s and the bank app opens at
        // +120 s. The real delays are only 1.5 s and 3 s.
        val t0 = FamilyMode.now()
        var state = FamilyState()

        fun say(line: String) { ui.text(line, 18f).let { log.addView(it) } }

        // Step 1 — a call starts.
        main.post {
            state = rules.callStarted(state, t0, false, "+971")
            say(getString(R.string.family_demo_step1))
        }
        // Step 2 — it ends a minute in.
        main.postDelayed({
            val ended = rules.callEnded(state, t0 + 60_000L)
            // Only the new state carries forward. The second part of the pair is not used here.
            state = ended.first
            say(getString(R.string.family_demo_step2))
        }, 1_500L)
        // Step 3 — a bank app opens; if the rules fire, alert and show the
        // message the guardian receives.
        main.postDelayed({
            say(getString(R.string.family_demo_step3))
            val d = rules.onEvent(state, FamilyTrigger.BANK_APP, t0 + 120_000L)
            if (d.fire) {
                // The alert uses the real clock, not the simulated t0 + 120 s.
                val at = FamilyMode.now()
                FamilyMode.alert(this, FamilyTrigger.BANK_APP,
                    d.call?.cc ?: "+971", at, demo = true,
                    sendRealSms = sendReal, ctx = this)
                log.addView(ui.text(FamilyMode.guardianText(this, FamilyMode.textLang(this),
                    FamilyTrigger.BANK_APP, "+971", at, true), 15f))
            }
        }, 3_000L)
    }

    override fun onDestroy() {
        // Pending steps are removed so none run against a destroyed activity.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
