/*
 * Builds a daily report screen with three panels: radio answers for each entry of
 * FamilyNotes.QUESTIONS, a voice recorder capped at two minutes, and a button that stores the
 * report. Answers go into a character array. Recording runs through a single MediaRecorder, and a
 * half-second main-thread tick uses its start time to show elapsed time. stopRec is where
 * recording ends and where the code decides whether audio exists. keep writes the note at most
 * once, keyed by a timestamp taken when the activity is created, and is reached from the save
 * button or from onPause while finishing.
 */
package ae.prirato.hami

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * Family-friends mode — daily report: three sections on one screen (questions, a voice
 * note, and a button to keep it). The first "yes" to any question hands over to
 * [FamilyMode.onReportYes].
 */
class FamilyReportActivity : Activity() {

    /**
     * One slot per question, indexed by its position, holding '-' until 'y', 'n' or 'u' is chosen;
     * stored as a string such as "y-n---".
     */
    private val answers = CharArray(6) { '-' }
    /**
     * Fixed for this activity instance, so every recording and the saved note use the same id.
     */
    private val noteId = System.currentTimeMillis()
    private var recorder: MediaRecorder? = null
    private var recStart = 0L
    private var hasAudio = false
    private var lenMs = 0L
    /**
     * Set on the first 'y', so FamilyMode.onReportYes runs at most once per screen even if answers
     * change later.
     */
    private var triedAlert = false
    /**
     * Lets keep write only once, since both save and onPause can call it.
     */
    private var saved = false
    private val h = Handler(Looper.getMainLooper())

    private lateinit var recordBtn: Button
    private lateinit var stopBtn: Button
    private lateinit var info: TextView

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Hami.localized(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dismiss the reminder notification.
        getSystemService(NotificationManager::class.java)?.cancel(7102)
        FamilyNotes.prune(this)
        FamilyMode.catchUp(this, true)

        val u = Ui(this)
        val col = u.col()
        col.addView(u.text(getString(R.string.family_report_head), 24f, bold = true))
        col.addView(u.text(getString(R.string.family_report_intro), 17f, color = FamilyUi.MUTED))

        // ---- Section 1: questions -------------------------------------------------
        val s1 = u.panel().also { col.addView(it) }
        s1.addView(u.text(getString(R.string.family_report_s1), 22f))
        FamilyNotes.QUESTIONS.forEachIndexed { i, q ->
            if (i > 0) s1.addView(u.hairline())
            s1.addView(u.text(getString(q), 18f, bold = true))
            val group = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
            listOf('y' to R.string.family_yes, 'n' to R.string.family_no, 'u' to R.string.family_not_sure)
                .forEach { (k, label) ->
                    group.addView(RadioButton(this).apply {
                        text = getString(label); textSize = 17f; id = View.generateViewId()
                        minHeight = u.dp(48); typeface = FamilyUi.font(this@FamilyReportActivity, FamilyUi.Face.BODY)
                        // The listener also fires for the button being unchecked, so filtering on
                        // "on" makes each selection call answer once with its question index and
                        // key.
                        setOnCheckedChangeListener { _, on -> if (on) answer(i, k) }
                    })
                }
            s1.addView(group)
        }

        // ---- Section 2: voice note ------------------------------------------------
        val s2 = u.panel().also { col.addView(it) }
        s2.addView(u.text(getString(R.string.family_report_s2), 22f))
        s2.addView(u.text(getString(R.string.family_voice_help), 15f, color = FamilyUi.MUTED))
        info = u.text("", 16f, bold = true)
        recordBtn = FamilyUi.bigButton(this, getString(R.string.family_report_rec), true) { record() }
        stopBtn = FamilyUi.bigButton(this, getString(R.string.family_stop)) { stopRec(); refresh() }
        s2.addView(recordBtn); s2.addView(stopBtn); s2.addView(info)

        // ---- Section 3: keep it ---------------------------------------------------
        val s3 = u.panel().also { col.addView(it) }
        s3.addView(u.text(getString(R.string.family_report_s3), 22f))
        s3.addView(u.text(getString(R.string.family_report_kept), 15f, color = FamilyUi.MUTED))
        s3.addView(FamilyUi.bigButton(this, getString(R.string.family_save)) { save() })

        // Shows the call message up front; record refuses anyway while a call is active.
        if (FamilyMode.callActive(this)) info.setText(getString(R.string.family_during_call))
        refresh()
        setContentView(ScrollView(this).also { it.setBackgroundColor(FamilyUi.BG); it.addView(col) })
    }

