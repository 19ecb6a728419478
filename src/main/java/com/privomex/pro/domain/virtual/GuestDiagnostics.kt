/*
 * Sends guest container events into the shared Diagnostics store, filed under one fixed area.
 * Host-side and lifecycle callers build a GuestRuntimeContext and serialize it with toJson,
 * passing stage, startup failure type, retry count, coverage and source. They then hand the JSON
 * to record, which calls GuestEvidence.markCut before Diagnostics.record and catches anything
 * thrown. The incident id is the instance id, or the launch id when there is no instance id. The
 * remaining helpers turn raw failures into a fixed set of Portuguese release messages and produce
 * or check lowercase SHA-256 hex strings.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.os.Build
import android.util.Log
import com.privomex.pro.domain.diagnostics.Diagnostics
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject
import top.drararen.blackbox.core.env.BEnvironment

/** Records guest container events into the local diagnostics. */
internal object GuestDiagnostics {
    /**
     * Area key that record passes to Diagnostics.record. Since the other entry points route
     * through record, every event written here carries it.
     */
    const val AREA = "container"

    // Event codes for guest launch, lifecycle, network and DNS events.
    const val GUEST_START_REQUESTED = "GUEST_START_REQUESTED"
    const val GUEST_PROCESS_STARTING = "GUEST_PROCESS_STARTING"
    const val GUEST_PROCESS_ATTACHED = "GUEST_PROCESS_ATTACHED"
    const val GUEST_NETWORK_STATE = "GUEST_NETWORK_STATE"
    const val GUEST_NETWORK_FAILED = "GUEST_NETWORK_FAILED"
    const val GUEST_LAUNCH_REQUESTED = "GUEST_LAUNCH_REQUESTED"
    const val GUEST_LAUNCH_FAILED = "GUEST_LAUNCH_FAILED"
    const val GUEST_LAUNCH_CONFIRMED = "GUEST_LAUNCH_CONFIRMED"
    const val GUEST_STOPPED = "GUEST_STOPPED"
    const val GUEST_STARTUP_RETRY = "GUEST_STARTUP_RETRY"
    const val GUEST_PROCESS_EXIT = "GUEST_PROCESS_EXIT"
    const val GUEST_NATIVE_CRASH = "GUEST_NATIVE_CRASH"
    const val GUEST_ANR = "GUEST_ANR"
    const val GUEST_BINDER_DIED = "GUEST_BINDER_DIED"
    const val GUEST_MAIN_THREAD_STALL = "GUEST_MAIN_THREAD_STALL"
    const val GUEST_LOW_MEMORY = "GUEST_LOW_MEMORY"
    const val GUEST_LIFECYCLE_FAILED = "GUEST_LIFECYCLE_FAILED"
    const val GUEST_DNS_RESULT = "GUEST_DNS_RESULT"
    const val GUEST_DNS_CACHE = "GUEST_DNS_CACHE"
    const val GUEST_DNS_CACHE_REFRESHED = "GUEST_DNS_CACHE_REFRESHED"
    const val GUEST_DNS_FAILED = "GUEST_DNS_FAILED"
    const val GUEST_DNS_FALLBACK = "GUEST_DNS_FALLBACK"
    const val GUEST_APPLICATION_STARTING = "GUEST_APPLICATION_STARTING"
    const val GUEST_APPLICATION_CREATED = "GUEST_APPLICATION_CREATED"
    const val GUEST_ACTIVITY_RESUMED = "GUEST_ACTIVITY_RESUMED"
    const val GUEST_LAUNCH_BLOCKED = "GUEST_LAUNCH_BLOCKED"
    const val GUEST_BRIDGE_LOSS = "GUEST_BRIDGE_LOSS"
    const val GUEST_CORE_ATTACH_FAILED = "GUEST_CORE_ATTACH_FAILED"
    const val GUEST_DIED_UNKNOWN = "GUEST_DIED_UNKNOWN"

    /**
     * GuestEvidence.markCut runs on the guest and evidence objects before Diagnostics.record sees
     * them. Either object may be null and is passed on as is. Any Throwable, including Errors, is
     * caught, so a diagnostics failure never reaches the launch or lifecycle code that called
     * this.
     */
    fun record(
        guest: JSONObject?,
        code: String,
        failure: Boolean,
        incidentId: String? = null,
        error: Throwable? = null,
        evidence: JSONObject? = null,
    ) {
        try {
            GuestEvidence.markCut(guest, evidence)
            Diagnostics.record(AREA, code, failure, guest, incidentId, error, evidence)
        } catch (error: Throwable) {
            // Only the thrown type's simple name is logged. The exception message and stack trace
            // are not written.
            Log.w("LUX-Diagnostics", "guest event ignored: ${error.javaClass.simpleName}")
        }
    }

