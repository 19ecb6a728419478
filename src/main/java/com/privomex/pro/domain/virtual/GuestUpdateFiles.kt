/*
 * Stores, verifies and publishes downloaded guest APKs and reads their package metadata. The
 * integrity checks compare a file's length and SHA-256 hex digest with the values carried by a
 * GuestUpdateRelease. copyVerified and publish build on those checks, and publish stages its copy
 * under the PUBLISH name beside the archive before renaming it into place. Failures surface as
 * IllegalStateException from check, with Portuguese messages. The metadata methods parse the APK
 * through PackageManager and choose the newer or older API by SDK level.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.security.MessageDigest

/** File handling, hash validation and archive metadata for guest updates. */
object GuestUpdateFiles {
    const val ARCHIVE = "base.apk"
    const val STAGED = "base.apk.new"
    const val BACKUP = "base.apk.rollback"
    const val PUBLISH = "base.apk.publish"

    /**
     * Reads in 64 KiB chunks so the whole APK is never held in memory, and returns the digest as
     * 64 lowercase hex characters, two per byte.
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun matches(file: File, release: GuestUpdateRelease): Boolean =
        matches(file, release.apkSha256, release.size)

    /**
     * The cheap isFile and length tests run first, so the file is hashed only when its size
     * already matches.
     */
    fun matches(file: File, expectedSha256: String, expectedSize: Long): Boolean =
        file.isFile && file.length() == expectedSize && sha256(file) == expectedSha256

    fun copyVerified(source: File, destination: File, release: GuestUpdateRelease) =
        copyVerified(source, destination, release.apkSha256, release.size)

    fun copyVerified(source: File, destination: File, expectedSha256: String, expectedSize: Long) {
        check(source.isFile) { "APK da atualização não encontrado." }
        check(source.length() == expectedSize) { "O APK mudou durante a atualização. Baixe novamente." }
        // An existing destination is removed before writing, and the copy stops here if that
        // deletion fails.
        if (destination.exists()) {
            check(destination.delete()) { "Não foi possível substituir um arquivo temporário da atualização." }
        }
        destination.parentFile?.let { parent ->
            check(parent.isDirectory || parent.mkdirs()) {
                "Não foi possível preparar a pasta da atualização."
            }
        }
        source.inputStream().use { input ->
            destination.outputStream().use { output -> input.copyTo(output, 64 * 1024) }
        }
        // Hashing the written copy again catches a source that changed after the length check, or
        // a short write.
        check(matches(destination, expectedSha256, expectedSize)) {
            "A cópia do APK não confere. Baixe novamente."
        }
    }

    fun makeReadOnly(file: File) {
        check(file.setReadOnly()) { "Não foi possível proteger o APK da atualização." }
    }

    fun publish(archive: File, source: File, release: GuestUpdateRelease) {
        // Nothing is copied when the archive already holds this release's exact bytes.
        if (matches(archive, release)) return
        val temporary = File(archive.parentFile, PUBLISH)
        try {
            copyVerified(source, temporary, release)
            makeReadOnly(temporary)
            // If the direct rename fails, the old archive is deleted and the rename is tried once
            // more.
            if (!temporary.renameTo(archive)) {
                if (archive.exists()) {
                    check(archive.delete()) { "Não foi possível substituir o APK de referência." }
                }
                check(temporary.renameTo(archive)) { "Não foi possível publicar o APK de referência." }
            }
        } catch (throwable: Throwable) {
            // Any failure, including a failed check, removes the staged PUBLISH file before
            // rethrowing, and errors from that delete are ignored.
            runCatching { temporary.delete() }
            throw throwable
        }
    }

    fun delete(file: File) {
        if (file.exists()) {
            check(file.delete()) { "Não foi possível remover um arquivo temporário da atualização." }
        }
    }

    fun release(
        context: Context,
        file: File,
        packageName: String,
        sha256: String,
        trusted: Boolean,
    ): GuestRelease? {
        // Returns null when the file is missing or PackageManager cannot parse it. The given
        // sha256 is stored as passed, not recomputed, and packageName is used only when the
        // archive reports none.
        if (!file.isFile) return null
        val archive = archiveInfo(context, file) ?: return null
        return GuestRelease(
            packageName = archive.packageName ?: packageName,
            versionCode = versionCode(archive),
            versionName = archive.versionName.orEmpty(),
            apkSha256 = sha256,
            signers = signers(archive),
            trusted = trusted,
        )
    }

    fun metadataMatches(context: Context, file: File, release: GuestUpdateRelease): Boolean {
        // A release with a versionCode of zero or below skips the metadata check and counts as a
        // match; otherwise the package name and version code must both equal the archive's.
        if (release.versionCode <= 0L) return true
        val archive = archiveInfo(context, file) ?: return false
        return archive.packageName == release.packageName &&
            versionCode(archive) == release.versionCode
    }

    @Suppress("DEPRECATION")
    private fun archiveInfo(context: Context, file: File): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        } else {
            PackageManager.GET_SIGNATURES
        }
        return runCatching { context.packageManager.getPackageArchiveInfo(file.path, flags) }.getOrNull()
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }.orEmpty()
        // Each signer is reported as the SHA-256 hex of its Signature bytes, and with no signing
        // data the set is empty.
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }
}
