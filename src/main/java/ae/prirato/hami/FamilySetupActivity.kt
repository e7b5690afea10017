/*
 * A setup screen that first asks for consent, shown in English and Arabic with the reader's
 * interface language first, and after agreement rebuilds itself as a five-step form. render()
 * picks the consent page or the form from the stored consent flag, and resets the fields that
 * point at on-screen views. The form fills up to three member name and phone pairs, the elder's
 * name and the text language from FamilyMode. A background thread lists launcher apps and builds
 * the bank and remote checklists from them. save() writes everything back to FamilyMode's
 * preferences on each pause and button press, and skips app choices until those lists have
 * rendered.
 */
package ae.prirato.hami

import ae.prirato.hami.core.FamilyApps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Guardian-mode setup: a consent screen first, then five steps on one page —
 * turning the mode on, members, your name and text language, and the
 * bank/remote apps to watch.
 */
class FamilySetupActivity : Activity() {

    /**
     * After form() runs, each list holds three inputs, and index i is slot i+1; save() reads
     * indexes 0 to 2, so both lists must be full whenever elder is set.
     */
    private val names = mutableListOf<EditText>()
    private val phones = mutableListOf<EditText>()
    /**
     * Boxes are keyed by package name; the app list is made distinct by package first, so each
     * package gets one box.
     */
    private val bankBoxes = linkedMapOf<String, CheckBox>()
    private val remoteBoxes = linkedMapOf<String, CheckBox>()
    /**
     * A null elder means the consent page is showing, and both save() and nameOk() then do
     * nothing.
     */
    private var elder: EditText? = null
    private var arabicText: RadioButton? = null
    private var testStatus: TextView? = null
    /**
     * This stays false until the background app list has been turned into checkboxes on the UI
     * thread.
     */
    private var appsLoaded = false
    private lateinit var ui: Ui

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Hami.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        render()
    }

    override fun onResume() {
        super.onResume()
        // The status is refreshed whenever the screen returns, because the stored alert_status can
        // change while another screen is in front.
        showTestStatus()
    }

    // Leaving the screen in any way keeps what was typed.
    override fun onPause() {
        // Saving happens before super.onPause(), so the typed text is stored while the views still
        // hold it.
        save()
        super.onPause()
    }

    private fun render() {
        // render() runs again after consent — the field references must match
        // what is actually on screen, or a stale blank reference would save
        // over the real data at the next pause.
        names.clear()
        phones.clear()
        bankBoxes.clear()
        remoteBoxes.clear()
        appsLoaded = false
        elder = null
        val col = ui.col()
        if (!FamilyMode.consented(this)) consent(col) else form(col)
        val wrap = ScrollView(this).apply {
            setBackgroundColor(FamilyUi.BG)
            addView(col)
        }
        setContentView(wrap)
    }

    // --- consent: the promise, in the reader's own language first -----------

    private fun consent(col: LinearLayout) {
        val en = FamilyMode.res(this, "en")
        val ar = FamilyMode.res(this, "ar")
        col.addView(ui.text(getString(R.string.family_heading), 24f, true))
        // The sort key is (uiLang is "ar") != rtl, and false sorts first: with an Arabic interface
        // the ar entry gives false and comes first; with any other interface the en entry gives
        // false and leads.
        for ((r, rtl) in listOf(en to false, ar to true)
            .sortedWith(compareBy({ FamilyMode.uiLang(this) == "ar" != it.second }))
        ) {
            val line = ui.text(r.getString(R.string.family_consent), 18f)
            line.textDirection = if (rtl) View.TEXT_DIRECTION_RTL
                else View.TEXT_DIRECTION_LTR
            line.setPadding(0, FamilyUi.dp(this, 10), 0, FamilyUi.dp(this, 10))
            col.addView(line)
        }
        col.addView(FamilyUi.bigButton(this, consentBoth(R.string.family_agree), true) {
            // Agreeing also turns the mode on, and render() then rebuilds this page as the form
            // before the checklist opens on top.
            FamilyMode.prefs(this).edit()
                .putBoolean("consented", true).putBoolean("enabled", true).apply()
            render()
            // The protections checklist opens next.
            startActivity(Intent(this, FamilyChecklistActivity::class.java))
        })
        col.addView(FamilyUi.bigButton(this, consentBoth(R.string.family_not_now)) {
            finish()
        })
    }

    private fun consentBoth(id: Int): String {
        // The interface language comes first and the other of en/ar second; if the interface
        // language is neither, it is followed by Arabic.
        val first = FamilyMode.res(this, FamilyMode.uiLang(this)).getString(id)
        val second = FamilyMode.res(this, if (FamilyMode.uiLang(this) == "ar") "en" else "ar")
            .getString(id)
        return "$first\n$second"
    }

    // --- form ---------------------------------------------------------------

    private fun label(s: String) = ui.text(s, 18f, true).apply {
        setPadding(0, FamilyUi.dp(this@FamilySetupActivity, 16), 0,
            FamilyUi.dp(this@FamilySetupActivity, 4))
    }

    /**
     * Adds a numbered panel to col and returns it so the caller can fill it; a null done shows no
     * status badge, as in steps 4 and 5.
     */
    private fun step(col: LinearLayout, n: Int, title: String, done: Boolean?): LinearLayout {
        val panel = ui.panel().also { col.addView(it) }
        val head = ui.row()
        head.addView(
            ui.text("$n  $title", 20f),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // done/needs is stated, never implied by colour alone
        if (done != null) {
            head.addView(ui.text(
                FamilyUi.dotted(getString(if (done) R.string.family_done else R.string.family_needed),
                    if (done) FamilyUi.OK else FamilyUi.WARN),
                14f, true, FamilyUi.PAPER
            ).apply { setPaddingRelative(ui.dp(8), 0, 0, 0) })
        }
        panel.addView(head)
        return panel
    }

    private fun form(col: LinearLayout) {
        val p = FamilyMode.prefs(this)
        col.addView(ui.text(getString(R.string.family_setup_title), 24f, true))

        // The done states are read once per render, so flipping the switch does not update this
        // badge until the page is rebuilt.
        val s1 = step(col, 1, getString(R.string.family_label), FamilyMode.enabled(this))
        s1.addView(Switch(this).apply {
            text = getString(R.string.family_heading)
            textSize = 17f
            minHeight = ui.dp(48)
            typeface = FamilyUi.font(this@FamilySetupActivity, FamilyUi.Face.SEMI)
            isChecked = FamilyMode.enabled(this@FamilySetupActivity)
            // The switch writes through FamilyMode at once, not through save().
            setOnCheckedChangeListener { _, on -> FamilyMode.setEnabled(this@FamilySetupActivity, on) }
        })
        // Opens the protections checklist.
        s1.addView(FamilyUi.bigButton(this, getString(R.string.protections), true) {
            startActivity(Intent(this, FamilyChecklistActivity::class.java))
        })

        val s2 = step(col, 2, getString(R.string.family_members), FamilyMode.guardians(this).isNotEmpty())
        s2.addView(ui.text(getString(R.string.family_add_up_to), 14f, color = FamilyUi.MUTED))
        // Slots are numbered 1 to 3 here but stored at list indexes 0 to 2.
        for (i in 1..3) {
            val g = FamilyMode.slot(this, i)
            val name = ui.input(getString(R.string.family_name)).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                setText(g.name)
            }
            val phone = ui.input(getString(R.string.family_phone)).apply {
                inputType = android.text.InputType.TYPE_CLASS_PHONE
                setText(g.phone)
                // Phone numbers are forced left-to-right so digits keep their order in an Arabic
                // layout.
                textDirection = View.TEXT_DIRECTION_LTR
            }
            names.add(name); phones.add(phone); s2.addView(name); s2.addView(phone)
        }

        val s3 = step(col, 3, getString(R.string.family_your_name),
            FamilyMode.elderName(this).isNotBlank())
        val who = ui.input(getString(R.string.family_your_name)).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(FamilyMode.elderName(this@FamilySetupActivity))
        }
        elder = who
        s3.addView(who)
        s3.addView(label(getString(R.string.family_text_lang)))
        val lang = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        val en = RadioButton(this).apply { id = View.generateViewId(); text = Hami.LANGS.first { it.first == "en" }.second; textSize = 17f }
        val ar = RadioButton(this).apply { id = View.generateViewId(); text = Hami.LANGS.first { it.first == "ar" }.second; textSize = 17f }
        lang.addView(en); lang.addView(ar)
        // Any stored language other than "ar" selects English.
        if (FamilyMode.textLang(this) == "ar") ar.isChecked = true else en.isChecked = true
        arabicText = ar
        s3.addView(lang)

        s3.addView(FamilyUi.bigButton(this, getString(R.string.family_send_test)) {
            // Saving before the name check means the typed data is stored even when the test is
            // then refused, and sendTest works from the stored values.
            save()
            if (!nameOk()) return@bigButton
            FamilyMode.sendTest(this)
            showTestStatus()
        })
        testStatus = ui.text("", 15f, true).also { s3.addView(it) }

        // --- banks: installed money apps, ticked when they look like one ---
        val s4 = step(col, 4, getString(R.string.family_bank_apps), null)
        val bankList = ui.col().apply { setPadding(0, 0, 0, 0) }
        s4.addView(bankList)

        val s5 = step(col, 5, getString(R.string.family_remote_apps), null)
        val remoteList = ui.col().apply { setPadding(0, 0, 0, 0) }
        s5.addView(remoteList)

        col.addView(FamilyUi.bigButton(this, getString(R.string.family_save), true) {
            save()
            // The screen closes only when nameOk() passes; onPause() saves once more on the way
            // out.
            if (nameOk()) finish()
        })

        // The lists must already be attached before loadApps() fills them from its callback.
        loadApps(bankList, remoteList, p)
    }

    /** Naming yourself matters only when someone is being told about you. */
    private fun nameOk(): Boolean {
        val e = elder ?: return true
        // A blank name blocks only when saved guardians exist, and guardians are read from
        // storage, so callers save first.
        if (FamilyMode.guardians(this).isNotEmpty() && e.text.isBlank()) {
            e.error = getString(R.string.family_your_name)
            e.requestFocus()
            return false
        }
        return true
    }

    private fun loadApps(bankList: LinearLayout, remoteList: LinearLayout, p: SharedPreferences) {
        Thread {
            val pm = packageManager
            // Launcher activities are mapped to (package, label); distinctBy keeps the first label
            // per package, this app is removed, and the rest are sorted by lowercased label.
            val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
                .distinctBy { it.first }
                .filter { it.first != packageName }
                .sortedBy { it.second.lowercase() }
            runOnUiThread {
                // The thread can finish after the user has left, and no views are added then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                val bankOn = FamilyMode.set(this, "bank_on")
                val bankOff = FamilyMode.set(this, "bank_off")
                // An explicit tick always wins and an explicit untick overrides the guess; for
                // example, a bank-like label in bank_off stays unticked.
                fun ticked(pkg: String, label: String): Boolean = pkg in bankOn ||
                    (pkg !in bankOff && FamilyApps.looksBank(label))
                val remoteOn = FamilyMode.set(this, "remote_on")
                val remoteOff = FamilyMode.set(this, "remote_off")
                fun remoteTicked(pkg: String, label: String): Boolean = pkg in remoteOn ||
                    (pkg !in remoteOff && FamilyApps.looksRemote(pkg, label))
                // Likely banks first, ticked — one tap each to confirm.
                for ((pkg, label) in apps.sortedBy { if (ticked(it.first, it.second)) 0 else 1 }) {
                    val box = CheckBox(this).apply {
                        text = label; textSize = 16f
                        isChecked = ticked(pkg, label)
                    }
                    bankBoxes[pkg] = box
                    bankList.addView(box)
                }
                // Only apps that look like remote tools, or that were ticked
                // or unticked here before.
                val remotes = apps.filter {
                    FamilyApps.looksRemote(it.first, it.second) || it.first in remoteOn || it.first in remoteOff
                }
                for ((pkg, label) in remotes) {
                    remoteBoxes[pkg] = CheckBox(this).apply {
                        text = label; textSize = 16f
                        isChecked = remoteTicked(pkg, label)
                    }
                    remoteList.addView(remoteBoxes[pkg])
                }
                // Set last, so save() never writes partial lists while the boxes are still being
                // built.
                appsLoaded = true
            }
        }.start()
    }

    private fun save() {
        // On the consent page there are no inputs to read.
        if (!FamilyMode.consented(this) || elder == null) return
        val e = FamilyMode.prefs(this).edit()
        for (i in 0..2) {
            // List index 0 to 2 becomes keys g1 to g3, with surrounding whitespace trimmed.
            e.putString("g${i + 1}_name", names[i].text.toString().trim())
            e.putString("g${i + 1}_phone", phones[i].text.toString().trim())
        }
        e.putString("elder_name", elder!!.text.toString().trim())
        // A missing or unchecked Arabic button stores "en".
        e.putString("text_lang", if (arabicText?.isChecked == true) "ar" else "en")
        // Only write watch choices once the app list actually rendered —
        // saving without it would replace the earlier choices with empty sets.
        if (appsLoaded) {
            // Both ways round: ticked = watch, unticked = stand down — so a
            // miss in the heuristic can be fixed here, whichever way it fails.
            e.putStringSet("bank_on", bankBoxes.filterValues { it.isChecked }.keys.toSet())
            e.putStringSet("bank_off", bankBoxes.filterValues { !it.isChecked }.keys.toSet())
            e.putStringSet("remote_on", remoteBoxes.filterValues { it.isChecked }.keys.toSet())
            e.putStringSet("remote_off", remoteBoxes.filterValues { !it.isChecked }.keys.toSet())
        }
        e.apply()
    }

    private fun showTestStatus() {
        // testStatus is null until the form exists, and the refresh is skipped on the consent
        // page.
        val t = testStatus ?: return
        val p = FamilyMode.prefs(this)
        // "prefill" and "failed" share one message; a missing or unknown status clears the text.
        t.text = when (p.getString("alert_status", "")) {
            "sent" -> getString(R.string.family_sent)
            "prefill", "failed" -> getString(R.string.family_prefilled)
            else -> ""
        }
        t.setTextColor(FamilyUi.OK)
    }
}
