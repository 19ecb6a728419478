package com.privomex.pro.domain.unitv

import android.content.Context
import com.privomex.pro.domain.virtual.VirtualAppManager
import com.privomex.pro.domain.virtual.VirtualContainer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Store installs: the release's APK downloaded and checked against the registry, then installed into a container. */
object UnitvInstaller {
    /** Blocking. [onProgress] gets the percent received; the file is checked before it is handed back. */
    fun download(context: Context, release: UnitvRelease, onProgress: (Int) -> Unit): File {
        val expected = DownloadApkTrust.expectedSize(context, release.packageName)
        val directory = File(context.cacheDir, "store").apply { mkdirs() }
        val target = File(directory, "${release.packageName}-${release.versionCode}.apk")
        if (target.isFile && runCatching { DownloadApkTrust.verify(context, target, release.packageName) }.isSuccess) return target
        target.delete()
        val partial = File(directory, "${target.name}.part").apply { delete() }
        val url = release.apkUrl.replaceFirst("https://catalog.example", RemoteStoreCatalog.CATALOG_BASE_URL.trimEnd('/'))
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode} ao baixar ${release.name}." }
            require(connection.contentLengthLong <= 0L || connection.contentLengthLong == expected) { "Tamanho do APK diferente do cadastrado. Baixe novamente." }
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        read += count
                        require(read <= expected) { "Tamanho do APK diferente do cadastrado. Baixe novamente." }
                        output.write(buffer, 0, count)
                        onProgress((read * 100 / expected).toInt())
                    }
                    require(read == expected) { "Download incompleto. Baixe novamente." }
                }
            }
            check(partial.renameTo(target)) { "Não foi possível finalizar o APK baixado." }
            DownloadApkTrust.verify(context, target, release.packageName)
            return target
        } catch (error: Throwable) {
            partial.delete()
            target.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun installInContainer(context: Context, apk: File, packageName: String, userId: Int): VirtualContainer? {
        DownloadApkTrust.verify(context, apk, packageName)
        return VirtualAppManager.install(context, apk, packageName, userId)
    }
}
