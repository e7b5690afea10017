package ae.prirato.hami.core

/**
 * The outcome of an event.
 *
 * `fire` = whether an alert should be sent now. `call` = which call the alert concerns. `state` = the
 * updated history. `why` = a short reason for the decision.
 */
data class FamilyDecision(
    val fire: Boolean,
    val trigger: FamilyTrigger,
    val call: FamilyCall?,
    val state: FamilyState,
    val why: String,
)
