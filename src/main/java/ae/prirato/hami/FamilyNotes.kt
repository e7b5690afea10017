package ae.prirato.hami

import ae.prirato.hami.core.FamilyRules
import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Family notes: a recording plus the answers to [QUESTIONS], kept as a `<id>.txt` and
 * `<id>.m4a` pair under the app's files directory. The id is the creation time in ms.
 */
object FamilyNotes {

    val QUESTIONS = intArrayOf(R.string.family_q1, R.string.family_q2, R.string.family_q3,
        R.string.family_q4, R.string.family_q5, R.string.family_q6)

    fun dir(c: Context) = File(c.filesDir, "family_notes").apply { mkdirs() }
    fun audioFile(c: Context, id: Long) = File(dir(c), "$id.m4a")

    fun save(c: Context, id: Long, lenMs: Long, answers: String) {
        File(dir(c), "$id.txt").writeText("len=$lenMs\nanswers=$answers\n")
    }

    data class Note(
        val id: Long,
        val lenMs: Long,
        val answers: String,
        val audio: File?
    )

    fun list(c: Context): List<Note> {
        val files = dir(c).listFiles { f -> f.name.endsWith(".txt") } ?: emptyArray()
        return files.mapNotNull { f ->
            val id = f.name.removeSuffix(".txt").toLongOrNull() ?: return@mapNotNull null
            // An unreadable file still lists, with length 0 and no answers.
            val lines = try { f.readLines() } catch (e: Exception) { emptyList<String>() }
            val kv = lines.mapNotNull {
                // The limit keeps any '=' inside the answers value.
                val parts = it.split("=", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }.toMap()
            Note(id, kv["len"]?.toLongOrNull() ?: 0L,
                kv["answers"] ?: "",
                audioFile(c, id).takeIf { it.exists() && it.length() > 0 })
        }.sortedByDescending { it.id }
    }

    fun delete(c: Context, id: Long) {
        File(dir(c), "$id.txt").delete()
        audioFile(c, id).delete()
    }

    /** 0 = keep indefinitely. */
    fun days(c: Context) = FamilyMode.prefs(c).getInt("notes_days", 90)

    /** Deletes notes older than [days] (unless 0), and recordings without a text file
     *  once they are more than an hour old. */
    fun prune(c: Context) {
        val now = System.currentTimeMillis()
        val d = days(c)
        val files = dir(c).listFiles() ?: return
        val saved = files.filter { it.name.endsWith(".txt") }.map { it.name.removeSuffix(".txt") }.toSet()
        files.forEach { f ->
            val id = f.name.substringBefore('.').toLongOrNull() ?: return@forEach
            // The id is the creation time in ms, so age is measured from it. For example, 90 days
            // is 7,776,000,000 ms. Both files of a pair share the id and are removed together.
            val tooOld = d > 0 && now - id > d * FamilyRules.DAY
            // A recording gets an hour to be joined by its text file before it counts as orphaned.
            val unsavedAudio = f.name.endsWith(".m4a") && id.toString() !in saved && now - id > FamilyRules.HOUR
            if (tooOld || unsavedAudio) f.delete()
        }
    }

    /** Whole seconds, rounded, as m:ss. */
    fun length(ms: Long): String {
        // Rounds to the nearest second: 59,600 ms gives 60 s, shown as "1:00", and 1,499 ms gives
        // "0:01".
        val s = (ms + 500) / 1000
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    fun answerLabel(ch: Char): Int = when (ch) { 'y' -> R.string.family_yes;
        'n' -> R.string.family_no; 'u' -> R.string.family_not_sure; else -> 0 }
}
