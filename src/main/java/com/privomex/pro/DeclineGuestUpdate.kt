/*
 * Builds a callback that answers the guest-update prompt with a refusal.
 */
package com.privomex.pro

fun declineGuestUpdate(activity: MainActivity): () -> Unit = { activity.answerGuestUpdate(false) }
