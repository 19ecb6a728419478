/*
 * Installs Xposed before-hooks on every ContentResolver query, insert, update and delete overload,
 * so calls aimed at the MediaStore authority are rewritten into one container's namespace. Writes
 * lose the absolute DATA column and get RELATIVE_PATH mapped through MediaPathNamespace. Query,
 * update and delete calls get their selection wrapped by the same object, either inside a query
 * Bundle or in the positional selection arguments. install must run before the guest touches
 * media; later calls only confirm that the container and storage pair is the same. A rewrite error
 * makes the call throw an IllegalStateException instead of running.
 */
package com.privomex.pro.domain.virtual

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Method

/** Scopes a guest's MediaStore access to its own media namespace. */
object GuestMediaNamespace {
    private const val RELATIVE_PATH = MediaStore.MediaColumns.RELATIVE_PATH
    private const val SELECTION = "android:query-arg-sql-selection"
    private const val SELECTION_ARGS = "android:query-arg-sql-selection-args"
    /**
     * Holds "containerId:snStorageId" once all hooks are in place; null means no install has
     * completed yet.
     */
    private var installed: String? = null

    /**
     * Hooks the ContentResolver media operations once per process. Throws when
     * the container id is malformed, a different namespace is already
     * installed, or a media API cannot be hooked.
     */
    @Synchronized
    fun install(containerId: String, snStorageId: String = containerId) {
        check(containerId.matches(Regex("[a-f0-9]{12}"))) { "Namespace de mídia inválido." }
        // For example, container "0123456789ab" with the default storage id gives
        // "0123456789ab:0123456789ab"; a second install with another storage id then fails the
        // check below.
        val signature = "$containerId:$snStorageId"
        if (installed != null) {
            check(installed == signature)
            return
        }

        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "O isolamento de MediaStore requer Android 10 ou superior."
        }
        val paths = MediaPathNamespace(containerId, snStorageId)

        listOf("query", "insert", "update", "delete").forEach { method ->
            val hooks = XposedBridge.hookAllMethods(
                ContentResolver::class.java,
                method,
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        val uri = param.args.firstOrNull() as? Uri ?: return
                        // substringAfterLast('@') drops a user prefix such as "10@media", so
                        // per-user media URIs are scoped too.
                        if (uri.authority?.substringAfterLast('@') != MediaStore.AUTHORITY) return
                        try {
                            val valueIndex = param.args.indexOfFirst { it is ContentValues }
                            // An insert passed null values gets an empty ContentValues, so
                            // RELATIVE_PATH can still be forced below.
                            if (
                                (method == "insert" || method == "update") &&
                                valueIndex < 0 &&
                                method == "insert" &&
                                param.args.size > 1 &&
                                param.args[1] == null
                            ) {
                                param.args[1] = ContentValues()
                            }
                            val finalValueIndex = param.args.indexOfFirst { it is ContentValues }
                            if ((method == "insert" || method == "update") && finalValueIndex >= 0) {
                                // A copy is edited, so the caller's ContentValues object keeps its
                                // original entries.
                                val values = ContentValues(param.args[finalValueIndex] as ContentValues)
                                // Prevent absolute-path escapes; relative_path is rewritten below.
                                values.remove(MediaStore.MediaColumns.DATA)
                                // Insert always gets a path, while update only rewrites a path it
                                // already sets. For example, an insert into an images URI without
                                // RELATIVE_PATH uses "Pictures/" as the base.
                                if (method == "insert" || values.containsKey(RELATIVE_PATH)) {
                                    val requested = values.getAsString(RELATIVE_PATH)
                                    val base = requested?.takeIf(String::isNotBlank)
                                        ?: defaultDirectory(uri)
                                    values.put(RELATIVE_PATH, paths.path(base))
                                }
                                param.args[finalValueIndex] = values
                            }
                            // Inserts carry no selection, so only query, update and delete are
                            // scoped.
                            if (method != "insert") scopeSelection(param, method, paths)
                        } catch (error: Exception) {
                            param.throwable = IllegalStateException(
                                "Não foi possível acessar a mídia desta ficha.",
                                error,
                            )
                        }
                    }
                },
            )
            check(hooks.isNotEmpty()) { "API de mídia ausente: $method" }
        }
        installed = signature
    }

    /**
     * Uses a Bundle parameter when the overload has one, copying it so the caller's Bundle is
     * untouched. Otherwise it assumes the positional layouts query(uri, projection, selection,
     * args, ...), update(uri, values, selection, args) and delete(uri, selection, args).
     */
    private fun scopeSelection(param: XC_MethodHook.MethodHookParam, method: String, paths: MediaPathNamespace) {
        val executable = param.method as Method
        val bundleIndex = executable.parameterTypes.indexOf(Bundle::class.java)
        if (bundleIndex >= 0) {
            val incoming = param.args[bundleIndex] as? Bundle
            val query = incoming?.let(::Bundle) ?: Bundle()
            val scoped = paths.selection(
                query.getString(SELECTION),
                query.getStringArray(SELECTION_ARGS) ?: emptyArray(),
            )
            query.putString(SELECTION, scoped.first)
            query.putStringArray(SELECTION_ARGS, scoped.second)
            param.args[bundleIndex] = query
            return
        }

        val selectionIndex = when (method) {
            "query", "update" -> 2
            "delete" -> 1
            else -> return
        }
        val argsIndex = selectionIndex + 1
        // An overload too short to hold both selection and its args fails here, and the hook turns
        // that into the IllegalStateException.
        check(argsIndex < param.args.size) { "Assinatura de mídia não reconhecida." }
        val scoped = paths.selection(
            param.args[selectionIndex] as? String,
            param.args[argsIndex] as? Array<String> ?: emptyArray(),
        )
        param.args[selectionIndex] = scoped.first
        param.args[argsIndex] = scoped.second
    }

    /**
     * Chooses a standard folder from the URI path; for example, ".../audio/media" gives "Music/",
     * and any unmatched path falls back to "Download/".
     */
    private fun defaultDirectory(uri: Uri): String {
        val path = uri.path.orEmpty()
        return when {
            path.contains("/audio/") -> Environment.DIRECTORY_MUSIC + "/"
            path.contains("/images/") -> Environment.DIRECTORY_PICTURES + "/"
            path.contains("/video/") -> Environment.DIRECTORY_MOVIES + "/"
            else -> Environment.DIRECTORY_DOWNLOADS + "/"
        }
    }
}
