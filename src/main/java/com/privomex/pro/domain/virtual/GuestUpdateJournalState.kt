/*
 * Tells apart no saved journal, an unreadable one, and a pending update's journal.
 */
package com.privomex.pro.domain.virtual

sealed class GuestUpdateJournalState {
    object Absent : GuestUpdateJournalState()
    object Unreadable : GuestUpdateJournalState()
    data class Pending(val journal: GuestUpdateJournal) : GuestUpdateJournalState()
}
