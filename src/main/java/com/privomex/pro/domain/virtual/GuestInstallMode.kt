/*
 * Lists the four ways a guest installation can be classified.
 */
package com.privomex.pro.domain.virtual

enum class GuestInstallMode {
    FRESH,
    REPAIR,
    UPGRADE,
    SAME_VERSION,
}
