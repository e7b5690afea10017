/*
 * Shows each saved family note with its date, length and answers, a play/stop button when its
 * recording exists, and a delete button, above a choice of how many days notes are kept. onCreate
 * prunes old notes once, and onResume rebuilds the whole list from disk through render. Every
 * change (a new retention setting, play, stop, a finished recording, a delete) ends by calling
 * render again. At most one MediaPlayer is alive, and playingId records which note it plays.
 */
package ae.prirato.hami

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Lists saved family notes with their answers, playback and deletion, and the
 * retention setting for them.
 */
class FamilyNotesActivity : Activity() {
    override fun attachBaseContext(base: Context) { super.attachBaseContext(Hami.localized(base)) }

    private lateinit var ui: Ui
    private lateinit var col: LinearLayout
    private var player: MediaPlayer? = null
    /**
     * -1 means nothing is playing; play sets a real note id only once start has succeeded.
     */
    private var playingId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        col = ui.col()
        setContentView(ScrollView(this).apply { setBackgroundColor(FamilyUi.BG); addView(col) })
        FamilyNotes.prune(this)
    }

    override fun onResume() { super.onResume(); render() }

    private fun render() {
        col.removeAllViews()
        col.addView(ui.text(getString(R.string.family_notes_title), 24f, true))

        col.addView(ui.text(getString(R.string.family_delete_after), 16f, true))
        col.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            listOf(30 to R.string.family_days_30, 90 to R.string.family_days_90,
                0 to R.string.family_never).forEach { (d, r) ->
                addView(RadioButton(this@FamilyNotesActivity).apply {
                    text = getString(r); textSize = 16f; id = View.generateViewId()
                    // Only a stored value of exactly 30, 90 or 0 checks a button; any other stored
                    // value leaves all three unchecked.
                    isChecked = FamilyNotes.days(this@FamilyNotesActivity) == d
                    setOnCheckedChangeListener { _, on ->
                        if (on && FamilyNotes.days(this@FamilyNotesActivity) != d) {
                            FamilyMode.prefs(this@FamilyNotesActivity).edit()
                                .putInt("notes_days", d).apply()
                            FamilyNotes.prune(this@FamilyNotesActivity)
                            // Posting the rebuild defers it until after this listener returns,
                            // instead of removing the group from inside its own callback.
                            col.post { render() }
                        }
                    }
                })
            }
        })

        val locale = resources.configuration.locales[0]
        val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
        for (n in FamilyNotes.list(this)) {
            // The id is the creation time in ms, so it is formatted as the date; a length of 61500
            // ms shows as 1:02.
            col.addView(ui.text("${fmt.format(Date(n.id))}  \u00b7  ${FamilyNotes.length(n.lenMs)}",
                17f, true))
            // Answer character i belongs to question i; characters other than y, n or u, and any
            // past the last question, are skipped.
            n.answers.forEachIndexed { i, ch ->
                val a = FamilyNotes.answerLabel(ch)
                if (a != 0 && i < FamilyNotes.QUESTIONS.size)
                    col.addView(ui.text("${getString(FamilyNotes.QUESTIONS[i])}: ${getString(a)}",
                        15f))
            }
            val row = ui.row()
            val f = n.audio
            if (f != null) {
                // Captured at render time, so the button toggles the state it showed, and the
                // following render relabels it.
                val playing = playingId == n.id
                row.addView(ui.button(getString(
                    if (playing) R.string.family_stop else R.string.family_play)) {
                    if (playing) stopPlay() else play(n.id, f); render() })
            }
            row.addView(ui.button(getString(R.string.family_delete)) {
                AlertDialog.Builder(this)
                    .setMessage(fmt.format(Date(n.id)))
                    .setPositiveButton(getString(R.string.family_delete)) { _, _ ->
                        if (playingId == n.id) stopPlay()
                        // Playback of this note is stopped before its files are removed.
                        FamilyNotes.delete(this, n.id); render() }
                    .setNegativeButton(getString(R.string.family_not_now), null).show()
            })
            col.addView(row)
        }
    }

    private fun play(id: Long, f: File) {
        // Any earlier player is released first, so starting a second note stops the first.
        stopPlay()
        val mp = MediaPlayer()
        try {
            mp.setDataSource(f.absolutePath)
            mp.setOnCompletionListener { stopPlay(); render() }
            mp.prepare(); mp.start()
        } catch (e: Exception) { mp.release(); return }
        player = mp
        playingId = id
    }

    private fun stopPlay() {
        player?.let {
            // stop can throw in some player states; release still runs, so the player is freed
            // either way.
            try { it.stop() } catch (e: Exception) {}
            it.release()
        }
        player = null; playingId = -1L
    }

    override fun onPause() { stopPlay(); super.onPause() }
}
