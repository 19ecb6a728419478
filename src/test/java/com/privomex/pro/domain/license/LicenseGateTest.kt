/*
 * Checks LicenseGate over the app's storage. With nothing saved, load returns null and the gate is
 * closed, and a saved session whose expiry has already passed is refused. A session expiring in a
 * minute passes and loads back equal, and clear closes the gate again.
 */
package com.privomex.pro.domain.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun noSessionExpiredAndValidSessions() {
        assertNull(LicenseGate.load(context))
        assertFalse(LicenseGate.isAuthorized(context))

        // The third argument is an epoch-millisecond time, so one second before now counts as
        // expired.
        LicenseGate.save(context, LicenseSession("L-1", "D-1", System.currentTimeMillis() - 1_000, "standard"))
        assertFalse("an expired session does not pass the gate", LicenseGate.isAuthorized(context))

        val valid = LicenseSession("L-2", "D-2", System.currentTimeMillis() + 60_000, "pro")
        LicenseGate.save(context, valid)
        assertTrue(LicenseGate.isAuthorized(context))
        assertEquals(valid, LicenseGate.load(context))

        LicenseGate.clear(context)
        assertFalse(LicenseGate.isAuthorized(context))
    }
}
