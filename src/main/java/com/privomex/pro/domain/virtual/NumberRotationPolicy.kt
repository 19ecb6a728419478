/*
 * Holds one rotation setting and decides when a rotation is due.
 */
package com.privomex.pro.domain.virtual

data class NumberRotationPolicy(
    val enabled: Boolean = true,
    val intervalMinutes: Long = 70 * 60
) {
    init {require(intervalMinutes in 1..5_256_000) {"Prazo de troca inválido."}}
    /**
     * Returns false when now is earlier than lastChangedAt; the minutes are converted to
     * milliseconds for the comparison.
     */
    fun isDue(lastChangedAt: Long, now: Long): Boolean =
        enabled && now >= lastChangedAt && now - lastChangedAt >= intervalMinutes * 60_000
}
