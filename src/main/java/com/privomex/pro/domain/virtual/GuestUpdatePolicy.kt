/*
 * Decides whether a target guest release may be installed over the current base release, and in
 * which mode. Checks run in order: package name, target trust, unchanged signers (only when the
 * base is trusted), then version. With no base, the mode is REPAIR if the engine is present, else
 * FRESH. Example: base versionCode 5, target 7, engine installed gives UPGRADE; without the engine
 * it gives REPAIR. An identical hash with the engine installed gives NoChange before versions are
 * compared.
 */
package com.privomex.pro.domain.virtual

object GuestUpdatePolicy {
    fun decide(
        expectedPackage: String,
        engineInstalled: Boolean,
        base: GuestRelease?,
        target: GuestRelease,
    ): GuestUpdateDecision {
        if (target.packageName != expectedPackage) return GuestUpdateDecision.Refuse(GuestUpdateRefusal.PACKAGE_MISMATCH)
        if (!target.trusted) return GuestUpdateDecision.Refuse(GuestUpdateRefusal.UNTRUSTED_TARGET)
        if (base?.trusted == true && base.signers != target.signers) {
            return GuestUpdateDecision.Refuse(GuestUpdateRefusal.SIGNER_CHANGED)
        }
        if (base == null) return GuestUpdateDecision.Install(
            if (engineInstalled) GuestInstallMode.REPAIR else GuestInstallMode.FRESH,
        )
        return when {
            engineInstalled && base.apkSha256 == target.apkSha256 -> GuestUpdateDecision.NoChange
            target.versionCode < base.versionCode -> GuestUpdateDecision.Refuse(GuestUpdateRefusal.DOWNGRADE)
            target.versionCode == base.versionCode -> GuestUpdateDecision.Install(
            if (engineInstalled) GuestInstallMode.SAME_VERSION else GuestInstallMode.REPAIR,
            )
            else -> GuestUpdateDecision.Install(
                if (engineInstalled) GuestInstallMode.UPGRADE else GuestInstallMode.REPAIR,
            )
        }
    }
}
