/*
 * Lifecycle stages of a guest update, stored by name in the journal.
 */
package com.privomex.pro.domain.virtual

enum class GuestUpdatePhase { STAGING, INSTALLING, ROLLING_BACK, ROLLBACK_FAILED }
