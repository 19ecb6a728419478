package com.privomex.pro.domain.virtual

/** Reasons a guest update can be refused. */
enum class GuestUpdateRefusal { PACKAGE_MISMATCH, UNTRUSTED_TARGET, SIGNER_CHANGED, DOWNGRADE }
