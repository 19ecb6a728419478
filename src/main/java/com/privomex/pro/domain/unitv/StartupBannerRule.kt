package com.privomex.pro.domain.unitv

import org.json.JSONArray
import org.json.JSONObject

/** One rule of a recipe's startupBanners list, kept as the catalog gave it. */
data class StartupBannerRule(val rule: JSONObject) {
    companion object {
        /** Absent or null gives no rules; anything but an array of objects is refused. */
        fun parse(value: Any?): List<StartupBannerRule> {
            if (value == null || value == JSONObject.NULL) return emptyList()
            require(value is JSONArray) { "Regras de banner inválidas." }
            return (0 until value.length()).map { StartupBannerRule(value.getJSONObject(it)) }
        }
    }
}
