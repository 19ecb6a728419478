/*
 * Lets a failed guest start be retried once: failureType finds a class-loading error in the cause
 * chain, and shouldRetry also requires the one supported package and ABI and zero earlier retries.
 */
package com.privomex.pro.domain.virtual

/**
 * Capte les échecs de chargement de classes de l'application invitée et autorise
 * une seule nouvelle tentative de démarrage.
 */
object GuestStartupRecovery {

    private val classLoadingFailures = setOf(
        "java.lang.NoClassDefFoundError",
        "java.lang.ClassNotFoundException",
    )

    fun failureType(error: Throwable): String? {
        var current: Throwable? = error
        // Checks the error and at most eleven causes, so a cyclic cause chain cannot loop forever.
        repeat(12) {
            val type = current ?: return null
            if (type::class.java.name in classLoadingFailures) return type::class.java.name
            current = type.cause
        }
        return null
    }

    fun isSupported(packageName: String, abi: String?): Boolean =
        packageName == "com.world.youcinetv" && abi == "armeabi-v7a"

    fun shouldRetry(
        packageName: String,
        abi: String?,
        retries: Int,
        failureType: String?,
    ): Boolean =
        isSupported(packageName, abi) &&
                retries == 0 &&
                failureType in classLoadingFailures
}
