/*
 * Shows text shared into this screen, cut to its first 400 characters, above the classifier's
 * verdict on the full text under channel "share", with a Done button that closes it.
 */
package ae.prirato.hami

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView

/** "Check with Hami" from any app's share sheet. */
class ShareActivity : Activity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Hami.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = Ui(this)
        // A share with no text gives an empty string, which is still shown and classified.
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        val col = ui.col()
        col.addView(ui.text(text.take(400), 13f))
        val v = Hami.classifier(this).classify(text = text, channel = "share")
        col.addView(ui.verdict(v, Hami.arabic(this), null))
        col.addView(ui.button(getString(R.string.done)) { finish() })
        val sv = ScrollView(this)
        sv.addView(col)
        setContentView(sv)
    }
}
