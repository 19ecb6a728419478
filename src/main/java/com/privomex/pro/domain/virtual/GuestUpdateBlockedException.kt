package com.privomex.pro.domain.virtual

/** La mise à jour de l'application invitée a été bloquée. */
class GuestUpdateBlockedException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
