/*
 * Result of GuestLaunchUpdatePolicy.decide: no update, a skippable one, or a required one.
 */
package com.privomex.pro.domain.unitv

enum class GuestLaunchUpdate {
    NONE,
    OPTIONAL,
    MANDATORY
}