    private fun answer(i: Int, v: Char) {
        answers[i] = v
        if (v == 'y' && !triedAlert) {            // only the first yes triggers the alert
            triedAlert = true
            FamilyMode.onReportYes(this)
        }
    }

    private fun refresh() {
        // Exactly one button is enabled: record while idle, stop while a recorder exists.
        recordBtn.isEnabled = recorder == null
        stopBtn.isEnabled = recorder != null
    }

    private fun record() {
        if (FamilyMode.callActive(this)) {        // no recording during a call
            info.text = getString(R.string.family_during_call)
            return
        }
        if (!FamilyMode.has(this, Manifest.permission.RECORD_AUDIO)) {
            // Request code 11 is matched in onRequestPermissionsResult, which calls record again
            // on grant.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 11)
            return
        }
        val f = FamilyNotes.audioFile(this, noteId)
        // API 31 and later take a context in the constructor; older versions use the no-argument
        // form.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64000); r.setAudioSamplingRate(44100)
            r.setMaxDuration(120000)   // hard 2-minute cap
            r.setOutputFile(f.absolutePath)
            // When the 120000 ms cap is hit, stopRec finalizes the file and the buttons flip back.
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) { stopRec(); refresh() }
            }
            r.prepare(); r.start()
        } catch (_: Exception) { r.release(); return }
        // Only a recorder that started is stored, and hasAudio is cleared so this take counts only
        // after it stops cleanly.
        recorder = r; hasAudio = false
        recStart = System.currentTimeMillis()
        h.post(recTick)
        refresh()
    }

    private fun stopRec() {
        val r = recorder ?: return
        // Cleared before stopping, so recTick and any repeated stopRec call find no recorder and
        // return.
        recorder = null
        h.removeCallbacks(recTick)
        // Length is wall-clock time clamped to the cap: a start at 1000 and a stop at 125500 gives
        // min(120000, 124500) = 120000. If stop throws, the file is deleted and no audio counts.
        try { r.stop(); hasAudio = true; lenMs = min(120000L, System.currentTimeMillis() - recStart); info.text = FamilyNotes.length(lenMs) }
        catch (_: RuntimeException) { FamilyNotes.audioFile(this, noteId).delete(); hasAudio = false }
        r.release()
    }

    private val recTick = object : Runnable {
        override fun run() {
            if (recorder == null) return
            // A call that begins mid-recording ends it on the next tick, about 500 ms later at
            // most, and replaces the timer with the call message.
            if (FamilyMode.callActive(this@FamilyReportActivity)) { stopRec(); refresh(); info.text = getString(R.string.family_during_call); return }
            info.text = FamilyNotes.length(System.currentTimeMillis() - recStart) + " / 2:00"
            h.postDelayed(this, 500)
        }
    }

    /**
     * Stops recording first so hasAudio and lenMs are final. The screen always finishes, but the
     * notes list opens only when keep returns true.
     */
    private fun save() { stopRec(); if (keep()) startActivity(Intent(this, FamilyNotesActivity::class.java)); finish() }

    private fun keep(): Boolean {
        if (saved) return true
        // Removes any leftover file when no recording finished cleanly.
        if (!hasAudio) FamilyNotes.audioFile(this, noteId).delete()
        // A report with no audio and every slot '-' stores nothing and returns false.
        if (!hasAudio && answers.all { it == '-' }) return false
        FamilyNotes.save(this, noteId, if (hasAudio) lenMs else 0L, String(answers))
        saved = true
        return true
    }

    /**
     * Every pause ends recording, but the note is kept automatically only when the activity is
     * finishing.
     */
    override fun onPause() { stopRec(); if (isFinishing) keep(); super.onPause() }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Retries record only for this request code with a granted first result; a denial does
        // nothing.
        if (requestCode == 11 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) record()
    }
}
