/*
 * Builds a callback that answers the guest-update prompt with acceptance.
 */
package com.privomex.pro

fun acceptGuestUpdate(activity: MainActivity): () -> Unit = { activity.answerGuestUpdate(true) }