    /**
     * The version name and code come from the given apk when one is passed, otherwise from the
     * installed base APK for the package. Each lookup turns its own failure into null instead of
     * throwing. The APK hash and recipe JSON come from the profile and are null when profile is
     * null.
     */
    fun context(
        versionContext: Context,
        packageName: String,
        userId: Int,
        launchId: String?,
        instanceId: String?,
        processName: String?,
        pid: Int,
        profile: GuestRuntimeProfile?,
        abi: String?,
        process64Bit: Boolean?,
        apk: File? = null,
    ): GuestRuntimeContext {
        return GuestRuntimeContext(
            packageName,
            userId,
            launchId,
            instanceId,
            processName,
            pid,
            appVersionName(versionContext, packageName, apk),
            appVersionCode(versionContext, packageName, apk),
            profile?.apkSha256,
            abi,
            process64Bit,
            profile?.recipeJson(),
        )
    }

    /**
     * Host-side events have no evidence object, APK hash, ABI or 64-bit flag, so those fields are
     * null. The version is always read from the installed base APK. The incident id is instanceId,
     * falling back to launchId, for example instanceId null and launchId "L1" gives "L1".
     */
    fun recordHost(
        context: Context,
        packageName: String,
        userId: Int,
        code: String,
        failure: Boolean,
        stage: String,
        source: String = "host",
        coverage: String = "full",
        launchId: String? = null,
        instanceId: String? = null,
        processName: String? = null,
        pid: Int = 0,
        profile: GuestRuntimeProfile? = null,
        error: Throwable? = null,
        startupFailureType: String? = null,
        startupRetryCount: Int = 0,
    ) {
        val runtime = GuestRuntimeContext(
            packageName,
            userId,
            launchId,
            instanceId,
            processName,
            pid,
            appVersionName(context, packageName, null),
            appVersionCode(context, packageName, null),
            null,
            null,
            null,
            profile?.recipeJson(),
        )
        record(
            guest = runtime.toJson(stage, startupFailureType, startupRetryCount, coverage, source),
            code = code,
            failure = failure,
            incidentId = instanceId ?: launchId,
            error = error,
        )
    }

    fun recordLifecycle(
        context: GuestRuntimeContext,
        code: String,
        failure: Boolean,
        stage: String,
        source: String = "guest_lifecycle",
        coverage: String = "full",
        startupFailureType: String? = null,
        startupRetryCount: Int = 0,
        exitReason: String? = null,
        exitStatus: Int? = null,
        importance: Int? = null,
        error: Throwable? = null,
        evidence: JSONObject? = null,
    ) {
        val json = context.toJson(stage, startupFailureType, startupRetryCount, coverage, source)
        // These three keys are added only when a value is given. A missing value leaves no key
        // rather than a JSON null.
        if (exitReason != null) json.put("exitReason", exitReason)
        if (exitStatus != null) json.put("exitStatus", exitStatus)
        if (importance != null) json.put("importance", importance)
        record(json, code, failure, context.instanceId ?: context.launchId, error, evidence)
    }

    // Outside debug mode, maps failures to a closed vocabulary of release messages.
    fun safeStatusMessage(raw: String?, error: Throwable?, debug: Boolean = false): String? {
        // In debug mode the raw text passes through unchanged. If raw is null the error's simple
        // class name is used, and if both are null the result is null.
        if (debug) return raw ?: error?.javaClass?.simpleName
        // Map every other failure to the closed vocabulary.
        if (error is OutOfMemoryError) return "Memória insuficiente para abrir o aplicativo."
        if (error is SecurityException) return "Permissão negada ao abrir o aplicativo."
        if (error is ClassNotFoundException || error is NoClassDefFoundError) return "Falha ao carregar o aplicativo."
        // The error type is checked before raw. An OutOfMemoryError therefore yields the memory
        // message even when raw is an allowed text. Raw text is trimmed and must exactly equal a
        // set entry. For example, " Ficha inválida. Use Recriar ficha. " is returned trimmed,
        // while "timeout after 30s" or a null raw gives INTERNAL_OPEN_FAILED. Outside debug the
        // result is never null.
        return raw?.trim()?.takeIf { it in releaseStatusMessages }
            ?: INTERNAL_OPEN_FAILED
    }

    /**
     * Input is trimmed and lowercased before matching. Null, or anything other than exactly 64 hex
     * digits, gives null. A 64-character uppercase hex string comes back lowercased, while a
     * 63-character string returns null.
     */
    fun safeHash(value: String?): String? {
        val normalized = value?.trim()?.lowercase(Locale.ROOT) ?: return null
        return normalized.takeIf { sha256Pattern.matches(it) }
    }

    // Lowercase hex SHA-256 of the UTF-8 text.
    fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // For a Byte argument, %02x prints negative values as their unsigned form, so -1 becomes
        // "ff". The 32 digest bytes produce 64 characters, which safeHash accepts.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Reads the version from the given APK, or from the installed base APK.
    private fun appVersionName(context: Context, packageName: String, apk: File?): String? {
        // A missing APK or a null archive info becomes null instead of an exception. The name is
        // capped at 64 characters.
        return runCatching {
            val manifest = apk ?: BEnvironment.getBaseApkDir(packageName)
            context.packageManager.getPackageArchiveInfo(manifest.path, 0)?.versionName
        }.getOrNull()?.take(64)
    }

