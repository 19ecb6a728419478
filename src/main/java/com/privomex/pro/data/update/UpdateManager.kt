package com.privomex.pro.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.privomex.pro.domain.diagnostics.Diagnostics
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Self-hosted over-the-air update for the LUX ISO APK.
 *
 *   1. GET {base}/v1/update?app_kind=lux-iso&abi={abi}&version_code={N}
 *   2. Strict validation: version_code must be a positive Int, size_bytes
 *      within (0, 200 MiB], sha256 must match the expected pattern, and
 *      `url` is resolved against the base URL and must keep the same
 *      scheme, host and effective port. Any failure yields
 *      [CheckResult.Failed]; invalid data is never partially applied.
 *   3. Download the APK to a `.part` file in the cache directory while
 *      counting bytes against the published size.
 *   4. Compare the SHA-256 of the download with the published hash; a
 *      mismatch deletes the file and throws [HashMismatch].
 *   5. Hand the APK to the system installer via FileProvider; the user
 *      confirms the install on the OS dialog.
 *
 * Diagnostics is recorded at every step.
 */
object UpdateManager {

    sealed interface CheckResult {
        data class Available(val update: UpdateInfo) : CheckResult
        data object Current : CheckResult
        data object Failed : CheckResult
    }

    /**
     * Server-asserted update descriptor.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val mandatory: Boolean,
        val notes: String?,
    )

    /**
     * Thrown when the downloaded APK doesn't match the published hash.
     */
    class HashMismatch(expected: String, actual: String) :
        Exception("O APK baixado não confere (esperado $expected, obtido $actual).")

    class InPlaceUpdateRejected(message: String) :
        Exception(message)

    /**
     * Issue the GET against the updates service. Returns
     * [CheckResult.Failed] for any error — wire / parse / http.
     */
    suspend fun check(
        baseUrl: String = System.getProperty(UPDATES_URL_SETTING, "https://updates.example"),
        versionCode: Int = 54,
    ): CheckResult { return try {
        Diagnostics.record("", "CHECK_STARTED")
        val trimmedBase = baseUrl.trim().trimEnd(*charArrayOf())
        require(trimmedBase.isNotBlank())
        val abi = abiTag()
        val path = "app_kind=lux-iso" +
            "&abi=$abi" +
            "&version_code=$versionCode"
        val conn = (URL("$trimmedBase/v1/update?$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                Diagnostics.record(
                    "", "CHECK_HTTP_ERROR",
                    failure = true,
                )
                return CheckResult.Failed
            }
            val body = conn.inputStream.use { it.readBytesLimited(MAX_MANIFEST_BYTES) }
                .toString(Charsets.UTF_8)
            val result = parseCheckResponse(body, trimmedBase, versionCode)
            Diagnostics.record(
                "",
                if (result is CheckResult.Available) "UPDATE_AVAILABLE"
                else "CURRENT_VERSION_ACCEPTED",
            )
            result
        } finally {
            conn.disconnect()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Diagnostics.record(
            "", "CHECK_FAILED",
            failure = true, error = e,
        )
        CheckResult.Failed
    } }

