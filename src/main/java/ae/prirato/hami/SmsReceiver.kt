/*
 * Handles incoming texts by joining the message parts into one body, handing it to Family Mode,
 * classifying it with its sender, and notifying only on a scam or suspicious verdict.
 */
package ae.prirato.hami

import ae.prirato.hami.core.Verdict
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // The sender comes from the first part only, and the parts are joined with no separator so
        // a split message reads as one text.
        val sender = msgs.firstOrNull()?.originatingAddress.orEmpty()
        val body = msgs.joinToString("") { it.messageBody ?: "" }
        val localized = Hami.localized(context)

        // Family Mode gets every text; its failures never stop the scam check.
        try {
            FamilyMode.onSms(context, body)
        } catch (_: Exception) {
        }

        val v = try {
            Hami.classifier(context).classify(text = body, sender = sender, channel = "sms")
        } catch (_: Exception) {
            // If classification throws, the receiver ends without any notification.
            return
        }

        if (v.kind == Verdict.Kind.SCAM || v.kind == Verdict.Kind.SUSPICIOUS) {
            val headline = localized.getString(if (v.kind == Verdict.Kind.SCAM) R.string.sms_scam else R.string.sms_suspicious)
            // The reason shown is the first in Arabic or English, whichever language Hami.arabic
            // picks; with none, the message ends after the colon.
            val why = if (Hami.arabic(context)) v.reasonsAr.firstOrNull() else v.reasonsEn.firstOrNull()
            Hami.notify(context, "$headline ($sender): ${why.orEmpty()}")
        }
    }
}
