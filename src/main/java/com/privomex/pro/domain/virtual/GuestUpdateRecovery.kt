/*
 * Recovery actions decideRecovery chooses for a journal left pending.
 */
package com.privomex.pro.domain.virtual

enum class GuestUpdateRecovery { COMMITTED, ABORTED, ROLLBACK, COMPLETE_FORWARD, BLOCKED }
