/*
 * Unbinds the settings service connection when Compose disposes the effect that returned this
 * result.
 */
package com.syvavik.evedyncatch.ui.page

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ServiceUnbindEffect(
    private val context: Context,
    private val connection: SettingsServiceConnection
) : DisposableEffectResult {

    override fun dispose() {
        context.unbindService(connection)
    }
}
