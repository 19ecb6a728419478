package com.privomex.pro.domain.unitv

/** A guest recipe as the catalog describes it: its identity, the engine settings, capabilities and behaviours it turns on. */
data class StoreRecipe(
    val identifier: String,
    val name: String,
    val version: Int,
    val nativeProperties: Boolean,
    val directSyscalls: Boolean,
    val reservedSetting: Boolean,
    val filterGuestMaps: Boolean,
    val isolatePublicMedia: Boolean,
    val alignGuestApkView: Boolean,
    val suppressNotices: Boolean,
    val suppressSelfUpdate: Boolean,
    val suppressSplashBanners: Boolean,
    val startupBanners: List<StartupBannerRule>,
)
