package com.privomex.pro.domain.virtual

import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

/**
 * The identity record ("ficha") of a container: a 12-hex container id that namespaces its media,
 * the generation and time of its last number change, the hash of the guest APK it was made for and
 * the recipe applied to it. Kept as profile.json in the container directory.
 */
data class GuestRuntimeProfile(
    val containerId: String,
    val generation: Int,
    val changedAt: Long,
    val apkSha256: String?,
    val recipe: GuestRecipeRef?,
) {
    fun recipeJson(): JSONObject? = recipe?.let {
        JSONObject().put("id", it.id).put("name", it.name ?: JSONObject.NULL).put("version", it.version).put("origin", it.origin)
    }

    fun write(directory: File) {
        val json = JSONObject().put("containerId", containerId).put("generation", generation).put("changedAt", changedAt)
            .put("apkSha256", apkSha256 ?: JSONObject.NULL).put("recipe", recipeJson() ?: JSONObject.NULL)
        val temporary = File(directory, "$FILE.tmp")
        temporary.writeText(json.toString())
        check(temporary.renameTo(File(directory, FILE))) { "Não foi possível concluir a troca de número." }
    }

    companion object {
        private const val FILE = "profile.json"

        fun read(directory: File): GuestRuntimeProfile? = runCatching {
            val json = JSONObject(File(directory, FILE).readText())
            GuestRuntimeProfile(
                containerId = json.getString("containerId"),
                generation = json.getInt("generation"),
                changedAt = json.getLong("changedAt"),
                apkSha256 = json.optString("apkSha256").takeIf { it.isNotEmpty() && it != "null" },
                recipe = json.optJSONObject("recipe")?.let {
                    GuestRecipeRef(it.getString("id"), it.optString("name").takeIf { name -> name.isNotEmpty() && name != "null" }, it.getInt("version"), it.getString("origin"))
                },
            )
        }.getOrNull()

        /** A fresh record: a new random container id, one generation after [previous]. */
        fun next(previous: GuestRuntimeProfile?, apkSha256: String?, now: Long): GuestRuntimeProfile {
            val id = ByteArray(6).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            return GuestRuntimeProfile(id, (previous?.generation ?: 0) + 1, now, apkSha256, previous?.recipe)
        }
    }
}
