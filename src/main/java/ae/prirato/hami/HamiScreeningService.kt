package ae.prirato.hami

import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * Screens INCOMING calls: if the classifier blocks the caller's number,
 * the call is rejected and the user is notified. Other incoming calls
 * are handed to Family Mode.
 */
class HamiScreeningService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        val number = details.handle?.schemeSpecificPart ?: ""
        val block = details.callDirection == Call.Details.DIRECTION_INCOMING &&
            number.isNotBlank() &&
            try { Hami.classifier(this).isBlocked(number) } catch (_: Exception) { false }
        val r = CallScreeningService.CallResponse.Builder()
        if (block) r.setDisallowCall(true).setRejectCall(true)
            .setSkipCallLog(false).setSkipNotification(false)
        respondToCall(details, r.build())
        if (block) Hami.notify(this, getString(R.string.call_blocked) + " " + number)
        // incoming calls that were not blocked go to Family Mode
        if (details.callDirection == Call.Details.DIRECTION_INCOMING && !block)
            try { FamilyMode.onIncomingCall(this, number) } catch (_: Exception) {}
    }
}