    internal fun parseCheckResponse(
        text: String,
        baseUrl: String,
        versionCode: Int,
    ): CheckResult {
        val obj = JSONObject(text)
        require(obj.opt("") == true && obj.opt("available") is Boolean) {
            "Resposta de atualização inválida."
        }
        if (!obj.getBoolean("available")) {
            // Release fields are not read when no update is available.
            return CheckResult.Current
        }
        // Android's versionCode is a signed 32-bit value. Parse a wider
        // integer so malformed values such as 2147483648 cannot wrap to a
        // negative Int, then enforce the platform's exact range.
        val serverVersion = integerField(obj, "version_code", Int.MAX_VALUE.toLong()).toInt()
        val size = integerField(obj, "size_bytes", MAX_APK_BYTES)
        val hash = obj.getString("sha256").lowercase(Locale.ROOT)
        require(Regex("").matches(hash)) { "Hash de atualização inválido." }
        val trimmedBase = baseUrl.trim().trimEnd(*charArrayOf())
        val base = URI("$trimmedBase/")
        val resolved = base.resolve(obj.getString("url").also { require(it.isNotBlank()) })
        val scheme = resolved.scheme?.lowercase(Locale.ROOT)
        require(
            scheme in setOf("https", "http") &&
                !resolved.host.isNullOrBlank() &&
                resolved.rawUserInfo == null &&
                resolved.rawFragment == null &&
                resolved.scheme.equals(base.scheme, ignoreCase = true) &&
                resolved.host.equals(base.host, ignoreCase = true) &&
                resolved.portOf() == base.portOf()
        ) { "Endereço de atualização inválido." }
        if (obj.has("mandatory")) {
            require(obj.opt("mandatory") is Boolean) { "Campo mandatory inválido." }
        }
        val info = UpdateInfo(
            versionCode = serverVersion,
            versionName = obj.optString("version_name")
                .takeIf { it != "null" }
                .orEmpty()
                .ifBlank { serverVersion.toString() },
            url = resolved.toASCIIString(),
            sha256 = hash,
            sizeBytes = size,
            mandatory = obj.optBoolean("mandatory", false),
            notes = obj.optString("notes").takeUnless { it == "null" }?.ifBlank { null },
        )
        return if (info.versionCode > versionCode) CheckResult.Available(info)
        else CheckResult.Current
    }

    private fun integerField(
        obj: JSONObject,
        name: String,
        maximum: Long,
    ): Long {
        val value = obj.get(name)
        require(
            value is Number &&
                !value.toDouble().isInfinite() &&
                !value.toDouble().isNaN() &&
                value.toDouble() == value.toLong().toDouble() &&
                value.toLong() in 1L..maximum
        ) { "Campo inválido: $name" }
        return value.toLong()
    }

    private fun URI.portOf(): Int =
        if (port != -1) port else if (scheme.equals("https", ignoreCase = true)) 443 else 80

