package com.privomex.pro.domain.virtual

/**
 * Décision prise pour une mise à jour d'application invitée : aucun changement,
 * installation selon un mode donné, ou refus motivé.
 */
sealed class GuestUpdateDecision {
    object NoChange : GuestUpdateDecision()
    /**
     * Install and Refuse are data classes, so equal modes or reasons compare equal.
     */
    data class Install(val mode: GuestInstallMode) : GuestUpdateDecision()
    data class Refuse(val reason: GuestUpdateRefusal) : GuestUpdateDecision()
}
