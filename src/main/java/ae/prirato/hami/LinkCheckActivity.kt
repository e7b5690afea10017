package ae.prirato.hami

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.ScrollView

/**
 * Handles opened links. A blocked host gets a verdict screen instead of being loaded, so the
 * link cannot run anything before the warning; anything else is passed on to the browser.
 */
class LinkCheckActivity : Activity() {
    override fun attachBaseContext(base: Context) {
        // Strings on this screen follow the app's chosen language, not the system's.
        super.attachBaseContext(Hami.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data ?: return finish()
        val c = Hami.classifier(this)

        // A known threat: show the verdict instead of opening it.
        if (c.isBlockedHost(uri.host ?: "")) {
            val ui = Ui(this)
            val col = ui.col()
            // Blocking is decided by host alone; full classification only supplies the verdict
            // shown.
            val v = c.classify(url = uri.toString())
            col.addView(ui.text(getString(R.string.link_stopped), 20f, bold = true))
            col.addView(ui.text(uri.toString(), 13f))
            col.addView(ui.verdict(v, Hami.arabic(this), null))
            col.addView(ui.button(getString(R.string.done)) { finish() })
            val sv = ScrollView(this)
            sv.addView(col)
            setContentView(sv)
            return
        }

        // Not a known threat: open it as normal, in the user's browser, without analysing here.
        openInBrowser(uri)
        // Finish right after handing off, so this screen never stays behind the browser.
        finish()
    }

    /**
     * Hand the link to the user's real browser. We exclude ourselves from the choices so tapping
     * "open in browser" can't re-enter this screen and loop.
     */
    private fun openInBrowser(uri: Uri) {
        val view = Intent(Intent.ACTION_VIEW, uri)
        // Always a chooser, even if a default browser is set, so the exclusion below applies.
        val chooser = Intent.createChooser(view, null)
        chooser.putExtra(
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf<Parcelable>(ComponentName(this, LinkCheckActivity::class.java)),
        )
        startActivity(chooser)
    }
}
