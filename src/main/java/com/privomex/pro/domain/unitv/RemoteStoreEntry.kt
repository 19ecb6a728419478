/*
 * A store entry that keeps its source JSON object as raw beside typed fields: release, SHA-256,
 * signer set, and nullable appId, recipe id, recipe version and rotation.
 */
package com.privomex.pro.domain.unitv

import com.privomex.pro.domain.virtual.NumberRotationPolicy
import org.json.JSONObject

data class RemoteStoreEntry(
    val raw: JSONObject,
    val appId: String?,
    val packageName: String,
    val name: String,
    val description: String,
    val category: String,
    val visibility: String,
    val release: UnitvRelease,
    val sha256: String,
    val signers: Set<String>,
    val recipeId: String?,
    val recipeVersion: Int?,
    val rotation: NumberRotationPolicy?
)
