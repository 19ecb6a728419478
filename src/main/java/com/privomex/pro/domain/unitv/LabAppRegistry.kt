/*
 * Keeps a process-wide registry of guest APKs built from a bundled JSON asset and its per-app
 * trust assets, which a remote catalog overrides whenever one can be parsed. registry() rebuilds
 * the merged map, and the list of every known pin per package, whenever the pair of stamps from
 * RemoteStoreCatalog and StoreAccess changes. The public lookups read the current entry and throw
 * for unknown packages. verify() first matches a downloaded file to a pin by size and SHA-256,
 * then checks the archive's package name, version and signers against that pin. Successful checks
 * are remembered so that repeat checks of the same pin skip the PackageManager work.
 */
package com.privomex.pro.domain.unitv

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object LabAppRegistry {
    private const val REGISTRY_ASSET = "lab-apps.json"
    /**
     * Requires at least two dot-separated segments, each starting with a letter, so "a.b" matches
     * and "app" does not.
     */
    private val packagePattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    /**
     * No slash is allowed, so a trust asset name cannot point into a subdirectory, and it must end
     * in ".json".
     */
    private val assetPattern = Regex("[A-Za-z0-9][A-Za-z0-9._-]*\\.json")
    /**
     * Matches exactly 64 hex digits in either case, and callers lowercase the value after
     * matching.
     */
    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")
    /**
     * A thread-safe set, because verify() is not synchronized; nothing in this object removes
     * entries, so a pin stays verified for the life of the process.
     */
    private val verifiedMetadata = ConcurrentHashMap.newKeySet<MetadataPin>()

    /**
     * Merged registry keyed by package name, null until the first registry() call and written only
     * inside that synchronized method.
     */
    @Volatile private var cached: Map<String, RegisteredApp>? = null
    /**
     * Stamps from RemoteStoreCatalog and StoreAccess taken when cached was built; any difference
     * triggers a rebuild.
     */
    @Volatile private var cachedStamp: Pair<Pair<Long, Long>, Pair<Long, Long>>? = null
    /**
     * All pins per package in lookup order: active remote, then history in reverse array order,
     * then bundled, so older downloads can still be matched.
     */
    @Volatile private var cachedPins: Map<String, List<RegisteredApp>> = emptyMap()

    /**
     * HOST requires the guest to carry exactly this app's signing certificates; PINNED compares
     * certificate SHA-256 digests with the pin.
     */
    private enum class SignerPolicy { HOST, PINNED }

    /**
     * When a remote catalog is active, this also includes bundled entries marked visibleInStore =
     * false.
     */
    fun entries(context: Context): List<LabAppRegistration> =
        registry(context).values.map { it.registration }

    fun contains(context: Context, packageName: String): Boolean =
        registry(context).containsKey(packageName)

    /**
     * These lookups use the current entry for the package, not older pins, and throw
     * IllegalArgumentException through registered() if the package is unknown.
     */
    fun release(context: Context, packageName: String): UnitvRelease =
        registered(context, packageName).release

    fun expectedSize(context: Context, packageName: String): Long =
        registered(context, packageName).pin.size

    fun expectedHash(context: Context, packageName: String): String =
        registered(context, packageName).pin.sha256

    fun registration(context: Context, packageName: String): LabAppRegistration =
        registered(context, packageName).registration

    /**
     * Returns normally only if the file is accepted, and otherwise throws IllegalArgumentException
     * with a user-facing message. The pin checked is whichever one matched the file's size and
     * hash, which may be a historical or bundled pin rather than the active entry.
     */
    fun verify(context: Context, apk: File, packageName: String) {
        val app = registeredForApk(context, apk, packageName)
        try {
            val displayName = app.registration.name
            val pin = app.pin
            if (!apk.isFile || apk.length() != pin.size) {
                throw IllegalArgumentException(
                    "APK de $displayName incompleto ou inválido. Baixe novamente.",
                )
            }
            // The key also holds the policy and host package, so a cached success only counts for
            // the same pin under the same rule.
            val metadataPin = MetadataPin(packageName, pin, app.signerPolicy, context.packageName)
            if (metadataPin in verifiedMetadata) return
            @Suppress("DEPRECATION")
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            // Parses the archive without installing it; null means the file is not a readable
            // package.
            val packageInfo = context.packageManager.getPackageArchiveInfo(apk.path, flag)
                ?: throw IllegalArgumentException(
                    "APK de $displayName inválido. Baixe novamente.",
                )
            if (packageInfo.packageName != packageName) {
                throw IllegalArgumentException(
                    "Pacote do APK de $displayName incorreto. Baixe novamente.",
                )
            }
            // longVersionCode includes the major version, while before P only the int versionCode
            // exists.
            val versionCode = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode
                else -> @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
            }
            // versionName is compared only when the pin carries one.
            if (versionCode != pin.versionCode ||
                (pin.versionName != null && packageInfo.versionName != pin.versionName)
            ) {
                throw IllegalArgumentException(
                    "Versão do APK de $displayName diferente da registrada. Baixe novamente.",
                )
            }
            val signers = signers(packageInfo)
            // This check comes before the policy check so that an empty signer list cannot equal
            // an empty pinned set under PINNED.
            if (signers.isEmpty()) {
                throw IllegalArgumentException(
                    "APK de $displayName sem certificado válido. Baixe novamente.",
                )
            }
            when (app.signerPolicy) {
                SignerPolicy.HOST -> {
                    val hostInfo = context.packageManager.getPackageInfo(context.packageName, flag)
                    // Certificates are compared as sets of their char strings, so order is
                    // ignored, but an extra or missing signer on either side fails.
                    val hostSigners = signers(hostInfo).map { it.toCharsString() }.toSet()
                    val candidateSigners = signers.map { it.toCharsString() }.toSet()
                    if (hostSigners.isEmpty() || candidateSigners != hostSigners) {
                        throw IllegalArgumentException(
                            "A assinatura de $displayName não corresponde à do LUX ISO. " +
                                "Use o APK deste build.",
                        )
                    }
                }
                SignerPolicy.PINNED -> {
                    // hex() yields lowercase digits, matching the lowercased digests that load()
                    // stores.
                    val digests = signers
                        .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }
                        .toSet()
                    if (digests != pin.signerSha256) {
                        throw IllegalArgumentException(
                            "Certificado de $displayName diferente do APK registrado. " +
                                "Baixe novamente.",
                        )
                    }
                }
            }
            // Recorded only after every check has passed.
            verifiedMetadata += metadataPin
        } catch (error: IllegalArgumentException) {
            // Kept unchanged so its specific message survives; any other exception, such as from
            // the host getPackageInfo call, is wrapped with a generic one.
            throw error
        } catch (error: Exception) {
            throw IllegalArgumentException(
                "Não foi possível verificar o APK de ${app.registration.name}. Baixe novamente.",
                error,
            )
        }
    }

    private fun registered(context: Context, packageName: String): RegisteredApp =
        registry(context)[packageName] ?: throw IllegalArgumentException(
            "Aplicativo $packageName não cadastrado neste laboratório.",
        )

    @Synchronized
    private fun registry(context: Context): Map<String, RegisteredApp> {
        val stamp = RemoteStoreCatalog.stamp(context) to StoreAccess.stamp(context)
        if (cached == null || cachedStamp != stamp) {
            // The bundled asset is reloaded on every rebuild, and if it is invalid, load() throws
            // out of every lookup.
            val bundled = load(context)
            val remoteRaw = RemoteStoreCatalog.read(context)
            // Any failure here, such as missing keys, a schemaVersion other than 1 or a parse
            // error, yields null and falls back to the bundled registry alone.
            val remote = runCatching {
                remoteRaw?.let { root ->
                    require(root.getInt("schemaVersion") == 1)
                    Pair(
                        RemoteStoreCatalog.parseArray(root.getJSONArray("apps")),
                        RemoteStoreCatalog.parseArray(root.getJSONArray("history")),
                    )
                }
            }.getOrNull()
            if (remote == null) {
                cached = bundled
                cachedPins = bundled.values.groupBy { it.registration.packageName }
            } else {
                val activeRemote = remote.first.map { it.registeredFrom(active = true) }
                val historicalRemote = remote.second.map { it.registeredFrom(active = false) }
                // Bundled apps stay listed but unavailable; remote entries override them.
                val active = buildMap {
                    bundled.forEach { (packageName, app) ->
                        put(packageName, app.copy(registration = app.registration.copy(visibleInStore = false)))
                    }
                    historicalRemote.forEach { put(it.registration.packageName, it) }
                    activeRemote.forEach { put(it.registration.packageName, it) }
                }
                // The order matters because registeredForApk takes the first candidate whose size
                // and hash match.
                val knownPins = buildList {
                    addAll(activeRemote)
                    addAll(historicalRemote.asReversed())
                    addAll(bundled.values)
                }
                cached = active
                cachedPins = knownPins.groupBy { it.registration.packageName }
            }
            cachedStamp = stamp
        }
        return requireNotNull(cached)
    }

    /**
     * Remote entries always use PINNED, and only the active list is shown in the store.
     */
    private fun RemoteStoreEntry.registeredFrom(active: Boolean) = RegisteredApp(
        registration = LabAppRegistration(
            packageName = packageName,
            name = name,
            description = description,
            category = category,
            visibleInStore = active,
            appId = appId.orEmpty(),
            visibility = visibility,
        ),
        release = release,
        signerPolicy = SignerPolicy.PINNED,
        pin = ApkPin(
            size = release.fileSize,
            sha256 = sha256,
            versionCode = release.versionCode,
            versionName = release.version,
            signerSha256 = signers,
        ),
    )

    private fun registeredForApk(context: Context, apk: File, packageName: String): RegisteredApp {
        // Called only to refresh cachedPins; its result is ignored.
        registry(context)
        val candidates = requireNotNull(cachedPins[packageName]) { "Aplicativo não cadastrado." }
        if (!apk.isFile) throw IllegalArgumentException("APK não encontrado. Baixe novamente.")
        // Filtering by size first avoids hashing the file when no pin could match.
        val matchingSize = candidates.filter { it.pin.size == apk.length() }
        if (matchingSize.isEmpty()) {
            throw IllegalArgumentException("Tamanho do APK diferente do cadastrado. Baixe novamente.")
        }
        // Streams the file in 64 KiB chunks so a large APK is never held in memory.
        val hasher = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hasher.update(buffer, 0, read)
            }
        }
        val digest = hasher.digest().hex()
        // If several pins share the digest, the earliest one in cachedPins order wins.
        return matchingSize.firstOrNull { it.pin.sha256 == digest }
            ?: throw IllegalArgumentException("O APK não corresponde a uma versão cadastrada.")
    }

    /**
     * Validates strictly, and every failure is rethrown as one message telling the user to
     * reinstall; a successful result is never empty.
     */
    private fun load(context: Context): Map<String, RegisteredApp> {
        return try {
            val root = context.assets.open(REGISTRY_ASSET).bufferedReader().use {
                JSONObject(it.readText())
            }
            // Unknown keys are rejected rather than ignored, both here and for each entry and
            // trust asset.
            root.requireOnly(setOf("schemaVersion", "apps"))
            require(root.integer("schemaVersion") == 1L) {
                "Formato do cadastro não suportado."
            }
            val names = root.get("apps") as? JSONArray
                ?: throw IllegalArgumentException("Lista de aplicativos ausente ou inválida.")
            require(names.length() > 0) { "O cadastro de aplicativos está vazio." }
            val registry = mutableMapOf<String, RegisteredApp>()
            repeat(names.length()) { index ->
                val entry = names.get(index) as? JSONObject
                    ?: throw IllegalArgumentException("Cadastro do aplicativo $index inválido.")
                entry.requireOnly(
                    setOf("name", "packageName", "trustAsset", "signerPolicy", "apkUrl", "versionName"),
                )
                val name = entry.text("name")
                val declaredPackageName = entry.text("packageName")
                require(packagePattern.matches(declaredPackageName)) {
                    "Nome de pacote inválido no cadastro."
                }
                // The host app can't register itself as a guest.
                require(declaredPackageName != context.packageName) {
                    "O próprio launcher não pode ser cadastrado como convidado."
                }
                require(declaredPackageName !in registry) {
                    "Pacote $declaredPackageName duplicado no cadastro."
                }
                val trustAsset = entry.text("trustAsset")
                // A trust asset may not be the registry file itself.
                require(assetPattern.matches(trustAsset) && trustAsset != REGISTRY_ASSET) {
                    "Asset de confiança de $declaredPackageName inválido."
                }
                val policy = when (entry.text("signerPolicy")) {
                    "host" -> SignerPolicy.HOST
                    "pinned" -> SignerPolicy.PINNED
                    else -> throw IllegalArgumentException(
                        "Política de assinatura de $declaredPackageName inválida.",
                    )
                }
                val apkUrl = entry.text("apkUrl")
                val apkUri = URI(apkUrl)
                require(apkUri.scheme in setOf("http", "https") &&
                    !apkUri.host.isNullOrBlank() &&
                    apkUri.rawUserInfo == null &&
                    apkUri.rawFragment == null
                ) { "URL do APK de $declaredPackageName inválida." }
                // This is a var so that a versionName in the trust asset, when present, replaces
                // the entry's value.
                var displayVersion: String? = entry.optionalText("versionName")
                val trustRoot = context.assets.open(trustAsset).bufferedReader().use {
                    JSONObject(it.readText())
                }
                trustRoot.requireOnly(
                    setOf(
                        "packageName",
                        "versionCode",
                        "versionName",
                        "size",
                        "sha256",
                        "signerSha256",
                        "sourceUrl",
                    ),
                )
                require(trustRoot.text("packageName") == declaredPackageName) {
                    "Pacote incorreto em $trustAsset."
                }
                val versionCode = trustRoot.integer("versionCode")
                require(versionCode >= 0) { "Código de versão inválido em $trustAsset." }
                val size = trustRoot.integer("size")
                require(size > 0) { "Tamanho de APK inválido em $trustAsset." }
                trustRoot.optionalText("versionName")?.let { displayVersion = it }
                val sha256 = trustRoot.digest("sha256")
                // signerSha256 is optional, but when present it must be a non-empty array of
                // unique 64-hex strings. Duplicates are checked after lowercasing, so the same
                // digest in upper and lower case counts twice.
                val signers = if (trustRoot.has("signerSha256")) {
                    val values = trustRoot.get("signerSha256") as? JSONArray
                        ?: throw IllegalArgumentException("Certificados inválidos em $trustAsset.")
                    require(values.length() > 0) { "Certificados ausentes em $trustAsset." }
                    List(values.length()) { signerIndex ->
                        val raw = values.get(signerIndex) as? String
                            ?: throw IllegalArgumentException("Certificado inválido em $trustAsset.")
                        require(sha256Pattern.matches(raw)) {
                            "SHA-256 de certificado inválido em $trustAsset."
                        }
                        raw.lowercase()
                    }.also { pins ->
                        require(pins.distinct().size == pins.size) {
                            "Certificado duplicado em $trustAsset."
                        }
                    }.toSet()
                } else {
                    emptySet()
                }
                // PINNED needs at least one signer digest, while HOST may omit them.
                require(policy != SignerPolicy.PINNED || signers.isNotEmpty()) {
                    "Certificados fixados ausentes em $trustAsset."
                }
                val pinnedUrl = trustRoot.optionalText("sourceUrl")
                // sourceUrl, if present, must equal apkUrl exactly as a string.
                require(pinnedUrl == null || pinnedUrl == apkUrl) {
                    "URL do cadastro diferente da origem fixada em $trustAsset."
                }
                registry[declaredPackageName] = RegisteredApp(
                    registration = LabAppRegistration(declaredPackageName, name),
                    release = UnitvRelease(
                        name,
                        declaredPackageName,
                        displayVersion ?: versionCode.toString(),
                        versionCode,
                        apkUrl,
                        size,
                    ),
                    signerPolicy = policy,
                    pin = ApkPin(
                        size = size,
                        sha256 = sha256,
                        versionCode = versionCode,
                        versionName = displayVersion,
                        signerSha256 = signers,
                    ),
                )
            }
            registry.toMap()
        } catch (error: Exception) {
            throw IllegalArgumentException(
                "Cadastro de APKs do laboratório inválido: ${error.message}. Reinstale o LUX ISO.",
                error,
            )
        }
    }

    private fun JSONObject.requireOnly(allowed: Set<String>) {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            require(key in allowed) { "Campo desconhecido no cadastro ou pin: $key." }
        }
    }

    /**
     * Rejects non-strings, blank values, leading or trailing whitespace and control characters, so
     * " x" fails. A missing key throws JSONException from get(), which load() wraps.
     */
    private fun JSONObject.text(name: String): String {
        val value = get(name) as? String
        require(value != null && value.isNotBlank() && value == value.trim() &&
            value.none(Char::isISOControl)
        ) { "Campo $name ausente ou inválido." }
        return value
    }

    /**
     * Returns null if the key is absent, but throws if it is present and invalid.
     */
    private fun JSONObject.optionalText(name: String): String? =
        takeIf { has(name) }?.text(name)

    /**
     * Only integral values are accepted, so 1.0, which org.json parses as a Double, and the string
     * "1" are both rejected.
     */
    private fun JSONObject.integer(name: String): Long =
        when (val value = get(name)) {
            is Int -> value.toLong()
            is Long -> value
            is Short -> value.toLong()
            is Byte -> value.toLong()
            else -> throw IllegalArgumentException("Campo $name deve ser um inteiro de 64 bits.")
        }

    private fun JSONObject.digest(name: String): String {
        val value = text(name)
        require(sha256Pattern.matches(value)) { "SHA-256 inválido no campo $name." }
        return value.lowercase()
    }

    /**
     * Returns an empty list when no signer data is present; on P and later it uses
     * apkContentsSigners.
     */
    private fun signers(
        packageInfo: android.content.pm.PackageInfo,
    ): List<Signature> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
            packageInfo.signingInfo?.apkContentsSigners.orEmpty().toList()
        else -> @Suppress("DEPRECATION") packageInfo.signatures.orEmpty().toList()
    }

    /**
     * Formats two lowercase hex digits per byte, so the byte -1 becomes "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Ties together the store-facing registration, the downloadable release, the signer rule and
     * the pin used by verify().
     */
    private data class RegisteredApp(
        val registration: LabAppRegistration,
        val release: UnitvRelease,
        val signerPolicy: SignerPolicy,
        val pin: ApkPin,
    )

    /**
     * Expected values for one APK build, with a lowercase hex SHA-256 and signer digests.
     */
    private data class ApkPin(
        val size: Long,
        val sha256: String,
        val versionCode: Long,
        val versionName: String?,
        val signerSha256: Set<String>,
    )

    /**
     * Data-class equality compares every field, including the signer set, so any change in the pin
     * means a full recheck.
     */
    private data class MetadataPin(
        val packageName: String,
        val pin: ApkPin,
        val signerPolicy: SignerPolicy,
        val hostPackageName: String,
    )
}
