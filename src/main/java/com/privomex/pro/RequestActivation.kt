package com.privomex.pro

import android.os.Build
import com.privomex.pro.data.network.ActivationResult
import com.privomex.pro.data.network.PanelApiClient

// Requests activation of this device with the given code.
fun requestActivation(code: String, deviceId: String): ActivationResult = PanelApiClient.activate(
    code,
    deviceId,
    Build.FINGERPRINT.orEmpty(),
    54
)
