package ae.prirato.hami

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a test: `./start` runs it to open the app as the launcher does and write each tab to target/start/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class StartApp {
    private val out = File("target/start").apply { mkdirs() }
    private lateinit var a: Activity
    private val v: View get() = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("hami", Context.MODE_PRIVATE).edit()
            .putString("server", System.getProperty("hami.server") ?: error("run ./start")).commit()
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

        v.byHint(a.getString(R.string.check_hint)).text = "Your parcel is on hold, track it at https://parcel-example.xyz/track"
        tap(R.string.check, last = true)
        shot("check")

        tap(R.string.tab_settings)
        tap(R.string.update_lists)
        until(a.getString(R.string.lists_version, ""))
        shot("settings")

        tap(R.string.tab_report)
        tap(R.string.report_consent)
        v.byHint(a.getString(R.string.check_hint)).text = "Your parcel: https://www.parcel-example.xyz/t"
        tap(R.string.report_send)
        until(a.getString(R.string.report_sent))
        tap(R.string.tab_report)
        until("● confirmed")
        shot("report")

        tap(R.string.tab_contacts)
        shot("contacts")
    }

    // Clicks the view showing exactly this string: the first (a tab) or the last (a button below it).
    private fun tap(r: Int, last: Boolean = false) {
        val s = a.getString(r)
        val m = v.all().filterIsInstance<TextView>().filter { it.text.toString() == s }
        (if (last) m.last() else m.first()).performClick(); idle()
    }

    // Waits up to 10 s for a background thread's result to show.
    private fun until(s: String) {
        repeat(200) { idle(); if (v.texts().any { it.contains(s) }) return; Thread.sleep(50) }
        error("'$s' never showed: ${v.texts()}")
    }

    // Writes the tab's texts, one per line, and a picture of it 1080 px wide (at most 5000 px high).
    private fun shot(name: String) {
        File(out, "$name.txt").writeText(v.texts().joinToString("\n", postfix = "\n"))
        v.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
        val h = minOf(v.measuredHeight, 5000)
        v.layout(0, 0, 1080, h)
        val b = Bitmap.createBitmap(1080, h, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File(out, "$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        v.requestLayout(); idle()
    }
}
