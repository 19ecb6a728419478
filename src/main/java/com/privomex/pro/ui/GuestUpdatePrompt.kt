/*
 * Read-only snapshot of one update prompt, where progress and error stay null unless given.
 */
package com.privomex.pro.ui

data class GuestUpdatePrompt(
  val appName: String,
  val version: String,
  val sizeBytes: Long,
  val mandatory: Boolean,
  val phase: GuestUpdatePhase,
  val progress: Int? = null,
  val error: String? = null,
)
