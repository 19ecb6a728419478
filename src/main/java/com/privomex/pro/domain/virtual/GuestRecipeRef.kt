/*
 * Refers to a guest recipe by id, version and origin; the name may be null.
 */
package com.privomex.pro.domain.virtual

data class GuestRecipeRef(
    val id: String,
    val name: String?,
    val version: Int,
    val origin: String,
)
