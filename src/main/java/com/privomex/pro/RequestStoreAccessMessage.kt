package com.privomex.pro

import android.os.Build

import com.privomex.pro.data.network.PanelApiClient
import com.privomex.pro.domain.license.LicenseSession

// Pede acesso à loja no painel e devolve a mensagem da resposta.
class RequestStoreAccessMessage(
    private val appId: String,
    private val session: LicenseSession,
) : () -> String {
    /**
     * Returns only after the panel responds. A null Build.MODEL is sent as an empty string.
     */
    override fun invoke(): String =
        PanelApiClient
            .requestStoreAccess(
                appId = appId,
                licenseId = session.licenseId,
                deviceId = session.deviceId,
                model = Build.MODEL.orEmpty(),
            ).message
}
