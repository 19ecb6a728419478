/*
 * App registration data in which only packageName and name are required; the rest default to a
 * visible, public entertainment entry.
 */
package com.privomex.pro.domain.unitv

data class LabAppRegistration(
    val packageName: String,
    val name: String,
    val description: String = "",
    val category: String = "entertainment",
    val visibleInStore: Boolean = true,
    val appId: String = "",
    val visibility: String = "public"
)