    private fun appVersionCode(context: Context, packageName: String, apk: File?): Long? {
        // A null PackageInfo is turned into a throw so runCatching reports null rather than a
        // missing code.
        return runCatching {
            val manifest = apk ?: BEnvironment.getBaseApkDir(packageName)
            val info = context.packageManager.getPackageArchiveInfo(manifest.path, 0)
                ?: throw IllegalArgumentException("missing apk manifest")
            // From Android P, longVersionCode is used, which also carries the major version. Older
            // releases only have the int versionCode, widened to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else info.versionCode.toLong()
        }.getOrNull()
    }

    /**
     * Fallback release message when neither the error type nor the raw text maps to an allowed
     * message.
     */
    private const val INTERNAL_OPEN_FAILED = "Não foi possível abrir o aplicativo."
    /**
     * Regex.matches needs the whole string to match and accepts only lowercase digits, which is
     * why safeHash lowercases first.
     */
    private val sha256Pattern = Regex("[0-9a-f]{64}")
    /**
     * Allowlist checked by exact string equality after trimming. A message must match character
     * for character, including accents and final punctuation, or it falls back to
     * INTERNAL_OPEN_FAILED.
     */
    private val releaseStatusMessages = setOf(
        "Container sem APK instalado.",
        "Ative o LUX ISO antes de abrir o aplicativo.",
        "Ative o LUX ISO antes de abrir um container.",
        "Ative o LUX ISO antes de trocar o número.",
        "Conclua a configuração de armazenamento do LUX ISO antes de abrir ou instalar aplicativos.",
        "O aplicativo precisa abrir pelo APK instalado no LUX ISO.",
        "Container em manutenção; reabra pelo launcher.",
        "Container já está em manutenção. Reabra o launcher.",
        "A manutenção deve ser executada pelo launcher.",
        "Manutenção interrompida não pôde ser recuperada.",
        "Ficha ausente; reabra pelo launcher.",
        "Nenhuma API recebeu a ficha.",
        "O BlackBox demorou a iniciar. Tente novamente.",
        "O BlackBox não encontrou a activity inicial do APK.",
        "O aplicativo não confirmou a recuperação da abertura.",
        "O APK não confirmou a abertura dentro do BlackBox.",
        "Falha no convidado.",
        "Falha ao iniciar o convidado.",
        "O processo do container ainda não encerrou.",
        "BlackBox não removeu o convidado.",
        "Ainda existem dados do convidado.",
        "Não foi possível remover os metadados do container.",
        "Não foi possível remover a instalação incompleta anterior.",
        "Não foi possível proteger o APK preparado.",
        "Não foi possível proteger o APK do motor.",
        "Não foi possível publicar o APK validado.",
        "Não foi possível remover a instalação pendente.",
        "O BlackBox não instalou o APK do aplicativo.",
        "Não foi possível atualizar a compatibilidade do aplicativo.",
        "Não foi possível preparar a compatibilidade do aplicativo.",
        "Não foi possível registrar a abertura da tela.",
        "Não foi possível preparar o registro de abertura.",
        "Perfil sem espaço para um fingerprint nativo válido.",
        "A ficha usa outra versão do Android. Use Recriar ficha.",
        "A ficha anterior não corresponde à arquitetura deste Android. Use Recriar ficha.",
        "Versão de ficha não suportada. Use Recriar ficha.",
        "Ficha inválida. Use Recriar ficha.",
        "Namespace de SN inválido.",
        "Revisão de SN inválida. Use Recriar ficha.",
        "O processo ainda possui outra geração de ficha; reabra o container.",
        "O Android não permitiu preparar as APIs do container.",
        "Não foi possível aplicar a ficha às propriedades nativas do container.",
        "Não foi possível ocultar os caminhos nativos do container.",
        "Não foi possível preparar as chamadas de arquivo do convidado ARM32.",
        "Namespace de mídia inválido.",
        "O isolamento de MediaStore requer Android 10 ou superior.",
        "Não foi possível acessar a mídia desta ficha.",
        "Assinatura de mídia não reconhecida.",
        "Política de troca incompatível.",
        "Troca de número pendente incompatível.",
        "A troca pendente pertence a outra ficha.",
        "Não foi possível concluir a troca de número.",
        "Não foi possível remover uma cópia antiga do número.",
        "Preferências inválidas; dados mantidos.",
        "Preferências do aplicativo inválidas.",
        "Formato de SN não reconhecido; dados mantidos.",
        "Não foi possível limpar os dados legados do convidado.",
        "Não há posição disponível no catálogo.",
        "Falha de inicialização injetada pelo teste local.",
    )
}
