/*
 * Robolectric test helpers that walk a view tree depth-first, find text views by the text they
 * contain or by their exact hint, and click one. Each click then drains the main looper, so posted
 * work finishes before the test reads the screen.
 */
package ae.prirato.hami

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Test helpers: a screen's views found by the text a person reads on them. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * first throws NoSuchElementException when no text view contains the string, which fails the
 * calling test.
 */
fun View.byText(s: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString().contains(s) }

fun View.byHint(s: String): TextView = all().filterIsInstance<TextView>().first { it.hint?.toString() == s }

fun View.click(s: String) { byText(s).performClick(); idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()
