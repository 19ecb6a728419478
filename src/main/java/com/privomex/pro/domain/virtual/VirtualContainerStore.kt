/*
 * Keeps a JSON catalog of per-user virtual containers under the app's files directory, next to
 * per-user guest directories and a folder of pending APKs. ensureUser brings every LabAppRegistry
 * package into a user's catalog in the lowest free slots, while upsert and remove rewrite the
 * whole catalog. Every catalog change reads and then writes while holding one companion lock, so
 * calls from separate store instances never interleave. Writes go through AtomicFile, so a failed
 * write keeps the previous file.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.privomex.pro.domain.unitv.LabAppRegistry
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VirtualContainerStore(context: Context) {
    private val appContext = context.applicationContext
    private val root = File(context.filesDir, "containers").apply(File::mkdirs)
    private val stateFile = File(root, "state.json")
    private val pendingDir = File(root, "pending").apply(File::mkdirs)

    fun ensureUser(userId: Int) {
        synchronized(LOCK) {
            File(root, userDir(userId)).mkdirs()
            val all = readAll()
            // associateBy keeps the last registry entry when two entries share a packageName.
            val registered = LabAppRegistry.entries(appContext).associateBy { it.packageName }
            val normalised = all.map { existing ->
                registered[existing.packageName]?.let {
                    // This normalisation applies to matching entries of every user, not only
                    // userId, so other users' entries are rewritten too.
                    existing.copy(displayName = it.name, profile = LAB_PROFILE, vip = false, unlimited = true)
                } ?: existing
            }
            val owned = normalised.filter { it.userId == userId }
            val occupied = owned.map { it.packageName }.toSet()
            val missing = registered.keys.filterNot(occupied::contains)
            if (missing.isEmpty()) {
                // The catalog is rewritten only when normalisation changed an entry, compared by
                // value equality.
                if (normalised != all) writeAll(normalised)
                return
            }
            // Example: owned slots {0, 2} and two missing packages give slots 1 and then 3,
            // because each new slot is added to the set before the next lookup.
            val usedSlots = owned.map { it.slot }.toMutableSet()
            val created = missing.map { packageName ->
                newProfile(packageName, userId, freeSlot(usedSlots)).also { usedSlots += it.slot }
            }
            writeAll(normalised + created)
        }
    }

    fun list(userId: Int): List<VirtualContainer> = readAll()
        .filter { it.userId == userId }
        .sortedWith(compareBy(VirtualContainer::slot, VirtualContainer::packageName))

    fun find(packageName: String, userId: Int): VirtualContainer? = readAll()
        .firstOrNull { it.packageName == packageName && it.userId == userId }

    /**
     * Replaces any entry with the same package and user, and the new entry goes to the end of the
     * stored list.
     */
    fun upsert(container: VirtualContainer) = synchronized(LOCK) {
        writeAll(readAll().filterNot { it.packageName == container.packageName && it.userId == container.userId } + container)
    }

    fun remove(packageName: String, userId: Int) = synchronized(LOCK) {
        // guestDir validates its arguments first, so a malformed package name throws before either
        // the files or the catalog change.
        guestDir(packageName, userId).deleteRecursively()
        writeAll(readAll().filterNot { it.packageName == packageName && it.userId == userId })
    }

    fun guestDir(packageName: String, userId: Int): File {
        // The pattern needs at least two dot-separated segments and allows no path separators:
        // "com.example" passes, "example" and "../x" fail.
        require(userId >= 0 && packageName.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")))
        return File(root, "${userDir(userId)}/$packageName").apply(File::mkdirs)
    }

    fun dataDir(packageName: String, userId: Int): File =
        File(guestDir(packageName, userId), "data").apply(File::mkdirs)

    @Throws(IOException::class)
    fun rememberPending(packageName: String, apk: File): File =
        File(pendingDir, "$packageName.apk").also { apk.copyTo(it, overwrite = true) }

    /**
     * Returns null when nothing is pending, and leaves the file in place.
     */
    fun takePending(packageName: String): File? = File(pendingDir, "$packageName.apk").takeIf(File::isFile)

    /**
     * The slot is computed from the current catalog and is not reserved.
     */
    fun nextSlot(userId: Int): Int = freeSlot(list(userId).map { it.slot }.toSet())

    private fun newProfile(packageName: String, userId: Int, slot: Int): VirtualContainer {
        val app = LabAppRegistry.entries(appContext).first { it.packageName == packageName }
        return VirtualContainer(packageName, userId, slot, app.name, LAB_PROFILE, null, false, false, false, true)
    }

    /**
     * Returns the smallest non-negative slot not in use, for example 2 for {0, 1, 3}.
     */
    private fun freeSlot(used: Set<Int>): Int {
        var slot = 0
        while (slot in used) {
            check(slot < Int.MAX_VALUE) { "Não há posição disponível no catálogo." }
            slot++
        }
        return slot
    }

    private fun readAll(): List<VirtualContainer> = synchronized(LOCK) {
        val atomic = AtomicFile(stateFile)
        // AtomicFile can recover from the .bak backup, so a catalog exists if either file is
        // present.
        if (!stateFile.isFile && !File("${stateFile.path}.bak").isFile) return emptyList()
        val raw = runCatching { atomic.openRead().bufferedReader().use { it.readText() } }
            .getOrElse { Log.e("LUX-Containers", "Não foi possível ler o catálogo de containers.", it); return emptyList() }
        try {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                VirtualContainer(item.getString("packageName"), item.getInt("userId"), item.getInt("slot"),
                    item.getString("displayName"), item.optString("profile").ifBlank { null },
                    item.optString("apkPath").ifBlank { null }, item.optBoolean("installed"),
                    item.optBoolean("running"), item.optBoolean("vip"), item.optBoolean("unlimited"))
            }
        } catch (error: JSONException) {
            // Keep a copy of the unparsable catalog, then start over with empty metadata.
            File(root, "state.corrupt-${System.currentTimeMillis()}.json").writeText(raw)
            // Deleting the catalog lets the next write start fresh, and guest directories are left
            // untouched.
            atomic.delete()
            Log.e("LUX-Containers", "Catálogo inválido; reconstruindo metadados sem apagar convidados ou fichas.", error)
            emptyList()
        }
    }

    /**
     * Not synchronized itself, and every caller calls it while holding LOCK.
     */
    private fun writeAll(items: List<VirtualContainer>) {
        val array = JSONArray()
        items.forEach { container -> array.put(JSONObject()
            .put("packageName", container.packageName).put("userId", container.userId)
            .put("slot", container.slot).put("displayName", container.displayName)
            .put("profile", container.profile.orEmpty()).put("apkPath", container.apkPath.orEmpty())
            .put("installed", container.installed).put("running", container.running)
            .put("vip", container.vip).put("unlimited", container.unlimited)) }
        val atomic = AtomicFile(stateFile)
        val out = atomic.startWrite()
        try {
            out.write(array.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(out)
        } catch (error: Throwable) {
            // Discards the partial write so the old catalog stays, then rethrows.
            atomic.failWrite(out)
            throw error
        }
    }

    private fun userDir(userId: Int): String = "user-$userId"

    companion object {
        const val LAB_PROFILE = "APK de laboratório"
        /**
         * Shared by all instances because it lives in the companion object.
         */
        private val LOCK = Any()
    }
}
