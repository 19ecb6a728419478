package com.privomex.pro

import com.privomex.pro.domain.unitv.UnitvInstaller
import com.privomex.pro.domain.unitv.UnitvRelease
import com.privomex.pro.domain.virtual.VirtualContainer
import java.io.File

// Installs the update APK into the guest's virtual container.
fun installGuestUpdate(activity: MainActivity, file: File, release: UnitvRelease, target: VirtualContainer): VirtualContainer? = UnitvInstaller.installInContainer(activity, file, release.packageName, target.userId)