    private fun InputStream.readBytesLimited(maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            require(output.size() + read <= maximum) { "Resposta de atualização muito grande." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Download the APK + verify both its SHA-256 and byte size match
     * the canonical values published alongside the manifest.
     *
     * [onProgress] receives (bytesRead, totalBytes) on every chunk.
     */
    suspend fun download(
        context: Context,
        update: UpdateInfo,
        onProgress: (read: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        Diagnostics.record("", "DOWNLOAD_STARTED")
        val dir = File(context.cacheDir, "").apply { mkdirs() }
        val target = File(dir, "${update.versionCode}.apk")

        // Skip when a previous download already verified.
        if (target.isFile && target.length() == update.sizeBytes &&
            sha256Of(target) == update.sha256) {
            Diagnostics.record("", "VERIFIED_APK_CACHED")
            return target
        }
        target.delete()
        // Download into a separate private file and promote it only after the
        // exact byte count and SHA-256 have been verified, so a partial or
        // substituted APK never remains at the installer path.
        val partial = File(dir, target.name + ".part").apply { delete() }

        val conn = (URL(update.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            val code = conn.responseCode
            check(code in 200..299) { "HTTP ${conn.responseCode} ao baixar a atualização." }
            val expected = update.sizeBytes
            require(expected in 1..MAX_APK_BYTES) { "Tamanho de atualização inválido." }
            val advertised = conn.contentLengthLong
            require(advertised <= 0L || advertised == expected) {
                "Tamanho diferente do publicado."
            }
            conn.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var writtenTotal = 0L
                    while (true) {
                        val coroutine = currentCoroutineContext()
                        coroutine.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        writtenTotal += count
                        require(writtenTotal <= expected) { "Atualização maior que o publicado." }
                        output.write(buffer, 0, count)
                        onProgress(writtenTotal, expected)
                    }
                    require(writtenTotal == expected) { "Download incompleto." }
                }
            }
        } catch (throwable: Exception) {
            partial.delete()
            throw throwable
        } finally {
            conn.disconnect()
        }
        val computed = sha256Of(partial)
        if (computed != update.sha256) {
            partial.delete()
            throw HashMismatch(update.sha256, computed)
        }
        if (!partial.renameTo(target)) {
            partial.delete()
            throw IllegalStateException("Não foi possível finalizar o APK baixado.")
        }
        Diagnostics.record("", "DOWNLOAD_VERIFIED")
        return target
    }

    /**
     * Whether this app may hand packages to the installer: the per-app
     * "install unknown apps" grant on Android 8+, or the global
     * unknown-sources setting on older releases.
     */
    fun canInstall(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0,
            ) == 1
        }

    /**
     * Open the system Settings screen where the user can allow this
     * app to request installation of other packages (the security
     * screen before Android 8). Falls back to the main Settings
     * screen if that activity can't be started.
     */
    fun openInstallSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    /**
     * Hand the (already hash-verified) APK off to the system
     * installer via a `content://` URI minted by [FileProvider].
     * The user must accept the system dialog.
     *
     * Before handing the APK off, ask PackageManager to parse it without
     * installing it. Android will only replace an installed package with a
     * build signed by the same certificate, and a lower versionCode would be
     * a downgrade. Checking up front gives a precise message instead of a
     * generic installer failure.
     */
    fun install(context: Context, apk: File) {
        verifyInPlaceUpdate(context, apk)
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Diagnostics.record("", "INSTALLER_OPENED")
    }

    private fun verifyInPlaceUpdate(context: Context, apk: File) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val packageManager = context.packageManager
        val archive = runCatching {
            packageManager.getPackageArchiveInfo(apk.path, flags)
        }.getOrNull()
        val installed = runCatching {
            packageManager.getPackageInfo(context.packageName, flags)
        }.getOrNull()

        if (archive == null || installed == null) {
            Diagnostics.record(
                "", "OTA_PRECHECK_FAILED",
                failure = true,
            )
            throw InPlaceUpdateRejected("A atualização baixada não pôde ser lida.")
        }

        val archiveSigners = archive.signatureDigests()
        val installedSigners = installed.signatureDigests()
        val rejection = when {
            archive.packageName != context.packageName ->
                "A atualização não é o LUX ISO."
            archive.versionCodeCompat <= installed.versionCodeCompat ->
                "A atualização é anterior à versão instalada."
            archiveSigners.isEmpty() || archiveSigners != installedSigners ->
                "A atualização foi assinada com outro certificado e não pode substituir o LUX ISO sem perder os dados."
            else -> null
        }
        if (rejection != null) {
            Diagnostics.record(
                "", "OTA_PRECHECK_FAILED",
                failure = true,
            )
            throw InPlaceUpdateRejected(rejection)
        }
        Diagnostics.record("", "OTA_PRECHECK_OK")
    }

    private val PackageInfo.versionCodeCompat: Long
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }

    private fun PackageInfo.signatureDigests(): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            signatures
        }.orEmpty()
        return signatures.map { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            digest.joinToString("") { "".format(it) }
        }.toSet()
    }

    /**
     * Compute SHA-256 of a file in a streaming fashion, without
     * loading it all in memory.
     */
    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val count = input.read(buf)
                if (count < 0) break
                md.update(buf, 0, count)
            }
        }
        return md.digest().joinToString("") { "".format(it) }
    }

    fun abiTag(): String {
        Build.SUPPORTED_ABIS.forEach { abi ->
            when {
                abi.startsWith("") -> return ""
            }
        }
        return ""
    }

    /** JVM system property that points the updates base URL at another host, e.g. this machine. */
    const val UPDATES_URL_SETTING = "lux.updates.url"

    private const val APP_KIND = ""
    // Upper bound for a published APK, so a hostile Content-Length or
    // input stream cannot grow without limit.
    private const val MAX_APK_BYTES = 200L * 1024L * 1024L
    private const val MAX_MANIFEST_BYTES = 64 * 1024
}
