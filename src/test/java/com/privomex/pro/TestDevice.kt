package com.privomex.pro

import android.app.AppOpsManager
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.privomex.pro.data.network.PanelApiClient
import com.privomex.pro.data.update.UpdateManager
import com.privomex.pro.domain.diagnostics.DiagnosticRuntime
import com.privomex.pro.domain.diagnostics.Diagnostics
import com.privomex.pro.domain.license.LicenseGate
import com.privomex.pro.domain.license.LicenseSession
import com.privomex.pro.domain.unitv.RemoteStoreCatalog
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import servers.CatalogServer
import servers.PanelServer
import servers.ReportsServer
import servers.UpdateServer

/** What a device gives the app and what the user does outside it, set up for tests. */
object TestDevice {
    /** Bytes of the placeholder signer whose digest the lab trust assets pin. */
    val labSigner = "lab-signer".toByteArray()

    /** The user's grant in the system's all-files access screen. */
    fun grantStorage(app: Application, granted: Boolean = true) {
        ShadowEnvironment.addExternalDir("sdcard")
        app.getSystemService(AppOpsManager::class.java)!!.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    /** A session as LicenseGate.save writes it after an activation (the stand-in panel never grants one). */
    fun saveSession(app: Application) = LicenseGate.save(app, LicenseSession("L-test", "device-test", System.currentTimeMillis() + 86_400_000L, "pro"))

    /** Signing details naming one certificate, of [signer]'s bytes. */
    fun signedBy(signer: ByteArray = labSigner) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    /** Teaches the system's package parser (Robolectric's) what the APK at each path holds. */
    fun registerApk(app: Application, paths: List<File>, packageName: String, versionCode: Long, versionName: String, signer: ByteArray = labSigner) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
            this.versionName = versionName
            signingInfo = signedBy(signer)
        }
        paths.forEach { shadowOf(app.packageManager).setPackageArchiveInfo(it.path, info) }
    }

    /** A loopback server that takes connections and never answers; closing it resets them. */
    fun silentServer() = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())

    /** The process's diagnostics runtime, started again on an empty library. */
    fun freshDiagnostics(context: android.content.Context) {
        Diagnostics::class.java.getDeclaredField("runtime").apply { isAccessible = true }.set(Diagnostics, null)
        Diagnostics.initialize(context)
    }

    /** A copy of one of the placeholder APKs in stubs/apks. */
    fun labApk(dir: File, name: String): File = File("stubs/apks/$name.apk").copyTo(File(dir, "$name.apk"), overwrite = true)

    /** The stand-in servers on this machine, with every host setting of the app pointing at them. */
    class StandIns : AutoCloseable {
        val panel = PanelServer(0)
        val catalog = CatalogServer(0)
        val updates = UpdateServer(0)
        val reports = ReportsServer(0)

        init {
            System.setProperty(PanelApiClient.PANEL_URL_SETTING, panel.baseUrl())
            PanelApiClient.useBaseUrl(panel.baseUrl())
            System.setProperty(RemoteStoreCatalog.CATALOG_URL_SETTING, catalog.baseUrl())
            System.setProperty(UpdateManager.UPDATES_URL_SETTING, updates.baseUrl())
            System.setProperty(DiagnosticRuntime.REPORTS_URL_SETTING, reports.baseUrl())
        }

        override fun close() {
            panel.close(); catalog.close(); updates.close(); reports.close()
        }
    }
}
