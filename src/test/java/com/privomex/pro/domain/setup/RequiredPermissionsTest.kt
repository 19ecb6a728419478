/*
 * Checks RequiredPermissions' storage rule. storageGranted is tested as a pure function of SDK
 * level and three grants. hasStorage and requireStorage are tested on the test SDK, where only the
 * MANAGE_EXTERNAL_STORAGE app op counts. The device test flips that op through AppOpsManager while
 * read and write stay granted throughout.
 */
package com.privomex.pro.domain.setup

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class RequiredPermissionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun storageNeedsAllFilesAccessOnThisSdk() {
        // a device has shared storage, and all-files access starts refused
        ShadowEnvironment.addExternalDir("sdcard")
        val appOps = app.getSystemService(AppOpsManager::class.java)!!
        // MODE_IGNORED means all-files access has not been granted.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertFalse("read/write alone do not count from R on", RequiredPermissions.hasStorage(app))
        // Instead of returning false, requireStorage throws IllegalStateException with a
        // user-facing message.
        val refusal = assertThrows(IllegalStateException::class.java) { RequiredPermissions.requireStorage(app) }
        assertTrue(refusal.message!!.startsWith("Conclua a configuração de armazenamento"))

        // the user's grant in the system's all-files access screen
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        // Only the op changed, so on this SDK the op alone decides.
        assertTrue(RequiredPermissions.hasStorage(app))
        RequiredPermissions.requireStorage(app)
    }

    @Test
    fun storageRuleBySdkLevel() {
        val q = Build.VERSION_CODES.Q
        val r = Build.VERSION_CODES.R
        // On Q, read plus write is enough and all-files access is not needed.
        assertTrue(RequiredPermissions.storageGranted(q, allFiles = false, read = true, write = true))
        // On Q, all-files access does not make up for missing write.
        assertFalse(RequiredPermissions.storageGranted(q, allFiles = true, read = true, write = false))
        // From R on, all-files access alone is enough, and read and write do not matter.
        assertTrue(RequiredPermissions.storageGranted(r, allFiles = true, read = false, write = false))
        assertFalse(RequiredPermissions.storageGranted(r, allFiles = false, read = true, write = true))
    }
}
