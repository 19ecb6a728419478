/*
 * Returns systemLookup(host), or null without looking up while inSystemLookup is true.
 */
package com.privomex.pro.domain.virtual

internal object ObserveLookupOutcome : (String) -> List<*>? {
    override fun invoke(host: String): List<*>? =
        if (GuestNetworkDiagnostics.inSystemLookup.get() == true) null else GuestNetworkDiagnostics.systemLookup(host)
}
