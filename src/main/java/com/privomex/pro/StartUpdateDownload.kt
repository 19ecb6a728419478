package com.privomex.pro

import com.privomex.pro.data.update.UpdateManager

import java.io.File

// Baixa o update e informa o progresso para a UI.
suspend fun startUpdateDownload(
    activity: MainActivity,
    info: UpdateManager.UpdateInfo,
): File =
    UpdateManager.download(
        context = activity,
        update = info,
        onProgress = UpdateProgressReporter(activity),
    )
