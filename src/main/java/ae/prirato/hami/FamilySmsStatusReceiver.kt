package ae.prirato.hami

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Records the send result of the current alert SMS as "sent" or "failed". */
class FamilySmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val p = FamilyMode.prefs(context)
        // Ignores results for an older alert; the different defaults keep a missing extra from
        // matching a missing stored id.
        if (intent.getLongExtra("family_alert_id", -1) != p.getLong("alert_id", -2)) return
        val ok = resultCode == Activity.RESULT_OK
        val prev = p.getString("alert_status", "")
        val st = if (ok && prev != "failed") "sent" else "failed"   // a single failure sticks
        p.edit().putString("alert_status", st).apply()
        // First failure only → post the prefill prompt.
        if (!ok && prev != "failed") FamilyMode.postPrefillPrompt(context)
    }
}
